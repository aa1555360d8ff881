/*
 * 835 payment fields added to the shared item fields, serialized by field.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Payment extends ClaimOrPayment {
    private String claimStatusCode;
    private BigDecimal paidAmount;
    private BigDecimal patientResponsibility;
    private String payerClaimControlNumber;
    /**
     * Taken from TRN02 of the transaction.
     */
    private String checkNumber;
    /**
     * Taken from BPR16; a range keeps its first date.
     */
    private LocalDate paymentDate;
    private String payeeName;
    /**
     * Claim-level CAS adjustments, which arrive before any SVC. After an SVC they go to that line
     * instead.
     */
    private List<Adjustment> adjustments = new ArrayList<>();
}
