/*
 * Runs the EDI converter end to end and checks its text output. Inputs are either the sample files
 * or small segment lists written into the JUnit temporary directory by TestData.edi. Outputs go to
 * standard output, a single file, one file per input or a StringWriter, and parse problems become
 * error entries, log lines or exceptions. assertContains reads every " in the output as ', so the
 * expected parts are written with '. Tests that redirect System.out or System.err restore the
 * original stream in a finally block.
 */
package hdi.edi.cli;

import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static hdi.edi.cli.TestData.assertContains;
import static hdi.edi.cli.TestData.convert;
import static hdi.edi.cli.TestData.edi;
import static hdi.edi.cli.TestData.read;
import static hdi.edi.cli.TestData.sample;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EdiFileConverterTest {

    /**
     * JUnit gives each test a fresh directory, so fixed names such as out.json or test.837 never
     * meet output from another test.
     */
    @TempDir
    Path tmp;

    @Test
    void mainPrintsPaymentsAsJson() {
        // Keeps the real stdout so the finally block can put it back; without that, later tests
        // would print into this buffer.
        PrintStream stdout = System.out;
        var out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            // The result appears only in the captured buffer, which is read after stdout is
            // restored.
            Main.main(new String[]{"json", sample("payments.835").getPath()});
        } finally {
            System.setOut(stdout);
        }
        // the CAS before any SVC belongs to the payment
        assertContains(out.toString(UTF_8), "[{'transactionControlNumber':'1001','patientControlNumber':'PCN1001','chargeAmount':150.00,",
                "'2026-11-15','adjustments':[{'groupCode':'CO','reasonCode':'45','amount':10.00},{'groupCode':'PR'", "'2026-12-05','payeeName'",
                "'adjustments':[{'groupCode':'CO','reasonCode':'45','amount':50.00}]}]");
    }

    @Test
    void convertToStringGivesTheClaims() {
        assertContains(new EdiFileConverter(OutputFormat.JSON).convertToString(sample("claims.837")),
                "'DOE, JOHN','payerName':'ACME HEALTH','serviceLines':[{'procedureCode':'99213','chargeAmount':100.00,'units':1,",
                "'11','billingProviderName':'SUNRISE CLINIC','billingProviderNpi':'1234567893','subscriberId':'MEM001','diagnosisCodes':['J209','R05']}");
    }

    @Test
    void patternsCollectTheMatchingFilesIntoOneOutput() throws Exception {
        // copyFile creates the missing in and in/sub directories; the 837 sits one level down so
        // that only a recursive search reaches it.
        FileUtils.copyFile(sample("payments.835"), tmp.resolve("in/payments.835").toFile());
        FileUtils.copyFile(sample("claims.837"), tmp.resolve("in/sub/claims.837").toFile());
        File in = tmp.resolve("in").toFile();
        Path out = tmp.resolve("out.json");
        var converter = new EdiFileConverter(OutputFormat.JSON);

        // With the recursive flag true both patterns match, so the one out.json holds the
        // payments, including PAYCLM002, and the 837 claim ending in Z0000.
        converter.convertFiles(in, "*.835,*.837", true, out.toFile(), null);
        assertContains(read(out), "'PAYCLM002'", "'diagnosisCodes':['Z0000']}]");
        // Without recursion in/sub is skipped, so out.json is rewritten from payments.835 alone
        // and ends with its last payment.
        converter.convertFiles(in, "*.835,*.837", false, out.toFile(), null);
        assertContains(read(out), "'adjustments':[{'groupCode':'CO','reasonCode':'45','amount':50.00}]}]");
        // A wildcard in the input's own name, with null patterns, still selects files: here
        // claims.837 in in/sub.
        converter.convertFiles(new File(in, "sub/*.837"), null, false, out.toFile(), null);
        assertContains(read(out), "[{'transactionControlNumber':'0001'", "'diagnosisCodes':['Z0000']}]");
    }

    @Test
    void directoryOutputGivesOneFilePerInput() {
        // An existing directory as output gives one file per input, named after it with the
        // format's extension, e.g. claims.837 becomes claims.jsonl; *.83? matches both .835 and
        // .837.
        new EdiFileConverter(OutputFormat.JSONL).convertFiles(sample(""), "*.83?", false, tmp.toFile(), null);
        // JSONL puts one object per line, so each claim ends in a newline.
        assertContains(read(tmp.resolve("claims.jsonl")), "{'transactionControlNumber':'0001',", "'R05']}\n{", "'Z0000']}\n");
        // payments.835 holds two payments, hence two lines.
        assertEquals(2, read(tmp.resolve("payments.jsonl")).lines().count());

        // isFormatJson(true) pretty-prints: a top-level array, two-space indents and ' : ' between
        // names and values.
        new EdiFileConverter(OutputFormat.JSON).isFormatJson(true).convertFiles(sample("claims.837"), null, false, tmp.toFile(), null);
        assertContains(read(tmp.resolve("claims.json")), "[ {\n  'transactionControlNumber' : '0001',\n");
    }

    @Test
    void splitModeAndChunkSizesGiveTheSameItems() throws Exception {
        File both = tmp.resolve("both.edi").toFile();
        // Joining the two samples gives one file with an 837 interchange followed by an 835 one.
        FileUtils.write(both, read(sample("claims.837").toPath()) + read(sample("payments.835").toPath()), UTF_8);
        String whole = new EdiFileConverter(OutputFormat.JSON).convertToString(both);
        assertContains(whole, "PCN1002", "PAYCLM002");
        // A chunk size of 1, with or without split mode, must give exactly the same text as the
        // default conversion.
        assertEquals(whole, new EdiFileConverter(OutputFormat.JSON, 1).convertToString(both));
        assertEquals(whole, new EdiFileConverter(OutputFormat.JSON, 1).isSplitMode(true).convertToString(both));
    }

    @Test
    void chunksEndWhenEnoughUnitsAreComplete() {
        try (EdiParser parser = new EdiParser(sample("claims.837")).isSplitMode(true)) {
            // In split mode parse(1) returns after one claim, and the parser is not yet done with
            // the file.
            assertEquals(1, parser.parse(1).claims().size());
            assertFalse(parser.parse(1).isDone());
        }
        try (EdiParser parser = new EdiParser(sample("claims.837"))) {
            // Without split mode the same call returns both claims of claims.837.
            assertEquals(2, parser.parse(1).claims().size());
        }
    }

    @Test
    void delimitersComeFromTheIsaAndLineBreaksAreIgnored() throws Exception {
        // elements |, components >, segments end with a line break
        File file = tmp.resolve("test.837").toFile();
        // Swapping * for | and the ':~' ending for '>' plus a newline turns the shared ISA into
        // one declaring these delimiters; the blank line and the CRLF after CLM must be skipped.
        FileUtils.write(file, TestData.ISA.replace('*', '|').replace(":~", ">\n")
                + "ST|837|1\nNM1|QC|1|ROE|JANE\n\nCLM|P1|10\r\nSV2|0450|HC>A1|5|UN|2\nDTP|472|RD8|20260101-20260105\nSE|6|1\n", UTF_8);
        // HC>A1 yields procedure code A1, and the RD8 range keeps only its start date as
        // serviceDate.
        assertContains(new EdiFileConverter(OutputFormat.JSON).isSerializeParsingIssues(true).convertToString(file),
                "'patientName':'ROE, JANE','serviceLines':[{'procedureCode':'A1','chargeAmount':5,'units':2,'serviceDate':'2026-01-01','adjustments':[]}],'diagnosisCodes':[]}]");
    }

    @Test
    void parsingIssuesBecomeErrorEntries() {
        File file = edi(tmp, "ST*999*1", "AK1*HC*1", "SE*3*1", "ST*837*2", "CLM*P1*abc", "SV1*HC:99213*10*UN*1", "DTP*472*D8*2026XX01", "SE*9*2");
        // Segment numbers count the ISA as 1, so CLM is 6 and the last SE is 9; SE01 says 9 while
        // ST through SE are 5 segments, and transaction 2's claim still comes out ahead of the
        // error entries.
        assertContains(new EdiFileConverter(OutputFormat.JSON).isSerializeParsingIssues(true).convertToString(file),
                "[{'transactionControlNumber':'2','patientControlNumber':'P1','serviceLines':[{'procedureCode':'99213'",
                "{'error':'Unsupported transaction type '999', skipped','segmentNumber':2,", "{'error':'Invalid amount 'abc'','segmentNumber':6,",
                "{'error':'Invalid date '2026XX01'','segmentNumber':8,", "'SE01 '9' does not match the transaction's 5 segments','segmentNumber':9,");
    }

    @Test
    void failuresAreWrittenAsEntriesBeforeTheyAreThrown() throws Exception {
        File file = edi(tmp, "ST*837*0001", "CLM*P1*abc", "SE*9*0001");
        var out = new StringWriter();
        // With a limit of one issue the invalid amount makes the conversion throw instead of only
        // recording it.
        var converter = new EdiFileConverter(OutputFormat.JSON).maxNumberOfIssues(1);
        assertThrows(EdiParserException.class, () -> converter.convertFiles(file, null, false, null, new NameAndWriter("test", out)));
        // Although the conversion failed, the writer already holds a closed JSON array ending with
        // the SE entry.
        assertContains(out.toString(), "[{'error':'Invalid amount 'abc'',", "'segment':'SE*9*0001'}]");

        File text = tmp.resolve("notes.txt").toFile();
        FileUtils.write(text, "not EDI", UTF_8);
        var textOut = new StringWriter();
        assertThrows(EdiParserException.class, () -> converter.convertFiles(text, null, false, null, new NameAndWriter("test", textOut)));
        // A file that is not EDI gives a single entry with just the message and the file name.
        assertEquals("[{\"error\":\"File notes.txt is not an X12 EDI file\",\"fileName\":\"notes.txt\"}]", textOut.toString());
    }

    @Test
    void codeResolverFillsProcedureDescriptions() {
        // The resolver receives each procedure code, and its result becomes procedureDescription.
        String json = new EdiFileConverter(OutputFormat.JSON).codeResolver(code -> "Procedure " + code).convertToString(sample("claims.837"));
        assertContains(json, "{'procedureCode':'87880','procedureDescription':'Procedure 87880',");
    }

    @Test
    void quietModeLogsToTheFileOnly() {
        // The log file in the working directory keeps earlier runs, so only the text after its
        // starting length is checked.
        File log = new File("converter.log");
        long logStart = log.length();
        edi(tmp, "ST*837*0001", "CLM*P1*abc", "SE*3*0001");
        PrintStream stderr = System.err;
        var err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err));
        try {
            // With progress off nothing reaches stderr, while the issue and the summary still go
            // to converter.log, prefixed with the file name.
            new EdiFileConverter(OutputFormat.JSON).isShowProgress(false).convertFiles(tmp.toFile(), null, false, tmp.resolve("out.json").toFile(), null);
        } finally {
            System.setErr(stderr);
        }
        assertEquals("", err.toString(UTF_8));
        assertContains(read(log.toPath()).substring((int) logStart), "test.837: Segment 3 'CLM*P1*abc': Invalid amount 'abc'",
                "Converted 1 transaction(s) 1 claim(s) from test.837");
    }

    @Test
    void wrongInputsAreCliExceptions() {
        var converter = new EdiFileConverter(OutputFormat.JSON);
        // Each wrong input fails with CliException: a missing file, patterns given for a plain
        // file, and a directory where nothing matches.
        assertContains(assertThrows(CliException.class, () -> converter.convertFiles(new File("x.837"), null, false, null, null)).getMessage(),
                "x.837 does not exist");
        assertContains(assertThrows(CliException.class, () -> converter.convertFiles(sample("claims.837"), "*", false, null, null)).getMessage(),
                "You must provide directory");
        assertContains(assertThrows(CliException.class, () -> converter.convertFiles(tmp.toFile(), "*.835", false, null, null)).getMessage(),
                "Did not file any files matching '*.835'");
    }
}
