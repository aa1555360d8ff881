package hdi.edi.csv;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;

import hdi.edi.cli.EdiFileConverter;
import hdi.model.ClaimOrPayment;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the rows of claims or payments: each column is a JSON pointer into the item as the JSON output
 * writes it.
 */
@Getter
@Accessors(fluent = true)
public class CsvConverter {

    // Amounts keep their text, e.g. 150.00 rather than 1.5E+2.
    private static final ObjectMapper TREE_MAPPER = EdiFileConverter.JSON_SERIALIZER.copy()
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

    private final Schema schema;
    private final OutputMgr outputMgr;

    public CsvConverter(Schema schema, OutputMgr outputMgr) {
        this.schema = schema;
        this.outputMgr = outputMgr;
        schema.lists().forEach((listName, columns) -> outputMgr.writeRow(listName, List.copyOf(columns.keySet())));
    }

    public void convert(List<ClaimOrPayment> claimsOrPayments) {
        for (ClaimOrPayment claimOrPayment : claimsOrPayments) {
            JsonNode tree = TREE_MAPPER.valueToTree(claimOrPayment);
            // A '*' in a pointer gives a row per element of that array; columns without it repeat the item's value.
            schema.lists().forEach((listName, columns) -> {
                String arrayPointer = columns.values().stream().filter(p -> p.contains("/*")).findFirst().orElse(null);
                int rowCount = arrayPointer == null ? 1 : tree.at(StringUtils.substringBefore(arrayPointer, "/*")).size();
                for (int i = 0; i < rowCount; i++) {
                    String index = String.valueOf(i);
                    outputMgr.writeRow(listName, columns.values().stream().map(p -> tree.at(p.replace("*", index)).asText()).toList());
                }
            });
        }
    }
}
