/*
 * On its first call, parse reads the ISA header to learn the delimiters. Each call then reads
 * segments up to the terminator and hands them to parseSegment, which tracks the open ST..SE
 * transaction and the context that NM1, N1, BPR and TRN set for later items. CLM and CLP open a
 * claim or payment, other segments attach to the open item or line, and completeItem moves the
 * item into the chunk lists. The reader, delimiters, open transaction and open item persist across
 * calls, so items can span chunks. Issues are logged, and they are kept per chunk and per file.
 */
package hdi.edi.parser;

import hdi.edi.codecollector.CodeEntityResolver;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.legacyparser.LegacyEdiParser;
import hdi.model.Adjustment;
import hdi.model.Claim;
import hdi.model.ClaimOrPayment;
import hdi.model.Payment;
import hdi.model.ServiceLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads 837 claims and 835 payments from an X12 file, one segment at a time, and returns them in chunks.
 */
@Accessors(fluent = true)
public class EdiParser implements AutoCloseable {

    /**
     * When true, the chunk size counts claims plus payments instead of completed transactions.
     */
    @Setter
    private boolean isSplitMode;
    /**
     * This caps issues for the whole file. Left at 0, the very first issue throws.
     */
    @Setter
    private int maxNumberOfIssues;
    /**
     * Optional; when it is set, each service line gets a description for its procedure code.
     */
    @Setter
    private CodeEntityResolver codeResolver;
    @Getter
    private final FileInfo fileInfo;

    private final Reader reader;
    // Delimiters, read from the ISA segment; no terminator yet means the ISA is still to be read.
    private char elementSeparator;
    private char componentSeparator;
    private char terminator;
    /**
     * Unlike issues, this list is never reset, so the cap applies across chunks.
     */
    private final List<ParsingIssue> fileIssues = new ArrayList<>();
    /**
     * Once set, later parse calls skip the loop and return empty lists with isDone true.
     */
    private boolean isDone;

    private String segment;
    private String[] elements;
    /**
     * Counts non-empty segments across the whole file, with the ISA as segment 1.
     */
    private int segmentNumber;
    // The open transaction: its type (null outside ST..SE), control number and segment count
    private String transactionType;
    private String transactionControlNumber;
    private int transactionSegmentCount;
    /**
     * True inside a transaction whose type is neither 837 nor 835. Its segments are only counted
     * for the SE check.
     */
    private boolean isSkipped;
    // Context that the claims or payments of a transaction take from the segments before them
    private String billingProviderName, billingProviderNpi, subscriberId, patientName, payerName, payeeName, checkNumber;
    private LocalDate paymentDate;
    /**
     * The claim or payment being built, null between items. line is its latest service line, which
     * DTP, DTM and CAS attach to.
     */
    private ClaimOrPayment item;
    private ServiceLine line;

    // The chunk
    private List<Claim> claims;
    private List<Payment> payments;
    private List<ParsingIssue> issues;
    /**
     * Transactions closed by SE in this chunk.
     */
    private int transactionCount;

    @SneakyThrows
    public EdiParser(File ediFile) {
        fileInfo = new FileInfo(ediFile.getName());
        reader = new BufferedReader(new FileReader(ediFile, StandardCharsets.UTF_8));
    }

    // Parses until chunkSize transactions, or in split mode claims and payments, are complete; 0 or less: the whole file
    @SneakyThrows
    public EdiParsingResults parse(int chunkSize) {
        // Only the chunk outputs restart. An item left open when the previous chunk stopped is
        // finished and returned in this one.
        claims = new ArrayList<>();
        payments = new ArrayList<>();
        issues = new ArrayList<>();
        transactionCount = 0;

        // This runs on the first call only. The ISA is 106 characters, with the element separator
        // at index 3, the component separator at 104 and the segment terminator at 105.
        if (terminator == 0) {
            char[] isa = new char[106];
            if (IOUtils.read(reader, isa) < isa.length || !new String(isa).startsWith("ISA")) {
                throw new EdiParserException("File " + fileInfo.name() + " is not an X12 EDI file");
            }
            elementSeparator = isa[3];
            componentSeparator = isa[104];
            terminator = isa[105];
            // The next segment read becomes number 2.
            segmentNumber = 1;
        }

        // Each segment completes at most one item or transaction, so a chunk stops at exactly
        // chunkSize unless the input ends first. In split mode that can happen in the middle of a
        // transaction.
        while (!isDone && (chunkSize <= 0 || (isSplitMode ? claims.size() + payments.size() : transactionCount) < chunkSize)) {
            // Line breaks around terminators are dropped.
            StringBuilder sb = new StringBuilder();
            int c;
            // The terminator is consumed and not kept in the segment.
            while ((c = reader.read()) != -1 && c != terminator) {
                sb.append((char) c);
            }
            segment = sb.toString().strip();
            // End of input with nothing pending completes the open item. Trailing text without a
            // terminator is parsed first, and the next pass reaches this branch.
            if (c == -1 && segment.isEmpty()) {
                completeItem();
                isDone = true;
            } else if (!segment.isEmpty()) {
                segmentNumber++;
                // Empty elements are kept so positions stay aligned; with '*' as the separator,
                // "A**B" gives "A", "", "B".
                elements = StringUtils.splitPreserveAllTokens(segment, elementSeparator);
                parseSegment();
            }
        }
        return new EdiParsingResults(claims, payments, issues, transactionCount, isDone);
    }

