/*
 * One CAS adjustment, whose group code is shared by every triple of its segment.
 */
package hdi.model;

import java.math.BigDecimal;

public record Adjustment(String groupCode, String reasonCode, BigDecimal amount) {
}
