/*
 * Identifies the parsed file by its bare name, without the directory part.
 */
package hdi.edi.fileinfo;

public record FileInfo(String name) {
}
