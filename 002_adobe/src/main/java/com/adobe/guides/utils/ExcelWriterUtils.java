/*
 * Builds XLSX spreadsheets with Apache POI from a map of row index to lists of cell descriptors. A
 * caller creates a workbook with createWorkbook, builds styles on that same workbook with
 * getCellStyle or getHeaderStyle, puts them into ExcelWriterDto entries, and then calls
 * writeToExcel. writeToExcel adds a sheet, fills it through createDataSetForExcel, freezes the
 * first row and returns the serialized workbook as an in-memory stream. Styles are created per
 * workbook, so each call to a style method adds a new style to the workbook passed in.
 */
package com.adobe.guides.utils;

import com.adobe.guides.dto.ExcelWriterDto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = ExcelWriterUtils.class)
public class ExcelWriterUtils {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Each map key is used directly as a zero-based row index, and each list entry becomes the
     * next cell starting at column 0. For example, key 0 with two entries fills A1 and B1, and key
     * 2 fills row 3, leaving row 2 absent.
     */
    public void createDataSetForExcel(Map<Integer, List<ExcelWriterDto>> data, XSSFSheet sheet) {
        Set<Integer> keyset = data.keySet();
        for (Integer key : keyset) {
            XSSFRow row = sheet.createRow(key);
            List<ExcelWriterDto> rowDetails = data.get(key);
            int cellnum = 0;
            for (ExcelWriterDto obj : rowDetails) {
                Cell cell = row.createCell(cellnum++);
                // The data value is matched by its runtime type so that strings, booleans, dates,
                // doubles and integers get typed cells. Any other value, including null, is stored
                // as its String.valueOf text, so null becomes "null".
                if (obj.getData() instanceof String) {
                    cell.setCellValue((String) obj.getData());
                } else if (obj.getData() instanceof Boolean) {
                    cell.setCellValue((Boolean) obj.getData());
                } else if (obj.getData() instanceof Date) {
                    cell.setCellValue((Date) obj.getData());
                } else if (obj.getData() instanceof Double) {
                    cell.setCellValue((Double) obj.getData());
                } else if (obj.getData() instanceof Integer) {
                    cell.setCellValue((Integer) obj.getData());
                } else {
                    cell.setCellValue(String.valueOf(obj.getData()));
                }
                if (obj.getCellStyle() != null) {
                    cell.setCellStyle(obj.getCellStyle());
                }
                // The width is in POI units of 1/256 of a character. Because it is set per cell, a
                // later row's width for the same column overwrites an earlier one. cellnum has
                // already been incremented, hence the minus one.
                if (obj.getColumnWidth() > 0) {
                    sheet.setColumnWidth(cellnum - 1, obj.getColumnWidth());
                }
            }
        }
    }

    public XSSFWorkbook createWorkbook() {
        return new XSSFWorkbook();
    }

    /**
     * Returns null if any step throws, since the exception is only logged at info level and
     * inStream stays unset.
     */
    public ByteArrayInputStream writeToExcel(XSSFWorkbook workbook, String sheetName, Map<Integer, List<ExcelWriterDto>> data) {
        XSSFSheet sheet;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream inStream = null;
        try {
            sheet = workbook.createSheet(sheetName);
            this.createDataSetForExcel(data, sheet);
            // Freezes at column 0 and row 1, so the first row stays visible while scrolling and no
            // columns are frozen.
            sheet.createFreezePane(0, 1);
            workbook.write(baos);
            // The stream is built from a copy of the written bytes, so closing baos afterward does
            // not affect what the caller reads.
            inStream = new ByteArrayInputStream(baos.toByteArray());
            baos.flush();
        } catch (Exception e) {
            log.info("Exception in getting file to write: ", e);
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
                log.info("Exception in closing file: ", e);
            }
        }
        return inStream;
    }

    /**
     * Builds a left-aligned, wrapping style and adds thin borders on all four sides when addBorder
     * is set.
     */
    public CellStyle getCellStyle(XSSFWorkbook workbook, boolean addBorder) {
        CellStyle wrapStyle = workbook.createCellStyle();
        wrapStyle.setWrapText(true);
        if (addBorder) {
            wrapStyle = setBorderStyle(wrapStyle);
        }
        wrapStyle.setAlignment(HorizontalAlignment.LEFT);
        return wrapStyle;
    }

    /**
     * Header cells get a 14-point bold font with a single underline, plus wrapping, left alignment
     * and optional thin borders.
     */
    public CellStyle getHeaderStyle(XSSFWorkbook workbook, boolean addBorder) {
        CellStyle headerStyle = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setFontHeightInPoints((short) 14);
        font.setBold(true);
        font.setUnderline(XSSFFont.U_SINGLE);
        headerStyle.setFont(font);
        headerStyle.setWrapText(true);
        headerStyle.setAlignment(HorizontalAlignment.LEFT);
        if (addBorder) {
            headerStyle = setBorderStyle(headerStyle);
        }
        return headerStyle;
    }

    /**
     * Mutates the given style in place and returns that same object, so callers may ignore the
     * return value.
     */
    public CellStyle setBorderStyle(CellStyle cellStyle) {
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        return cellStyle;
    }
}
