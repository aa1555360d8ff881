/*
 * Unchecked parse failure that can carry the issues gathered before it. The message-only form
 * carries an empty list, so hasIssues is false.
 */
package hdi.edi.parser;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class EdiParserException extends RuntimeException {

    private final List<ParsingIssue> issues;

    public EdiParserException(String message) {
        this(message, List.of());
    }

    public EdiParserException(String message, List<ParsingIssue> issues) {
        super(message);
        this.issues = issues;
    }

    public boolean hasIssues() {
        return !issues.isEmpty();
    }
}
