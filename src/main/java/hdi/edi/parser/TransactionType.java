/*
 * The two supported transactions, each with the X12 code that keys schema lookups.
 */
package hdi.edi.parser;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum TransactionType {
    CLAIM("837"), PAYMENT("835");

    private final String ediCode;
}