    private void parseSegment() {
        String id = elements[0];
        if (id.equals("ST")) {
            transactionType = el(1);
            transactionControlNumber = el(2);
            transactionSegmentCount = 0;
            billingProviderName = billingProviderNpi = subscriberId = patientName = payerName = payeeName = checkNumber = null;
            paymentDate = null;
            isSkipped = !"837".equals(transactionType) && !"835".equals(transactionType);
            if (isSkipped) {
                addIssue("Unsupported transaction type '" + transactionType + "', skipped");
            }
        }
        // Segments outside ST..SE, such as the envelope, are ignored. ST itself is counted here
        // because the count was just reset to 0.
        if (transactionType == null) {
            return; // envelope
        }
        transactionSegmentCount++;
        // The open item is completed before the transaction closes. ST, CLM, SE counts 3, so SE01
        // must be "3". A non-numeric SE01 becomes -1 and always raises an issue.
        if (id.equals("SE")) {
            completeItem();
            if (NumberUtils.toInt(el(1), -1) != transactionSegmentCount) {
                addIssue("SE01 '" + el(1) + "' does not match the transaction's " + transactionSegmentCount + " segments");
            }
            transactionType = null;
            transactionCount++;
            return;
        }
        // Skipped transactions still pass the SE handling above, so they count in
        // transactionCount.
        if (isSkipped) {
            return;
        }

        switch (id) {
            // 837
            case "HL" -> completeItem();
            case "NM1" -> {
                // Outside a claim or payment NM1 sets the context; inside, only the patient (QC) is read.
                String name = el(4) == null ? el(3) : el(3) + ", " + el(4);
                if (item != null && "QC".equals(el(1))) {
                    item.patientName(name);
                } else if (item == null) {
                    // A missing qualifier becomes "" because a switch on a null String throws.
                    switch (StringUtils.defaultString(el(1))) {
                        case "85" -> {
                            billingProviderName = el(3);
                            billingProviderNpi = el(9);
                        }
                        case "IL" -> {
                            subscriberId = el(9);
                            // The subscriber is also taken as the patient until a QC name replaces
                            // it.
                            patientName = name;
                        }
                        case "QC" -> patientName = name;
                        case "PR" -> payerName = el(3);
                    }
                }
            }
            case "CLM" -> {
                completeItem();
                // The claim copies the provider and subscriber context read so far. Its facility
                // code is the first component of CLM05.
                item = new Claim().facilityCode(component(el(5), 0)).billingProviderName(billingProviderName)
                        .billingProviderNpi(billingProviderNpi).subscriberId(subscriberId);
                item.patientControlNumber(el(1)).chargeAmount(amount(2)).patientName(patientName);
            }
            case "HI" -> {
                // The loop condition ends at once when no claim is open. Each element gives its
                // second component; with ':' as the separator, "ABK:X1" adds "X1".
                for (int i = 1; i < elements.length && item instanceof Claim claim; i++) {
                    claim.diagnosisCodes().add(component(el(i), 1));
                }
            }
            // Procedure comes from SV101, charge from SV102 and units from SV104. Claim lines have
            // no paid amount.
            case "SV1" -> addLine(component(el(1), 1), amount(2), null, amount(4));
            // Institutional lines take the procedure from SV202, charge from SV203 and units from
            // SV205.
            case "SV2" -> addLine(component(el(2), 1), amount(3), null, amount(5));
            // 835
            case "BPR" -> paymentDate = date(el(16));
            case "TRN" -> checkNumber = el(2);
            case "N1" -> {
                if ("PR".equals(el(1))) {
                    payerName = el(2);
                } else if ("PE".equals(el(1))) {
                    payeeName = el(2);
                }
            }
            // Charge comes from CLP03, paid from CLP04 and patient responsibility from CLP05.
            // Check number, payment date and payee come from the transaction context.
            case "CLP" -> {
                completeItem();
                item = new Payment().claimStatusCode(el(2)).paidAmount(amount(4)).patientResponsibility(amount(5))
                        .payerClaimControlNumber(el(7)).checkNumber(checkNumber).paymentDate(paymentDate).payeeName(payeeName);
                item.patientControlNumber(el(1)).chargeAmount(amount(3));
            }
            // Paid amount comes from SVC03 and units from SVC05.
            case "SVC" -> addLine(component(el(1), 1), amount(2), amount(3), amount(5));
            // DTP*472*D8*date (837) or DTM*472*date (835)
            case "DTP", "DTM" -> {
                // Dates with other qualifiers, or outside a service line, are ignored.
                if (line != null && "472".equals(el(1))) {
                    line.serviceDate(date(el(id.equals("DTP") ? 3 : 2)));
                }
            }
            case "CAS" -> {
                // CAS01 is the group shared by every triple; reason and amount sit at 2-3, 5-6 and
                // so on, with the quantity positions skipped. For example, CAS*CO*45*10*1*97*5
                // gives (CO, 45, 10) and (CO, 97, 5). The loop stops at the first empty reason.
                for (int i = 2; i + 1 < elements.length && el(i) != null; i += 3) {
                    Adjustment adjustment = new Adjustment(el(1), el(i), amount(i + 1));
                    // With no open line, the adjustment goes to the payment; on a claim with no
                    // line it is dropped.
                    if (line != null) {
                        line.adjustments().add(adjustment);
                    } else if (item instanceof Payment payment) {
                        payment.adjustments().add(adjustment);
                    }
                }
            }
        }
    }

