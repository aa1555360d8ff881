package hdi.edi.csv;

import hdi.edi.parser.TransactionType;

import java.util.List;
import java.util.Map;

// The lists to write, each a map of column name to JSON pointer, in order
public record Schema(TransactionType transactionTypeInUse, Map<String, Map<String, String>> lists) {

    public List<String> getListNamesForOutput() {
        return List.copyOf(lists.keySet());
    }
}
