/*
 * One service line of a claim or payment, serialized by field.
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
public class ServiceLine {
    private String procedureCode;
    private String procedureDescription;
    private BigDecimal chargeAmount;
    /**
     * Always null on claim lines; only SVC sets it.
     */
    private BigDecimal paidAmount;
    private BigDecimal units;
    /**
     * Only a 472 date after the line sets it.
     */
    private LocalDate serviceDate;
    private List<Adjustment> adjustments = new ArrayList<>();
}
