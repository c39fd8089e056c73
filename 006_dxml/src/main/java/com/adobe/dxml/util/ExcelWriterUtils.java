package com.adobe.dxml.util;

import com.adobe.dxml.dto.ExcelWriterDto;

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

/**
 * Excel writer utils
 * 
 * 
 *
 */
@Component(service = ExcelWriterUtils.class, property = {
		"service.description=DXML Dynamic Excel Utilities", "service.vendor=Adobe" })
public class ExcelWriterUtils {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Fills the sheet with one row per map entry, keyed by row index.
	 * 
	 * @param data
	 * @param sheet
	 */
	public void createDataSetForExcel(Map<Integer, List<ExcelWriterDto>> data, XSSFSheet sheet) {

		// The map key is the zero-based sheet row index, so keys do not have to be contiguous and
		// rows come out in key-set order.
		Set<Integer> keyset = data.keySet();
		for (Integer key : keyset) {
			XSSFRow row = sheet.createRow(key);
			List<ExcelWriterDto> rowDetails = data.get(key);
			int cellnum = 0;

			for (ExcelWriterDto obj : rowDetails) {
				// Cells fill from column 0 in list order; cellnum is already incremented, so
				// cellnum - 1 below is this cell's column.
				Cell cell = row.createCell(cellnum++);
				// Types not listed, and null data, are written as text by String.valueOf, so null
				// shows as "null".
				if (obj.getData() instanceof String)
					cell.setCellValue((String) obj.getData());
				else if (obj.getData() instanceof Boolean)
					cell.setCellValue((Boolean) obj.getData());
				else if (obj.getData() instanceof Date)
					cell.setCellValue((Date) obj.getData());
				else if (obj.getData() instanceof Double)
					cell.setCellValue((Double) obj.getData());
				else if (obj.getData() instanceof Integer)
					cell.setCellValue((Integer) obj.getData());
				else
					cell.setCellValue(String.valueOf(obj.getData()));
				if (obj.getCellStyle() != null) {

					cell.setCellStyle(obj.getCellStyle());
				}
				// A width of zero or less keeps the current width; a later row with a positive
				// width for the same column overrides earlier ones.
				if (obj.getColumnWidth() > 0) {
					sheet.setColumnWidth(cellnum - 1, obj.getColumnWidth());
				}

			}
		}

	}

	public XSSFWorkbook getWorkBook() {

		return new XSSFWorkbook();
	}

	/**
	 * Writes the data to a new sheet and returns the workbook content as a stream.
	 * 
	 * @param workbook
	 * @param sheetName
	 * @param data
	 * @return
	 */
	public ByteArrayInputStream writeDataExcelOutPutStream(XSSFWorkbook workbook, String sheetName,
			Map<Integer, List<ExcelWriterDto>> data) {

		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			// createSheet throws if a sheet with this name already exists in the workbook; that
			// exception is caught below and null is returned.
			XSSFSheet sheet = workbook.createSheet(sheetName);
			createDataSetForExcel(data, sheet);
			workbook.write(baos);
			// The bytes are copied before close, so the returned stream does not depend on baos.
			ByteArrayInputStream inStream = new ByteArrayInputStream(baos.toByteArray());

			baos.flush();
			return inStream;

		} catch (Exception e) {
			// Any failure is logged at info level and the method returns null, so callers must
			// handle null.
			log.info("Exception in getting file to write: ", e);
		} finally {

			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
					log.info("Exception in closing file: ", e);
				}
			}
		}
		return null;

	}

	/**
	 * Cell style for regular cells with or without border
	 * 
	 * @param workbook
	 * @param includeBorder
	 * @return
	 */
	public CellStyle getBaselineRegularCellStyle(XSSFWorkbook workbook, boolean includeBorder) {

		// Each call creates a new style in the workbook, so reuse the returned style instead of
		// calling this once per cell.
		CellStyle wrapStyle = workbook.createCellStyle();
		wrapStyle.setWrapText(true);
		if (includeBorder) {
			wrapStyle = setBorderStyle(wrapStyle);

		}

		wrapStyle.setAlignment(HorizontalAlignment.LEFT);
		return wrapStyle;
	}

	/**
	 * Returning styles for the baseline file header and header columns: Font
	 * size, Font Bold, Font Underlined, Text wrapping, Horizontal Align Left
	 * 
	 * @param workbook
	 * @param includeBorder
	 * @return
	 */
	public CellStyle getBaselineHeaderStyle(XSSFWorkbook workbook, boolean includeBorder) {

		CellStyle headerStyle = workbook.createCellStyle();// Create style
		XSSFFont font = workbook.createFont();// Create font
		font.setFontHeightInPoints((short) 14);// Set font size
		font.setBold(true);// Make font bold
		font.setUnderline(XSSFFont.U_SINGLE);// Set text underlining
		headerStyle.setFont(font);// Set header font
		headerStyle.setWrapText(true);// Set wordwrap
		headerStyle.setAlignment(HorizontalAlignment.LEFT);// Set horizontal alignment
		if (includeBorder) {
			headerStyle = setBorderStyle(headerStyle);
		}
		return headerStyle;

	}

	// Changes the given style in place and returns that same object.
	public CellStyle setBorderStyle(CellStyle headerStyle) {
		headerStyle.setBorderTop(BorderStyle.THIN);
		headerStyle.setBorderRight(BorderStyle.THIN);
		headerStyle.setBorderBottom(BorderStyle.THIN);
		headerStyle.setBorderLeft(BorderStyle.THIN);
		return headerStyle;
	}

}
