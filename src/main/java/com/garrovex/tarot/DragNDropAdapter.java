package com.garrovex.tarot;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the reorderable list of layouts. Rows are kept in mContent, and drags and removals
 * change only that list until doListInits rebuilds it.
 */
final public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {
	/**
	 * One list row. isSeparator marks the divider row that getView draws in red.
	 */
	public class LayoutInfo {
		public LayoutInfo(String layoutInfoId, String name, String summary) {
			this.layoutInfoId = layoutInfoId;
			this.name = name;
			this.summary = summary;
			isSeparator = false;
		}
		public LayoutInfo(String layoutInfoId, String name, String summary, boolean sep) {
			this.layoutInfoId = layoutInfoId;
			this.name = name;
			this.summary = summary;
			isSeparator = sep;
		}
		String layoutInfoId;
		String name;
		String summary;
		boolean isSeparator;
	}

	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<LayoutInfo> mContent = null;
	private String SEPARATOR = "SEPARATOR";
	private Tarot tarot;
	private int colorRed;
	private int colorGold;
	private int movedPosition;
	private int colorMoved;
	private int colorDefault;

	boolean allChecked = false;

	public DragNDropAdapter(Context context, Tarot tarot) {
		this.context = context;
		this.tarot = tarot;
        colorRed = context.getResources().getColor(R.color.red);
        colorGold = context.getResources().getColor(R.color.gold);
		doListInits();
		init(context);
		// Set after the first build so that the first verifyData call returns true without
		// rebuilding.
		allChecked = true;
	}

	/**
	 * Builds the list in this order: layouts whose sequence number is in range, placed at that
	 * number; then the separator; then layouts whose number is MAX_LAYOUTS or above. For example,
	 * with sequence numbers 0, 1 and one out of range: validCount 2, fullSize 3, array length 4 =
	 * [L0, L1, SEPARATOR, Lx]. Layouts without a number follow the numbered ones, and slots that
	 * no layout fills (gaps in the numbers) are left out of the list.
	 */
	public void doListInits() {
        int validCount = 0;
        int fullSize = 0;
        // One past the highest in-range number, and the count of layouts without a number
        int slots = 0;
        int unnumbered = 0;
		for (TLayout t : tarot.getTarotLayouts()) {
            // Only layouts whose internal flag is null or "no" are listed. The first pass counts
            // them so the array can be sized before placement.
            if (t.getInternal() == null || t.getInternal().equalsIgnoreCase("no")) {
                // Valid layout only if fits within defined range [0,MAX_LAYOUTS) else ignore
                if (t.getSequenceNum() == null || ( t.getSequenceNum() >= 0  && t.getSequenceNum() < Tarot.MAX_LAYOUTS) ) {
                    ++validCount;
                    if (t.getSequenceNum() == null) ++unnumbered;
                    else slots = Math.max(slots, t.getSequenceNum() + 1);
                }
                ++fullSize;
			}
		}

        // The extra slot holds the separator.
        int sep = slots + unnumbered;
        LayoutInfo sparseContent[] = new LayoutInfo[sep + fullSize - validCount + 1];

        // Sparse array, so include layouts in their index position
        int endPos = sep + 1;
        for (TLayout t : tarot.getTarotLayouts()) {
            if (t.getInternal() == null || t.getInternal().equalsIgnoreCase("no")) {
                Integer sNum = t.getSequenceNum();
                if (sNum == null || (sNum >=0 && sNum < Tarot.MAX_LAYOUTS)) {
                    sparseContent[sNum == null ? slots++ : sNum] = new LayoutInfo(t.getLayoutId(), t.getTlName(), t.getTlSummary());
                } else {
                    // Non valid layouts are added at the end
                    if (sNum >= Tarot.MAX_LAYOUTS) {
                        sparseContent[endPos++] = new LayoutInfo(t.getLayoutId(), t.getTlName(), t.getTlSummary());
                    }
                }
			}
		}
		// The separator sits right after the in-range block and the unnumbered layouts.
		sparseContent[sep] = new LayoutInfo(SEPARATOR, context.getResources().getString(R.string.separator1), context.getResources().getString(R.string.separator2), true);

        mContent = new ArrayList<LayoutInfo>();
        for (LayoutInfo li : sparseContent) {
			if (li != null) mContent.add(li);
		}
	}

	private void init(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mContent.size();
	}

	public LayoutInfo getItem(int position) {
		return mContent.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.dragitem, null);
			holder = new ViewHolder();

			holder.text1 = (TextView) convertView.findViewById(R.id.layoutListText1);
			holder.text2 = (TextView) convertView.findViewById(R.id.layoutListText2);
			if (holder.text1 != null) {
				// Text sizes are set only when a row is inflated. Recycled rows keep the size they
				// were created with.
				float sz = Tarot.FONT_MEDIUM * tarot.getFontSize();
				holder.text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
			}
			if (holder.text2 != null) {
				float sz = Tarot.FONT_SMALL * tarot.getFontSize();
				holder.text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, sz);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LayoutInfo lI = mContent.get(position);

		// Null entries are slots that no layout filled. Their row is returned without new text.
		if (lI != null) {
            if (lI.isSeparator) {
                holder.text1.setTextColor(colorRed);  // red
            } else {
                holder.text1.setTextColor(colorGold);  // gold
            }

            holder.text1.setText(lI.name);
            holder.text2.setText(lI.summary);
			// Both branches set the background, because a recycled view may still show the
			// highlight of its earlier position.
			if (position == movedPosition) {
				convertView.setBackgroundColor(colorMoved);
			} else {
                convertView.setBackgroundColor(colorDefault);
			}
		}

		return convertView;
	}

	// Drop Listener section

	public void onRemove(int which) {
		// Out-of-range indexes are ignored.
		if (which < 0 || which >= mContent.size()) {
			return;
		}
		mContent.remove(which);
	}

	/**
	 * After the removal, to is read as an index in the shortened list. For example, [A,B,C] with
	 * from 0 and to 2 gives [B,C,A].
	 */
	public void onDrop(int from, int to) {
		LayoutInfo temp = mContent.get(from);
		mContent.remove(from);
		mContent.add(to, temp);
	}

	static class ViewHolder {
		TextView text1;
		TextView text2;
	}

	/**
	 * Returns true only on the first call after construction. Each later call rebuilds the list
	 * from tarot, which discards any unsaved drags and removals, and returns false.
	 */
	public boolean verifyData() {
		boolean rv = false;
		if (allChecked) {
			allChecked = false;
			rv = true;
		} else {
			doListInits();
		}
		return rv;
	}

	public int getMovedPosition() {
		return movedPosition;
	}

	public void setMovedPosition(int movedPosition) {
		this.movedPosition = movedPosition;
	}

	public void setColorMoved(int colorMoved) {
		this.colorMoved = colorMoved;
	}

	public void setColorDefault(int colorDefault) {
		this.colorDefault = colorDefault;
	}

}
