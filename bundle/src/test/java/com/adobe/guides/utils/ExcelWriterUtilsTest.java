package com.adobe.guides.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.guides.dto.ExcelWriterDto;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** Rows written to a sheet with their cell types kept, the header row frozen. */
class ExcelWriterUtilsTest {

    private static ExcelWriterDto cell(Object data, int width) {
        ExcelWriterDto dto = new ExcelWriterDto();
        dto.setData(data);
        dto.setColumnWidth(width);
        return dto;
    }

    @Test
    void rowsKeepTheirTypesAndTheHeaderIsFrozen() throws Exception {
        ExcelWriterUtils utils = new ExcelWriterUtils();
        Map<Integer, List<ExcelWriterDto>> data = new LinkedHashMap<>();
        data.put(0, List.of(cell("Topic", 20), cell("Count", 0), cell("Done", 0)));
        data.put(1, List.of(cell("a.dita", 0), cell(3, 0), cell(true, 0)));
        data.put(2, List.of(cell(null, 0), cell(2.5, 0), cell(false, 0)));
        try (InputStream in = utils.writeToExcel(utils.createWorkbook(), "Report", data);
                XSSFWorkbook read = new XSSFWorkbook(in)) {
            XSSFSheet sheet = read.getSheet("Report");
            assertEquals("a.dita", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(3.0, sheet.getRow(1).getCell(1).getNumericCellValue());
            assertEquals(CellType.BOOLEAN, sheet.getRow(1).getCell(2).getCellType());
            assertEquals("null", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(20 * 256, sheet.getColumnWidth(0));
            assertEquals(1, sheet.getPaneInformation().getHorizontalSplitPosition());
        }
    }
}
