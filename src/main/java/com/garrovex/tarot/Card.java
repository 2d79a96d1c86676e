/*
 * Holds one card's id, text fields, deck type, orientation and visibility flag as mutable state,
 * filled through setters after the constructor sets only the id. Keywords, meaning and arcanum are
 * stored as raw HTML strings and converted to Spanned on the first call to the matching getter,
 * then cached. The raw-text setters do not clear that cache, so text must be set before the first
 * Spanned read, or the cache must be replaced through the Spanned setter.
 */
package com.garrovex.tarot;

import android.text.Html;
import android.text.Spanned;

import com.garrovex.tarot.Tarot.CardOrientation;
import com.garrovex.tarot.Tarot.DeckType;

public class Card {

    /**
     * Assigned only by the constructor; there is no setter, so the id is fixed for the card's
     * lifetime.
     */
    private String cardId;
    private String cardName = "";
    private String cardIconPath;
    private String cardSummary = "";
    private String cardData;
    private String cardArcanum = "";
    private String cardZodiac = "";

    private String cardKeywords = "";
    private String cardMeaning = "";

    /**
     * Defaults to null, unlike the other text fields, which start as "", so callers of
     * getCardNotes must handle null.
     */
    private String cardNotes = null;

    /**
     * Cached conversions of the raw HTML fields; null means the conversion has not run yet.
     */
    private Spanned cardKeywordsSpanned = null;
    private Spanned cardMeaningSpanned = null;
    private Spanned cardArcanumSpanned = null;

    private DeckType deckType;
    private CardOrientation orientation;

    /**
     * Boxed, so setVisible(null) makes isVisible return null, and unboxing that value in a
     * condition throws.
     */
    private Boolean visible = false;
    
    public Card(String cardId) {this.cardId = cardId;} 

    public String getCardId() {return cardId;}

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardIconPath() {
        return cardIconPath;
    }

    public void setCardIconPath(String cardIconPath) {
        this.cardIconPath = cardIconPath;
    }

    public String getCardSummary() {
        return cardSummary;
    }

    public void setCardSummary(String cardSummary) {
        this.cardSummary = cardSummary;
    }

    public String getCardData() {
        return cardData;
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }

    public String getCardArcanum() {
        return cardArcanum;
    }

    public void setCardArcanum(String cardAcarnum) {
        this.cardArcanum = cardAcarnum;
    }

    public String getCardZodiac() {
        return cardZodiac;
    }

    public void setCardZodiac(String cardZodiac) {
        this.cardZodiac = cardZodiac;
    }

    public void setCardKeywords(String cardKeywords) {
        this.cardKeywords = cardKeywords;
    }

    public void setCardMeaning(String cardMeaning) {
        this.cardMeaning = cardMeaning;
    }

    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Spanned getCardKeywordsSpanned() {
        // The conversion runs once. After "<b>x</b>" has been converted, a later setCardKeywords
        // leaves the old Spanned in place.
        if (cardKeywordsSpanned == null) {
            cardKeywordsSpanned = Html.fromHtml(cardKeywords);
        }

        return cardKeywordsSpanned;
    }

    /**
     * Passing null clears the cache, so the next getCardKeywordsSpanned converts the current
     * cardKeywords again.
     */
    public void setCardKeywordsSpanned(Spanned cardKeywordsSpanned) {
        this.cardKeywordsSpanned = cardKeywordsSpanned;
    }

    public Spanned getCardMeaningSpanned() {
        if (cardMeaningSpanned == null) {
            cardMeaningSpanned = Html.fromHtml(cardMeaning);
        }

        return cardMeaningSpanned;
    }

    public void setCardMeaningSpanned(Spanned cardMeaningSpanned) {
        this.cardMeaningSpanned = cardMeaningSpanned;
    }

    public DeckType getDeckType() {
        return deckType;
    }

    public void setDeckType(DeckType deckType) {
        this.deckType = deckType;
    }

    public Spanned getCardArcanumSpanned() {
        if (cardArcanumSpanned == null)
            cardArcanumSpanned = Html.fromHtml(cardArcanum);
        return cardArcanumSpanned;
    }

    public void setCardArcanumSpanned(Spanned cardArcanumSpanned) {
        this.cardArcanumSpanned = cardArcanumSpanned;
    }

    public String getCardNotes() {
        return cardNotes;
    }

    public void setCardNotes(String cardNotes) {
        this.cardNotes = cardNotes;
    }

    public CardOrientation getOrientation() {
        return orientation;
    }

    public String getOrientationS() {
        // Gives ":R" for REVERSED and "" for every other orientation.
        String orientationS = "";
        
        // The orientation must be set first: a switch on a null enum throws NullPointerException.
        switch (orientation) {
            case REVERSED:
                orientationS = ":R";
                break;
        }
        
        return orientationS;
    }

    public void setOrientation(CardOrientation orientation) {
        this.orientation = orientation;
    }
}
