/*
 * Mutable settings for one column of a plan table: a label, a key, an alignment code and a decimal
 * count, set through setters after the no-argument constructor.
 */
package com.lanronia.plan.core.model;

public class PlanTableColumn {
	
	/**
	 * Alignment codes for the align field; the constructor starts every column at CENTER.
	 */
	public static final String LEFT = "L";
	public static final String RIGHT = "R";
	public static final String CENTER = "C";
	public static final String GRAPHIC = "G";
	
	private String columnLabel, columnkey, align;
	/**
	 * Stays at -1 until setDecimalCount is called.
	 */
	private int decimalCount = -1;
	
	public PlanTableColumn() {
		super();
		this.align = CENTER;
	}

	public String getColumnLabel() {
		return columnLabel;
	}

	public void setColumnLabel(String columnLabel) {
		this.columnLabel = columnLabel;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}
	
	public int getDecimalCount() {
		return decimalCount;
	}

	public void setDecimalCount(int decimalCount) {
		this.decimalCount = decimalCount;
	}
	/**
	 * Return the column key
	 * @return the column key
	 */
	public String getColumnKey() {
		return columnkey;
	}
	
	public void setColumnkey(String columnkey) {
		this.columnkey = columnkey;
	}
	
}
