/*
 * Shows the user's tarot layouts in a drag-and-drop list and lets them reorder, remove, open or
 * create layouts. The drop, remove and drag listeners hand each change to the adapter, redraw the
 * rows and clear the saved flag. Saving writes the layout ids, in list order, as an XML string
 * under the "layout_manager" preference and sets the flag. Pressing back after a save rebuilds the
 * Tarot data. Item clicks, the buttons and the menu open CreateTarotLayout with "new" and "index"
 * extras.
 */
package com.garrovex.tarot;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Manage User's list of Tarot Layouts and their order in the list.
 * 
 * The list can be sorted by moving layouts up and/or down the list using touch
 * and drag.
 * 
 */
public class LayoutManager extends ListActivity {

	/**
	 * Both are assigned in onCreate. The listeners use them, so no listener may fire before
	 * onCreate has run.
	 */
	DragNDropAdapter adapter;
    DragNDropListView listView;

    /**
     * True only after savePrefs has written the preference and nothing has changed since. It
     * decides whether savePrefs writes and whether back rebuilds the Tarot data.
     */
    private boolean saved = false;

    private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
			saved = false;
			adapter.onDrop(from, to);
			listView.invalidateViews();
        }
    };

    private RemoveListener mRemoveListener = new RemoveListener() {
		public void onRemove(int which) {
			saved = false;
			adapter.onRemove(which);
			listView.invalidateViews();
        }
    };

    /**
     * lastPos and myPos are -1 while no drag is active. myView and defaultBackgroundColor keep the
     * dragged row so onStopDrag can restore it.
     */
    private DragListener mDragListener = new DragListener() {
		int defaultBackgroundColor;
		int lastPos = -1;
		View myView;
		int myPos;

        public void onDrag(int curPos, ListView listView, View itemView) {
			// Clears saved only when the hovered row changes, not on every move event.
			if (lastPos != curPos) {
				saved = false;
				lastPos = curPos;
			}
        }

        public void afterStartDrag(View itemView) {
            itemView.setBackgroundColor(getResources().getColor(
                    R.color.violet));
        }

        public void onStartDrag(View itemView, int position) {
			saved = false;
			myPos = position;
			lastPos = myPos;
			// The adapter is told the moving row and both colours, so the colours can be applied
			// to that row when it is redrawn.
			adapter.setMovedPosition(position);
			myView = itemView;
			// Read before the row is recoloured, so onStopDrag restores the original colour rather
			// than the drag colour.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(getResources().getColor(
					R.color.layout_move));
			adapter.setColorDefault(defaultBackgroundColor);
			adapter.setColorMoved(getResources().getColor(R.color.violet));
        }

		public void onStopDrag(View itemView) {
			myPos = -1;
			lastPos = -1;
			// Passing -1 to the adapter means no row is moving.
			adapter.setMovedPosition(-1);
			saved = false;
			// fall back to the view captured when the drag started
			if (itemView == null)
				itemView = myView;
			if (itemView != null) {
				// The dragged row is made visible again and given back its captured background.
				itemView.setVisibility(View.VISIBLE);
				itemView.setBackgroundColor(defaultBackgroundColor);
			}
        }
			
    };

    private Tarot tarot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.list_of_layouts);

		tarot = (Tarot) getApplication();
		// Called before the adapter is built from the Tarot data.
		tarot.checkInitState();

		setListAdapter(new DragNDropAdapter(this, tarot));
        // Reads the adapter back through getListAdapter so the field and the list share one
        // instance.
        adapter = (DragNDropAdapter) getListAdapter();
        listView = (DragNDropListView) getListView();
        listView.setDropListener(mDropListener);
        listView.setRemoveListener(mRemoveListener);
        listView.setDragListener(mDragListener);
    }

	@Override
	protected void onResume() {
		super.onResume();
		DragNDropAdapter currentAdapter = (DragNDropAdapter) this
				.getListAdapter();
		if (currentAdapter != null) {

			// When verifyData returns false, every row is redrawn to match the current Tarot data.
			if (!currentAdapter.verifyData()) {
				this.getListView().invalidateViews();
			}

		}
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
		DragNDropAdapter.LayoutInfo lI = (DragNDropAdapter.LayoutInfo) getListAdapter().getItem(position);
		if (lI != null && !lI.isSeparator) {
			Intent i;
			// Maps the row's layout id to its index in the Tarot layout list. The bounds check
			// means CreateTarotLayout only gets an index that exists.
			Integer idx = tarot.getLayoutHashMap().get(lI.layoutInfoId);
			if (idx != null && idx >= 0
					&& idx < tarot.getTarotLayouts().size()) {
				i = new Intent(this, CreateTarotLayout.class);
				i.putExtra("new", false);
				i.putExtra("index", idx);
				startActivity(i);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

	}

	@Override
	public void onBackPressed() {

		if (saved) {
			// rebuild the tarot data from the saved list
			tarot.initTarot();
		}

		super.onBackPressed();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

	}

	public void onClickCreateLayout(View view) {
		Intent i;
		saved = false;
		i = new Intent(this, CreateTarotLayout.class);
		i.putExtra("new", true);
		startActivity(i);
	}

	public void onClickEditLayout(View view) {
		Intent i;
		i = new Intent(this, CreateTarotLayout.class);
		i.putExtra("new", false);
		// An index of -1 is passed instead of a list position.
		i.putExtra("index", -1);
		startActivity(i);
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	/**
	 * Writes an XML declaration with standalone set, then
	 * <layout_list><seq>id</seq>...</layout_list>. With rows A, B, separator, C, only A and B are
	 * written, because the loop stops at the first separator or null row. If serializing throws,
	 * pref stays "", so an empty string is stored and saved is still set.
	 */
	private void savePrefs() {
		if (!saved) {
			String pref = "";
			try {
				StringWriter buf = new StringWriter();
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(buf);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "layout_list");
				for (int i = 0; i < getListAdapter().getCount(); i++) {
					DragNDropAdapter.LayoutInfo lI = (DragNDropAdapter.LayoutInfo) getListAdapter().getItem(i);
					if (lI != null && !lI.isSeparator) {
						serializer.startTag("", "seq");
						serializer.text(lI.layoutInfoId);
						serializer.endTag("", "seq");
					} else
						break; // ignore anything past empty slot or separator
				}
				serializer.endTag("", "layout_list");
				serializer.endDocument();
				serializer.flush();
				buf.close();
				pref = buf.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("layout_manager", pref);
			editor.commit();
			saved = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu_layoutmanager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		int itemId = item.getItemId();
		if (itemId == R.id.reset_list_item7) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			// An empty string replaces the stored order before initTarot rebuilds the data, then
			// the list is checked and redrawn if needed.
			editor.putString("layout_manager", "");
			editor.commit();
			tarot.initTarot();

			DragNDropAdapter currentAdapter = (DragNDropAdapter) this
					.getListAdapter();
			if (currentAdapter != null) {
				if (!currentAdapter.verifyData()) {
					this.getListView().invalidateViews();
				}
			}
		} else if (itemId == R.id.new_layout_item7) {
			saved = false;
			i = new Intent(this, CreateTarotLayout.class);
			i.putExtra("new", true);
			startActivity(i);
		} else if (itemId == R.id.save_item7) {
			savePrefs();
		} else if (itemId == R.id.showAbout_item7) {
			i = new Intent(this, TarotWebView.class);
			i.putExtra("url", tarot.getAbout());
			startActivity(i);
		} else if (itemId == R.id.showHelp_item7) {
			i = new Intent(this, TarotWebView.class);
			i.putExtra("url", tarot.getHelp());
			startActivity(i);
		} else if (itemId == R.id.prefs_main_item7) {
			i = new Intent(this, TarotPreferences.class);
			startActivity(i);
		}

		// Returns false for every item, including the ones handled above.
		return false;
	}


}
