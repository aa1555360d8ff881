/*
 * Keeps rows in a streaming workbook and writes nothing to disk until close saves the whole
 * workbook. A sheet is created the first time its list name is seen, and each row is appended
 * after that sheet's existing rows. An output file is required, so a null file fails at
 * construction with a CliException.
 */
package hdi.edi.csv;

import hdi.edi.cli.CliException;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

// A sheet for each list, saved to the file on close
public class ExcelOutputMgr implements OutputMgr {

    private final File outFile;
    private final SXSSFWorkbook workbook = new SXSSFWorkbook();

    public ExcelOutputMgr(File outFile) {
        if (outFile == null) {
            throw new CliException("Excel output needs an output file");
        }
        this.outFile = outFile;
    }

    @Override
    public void writeRow(String listName, List<String> values) {
        Sheet sheet = workbook.getSheet(listName) != null ? workbook.getSheet(listName) : workbook.createSheet(listName);
        // The new row's index is the number of rows the sheet already has, so the header row the
        // converter writes first lands at 0 and the first data row at 1.
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < values.size(); i++) {
            // Every cell is stored as text.
            row.createCell(i).setCellValue(values.get(i));
        }
    }

    @Override
    @SneakyThrows
    public void close() {
        // Listing the workbook as a resource closes it after writing, even when the write fails.
        try (workbook; OutputStream out = FileUtils.openOutputStream(outFile)) {
            workbook.write(out);
        }
    }
}
