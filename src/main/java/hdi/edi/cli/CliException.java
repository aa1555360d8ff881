/*
 * Unchecked error whose message is built with String.format from a format and its arguments.
 */
package hdi.edi.cli;

public class CliException extends RuntimeException {

    public CliException(String format, Object... args) {
        super(String.format(format, args));
    }
}
