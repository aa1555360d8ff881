/*
 * Collects claims, payments and issues from parse chunks. fromParsingResults builds one container
 * per chunk, and add merges it into a running total. Counts are kept apart from the lists: clear
 * empties the lists but keeps counts, clearCounts resets only the counts, and clearWithCounts does
 * both.
 */
package hdi.model;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.ParsingIssue;
import hdi.edi.parser.TransactionType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class ClaimPaymentContainer {
    private final List<Claim> claims = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    private List<JsonNode> segments;
    private final List<ParsingIssue> parsingIssues = new ArrayList<>();
    private Counts counts = new Counts(0, 0, 0);

    public record Counts(int tranCount, int claimCount, int paymentCount) {
    }

    public static ClaimPaymentContainer fromParsingResults(EdiParsingResults results, boolean isFailOnIssues) {
        // When failing on issues, any issue in the chunk throws and nothing is built.
        if (isFailOnIssues && !results.parsingIssues().isEmpty()) {
            throw new EdiParserException("The file has parsing issues", results.parsingIssues());
        }
        var container = new ClaimPaymentContainer();
        container.claims.addAll(results.claims());
        container.payments.addAll(results.payments());
        container.parsingIssues.addAll(results.parsingIssues());
        container.counts = new Counts(results.transactionCount(), results.claims().size(), results.payments().size());
        return container;
    }

    public void add(ClaimPaymentContainer other) {
        claims.addAll(other.claims);
        payments.addAll(other.payments);
        parsingIssues.addAll(other.parsingIssues);
        // Totals of 2 transactions and 5 claims plus 1 and 3 give 3 and 8.
        counts = new Counts(counts.tranCount + other.counts.tranCount, counts.claimCount + other.counts.claimCount,
                counts.paymentCount + other.counts.paymentCount);
    }

    public void clear() {
        claims.clear();
        payments.clear();
        parsingIssues.clear();
    }

    public void clearCounts() {
        counts = new Counts(0, 0, 0);
    }

    public void clearWithCounts() {
        clear();
        clearCounts();
    }

    public boolean isEmpty() {
        return claims.isEmpty() && payments.isEmpty();
    }

    public boolean containsParsingIssues() {
        return !parsingIssues.isEmpty();
    }

    public TransactionType getClaimOrPaymentTransactionType() {
        // A container holding both claims and payments reports CLAIM.
        return !claims.isEmpty() ? TransactionType.CLAIM : !payments.isEmpty() ? TransactionType.PAYMENT : null;
    }

    public List<ClaimOrPayment> getClaimsOrPayments() {
        // A new list on each call, with claims first and then payments.
        List<ClaimOrPayment> items = new ArrayList<>(claims);
        items.addAll(payments);
        return items;
    }
}
