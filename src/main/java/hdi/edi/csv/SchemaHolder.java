/*
 * Loads the nested schema map from a bundled resource or from a given file. It builds a Schema for
 * one transaction type by picking lists from it. Each failed lookup, whether of a schema, a
 * transaction type or a list, becomes a CliException that names what was missing.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.core.type.TypeReference;

import hdi.edi.cli.CliException;
import hdi.edi.parser.TransactionType;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import static hdi.edi.cli.EdiFileConverter.JSON_SERIALIZER;

/**
 * CSV schemas: name, transaction type code, list name, then column and JSON pointer. The first schema is the default.
 */
@RequiredArgsConstructor
@Accessors(fluent = true)
public class SchemaHolder {

    @Getter
    private final File schemaFile;
    /**
     * Schema name, then transaction code, then list name, then column name to JSON pointer.
     * Jackson reads these maps as LinkedHashMap, so keys keep file order, and both the default
     * schema and the default list order depend on that.
     */
    private final Map<String, Map<String, Map<String, Map<String, String>>>> schemas;

    @SneakyThrows
    public static SchemaHolder loadSchemas() {
        try (InputStream in = SchemaHolder.class.getResourceAsStream("/csv-schemas.json")) {
            // This File only names the source in error messages; the schemas themselves are read
            // from the classpath resource.
            return new SchemaHolder(new File("csv-schemas.json"), JSON_SERIALIZER.readValue(in, new TypeReference<>() {
            }));
        }
    }

    @SneakyThrows
    public static SchemaHolder loadSchemas(String fileName) {
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new CliException("Schema file %s does not exist", file.getAbsolutePath());
        }
        return new SchemaHolder(file, JSON_SERIALIZER.readValue(file, new TypeReference<>() {
        }));
    }

    // The lists named, in that order, or all of the type's lists; only the first of them when isFirstListOnly
    public Schema getSchema(String schemaName, TransactionType transactionType, List<String> listNames, boolean isFirstListOnly) {
        String name = schemaName != null ? schemaName : schemas.keySet().iterator().next();
        if (!schemas.containsKey(name)) {
            throw new CliException("Schema '%s' not found in %s", name, schemaFile.getPath());
        }
        // Lists are keyed by the EDI code, e.g. "837" for claims.
        Map<String, Map<String, String>> typeLists = schemas.get(name).get(transactionType.ediCode());
        if (typeLists == null) {
            throw new CliException("Schema '%s' has no lists for transaction type %s", name, transactionType.ediCode());
        }

        Map<String, Map<String, String>> lists = new LinkedHashMap<>();
        // An empty listNames selects all of the type's lists in file order. Each name is checked
        // only when it is reached: listNames [b, a] with isFirstListOnly puts b and stops, so a is
        // never checked.
        for (String listName : listNames.isEmpty() ? typeLists.keySet() : listNames) {
            if (!typeLists.containsKey(listName)) {
                throw new CliException("List '%s' not found in schema '%s' for transaction type %s", listName, name, transactionType.ediCode());
            }
            lists.put(listName, typeLists.get(listName));
            if (isFirstListOnly) {
                break;
            }
        }
        return new Schema(transactionType, lists);
    }
}
