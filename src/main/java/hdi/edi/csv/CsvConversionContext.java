package hdi.edi.csv;

import hdi.edi.cli.OutputFormat;
import hdi.edi.parser.TransactionType;

import java.io.File;
import java.io.Writer;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One CSV or Excel output: the file, or else the writer, and the lists and schema asked for.
 */
@RequiredArgsConstructor
@Accessors(fluent = true)
public class CsvConversionContext {
    private final File outFile;
    private final Writer writer;
    private final List<String> listNames;
    private final String schemaName;
    @Getter
    private CsvConverter converter;

    public CsvConverter initConverter(SchemaHolder schemaHolder, OutputFormat outputFormat, TransactionType transactionType) {
        // One CSV output is one table; Excel writes a sheet for each list.
        Schema schema = schemaHolder.getSchema(schemaName, transactionType, listNames, outputFormat == OutputFormat.CSV);
        OutputMgr outputMgr = outputFormat == OutputFormat.EXCEL ? new ExcelOutputMgr(outFile) : new CsvOutputMgr(outFile, writer);
        converter = new CsvConverter(schema, outputMgr);
        return converter;
    }
}
