/*
 * Parses one XML input stream into cards, layouts, readings, card notes or a sound map. Each parse
 * method walks pull-parser events until the document ends or its root element closes. It starts an
 * item on that item's start tag, fills fields from child element text or attributes, and adds the
 * item on its end tag. Element names match case-insensitively. Each method closes the stream after
 * a successful run, so one parse call per instance is the usable pattern.
 */
package com.garrovex.tarot;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ParseXml {

	/**
	 * Closed by the parse method only when parsing gets through without an exception.
	 */
	private InputStream inputStream;

	public ParseXml(InputStream is) {
		inputStream = is;
	}

	/**
	 * The list is created on START_DOCUMENT, and child fields are set only once a card element has
	 * opened. Any failure is rethrown as a RuntimeException, so callers get no partial list.
	 */
	public ArrayList<Card> parseCards() {
		ArrayList<Card> Cards = null;
		int eventType = -1;
		boolean done = false;
		String name;

		Card currentCard = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, null);

			eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {

				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					Cards = new ArrayList<Card>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("card")) {
						currentCard = new Card(parser.getAttributeValue(null,
								"cardID"));
					} else if (currentCard != null) {
						if (name.equalsIgnoreCase("cardName")) {
							// nextText reads up to the matching end tag, and the parser.next() at
							// the bottom of the loop then moves past it.
							currentCard.setCardName(fmt(parser.nextText()));
						} else if (name.equalsIgnoreCase("cardSummary")) {
							currentCard
									.setCardSummary(fmt(parser.nextText()));
						} else if (name.equalsIgnoreCase("cardIconPath")) {
							currentCard.setCardIconPath(fmt(parser.nextText()));
						} else if (name.equalsIgnoreCase("cardData")) {
							currentCard.setCardData(fmt(parser.nextText()));
						} else if (name.equalsIgnoreCase("cardArcanum")) {
							currentCard.setCardArcanum(fmt(parser.nextText()));
						} else if (name.equalsIgnoreCase("cardZodiac")) {
							currentCard.setCardZodiac(fmt(parser.nextText()));
						} else if (name.equalsIgnoreCase("cardMeaning")) {
							// Meaning and keywords are stored without fmt, so their line breaks
							// are kept.
							currentCard.setCardMeaning(parser.nextText());
						} else if (name.equalsIgnoreCase("cardKeywords")) {
							currentCard.setCardKeywords(parser.nextText());
						}
					}

					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("card") && currentCard != null) {
						Cards.add(currentCard);
					} else if (name.equalsIgnoreCase("cards")) {
						done = true;
					}
					break;
				}

				eventType = parser.next();
			}

			inputStream.close();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return Cards;
	}

	private String fmt(String t) {
		// Collapses each line break, with the whitespace around it, into one space. For example,
		// "The\n    Fool" becomes "The Fool".
		return t.replaceAll("\\s*\\n\\s*", " ");
	}

	/**
	 * Tags before the opening layouts element are ignored. Attribute values go to the TLayout
	 * constructor as strings, and child elements then override them with parsed values. On an
	 * exception the stack trace is printed and the layouts added so far are returned.
	 */
	public ArrayList<TLayout> parseLayouts() {

		ArrayList<TLayout> tLayouts = null;
		int eventType = -1;
		boolean done = false, isLayoutFile = false;
		String name;

		TLayout currentTLayout = null;
		TLayout.PositionInfo pI = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, null);

			eventType = parser.getEventType();
			tLayouts = new ArrayList<TLayout>();
			// should have a layouts open tag and a bunch of layout
			// open tags. isLayoutFile is true only once the layouts tag
			// has been opened, rejecting everything before that.

			while (eventType != XmlPullParser.END_DOCUMENT && !done) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("layouts")) {
						isLayoutFile = true;
					} else if (isLayoutFile) {
						if (name.equalsIgnoreCase("layout")) {
							currentTLayout = new TLayout(parser
									.getAttributeValue(null, "id"), parser
									.getAttributeValue(null, "name"), parser
									.getAttributeValue(null, "columns"), parser
									.getAttributeValue(null, "rows"),
									parser.getAttributeValue(null, "internal"),
									parser.getAttributeValue(null, "summary"));
						} else if (currentTLayout != null) {
							if (name.equalsIgnoreCase("columns")) {
								// A missing or non-numeric value falls back to 3 columns. Rows do
								// the same below.
								currentTLayout.setColumns(parseFloatSafely(
										parser.nextText(), 3));
							} else if (name.equalsIgnoreCase("rows")) {
								currentTLayout
										.setRows(parseFloatSafely(
												parser.nextText(), 3));
							} else if (name.equalsIgnoreCase("internal")) {
								currentTLayout.setInternal(parser.nextText());
							} else if (name.equalsIgnoreCase("name")) {
								currentTLayout.setTlName(parser.nextText());
							} else if (name.equalsIgnoreCase("summary")) {
								currentTLayout.setTlSummary(parser.nextText());
							} else if (name.equalsIgnoreCase("id")) {
								currentTLayout.setLayoutId(parser.nextText());
							} else if (name.equalsIgnoreCase("position_info")) {
								// Each position_info opens a new PositionInfo on the current
								// layout. Later x, y, rotation and meaning tags fill it until the
								// next position_info opens.
								pI = currentTLayout.new PositionInfo();
								currentTLayout.getPostionInfos().add(pI);

							} else if (name.equalsIgnoreCase("x")) {
								// The coordinates and rotation fall back to 0 when their text is
								// not a number.
								pI.setX(parseFloatSafely(parser.nextText(), 0));
							} else if (name.equalsIgnoreCase("y")) {
								pI.setY(parseFloatSafely(parser.nextText(), 0));
							} else if (name.equalsIgnoreCase("rotation")) {
								pI.setRotation(parseFloatSafely(parser
										.nextText(), 0));
							} else if (name.equalsIgnoreCase("meaning")) {
								pI.setPosMeaning(parser.nextText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("layout")
							&& currentTLayout != null) {
						tLayouts.add(currentTLayout);
					} else if (name.equalsIgnoreCase("layouts")) {
						done = true;
					} else if (name.equalsIgnoreCase("position_info")) {
						// do nothing;
					}
					break;
				}

				eventType = parser.next();
			}

			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return tLayouts;
	}

	/**
	 * For example, "2.5" gives 2.5, while "abc" prints the NumberFormatException and returns the
	 * fallback.
	 */
	private float parseFloatSafely(String s, float fallback) {
		float f = fallback;
		try {
			f = Float.parseFloat(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return f;
	}

	/**
	 * Integer.parseInt also throws NumberFormatException on null, so a missing value returns the
	 * fallback too.
	 */
	private int parseIntegerSafely(String s, int fallback) {
		int i = fallback;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return i;
	}

	private long parseLongSafely(String s, long fallback) {
		long i = fallback;
		try {
			i = Long.parseLong(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Works like parseLayouts: tags before the readings element are skipped, and attributes seed
	 * each Reading before child elements override them. On an exception the readings added so far
	 * are returned.
	 */
	public ArrayList<Reading> parseReadings() {

		ArrayList<Reading> readings = null;
		int eventType = -1;
		boolean isReadingsFile = false, done = false;
		String name;
		Reading currentReading = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, null);

			eventType = parser.getEventType();
			readings = new ArrayList<Reading>();
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("readings")) {
						isReadingsFile = true;
					} else if (isReadingsFile) {
						if (name.equalsIgnoreCase("reading")) {
							// Long.parseLong throws NumberFormatException on null, so a reading
							// without a date attribute gets date 0.
							currentReading = new Reading(parseLongSafely(parser
									.getAttributeValue(null, "date"), 0),
									parser.getAttributeValue(null, "client"),
									parser.getAttributeValue(null, "question"),
									parser.getAttributeValue(null,
											"interpretation"), parser
											.getAttributeValue(null, "cards"),
									parser.getAttributeValue(null, "layout"),
									parser.getAttributeValue(null, "ltname"));
						} else if (currentReading != null) {
							if (name.equalsIgnoreCase("date")) {
								currentReading.setDate(parseLongSafely(parser
										.nextText(), 0));
							} else if (name.equalsIgnoreCase("client")) {
								currentReading.setClient(parser.nextText());
							} else if (name.equalsIgnoreCase("question")) {
								currentReading.setQuestion(parser.nextText());
							} else if (name.equalsIgnoreCase("interpretation")) {
								currentReading
										.setInterpretation(parser.nextText());
							} else if (name.equalsIgnoreCase("cards")) {
								currentReading.setCards(parser.nextText());
							} else if (name.equalsIgnoreCase("layout")) {
								currentReading.setLayout(parser.nextText());
							} else if (name.equalsIgnoreCase("ltname")) {
								currentReading.setLtName(parser.nextText());
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("reading")
							&& currentReading != null) {
						readings.add(currentReading);
					} else if (name.equalsIgnoreCase("readings")) {
						done = true;
					}
					break;

				}
				eventType = parser.next();
			}
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return readings;
	}

	/**
	 * A note is stored only when both card and note text are non-empty. The key is then reset to
	 * null, so card and note tags are ignored until the next cardnote opens. A later note for the
	 * same card replaces the earlier one.
	 */
	public HashMap<String, String> parseCardNotes() {

		HashMap<String, String> cardnotes = null;
		int eventType = -1;
		boolean done = false, isCNFile = false;
		String name, card = null, note = null;
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(inputStream, null);
			eventType = parser.getEventType();
			cardnotes = new HashMap<String, String>();
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("cardnotes")) {
						isCNFile = true;
					} else if (isCNFile) {
						if (name.equalsIgnoreCase("cardnote")) {
							// Marks an open cardnote, so card and note tags outside one are
							// ignored, and clears the note of an earlier one.
							card = "";
							note = null;
						} else if (card != null) {
							if (name.equalsIgnoreCase("card")) {
								card = parser.nextText();
							} else if (name.equalsIgnoreCase("note")) {
								note = parser.nextText();
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("cardnote") && card != null
							&& !"".equals(card) && note != null
							&& !"".equals(note)) {
						// Resetting both values after the put ends the current entry.
						cardnotes.put(card, note);
						card = null;
						note = null;
					} else if (name.equalsIgnoreCase("cardnotes")) {
						done = true;
					}
					break;
				}
				eventType = parser.next();
			}
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cardnotes;
	}

	/**
	 * The map is created before parsing, so even a failed parse returns a map, possibly empty. For
	 * <sound id="3" path="a.ogg"/> the result is {3: "a.ogg"}. For
	 * <sound><id>4</id><path>b.ogg</path></sound>, the id child puts 4 with "", and the path child
	 * then replaces that with "b.ogg".
	 */
	public HashMap<Integer, String> parseSoundMap() {

		HashMap<Integer, String> soundMap;
		int eventType = -1;
		boolean done = false, isSoundsFile = false;
		String name;
		Integer currentNum = null;
		soundMap = new HashMap<Integer, String>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, null);

			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("sounds")) {
						isSoundsFile = true;
					} else if (isSoundsFile) {
						if (name.equalsIgnoreCase("sound")) {
							// A missing or non-numeric id attribute yields id 0. Without a path
							// attribute, the id and path child elements map the sound.
							currentNum = parseIntegerSafely(parser
									.getAttributeValue(null, "id"), 0);
							if (currentNum != null) {
								if (parser.getAttributeValue(null, "path") != null)
									soundMap.put(currentNum, parser
											.getAttributeValue(null, "path"));
							} else {
								currentNum = new Integer(-1);
							}
						} else if (currentNum != null) {
							if (name.equalsIgnoreCase("id")) {
								currentNum = parseIntegerSafely(parser
										.nextText(), 0);
								// Negative ids from an id child are ignored.
								if (currentNum != null && currentNum >= 0)
									soundMap.put(currentNum, "");

							} else if (name.equalsIgnoreCase("path")) {
								String s = parser.nextText();
								// An empty or missing path leaves the "" placeholder set by the id
								// child.
								if (currentNum != null && currentNum >= 0
										&& s != null && !s.equals(""))
									soundMap.put(currentNum, s);
							}
						}

					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("sound")) {
						// Clearing the id ends the sound, so id and path tags outside a sound
						// element are ignored.
						currentNum = null;
					} else if (name.equalsIgnoreCase("sounds")) {
						done = true;
					}
					break;
				}
				eventType = parser.next();
			}
			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();

		}

		return soundMap;
	}
}
