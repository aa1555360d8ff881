/*
 * Pairs a chunk's claims and payments with the parser results they came from; the state is done
 * when those results are.
 */
package hdi.edi.cli;

import hdi.edi.parser.EdiParsingResults;
import hdi.model.ClaimPaymentContainer;

public record ClaimPaymentParsingState(ClaimPaymentContainer claimPaymentContainer, EdiParsingResults ediParsingResults) {

    public boolean isDone() {
        return ediParsingResults.isDone();
    }
}
