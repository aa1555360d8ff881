/*
 * Reads the format, the input path and an optional output path from the command line and runs the
 * converter on them. A CliException becomes a message on standard error and exit code 1.
 */
package hdi.edi.cli;

import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.EnumUtils;

/**
 * Converts with the defaults; without an output argument the result goes to standard output.
 */
public class Main {

    public static void main(String[] args) {
        // Exactly two or three arguments are accepted, and the format name ignores case, e.g.
        // 'JSONL'. Any other count or name leaves format null and exits with code 2.
        OutputFormat format = args.length == 2 || args.length == 3 ? EnumUtils.getEnumIgnoreCase(OutputFormat.class, args[0]) : null;
        if (format == null) {
            System.err.println("Usage: java -jar edi-converter.jar <json|jsonl|csv|excel> <input file, directory or pattern such as dir/*.835> [output file or existing directory]");
            System.exit(2);
        }

        File outFileOrDir = args.length == 3 ? new File(args[2]) : null;
        // Standard output is wrapped, as UTF-8, only when no output path is given.
        NameAndWriter stdout = outFileOrDir == null ? new NameAndWriter("standard output", new OutputStreamWriter(System.out, StandardCharsets.UTF_8)) : null;
        try {
            new EdiFileConverter(format).convertFiles(new File(args[1]), null, false, outFileOrDir, stdout);
        } catch (CliException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
