/*
 * The output formats accepted on the command line, each with the extension of its output file,
 * e.g. xlsx for EXCEL.
 */
package hdi.edi.cli;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum OutputFormat {
    JSON("json"), JSONL("jsonl"), CSV("csv"), EXCEL("xlsx");

    private final String extension;

    public boolean isCsvOrExcel() {
        return this == CSV || this == EXCEL;
    }
}
