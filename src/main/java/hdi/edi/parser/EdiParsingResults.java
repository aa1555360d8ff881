/*
 * One chunk's output from parse; isDone tells callers that no further chunk follows.
 */
package hdi.edi.parser;

import hdi.model.Claim;
import hdi.model.Payment;

import java.util.List;

public record EdiParsingResults(List<Claim> claims, List<Payment> payments, List<ParsingIssue> parsingIssues, int transactionCount, boolean isDone) {
}
