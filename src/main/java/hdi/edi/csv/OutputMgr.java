/*
 * A sink for rows, each addressed to a named list; close ends the output.
 */
package hdi.edi.csv;

import java.util.List;

public interface OutputMgr {

    void writeRow(String listName, List<String> values);

    void close();
}
