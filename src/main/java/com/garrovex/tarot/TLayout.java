/*
 * Holds a tarot spread layout: its identifiers, display grid size, summary text and a list of card
 * positions. Each position is an inner PositionInfo tied to the layout that created it. Setting a
 * position's x or y widens that layout's min/max bounds, so the bounds grow to enclose every
 * coordinate set through its positions. copy() builds a separate layout whose rebuilt positions
 * feed the copy's own bounds.
 */
package com.garrovex.tarot;

import java.util.ArrayList;
import java.util.Calendar;

public class TLayout {
	private String layoutId;
	private String tlName;
	private String internal = "No"; // marks an internal layout
	private float columns; // count of columns for display
	private float rows; // count of rows for display
	private String tlSummary; // summary text of the layout
	/**
	 * The ±999999 starting values make the first setX or setY replace both bounds: after setX(2)
	 * then setX(5), minX is 2 and maxX is 5.
	 */
	private float maxX = -999999; // to maintain max x
	private float maxY = -999999; // to maintain max y
	private float minX = 999999; // to maintain min x
	private float minY = 999999; // to maintain min y
	private long created;
	private long modified;
	private ArrayList<PositionInfo> postionInfos = new ArrayList<PositionInfo>();
	private Integer sequenceNum;

	public TLayout() {
	}

	/**
	 * Column or row text that is not a number falls back to 3, while a null string leaves the
	 * field at 0. internal is forced to "No".
	 */
	public TLayout(String layoutId, String tlName, String columnsS, String rowsS) {
		this.layoutId = layoutId;
		this.tlName = tlName;
		this.internal = "No";
		if (columnsS != null) {
			this.columns = parseFloatSafely(columnsS, 3);
		}
		if (rowsS != null) {
			this.rows = parseFloatSafely(rowsS, 3);
		}
	}

	/**
	 * Unlike the shorter constructor, internal is stored exactly as passed instead of defaulting
	 * to "No".
	 */
	public TLayout(String layoutId, String tlName, String columnsS, String rowsS,
			String internal, String summary) {
		this.layoutId = layoutId;
		this.tlName = tlName;
		this.tlSummary = summary;
		this.internal = internal;
		if (columnsS != null) {
			this.columns = parseFloatSafely(columnsS, 3);
		}
		if (rowsS != null) {
			this.rows = parseFloatSafely(rowsS, 3);
		}
	}

	/**
	 * Copies identity, text, grid size and bounds. created is stamped with the time of copying
	 * rather than taken from this layout. Each position is rebuilt rather than shared, so editing
	 * the copy's positions leaves this layout untouched.
	 */
	public TLayout copy() {
		TLayout l = new TLayout();
		l.layoutId = this.layoutId;
		l.internal = this.internal;
		l.tlName = this.tlName;
		l.tlSummary = this.tlSummary;
		l.created = Calendar.getInstance().getTimeInMillis();
		l.columns = this.columns;
		l.rows = this.rows;
		l.maxX = this.maxX;
		l.maxY = this.maxY;
		l.minX = this.minX;
		l.minY = this.minY;
		for (PositionInfo p : this.postionInfos) {
			// positions of the copy update the bounds of the copy
			PositionInfo n = l.new PositionInfo();
			// The bounds were copied first, so these setX and setY calls can only confirm them and
			// never shrink them.
			n.setSequenceNum(p.getSequenceNum());
			n.setPosMeaning(p.getPosMeaning());
			n.setRotation(p.getRotation());
			n.setX(p.getX());
			n.setY(p.getY());
			l.postionInfos.add(n);
		}
		return l;
	}

	public String getLayoutId() {
		return layoutId;
	}

	public String getInternal() {
		return internal;
	}

	public void setInternal(String internal) {
		this.internal = internal;
	}

	public String getTlName() {
		return tlName;
	}

	public void setTlName(String tlName) {
		this.tlName = tlName;
	}

	public String getTlSummary() {
		return tlSummary;
	}

	public void setTlSummary(String tlSummary) {
		this.tlSummary = tlSummary;
	}

	/**
	 * Returns the live list, so adding or removing entries changes this layout directly.
	 */
	public ArrayList<PositionInfo> getPostionInfos() {
		return postionInfos;
	}

	/**
	 * Positions created from another layout keep updating that layout's bounds, not this one's.
	 */
	public void setPostionInfos(ArrayList<PositionInfo> postionInfos) {
		this.postionInfos = postionInfos;
	}

	public float getColumns() {
		return columns;
	}

	public void setColumns(float columns) {
		this.columns = columns;
	}

	public float getRows() {
		return rows;
	}

	public void setRows(float rows) {
		this.rows = rows;
	}

	public float getMaxX() {
		return maxX;
	}

	public void setMaxX(float max_x) {
		this.maxX = max_x;
	}

	public float getMaxY() {
		return maxY;
	}

	public void setMaxY(float max_y) {
		this.maxY = max_y;
	}

	public float getMinX() {
		return minX;
	}

	public void setMinX(float min_x) {
		this.minX = min_x;
	}

	public float getMinY() {
		return minY;
	}

	public void setMinY(float min_y) {
		this.minY = min_y;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	/**
	 * Returns the fallback when s is not a number: "2.5" gives 2.5, but "two" prints the trace and
	 * gives the fallback. Float.parseFloat throws NullPointerException on null, which this catch
	 * does not handle, so callers check for null first.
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

	public Integer getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(Integer sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	/**
	 * As a non-static inner class, each instance must be created through a layout (layout.new
	 * PositionInfo()), and its setX and setY write that layout's bounds.
	 */
	public class PositionInfo {
		private int sequenceNum = 0;
		private String posMeaning = "";
		private float x = 0;
		private float y = 0;
		private float rotation = 0;

		public int getSequenceNum() {
			return sequenceNum;
		}

		public void setSequenceNum(int sequence_num) {
			this.sequenceNum = sequence_num;
		}

		public float getX() {
			return x;
		}

		/**
		 * Bounds only grow: moving a position's x from 10 to 4 may lower minX but leaves maxX at
		 * 10.
		 */
		public void setX(float x) {
			if (x > TLayout.this.maxX) {
				TLayout.this.maxX = x;
			}
			if (x < TLayout.this.minX) {
				TLayout.this.minX = x;
			}
			this.x = x;
		}

		public float getY() {
			return y;
		}

		public void setY(float y) {
			if (y > TLayout.this.maxY) {
				TLayout.this.maxY = y;
			}
			if (y < TLayout.this.minY) {
				TLayout.this.minY = y;
			}
			this.y = y;
		}

		public float getRotation() {
			return rotation;
		}

		/**
		 * Subtracts whole turns until the angle is below 360, so 725 becomes 5. Negative angles
		 * are stored as given.
		 */
		public void setRotation(float rotation) {
			while (rotation >= 360) {
				rotation -= 360;
			}
			this.rotation = rotation;
		}

		public String getPosMeaning() {
			return posMeaning;
		}

		public void setPosMeaning(String posMeaning) {
			this.posMeaning = posMeaning;
		}

	}
}
