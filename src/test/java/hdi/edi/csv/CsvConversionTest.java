/*
 * Checks the CSV and Excel outputs: which rows and columns a conversion schema's named lists
 * produce, and the messages for an unknown list, schema or schema file. Most tests convert a
 * sample with TestData.convert and compare text; others write files into the temporary directory
 * and read them back, using POI for the workbook. Errors are checked through message, which
 * expects the conversion to throw CliException.
 */
package hdi.edi.csv;

import hdi.edi.cli.CliException;
import hdi.edi.cli.EdiFileConverter;
import hdi.edi.cli.OutputFormat;
import hdi.edi.parser.TransactionType;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static hdi.edi.cli.TestData.convert;
import static hdi.edi.cli.TestData.edi;
import static hdi.edi.cli.TestData.read;
import static hdi.edi.cli.TestData.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsvConversionTest {

    @TempDir
    Path tmp;

    /**
     * Returns the message of the CliException that the conversion throws; the test fails if it
     * throws nothing or something else.
     */
    private String message(EdiFileConverter converter, String sampleName) {
        return assertThrows(CliException.class, () -> convert(converter, sample(sampleName))).getMessage();
    }

    @Test
    void csvHasAHeaderAndARowPerPayment() {
        // The output path has no extension and its out directory does not exist yet; the result is
        // then read from out/payments.csv.
        new EdiFileConverter(OutputFormat.CSV).convertFiles(sample("payments.835"), null, false, tmp.resolve("out/payments").toFile(), null);
        // Rows end in CRLF, and a value containing a comma, DOE, JOHN, is quoted.
        assertTrue(read(tmp.resolve("out/payments.csv")).matches("patientControlNumber,claimStatusCode,.*\r\n"
                + "PCN1001,1,150.00,100.00,20.00,PAYCLM001,\"DOE, JOHN\",ACME HEALTH,SUNRISE CLINIC,CHK12345,2026-12-05\r\nPCN1002,.*\r\n"));
    }

    @Test
    void listNamesPickTheRows() {
        // claimLines gives one row per service line, repeating the claim's PCN1001 on each.
        String csv = convert(new EdiFileConverter(OutputFormat.CSV).csvListNames(List.of("claimLines")), sample("claims.837"));
        assertTrue(csv.matches("patientControlNumber,procedureCode,.*\r\nPCN1001,99213,.*\r\nPCN1001,87880,50.00,1,2026-11-15\r\nPCN1002,.*\r\n"), csv);

        assertEquals("List 'nope' not found in schema 'default' for transaction type 837",
                message(new EdiFileConverter(OutputFormat.CSV).csvListNames(List.of("nope")), "claims.837"));
        assertEquals("Schema 'nope' not found in csv-schemas.json", message(new EdiFileConverter(OutputFormat.CSV).csvConversionSchemaName("nope"), "claims.837"));
    }

    @Test
    void anotherSchemaFileAndName() throws Exception {
        File schemas = tmp.resolve("schemas.json").toFile();
        // Replacing ' with " makes valid JSON: schema 'first' is empty, and 'short' has an 835
        // list 'paid' mapping columns pcn and paid to paths in each payment.
        FileUtils.write(schemas, "{'first': {}, 'short': {'835': {'paid': {'pcn': '/patientControlNumber', 'paid': '/paidAmount'}}}}".replace('\'', '"'), "UTF-8");
        var converter = new EdiFileConverter(OutputFormat.CSV).csvConversionSchemaFileName(schemas.getPath()).csvConversionSchemaName("short");
        // Only that list's two columns appear, one row per payment.
        assertEquals("pcn,paid\r\nPCN1001,100.00\r\nPCN1002,30.00\r\n", convert(converter, sample("payments.835")));
        // The same schema has no 837 entry, so claims.837 is rejected.
        assertEquals("Schema 'short' has no lists for transaction type 837", message(converter, "claims.837"));
        assertTrue(message(new EdiFileConverter(OutputFormat.CSV).csvConversionSchemaFileName("missing.json"), "claims.837").endsWith("missing.json does not exist"));
    }

    @Test
    void excelHasASheetPerList() throws Exception {
        File out = tmp.resolve("claims.xlsx").toFile();
        new EdiFileConverter(OutputFormat.EXCEL).convertFiles(sample("claims.837"), null, false, out, null);
        try (var workbook = new XSSFWorkbook(out)) {
            assertEquals("claims", workbook.getSheetName(0));
            // Row 0 of claimLines is the header, so cell 1 there is the column name, while row 3
            // holds a procedure code.
            assertEquals("procedureCode 99395", workbook.getSheet("claimLines").getRow(0).getCell(1).getStringCellValue() + " "
                    + workbook.getSheet("claimLines").getRow(3).getCell(1).getStringCellValue());
        }
        // convert supplies only a writer, not a file, so Excel output is refused.
        assertEquals("Excel output needs an output file", message(new EdiFileConverter(OutputFormat.EXCEL), "claims.837"));
    }

    @Test
    void directoryOutputGivesOneFilePerInputAndOneOutputOneType() {
        // With a directory as output each input gets its own CSV, equal to converting that file
        // alone.
        new EdiFileConverter(OutputFormat.CSV).convertFiles(sample(""), "*.83?", false, tmp.toFile(), null);
        assertEquals(convert(new EdiFileConverter(OutputFormat.CSV), sample("payments.835")), read(tmp.resolve("payments.csv")));
        String claims = read(tmp.resolve("claims.csv"));
        assertTrue(claims.startsWith("patientControlNumber,chargeAmount,facilityCode,"));

        // All inputs go into one file, yet all.csv equals claims.csv, so the payment rows are not
        // in it.
        new EdiFileConverter(OutputFormat.CSV).convertFiles(sample(""), "*.83?", false, tmp.resolve("all.csv").toFile(), null);
        assertEquals(claims, read(tmp.resolve("all.csv")));
    }

    @Test
    void transactionFilterSkipsOtherFiles() {
        // Filtering on PAYMENT leaves only payments.835, so all.csv matches that file's own
        // conversion.
        new EdiFileConverter(OutputFormat.CSV).transactionTypeFilter(TransactionType.PAYMENT).convertFiles(sample(""), "*.83?", false, tmp.resolve("all.csv").toFile(), null);
        assertEquals(convert(new EdiFileConverter(OutputFormat.CSV), sample("payments.835")), read(tmp.resolve("all.csv")));
    }

    @Test
    void parsingIssuesBecomeRowsOfTheFirstList() {
        var converter = new EdiFileConverter(OutputFormat.CSV).isSerializeParsingIssues(true);
        String csv = convert(converter, edi(tmp, "ST*837*0001", "CLM*P1*abc", "SE*3*0001"));
        // The claim whose amount failed still gets a row with only P1 filled, followed by a row
        // holding the issue text.
        assertTrue(csv.endsWith("\r\nP1,,,,,,,,,\r\nSegment 3 'CLM*P1*abc': Invalid amount 'abc'\r\n"), csv);
    }

    @Test
    void splitModeAndChunkSizesGiveTheSameRows() {
        List<String> claimLines = List.of("claimLines");
        String rows = convert(new EdiFileConverter(OutputFormat.CSV).csvListNames(claimLines), sample("claims.837"));
        // Chunk size 1 in split mode must give the same claimLines rows as the default.
        assertEquals(rows, convert(new EdiFileConverter(OutputFormat.CSV, 1).isSplitMode(true).csvListNames(claimLines), sample("claims.837")));
    }
}
