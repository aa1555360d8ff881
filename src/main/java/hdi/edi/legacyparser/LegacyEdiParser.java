package hdi.edi.legacyparser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyEdiParser {

    // Every parsing issue is logged through this field, so the converter can redirect it.
    public static Logger parsingIssuesLogger = LoggerFactory.getLogger(LegacyEdiParser.class);
}
