/*
 * Helpers shared by the converter tests: paths to the samples, a writer of small EDI files, a
 * conversion captured as text, file reading, and a substring check that ignores quote style.
 */
package hdi.edi.cli;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;

public class TestData {

    /**
     * Header put in front of every file that edi writes; its last two characters declare : as
     * component separator and ~ as segment end, which other tests replace to try other delimiters.
     */
    public static final String ISA = "ISA*00*          *00*          *ZZ*SUBMITTER      *ZZ*RECEIVER       *261201*1200*^*00501*000000001*0*P*:~";

    public static File sample(String name) {
        return new File("src/test/resources", name);
    }

    // test.837 in dir: the ISA, then the segments, each ending in ~
    @SneakyThrows
    public static File edi(Path dir, String... segments) {
        File file = dir.resolve("test.837").toFile();
        // Joining with ~ and adding one more gives every segment, the last included, its
        // terminator.
        FileUtils.writeStringToFile(file, ISA + String.join("~", segments) + "~", StandardCharsets.UTF_8);
        return file;
    }

    public static String convert(EdiFileConverter converter, File input) {
        StringWriter out = new StringWriter();
        // With no output file, the NameAndWriter sends all output, errors included, into the
        // StringWriter.
        converter.convertFiles(input, null, false, null, new NameAndWriter("test", out));
        return out.toString();
    }

    @SneakyThrows
    public static String read(Path file) {
        return FileUtils.readFileToString(file.toFile(), StandardCharsets.UTF_8);
    }

    // parts are written with ' for "
    public static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.replace('"', '\'').contains(part), () -> part + " not in " + text);
        }
    }
}
