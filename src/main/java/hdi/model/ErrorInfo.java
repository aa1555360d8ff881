/*
 * An error record serialized by its fields. It holds either a parsing issue at a segment or an
 * exception's message, and the file name is set afterwards.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ErrorInfo {
    private String error;
    private Integer segmentNumber;
    private String segment;
    @Setter
    private String fileName;

    public ErrorInfo(Exception exception) {
        // An exception without a message falls back to its toString; the segment fields stay null.
        error = Objects.requireNonNullElse(exception.getMessage(), exception.toString());
    }
}
