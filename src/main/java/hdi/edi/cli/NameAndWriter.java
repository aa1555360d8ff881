/*
 * Pairs a writer with a name for messages; closing it closes the writer.
 */
package hdi.edi.cli;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

public record NameAndWriter(String name, Writer writer) implements Closeable {

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
