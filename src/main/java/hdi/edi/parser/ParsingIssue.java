/*
 * A problem found at one segment, with the segment's number and text. It can be formatted as a log
 * line or turned into an ErrorInfo whose file name is still unset.
 */
package hdi.edi.parser;

import hdi.model.ErrorInfo;

public record ParsingIssue(int segmentNumber, String segment, String message) {

    public String toFormattedStringForCsv() {
        return String.format("Segment %d '%s': %s", segmentNumber, segment, message);
    }

    public ErrorInfo toErrorInfo() {
        return new ErrorInfo(message, segmentNumber, segment, null);
    }
}
