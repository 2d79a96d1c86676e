/*
 * Lists saved tarot readings filtered by a date range and a client name, feeding rows from a
 * database cursor through the inner CursorAdapter. onCreate sets the range from the keep-history
 * span before now up to the end of today. The date pickers and client field only change pending
 * fields; onClickRefresh turns them into the from/to millisecond bounds and client filter that
 * fillData queries, and onResume refills with the current bounds. Menu and context items store the
 * chosen reading in the shared Tarot application object before opening another screen, and
 * export/import go through a file dialog whose result arrives in onActivityResult.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ReadingsList extends ListActivity 
{
	/**
	 * Ids for options and context menu items; onMenuItemSelected and onContextItemSelected switch
	 * on them, so each value must be distinct.
	 */
	private static final int INSERT_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int EDIT_ID = Menu.FIRST + 2;
   	private static final int LAYOUT_ID = Menu.FIRST + 3;
   	private static final int SEND_ID = Menu.FIRST + 4;
   	private static final int REFRESH_ID = Menu.FIRST + 5;
   	private static final int EXPORT_ID = Menu.FIRST + 6;
	private static final int IMPORT_ID = Menu.FIRST + 7;
	
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult to tell
	 * export from import.
	 */
	static final int REQUEST_EXPORT = 1;
	static final int REQUEST_IMPORT = 2;
   	
	private Tarot tarot;
	private TextView tvTitle;
	private TextView mDateDisplayFrom;
	private TextView mDateDisplayTo;	

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog to choose which picker to build.
	 */
	static final int DATE_DIALOG_FROM_ID = 0;
    static final int DATE_DIALOG_TO_ID = 1;
    /**
     * Query bounds in epoch milliseconds handed to the database helper; onCreate sets them and
     * afterwards only onClickRefresh replaces them.
     */
    private long from = 0;
    private long to = 0;
    /**
     * Picker and label values; months are zero-based as in Calendar, so the labels add one.
     */
    private int mDayFrom;
    private int mMonthFrom;
    private int mYearFrom;
    private int mYearTo;
    private int mMonthTo;
    private int mDayTo;
    private EditText mClient;
    /**
     * Client filter passed to the query; it stays empty until a refresh reads the edit field.
     */
    private String client = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.readings_list);
        tarot = (Tarot)getApplication();
		tarot.checkInitState();
		tvTitle = (TextView)findViewById(R.id.show_history);
        tvTitle.setTypeface(tarot.getTarotFont(), Typeface.BOLD);
        tvTitle.setOnTouchListener(new CustomTouchListener());		
        mDateDisplayFrom = (TextView)findViewById(R.id.dateFrom);
        mDateDisplayFrom.setOnTouchListener(new CustomTouchListener());
        mDateDisplayTo = (TextView)findViewById(R.id.dateTo);
        mDateDisplayTo.setOnTouchListener(new CustomTouchListener());        
        mClient = (EditText)findViewById(R.id.clientNameEdit);
		Calendar c = Calendar.getInstance();
	    mYearTo = c.get(Calendar.YEAR);
	    mMonthTo = c.get(Calendar.MONTH);
	    mDayTo = c.get(Calendar.DAY_OF_MONTH);
	    // The start is the current moment, not midnight, minus the keep-history span; at 15:30
	    // with a seven-day span it is 15:30 seven days earlier.
	    from = c.getTimeInMillis();
	    
	    from -= tarot.getKeepHistory();
	    // Midnight today plus 86400000 ms (24 hours), so to is the start of tomorrow and readings
	    // made today fall inside the range.
	    c.set(mYearTo, mMonthTo, mDayTo, 0, 0, 0);
	    to = c.getTimeInMillis() + 86400000; /* add a day */	    
	    // Reuses the calendar to split from into the day, month and year fields that the label and
	    // the picker use.
	    c.setTimeInMillis(from);
	    mYearFrom = c.get(Calendar.YEAR);
	    mMonthFrom = c.get(Calendar.MONTH);
	    mDayFrom = c.get(Calendar.DAY_OF_MONTH);
	    updateDisplayFrom();	    
	    updateDisplayTo();        
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Re-queries on every resume so readings added, edited, deleted or imported elsewhere show
		// up.
		fillData();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Leaving this screen resets and reshuffles the shared deck before returning.
		tarot.resetDeck();
		tarot.shuffleDeck();
		super.onBackPressed();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	private void fillData() 
	{
		// Each call swaps in a new cursor and adapter; startManagingCursor ties the cursor to the
		// activity lifecycle, and the previous adapter's cursor is released once replaced.
		Cursor old = getListAdapter() == null ? null : ((CursorAdapter) getListAdapter()).getCursor();
		// Uses the last applied from, to and client, not values still pending in the pickers or
		// edit field.
		Cursor cursor = tarot.getmDbHelper().getReadingsByDateCursor(from, to, client);
		startManagingCursor(cursor);    	
		setListAdapter(new TarotHistoryAdapter(this, cursor));
		// The old cursor is closed only after the new adapter has replaced it, so the list never
		// binds to a closed cursor.
		if (old != null) 
		{
			stopManagingCursor(old);
			old.close();
		}
	}
	
	/**
	 * Nothing is sent when getEmailBody returns null; otherwise the HTML body is converted to
	 * styled text for the mail app.
	 */
	public void sendReading(final Reading r)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		final String body = tarot.getEmailBody(r);
		if (body != null)
        {
			emailIntent.setType("text/html");
			// The recipient list holds one empty string, leaving the address to be entered in the
			// chosen app.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
	        // The app's name (the lite one in lite mode), then the question.
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, (tarot.isLite()?
	        		getString(R.string.app_name_lite) :
	        		getString(R.string.app_name)) + " " +
	        		getString(R.string.enter_question) + " " + r.getQuestion());
	        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		    startActivity(Intent.createChooser(emailIntent, "Send mail...")); 
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    super.onCreateOptionsMenu(menu);
	    menu.add(0, INSERT_ID, 0, R.string.menu_insert);
	    menu.add(0, REFRESH_ID, 0, R.string.refresh_list);
	    menu.add(0, EXPORT_ID, 0, R.string.menu_export);
	    menu.add(0, IMPORT_ID, 0, R.string.menu_import);
	    return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		// Handled ids return true; any other id returns whatever the superclass reports.
		boolean result = true;
		
	    switch (item.getItemId()) 
	    {
	    case INSERT_ID:
	        createNote();
	        break;
	        
	    case REFRESH_ID:
	    	// The view argument is unused by onClickRefresh, so null is passed.
	    	onClickRefresh(null);
	    	break;

	    case EXPORT_ID:
	    	exportReadings();
	    	break;
	    	
	    case IMPORT_ID:
	    	importReadings();
	    	break;
	    	
	    default:
	    	result = super.onMenuItemSelected(featureId, item);
	    	break;
	    }    
	    
	    return result;
	}  

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(0, EDIT_ID, 0, R.string.edit_reading);
	    menu.add(0, LAYOUT_ID, 0, R.string.show_layout_reading);
	    menu.add(0, DELETE_ID, 0, R.string.menu_delete);
	    menu.add(0, SEND_ID, 0, R.string.share_reading);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    boolean result = true;
	    // info.id is the row id of the long-pressed item, which CursorAdapter takes from the
	    // cursor's _id column and which is used here as the reading id.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    
	    switch (item.getItemId()) 
	    {
	    case DELETE_ID:
	        // Clears the shared current reading only when it is the one being deleted; the null
	        // check covers the case where no reading is held.
	        if (tarot.getReading() != null && tarot.getReading().getReadingId() == info.id)
	        	tarot.setReading(null); // reading was deleted
	        // The list is re-queried after the delete so the removed row disappears.
	        tarot.getmDbHelper().deleteReading(info.id);
	        fillData();
	        break;
	    case EDIT_ID:
	        // EditReading gets the reading through the shared Tarot object rather than through the
	        // intent.
	        Reading reading = tarot.getmDbHelper().getReadingByReadingId(info.id);
	        tarot.setReading(reading);
	        Intent i = new Intent(this, EditReading.class);
	        startActivity(i);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);	        	        
	        break;
	    case LAYOUT_ID:
	        tarot.setReading(tarot.getmDbHelper().getReadingByReadingId(info.id));
	        Intent j = new Intent(this, DisplayTarotLayout.class);
	        // Same extras as a plain row click: the currently selected layout index plus flags
	        // marking the reading as saved and opened from the history.
	        j.putExtra("index", tarot.getSelectedLayoutIdx());
	        j.putExtra("saved", true);
	        j.putExtra("fromReading", true);
	        startActivity(j);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);	        	        	        
	        break;
	    case SEND_ID:
	        sendReading(tarot.getmDbHelper().getReadingByReadingId(info.id));	        	        
	        break;
	    default:
	    	result = super.onContextItemSelected(item);
	    	break;
	    }
	    
	    return result;
	}

	
	/**
	 * Unlike EDIT_ID, no reading is loaded; the shared current reading is cleared before
	 * EditReading opens.
	 */
	private void createNote() 
	{
		tarot.setReading(null);
		Intent i = new Intent(this, EditReading.class);
		startActivity(i);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	/**
	 * Export opens FileDialog in its default mode with readings.xml suggested; import differs only
	 * in passing MODE_OPEN.
	 */
	private void exportReadings()
	{
		Intent intent = new Intent(this, FileDialog.class);
		intent.putExtra("START_PATH", tarot.getReadingsExportDir());
		intent.putExtra("DEFAULT_FILE", "readings.xml");
		startActivityForResult(intent, REQUEST_EXPORT);
	}
	
	private void importReadings()
	{
		Intent intent = new Intent(this, FileDialog.class);
		intent.putExtra("START_PATH", tarot.getReadingsExportDir());
		intent.putExtra("SELECTION_MODE", SelectionMode.MODE_OPEN);
		intent.putExtra("DEFAULT_FILE", "readings.xml");
		startActivityForResult(intent, REQUEST_IMPORT);
	}
	
	@Override
	public synchronized void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == REQUEST_EXPORT) 
			{
				// Exports the readings matching the last applied from, to and client, so picker
				// changes not yet refreshed are left out.
				String filePath = data.getStringExtra("RESULT_PATH");
				File file = new File(filePath);
				try 
				{
					WriteXml w = new WriteXml(file);
					// A false return is turned into an exception so it shares the failure toast
					// and the early return.
					if (!w.writeReadings(tarot.getmDbHelper().getReadingsByDate(from, to, client)))
						throw new Exception("export failed");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					Toast.makeText(this, R.string.toast_export_readings_failed, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(this, R.string.toast_export_readings, Toast.LENGTH_LONG).show();			
			} 
			else if (requestCode == REQUEST_IMPORT) 
			{
				String filePath = data.getStringExtra("RESULT_PATH");
				try 
				{
					// Each parsed reading is inserted as a new row; if an exception occurs
					// partway, rows already inserted stay and the failure toast shows. The list is
					// not refilled here because onResume, which runs after this callback,
					// re-queries.
					FileInputStream file = new FileInputStream(filePath);
					ParseXml p = new ParseXml(file);
					ArrayList<Reading> readings = p.parseReadings();
					file.close();
					for (final Reading r : readings)
						tarot.getmDbHelper().createReading(r);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					Toast.makeText(this, R.string.toast_import_readings_failed, Toast.LENGTH_LONG).show();
					return;							
				}
				Toast.makeText(this, R.string.toast_import_readings, Toast.LENGTH_LONG).show();
			} 
			else if (resultCode == Activity.RESULT_CANCELED) 
				Log.w(FileDialog.class.getSimpleName(), "file not selected");
			}
		}
	
	
	/**
	 * The row id from the cursor is used as the reading id; the layout screen opens just as with
	 * the LAYOUT_ID context item.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
	    super.onListItemClick(l, v, position, id);
        Reading reading = tarot.getmDbHelper().getReadingByReadingId(id);
	    tarot.setReading(reading);
	    Intent i = new Intent(this, DisplayTarotLayout.class);
	    i.putExtra("index", tarot.getSelectedLayoutIdx());
	    i.putExtra("fromReading", true);	    
	    i.putExtra("saved", true);
	    startActivity(i);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);	    
	}  

	/**
	 * Formats day-month-year with a trailing space; month index 0 is shown as 1.
	 */
	private void updateDisplayFrom() 
    {
       mDateDisplayFrom.setText(
           new StringBuilder()
           		.append(mDayFrom).append("-")
           		.append(mMonthFrom + 1).append("-")
           		.append(mYearFrom).append(" "));
    }

    private void updateDisplayTo() 
    {
       mDateDisplayTo.setText(
           new StringBuilder()
               .append(mDayTo).append("-")
               .append(mMonthTo + 1).append("-")
               .append(mYearTo).append(" "));
    }    
	
    /**
     * Choosing a date only updates the fields and the label; the query range changes when a
     * refresh runs.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListenerFrom =
        new DatePickerDialog.OnDateSetListener() 
    {
        public void onDateSet(DatePicker view, int year, 
                              int monthOfYear, int dayOfMonth) 
        {
            mYearFrom = year;
            mMonthFrom = monthOfYear;
            mDayFrom = dayOfMonth;
            updateDisplayFrom();
        }
    };

    private DatePickerDialog.OnDateSetListener mDateSetListenerTo =
        new DatePickerDialog.OnDateSetListener() 
    {
        public void onDateSet(DatePicker view, int year, 
                              int monthOfYear, int dayOfMonth) 
        {
            mYearTo = year;
            mMonthTo = monthOfYear;
            mDayTo = dayOfMonth;
            updateDisplayTo();
        }
    };    

	/**
	 * showDialog keeps a dialog per id, so each picker is built the first time it is shown,
	 * starting from the field values of that moment; an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog result = null;

	    switch (id) 
	    {
	    case DATE_DIALOG_FROM_ID:
	        result = new DatePickerDialog(this,
	            mDateSetListenerFrom,
	            mYearFrom, mMonthFrom, mDayFrom);
	        break;
    	    
	    case DATE_DIALOG_TO_ID:
	    	result = new DatePickerDialog(this,
	    		mDateSetListenerTo,
	        mYearTo, mMonthTo, mDayTo);
	    	break;
	    }
	    
	    return result;
	}
    
    public void onClickDatePickStartFrom(View v) 
    {
	    showDialog(DATE_DIALOG_FROM_ID);
    }
    
    public void onClickDatePickStartTo(View v) 
    {
	    showDialog(DATE_DIALOG_TO_ID);
    }
    
    /**
     * from becomes midnight of the chosen start day and to becomes midnight after the chosen end
     * day; equal start and end days give a 24-hour window, and an end day before the start day
     * gives an empty one.
     */
    public void onClickRefresh(View v) 
    {
		Calendar c = Calendar.getInstance();
	    
	    c.set(mYearFrom, mMonthFrom, mDayFrom, 0, 0, 0);
	    
	    from = c.getTimeInMillis();

	    c.set(mYearTo, mMonthTo, mDayTo, 0, 0, 0);
	    
	    to = c.getTimeInMillis() + 86400000; /* add a day */	    

	    client = mClient.getText().toString();
	    
	    fillData();
	}

	/**
	 * newView inflates a blank row and bindView fills it from the cursor's date, lt_name, client
	 * and question columns. The false flag turns off automatic requery; fillData installs a new
	 * adapter instead.
	 */
	public class TarotHistoryAdapter extends CursorAdapter 
	{
		private final LayoutInflater mInflater;
	
		public TarotHistoryAdapter(Context context, Cursor cursor) 
		{
			super(context, cursor,false);
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
	        return mInflater.inflate(R.layout.reading_row, parent, false);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
	        // The date column holds epoch milliseconds, formatted in the default time zone as
	        // year-month-day hour:minute.
	        long mTime = cursor.getLong(cursor.getColumnIndex("date"));
	        Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(mTime);
	        String format = "yyyy-MM-dd HH:mm";
	        SimpleDateFormat sdf = new SimpleDateFormat(format);
	        String dateString = sdf.format(cal.getTime());
	        // Text sizes scale with the user's font setting.
	        float sz1 = Tarot.FONT_MEDIUM * tarot.getFontSize();
	        float sz2 = Tarot.FONT_SMALL * tarot.getFontSize();	        
	
	        TextView tv = (TextView)view.findViewById(R.id.readingText1);
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz1);
	        tv.setText(dateString);
	        
	        String layout = cursor.getString(cursor.getColumnIndex("lt_name"));
	
	        TextView tv1 = (TextView)view.findViewById(R.id.readingText2);
	        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz1);
	        tv1.setText(layout);
	
	        // This local client hides the activity's filter field inside bindView.
	        String client = cursor.getString(cursor.getColumnIndex("client"));
	
	        TextView tv2 = (TextView)view.findViewById(R.id.readingText3);
	        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz2);
	        tv2.setText(client);
	
	        String question= cursor.getString(cursor.getColumnIndex("question"));
	
	        TextView tv3 = (TextView)view.findViewById(R.id.readingText4);
	        tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz2);
	        tv3.setText(question);
		}
	}
	
}
