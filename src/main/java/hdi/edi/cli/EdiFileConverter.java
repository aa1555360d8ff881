/*
 * Converts EDI files into a JSON array, JSON lines, CSV or Excel output, parsing each file in
 * chunks and writing each chunk before the next is parsed. convertFiles turns the input path and
 * patterns into a list of files and then hands them to convertFilesToCsv or convertFilesToJson
 * according to the output format. Each of those methods writes either one shared output or one
 * output per file inside an existing directory. A ClaimPaymentContainer carries the items of the
 * current chunk between parsing and writing, and its counts feed the progress and per-file log
 * lines. Options are set through fluent setters before a conversion call, and conversion calls
 * mutate chunkSize, cliLogger and conversionContext.
 */
package hdi.edi.cli;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.csv.CsvConversionContext;
import hdi.edi.csv.CsvConverter;
import hdi.edi.csv.SchemaHolder;
import hdi.edi.fileinfo.FileCollector;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.LegacyEdiParser;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.ParsingIssue;
import hdi.edi.parser.TransactionType;
import hdi.model.ClaimOrPayment;
import hdi.model.ClaimPaymentContainer;
import hdi.model.ErrorInfo;
import hdi.util.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts EDI files to JSON, JSONL, CSV or Excel output.
 */
@Slf4j
@Accessors(fluent = true)
public class EdiFileConverter {

