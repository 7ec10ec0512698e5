/*
 * Exercises the seven finance GET endpoints end to end in a Spring Boot context. Each test queues
 * on the MockRestServiceServer the exact downstream URL the service must call and what Academia
 * answers, sends the caller's request through MockMvc, and checks the status and JSON body. A
 * request goes from the controller through RestJsonClient to the mock server, and Academia's
 * records come back mapped through the v2 DTOs. The mock server is the state the helpers share:
 * expectations are queued before each call and verified after each test, so a downstream call that
 * never happens fails the test, and a test that queues nothing leaves any downstream call
 * unmatched. Filter checks, passing on Academia's errors, receipt date handling, a host that can't
 * be reached and the published API docs are each covered.
 */
package in.oblaro.academia.restcontrollers;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.client.AutoConfigureMockRestServiceServer;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Runs the finance endpoints through the Spring context, with Academia's host stood in by a
 * MockRestServiceServer bound to the service's own RestTemplate.
 */
@SpringBootTest
@AutoConfigureMockMvc
@AutoConfigureMockRestServiceServer
class FinanceRestServiceTest {

    static {
        // A zone that is not UTC, so that receipt dates must still be read and written in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    /**
     * Base path of the finance controller; the docs test also joins it with each operation name to
     * find the path keys in the Swagger document.
     */
    private static final String API = "/academia/api/v1/finance";

    /**
     * Sends requests through the Spring MVC dispatcher without opening a port, so the controller,
     * its validation and its exception handling all run.
     */
    @Autowired
    private MockMvc mockMvc;

    /**
     * Stands in for Academia: it answers only requests queued with expect, in the order they were
     * queued.
     */
    @Autowired
    private MockRestServiceServer academia;

    /**
     * Must resolve from the properties or the environment, or the context fails to start; it
     * prefixes every expected downstream URL, so it has to be the same host the service calls.
     */
    @Value("${ACADEMIA_APPLICATION_HOST}")
    private String host;

    @AfterEach
    void everyExpectedCallWasMade() {
        // Fails the test if a queued downstream request was never made, for example when the
        // service refused a filter it should have forwarded.
        academia.verify();
    }

    private ResultActions call(String request) throws Exception {
        // URI.create passes the query as already encoded, so programCode=A%26B reaches the
        // controller as the single value A&B instead of having its percent sign encoded again.
        return mockMvc.perform(get(URI.create(API + request)).header("Authorization", "Bearer token"));
    }

    /**
     * Queues one GET expectation: the next downstream request must be this URL, and it gets this
     * status and body.
     */
    private void academiaAnswers(String downstream, HttpStatus status, String body) {
        // requestTo compares the whole URL string, so each downstream query must match the
        // service's parameter order and encoding exactly; the answer is always labelled JSON, even
        // a plain-text body such as Gateway down.
        academia.expect(requestTo(host + downstream)).andExpect(method(HttpMethod.GET))
                .andRespond(withStatus(status).contentType(MediaType.APPLICATION_JSON).body(body));
    }

    // Each endpoint: the request, the downstream request it makes, a record from Academia (with a
    // field the DTO lacks) and what the service answers.
    static Stream<Arguments> endpoints() {
        // The rows show the mapping the service must make: getInvoiceDetailsList moves studentCode
        // after the billing dates downstream, getReceipts renames receiptFromDate and
        // receiptToDate to receiptFromDateStr and receiptToDateStr, and only receipt dates come
        // back as UTC timestamps, 2026-03-03 becoming 2026-03-03T00:00:00.000Z, while the other
        // endpoints keep values such as 2026-03-02.
        return Stream.of(
                Arguments.of("/getStudentDetails?academyLocationId=1&programCode=A%26B&admissionFromDateStr=2026-03-01&admissionToDateStr=2026-03-05",
                        "/rest/student/findStudentDataForSAGE200?academyLocationId=1&programCode=A%26B&admissionFromDateStr=2026-03-01&admissionToDateStr=2026-03-05",
                        "{\"academyLocationId\":\"1\",\"studentCode\":\"S1\",\"studentName\":\"Asha Rao\",\"programCode\":\"A&B\",\"batchCode\":\"B1\",\"admissionDate\":\"2026-03-02\",\"lastUpdatedDate\":\"2026-03-04\"}",
                        "{\"studentCode\":\"S1\",\"studentName\":\"Asha Rao\",\"programCode\":\"A&B\",\"batchCode\":\"B1\",\"admissionDate\":\"2026-03-02\",\"lastUpdatedDate\":\"2026-03-04\"}"),
                Arguments.of("/getInvoiceDetailsList?academyLocationId=1&studentCode=S1&billingFromDateStr=2026-03-01&billingToDateStr=2026-03-05",
                        "/rest/billHeader/findInvoicesForSage200?academyLocationId=1&billingFromDateStr=2026-03-01&billingToDateStr=2026-03-05&studentCode=S1",
                        "{\"academyLocationId\":\"1\",\"invoiceNumber\":\"INV-1\",\"studentCode\":\"S1\",\"billingDate\":\"2026-03-02\",\"amount\":1500.50,\"status\":\"Open\",\"creationDate\":\"2026-03-02\",\"lastUpdatedDate\":\"2026-03-03\"}",
                        "{\"invoiceNumber\":\"INV-1\",\"studentCode\":\"S1\",\"billingDate\":\"2026-03-02\",\"amount\":1500.50,\"status\":\"Open\",\"creationDate\":\"2026-03-02\",\"lastUpdatedDate\":\"2026-03-03\"}"),
                Arguments.of("/getNewCancelledInvoiceList?academyLocationId=1&studentCode=S1&cancellationFromDateStr=2026-03-01&cancellationToDateStr=2026-03-05",
                        "/rest/billHeader/findCancelledInvoicesForSage200?academyLocationId=1&studentCode=S1&cancellationFromDateStr=2026-03-01&cancellationToDateStr=2026-03-05",
                        "{\"invoiceId\":\"INV-0\",\"type\":\"Invoice\",\"amount\":750.00,\"status\":\"Cancelled\",\"cancelDate\":\"2026-03-04\",\"cancellationReason\":\"Duplicate\",\"studentCode\":\"S1\",\"creationDate\":\"2026-03-01\",\"lastUpdatedDate\":\"2026-03-04\"}",
                        "{\"invoiceId\":\"INV-0\",\"type\":\"Invoice\",\"amount\":750.00,\"status\":\"Cancelled\",\"cancelDate\":\"2026-03-04\",\"cancellationReason\":\"Duplicate\",\"studentCode\":\"S1\",\"creationDate\":\"2026-03-01\",\"lastUpdatedDate\":\"2026-03-04\"}"),
                Arguments.of("/getReceipts?academyLocationId=1&receiptFromDate=2026-03-01&receiptToDate=2026-03-05",
                        "/rest/receiptHeader/findReceiptsDataForSage200?academyLocationId=1&receiptFromDateStr=2026-03-01&receiptToDateStr=2026-03-05",
                        "{\"receiptDate\":\"2026-03-03\",\"studentAccountNumber\":\"ACC-1\",\"costcenter\":\"CC\",\"paymentAmount\":500.00,\"paymentReference\":\"R-1\",\"description\":null,\"status\":\"Posted\",\"creationDate\":\"2026-03-03T10:15:00.000Z\",\"lastUpdatedDate\":\"2026-03-03T10:15:00.000Z\"}",
                        "{\"receiptDate\":\"2026-03-03T00:00:00.000Z\",\"studentAccountNumber\":\"ACC-1\",\"costcenter\":\"CC\",\"paymentAmount\":500.00,\"paymentReference\":\"R-1\",\"description\":null,\"status\":\"Posted\",\"creationDate\":\"2026-03-03T10:15:00.000Z\",\"lastUpdatedDate\":\"2026-03-03T10:15:00.000Z\"}"),
                Arguments.of("/getNewDiscounts?academyLocationId=1&creationFromDateStr=2026-03-01&creationToDateStr=2026-03-05",
                        "/rest/billHeader/findDiscountsForSage200?academyLocationId=1&creationFromDateStr=2026-03-01&creationToDateStr=2026-03-05",
                        "{\"discountDate\":\"2026-03-04\",\"studentAccountNumber\":\"ACC-1\",\"costCenter\":\"CC\",\"discountAmount\":150.00,\"status\":\"Approved\",\"description\":\"Early\",\"discountReference\":\"D-1\",\"orderNumber\":\"O-1\",\"creationDate\":\"2026-03-04\",\"lastUpdatedDate\":\"2026-03-04\"}",
                        "{\"discountDate\":\"2026-03-04\",\"studentAccountNumber\":\"ACC-1\",\"costCenter\":\"CC\",\"discountAmount\":150.00,\"status\":\"Approved\",\"description\":\"Early\",\"discountReference\":\"D-1\",\"orderNumber\":\"O-1\",\"creationDate\":\"2026-03-04\",\"lastUpdatedDate\":\"2026-03-04\"}"),
                Arguments.of("/findCancelledReceipts?academyLocationId=2&lastUpdatedFromDateStr=2026-03-01&lastUpdatedToDateStr=2026-03-05",
                        "/rest/receiptHeader/findCancelledReceiptsDataForSage200?academyLocationId=2&lastUpdatedFromDateStr=2026-03-01&lastUpdatedToDateStr=2026-03-05",
                        "{\"cancellationDate\":\"2026-03-02\",\"studentAccountNumber\":\"ACC-2\",\"paymentReference\":\"R-9\",\"paymentAmount\":200.00,\"cancellationReason\":\"Bounced\",\"status\":\"Cancelled\",\"creationDate\":\"2026-03-01\",\"lastUpdatedDate\":\"2026-03-02\"}",
                        "{\"cancellationDate\":\"2026-03-02\",\"studentAccountNumber\":\"ACC-2\",\"paymentReference\":\"R-9\",\"paymentAmount\":200.00,\"cancellationReason\":\"Bounced\",\"status\":\"Cancelled\",\"creationDate\":\"2026-03-01\",\"lastUpdatedDate\":\"2026-03-02\"}"),
                Arguments.of("/findCancelledDiscounts?academyLocationId=1&cancelCNFromDateStr=2026-03-01&cancelCNToDateStr=2026-03-05",
                        "/rest/billHeader/findCancelledDiscountsForSage200?academyLocationId=1&cancelCNFromDateStr=2026-03-01&cancelCNToDateStr=2026-03-05",
                        "{\"cancelledDate\":\"2026-03-04\",\"type\":\"Credit Note\",\"reference\":\"CN-1\",\"reversalAmount\":98.05,\"status\":\"Cancelled\",\"description\":\"Error\",\"creationDate\":\"2026-03-01\",\"lastUpdatedDate\":\"2026-03-04\"}",
                        "{\"cancelledDate\":\"2026-03-04\",\"type\":\"Credit Note\",\"reference\":\"CN-1\",\"reversalAmount\":98.05,\"status\":\"Cancelled\",\"description\":\"Error\",\"paymentReference\":null,\"creationDate\":\"2026-03-01\",\"lastUpdatedDate\":\"2026-03-04\"}"));
    }

    /**
     * Academia answers a one-record list, and the service must return a one-record list too, each
     * record reshaped to its DTO.
     */
    @ParameterizedTest
    @MethodSource("endpoints")
    void forwardsTheFiltersAndReturnsAcademiaRecords(String request, String downstream, String record, String expected) throws Exception {
        academiaAnswers(downstream, HttpStatus.OK, "[" + record + "]");
        // Strict mode rejects any extra field, so the service must drop academyLocationId from
        // students and invoices, and it must write fields that are absent as null, as
        // paymentReference for the cancelled credit note shows.
        call(request).andExpect(status().isOk()).andExpect(content().json("[" + expected + "]", true));
    }

    /**
     * Only the downstream URL is used from each row; a list that Academia returns empty becomes
     * 404 instead of an empty 200 answer.
     */
    @ParameterizedTest
    @MethodSource("endpoints")
    void anEmptyListIsNotFound(String request, String downstream) throws Exception {
        academiaAnswers(downstream, HttpStatus.OK, "[]");
        // Strict comparison means the body holds reason and nothing else.
        call(request).andExpect(status().isNotFound()).andExpect(content().json("{\"reason\":\"No Data Found.\"}", true));
    }

    /**
     * Academia's status is passed on as it is, here 400, and the message field of its error body
     * becomes reasonForFailure; the service's own refusals use the key reason instead.
     */
    @ParameterizedTest
    @MethodSource("endpoints")
    void anAcademiaErrorKeepsItsStatusAndMessage(String request, String downstream) throws Exception {
        academiaAnswers(downstream, HttpStatus.BAD_REQUEST, "{\"message\":\"Invalid date 2026-13-45\"}");
        call(request).andExpect(status().isBadRequest())
                .andExpect(content().json("{\"reasonForFailure\":\"Invalid date 2026-13-45\"}", true));
    }

    /**
     * Plain text under a 502 is not a JSON object with a message, so findAcademiaException returns
     * it whole, and the 502 status is kept.
     */
    @Test
    void anErrorBodyThatIsNotAMessageObjectIsPassedOnAsText() throws Exception {
        academiaAnswers("/rest/billHeader/findDiscountsForSage200?academyLocationId=1&creationFromDateStr=2026-03-01&creationToDateStr=2026-03-05",
                HttpStatus.BAD_GATEWAY, "Gateway down");
        call("/getNewDiscounts?academyLocationId=1&creationFromDateStr=2026-03-01&creationToDateStr=2026-03-05")
                .andExpect(status().isBadGateway()).andExpect(content().json("{\"reasonForFailure\":\"Gateway down\"}", true));
    }

    /**
     * Each row is a request and the exact reason the service gives with 400; CsvSource trims the
     * spaces around the bar, and as no downstream call is queued the service must refuse before
     * calling Academia. The messages name the downstream parameters, as receiptFromDateStr for a
     * request that sent receiptFromDate.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "/getStudentDetails?academyLocationId=1&admissionFromDateStr=2026-03-01&admissionToDateStr=%20 | Both admissionFromDateStr and admissionToDateStr must be provided together.",
            "/getStudentDetails?academyLocationId=1&lastUpdatedToDateStr=2026-03-01 | Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.",
            "/getStudentDetails?academyLocationId=1&programCode=P | At least one of Admission Date or Last Updated Date range must be provided.",
            "/getStudentDetails?academyLocationId=1&admissionFromDateStr=a&admissionToDateStr=b&lastUpdatedFromDateStr=c&lastUpdatedToDateStr=d | Only one of Admission Date or Last Updated Date range should be provided at a time.",
            "/getInvoiceDetailsList?academyLocationId=1&billingToDateStr=2026-03-01 | Both billingFromDate and billingToDate must be provided together.",
            "/getInvoiceDetailsList?academyLocationId=1&creationFromDateStr=2026-03-01 | Both creationDateFrom and creationDateTo must be provided together.",
            "/getInvoiceDetailsList?academyLocationId=1&lastUpdatedFromDateStr=2026-03-01 | Both updateDateFrom and updateDateTo must be provided together.",
            "/getInvoiceDetailsList?academyLocationId=1&studentCode=S1 | At least one of Billing Date, Creation Date, or Update Date range must be provided.",
            "/getInvoiceDetailsList?academyLocationId=1&billingFromDateStr=a&billingToDateStr=b&creationFromDateStr=c&creationToDateStr=d | Only one of Billing Date, Creation Date, or Update Date range should be provided at a time.",
            "/getNewCancelledInvoiceList?academyLocationId=1&cancellationFromDateStr=2026-03-01 | Both cancellationFromDateStr and cancellationToDateStr must be provided together.",
            "/getNewCancelledInvoiceList?academyLocationId=1&studentCode=S1 | At least one complete date range must be provided (Cancelled Invoice, Creation or Last Updated).",
            "/getNewCancelledInvoiceList?academyLocationId=1&creationFromDateStr=a&creationToDateStr=b&lastUpdatedFromDateStr=c&lastUpdatedToDateStr=d | Only one date range group can be used per request (Cancelled Invoice, Creation or Last Updated).",
            "/getReceipts?academyLocationId=1&receiptFromDate=2026/03/01&receiptToDate=2026-03-02 | Invalid receipt date format. Use yyyy-MM-dd.",
            "/getReceipts?academyLocationId=1&receiptFromDate=2026-03-01T10:00:00&receiptToDate=2026-03-02 | Invalid receipt date format. Use yyyy-MM-dd.",
            "/getReceipts?academyLocationId=1&creationFromTimestamp=yesterday&creationToTimestamp=2026-03-02 | Invalid timestamp format. Use ISO 8601 format.",
            "/getReceipts?academyLocationId=1&receiptFromDate=2026-03-01 | Both receiptFromDateStr and receiptToDateStr must be provided together.",
            "/getReceipts?academyLocationId=1&lastUpdatedToTimestamp=2026-03-01 | Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.",
            "/getReceipts?academyLocationId=1&studentCode=S1&receiptFromDate=2026-03-01&receiptToDate=2026-03-02&creationFromTimestamp=2026-03-01&creationToTimestamp=2026-03-02 | Only one date range group can be used per request (Receipt, Creation, or Last Updated).",
            "/getReceipts?academyLocationId=1&studentCode=S1&sponsor=X | Only one among studentCode, applicationCode, or sponsor can be provided per request.",
            "/getReceipts?academyLocationId=1&studentCode=%20&sponsor=%20 | At least one filter must be provided — a date range or one of studentCode, applicationCode, or sponsor.",
            "/getReceipts?academyLocationId=1&receiptFromDate=2026-03-05&receiptToDate=2026-03-04 | receiptFromDateStr cannot be after receiptToDateStr.",
            "/getReceipts?academyLocationId=1&creationFromTimestamp=2026-03-01T10:00:01&creationToTimestamp=2026-03-01T10:00:00 | creationFromDateStr cannot be after creationToDateStr.",
            "/getReceipts?academyLocationId=1&lastUpdatedFromTimestamp=2026-03-02&lastUpdatedToTimestamp=2026-03-01 | lastUpdatedFromDateStr cannot be after lastUpdatedToDateStr.",
            "/getReceipts?academyLocationId=1&receiptFromDate=2026-03-01&receiptToDate=2026-03-09 | Difference between receiptFromDate and receiptToDate should not be more than 7 days.",
            "/getReceipts?academyLocationId=1&creationFromTimestamp=2026-03-01&creationToTimestamp=2026-03-09 | Difference between creationFromDate and creationToDate should not be more than 7 days.",
            "/getReceipts?academyLocationId=1&lastUpdatedFromTimestamp=2026-03-01T00:00:00&lastUpdatedToTimestamp=2026-03-09T00:00:00 | Difference between lastUpdatedFromDate and lastUpdatedToDate should not be more than 7 days.",
            "/getNewDiscounts?academyLocationId=1&creditNoteToDateStr=2026-03-01 | creditNoteFromDateStr must be provided if creditNoteToDateStr is specified.",
            "/getNewDiscounts?academyLocationId=1&creationToDateStr=2026-03-01 | Both creationFromDateStr and creationToDateStr must be provided together.",
            "/getNewDiscounts?academyLocationId=1&studentCode=S1 | At least one complete date range must be provided (Credit Note, Creation, or Last Updated).",
            "/getNewDiscounts?academyLocationId=1&creditNoteFromDateStr=a&lastUpdatedFromDateStr=c&lastUpdatedToDateStr=d | Only one date range group can be used per request (Credit Note, Creation, or Last Updated).",
            "/findCancelledReceipts?academyLocationId=1&cancellationToDateStr=2026-03-01 | cancelledReceiptFromDateStr must be provided if cancelledReceiptToDateStr is specified.",
            "/findCancelledReceipts?academyLocationId=1&studentCode=S1 | At least one complete date range must be provided (Cancelled Receipt, Creation, or Last Updated).",
            "/findCancelledReceipts?academyLocationId=1&cancellationFromDateStr=a&creationFromDateStr=c&creationToDateStr=d | Only one date range group can be used per request (Cancelled Receipt, Creation, or Last Updated).",
            "/findCancelledDiscounts?academyLocationId=1&cancelCNToDateStr=2026-03-01 | cancelCNFromDateStr must be provided if cancelCNToDateStr is specified.",
            "/findCancelledDiscounts?academyLocationId=1&lastUpdatedFromDateStr=2026-03-01 | Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.",
            "/findCancelledDiscounts?academyLocationId=1&studentCode=S1 | At least one complete date range must be provided (Cancelled Credit Note, Creation, or Last Updated).",
            "/findCancelledDiscounts?academyLocationId=1&cancelCNFromDateStr=a&creationFromDateStr=c&creationToDateStr=d | Only one date range group can be used per request (Cancelled Credit Note, Creation, or Last Updated)."})
    void aBadFilterIsRefusedBeforeAcademiaIsCalled(String request, String reason) throws Exception {
        // Rows worth tracing: %20 decodes to a space and counts as missing, so
        // admissionToDateStr=%20 breaks the pair, and two blank codes give the at-least-one
        // message rather than the only-one message; values such as a and b in two groups still
        // give the conflict message, so that check does not depend on the values being dates;
        // 2026-03-01 to 2026-03-09 is refused as more than 7 days; a lone creditNoteFromDateStr
        // counts as a group, while a lone creditNoteToDateStr is refused.
        call(request).andExpect(status().isBadRequest()).andExpect(jsonPath("$.reason").value(reason));
    }

    // A code lifts the 7-day limit and may stand without a date range; a date-only "to" reaches
    // 23:59:59, and 7 days and a part still pass. The caller's own text is what is forwarded.
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "studentCode=S%201 | studentCode=S%201",
            "sponsor=Trust&receiptFromDate=2026-03-01&receiptToDate=2026-03-20 | sponsor=Trust&receiptFromDateStr=2026-03-01&receiptToDateStr=2026-03-20",
            "receiptFromDate=2026-03-01&receiptToDate=2026-03-08 | receiptFromDateStr=2026-03-01&receiptToDateStr=2026-03-08",
            "creationFromTimestamp=2026-03-01&creationToTimestamp=2026-03-08 | creationFromDateStr=2026-03-01&creationToDateStr=2026-03-08",
            "lastUpdatedFromTimestamp=2026-03-01T10:00:00&lastUpdatedToTimestamp=2026-03-08 | lastUpdatedFromDateStr=2026-03-01T10%3A00%3A00&lastUpdatedToDateStr=2026-03-08"})
    void receiptFiltersThatPassAreForwardedAsGiven(String query, String downstreamQuery) throws Exception {
        // The minimal record only lets the call succeed; the check is the exact downstream URL,
        // where S%201 keeps its %20 and the colons of a time go out as %3A.
        academiaAnswers("/rest/receiptHeader/findReceiptsDataForSage200?academyLocationId=1&" + downstreamQuery, HttpStatus.OK, "[{\"status\":\"Posted\"}]");
        // Worked spans: the third row covers 7 days 23:59:59 once its to date is extended to the
        // end of the day, the fifth 7 days 13:59:59, and the sponsor row 19 days.
        call("/getReceipts?academyLocationId=1&" + query).andExpect(status().isOk());
    }

    /**
     * For the three ranges whose to date may be left out, a lone from date is forwarded with the
     * to date set to the current date.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "/getNewDiscounts?academyLocationId=1&creditNoteFromDateStr=2026-03-01 | /rest/billHeader/findDiscountsForSage200?academyLocationId=1&creditNoteFromDateStr=2026-03-01&creditNoteToDateStr=",
            "/findCancelledReceipts?academyLocationId=1&cancellationFromDateStr=2026-03-01 | /rest/receiptHeader/findCancelledReceiptsDataForSage200?academyLocationId=1&cancellationFromDateStr=2026-03-01&cancellationToDateStr=",
            "/findCancelledDiscounts?academyLocationId=1&cancelCNFromDateStr=2026-03-01 | /rest/billHeader/findCancelledDiscountsForSage200?academyLocationId=1&cancelCNFromDateStr=2026-03-01&cancelCNToDateStr="})
    void anOpenToDateBecomesToday(String request, String downstreamWithoutToday) throws Exception {
        // LocalDate.now uses the JVM default zone, set to Asia/Kolkata in the static block, and
        // prints as yyyy-MM-dd, so the expected URL ends with a value such as
        // cancelCNToDateStr=2026-03-05.
        academiaAnswers(downstreamWithoutToday + LocalDate.now(), HttpStatus.OK, "[{\"status\":\"Cancelled\"}]");
        call(request).andExpect(status().isOk());
    }

    /**
     * Receipt dates may arrive as epoch milliseconds, an ISO timestamp or a date alone, and each
     * is written back as an ISO timestamp in UTC with milliseconds.
     */
    @Test
    void receiptDatesAreReadAsEpochMillisIsoOrDateOnlyAndAnUnreadableOneFails() throws Exception {
        String downstream = "/rest/receiptHeader/findReceiptsDataForSage200?academyLocationId=1&studentCode=S1";
        // 1772323200000 is 20513 days of 86,400,000 ms after the epoch, midnight UTC on
        // 2026-03-01; the date-only 2026-03-02 must also become UTC midnight, where reading it in
        // the Kolkata zone would give 2026-03-01T18:30:00.000Z.
        academiaAnswers(downstream, HttpStatus.OK, "[{\"receiptDate\":1772323200000,\"creationDate\":\"2026-03-01T10:15:30.250Z\",\"lastUpdatedDate\":\"2026-03-02\"}]");
        call("/getReceipts?academyLocationId=1&studentCode=S1").andExpect(status().isOk())
                .andExpect(jsonPath("$[0].receiptDate").value("2026-03-01T00:00:00.000Z"))
                .andExpect(jsonPath("$[0].creationDate").value("2026-03-01T10:15:30.250Z"))
                .andExpect(jsonPath("$[0].lastUpdatedDate").value("2026-03-02T00:00:00.000Z"));

        // Clears the expectation already met so the same URL can be queued again in this test; the
        // check after the test then covers only the second call.
        academia.reset();
        academiaAnswers(downstream, HttpStatus.OK, "[{\"receiptDate\":\"1st of March\"}]");
        // A date that fits none of the three forms fails the whole answer with 500 and this
        // reason.
        call("/getReceipts?academyLocationId=1&studentCode=S1").andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.reason").value("Failed to parse Receipts JSON."));
    }

    @Test
    void aHostThatCannotBeReachedIsReported() throws Exception {
        // Unlike academiaAnswers, no method is matched here; the URL alone decides.
        academia.expect(requestTo(host + "/rest/student/findStudentDataForSAGE200?academyLocationId=1&admissionFromDateStr=2026-03-01&admissionToDateStr=2026-03-02"))
                .andRespond(request -> {
                    // RestTemplate reports this IOException as a ResourceAccessException, which
                    // RestJsonClient turns into MessageProcessorException, whose @ResponseStatus
                    // gives the 503 expected below.
                    throw new IOException("Connection refused");
                });
        call("/getStudentDetails?academyLocationId=1&admissionFromDateStr=2026-03-01&admissionToDateStr=2026-03-02")
                .andExpect(status().isServiceUnavailable());
    }

    @Test
    void theApiDocsListTheFinanceOperations() throws Exception {
        // The Swagger 2 document served at /v2/api-docs must list each finance path with Finance
        // as the first tag of its GET operation.
        ResultActions docs = mockMvc.perform(get("/v2/api-docs")).andExpect(status().isOk());
        for (String path : new String[] { "getStudentDetails", "getInvoiceDetailsList", "getNewCancelledInvoiceList", "getReceipts",
                "getNewDiscounts", "findCancelledReceipts", "findCancelledDiscounts" }) {
            // Bracket notation is needed because each path key contains slashes, for example
            // /academia/api/v1/finance/getReceipts.
            docs.andExpect(jsonPath("$.paths['" + API + "/" + path + "'].get.tags[0]").value("Finance"));
        }
    }
}
