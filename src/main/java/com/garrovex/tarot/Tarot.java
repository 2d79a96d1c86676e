/*
 * Holds the whole app's shared state as an Android Application: preferences, card and layout
 * definitions read from XML, the deck, hand and stack as lists of card indices, the current
 * reading, sounds and card notes. initTarot loads preferences first, then sounds, then layouts
 * merged from assets, a private custom file and an extra directory, then cards. It then builds the
 * display lists, applies the saved selections and deals a freshly shuffled deck. Cards are
 * referred to everywhere by their index into cardList, and deck operations synchronize on the deck
 * list. setReading rebuilds the hand from a saved reading and may switch the selected layout,
 * which restoreSelectedLayout undoes.
 */
package com.garrovex.tarot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;

public class Tarot extends Application {
	/**
	 * Set on each card by resetDeck, setCardOrientationVisible and setReading.
	 */
	public enum CardOrientation {
		NORMAL,
		REVERSED
	}
	
	/**
	 * Picks which cards resetDeck puts in the deck. MAJOR_A takes cards whose id starts with two
	 * digits, MINOR_A takes all the others, and ALL takes every card. The ordinal is what the
	 * preferences store.
	 */
	public enum CardType {
		ALL,
		MAJOR_A,
		MINOR_A;
	}
	
	/**
	 * In this class only the five suit values are ever assigned to cards, by prepCardLists.
	 */
	public static enum DeckType {
		DECK,
		HAND,
		STACK,
		SORTED,
		ARCANA,
		WANDS,
		SWORDS,
		CUPS,
		PENTACLES
	}
	
	public static float FONT_SMALL = 12.0f;
	public static float FONT_MEDIUM = 16.0f;
	public static float FONT_LARGE = 20.0f;
	
	/**
	 * Layouts missing from a saved order get sequence numbers from MAX_LAYOUTS upward, and
	 * prepLayouts leaves any layout numbered at or above it out of the selection lists. MAX_SOUNDS
	 * sizes soundIDs, so every sound number must be below it.
	 */
	public static int MAX_LAYOUTS = 1000000;
	public static int MAX_SOUNDS  = 1000;
	
	/**
	 * Becomes true only once every step of initTarot has finished; checkInitState reads it.
	 */
	private boolean initState = false;
	
	private int cardLimit = 78; //Set to 5 if Lite version
	private Activity splashScreenActivity;
	private boolean stopSplash = false; //wait for some activity to early stop the splash screen.
	
	/**
	 * The reading currently shown. Every setReading call also copies it into lastEditedReading,
	 * and dealing or resetting cards clears it through setReading(null).
	 */
	private Reading reading;
	private Reading lastEditedReading;
    //Card list used by all activities to get information about the card
	private ArrayList<Card> cardList=null;
	//Stores the list of layout
	private ArrayList<TLayout> tarotLayouts=null;
	
	//The fonts...
	private Typeface tarotFont;
	
	//The preferences
	private String dataPath = "";
	private boolean hapticFeedback = false;
	private boolean autoSaveReading = true;
	private float snapGrid = 20.0f;
	private float snapAngle = 5.0f;
	/**
	 * A scale factor, kept between 0.5 and 5 by setFontSize. The preference stores it as a
	 * percentage.
	 */
	private float fontSize=1.0f;
	private String fontName="Chantelli_Antiqua.ttf";
	/**
	 * An index into tarotLayouts, not a position in the sorted display lists.
	 */
	private int selectedLayoutIdx = 0;
	private boolean shuffleOnShake = false;
	/**
	 * Both values are in milliseconds and still fit in an int: 7 days is 604,800,000 and 14 days
	 * is 1,209,600,000.
	 */
	private long keepCardOfDay = 1000 * 60 * 60 * 24 * 7; //Keep card of day for 7 days
	private long keepHistory = 1000 * 60 * 60 * 24 * 14; //Keep readings for 14 days
    /**
     * The chance of a reversed card, as a percentage from 0 to 100. A value of 0 or below means a
     * card is never reversed.
     */
    private float cardOrientationProb = 0.0f;
    /**
     * Recreated on every shuffle and used only for the reversal rolls.
     */
    private Random reversedRand = new Random();
	
	//Temporary list to store cards
	private LinkedList<Integer> deck = new LinkedList<Integer>();
	/**
	 * Every list holds cardList indices. deck is drawn from its front, hand keeps cards in deal
	 * order, and stack collects discards at its end. sorted holds all cards in file order, and
	 * arcana through pentacles hold the cards of each suit.
	 */
	private LinkedList<Integer> hand = new LinkedList<Integer>();
	private LinkedList<Integer> stack = new LinkedList<Integer>();
	private LinkedList<Integer> sorted = new LinkedList<Integer>();
	private LinkedList<Integer> arcana = new LinkedList<Integer>();
	private LinkedList<Integer> wands = new LinkedList<Integer>();
	private LinkedList<Integer> swords = new LinkedList<Integer>();
	private LinkedList<Integer> cups = new LinkedList<Integer>();
	private LinkedList<Integer> pentacles = new LinkedList<Integer>();
	
	/**
	 * listMaps has one map per card in cardList order, with name under "c1" and summary under
	 * "c2". layoutMaps holds one map per listed layout at its display slot, with name under "l1"
	 * and summary under "l2".
	 */
	private ArrayList<HashMap<String, String>> listMaps;
	private ArrayList<HashMap<String, String>> layoutMaps;
	
	/**
	 * Set by prepCardLists to the number of cards parsed; resetDeck loops over this many cards.
	 */
	private int numOfCards;
	
	/**
	 * Both arrays are in display order. Names hold the layout names, and vals hold each layout's
	 * tarotLayouts index as a string, which is the form preferred_layout stores.
	 */
	private CharSequence [] layoutNamesSeq;
	private CharSequence [] layoutValsSeq;
	/**
	 * These strings are the ordinals "0", "1" and "2". setSelectionPrefs parses them back with
	 * CardType.values().
	 */
	private CharSequence [] cardTypeSeq = 
		{CardType.ALL.ordinal()+"", CardType.MAJOR_A.ordinal()+"", CardType.MINOR_A.ordinal()+""};
	
	
	private CardType currentCardType = CardType.ALL;
	/**
	 * Each is an absolute directory path, or empty when that extra source is turned off.
	 */
	private String extraCards = "";
	private String extraLayouts = "";
	private String extraSounds = "";
	
	/**
	 * Holds the user's own layout choice while a reading's layout is shown; -1 means nothing is
	 * saved.
	 */
	private int selectedLayoutIdxSaved = -1;
	
	private TarotDbAdapter mDbHelper;

