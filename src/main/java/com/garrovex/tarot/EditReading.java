/*
 * Activity that edits the question, interpretation and client name of the reading held by the
 * Tarot application object, or creates and stores a new reading when none is current. If the
 * application state is not initialized, it finishes straight away and builds no views. Otherwise
 * the fields are filled from the current reading or from defaults. Confirm writes to the database,
 * marks the reading saved and returns RESULT_OK. Cancel clears the fields, writes nothing and
 * returns RESULT_CANCELED.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EditReading extends Activity 
{
    private Tarot tarot;
    private EditText mTitleText;
    private EditText mBodyText;
    private EditText mClient;

	private boolean initState;
	private String client = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tarot = (Tarot)getApplication();
		// When Tarot reports it is not initialized, the activity closes with the fade transition,
		// and none of the fields or button listeners below are set up.
		if (!tarot.isInitState()) {
			finish();
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			Log.e("EditReading", "Process died");
		} else {
			client = getString(R.string.default_client);
			// Reset on entry, so it is non-null only after saveReading updates an existing reading
			// during this visit.
			tarot.setLastEditedReading(null);

			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			setContentView(R.layout.reading_edit);
			setTitle(R.string.edit_reading);

			mTitleText = (EditText) findViewById(R.id.title);
			mBodyText  = (EditText) findViewById(R.id.body);
			mClient    = (EditText) findViewById(R.id.clientNameEdit);
			Button confirmButton = (Button) findViewById(R.id.confirm);
			Button cancelButton  = (Button) findViewById(R.id.cancel);

			populateFields();
			// Set as the default result, so leaving by the back key also reports RESULT_CANCELED;
			// only the confirm button replaces it with RESULT_OK.
			setResult(RESULT_CANCELED, getIntent());

			confirmButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					saveReading();
					tarot.setReadingSaved(true);
					setResult(RESULT_OK, getIntent());
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					cancelReading();
					setResult(RESULT_CANCELED, getIntent());
					finish();
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
			});
		}
    }

	/**
	 * With a current reading, all three fields show its values; with none, the text fields are
	 * blank and the client field gets the default client string.
	 */
	private void populateFields() {
		if (tarot.getReading() != null) {
			mTitleText.setText(tarot.getReading().getQuestion());
			mBodyText.setText(tarot.getReading().getInterpretation());
			mClient.setText(tarot.getReading().getClient());
		} else {
			mTitleText.setText("");
			mBodyText.setText("");
			mClient.setText(client);
		}
	}


	private void clearFields() {
		mTitleText.setText("");
		mBodyText.setText("");
		mClient.setText("");
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With no current reading, a new Reading is built from the fields, the cards in hand and the
     * selected layout's id and name. The Reading returned by createReading becomes current. With a
     * current reading, it is updated in place, given the current date, written back and recorded
     * as the last edited reading.
     */
    private void saveReading() {
        String title = mTitleText.getText().toString();
        String body = mBodyText.getText().toString();
        String client = mClient.getText().toString();

		if (tarot.getReading() == null) {
            // Needs getSelectedLayoutIdx() to be a valid index into getTarotLayouts().
            String ltName = tarot.getTarotLayouts().get(tarot.getSelectedLayoutIdx()).getTlName();
            String layoutId = tarot.getTarotLayouts().get(tarot.getSelectedLayoutIdx()).getLayoutId();
            Reading r = tarot.getmDbHelper().createReading(new Reading( client, title, body, tarot.getCardsInHand(), layoutId, ltName));
			tarot.setReading(r, false);
		} else {
			tarot.getReading().setClient(client);
			tarot.getReading().setCurrentDate();
			tarot.getReading().setQuestion(title);
			tarot.getReading().setInterpretation(body);
			tarot.getmDbHelper().updateReading(tarot.getReading());
			tarot.setLastEditedReading(tarot.getReading());
		}
    }

    /**
     * Only the on-screen fields are cleared; the stored reading and the database are left
     * unchanged.
     */
    private void cancelReading() {
    	clearFields();
    }

	@Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
}