    private void addLine(String procedureCode, BigDecimal chargeAmount, BigDecimal paidAmount, BigDecimal units) {
        // Line segments before any CLM or CLP are dropped.
        if (item == null) {
            return;
        }
        line = new ServiceLine().procedureCode(procedureCode).chargeAmount(chargeAmount).paidAmount(paidAmount).units(units);
        if (codeResolver != null && procedureCode != null) {
            line.procedureDescription(codeResolver.resolve(procedureCode));
        }
        item.serviceLines().add(line);
    }

    /**
     * This is called at HL, CLM, CLP and SE and at end of input. The payer name applied is the one
     * current when the item ends, not when it began.
     */
    private void completeItem() {
        if (item instanceof Claim claim) {
            claims.add(claim);
        } else if (item instanceof Payment payment) {
            payments.add(payment);
        }
        if (item != null) {
            item.transactionControlNumber(transactionControlNumber).payerName(payerName);
        }
        // Clearing both stops later line segments from attaching to the completed item.
        item = null;
        line = null;
    }

    private String el(int i) {
        // Missing and empty elements both read as null, so callers never see "".
        return i < elements.length && !elements[i].isEmpty() ? elements[i] : null;
    }

    private String component(String element, int i) {
        String[] components = StringUtils.splitPreserveAllTokens(element, componentSeparator);
        // A null element yields null.
        return components != null && i < components.length ? components[i] : null;
    }

    private BigDecimal amount(int i) {
        try {
            // The text is kept exactly, so "150.00" keeps its scale. An unparsable amount is
            // reported and read as null.
            return el(i) == null ? null : new BigDecimal(el(i));
        } catch (NumberFormatException e) {
            addIssue("Invalid amount '" + el(i) + "'");
            return null;
        }
    }

    // CCYYMMDD; a range keeps its first date.
    private LocalDate date(String value) {
        try {
            return value == null ? null : LocalDate.parse(StringUtils.substringBefore(value, "-"), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            addIssue("Invalid date '" + value + "'");
            return null;
        }
    }

    private void addIssue(String message) {
        ParsingIssue issue = new ParsingIssue(segmentNumber, segment, message);
        LegacyEdiParser.parsingIssuesLogger.warn("{}: {}", fileInfo.name(), issue.toFormattedStringForCsv());
        issues.add(issue);
        fileIssues.add(issue);
        // The check runs after adding, so maxNumberOfIssues issues are allowed and the next one
        // throws with every issue of the file.
        if (fileIssues.size() > maxNumberOfIssues) {
            throw new EdiParserException("Too many parsing issues in " + fileInfo.name() + ": more than " + maxNumberOfIssues, fileIssues);
        }
    }

    @Override
    @SneakyThrows
    public void close() {
        reader.close();
    }
}
