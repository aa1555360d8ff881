/*
 * Streams objects through one Jackson generator, either inside a single JSON array or as
 * newline-separated root values. Callers call writeStart, then serialize for each object, then
 * writeEnd, flush and close. In JSONL mode the start and end calls write nothing and the
 * pretty-print flag is ignored.
 */
package hdi.edi.cli;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

import static hdi.edi.cli.EdiFileConverter.JSON_SERIALIZER;

/**
 * Writes objects one at a time: as a JSON array, or as JSON lines (one compact object a line, no brackets).
 */
public class JsonObjectSerializer implements Closeable {

    private final JsonGenerator generator;
    private final boolean isJsonl;

    public JsonObjectSerializer(Writer writer, boolean isJsonl, boolean isFormatJson) throws IOException {
        this.isJsonl = isJsonl;
        generator = JSON_SERIALIZER.createGenerator(writer);
        if (isJsonl) {
            // Without this the generator puts a space between root values, so the newline written
            // in serialize is the only separator.
            generator.setRootValueSeparator(null);
        } else if (isFormatJson) {
            generator.useDefaultPrettyPrinter();
        }
    }

    public void writeStart() throws IOException {
        if (!isJsonl) {
            generator.writeStartArray();
        }
    }

    public void writeEnd() throws IOException {
        if (!isJsonl) {
            generator.writeEndArray();
        }
    }

    public void serialize(Object value) throws IOException {
        JSON_SERIALIZER.writeValue(generator, value);
        if (isJsonl) {
            // Written raw, so the newline is not treated as a JSON value.
            generator.writeRaw('\n');
        }
    }

    public void flush() throws IOException {
        generator.flush();
    }

    @Override
    public void close() throws IOException {
        generator.close();
    }
}
