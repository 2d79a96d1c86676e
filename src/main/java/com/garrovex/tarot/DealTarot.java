/*
 * Main menu screen for dealing. It styles the menu entries, offers a spinner of layouts and a
 * spinner of card types, and turns button and menu presses into calls on the shared Tarot
 * application object or into launches of other screens with extras. Deck, hand and selection state
 * live in that object. The spinners are rebuilt and reselected from it on creation and on every
 * resume, and selection changes are written back to it. Each launch goes through the overridden
 * startActivity, which plays a sound and fades.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrovex.tarot.Tarot.CardType;
import com.garrovex.tarot.Tarot.DeckType;

public class DealTarot extends Activity {

   private Spinner spinnerLayout;
   private Spinner spinnerCards;
   private Vibrator myVib;
   private Tarot tarot;
   private TextView tvShuffle;
   private TextView tvDeal;
   private TextView tvShow;
   private TextView tvCreate;
   private TextView tvEdit;
   private TextView tvCut;
   /**
    * Held so the anonymous spinner listener can show toasts from this activity.
    */
   Activity activity;

   @SuppressWarnings("unchecked")
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      activity = this;
      overridePendingTransition(R.anim.fadein, R.anim.fadeout);
      setContentView(R.layout.deal_tarot);
      tarot = (Tarot) getApplication();
      // Init state is checked before doInits, which reads fonts and layouts from tarot. Each new
      // creation reshuffles the deck and starts with an empty hand.
      tarot.checkInitState();
      doInits();
      // Must follow doInits, which creates the spinners this method selects in.
      setSpinnerPrefs();
      tarot.shuffleDeck();
      tarot.discardHand();
      tarot.initSound(activity);      
      myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
   }
   
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.optionsmenu_dt, menu);
      return true;
   }

   /**
    * Also runs right after onCreate. Rebuilding here re-reads fonts, font size and the layout list
    * from tarot, then reselects both spinners.
    */
   protected void onResume() {
      super.onResume();
      doInits();
      setSpinnerPrefs();
      tarot.initSound(activity);
   }
   
   /**
    * Selects the stored card type by its ordinal. This matches the listener's positions only while
    * CardType lists ALL, MAJOR_A, MINOR_A in that order. The layout spinner is then set to the
    * position whose entry text equals the stored index, e.g. index 3 with entries 0, 3, 5 selects
    * position 1.
    */
   public void setSpinnerPrefs() {
      int i = tarot.getCurrentCardType().ordinal();
      if (i >= 0) {
        spinnerCards.setSelection(i, true);
      }
      
      // An index outside the layout list leaves the layout spinner as it is.
      if (tarot.getSelectedLayoutIdx() < 0 || tarot.getSelectedLayoutIdx() >= tarot.getTarotLayouts().size()) return;

      String layoutIdxText = "" + tarot.getSelectedLayoutIdx();
      
      i = 0;
      for (CharSequence cs : tarot.getLayoutValsSeq()) {
         // There is no break, so with repeated entries the last match wins.
         if (layoutIdxText.equals(cs.toString())) {
        	 spinnerLayout.setSelection(i, true);
         }
         i++;
      }
   }

   @SuppressWarnings("unchecked")
   private void doInits() {

      tvShuffle = (TextView) findViewById(R.id.shuffleDeck);
      tvShuffle.setTypeface(tarot.getTarotFont(), Typeface.BOLD);      
      // A new listener is set on every call, replacing the one from the previous doInits.
      tvShuffle.setOnTouchListener(new CustomTouchListener());
      
      tvCut = (TextView) findViewById(R.id.cutDeck);
      tvCut.setTypeface(tarot.getTarotFont(), Typeface.BOLD);      
      tvCut.setOnTouchListener(new CustomTouchListener());
      
      tvShow = (TextView) findViewById(R.id.dealForLayout);
      tvShow.setTypeface(tarot.getTarotFont(), Typeface.BOLD);      
      tvShow.setOnTouchListener(new CustomTouchListener());

      tvDeal = (TextView) findViewById(R.id.showLayout);
      tvDeal.setTypeface(tarot.getTarotFont(), Typeface.BOLD);      
      tvDeal.setOnTouchListener(new CustomTouchListener());

      tvCreate = (TextView) findViewById(R.id.createLayout);
      tvCreate.setTypeface(tarot.getTarotFont(), Typeface.BOLD);      
      tvCreate.setOnTouchListener(new CustomTouchListener());

      tvEdit = (TextView) findViewById(R.id.editLayout);
      tvEdit.setTypeface(tarot.getTarotFont(), Typeface.BOLD);      
      tvEdit.setOnTouchListener(new CustomTouchListener());

      // create the spinners
      tarot.restoreSelectedLayout();

      spinnerLayout = (Spinner) findViewById(R.id.spinner1);

      // Keys l1 and l2 of each layout map fill the name and summary views of one row.
      String[] from = { "l1", "l2" };
      int[] to = { R.id.spinnerLayoutName, R.id.spinnerLayoutSummary };

      // prepare the list of all records
      SimpleAdapter adapter = new SimpleAdapter(this, tarot.getLayoutMaps(),
            R.layout.spinner_layout, from, to) {
         // Scales name and summary to FONT_LARGE and FONT_SMALL times the user font size, in sp.
         public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView tvName = (TextView) v.findViewById(R.id.spinnerLayoutName);
            TextView tvSummary = (TextView) v.findViewById(R.id.spinnerLayoutSummary);
            if (null != tvName) {
               float sz = Tarot.FONT_LARGE * tarot.getFontSize();
               tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
            }
            if (null != tvSummary) {
               float sz = Tarot.FONT_SMALL * tarot.getFontSize();
               tvSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);           
            }
            return v;
         }

         // The same sizing for the drop-down rows, which are built separately.
         public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            TextView tvName = (TextView) v.findViewById(R.id.spinnerLayoutName);
            TextView tvSummary = (TextView) v.findViewById(R.id.spinnerLayoutSummary);
            if (null != tvName) {
               float sz = Tarot.FONT_LARGE * tarot.getFontSize();
               tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);           
            }
            if (null != tvSummary) {
               float sz = Tarot.FONT_SMALL * tarot.getFontSize();
               tvSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);           
            }
            return v;
         }

      };

      spinnerLayout.setAdapter(adapter);
      spinnerLayout.setOnItemSelectedListener(new OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // Read before the update so the change checks below can compare.
            int previousIdx = tarot.getSelectedLayoutIdx();
            // Entries of getLayoutValsSeq must parse as integers. Only a change of layout discards
            // the hand (the selection set again on resume keeps it), and the lite toast shows only
            // when the new layout needs more positions than the card limit.
            tarot.setSelectedLayoutIdx(Integer.parseInt(tarot.getLayoutValsSeq()[position].toString()));
            if (previousIdx != tarot.getSelectedLayoutIdx()) tarot.discardHand();
            if (previousIdx != tarot.getSelectedLayoutIdx() &&
               ((TLayout) tarot.getTarotLayouts().get(tarot.getSelectedLayoutIdx())).getPostionInfos().size() >
               tarot.getCardLimit())
               Toast.makeText(activity, R.string.lite_message, Toast.LENGTH_LONG).show();       
         }

         public void onNothingSelected(AdapterView parent) {
            // Do nothing.
         }
      });

      spinnerCards = (Spinner) findViewById(R.id.spinner2);

      Resources res = getResources();
      // Entries come from the card_type_array string resource. Positions 0, 1 and 2 map to the
      // card types in the listener below.
      ArrayAdapter<CharSequence> adapter2 = new ArrayAdapter<CharSequence>(this,
            R.layout.spinner_layout_cards, R.id.spinner_cards_text, res
                  .getStringArray(R.array.card_type_array)) {
         public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView tvName = (TextView) v.findViewById(R.id.spinner_cards_text);
            if (null != tvName) {
               float sz = Tarot.FONT_LARGE * tarot.getFontSize();
               tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);           
            }
            return v;
         }

         public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            TextView tvName = (TextView) v.findViewById(R.id.spinner_cards_text);
            if (null != tvName) {
               float sz = Tarot.FONT_LARGE * tarot.getFontSize();
               tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);           
            }
            return v;
         }

      };
      spinnerCards.setAdapter(adapter2);
      spinnerCards.setOnItemSelectedListener(new OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // Positions past 2 leave the card type unchanged.
            switch (position) {
            case 0:
               tarot.setCurrentCardType(CardType.ALL);
               break;
            case 1:
               tarot.setCurrentCardType(CardType.MAJOR_A);
               break;
            case 2:
               tarot.setCurrentCardType(CardType.MINOR_A);
               break;
            }
         }

         public void onNothingSelected(AdapterView parent) {
            // Do nothing.
         }
      });
   }

   /**
    * The hand is discarded and dealt before the index is checked, so it changes even when no
    * layout opens. The display screen is given the index with animation true and saved false.
    */
   public void onClickDealForLayout(View view) {
      tarot.discardHand();
      tarot.dealForHand();
      if (tarot.getSelectedLayoutIdx() < 0 || tarot.getSelectedLayoutIdx() >= tarot.getTarotLayouts().size())
         return;
      Intent i = new Intent(this, DisplayTarotLayout.class);
      i.putExtra("index", tarot.getSelectedLayoutIdx());
      i.putExtra("animation", true);
      i.putExtra("saved", false);

      startActivity(i);
   }

   /**
    * Opens the selected layout with only the index extra and keeps the current hand.
    */
   public void onClickShowLayout(View view) {
      if (tarot.getSelectedLayoutIdx() >= 0 && tarot.getSelectedLayoutIdx() < tarot.getTarotLayouts().size()) {
         Intent i = new Intent(this, DisplayTarotLayout.class);
         i.putExtra("index", tarot.getSelectedLayoutIdx());
         startActivity(i);
      }
   }

   public void onClickListOfCards(View view) {
      Intent i = new Intent(this, ListOfCards.class);
      startActivity(i);
   }

   public void onClickGallery(View view) {
      Intent i = new Intent(this, CardGallery.class);
      // Opens the gallery at position 0 of the sorted cards.
      i.putExtra("position", new Integer(0));
      i.putExtra("cards", DeckType.SORTED);
      startActivity(i);
   }

   public void onClickShuffleDeck(View view) {
      // The deck is reset before the shuffle screen opens.
      tarot.resetDeck();
      Intent i = new Intent(this, ShuffleOnTable.class);
      startActivity(i);
   }

   public void onClickDiscardHand(View view) {
      tarot.discardHand();
   }

   /**
    * Each deal button starts from an empty hand; deal another adds a card without discarding.
    */
   public void onClickDealOneCard(View view) {
      tarot.discardHand();
      tarot.dealCard();
   }

   public void onClickDealThreeCards(View view) {
      tarot.discardHand();
      tarot.dealCard();
      tarot.dealCard();
      tarot.dealCard();
   }

   public void onClickShowDeck(View view) {
      Intent i = new Intent(this, CardGallery.class);
      i.putExtra("position", new Integer(0));
      i.putExtra("cards", DeckType.DECK);
      startActivity(i);
   }

   public void onClickShowHand(View view) {
      Intent i = new Intent(this, CardHandGallery.class);
      i.putExtra("position", new Integer(0));
      i.putExtra("cards", DeckType.HAND);
      startActivity(i);
   }

   public void onClickShowStack(View view) {
      Intent i = new Intent(this, CardGallery.class);
      i.putExtra("position", new Integer(0));
      i.putExtra("cards", DeckType.STACK);
      startActivity(i);
   }

   public void onClickShowHistory(View view) {
      Intent i = new Intent(this, ReadingsList.class);
      startActivity(i);
   }
   
   public void onClickDealAnother(View view) {
      tarot.dealCard();
   }
   
   /**
    * The new flag marks creation; edit opens the same screen without it.
    */
   public void onClickCreateLayout(View view) {
      Intent i =  new Intent(this, CreateTarotLayout.class);
      i.putExtra("new", true);
      startActivity(i);
   }
   
   public void onClickEditLayout(View view) {
      Intent i =  new Intent(this, CreateTarotLayout.class);
      startActivity(i);
   }
   
   public void onClickCutDeck(View view) {
      Intent i =  new Intent(this, CutDeck.class);
      startActivity(i);
   }
   
   protected void onPause() {
      super.onPause();
   	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The result is false on every branch.
      if (item.getItemId() == R.id.about_item3) {
         Intent i = new Intent(this, TarotWebView.class);
         i.putExtra("url", tarot.getAbout());
         startActivity(i);
      } else if (item.getItemId() == R.id.deal_for_layout_item3) {
         tarot.discardHand();
         tarot.dealForHand();
      } else if (item.getItemId() == R.id.shuffle_deck_item3) {
         // A 50 ms buzz comes first when haptic feedback is on, then the deck is reset and
         // shuffled.
         if (tarot.isHapticFeedback()) myVib.vibrate(50);
         tarot.resetDeck();
         tarot.shuffleDeck();
         Toast.makeText(this, R.string.toast_shuffled, Toast.LENGTH_SHORT).show();
      } else if (item.getItemId() == R.id.reset_deck_item3) {
         tarot.resetDeck();
         Toast.makeText(this, R.string.toast_deck_reset, Toast.LENGTH_SHORT).show();
      } else if (item.getItemId() == R.id.prefs_item3) {
         // Launch Preference activity
         Intent i = new Intent(this, TarotPreferences.class);
         startActivity(i);

      } else if (item.getItemId() == R.id.all_card_revealed_item3) {

         // Reveals every card of tarot.getSorted(); the next branch hides them.
         tarot.allRevealed(tarot.getSorted());

      } else if (item.getItemId() == R.id.all_cards_hidden_item3) {

         tarot.allHidden(tarot.getSorted());

      }
      return false;
   }

   /**
    * Every launch in this class passes through here, so each plays sound 0 and uses the fade
    * transition.
    */
   public void startActivity(Intent intent) {
      tarot.playSound(0);
      super.startActivity(intent);
      overridePendingTransition(R.anim.fadein, R.anim.fadeout);
   }
   
   /**
    * The same fade is used when leaving.
    */
   public void onBackPressed() {
      super.onBackPressed();
      overridePendingTransition(R.anim.fadein, R.anim.fadeout);
   }
}
