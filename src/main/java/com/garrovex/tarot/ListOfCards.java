/*
 * Lists every card with its name and summary from the application's list maps. A tap starts
 * CardGallery at the tapped row, with fade transitions.
 */
package com.garrovex.tarot;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

/**
 * All cards by name and summary; a tap opens the card in the gallery.
 */
public class ListOfCards extends ListActivity {
	private Tarot tarot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		tarot = (Tarot) getApplication();
		tarot.checkInitState();
		setContentView(R.layout.list_of_cards);

		// The maps hold c1 = name and c2 = summary, prepared by Tarot.prepCardLists.
		String[] from = { "c1", "c2" };
		int[] to = { R.id.cardListText1, R.id.cardListText2 };
		setListAdapter(new SimpleAdapter(this, tarot.getListMaps(), R.layout.cards_row, from, to));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, CardGallery.class);
		// The row index is passed as the card's place in the sorted deck, so the gallery opens on
		// the same card.
		i.putExtra("position", Integer.valueOf(position));
		i.putExtra("cards", Tarot.DeckType.SORTED);
		startActivity(i);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
}