	/**
	 * Sets only the card limit and opens the database. Cards, layouts and preferences are loaded
	 * later by initTarot, usually through checkInitState.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (isLite()) {
			this.cardLimit = 5;
		} else {
			this.cardLimit = 78;
		}
		
		// The adapter stays open for the life of the app and serves all card-note calls.
		mDbHelper = new TarotDbAdapter(this);
		mDbHelper.open();
		
		Log.i("Tarot-onCreate", "created");
	}
	
	
	/**
	 * The order of these steps matters. Paths from setGeneralPrefs are needed by the readers.
	 * setLayoutPrefs needs layoutHashMap from readLayouts, and prepLayouts needs the sequence
	 * numbers. setSelectionPrefs checks indices against the loaded layouts and cards. resetDeck needs
	 * currentCardType and numOfCards.
	 */
	public void initTarot() {
		setGeneralPrefs();

		this.tarotFont = loadFont(this.fontName);
		
		readSounds();
		readLayouts();
		setLayoutPrefs();
		prepLayouts();
		
		readCards();
		prepCardLists();
		
		setSelectionPrefs ();
		
		resetDeck();
		shuffleDeck();
		
		// Set last, so an exception in any earlier step leaves it false and the next
		// checkInitState runs the whole setup again.
		initState = true;

		Log.i("Tarot-onCreate", "initialized");

	}
	
	/**
	 * Returns false when it had to initialise just now, and true when setup was already done.
	 */
	public Boolean checkInitState () {
		if (! initState) {
			initTarot();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Setup the layout prefs. Must be called after readLayouts.
	 * Allows the Layouts to be reorderable 
	 */
	private void setLayoutPrefs() {
		SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The preference holds XML whose "seq" elements each contain a layout id, and the order of
		// those elements gives the display order.
		String lM = sP.getString("layout_manager", "");
		int seq = 0;
		int maxVal = 0;
		
		if (lM != null && ! lM.equals("")) {
			//data exists parse it to find the order of layouts.
			try {
				InputStream myInputStream= new ByteArrayInputStream(lM.getBytes("UTF-8"));
				XmlPullParser xpp= Xml.newPullParser();
				xpp.setInput(myInputStream, null);

				int eventType = xpp.getEventType();
				
				boolean done = false;
				// The next sequence number to hand out. It grows only for ids that resolve to a
				// loaded layout.
				int j = 0;
				
				while (eventType !=  XmlPullParser.END_DOCUMENT && ! done) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							String name = xpp.getName();
							if ("seq".equals(name)) {
								//Hits a storable tag
								String val = xpp.nextText();
								// Ids that are unknown or out of range are skipped without using
								// up a number. For example, saved ids "a", "x", "b" with "x"
								// unknown give a=0 and b=1.
								Integer i = layoutHashMap.get(val);
								if (i != null && i >= 0 && i < tarotLayouts.size()) {
									tarotLayouts.get(i).setSequenceNum(j);
									if (j > maxVal) {
										maxVal=j;
									}
									j++;
								}
							}
							break;
					}
					eventType = xpp.next();
				}
				
				// Unlisted layouts are numbered from MAX_LAYOUTS upward, or from the largest saved
				// number if that were larger.
				seq = MAX_LAYOUTS;
				if (maxVal > seq) {
					seq = maxVal;
				}
				
				for (TLayout t : tarotLayouts) {
					// Only non-internal layouts (internal null or "no") that still have no number
					// are given one. For example, two unlisted layouts get MAX_LAYOUTS and
					// MAX_LAYOUTS+1, so prepLayouts leaves them out of the selection lists.
					if ((t.getInternal() == null || t.getInternal().equalsIgnoreCase("no"))
							&& (t.getSequenceNum() == null)) {
						//Layouts not listed are placed from MAX_LAYOUTS on
						t.setSequenceNum(seq);
						seq++;
					}
				}

			} catch(Exception e) {
				//Processing fail as it contains some garbage let do default
				e.printStackTrace();
				
				//Reset the seq
				seq = 0;
				
				// Numbers set before the parse failed are kept. Every remaining non-internal
				// layout without a number is numbered from 0 in list order.
				for (TLayout t : tarotLayouts) {
					if ((t.getInternal() == null || t.getInternal().equalsIgnoreCase("no"))
							&& (t.getSequenceNum() == null)) {
						//Add to end of it
						t.setSequenceNum(seq);

						seq++;
					}
				}

			}
		} else {
			//No data process
			seq = 0;
			
			// With no saved order, non-internal layouts are numbered by their list position among
			// such layouts. For example, layouts [A, internal B, C] give A=0 and C=1, and B gets
			// no number.
			for (TLayout t : tarotLayouts) {
				if ((t.getInternal() == null || t.getInternal().equalsIgnoreCase("no"))
						&& (t.getSequenceNum() == null)) {
					//Add to end of it
					t.setSequenceNum(seq);

					seq++;
				}
			}
		}
	}

