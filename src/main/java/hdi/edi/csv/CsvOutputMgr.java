/*
 * Prints each row as one record in the library's default CSV format and ignores the list name, so
 * rows of every list go to the same output.
 */
package hdi.edi.csv;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;

// Writes the rows of one list to the writer, or else to the file
public class CsvOutputMgr implements OutputMgr {

    private final CSVPrinter printer;

    @SneakyThrows
    public CsvOutputMgr(File outFile, Writer writer) {
        // A given writer takes precedence; only when it is null is the file opened, with any
        // missing parent directories created, and written as UTF-8.
        printer = new CSVPrinter(writer != null ? writer : new OutputStreamWriter(FileUtils.openOutputStream(outFile), StandardCharsets.UTF_8), CSVFormat.DEFAULT);
    }

    @Override
    @SneakyThrows
    public void writeRow(String listName, List<String> values) {
        printer.printRecord(values);
    }

    @Override
    @SneakyThrows
    public void close() {
        // Passing true flushes buffered records before the printer closes.
        printer.close(true);
    }
}
