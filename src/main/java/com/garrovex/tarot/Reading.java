/*
 * Holds one reading's client, question, interpretation, layout, date and cards, keeping the cards
 * both as a comma-joined string and as a list. Each constructor or setter that takes one form
 * rebuilds the other through popCards or popList, so the two stay in step. Dates are epoch
 * milliseconds taken from Calendar.
 */
package com.garrovex.tarot;

import java.util.ArrayList;
import java.util.Calendar;

public class Reading {
	private long date;
	private String question;
	private String interpretation;
	private String cards;
	private String layout;
	private String client;
	private String ltName;
	private ArrayList<String> cardsList;
	private long readingId;
	/**
	 * Only the id is set, so date stays 0 and every string and card field stays null.
	 */
	public Reading(long readingId){
		this.readingId = readingId;
	}
	public Reading(String client, String question, String interpretation, ArrayList<String> cardsList, String layout, String lt_name){
		this.date = Calendar.getInstance().getTimeInMillis();
		this.question = question;
		this.interpretation = interpretation;
		this.cardsList = cardsList;
		this.layout = layout;
		this.client = client;
		this.ltName = lt_name;
		popCards();
	}
	public Reading(long date, String client, String question, String interpretation,
			String cards, String layout, String lt_name) {
		// This current time is replaced below by the date argument, which is kept even when zero
		// or negative.
		this.date = Calendar.getInstance().getTimeInMillis();
		this.question = question;
		this.interpretation = interpretation;
		this.layout = layout;
		this.client = client;
		this.ltName = lt_name;
		this.date = date;
		this.cards = cards;
		popList();
	}
	public Reading(long id, long date, String client, String question, String interpretation,
			String cards, String layout, String lt_name) {
		this.readingId = id;
		this.date = date;
		// Non-positive dates fall back to now, e.g. date 0 becomes the current milliseconds.
		if(date <= 0)
			this.date = Calendar.getInstance().getTimeInMillis();
		this.question = question;
		this.interpretation = interpretation;
		this.cards = cards;
		this.layout = layout;
		this.client = client;
		this.ltName = lt_name;
		popList();
	}
	/**
	 * Joins with commas and no spaces, e.g. ["Sun","Moon"] gives "Sun,Moon"; an empty list gives
	 * "" and a null list leaves cards unchanged.
	 */
	public void popCards(){
		if(this.cardsList != null){
			StringBuffer sb = new StringBuffer();
			String sep = "";
			for(String s:this.cardsList){
				sb.append(""+sep+s);
				sep = ",";
			}
			this.cards = sb.toString();
		}
	}
	private void popList(){
		if(this.cards != null){
			this.cardsList = new ArrayList<String>();
			// split drops trailing empty strings, so "A,B," gives [A, B], while "" gives one empty
			// entry.
			String[] split = this.cards.split(",");
			for(String s:split)
				this.cardsList.add(s);
		}
	}
	public long getDate(){
		return this.date;
	}
	public void setCurrentDate(){
		this.date = Calendar.getInstance().getTimeInMillis();
	}
	public String getQuestion(){
		return this.question;
	}
	public void setQuestion(String question){
		this.question = question;
	}
	public String getInterpretation(){
		return this.interpretation;
	}
	public void setInterpretation(String interpretation){
		this.interpretation = interpretation;
	}
	/**
	 * Returns the internal list itself; changing it in place leaves cards stale until setCardsList
	 * or popCards runs.
	 */
	public ArrayList<String> getCardsList(){
		return this.cardsList;
	}
	public void setCardsList(ArrayList<String> cardsList){
		this.cardsList = cardsList;
		popCards();
	}
	public String getCards(){
		return this.cards;
	}
	public void setCards(String cards){
		this.cards = cards;
		popList();
	}
	public long getReadingId() {
		return readingId;
	}
	public void setReadingId(long readingId) {
		this.readingId = readingId;
	}
	public String getLayout() {
		return layout;
	}
	public void setLayout(String layout) {
		this.layout = layout;
	}
	public String getClient() {
		return client;
	}
	public void setClient(String client) {
		this.client = client;
	}
	public String getLtName() {
		return ltName;
	}
	public void setLtName(String lt_name) {
		this.ltName = lt_name;
	}
	public void setDate(long date) {
		this.date = date;
	}
}