	private void setGeneralPrefs() {
		SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The root of external storage, with a trailing slash; relative paths are resolved against
		// it.
		String sdcard = Environment.getExternalStorageDirectory().toString()+"/";

		String s = sP.getString("data_path", getString(R.string.pref_default_path_to_data));
		// A path that starts with neither that root nor "/" is made relative to external storage,
		// so "Tarot" becomes "<storage>/Tarot".
		if (!s.startsWith(sdcard)&&!s.startsWith("/")) {
			s = sdcard+s;
		}
		File f = new File(s);
		
		// A missing data directory is created. If that fails, the storage root is used instead.
		if (!f.exists()) {
			//Create the path
			if (! f.mkdirs())  {
				//Could not create
				dataPath = sdcard;
			} else {
				dataPath = f.getAbsolutePath();
			}
		} else {
			dataPath = f.getAbsolutePath();
		}
		
		// The extra directories follow the same relative-path rule but are not created here. An
		// empty value turns that source off.
		s = sP.getString("extra_cards", getString(R.string.pref_default_path_to_cards));

		if (s.equals("")) {
			this.extraCards = ""; //No extra cards
		} else {
			if (!s.startsWith(sdcard)&&!s.startsWith("/")) {
				s = sdcard+s;
			}
			File f1 = new File(s);
			this.extraCards = f1.getAbsolutePath();
		}
		s = sP.getString("extra_layouts", getString(R.string.pref_default_path_to_additional_layouts));
		if (s.equals("")) {
			this.extraLayouts = ""; //No extra layouts
		} else {
			if (!s.startsWith(sdcard)&&!s.startsWith("/")) {
				s = sdcard+s;
			}
			File f1 = new File(s);
			this.extraLayouts = f1.getAbsolutePath();
		}
		
		s = sP.getString("extra_sounds", getString(R.string.pref_default_path_to_additional_sounds));
		if (s.equals("")) {
			this.extraSounds = ""; //No extra sounds
		} else {
			if (!s.startsWith(sdcard)&&!s.startsWith("/")) {
				s = sdcard+s;
			}
			File f1 = new File(s);
			this.extraSounds = f1.getAbsolutePath();
		}
		
		autoSaveReading = sP.getBoolean("auto_save_reading", true);
		// Read here and checked by both initSound and playSound.
		enableSound = sP.getBoolean("enable_sound", false);
		hapticFeedback = sP.getBoolean("haptic_feedback", Boolean.parseBoolean(getString(R.string.pref_default_enable_haptic_feedback)));
		shuffleOnShake = sP.getBoolean("shuffle_shake", Boolean.parseBoolean(getString(R.string.pref_default_shuffle_by_shake)));
		
		//Set Keep setting
		s = sP.getString("keep_cardofday", getString(R.string.pref_default_days));
		
		// The value is a number of days, possibly fractional, turned into milliseconds. "1.5"
		// gives 129,600,000 ms. A value that does not parse leaves the previous setting, which is
		// 7 days on a first run.
		if (s != null && ! s.equals("")) {
			try {
				float l=Float.parseFloat(s);
				setKeepCardOfDay((long) (l * 24.0f * 60.0f * 60.0f * 1000.0f)); //keep in ms
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			setKeepCardOfDay(1000 * 60 * 60 * 24 * 7); //Keep card of day for 7 days		
		}
		
		//Set Keep setting
		s = sP.getString("keep_history", getString(R.string.pref_default_history_days));
		
		// Works the same way as keep_cardofday: "14" gives 1,209,600,000 ms, and a value that does
		// not parse leaves the previous setting.
		if (s != null && ! s.equals("")) {
			try {
				float l=Float.parseFloat(s);
				setKeepHistory((long) (l * 24.0f * 60.0f * 60.0f * 1000.0f)); //keep in ms
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			setKeepHistory(1000 * 60 * 60 * 24 * 14); //Keep readings for 14 days		
		}
		
		s = sP.getString("font_size", getString(R.string.pref_default_font_size));
		
		// The preference is a percentage: "150" gives a scale of 1.5, which setFontSize then
		// clamps.
		if(s != null && !s.equals("")) {
			try {
				float l=Float.parseFloat(s);
				this.setFontSize(l/100f);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			this.setFontSize(1.0f);
		}
		
		s = sP.getString("card_reversed_perc", getString(R.string.pref_default_card_reversed_perc));
		// Stored as a raw percentage, so "25" reverses about a quarter of the cards on each
		// shuffle.
		if (s != null && ! s.equals("")) {
			try {
				float l=Float.parseFloat(s);
				setCardOrientationProb(l);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			setCardOrientationProb(0f);
		}
	}

	private void setSelectionPrefs() {
		SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The value is a tarotLayouts index as a string, matching layoutValsSeq. A value that is
		// out of range or does not parse keeps the current selection.
		String s = sP.getString("preferred_layout", getString(R.string.pref_default_layout));
		if (!s.equals("")) {
			//Set selected layout
			if (tarotLayouts != null) {
				try {
					int i = Integer.parseInt(s);
					if (i >= 0 && i < tarotLayouts.size()) {
						selectedLayoutIdx=i;
					}							
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The value is a CardType ordinal string from cardTypeSeq, so "1" selects MAJOR_A. It is
		// only applied once cardList exists.
		s = sP.getString("preferred_card_subset", getString(R.string.pref_default_cards));
		if (!s.equals("")) {
			//Set selected cardset
			if (cardList != null) {
				try {
					int i = Integer.parseInt(s);
					if (i >= 0 && i < CardType.values().length) {
						currentCardType=CardType.values()[i];
					}							
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @return the cardList
	 */
	public ArrayList<Card> getCardList() {
		return cardList;
	}

	/**
	 * @param cardList the cardList to set
	 */
	public void setCardList(ArrayList<Card> cardList) {
		this.cardList = cardList;
	}

    private void readCards() {
    	InputStream is=null;
    	try {
    		// A cards.xml in the extra cards directory replaces the bundled file entirely; the two
    		// are not merged.
    		if (extraCards != null && !extraCards.equals("")) {
    			File file = new File(extraCards+"/cards.xml");
    			if (file.exists()) {
    				is = new FileInputStream(file);
    			}
    		}
    		if (is == null) {
    			is = getAssets().open("www/cards.xml");
    		}
			
    		ParseXml pX = new ParseXml (is);
			setCardList(pX.parseCards());
			// An IOException is only logged, and cardList keeps its previous value.
			is.close();
			
		} catch(IOException e) {
			e.printStackTrace();
		}
    }
    
    public String getEmailBody(Reading r) {
    	String filePath = "www/email.html";
    	// Reads the template asset in chunks of 4096 characters and returns null if reading it
    	// fails.
    	char[] buffer = new char[4096];
    	StringBuffer sb = new StringBuffer();
    	
    	try {
    		InputStreamReader f=new InputStreamReader(getAssets().open(filePath), "UTF-8");
    		while (true) {
    			int n=f.read(buffer);
    			if (n == -1) {
    				f.close();
    				break;
    			}
    			sb.append(buffer, 0, n);
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    		return null;
    	}
		String body = sb.toString();
		// [CLIENT], [QUESTION] and [LAYOUT] are filled when there is data for them and removed
		// otherwise. [CARDS] and [ANSWER] are always replaced.
		if (r.getClient() != null && ! r.getClient().equals("")) {
			body = body.replace("[CLIENT]", 
					getString(R.string.client_name)+" "+r.getClient());
		}

		if (r.getQuestion() != null && ! r.getQuestion().equals("")) {
			body = body.replace("[QUESTION]",
					getString(R.string.enter_question) + " " + r.getQuestion());
		}
		
		// The reading's layout id is matched case-insensitively. Only the first match fills
		// [LAYOUT].
		String l=r.getLayout();
		String fl=getString(R.string.tarot_layout);
		if (l!=null)
			for (TLayout tl: getTarotLayouts()) {
				if (tl.getLayoutId() !=null && tl.getLayoutId().equalsIgnoreCase(l)) {
					body = body.replace("[LAYOUT]",
						fl+" "+tl.getTlName()+"\n");
					break;
				}
			}

		// Clears any placeholders that had no data, so the email never shows bracketed tags.
		body = body.replace("[CLIENT]", "").replace("[QUESTION]", "").replace("[LAYOUT]", "");

		StringBuffer cards = new StringBuffer();
		// For a reading with two known cards, the list reads "1. name<br>" then "2. name<br>".
		int count=1;
		for (String s: r.getCardsList()) {
			// Cards are numbered from 1. An entry is a card id, with ":R" for a reversed card; an
			// id that matches no card is listed as "-".
			cards.append(count+". ");
			Card card=this.getCardById(s.split(":")[0]);
			if (card!=null) 
				cards.append(card.getCardName()+"<br>\n");
			else 
				cards.append("-<br>\n");
			count++;
		}

		body = body.replace("[CARDS]", cards);	

		body = body.replace("[ANSWER]", getString(R.string.enter_answer)+"\n"+
				r.getInterpretation()+"\n\n");
		
		return body;
    }
    
    private void readSounds() {
    	try {
    		// The bundled sounds.xml maps sound numbers to asset paths, and initSound opens those
    		// paths later.
    		InputStream is=getAssets().open("www/sounds.xml");
    		
    		ParseXml pX = new ParseXml (is);
			soundMap = pX.parseSoundMap();
			
			is.close();
			
			// Each .xml file in the extra sounds directory is merged into the map, and a later
			// file replaces any sound number already present. An IOException stops the merge but
			// keeps the entries read so far.
			if (extraSounds != null && !extraSounds.equals("")) {
				File dir = new File (extraSounds);
				
				File [] files = dir.listFiles();
				if (files != null) {
					for (File file: files) {
						if (file.exists() && file.getName().toLowerCase().endsWith(".xml")) {
							InputStream is1 = new FileInputStream(file);
							ParseXml pX1 = new ParseXml (is1);
							HashMap<Integer, String> soundMapL = pX1.parseSoundMap();
							is1.close();
							soundMap.putAll(soundMapL);
						}
					}
				}
			}
    	} catch(IOException e) {
    		e.printStackTrace();
    	}
    }

	private void readLayouts () {
		// Created before the try block, so it exists even when the asset fails to open.
		layoutHashMap = new HashMap<String, Integer>();
    	try {
    		InputStream is=getAssets().open("www/layouts.xml");
    		
    		ParseXml pX = new ParseXml (is);
			setTarotLayouts(pX.parseLayouts());
			is.close();
			
			// count is the next index in tarotLayouts, and layoutHashMap maps each layout id to
			// that index.
			int count=0;
			
			for (TLayout l: tarotLayouts) {
				layoutHashMap.put(l.getLayoutId(), count);
				count++;
			}
			
			//Reading custom layouts
			File customLayouts=getCustomLayouts();
			if (customLayouts.exists()) {
				InputStream is1 = new FileInputStream(customLayouts);
				ParseXml pX1 = new ParseXml (is1);
				ArrayList<TLayout> aL=pX1.parseLayouts();
				is1.close();
				// A layout with an id that is already known replaces the old one at the same
				// index, so saved indices stay valid. A new id is appended. For example, bundled
				// [A,B] plus custom [B',C] gives [A,B',C] with indices A=0, B=1, C=2.
				for (TLayout l: aL) {
					//overwrite old defintion
					if (layoutHashMap.containsKey(l.getLayoutId())){
						int pos = layoutHashMap.get(l.getLayoutId());
						tarotLayouts.set(pos, l);
					} else {
						tarotLayouts.add(l);
						layoutHashMap.put(l.getLayoutId(), count);
						count++;
					}
				}
			}
			
			// Extra layout files are merged after the custom file by the same rules, so they
			// override both the bundled and the custom definitions.
			if (extraLayouts != null && !extraLayouts.equals("")) {
				File dir = new File (extraLayouts);
				
				File [] files = dir.listFiles();
				if (files != null) {
					for (File file: files) {
						if (file.exists() && file.getName().toLowerCase().endsWith(".xml")) {
							InputStream is1 = new FileInputStream(file);
							ParseXml pX1 = new ParseXml (is1);
							ArrayList<TLayout> aL=pX1.parseLayouts();
							is1.close();
							for (TLayout l: aL) {
								//overwrite old defintion
								if (layoutHashMap.containsKey(l.getLayoutId())){
									int pos = layoutHashMap.get(l.getLayoutId());
									tarotLayouts.set(pos, l);
								} else {
									tarotLayouts.add(l);
									layoutHashMap.put(l.getLayoutId(), count);
									count++;
								}
							}
						}
						
					}
				}
			}
			
    	} catch(IOException e) {
    		e.printStackTrace();
    	}
	}
	
	//Setup Layout Selection Facilities
	private HashMap<String, Integer> layoutHashMap;
	
	private void prepLayouts () {
		// The first pass counts the layouts to list: those that are not internal and whose number
		// is null or in the range 0 to MAX_LAYOUTS-1. The arrays are sized from this count.
		int validCount=0;
		
		for (TLayout t: getTarotLayouts()) {
			if ((t.getInternal()!=null&&!t.getInternal().equalsIgnoreCase("no"))||
					(t.getSequenceNum()!= null &&
							(t.getSequenceNum()<0 ||
									t.getSequenceNum() >= Tarot.MAX_LAYOUTS )))
				continue;
			validCount++;
		}
		
		// Filled with nulls first, so set() can place each map at its display slot in any order.
		layoutMaps = new ArrayList<HashMap<String, String>>(validCount);
		for(int i=0; i < validCount; i++){
			layoutMaps.add(i, null);
		}
		
		layoutNamesSeq = new CharSequence[validCount];
		layoutValsSeq = new CharSequence[validCount];
		
		// count advances for every layout, including skipped ones, so layoutValsSeq holds the real
		// tarotLayouts index.
		int count=0;
		int nextFreeSlot=0;
		
		for (TLayout t: getTarotLayouts()) {
			if (t.getInternal()==null||t.getInternal().equalsIgnoreCase("no")) {
				Integer sNum = t.getSequenceNum();
				// A layout's sequence number is its display slot, and a null or out-of-range
				// number takes the next free slot. For example, layouts X, Y and Z numbered 2, 0
				// and 1 give names [Y, Z, X] and vals ["1", "2", "0"].
				if (sNum == null || (sNum >= 0 && sNum < Tarot.MAX_LAYOUTS)) {
					int rNum;
					if (sNum == null) {
						rNum = nextFreeSlot++;
					} else {
						rNum = sNum;
						if (rNum < 0|| rNum >= validCount) {
							rNum = nextFreeSlot++;
						}
					}
					layoutNamesSeq[rNum] = t.getTlName();
					layoutValsSeq[rNum] = count+"";
				
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("l1", t.getTlName());
					map.put("l2", t.getTlSummary());
					layoutMaps.set(rNum, map);
				}
			}
			count++;
		}
	}

	private void prepCardLists () {
		listMaps = new ArrayList<HashMap<String, String>>(getCardList().size());
		
		cardHashMap =new HashMap<String, Integer>(getCardList().size());
		
		sorted = new LinkedList<Integer>();
		arcana = new LinkedList<Integer>();
		swords = new LinkedList<Integer>();
		cups = new LinkedList<Integer>();
		wands = new LinkedList<Integer>();
		pentacles = new LinkedList<Integer>();
		
		// pos is each card's cardList index, used in cardHashMap and in the suit lists.
		int pos=0;
		for (Card card : getCardList()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("c1", card.getCardName());
			map.put("c2", card.getCardSummary());

			//Set all cards as hidden
			card.setVisible(false);
			
			listMaps.add(map);
			cardHashMap.put(card.getCardId(), pos);
			sorted.add(new Integer (pos));
			
			// Cards are grouped by the first two characters of their id. Two digits mean arcana.
			// Otherwise, a digit or one of a, K, Q, N, P followed by S, C, W or P picks the suit.
			// An id that fits none of these is only in sorted and gets no deck type.
			if (card.getCardId().substring(0,2).matches("[0-9][0-9]")) {
				arcana.add(new Integer (pos));
				card.setDeckType(DeckType.ARCANA);
			} else if (card.getCardId().substring(0,2).matches("[0-9aKQNP]S")) {
				swords.add(new Integer (pos));
				card.setDeckType(DeckType.SWORDS);
			} else if (card.getCardId().substring(0,2).matches("[0-9aKQNP]C")) {
				cups.add(new Integer (pos));
				card.setDeckType(DeckType.CUPS);
			} else if (card.getCardId().substring(0,2).matches("[0-9aKQNP]W")) {
				wands.add(new Integer (pos));
				card.setDeckType(DeckType.WANDS);
			} else if (card.getCardId().substring(0,2).matches("[0-9aKQNP]P")) {
				pentacles.add(new Integer (pos));
				card.setDeckType(DeckType.PENTACLES);
			}
			pos++;
		}
		
		// numOfCards equals the number of parsed cards.
		numOfCards = pos;
	}
	
	public void resetDeck() {
		// Any open reading is dropped before the deck is rebuilt.
		setReading(null);
		
		synchronized (deck) {
			deck = new LinkedList<Integer>();
			
			hand = new LinkedList<Integer>();
			stack = new LinkedList<Integer>();
			
			// Rebuilds the deck in cardList order, keeping only cards of currentCardType, and
			// empties hand and stack. Cards in the deck are set to normal and hidden. Cards left
			// out are set to normal but keep their visibility.
			for (int i=0;i < numOfCards; i++) {
				Card card=getCardList().get(i);
				card.setOrientation(CardOrientation.NORMAL);
				
				switch(currentCardType) {
				case ALL:
					deck.add(new Integer(i));
					card.setVisible(false);
					break;
					
				case MAJOR_A:
					// Uses the same two-digit id test as prepCardLists uses for arcana.
					if (card.getCardId().substring(0,2).matches("[0-9][0-9]")) {
						deck.add(new Integer(i));
						card.setVisible(false);
					}
					break;
				case MINOR_A:
					if (! card.getCardId().substring(0,2).matches("[0-9][0-9]")) {
						deck.add(new Integer (i));
						card.setVisible(false);
					}
					break;
				}
			}
		}
	}
	
	public void shuffleDeck() {
		synchronized (deck) {
	        // Each shuffle gets a fresh random source for reversals, and every card in the deck
	        // gets a new orientation before the order is shuffled.
	        reversedRand = new Random();
			Log.d("Tarot", "Shuffeling deck of "+deck.size());
	        for (Integer i: deck) {
	        	this.setCardOrientationVisible(getCardList().get(i));
	        }
			Collections.shuffle(deck);
		}
	}
	
	/**
	 * The seed is the value truncated to a long, so 3.9 and 3.0 both give the same order. The
	 * reversal rolls still come from an unseeded random source.
	 */
	public void shuffleDeck(double d) {
		synchronized (deck) {
	        reversedRand = new Random();
			Random r = new Random ((long) d);
			
			Log.d("Tarot", "Shuffeling  deck of "+deck.size()+" with new Random");
	        for (Integer i: deck) {
	        	this.setCardOrientationVisible(getCardList().get(i));
	        }
			Collections.shuffle(deck, r);
		}
	}
	
	public void allRevealed(LinkedList<Integer> cards) {
		synchronized (deck) {
			for (Integer i: cards) {
				// Null entries in the list are skipped.
				if (i != null) {
					Card card = getCardList().get(i);
					if (card != null) {
						card.setVisible(true);
					}
				}
			}
		}
	}
	
	public void allHidden(LinkedList<Integer> cards) {
		synchronized (deck) {
			for (Integer i: cards) {
				getCardList().get(i).setVisible(false);
			}
		}
	}
	
	public boolean dealForHand() {
		synchronized (deck) {
			// Deals only into an empty hand, one card for each position of the selected layout.
			// dealCard stops adding cards once the deck runs out, yet this still returns true; a
			// 10-position layout over a 5-card deck leaves a 5-card hand.
			if (getSelectedLayoutIdx() >= 0 && hand.size() == 0) {
				setReading(null);
	
				for(int i=0 ; i < getTarotLayouts().get(getSelectedLayoutIdx()).getPostionInfos().size(); i++) {
					dealCard();
				}
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Returns null when the file is missing from both the extra cards directory and the bundled
	 * assets.
	 */
	InputStream openStream (String path) {
		//Prefer the extra cards directory, fall back to the bundled assets
		
		if (extraCards != null && !extraCards.equals("")) {
			File f = new File(extraCards+"/"+path);
			if (f.exists()) {
				try {
					return new FileInputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} 
		
		InputStream is=null;
		try {
			is = getAssets().open("www/"+path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Always loads the face image, whether the card is visible or not. Returns null when the image
	 * cannot be opened.
	 */
	public Bitmap getFrontSide(Card card) throws IOException {
		InputStream is=openStream("cards/"+card.getCardIconPath());
		if (is == null) {
			return null;
		}
		Bitmap bm=BitmapFactory.decodeStream(is);
		is.close();
		return bm;
	}

	/**
	 * Loads the back image while the card is hidden and its face once it is visible.
	 */
	public Bitmap getBitmap4Card(Card card) throws IOException {
		String cPath;
		
		if (card.isVisible()) {
			cPath = card.getCardIconPath();
		} else {
			cPath = "cardBack.png";
		}
		InputStream is=openStream("cards/"+cPath);
		
		if (is == null) {
			return null;
		}
		
		Bitmap bm=BitmapFactory.decodeStream(is);
		is.close();
		return bm;
	}
	
	public Bitmap getSchemeCard() throws IOException {
		String cPath = "cardBack.png";
		
		InputStream is=openStream("cards/"+cPath);
		
		if (is == null) {
			return null;
		}
		
		Bitmap bm=BitmapFactory.decodeStream(is);
		is.close();
		return bm;
	}

	public Bitmap getCardDeckSplitImage() throws IOException {
		String cPath = "card_deck_split.png";
		
		InputStream is=openStream("cards/"+cPath);
		
		if (is == null) {
			return null;
		}
		
		Bitmap bm=BitmapFactory.decodeStream(is);
		is.close();
		return bm ; 
	}
	
	public Bitmap getBackSide() throws IOException {
		String cPath = "cardBack.png";
		
		InputStream is=openStream("cards/"+cPath);
		
		if (is == null) {
			return null;
		}
		
		Bitmap bm=BitmapFactory.decodeStream(is);
		is.close();
		return bm;
	}
	
	/**
	 * Loads the back image from the icons folder, not from the cards folder.
	 */
	public Bitmap getIconBackSide() throws IOException {
		String cPath = "cardBack.png";
		
		InputStream is=openStream("icons/"+cPath);
		
		if (is == null) {
			return null;
		}
		
		Bitmap bm=BitmapFactory.decodeStream(is);
		is.close();
		return bm;
	}
	
	public Bitmap getIconBitmap4Card(Card card) throws IOException {
		String cPath;
		
		if (card.isVisible()) {
			cPath = card.getCardIconPath();
		} else {
			cPath = "cardBack.png";
		}
		InputStream is=openStream("icons/"+cPath);
		
		if (is == null) {
			return null;
		}
		
		Bitmap bm=BitmapFactory.decodeStream(is);
		is.close();
		return bm;
	}
	
	public void cutDeck(int pos) {
		synchronized (deck) {
			//Cut the deck
			if(pos < deck.size()) {
				for (int i=0; i<=pos;i++) {
					//Put them back at the end
					deck.add(deck.remove());
				}
			}
		}
	}
	
	/**
	 * Resets and shuffles the whole deck, then puts the top card into a hand that is otherwise
	 * empty.
	 */
	public void dealCardOfDay() {
		resetDeck();
		shuffleDeck();
		
		synchronized (deck) {
			hand.add(deck.removeFirst()); //Add to hand from top
		}
	}

	/**
	 * @return the listMaps
	 */
	public ArrayList<HashMap<String, String>> getListMaps() {
		return listMaps;
	}

	/**
	 * @param listMaps the listMaps to set
	 */
	public void setListMaps(ArrayList<HashMap<String, String>> listMaps) {
		this.listMaps = listMaps;
	}

	/**
	 * @return the layoutMaps
	 */
	public ArrayList<HashMap<String, String>> getLayoutMaps() {
		return layoutMaps;
	}

	/**
	 * @param layoutMaps the layoutMaps to set
	 */
	public void setLayoutMaps(ArrayList<HashMap<String, String>> layoutMaps) {
		this.layoutMaps = layoutMaps;
	}

	/**
	 * @return the numOfCards
	 */
	public int getNumOfCards() {
		return numOfCards;
	}

	/**
	 * @param numOfCards the numOfCards to set
	 */
	public void setNumOfCards(int numOfCards) {
		this.numOfCards = numOfCards;
	}

	/**
	 * @return the deck
	 */
	public LinkedList<Integer> getDeck() {
		return deck;
	}

	/**
	 * @param deck the deck to set
	 */
	public void setDeck(LinkedList<Integer> deck) {
		synchronized (deck) {
		this.deck = deck;
		}
	}
	
	public boolean dealCard() {
		synchronized (deck) {
			// Returns false when the deck is empty, when no layout is selected, or when the hand
			// already has one card for each layout position. Otherwise it clears the reading and
			// moves the top card into the hand.
			if (deck.size() == 0) {
				return false;
			} else if (getSelectedLayoutIdx() <0) {
				return false;
			} else if (hand.size() < getTarotLayouts().get(getSelectedLayoutIdx()).getPostionInfos().size()) {
				setReading(null);
				hand.add(deck.removeFirst()); //Add to hand from top
				return true;
			} else {
				return false;
			}
		}
	}
	
	public boolean discardCard() {
		synchronized (deck) {
		if (hand.size() == 0) return false;
	
			// Moves the oldest card in the hand to the end of the stack.
			stack.add(hand.removeFirst()); //Add to stack from bottom
			return true;
		}
	}
	
	public boolean discardHand() {
		synchronized (deck) {
		if (hand.size() == 0) return false;
	
			// Moves the whole hand to the stack, keeping its order.
			stack.addAll(hand); //Add to stack from bottom
			hand = new LinkedList<Integer>();
			return true;
		}
	}
	
	public ArrayList<String> getCardsInHand() {
		synchronized (deck) {
			ArrayList<String> h = new ArrayList<String>();
			for (int c : hand) {
				Card card = getCardList().get(c);
				// Each entry is the card id followed by its orientation string, in hand order;
				// setReading reads these entries back.
				h.add(card.getCardId()+card.getOrientationS());
			}
			return h;
		}
	}

	public boolean discardCard(int card) {
		synchronized (deck) {
			if (hand.size() == 0) return false;
			
			// LinkedList.remove(int) removes by position, so the argument is a place in the hand,
			// not a cardList index. A position outside the hand throws IndexOutOfBoundsException.
			stack.add(hand.remove(card));
		
			return true;
		}
	}

	/**
	 * @return the hand
	 */
	public LinkedList<Integer> getHand() {
		return hand;
	}

	/**
	 * @param hand the hand to set
	 */
	public void setHand(LinkedList<Integer> hand) {
		this.hand = hand;
	}

	/**
	 * @return the stack
	 */
	public LinkedList<Integer> getStack() {
		return stack;
	}

	/**
	 * @param stack the stack to set
	 */
	public void setStack(LinkedList<Integer> stack) {
		this.stack = stack;
	}

	/**
	 * @return the sorted
	 */
	public LinkedList<Integer> getSorted() {
		return sorted;
	}

	/**
	 * @param sorted the sorted to set
	 */
	public void setSorted(LinkedList<Integer> sorted) {
		this.sorted = sorted;
	}

	/**
	 * @return the tarotLayouts
	 */
	public ArrayList<TLayout> getTarotLayouts() {
		return tarotLayouts;
	}

	/**
	 * @param tarotLayouts the tarotLayouts to set
	 */
	public void setTarotLayouts(ArrayList<TLayout> tarotLayouts) {
		this.tarotLayouts = tarotLayouts;
	}

	/**
	 * @return the selectedLayout
	 */
	public int getSelectedLayoutIdx() {
		return selectedLayoutIdx;
	}

	/**
	 * @param selectedLayout the selectedLayout to set
	 */
	public void setSelectedLayoutIdx(int selectedLayout) {
		this.selectedLayoutIdx = selectedLayout;
	}

	/**
	 * @return the currentCardType
	 */
	public CardType getCurrentCardType() {
		return currentCardType;
	}

	/**
	 * @param currentCardType the currentCardType to set
	 */
	public void setCurrentCardType(CardType currentCardType) {
		this.currentCardType = currentCardType;
	}

	/**
	 * @return the layoutNamesSeq
	 */
	public CharSequence[] getLayoutNamesSeq() {
		return layoutNamesSeq;
	}

	/**
	 * @param layoutNamesSeq the layoutNamesSeq to set
	 */
	public void setLayoutNamesSeq(CharSequence[] layoutNamesSeq) {
		this.layoutNamesSeq = layoutNamesSeq;
	}

	/**
	 * @return the layoutValsSeq
	 */
	public CharSequence[] getLayoutValsSeq() {
		return layoutValsSeq;
	}

	/**
	 * @param layoutValsSeq the layoutValsSeq to set
	 */
	public void setLayoutValsSeq(CharSequence[] layoutValsSeq) {
		this.layoutValsSeq = layoutValsSeq;
	}

	/**
	 * @return the cardTypeSeq
	 */
	public CharSequence[] getCardTypeSeq() {
		return cardTypeSeq;
	}

	/**
	 * @param cardTypeSeq the cardTypeSeq to set
	 */
	public void setCardTypeSeq(CharSequence[] cardTypeSeq) {
		this.cardTypeSeq = cardTypeSeq;
	}

	/**
	 * @return the mDbHelper
	 */
	public TarotDbAdapter getmDbHelper() {
		return mDbHelper;
	}
	
	public Reading getReading() {
		return reading;
	}
	
	/**
	 * This one-argument form always rebuilds the deck from the reading.
	 */
	public void setReading(Reading reading) {
		setReading (reading, true);
	}

	public void setReading(Reading reading, boolean resetDeck) {
		this.reading = reading;
		lastEditedReading = reading;
		
		synchronized (deck) {
			// A null reading only clears the two reading fields and leaves the cards and layout as
			// they are.
			if (reading != null) {
				//Setup Cards if any
				if (resetDeck) {
					deck = new LinkedList<Integer>();
					hand = new LinkedList<Integer>();
					stack = new LinkedList<Integer>();
					
					// Entries are a card id, optionally followed by ":R" for a reversed card. The
					// hand is rebuilt from the reading while the deck and stack are left empty; an
					// id that matches no card is skipped.
					for (String s:reading.getCardsList()) {
						String c[] = s.split(":");
						Integer i = cardHashMap.get(c[0]);
						if (i == null) continue;
						hand.add(i);
						
						if (c.length > 1 && "R".equalsIgnoreCase(c[1])) {
							getCardList().get(i).setOrientation(CardOrientation.REVERSED);
						} else {
							getCardList().get(i).setOrientation(CardOrientation.NORMAL);
						}
					}
				
					// Set up all to be revealed
					allRevealed(hand);
				}
				
				// Selects the layout whose id matches the reading's layout, ignoring case. The
				// user's own choice is saved only when nothing is saved yet, so it survives
				// loading several readings. For example, with the user on 2, loading layout 5 then
				// layout 7 keeps saved=2, and restoreSelectedLayout returns to 2.
				String l = reading.getLayout();
				if (l != null) {
					
					int c=0;
					for (TLayout tl: getTarotLayouts()) {
						if (tl.getLayoutId() !=null && tl.getLayoutId().equalsIgnoreCase(l)) {
							//Select layout
							if (selectedLayoutIdxSaved < 0 )
								selectedLayoutIdxSaved = selectedLayoutIdx;
							this.selectedLayoutIdx=c;
							break;
						}
						c++;
					}
				}
			}
		}
	}
	
	/**
	 * Maps card ids to cardList indices and is filled by prepCardLists.
	 */
	private HashMap<String, Integer> cardHashMap;

	/**
	 * @return the cardHashMap
	 */
	public HashMap<String, Integer> getCardHashMap() {
		return cardHashMap;
	}

	/**
	 * Returns null for a null id or an id that matches no card.
	 */
	public Card getCardById(String cid) {
		if (cid == null) return null;
		
		Integer i= cardHashMap.get(cid);
		if (i == null || i < 0) return null;
		
		return getCardList().get(i);
	}
	
	public void restoreSelectedLayout() {
		//Undo selecting layout
		if (selectedLayoutIdxSaved >= 0) {
			selectedLayoutIdx = selectedLayoutIdxSaved;
			selectedLayoutIdxSaved = -1;
		}
	}

	/**
	 * @return the customLayouts
	 */
	public File getCustomLayouts() {
		// Lives in the app's private files directory. readLayouts merges it over the bundled
		// layouts.
		return new File(getFilesDir().getAbsolutePath()+"/"+"layouts.xml");
	}

	/**
	 * @return the readingsExport
	 */
	public File getReadingsExport() {
		return new File(getDataPath()+"/readings.xml");
	}

	/**
	 * @return the readingsExport directory
	 */
	public String getReadingsExportDir() {
		return getDataPath();
	}

	/**
	 * @return the extraCards
	 */
	public String getExtraCards() {
		return extraCards;
	}

	/**
	 * @return the extraLayouts
	 */
	public String getExtraLayouts() {
		return extraLayouts;
	}

	/**
	 * @return the extraSounds
	 */
	public String getExtraSounds() {
		return extraSounds;
	}

	/**
	 * @param extraCards the extraCards to set
	 */
	public void setExtraCards(String extraCards) {
		this.extraCards = extraCards;
	}

	/**
	 * @param extraLayouts the extraLayouts to set
	 */
	public void setExtraLayouts(String extraLayouts) {
		this.extraLayouts = extraLayouts;
	}

	/**
	 * @return the snapGrid
	 */
	public float getSnapGrid() {
		return snapGrid;
	}

	/**
	 * @param snapGridPixel the snapGrid to set
	 */
	public void setSnapGridPixel(int snapGridPixel) {
		// The pixel value is stored as a float.
		this.snapGrid = snapGridPixel;
	}

	/**
	 * @return the snapAngle
	 */
	public float getSnapAngle() {
		return snapAngle;
	}

	/**
	 * @param snapAngle the snapAngle to set
	 */
	public void setSnapAngle(float snapAngle) {
		this.snapAngle = snapAngle;
	}

	/**
	 * @return the selectedLayoutIdxSaved
	 */
	public int getSelectedLayoutIdxSaved() {
		return selectedLayoutIdxSaved;
	}

	/**
	 * @param selectedLayoutIdxSaved the selectedLayoutIdxSaved to set
	 */
	public void setSelectedLayoutIdxSaved(int selectedLayoutIdxSaved) {
		this.selectedLayoutIdxSaved = selectedLayoutIdxSaved;
	}

	/**
	 * @return the arcana
	 */
	public LinkedList<Integer> getArcana() {
		return arcana;
	}

	/**
	 * @return the wands
	 */
	public LinkedList<Integer> getWands() {
		return wands;
	}

	/**
	 * @return the swords
	 */
	public LinkedList<Integer> getSwords() {
		return swords;
	}

	/**
	 * @return the cups
	 */
	public LinkedList<Integer> getCups() {
		return cups;
	}

	/**
	 * @return the pentacles
	 */
	public LinkedList<Integer> getPentacles() {
		return pentacles;
	}

	/**
	 * @return the hapticFeedback
	 */
	public boolean isHapticFeedback() {
		return hapticFeedback;
	}

	/**
	 * @param hapticFeedback the hapticFeedback to set
	 */
	public void setHapticFeedback(boolean hapticFeedback) {
		this.hapticFeedback = hapticFeedback;
	}

	/**
	 * @return the dataPath
	 */
	public String getDataPath() {
		// With no data path set, falls back to the storage root, without a trailing slash.
		if (dataPath == null || dataPath.equals(""))
			dataPath = Environment.getExternalStorageDirectory().toString();
		
		return dataPath;
	}

	/**
	 * @param dataPath the dataPath to set
	 */
	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public Typeface loadFont(String font) {
		return Typeface.createFromAsset(getAssets(), "fonts/"+font);
	}

	/**
	 * @return the tarotFont
	 */
	public Typeface getTarotFont() {
		return tarotFont;
	}

	/**
	 * @return the shuffleOnShake
	 */
	public boolean isShuffleOnShake() {
		return shuffleOnShake;
	}

	/**
	 * @param shuffleOnShake the shuffleOnShake to set
	 */
	public void setShuffleOnShake(boolean shuffleOnShake) {
		this.shuffleOnShake = shuffleOnShake;
	}

	public String getAbout() {
		return "file:///android_asset/www/about.html";
	}

	/**
	 * @return the lastEditedReading
	 */
	public Reading getLastEditedReading() {
		return lastEditedReading;
	}

	/**
	 * @param lastEditedReading the lastEditedReading to set
	 */
	public void setLastEditedReading(Reading lastEditedReading) {
		this.lastEditedReading = lastEditedReading;
	}

	/**
	 * @return the keepCardOfDay
	 */
	public long getKeepCardOfDay() {
		return keepCardOfDay;
	}

	/**
	 * @param keepCardOfDay the keepCardOfDay to set
	 */
	public void setKeepCardOfDay(long keepCardOfDay) {
		this.keepCardOfDay = keepCardOfDay;
	}

	/**
	 * @return the keepHistory
	 */
	public long getKeepHistory() {
		return keepHistory;
	}

	/**
	 * @param keepHistory the keepHistory to set
	 */
	public void setKeepHistory(long keepHistory) {
		this.keepHistory = keepHistory;
	}

	public String getHelp() {
		return "file:///android_asset/www/help.html";
	}

	/**
	 * @return the splashScreenActivity
	 */
	public Activity getSplashScreenActivity() {
		return splashScreenActivity;
	}

	/**
	 * @param splashScreenActivity the splashScreenActivity to set
	 */
	public void setSplashScreenActivity(Activity splashScreenActivity) {
		this.splashScreenActivity = splashScreenActivity;
	}

	/**
	 * @return the stopSplash
	 */
	public boolean isStopSplash() {
		return stopSplash;
	}

	/**
	 * @param stopSplash the stopSplash to set
	 */
	public void setStopSplash(boolean stopSplash) {
		this.stopSplash = stopSplash;
	}

	public int getCardLimit() {
		return cardLimit;
	}

	public void setCardLimit(int cardLimit) {
		this.cardLimit = cardLimit;
	}

	/**
	 * @return the readingSaved
	 */
	public boolean isReadingSaved() {
		return readingSaved;
	}

	/**
	 * @param readingSaved the readingSaved to set
	 */
	public void setReadingSaved(boolean readingSaved) {
		this.readingSaved = readingSaved;
	}

	private boolean readingSaved;
	
	public boolean isLite () {
		// Compares the package name ignoring case, so any name ending in "lite" counts.
		return this.getPackageName().toLowerCase().endsWith("lite");
	}

	/**
	 * @return the fontSize
	 */
	public float getFontSize() {
		return fontSize;
	}

	/**
	 * @param fontSize the fontSize to set
	 */
	public void setFontSize(float fontSize) {
		// Keeps the scale between 0.5 and 5: 0.3 becomes 0.5 and 7 becomes 5.
		if (fontSize > 5.0f ) fontSize = 5.0f; // at most 5 times the normal size
		this.fontSize = fontSize < 0.5f ? 0.5f : fontSize;
	}

	public String getCardNotes(Card card) {
		// Notes are loaded from the database only while the card has none. The return value of
		// getCardNote is not used; the notes are read back from the card.
		if (card.getCardNotes() == null) {
			mDbHelper.getCardNote(card);
		}
		return card.getCardNotes();
	}
	
	public void saveCardNotes() {
		//For all cards store the notes
		for(int i=0; i < getCardList().size(); i++) {
			Card card = getCardList().get(i);
			if (card != null && card.getCardNotes() != null) {
				//Check if new entry needs to be inserted
				if (mDbHelper.updateCardNote(card) == false) {
					mDbHelper.insertCardNote(card);
				}
			}
		}
	}
	
	public void setCardNotes(Card card, String cardNotes) {
		//Card already has notes: update them
		if (card.getCardNotes() != null && ! card.getCardNotes().equals("")) {
			
			card.setCardNotes(cardNotes);
			
			if (mDbHelper.updateCardNote(card) == false) 
				mDbHelper.insertCardNote(card);
			
		} else if (cardNotes != null && ! cardNotes.equals("")) {
			card.setCardNotes(cardNotes);
			
			if (mDbHelper.insertCardNote(card) == false)
				mDbHelper.updateCardNote(card);
		}
	}

	/**
	 * @return the layoutHashMap
	 */
	public HashMap<String, Integer> getLayoutHashMap() {
		return layoutHashMap;
	}

	/**
	 * @return the autoSaveReading
	 */
	public boolean isAutoSaveReading() {
		return autoSaveReading;
	}

	/**
	 * @param autoSaveReading the autoSaveReading to set
	 */
	public void setAutoSaveReading(boolean autoSaveReading) {
		this.autoSaveReading = autoSaveReading;
	}
	
	public boolean isInitState() {
		return this.initState;
	}

	private boolean enableSound = false;
	/**
	 * soundIDs is indexed by sound number, and a null entry means that number has no sound.
	 * soundMap maps sound numbers to asset paths.
	 */
	private ArrayList<Integer> soundIDs;
	private SoundPool spool;
	private HashMap<Integer, String> soundMap;
	public void initSound(Activity activity) {

		if (enableSound) {
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// The pool is built only once; it plays at most 10 sounds at the same time.
			if (spool == null) {
				spool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
				//Load sound
				soundIDs = new ArrayList<Integer>(Arrays.asList(new Integer[Tarot.MAX_SOUNDS]));
				
				try {
					if (soundMap != null) {
						// Numbers listed in soundMap are loaded first. Asset files in www/sounds
						// named "<digits>_..." then fill only the numbers still free, so
						// "12_x.ogg" becomes sound 12. Every number must be below MAX_SOUNDS.
						for (Integer num : soundMap.keySet()) {
							int soundID = spool.load(getAssets().openFd(soundMap.get(num)), 1);
							soundIDs.set(num, new Integer(soundID));
						}
					}
					
					String [] files=getAssets().list("www/sounds");
					Arrays.sort(files); //Process sound files in name order
					for (String file : files) {
						if (file.matches("^[0-9]*_.*")) {
							String s=file.replaceFirst("_.*","");
							int num = Integer.parseInt(s);
							if (soundIDs.get(num) == null) {
								int soundID = spool.load(getAssets().openFd("www/sounds/"+file), 1);
								soundIDs.set(num, new Integer(soundID));
							}
						}
					}
				} catch (IOException e) {
					//Handle Error
					Log.e("Error loading sound assets", e.getMessage());
				}
			}
		}
	}
	
	public void stopSound() {
		if (spool != null) {
			// Releases the pool and clears soundMap but keeps soundIDs. After this, initSound
			// loads only the files named by number.
			spool.release();
			spool = null;
			soundMap = null;
		}
	}
	
	public void playSound(int sndnum) {
		if (enableSound) {
			if (sndnum >=0 && sndnum < soundIDs.size()) {
				Integer soundID = soundIDs.get(sndnum);
				if (soundID == null) {
					Log.w("Tarot-playSound", "Sound not registered: "+sndnum);
				} else {
					AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
					// Playback volume is the current music volume divided by the maximum, so 6 of
					// 15 plays at 0.4 on both channels.
					float volume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC)
							/ mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					spool.play(soundID, volume, volume, 1, 0, 1.0f);
				}
			} else {
				Log.w("Tarot-playSound", "Index out of bounds: "+sndnum);
			}
		}
	}
	
	public void setCardOrientationVisible(Card card) {
		if (cardOrientationProb <= 0f) {
			card.setOrientation(CardOrientation.NORMAL);
		} else {
			// f is in the range 0 to 100 and the card is reversed when f <= cardOrientationProb,
			// so 25 reverses about a quarter of the cards. Only this branch also hides the card.
			float f = reversedRand.nextFloat()*100;
			
			if (f <= cardOrientationProb) {
				card.setOrientation(CardOrientation.REVERSED);
		        Log.d("Card Reversed", "Float "+f+"Card "+card.getCardId());
			} else {
				card.setOrientation(CardOrientation.NORMAL);
			}
			card.setVisible(false);
		}
	}

	/**
	 * @return the cardOrientationProb
	 */
	public float getCardOrientationProb() {
		return cardOrientationProb;
	}

	/**
	 * @param cardOrientationProb the cardOrientationProb to set
	 */
	public void setCardOrientationProb(float cardOrientationProb) {
		this.cardOrientationProb = cardOrientationProb;
	}

	/**
	 * @return the enableSound
	 */
	public boolean isEnableSound() {
		return enableSound;
	}

	/**
	 * @param enableSound the enableSound to set
	 */
	public void setEnableSound(boolean enableSound) {
		this.enableSound = enableSound;
	}
}