    /**
     * Shared static mapper configured for compact output. It does not fail on empty beans, does
     * not flush after each value and does not close the target it writes to. JavaTimeModule is
     * registered with WRITE_DATES_AS_TIMESTAMPS disabled, so java.time values are not written as
     * numeric timestamps, and null fields are left out.
     */
    public static final ObjectMapper JSON_SERIALIZER = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.INDENT_OUTPUT, false)
            .configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, false)
            .configure(SerializationFeature.CLOSE_CLOSEABLE, false)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .registerModule(new JavaTimeModule());

    /**
     * Used by setDefaultChunkSizeIfNeeded when chunkSize is 0 and split mode is off.
     */
    public static final int DEFAULT_CHUNK_SIZE_TRAN = 5; // transactions
    /**
     * Used by setDefaultChunkSizeIfNeeded when chunkSize is 0 and split mode is on.
     */
    public static final int DEFAULT_CHUNK_SIZE_SPLIT = 200; // claims or payments

    // INPUT AND OUTPUT
    @Setter
    private int chunkSize = 0;
    /**
     * Chooses the CSV/Excel path or the JSON path, supplies the output file extension and, when it
     * is JSONL, switches the serializer to line mode.
     */
    private final OutputFormat outputFormat;
    /**
     * Passed to every EdiParser. It also picks the default chunk size and decides whether
     * transaction counts or claim counts drive progress logging.
     */
    @Setter
    private boolean isSplitMode;
    /**
     * Passed as the third argument to every JsonObjectSerializer this class creates.
     */
    @Setter
    private boolean isFormatJson = false;
    /**
     * When false, convertFiles swaps cliLogger for the logger named "CliFileOnlyLogger".
     */
    @Setter
    private boolean isShowProgress = true;
    /**
     * When true, the parsing issues of each chunk are written out: as ErrorInfo objects in JSON,
     * or as one-column rows in the first output list in CSV.
     */
    @Setter
    private boolean isSerializeParsingIssues = false;
    /**
     * Forwarded to every EdiParser created by this class.
     */
    @Setter
    private int maxNumberOfIssues = 50;

    /**
     * Loaded on the first CSV conversion if none was set, and kept for later calls.
     */
    @Setter
    private SchemaHolder schemaHolder;
    /**
     * When set, the CSV schemas are loaded from this file instead of through the no-argument
     * SchemaHolder.loadSchemas.
     */
    @Setter
    private String csvConversionSchemaFileName;
    @Setter
    private String csvConversionSchemaName;
    /**
     * Defaults to an empty list and is passed to every CsvConversionContext.
     */
    @Setter
    private List<String> csvListNames = List.of();
    /**
     * Given only to parsers built by createEdiParser, which the JSON path uses; the CSV path
     * builds its parser without it.
     */
    @Setter
    private CodeEntityResolver codeResolver;

    // INTERNAL
    private Logger cliLogger = LoggerFactory.getLogger(EdiFileConverter.class);
    /**
     * Replaced for each CSV output; the getter exposes the context of the most recent one.
     */
    @Getter
    private CsvConversionContext conversionContext;

    /**
     * Applies to CSV conversion only; it is checked against the transaction type of each file's
     * first non-empty chunk.
     */
    @Setter
    private TransactionType transactionTypeFilter;

    /**
     * chunkSize stays 0 here and is replaced by a default on the first convertFiles* call.
     */
    public EdiFileConverter(OutputFormat outputFormat) {
        this.outputFormat = outputFormat;
    }

    /**
     * A chunkSize of 0 still means the default will be chosen later.
     */
    public EdiFileConverter(OutputFormat outputFormat, int chunkSize) {
        this.outputFormat = outputFormat;
        this.chunkSize = chunkSize;
    }

    /**
     * Always produces JSON, as a JSONL stream or an array depending on outputFormat, even when a
     * CSV or Excel format was given. chunkSize is used as it currently stands, because only the
     * convertFiles* methods apply the default.
     */
    public String convertToString(File ediFile) {
        var writer = new StringWriter();

        convertFileToJson(ediFile, writer);

        return writer.toString();
    }

    /**
     * Converts all the files matching the provided path and patterns to one or more outputs. <BR>
     * Patterns may be inferred from the input path (e.g. <code>/path/to/files/*.835</code>)
     * or passed in the <code>patterns</code> parameter. A directory without patterns is scanned for all files.
     *
     * @param ediFileOrDir  source file or directory
     * @param patterns      Patterns (e.g. *a8*35*,*a8*36*)
     * @param isRecursive   Scan recursively subdirectories
     * @param outFileOrDir  Path to the output: existing directory for one output per file, or one output file
     * @param nameAndWriter Optional Name and Writer of the output
     */
    public void convertFiles(File ediFileOrDir, String patterns, boolean isRecursive, File outFileOrDir, NameAndWriter nameAndWriter) {
        // Fixes the chunk size before any parsing. Once it is non-zero it is kept, so isSplitMode
        // must be set before the first conversion to affect the default.
        setDefaultChunkSizeIfNeeded();

        FilesUtils.DirAndPatterns dirAndPatterns = FilesUtils.inferPatternsFromInputFileOrDir(ediFileOrDir);
        if (dirAndPatterns != null) {
            ediFileOrDir = dirAndPatterns.dir();
            patterns = dirAndPatterns.patterns();
        }

        // Runs after inference so that the real directory is checked rather than the wildcard
        // path.
        if (!ediFileOrDir.exists()) {
            throw new CliException("File or directory %s does not exist", ediFileOrDir.getAbsolutePath());
        }

        // A bare directory with no patterns is scanned for every file, e.g. "/data" becomes
        // "/data" with the pattern "*".
        if (StringUtils.isBlank(patterns) && ediFileOrDir.isDirectory()) {
            patterns = "*";
        }

        // Assigning the static LegacyEdiParser.parsingIssuesLogger changes it for every
        // LegacyEdiParser, not just for this converter.
        if (!isShowProgress) {
            cliLogger = LoggerFactory.getLogger("CliFileOnlyLogger");
            LegacyEdiParser.parsingIssuesLogger = cliLogger;
        }

        Collection<File> files;
        // Patterns are only valid with a directory; a plain file given together with explicit
        // patterns is rejected.
        if (StringUtils.isNotBlank(patterns)) {
            if (!ediFileOrDir.isDirectory()) {
                throw new CliException("You must provide directory when specifying patterns. You provided path to the file: %s", ediFileOrDir.getAbsolutePath());
            }

            cliLogger.info("Scanning '{}' for files matching '{}'", ediFileOrDir.getPath(), patterns);
            files = FileCollector.scanFiles(ediFileOrDir.getAbsolutePath(), patterns, isRecursive);
            // A scan that matches nothing is treated as an error rather than producing an empty
            // output.
            if (files.isEmpty()) {
                throw new CliException("Did not file any files matching '%s' in '%s'", patterns, ediFileOrDir.getAbsolutePath());
            }
        } else {
            // A single file without patterns is converted directly, with no scan.
            files = List.of(ediFileOrDir);
        }

        if (outputFormat.isCsvOrExcel()) {
            convertFilesToCsv(files, outFileOrDir, nameAndWriter);
        } else {
            convertFilesToJson(files, outFileOrDir, nameAndWriter);
        }
    }

    /**
     * Example: with chunkSize 0 and split mode on, chunkSize becomes 200; with split mode off it
     * becomes 5. Any non-zero value is left alone.
     */
    private void setDefaultChunkSizeIfNeeded() {
        if (chunkSize == 0) {
            chunkSize = isSplitMode ? DEFAULT_CHUNK_SIZE_SPLIT : DEFAULT_CHUNK_SIZE_TRAN;
        }
    }

    /**
     * With a single output, all files share one CsvConversionContext and therefore one converter.
     * Otherwise each file gets its own context and output file inside the directory.
     */
    @SneakyThrows
    public void convertFilesToCsv(Collection<File> ediFiles, File outFileOrDir, NameAndWriter nameAndWriter) {
        setDefaultChunkSizeIfNeeded();

        if (schemaHolder == null) {
            if (csvConversionSchemaFileName == null) {
                schemaHolder = SchemaHolder.loadSchemas();
            } else {
                schemaHolder = SchemaHolder.loadSchemas(csvConversionSchemaFileName);
            }
        }

        // A null output means writing to nameAndWriter's writer, so nameAndWriter must not be null
        // in that case.
        if (isSingleOutput(outFileOrDir)) {
            if (outFileOrDir == null) {
                conversionContext = new CsvConversionContext(null, nameAndWriter.writer(), csvListNames, csvConversionSchemaName);
            } else {
                // The output here is not an existing directory, so determineOutputFile keeps its
                // name and only appends the extension if there is none. The first input file's
                // name does not affect the result.
                File outFile = determineOutputFile(ediFiles.iterator().next(), outFileOrDir);

                conversionContext = new CsvConversionContext(outFile, null, csvListNames, csvConversionSchemaName);
            }

            performCsvConversion(ediFiles, outFileOrDir, nameAndWriter);
        } else {
            if (!outFileOrDir.isDirectory()) {
                throw new CliException("The output must be an existing directory when converting to %s. You provided: %s", outputFormat, outFileOrDir.getAbsolutePath());
            }

            cliLogger.info("Converting {} file(s) to {} using '{}' schema", ediFiles.size(), outFileOrDir.getPath(), csvConversionSchemaName);

            // A fresh context per file means each output can hold a different transaction type.
            for (File ediFile : ediFiles) {
                File outFile = determineOutputFile(ediFile, outFileOrDir);

                conversionContext = new CsvConversionContext(outFile, null, csvListNames, csvConversionSchemaName);

                // outFile is passed only so that the log message shows the destination.
                performCsvConversion(List.of(ediFile), outFile, null);
            }
        }
    }

    /**
     * One StopWatch covers the whole call, so the time logged for each file is the time elapsed
     * since the call started, not the time spent on that file alone.
     */
    private void performCsvConversion(Collection<File> ediFiles, File outFileOrDir, NameAndWriter nameAndWriter) throws IOException {
        StopWatch sw = StopWatch.createStarted();
        // One container is reused for every file, and its counts are reset before each file.
        ClaimPaymentContainer claimPaymentContainer = new ClaimPaymentContainer();

        try {
            // The destination name for logs is the output path, or the writer's name when writing
            // to a provided writer.
            String convertToMsg = outFileOrDir != null ? outFileOrDir.getPath() : nameAndWriter.name();

            if (ediFiles.size() > 1) { // Otherwise we will print in a different message below
                cliLogger.info("Converting {} file(s) to {} using '{}' schema", ediFiles.size(), convertToMsg, csvConversionSchemaName);
            } else {
                cliLogger.info("Converting {} to {}", ediFiles.iterator().next().getPath(), convertToMsg);
            }

            cliLogger.debug("Conversion schema: {}", schemaHolder.schemaFile().getPath());

            for (File ediFile : ediFiles) {
                if (ediFiles.size() > 1) { // Otherwise the file was already logged above
                    logStartFileProcessing(ediFile);
                }

                // Resets the counts so that the per-file log line covers only this file.
                claimPaymentContainer.clearWithCounts();

                convertFileToCsv(ediFile, conversionContext, claimPaymentContainer);

                logProcessedFile(claimPaymentContainer.counts(), ediFile, sw);
            }
        } finally {
            // The converter is created lazily on the first accepted chunk, so if every file was
            // empty or skipped there is nothing to close. The close runs in finally so that a
            // failure part-way still releases the output.
            if (conversionContext.converter() != null) {
                conversionContext.converter().outputMgr().close();
            }
        }
    }

    /**
     * Parses one file chunk by chunk and feeds each chunk to the context's converter. The
     * transaction-type checks run only on the first non-empty chunk, tracked by chunkI.
     */
    private void convertFileToCsv(File ediFile, CsvConversionContext conversionContext, ClaimPaymentContainer claimPaymentContainer) {
        boolean isDone;
        int chunkI = 0;
        CsvConverter converter = conversionContext.converter();

        // This parser is built without codeResolver, unlike the ones made by createEdiParser.
        try (EdiParser ediParser = new EdiParser(ediFile)
                .isSplitMode(isSplitMode)
                .maxNumberOfIssues(maxNumberOfIssues)) {

            do {
                ClaimPaymentParsingState state = parseChunk(claimPaymentContainer, ediParser, chunkSize);
                isDone = state.isDone();
                // Inside the do-while, continue jumps to the loop condition, so an empty chunk
                // never ends the loop early; the loop stops only when the parser reports it is
                // done.
                if (state.claimPaymentContainer().isEmpty()) {
                    continue;
                }

                if (chunkI == 0) {
                    // Read from the running container, which already includes the chunk just
                    // parsed.
                    TransactionType fileTransactionType = claimPaymentContainer.getClaimOrPaymentTransactionType();

                    if (transactionTypeFilter != null && transactionTypeFilter != fileTransactionType) {
                        cliLogger.info("File {} contains transactions of type {}, skipping because of the transaction filter {}",
                                ediFile.getName(), fileTransactionType.ediCode(), transactionTypeFilter.ediCode());

                        claimPaymentContainer.clearWithCounts();

                        // Returning closes the parser. The skipped file leaves no output, and its
                        // counts are cleared, so its log line reports 0.
                        return;
                    }

                    if (converter == null) {
                        // The first accepted file fixes the schema's transaction type for this
                        // whole context.
                        converter = conversionContext.initConverter(schemaHolder, outputFormat, fileTransactionType);
                    }

                    // Later files in a shared output must match that type. Because this happens on
                    // chunk 0, nothing from the mismatched file has been written yet.
                    if (fileTransactionType != converter.schema().transactionTypeInUse()) {
                        cliLogger.warn("File {} contains transactions of type {}, but previous files contained {}. Skipping this file",
                                ediFile.getName(), fileTransactionType.ediCode(), converter.schema().transactionTypeInUse().ediCode());

                        claimPaymentContainer.clearWithCounts();

                        return;
                    }
                }

                // Converted items are cleared at once, so memory holds at most one chunk.
                convertChunkToCsv(claimPaymentContainer, conversionContext);

                logProcessedChunk(claimPaymentContainer.counts());

                chunkI++;
            } while (!isDone);

            // Converts whatever is still held after parsing ends, but only if a converter was
            // created.
            if (!claimPaymentContainer.isEmpty() && converter != null) { // last chunk
                convertChunkToCsv(claimPaymentContainer, conversionContext);
            }
        }
    }

    /**
     * Uses clear rather than clearWithCounts, and the counts are read afterwards by
     * logProcessedChunk and logProcessedFile.
     */
    private void convertChunkToCsv(ClaimPaymentContainer claimPaymentContainer, CsvConversionContext conversionContext) {
        conversionContext.converter().convert(claimPaymentContainer.getClaimsOrPayments());

        if (isSerializeParsingIssues && claimPaymentContainer.containsParsingIssues()) {
            convertParsingIssuesToCsv(conversionContext, claimPaymentContainer);
        }

        claimPaymentContainer.clear();
    }

    /**
     * Writes each issue as a single-column row into the first list name the schema outputs. If the
     * context, converter or output manager is missing, only a warning is logged, on the class
     * logger rather than cliLogger.
     */
    private void convertParsingIssuesToCsv(CsvConversionContext conversionContext, ClaimPaymentContainer claimPaymentContainer) {
        if (conversionContext != null && conversionContext.converter() != null && conversionContext.converter().outputMgr() != null) {
            String listName = conversionContext.converter().schema().getListNamesForOutput().get(0);
            for (ParsingIssue parsingIssue : claimPaymentContainer.parsingIssues()) {
                conversionContext.converter().outputMgr().writeRow(listName, List.of(parsingIssue.toFormattedStringForCsv()));
            }
        } else {
            log.warn("Conversion context or outputMgr is null, unable to serialize parsing issues to CSV.");
        }
    }

    /**
     * With a single output, every file is written into one array through one serializer. Otherwise
     * each file gets its own output and its own array via convertFileToJson.
     */
    @SneakyThrows
    public void convertFilesToJson(Collection<File> ediFiles, File outFileOrDir, NameAndWriter providedNameAndWriter) {
        setDefaultChunkSizeIfNeeded();

        if (isSingleOutput(outFileOrDir)) {
            // A provided NameAndWriter is returned as is by openOutputForJson, so this try block
            // closes it too.
            try (NameAndWriter nameAndWriter = openOutputForJson(null, outFileOrDir, providedNameAndWriter);
                 JsonObjectSerializer serializer = new JsonObjectSerializer(nameAndWriter.writer(), outputFormat == OutputFormat.JSONL, isFormatJson)) {

                ClaimPaymentContainer claimPaymentContainer = new ClaimPaymentContainer();

                cliLogger.info("Converting {} file(s) to {}", ediFiles.size(), nameAndWriter.name());

                serializer.writeStart(); // start array

                for (File ediFile : ediFiles) {
                    StopWatch sw = StopWatch.createStarted();

                    try (EdiParser ediParser = createEdiParser(ediFile)) {
                        logStartFileProcessing(ediFile);

                        boolean isDone;
                        // Resets the counts at the start of each file. Items from earlier files
                        // were already serialized and cleared.
                        claimPaymentContainer.clearWithCounts();

                        do {
                            ClaimPaymentParsingState state = parseChunkForJson(claimPaymentContainer, ediParser, chunkSize, serializer);
                            isDone = state.isDone();
                        }
                        while (!isDone);

                        // Writes whatever is still held after the final chunk of this file.
                        if (!claimPaymentContainer.isEmpty()) {
                            serialize(claimPaymentContainer, serializer); // remaining items
                        }

                        logProcessedFile(claimPaymentContainer.counts(), ediFile, sw);

                        // Counts are dropped once logged; only items are carried through
                        // serialize.
                        claimPaymentContainer.clearCounts(); // remove only counts
                    }
                }

                serializer.writeEnd(); // end array
            }
        } else {
            for (File ediFile : ediFiles) {
                try (NameAndWriter nameAndWriter = openOutputForJson(ediFile, outFileOrDir, providedNameAndWriter)) {
                    StopWatch sw = StopWatch.createStarted();
                    cliLogger.info("Converting {} to {}", ediFile.getPath(), nameAndWriter.name());

                    ClaimPaymentContainer claimPaymentContainer = convertFileToJson(ediFile, nameAndWriter.writer());
                    logProcessedFile(claimPaymentContainer.counts(), ediFile, sw);
                }
            }
        }
    }

    /**
     * Parses one chunk and serializes it straight away. On a parsing failure it writes the error
     * and then the closing of the array, so the output already produced stays well formed, and
     * then rethrows. Progress is logged only for chunks that are not the last one, because
     * logProcessedFile reports the final totals.
     */
    private ClaimPaymentParsingState parseChunkForJson(ClaimPaymentContainer claimPaymentContainer, EdiParser ediParser, int chunkSize, JsonObjectSerializer serializer) throws IOException {
        ClaimPaymentParsingState state;
        try {
            state = parseChunk(claimPaymentContainer, ediParser, chunkSize);
        } catch (Exception e) {
            serializeException(e, ediParser, serializer);

            serializer.writeEnd();

            throw e;
        }

        if (!state.claimPaymentContainer().isEmpty()) {
            serialize(claimPaymentContainer, serializer);

            if (!state.isDone()) {
                logProcessedChunk(claimPaymentContainer.counts());
            }
        }
        return state;
    }

    /**
     * Writes one file as its own array to the given writer and returns the container so that the
     * caller can log its counts.
     */
    @SneakyThrows
    private ClaimPaymentContainer convertFileToJson(File ediFile, Writer writer) {
        ClaimPaymentContainer claimPaymentContainer = new ClaimPaymentContainer();

        try (EdiParser ediParser = createEdiParser(ediFile);
             JsonObjectSerializer serializer = new JsonObjectSerializer(writer, outputFormat == OutputFormat.JSONL, isFormatJson)) {

            serializer.writeStart(); // start array

            boolean isDone;
            do {
                ClaimPaymentParsingState state = parseChunkForJson(claimPaymentContainer, ediParser, chunkSize, serializer);
                isDone = state.isDone();
            }
            while (!isDone);

            if (!claimPaymentContainer.isEmpty()) {
                serialize(claimPaymentContainer, serializer);
            }

            serializer.writeEnd(); // end array
        }
        return claimPaymentContainer;
    }

    /**
     * Only an existing directory gives one output per file. Null, an existing file, or a path that
     * does not exist all give a single output; for example, a missing "out" becomes the file
     * "out." plus the extension.
     */
    private boolean isSingleOutput(File outFileOrDir) {
        return outFileOrDir == null || !outFileOrDir.isDirectory() || !outFileOrDir.exists();
    }

    /**
     * A provided NameAndWriter takes precedence. Otherwise the output file is derived and any
     * existing content is truncated. ediFile may be null only when outFileOrDir is not a
     * directory, which isSingleOutput guarantees on that path.
     */
    @SneakyThrows
    private NameAndWriter openOutputForJson(File ediFile, File outFileOrDir, NameAndWriter providedNameAndWriter) {
        if (providedNameAndWriter != null) {
            return providedNameAndWriter;
        }

        File outFile = determineOutputFile(ediFile, outFileOrDir);

        // Creates the parent of outFileOrDir, not of outFile. For a directory output that is the
        // directory's own parent.
        File parentDir = outFileOrDir.getParentFile();
        if (parentDir != null) {
            FileUtils.forceMkdir(parentDir);
        }

        Writer writer = Files.newBufferedWriter(outFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        return new NameAndWriter(outFile.getPath(), writer);
    }

    private EdiParser createEdiParser(File ediFile) {
        return new EdiParser(ediFile)
                .isSplitMode(isSplitMode)
                .codeResolver(codeResolver)
                .maxNumberOfIssues(maxNumberOfIssues);
    }

    /**
     * Example with the output directory "out": /data/a.835 maps to out/a plus the format
     * extension. With the output file "result", the extension is appended. A name such as
     * "result.txt" already has an extension and is kept unchanged.
     */
    private File determineOutputFile(File ediFile, File outputFileOrDir) {
        File outFile = outputFileOrDir;

        if (outputFileOrDir.isDirectory()) {
            String outFileName = FilenameUtils.getBaseName(ediFile.getAbsolutePath());
            outFile = new File(outputFileOrDir, outFileName + getExt());
        } else {
            String ext = FilenameUtils.getExtension(outFile.getName());
            if (StringUtils.isBlank(ext)) {
                outFile = new File(outFile.getAbsolutePath() + getExt());
            }
        }

        return outFile;
    }

    private String getExt() {
        return "." + outputFormat.extension();
    }

    /**
     * Parses up to chunkSize units and merges them into the running container. The returned state
     * holds only this chunk's container, so callers can tell whether this chunk produced anything,
     * together with the raw parse results.
     */
    private ClaimPaymentParsingState parseChunk(ClaimPaymentContainer claimPaymentContainer, EdiParser ediParser, int chunkSize) {
        EdiParsingResults ediParsingResults = ediParser.parse(chunkSize);
        ClaimPaymentContainer claimPaymentContainerForChunk = ClaimPaymentContainer.fromParsingResults(ediParsingResults, false);
        claimPaymentContainer.add(claimPaymentContainerForChunk);
        return new ClaimPaymentParsingState(claimPaymentContainerForChunk, ediParsingResults);
    }

    /**
     * Writes claims, then payments, then raw segments, then parsing issues if enabled. It then
     * clears the items and flushes, so each chunk reaches the output before the next chunk is
     * parsed.
     */
    private void serialize(ClaimPaymentContainer claimPaymentContainer, JsonObjectSerializer serializer) throws IOException {
        serializeArray(claimPaymentContainer.claims(), serializer);
        serializeArray(claimPaymentContainer.payments(), serializer);

        if (claimPaymentContainer.segments() != null) {
            for (JsonNode jsonNode : claimPaymentContainer.segments()) {
                serializer.serialize(jsonNode);
            }
        }

        if (isSerializeParsingIssues && claimPaymentContainer.parsingIssues() != null) {
            serializeParsingIssues(serializer, claimPaymentContainer.parsingIssues());
        }

        claimPaymentContainer.clear();

        serializer.flush();
    }

    /**
     * A null collection writes nothing.
     */
    private void serializeArray(Collection<? extends ClaimOrPayment> claimOrPayments, JsonObjectSerializer serializer) throws IOException {
        if (claimOrPayments != null) {
            for (ClaimOrPayment cp : claimOrPayments) {
                serializer.serialize(cp);
            }
        }
    }

    /**
     * A parser exception that carries issues is written as those issues. Any other exception
     * becomes one ErrorInfo tagged with the parser's file name when fileInfo is available.
     */
    private void serializeException(Exception exception, EdiParser ediParser, JsonObjectSerializer serializer) throws IOException {
        FileInfo fileInfo = ediParser != null ? ediParser.fileInfo() : null;

        if (exception instanceof EdiParserException parserException && parserException.hasIssues()) {
            serializeParsingIssues(serializer, parserException.issues());
        } else {
            serializeErrorInfo(new ErrorInfo(exception), serializer, fileInfo);
        }
    }

    /**
     * The file name is not set on these entries, since fileInfo is passed as null.
     */
    private void serializeParsingIssues(JsonObjectSerializer serializer, List<ParsingIssue> parsingIssues) throws IOException {
        for (ParsingIssue parsingIssue : parsingIssues) {
            ErrorInfo errorInfo = parsingIssue.toErrorInfo();
            serializeErrorInfo(errorInfo, serializer, null);
        }
    }

    private void serializeErrorInfo(ErrorInfo errorInfo, JsonObjectSerializer serializer, FileInfo fileInfo) throws IOException {
        if (fileInfo != null) {
            errorInfo.fileName(fileInfo.name());
        }

        serializer.serialize(errorInfo);
    }

    /**
     * Logs the running totals for the file, but only when the count that matters is positive:
     * transactions when split mode is off, claims when it is on, or payments in either mode.
     */
    private void logProcessedChunk(ClaimPaymentContainer.Counts totalCounts) {
        if ((!isSplitMode && totalCounts.tranCount() > 0) || (isSplitMode && totalCounts.claimCount() > 0) || totalCounts.paymentCount() > 0) {
            cliLogger.info(createLogMessage(totalCounts) + " ...");
        }
    }

    private void logStartFileProcessing(File ediFile) {
        cliLogger.info("Converting {}", ediFile.getPath());
    }

    /**
     * The StopWatch fills the "{}" placeholder with its elapsed-time string, e.g. "Converted 3
     * transaction(s) 120 claim(s) from a.835 in" followed by the elapsed time.
     */
    private void logProcessedFile(ClaimPaymentContainer.Counts totalCounts, File ediFile, StopWatch sw) {
        String msg = createLogMessage(totalCounts);

        if (ediFile != null) {
            msg += " from " + ediFile.getName();
        }

        msg += " in {}";

        cliLogger.info(msg, sw);
    }

    /**
     * When split mode is off, the transaction count is always shown, even if it is 0. Claims and
     * payments appear only when positive. In split mode with no claims and no payments the result
     * is "Converted 0 items".
     */
    private String createLogMessage(ClaimPaymentContainer.Counts totalCounts) {
        String countMsg = "";
        if (!isSplitMode) {
            countMsg += String.format(" %d transaction(s)", totalCounts.tranCount());
        }
        if (totalCounts.claimCount() > 0) {
            countMsg += String.format(" %d claim(s)", totalCounts.claimCount());
        }
        if (totalCounts.paymentCount() > 0) {
            countMsg += String.format(" %d payment(s)", totalCounts.paymentCount());
        }

        if (StringUtils.isBlank(countMsg)) {
            countMsg = " 0 items";
        }

        return "Converted" + countMsg;
    }

}
