/*
 * Describes one spreadsheet cell to write with Apache POI: its value, whether it is a header, an
 * optional cell style and a column width.
 */
package com.adobe.dxml.dto;

import org.apache.poi.ss.usermodel.CellStyle;

public class ExcelWriterDto {
    private Object data;
    private boolean isHeader;
    private CellStyle cellStyle;
    private int columnWidth;

    public ExcelWriterDto(Object data, boolean isHeader, CellStyle cellStyle, int columnWidth) {
        this.data = data;
        this.isHeader = isHeader;
        this.cellStyle = cellStyle;
        // POI measures column widths in 1/256ths of a character, so 20 becomes 5120.
        // setColumnWidth stores its argument unscaled, so callers must pass POI units there.
        this.columnWidth = columnWidth * 256;
    }

    /**
     * data stays null.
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

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }
}
