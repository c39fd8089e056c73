/*
 * Describes one spreadsheet cell for a POI writer: its value, whether it is a header, an optional
 * cell style and a column width. Widths are given in characters and stored in POI's 1/256 units.
 */
package com.adobe.guides.dto;

import org.apache.poi.ss.usermodel.CellStyle;

public class ExcelWriterDto {

	private Object data;
	private boolean isHeader;
	private CellStyle cellStyle;
	private int columnWidth; // in units of 1/256 of a character width


	/**
	 * Starts as a plain data cell with no style and zero width.
	 */
	public ExcelWriterDto() {
		this.isHeader = false;
		this.cellStyle = null;
		this.columnWidth = 0;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isHeader() {
		return isHeader;
	}

	public void setHeader(boolean header) {
		isHeader = header;
	}

	public CellStyle getCellStyle() {
		return cellStyle;
	}

	public void setCellStyle(CellStyle cellStyle) {
		this.cellStyle = cellStyle;
	}

	/**
	 * Returns the stored 1/256 value, so passing it back to setColumnWidth would multiply it by
	 * 256 again.
	 */
	public int getColumnWidth() {
		return columnWidth;
	}

	public void setColumnWidth(int width) {
		// For example, a width of 20 characters becomes 5120.
		this.columnWidth = width * 256; //width given in characters, POI needs 1/256 units
	}

	public ExcelWriterDto(Object data, boolean isHeader, CellStyle cellStyle, int columnWidth) {
		this.data = data;
		this.isHeader = isHeader;
		this.cellStyle = cellStyle;
		this.columnWidth = columnWidth * 256; //width given in characters, POI needs 1/256 units
	}

}
