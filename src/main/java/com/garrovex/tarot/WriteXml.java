/*
 * Serializes app data to XML in the one file given to the constructor. Each of the three methods
 * opens a FileWriter that overwrites the file and streams one root element through an
 * XmlSerializer, with one child element per item. It returns true, or logs the exception and
 * returns false. The writer is closed in finally whether or not the write succeeded. Numbers and
 * objects become text by appending an empty string, so a null object is written as the text
 * "null".
 */
package com.garrovex.tarot;

import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public class WriteXml {
	/**
	 * Target file. Every call rewrites it from the start, so when layouts and then readings are
	 * written through one instance, only the readings remain.
	 */
	private File file;
	
	public WriteXml(File file) {
		this.file = file;
	}

	/**
	 * Each layout becomes an element holding id, internal, name, summary, rows and columns,
	 * followed by one position_info element per position, in list order. An empty list still
	 * yields an empty layouts root.
	 */
	public boolean write(ArrayList<TLayout> layouts) {
		BufferedWriter buf = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			buf = new BufferedWriter(new FileWriter(file));
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(buf);
			// Writes the XML header declaring UTF-8 encoding and standalone.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "layouts");
			for (TLayout l : layouts) {
				serializer.startTag("", "layout");
				serializer.startTag("", "id");
				serializer.text(l.getLayoutId());
				serializer.endTag("", "id");
				serializer.startTag("", "internal");
				serializer.text(l.getInternal());
				serializer.endTag("", "internal");
				serializer.startTag("", "name");
				serializer.text(l.getTlName());
				serializer.endTag("", "name");
				serializer.startTag("", "summary");
				serializer.text(l.getTlSummary());
				serializer.endTag("", "summary");
				serializer.startTag("", "rows");
				serializer.text(l.getRows() + "");
				serializer.endTag("", "rows");
				serializer.startTag("", "columns");
				serializer.text(l.getColumns() + "");
				serializer.endTag("", "columns");
				for (TLayout.PositionInfo p : l.getPostionInfos()) {
					serializer.startTag("", "position_info");
					serializer.startTag("", "x");
					serializer.text(p.getX() + "");
					serializer.endTag("", "x");
					serializer.startTag("", "y");
					serializer.text(p.getY() + "");
					serializer.endTag("", "y");
					serializer.startTag("", "rotation");
					serializer.text(p.getRotation() + "");
					serializer.endTag("", "rotation");
					serializer.startTag("", "sequence_num");
					serializer.text(p.getSequenceNum() + "");
					serializer.endTag("", "sequence_num");
					serializer.startTag("", "meaning");
					serializer.text(p.getPosMeaning() + "");
					serializer.endTag("", "meaning");
					serializer.endTag("", "position_info");
				}
				serializer.endTag("", "layout");
			}
			serializer.endTag("", "layouts");
			serializer.endDocument();
			// Flush pushes the serializer's pending output into the writer before it is closed.
			serializer.flush(); 
			buf.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (buf != null) buf.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Each reading's card entries are written as repeated card elements before the single cards
	 * element, so a reader must tell them apart by tag name. Id and date go through String.valueOf
	 * and are written as decimal text.
	 */
	public boolean writeReadings(ArrayList<Reading> readings) {
		BufferedWriter buf = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			buf = new BufferedWriter(new FileWriter(file));
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(buf);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "readings");
			for (Reading r : readings) {
				serializer.startTag("", "reading");
				serializer.startTag("", "id");
				serializer.text(String.valueOf(r.getReadingId()));
				serializer.endTag("", "id");
				serializer.startTag("", "date");
				serializer.text(String.valueOf(r.getDate()));
				serializer.endTag("", "date");
				serializer.startTag("", "question");
				serializer.text(r.getQuestion());
				serializer.endTag("", "question");
				serializer.startTag("", "client");
				serializer.text(r.getClient() + "");
				serializer.endTag("", "client");
				serializer.startTag("", "interpretation");
				serializer.text(r.getInterpretation() + "");
				serializer.endTag("", "interpretation");
				for (String s : r.getCardsList()) {
					serializer.startTag("", "card");
					serializer.text(s + "");
					serializer.endTag("", "card");
				}
				serializer.startTag("", "cards");
				serializer.text(r.getCards() + "");
				serializer.endTag("", "cards");
				serializer.startTag("", "layout");
				serializer.text(r.getLayout() + "");
				serializer.endTag("", "layout");
				serializer.startTag("", "ltName");
				serializer.text(r.getLtName() + "");
				serializer.endTag("", "ltName");
				serializer.endTag("", "reading");
			}
			serializer.endTag("", "readings");
			serializer.flush(); 
			buf.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (buf != null) buf.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean writeCardNotes(HashMap<String, String> cardnotes) {
		BufferedWriter buf = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			buf = new BufferedWriter(new FileWriter(file));
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(buf);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "cardnotes");
			// Entries come out in HashMap key order, which need not match the order the notes were
			// added. Each card appears once, since map keys are unique.
			for (String cd : cardnotes.keySet()) {
				serializer.startTag("", "cardnote");
				serializer.startTag("", "card");
				serializer.text(cd);
				serializer.endTag("", "card");
				serializer.startTag("", "note");
				serializer.text(cardnotes.get(cd));
				serializer.endTag("", "note");
				serializer.endTag("", "cardnote");
			}
			serializer.endTag("", "cardnotes");
			serializer.flush(); 
			buf.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (buf != null) buf.close();
			} catch (IOException e) {
			}
		}
	}
}
