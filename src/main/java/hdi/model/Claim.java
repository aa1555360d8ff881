/*
 * 837 claim fields added to the shared item fields. Fields are serialized directly, so the JSON
 * names are the field names.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Claim extends ClaimOrPayment {
    private String facilityCode;
    private String billingProviderName;
    private String billingProviderNpi;
    private String subscriberId;
    /**
     * The second component of each HI element, in segment order.
     */
    private List<String> diagnosisCodes = new ArrayList<>();
}
