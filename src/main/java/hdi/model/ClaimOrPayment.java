/*
 * Fields shared by claims and payments. They are serialized by field, and the CSV column pointers
 * address these names.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class ClaimOrPayment {
    /**
     * Set together with payerName when the item is completed, not when it is created.
     */
    private String transactionControlNumber;
    private String patientControlNumber;
    private BigDecimal chargeAmount;
    private String patientName;
    private String payerName;
    /**
     * Filled from SV1, SV2 or SVC segments in order. The list starts empty, so the JSON holds an
     * array even without lines.
     */
    private List<ServiceLine> serviceLines = new ArrayList<>();
}
