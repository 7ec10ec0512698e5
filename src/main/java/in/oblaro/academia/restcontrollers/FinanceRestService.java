/*
 * Exposes read-only GET endpoints under /academia/api/v1/finance. They return students, invoices,
 * cancelled invoices, receipts, credit notes, cancelled receipts and cancelled credit notes from a
 * downstream service as JSON. Every handler follows the same path: validate the query parameters
 * (in most handlers, exactly one complete date-range group), build a downstream path with each
 * supplied value percent-encoded, and prefix it with the host read from the
 * ACADEMIA_APPLICATION_HOST property. The request is sent through RestJsonClient and the returned
 * list is re-serialized with Gson. A 200 with a non-empty list becomes 200, a null or empty list
 * becomes 404, and any other downstream status is echoed with a reason from
 * AcademiaApplicationHelper. The three injected collaborators are the only shared state; Gson
 * instances are created inside each handler rather than kept in fields.
 */
package in.oblaro.academia.restcontrollers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import in.oblaro.academia.helpers.AcademiaApplicationHelper;
import in.oblaro.academia.model.AcademiaApplication;
import in.oblaro.academia.model.v2.CancelledCreditNoteDto;
import in.oblaro.academia.model.v2.CancelledReceiptDto;
import in.oblaro.academia.model.v2.DiscountDto;
import in.oblaro.academia.model.v2.InvoiceCancelledDto;
import in.oblaro.academia.model.v2.InvoiceDto;
import in.oblaro.academia.model.v2.ReceiptDto;
import in.oblaro.academia.model.v2.StudentRecord;
import in.oblaro.academia.services.ApplicationPropertiesService;
import in.oblaro.academia.util.RestJsonClient;
import in.oblaro.academia.webhooklistner.MessageProcessorException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriUtils;

@RestController
@RequestMapping("/academia/api/v1/finance")
@Api(value = "Finance", description = "Finance", tags = { "Finance" })
@CrossOrigin
@Validated
public class FinanceRestService {

    private static final Logger log = LoggerFactory.getLogger(FinanceRestService.class);

    // Source of the downstream host. Every handler reads ACADEMIA_APPLICATION_HOST from it on each
    // request instead of caching the value in this class.
    @Autowired
    private ApplicationPropertiesService propertiesService;

    // Builds the AcademiaApplication request object and executes it. All seven handlers call
    // getStatusCode on the returned ResponseEntity without a null check, so they need a non-null
    // result for every call.
    @Autowired
    private RestJsonClient restJsonClient;

    // Turns a non-200 downstream body into the text placed in the reasonForFailure field of the
    // error reply.
    @Autowired
    private AcademiaApplicationHelper academiaApplicationHelper;

    // Returns student records for one academy location, filtered by exactly one complete date
    // range (admission or last updated), plus optional program and batch codes. Validation looks
    // only at whether values are present: the date strings are not parsed here, so their format is
    // checked only downstream. For example, both admission bounds pass. Adding only
    // lastUpdatedFromDateStr fails at the pairing check, and adding both last-updated bounds fails
    // at the count check.
    @ApiOperation(value = "GET Student Details", response = StudentRecord.class, responseContainer = "List", notes = "This API is developed to fetch student details from Academia."
            + "<br/><br/>" + "<b>What it does:</b>\n<ul class=\"Custom-ul\">\n"
            + "  <li>This API allows you to fetch student details from Academia that are not yet retrieved.</li>\n"
            + "</ul>" + "<div style=\"margin-top: 30px;\">" + "<b>How it works:</b>\n" + "<ul class=\"Custom-ul\">\n"
            + "  <li>API is designed to capture the student data from Academia and provide the required output.</li>\n"
            + "  <li>Each API has its own method to perform the required task.</li>\n"
            + "  <li>API does check the information for which it is designed.</li>\n"
            + "  <li>It passes all the validation and generates the required output.</li>\n" + "</ul>" + " </div>", nickname = "/getStudentDetails")
    @ApiImplicitParams({ @ApiImplicitParam(name = "Authorization", value = "Provide access token to consume the service", required = true, paramType = "header", dataType = "string") })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully fetched student data"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 401, message = "You are not authorized to view the resource"),
            @ApiResponse(code = 403, message = "Accessing the resource you were trying to reach is forbidden"),
            @ApiResponse(code = 404, message = "The resource you were trying to reach is not found"),
            @ApiResponse(code = 503, message = "Service Unavailable") })
    @GetMapping(path = "/getStudentDetails", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getStudentDataForSAGE200(
            @ApiParam(value = "Academy Location ID", required = true, name = "academyLocationId")
            @RequestParam(value = "academyLocationId", required = true) Long academyLocationId,

            @ApiParam(value = "Program Code", required = false, name = "programCode")
            @RequestParam(value = "programCode", required = false) String programCode,

            @ApiParam(value = "Batch Code", required = false, name = "batchCode")
            @RequestParam(value = "batchCode", required = false) String batchCode,

            @ApiParam(value = "Admission From Date (yyyy-MM-dd)", required = false, name = "admissionFromDateStr")
            @RequestParam(value = "admissionFromDateStr", required = false) String admissionFromDateStr,

            @ApiParam(value = "Admission To Date (yyyy-MM-dd)", required = false, name = "admissionToDateStr")
            @RequestParam(value = "admissionToDateStr", required = false) String admissionToDateStr,

            @ApiParam(value = "Last Updated From Date (yyyy-MM-dd)", required = false, name = "lastUpdatedFromDateStr")
            @RequestParam(value = "lastUpdatedFromDateStr", required = false) String lastUpdatedFromDateStr,

            @ApiParam(value = "Last Updated To Date (yyyy-MM-dd)", required = false, name = "lastUpdatedToDateStr")
            @RequestParam(value = "lastUpdatedToDateStr", required = false) String lastUpdatedToDateStr

    ) throws MessageProcessorException {

        // Validate that both From and To dates for the same group are provided together
        int dateGroupCount = 0;

        // A group counts as present when either bound has non-blank text. The inner test then
        // rejects a half-filled group, so a whitespace-only bound is treated as missing rather
        // than forwarded.
        if (!isNullOrEmpty(admissionFromDateStr) || !isNullOrEmpty(admissionToDateStr)) {
            if (isNullOrEmpty(admissionFromDateStr) || isNullOrEmpty(admissionToDateStr)) {
                log.warn("Both admissionFromDateStr and admissionToDateStr must be provided together.");
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body("{\"reason\":\"Both admissionFromDateStr and admissionToDateStr must be provided together.\"}");
            }
            // dateGroupCount can reach at most 2 in this handler. The two checks after the groups
            // use it to require exactly one complete group.
            dateGroupCount++;
        }

        if (!isNullOrEmpty(lastUpdatedFromDateStr) || !isNullOrEmpty(lastUpdatedToDateStr)) {
            if (isNullOrEmpty(lastUpdatedFromDateStr) || isNullOrEmpty(lastUpdatedToDateStr)) {
                log.warn("Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.");
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body("{\"reason\":\"Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }

        // With zero groups the downstream query would have no date bound at all, so the request is
        // refused before any call is made.
        if (dateGroupCount == 0) {
            log.warn("No date filter provided. At least one is required.");
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body("{\"reason\":\"At least one of Admission Date or Last Updated Date range must be provided.\"}");
        }

        // Both groups complete gives a count of 2; the caller gets a message asking for one range
        // at a time.
        if (dateGroupCount > 1) {
            log.warn("More than one date filter provided. Only one is allowed.");
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body("{\"reason\":\"Only one of Admission Date or Last Updated Date range should be provided at a time.\"}");
        }

        // Build downstream API path including all filter parameters
        StringBuilder apiPathBuilder = new StringBuilder("/rest/student/findStudentDataForSAGE200");
        // academyLocationId is a Long bound by Spring, so it needs no encoding. A non-numeric
        // value is rejected by Spring's type conversion before this method runs.
        apiPathBuilder.append("?academyLocationId=").append(academyLocationId);

        // Each optional value is appended only when it has non-blank text and goes through
        // encodeQueryValue. A value such as A&B becomes A%26B and cannot split into a second query
        // parameter.
        if (!isNullOrEmpty(programCode)) {
            apiPathBuilder.append("&programCode=").append(encodeQueryValue(programCode));
        }
        if (!isNullOrEmpty(batchCode)) {
            apiPathBuilder.append("&batchCode=").append(encodeQueryValue(batchCode));
        }

        // The bounds of both groups are appended with independent checks. Validation has already
        // left exactly one complete group, so only that pair actually reaches the query.
        if (!isNullOrEmpty(admissionFromDateStr)) {
            apiPathBuilder.append("&admissionFromDateStr=").append(encodeQueryValue(admissionFromDateStr));
        }
        if (!isNullOrEmpty(admissionToDateStr)) {
            apiPathBuilder.append("&admissionToDateStr=").append(encodeQueryValue(admissionToDateStr));
        }
        if (!isNullOrEmpty(lastUpdatedFromDateStr)) {
            apiPathBuilder.append("&lastUpdatedFromDateStr=").append(encodeQueryValue(lastUpdatedFromDateStr));
        }
        if (!isNullOrEmpty(lastUpdatedToDateStr)) {
            apiPathBuilder.append("&lastUpdatedToDateStr=").append(encodeQueryValue(lastUpdatedToDateStr));
        }

        String apiPath = apiPathBuilder.toString();
        log.debug("Downstream Academia API path built: {}", apiPath);

        // Prepare application object
        String academiaHost = propertiesService.getPropertiesValueByKey("ACADEMIA_APPLICATION_HOST");
        // The debug log carries the full URL, host included, which helps when the property points
        // at an unexpected host.
        log.debug("Calling Academia API at full URL: {}", academiaHost + apiPath);

        // The full URL is wrapped in an AcademiaApplication, and callAcademiaServices sends it
        // with the GET verb, returning the downstream status and raw body.
        AcademiaApplication app = restJsonClient.getApplication("123", academiaHost + apiPath, null);

        // Call the Academia service
        ResponseEntity<String> response = restJsonClient.callAcademiaServices(app, "GET");
        log.info("Fetch student data response status: {}", response.getStatusCode());

        // Only HTTP 200 counts as success. Any other code, including other 2xx codes, goes to the
        // error branch and is echoed to the caller.
        if (response.getStatusCode() == HttpStatus.OK) {
            log.debug("Academia API returned HTTP 200. Parsing response...");

            // setDateFormat applies the yyyy-MM-dd pattern to any java.util.Date fields, both when
            // reading the downstream body and when writing the reply. serializeNulls keeps null
            // fields in the output instead of dropping them, so callers always see the field
            // names.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").serializeNulls().create();

            // Deserialize response into list of StudentRecord objects
            Type studentListType = new TypeToken<List<StudentRecord>>() {
            }.getType();

            // The body is parsed into typed records and then serialized again rather than passed
            // through. As a result, JSON fields that StudentRecord does not declare are dropped,
            // and Date fields are rewritten with the configured pattern.
            List<StudentRecord> students = gson.fromJson(response.getBody(), studentListType);

            // A null list (Gson returns null for an empty body or a JSON null) and an empty array
            // both produce 404 with the fixed No Data Found reason.
            if (students != null && !students.isEmpty()) {
                log.info("Fetched {} student record(s) from Academia service", students.size());

                String json = gson.toJson(students);
                return ResponseEntity.ok(json);
            } else {
                log.warn("No student records found for the applied filters.");
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"reason\":\"No Data Found.\"}");
            }
        } else {
            // Handle Academia API error
            String message = academiaApplicationHelper.findAcademiaException(response.getBody());
            log.error("Failed to fetch student data from Academia. Status: {}, Reason: {}", response.getStatusCode(), message);

            // The downstream status is reused for this reply, so a downstream 401 or 503 reaches
            // the caller unchanged. The reason is wrapped in a single-field reasonForFailure
            // object.
            return ResponseEntity.status(response.getStatusCode()).body("{\"reasonForFailure\":\"" + message + "\"}");
        }
    }


    // Returns invoices for one academy location, filtered by exactly one of three complete date
    // ranges (billing, creation or last updated) and, optionally, a student code. The flow mirrors
    // the student handler: presence-only validation, encoded query, GET, re-serialization. The
    // differences are that validation failures are not logged and that the downstream path is the
    // billHeader invoice lookup.
    @ApiOperation(value = "GET Invoices ", response = InvoiceDto.class, responseContainer = "List", notes = "This API is developed to get Invoice Data Details List."
            + "<br/><br/> <b> What it does:</b>\n<ul class=\"Custom-ul\">\n  <li>This API allows you to get Invoice Data Details List.</li>\n</ul>"
            + "<div style=\" margin-top: 30px; \"><b>How it works:</b>\n<ul  class=\"Custom-ul\">\n"
            + "  <li>API is designed to capture the data and provide the required output.</li>\n"
            + "  <li>Each API has its own method to perform the required task.</li>\n"
            + "  <li>API does check the information for which it is designed.</li>\n"
            + "  <li>It passes all the validation and generates the required output.</li>\n"
            + "</ul> </div> ", nickname = "/getInvoiceDetailsList")
    @ApiImplicitParams({ @ApiImplicitParam(name = "Authorization", value = "Provide access token to consume the service", required = true, paramType = "header", dataType = "string") })
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Successfully fetched student data"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 401, message = "You are not authorized to view the resource"),
            @ApiResponse(code = 403, message = "Accessing the resource you were trying to reach is forbidden"),
            @ApiResponse(code = 404, message = "The resource you were trying to reach is not found"),
            @ApiResponse(code = 503, message = "Service Unavailable") })
    @GetMapping(path = "/getInvoiceDetailsList", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getInvoices(
            @ApiParam(value = "Academy Location ID", required = true, name = "academyLocationId")
            @RequestParam(value = "academyLocationId", required = true) Long academyLocationId,

            @ApiParam(value = "Billing From Date (yyyy-MM-dd)", required = false, name = "billingFromDateStr")
            @RequestParam(value = "billingFromDateStr", required = false) String billingFromDateStr,

            @ApiParam(value = "Billing To Date (yyyy-MM-dd)", required = false, name = "billingToDateStr")
            @RequestParam(value = "billingToDateStr", required = false) String billingToDateStr,

            @ApiParam(value = "Student Code", required = false, name = "studentCode")
            @RequestParam(value = "studentCode", required = false) String studentCode,

            @ApiParam(value = "Creation From Date (yyyy-MM-dd)", required = false, name = "creationFromDateStr")
            @RequestParam(value = "creationFromDateStr", required = false) String creationFromDateStr,

            @ApiParam(value = "Creation To Date (yyyy-MM-dd)", required = false, name = "creationToDateStr")
            @RequestParam(value = "creationToDateStr", required = false) String creationToDateStr,

            @ApiParam(value = "Last Updated From Date (yyyy-MM-dd)", required = false, name = "lastUpdatedFromDateStr")
            @RequestParam(value = "lastUpdatedFromDateStr", required = false) String lastUpdatedFromDateStr,

            @ApiParam(value = "Last Updated To Date (yyyy-MM-dd)", required = false, name = "lastUpdatedToDateStr")
            @RequestParam(value = "lastUpdatedToDateStr", required = false) String lastUpdatedToDateStr

    ) throws MessageProcessorException {

        // The three groups are checked in a fixed order, and the first half-filled group returns
        // its own 400 message. With billing complete and only creationFromDateStr set, the caller
        // sees the creation pairing message, not the count message.
        int dateGroupCount = 0;

        if (!isNullOrEmpty(billingFromDateStr) || !isNullOrEmpty(billingToDateStr)) {
            if (isNullOrEmpty(billingFromDateStr) || isNullOrEmpty(billingToDateStr)) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body("{\"reason\":\"Both billingFromDate and billingToDate must be provided together.\"}");
            }
            dateGroupCount++;
        }

        if (!isNullOrEmpty(creationFromDateStr) || !isNullOrEmpty(creationToDateStr)) {
            if (isNullOrEmpty(creationFromDateStr) || isNullOrEmpty(creationToDateStr)) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body("{\"reason\":\"Both creationDateFrom and creationDateTo must be provided together.\"}");
            }
            dateGroupCount++;
        }

        if (!isNullOrEmpty(lastUpdatedFromDateStr) || !isNullOrEmpty(lastUpdatedToDateStr)) {
            if (isNullOrEmpty(lastUpdatedFromDateStr) || isNullOrEmpty(lastUpdatedToDateStr)) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body("{\"reason\":\"Both updateDateFrom and updateDateTo must be provided together.\"}");
            }
            dateGroupCount++;
        }

        // No group at all means no date bound; the request is refused before the downstream call.
        if (dateGroupCount == 0) {
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body("{\"reason\":\"At least one of Billing Date, Creation Date, or Update Date range must be provided.\"}");
        }

        // Exactly one complete group must remain. For instance, billing and creation both complete
        // give a count of 2 and are rejected.
        if (dateGroupCount > 1) {
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body("{\"reason\":\"Only one of Billing Date, Creation Date, or Update Date range should be provided at a time.\"}");
        }

        StringBuilder apiPathBuilder = new StringBuilder("/rest/billHeader/findInvoicesForSage200");
        apiPathBuilder.append("?academyLocationId=").append(academyLocationId);

        if (!isNullOrEmpty(billingFromDateStr)) {
            apiPathBuilder.append("&billingFromDateStr=").append(encodeQueryValue(billingFromDateStr));
        }
        if (!isNullOrEmpty(billingToDateStr)) {
            apiPathBuilder.append("&billingToDateStr=").append(encodeQueryValue(billingToDateStr));
        }
        // This test uses isEmpty instead of isNullOrEmpty, so a studentCode made only of spaces is
        // still forwarded, encoded as %20 sequences. studentCode does not count toward
        // dateGroupCount.
        if (studentCode != null && !studentCode.isEmpty()) {
            apiPathBuilder.append("&studentCode=").append(encodeQueryValue(studentCode));
        }

        if (!isNullOrEmpty(creationFromDateStr)) {
            apiPathBuilder.append("&creationFromDateStr=").append(encodeQueryValue(creationFromDateStr));
        }
        if (!isNullOrEmpty(creationToDateStr)) {
            apiPathBuilder.append("&creationToDateStr=").append(encodeQueryValue(creationToDateStr));
        }
        if (!isNullOrEmpty(lastUpdatedFromDateStr)) {
            apiPathBuilder.append("&lastUpdatedFromDateStr=").append(encodeQueryValue(lastUpdatedFromDateStr));
        }
        if (!isNullOrEmpty(lastUpdatedToDateStr)) {
            apiPathBuilder.append("&lastUpdatedToDateStr=").append(encodeQueryValue(lastUpdatedToDateStr));
        }

        // The StringBuilder itself is handed to the logger and to the concatenation below; its
        // toString supplies the path text in both places.
        log.info("Calling Academia service with URL: {}", apiPathBuilder);

        String academiaHost = propertiesService.getPropertiesValueByKey("ACADEMIA_APPLICATION_HOST");
        // Host and path are joined by plain concatenation, and the path already starts with a
        // slash. The property value therefore has to carry scheme and host in a form that ends
        // where the path begins.
        AcademiaApplication app = restJsonClient.getApplication("123", academiaHost + apiPathBuilder, null);
        ResponseEntity<String> response = restJsonClient.callAcademiaServices(app, "GET");

        // As in the student handler, only 200 is success. Any other status skips parsing and falls
        // through to the reasonForFailure reply after this block.
        if (response.getStatusCode() == HttpStatus.OK) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").serializeNulls().create();
            List<InvoiceDto> invoices = gson.fromJson(response.getBody(), new TypeToken<List<InvoiceDto>>() {
            }.getType());

            // The null guard is needed because Gson returns null for an empty body.
            // CollectionUtils.isEmpty below treats null and an empty list alike, giving 404 in
            // both cases.
            log.info("Fetched {} invoices from Academia service", invoices == null ? 0 : invoices.size());

            if (CollectionUtils.isEmpty(invoices)) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"reason\":\"No Data Found.\"}");
            } else {
                String json = gson.toJson(invoices);
                return ResponseEntity.ok(json);
            }
        }
        // Reached only when the downstream status was not 200, because both branches of the
        // success block return.
        String message = academiaApplicationHelper.findAcademiaException(response.getBody());
        log.error("Failed to fetch invoices. Status: {}, Reason: {}", response.getStatusCode(), message);
        return ResponseEntity.status(response.getStatusCode()).body("{\"reasonForFailure\":\"" + message + "\"}");
    }


    // Treats null, empty and whitespace-only strings as absent. trim strips leading and trailing
    // characters up to the space code point, so a string of spaces or a lone tab both count as
    // empty.
    private boolean isNullOrEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    // Percent-encodes every character outside the URI unreserved set, using its UTF-8 bytes. A
    // space becomes %20, & becomes %26, and a non-ASCII letter becomes a multi-byte escape. The
    // handlers rely on this so that each caller value stays inside a single query parameter.
    private static String encodeQueryValue(String value) {
        return UriUtils.encode(value, StandardCharsets.UTF_8);
    }


    // Returns cancelled invoices for one academy location. It uses the one-complete-group rule
    // over cancellation, creation and last-updated ranges, with an optional student code. Blank
    // checks use StringUtils.hasText instead of isNullOrEmpty, and the 400 replies are built with
    // badRequest, which sets the same status as status(BAD_REQUEST). The date strings are
    // forwarded as given, without parsing.
    @ApiOperation(value = "GET Cancelled Invoices",
            response = InvoiceCancelledDto.class,
            responseContainer = "List",
            notes = "This API is developed to fetch cancelled invoice records from Academia for integration. "
                    + "<br/><br/><b>What it does:</b>\n<ul class=\"Custom-ul\">\n"
                    + "  <li>This API allows you to retrieve invoice cancellation records from Academia.</li>\n"
                    + "  <li>It ensures accurate reversal tracking by providing key details such as cancellation date, "
                    + "invoice ID, amount, reason, and status.</li>\n"
                    + "</ul><div style=\"margin-top: 30px;\"><b>How it works:</b>\n<ul class=\"Custom-ul\">\n"
                    + "  <li>The API triggers on invoice cancellation and transmits a structured JSON payload to the consuming system.</li>\n"
                    + "  <li>Only one date filter group (Cancellation, Creation, or Update) can be applied per request to avoid ambiguity.</li>\n"
                    + "  <li>Mandatory fields like cancelDate, invoiceId, type, amount, and status are validated before response.</li>\n"
                    + "  <li>Optional fields such as cancellation reason and student code are included when present.</li>\n"
                    + "  <li>Error handling and audit logging are in place for traceability of failed or partial syncs.</li>\n"
                    + "</ul> </div>",
            nickname = "/getNewCancelledInvoiceList")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "Authorization",
                    value = "Provide access token to consume the service",
                    required = true,
                    paramType = "header",
                    dataType = "string")
    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully fetched student data"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 401, message = "You are not authorized to view the resource"),
            @ApiResponse(code = 403, message = "Accessing the resource you were trying to reach is forbidden"),
            @ApiResponse(code = 404, message = "The resource you were trying to reach is not found"),
            @ApiResponse(code = 503, message = "Service Unavailable")
    })

    @GetMapping(path = "/getNewCancelledInvoiceList", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getCancelledInvoices(
            @ApiParam(value = "Academy Location ID", required = true, name = "academyLocationId")
            @RequestParam(value = "academyLocationId", required = true) Long academyLocationId,

            @ApiParam(value = "Student Code", required = false, name = "studentCode")
            @RequestParam(value = "studentCode", required = false) String studentCode,

            @ApiParam(value = "Cancellation From Date (yyyy-MM-dd)", required = false, name = "cancellationFromDateStr")
            @RequestParam(value = "cancellationFromDateStr", required = false) String cancellationFromDateStr,

            @ApiParam(value = "Cancellation To Date (yyyy-MM-dd)", required = false, name = "cancellationToDateStr")
            @RequestParam(value = "cancellationToDateStr", required = false) String cancellationToDateStr,

            @ApiParam(value = "Creation From Date (yyyy-MM-dd)", required = false, name = "creationFromDateStr")
            @RequestParam(value = "creationFromDateStr", required = false) String creationFromDateStr,

            @ApiParam(value = "Creation To Date (yyyy-MM-dd)", required = false, name = "creationToDateStr")
            @RequestParam(value = "creationToDateStr", required = false) String creationToDateStr,

            @ApiParam(value = "Last Updated From Date (yyyy-MM-dd)", required = false, name = "lastUpdatedFromDateStr")
            @RequestParam(value = "lastUpdatedFromDateStr", required = false) String lastUpdatedFromDateStr,

            @ApiParam(value = "Last Updated To Date (yyyy-MM-dd)", required = false, name = "lastUpdatedToDateStr")
            @RequestParam(value = "lastUpdatedToDateStr", required = false) String lastUpdatedToDateStr
    ) throws MessageProcessorException {

        // StringUtils.hasText is false for null, empty and whitespace-only strings, so the pairing
        // rule rejects the same ordinary blanks as the isNullOrEmpty checks in the invoice
        // handler.
        int dateGroupCount = 0;

        if (StringUtils.hasText(cancellationFromDateStr) || StringUtils.hasText(cancellationToDateStr)) {
            if (!StringUtils.hasText(cancellationFromDateStr) || !StringUtils.hasText(cancellationToDateStr)) {
                return ResponseEntity.badRequest().body("{\"reason\":\"Both cancellationFromDateStr and cancellationToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }

        if (StringUtils.hasText(creationFromDateStr) || StringUtils.hasText(creationToDateStr)) {
            if (!StringUtils.hasText(creationFromDateStr) || !StringUtils.hasText(creationToDateStr)) {
                return ResponseEntity.badRequest().body("{\"reason\":\"Both creationFromDateStr and creationToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }

        if (StringUtils.hasText(lastUpdatedFromDateStr) || StringUtils.hasText(lastUpdatedToDateStr)) {
            if (!StringUtils.hasText(lastUpdatedFromDateStr) || !StringUtils.hasText(lastUpdatedToDateStr)) {
                return ResponseEntity.badRequest().body("{\"reason\":\"Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }

        // Zero groups and more than one group are separate 400 replies with separate messages, so
        // a caller can tell a missing filter from an over-specified one.
        if (dateGroupCount == 0) {
            return ResponseEntity.badRequest().body("{\"reason\":\"At least one complete date range must be provided (Cancelled Invoice, Creation or Last Updated).\"}");
        }

        if (dateGroupCount > 1) {
            return ResponseEntity.badRequest().body("{\"reason\":\"Only one date range group can be used per request (Cancelled Invoice, Creation or Last Updated).\"}");
        }

        StringBuilder apiPathBuilder = new StringBuilder("/rest/billHeader/findCancelledInvoicesForSage200");
        apiPathBuilder.append("?academyLocationId=").append(academyLocationId);

        // studentCode is an independent optional filter. It does not count toward dateGroupCount
        // and can be combined with any one date group.
        if (StringUtils.hasText(studentCode)) {
            apiPathBuilder.append("&studentCode=").append(encodeQueryValue(studentCode));
        }
        if (StringUtils.hasText(cancellationFromDateStr)) {
            apiPathBuilder.append("&cancellationFromDateStr=").append(encodeQueryValue(cancellationFromDateStr));
        }
        if (StringUtils.hasText(cancellationToDateStr)) {
            apiPathBuilder.append("&cancellationToDateStr=").append(encodeQueryValue(cancellationToDateStr));
        }
        if (StringUtils.hasText(creationFromDateStr)) {
            apiPathBuilder.append("&creationFromDateStr=").append(encodeQueryValue(creationFromDateStr));
        }
        if (StringUtils.hasText(creationToDateStr)) {
            apiPathBuilder.append("&creationToDateStr=").append(encodeQueryValue(creationToDateStr));
        }
        if (StringUtils.hasText(lastUpdatedFromDateStr)) {
            apiPathBuilder.append("&lastUpdatedFromDateStr=").append(encodeQueryValue(lastUpdatedFromDateStr));
        }
        if (StringUtils.hasText(lastUpdatedToDateStr)) {
            apiPathBuilder.append("&lastUpdatedToDateStr=").append(encodeQueryValue(lastUpdatedToDateStr));
        }

        // The property value and path are concatenated directly; the StringBuilder contributes its
        // text through toString.
        String fullURL = propertiesService.getPropertiesValueByKey("ACADEMIA_APPLICATION_HOST") + apiPathBuilder;
        AcademiaApplication app = restJsonClient.getApplication("123", fullURL, null);
        // The content type is set to JSON on the request object before sending, which the student
        // and invoice handlers do not do.
        app.setContentType(MediaType.APPLICATION_JSON_VALUE);

        // callAcademiaServices is given the GET verb as a string. The returned ResponseEntity
        // carries both the downstream status and the raw body used below.
        ResponseEntity<String> response = restJsonClient.callAcademiaServices(app, "GET");
        log.info("Cancelled Invoices Fetch Response: {}", response.getStatusCode());

        // The Gson here uses the same yyyy-MM-dd date pattern and null handling as the invoice
        // handler, so both endpoints write dates in one shape.
        if (response.getStatusCode() == HttpStatus.OK) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").serializeNulls().create();
            List<InvoiceCancelledDto> invoices = gson.fromJson(
                    response.getBody(),
                    new TypeToken<List<InvoiceCancelledDto>>() {
                    }.getType()
            );

            // The ternary keeps the log from dereferencing a null list when the body was empty;
            // the emptiness check that follows decides between 404 and 200.
            log.info("Fetched {} invoices from Academia service", invoices == null ? 0 : invoices.size());

            if (CollectionUtils.isEmpty(invoices)) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"reason\":\"No Data Found.\"}");
            } else {
                String json = gson.toJson(invoices);
                return ResponseEntity.ok(json);
            }
        }

        // Non-200 path: the downstream status is echoed and the reason text is wrapped in
        // reasonForFailure.
        String message = academiaApplicationHelper.findAcademiaException(response.getBody());
        log.error("Failed to fetch invoices. Status: {}, Reason: {}", response.getStatusCode(), message);

        return ResponseEntity.status(response.getStatusCode()).body("{\"reasonForFailure\":\"" + message + "\"}");
    }

    // Returns receipts for one academy location and differs from the other handlers in three ways.
    // Dates are parsed and range-checked here. A student code, application code or sponsor may
    // replace the date range as the only filter. A dedicated Gson writes dates as UTC timestamps.
    // The query parameter names (receiptFromDate, creationFromTimestamp, lastUpdatedFromTimestamp
    // and their To forms) differ from the downstream names they are forwarded under
    // (receiptFromDateStr, creationFromDateStr and so on).
    @ApiOperation(value = "GET Receipts",
            response = ReceiptDto.class,
            responseContainer = "List",
            notes = "This API is developed to fetch receipt records from Academia for integration. "
                    + "<br/><br/><b>What it does:</b>\n<ul class=\"Custom-ul\">\n"
                    + "  <li>This API allows you to retrieve receipt records from Academia.</li>\n"
                    + "  <li>It ensures accurate payment tracking by providing key details such as receipt date, "
                    + "student account number, cost center, payment amount, and status.</li>\n"
                    + "</ul><div style=\"margin-top: 30px;\"><b>How it works:</b>\n<ul class=\"Custom-ul\">\n"
                    + "  <li>The API triggers on receipt creation and transmits a structured JSON payload to the consuming system.</li>\n"
                    + "  <li>Only one date filter group (Receipt, Creation, or Last Updated) can be applied per request to avoid ambiguity.</li>\n"
                    + "  <li>Mandatory fields like receiptDate, studentAccountNumber, costcenter, paymentAmount, and paymentReference are expected to be validated by the downstream API.</li>\n"
                    + "  <li>Optional fields such as description and status are included when present.</li>\n"
                    + "  <li>Error handling and audit logging are in place for traceability of failed or partial syncs.</li>\n"
                    + "</ul> </div>",
            nickname = "/getReceipts")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "Authorization",
                    value = "Provide access token to consume the service",
                    required = true,
                    paramType = "header",
                    dataType = "string")
    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully fetched student data"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 401, message = "You are not authorized to view the resource"),
            @ApiResponse(code = 403, message = "Accessing the resource you were trying to reach is forbidden"),
            @ApiResponse(code = 404, message = "The resource you were trying to reach is not found"),
            @ApiResponse(code = 503, message = "Service Unavailable")
    })
    @GetMapping(path = "/getReceipts", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getReceiptsForSage200(
            @ApiParam(value = "Academy Location ID", required = true, name = "academyLocationId")
            @RequestParam(value = "academyLocationId", required = true) Long academyLocationId,

            @ApiParam(value = "Student Code", required = false, name = "studentCode")
            @RequestParam(value = "studentCode", required = false) String studentCode,

            @ApiParam(value = "Application Code", required = false, name = "applicationCode")
            @RequestParam(value = "applicationCode", required = false) String applicationCode,

            @ApiParam(value = "Sponsor", required = false, name = "sponsor")
            @RequestParam(value = "sponsor", required = false) String sponsor,

            @ApiParam(value = "Receipt From Date (yyyy-MM-dd)", required = false, name = "receiptFromDate")
            @RequestParam(value = "receiptFromDate", required = false) String receiptFromDateStr,

            @ApiParam(value = "Receipt To Date (yyyy-MM-dd)", required = false, name = "receiptToDate")
            @RequestParam(value = "receiptToDate", required = false) String receiptToDateStr,

            @ApiParam(value = "Creation From Date (yyyy-MM-dd)", required = false, name = "creationFromTimestamp")
            @RequestParam(value = "creationFromTimestamp", required = false) String creationFromDateStr,

            @ApiParam(value = "Creation To Date (yyyy-MM-dd)", required = false, name = "creationToTimestamp")
            @RequestParam(value = "creationToTimestamp", required = false) String creationToDateStr,

            @ApiParam(value = "Last Updated From Date (yyyy-MM-dd)", required = false, name = "lastUpdatedFromTimestamp")
            @RequestParam(value = "lastUpdatedFromTimestamp", required = false) String lastUpdatedFromDateStr,

            @ApiParam(value = "Last Updated To Date (yyyy-MM-dd)", required = false, name = "lastUpdatedToTimestamp")
            @RequestParam(value = "lastUpdatedToTimestamp", required = false) String lastUpdatedToDateStr) throws MessageProcessorException {

        // The outer try turns a RuntimeException into a 500 whose reason is the exception message,
        // and any other exception into a 500 with a fixed message. This covers failures from the
        // property lookup, the downstream call or the validation code. Only the inner catches
        // produce the 400 for bad dates and the parse-specific 500.
        try {
            // Parsed bounds start as null, and null later means not supplied. Parsing runs first,
            // so a malformed value is rejected before the pairing and count rules are looked at.
            LocalDate receiptFrom = null, receiptTo = null;
            LocalDateTime creationFrom = null, creationTo = null, lastUpdatedFrom = null, lastUpdatedTo = null;

            try {
                // Receipt dates must be plain yyyy-MM-dd. Creation and last-updated values accept
                // either a full ISO date-time or a bare date. The boolean tells the parser how to
                // widen a bare date: true for the start of the day, false for 23:59:59.
                if (StringUtils.hasText(receiptFromDateStr))
                    receiptFrom = parseReceiptDate(receiptFromDateStr);
                if (StringUtils.hasText(receiptToDateStr))
                    receiptTo = parseReceiptDate(receiptToDateStr);

                if (StringUtils.hasText(creationFromDateStr))
                    creationFrom = parseDateTimeOrBadRequest(creationFromDateStr, true);
                if (StringUtils.hasText(creationToDateStr))
                    creationTo = parseDateTimeOrBadRequest(creationToDateStr, false);

                if (StringUtils.hasText(lastUpdatedFromDateStr))
                    lastUpdatedFrom = parseDateTimeOrBadRequest(lastUpdatedFromDateStr, true);
                if (StringUtils.hasText(lastUpdatedToDateStr))
                    lastUpdatedTo = parseDateTimeOrBadRequest(lastUpdatedToDateStr, false);
            } catch (ResponseStatusException ex) {
                // Both parse helpers report bad input by throwing ResponseStatusException. Its
                // reason text is wrapped into the usual reason object with a 400, so the caller
                // learns which format was expected.
                return ResponseEntity.badRequest().body("{\"reason\":\"" + ex.getReason() + "\"}");
            }

            // Validate date range group — both receipt, creation, or lastUpdated must be complete
            int dateGroupCount = 0;

            // Pairing is checked on the parsed values. Each parse helper returns null only for
            // blank input, so this is the same as checking that both strings have text.
            if (receiptFrom != null || receiptTo != null) {
                if (receiptFrom == null || receiptTo == null) {
                    return ResponseEntity.badRequest()
                            .body("{\"reason\":\"Both receiptFromDateStr and receiptToDateStr must be provided together.\"}");
                }
                dateGroupCount++;
            }

            if (creationFrom != null || creationTo != null) {
                if (creationFrom == null || creationTo == null) {
                    return ResponseEntity.badRequest()
                            .body("{\"reason\":\"Both creationFromDateStr and creationToDateStr must be provided together.\"}");
                }
                dateGroupCount++;
            }

            if (lastUpdatedFrom != null || lastUpdatedTo != null) {
                if (lastUpdatedFrom == null || lastUpdatedTo == null) {
                    return ResponseEntity.badRequest()
                            .body("{\"reason\":\"Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.\"}");
                }
                dateGroupCount++;
            }

            // More than one complete group is rejected, but zero is allowed at this point, because
            // a code filter below can stand in for the dates.
            if (dateGroupCount > 1) {
                return ResponseEntity.badRequest()
                        .body("{\"reason\":\"Only one date range group can be used per request (Receipt, Creation, or Last Updated).\"}");
            }

            // Validate only one of studentCode, applicationCode, sponsor
            int codeGroupCount = 0;
            // Student code, application code and sponsor are mutually exclusive. Each non-blank
            // one adds 1, so supplying two of them gives 2 and a 400.
            if (StringUtils.hasText(studentCode)) codeGroupCount++;
            if (StringUtils.hasText(applicationCode)) codeGroupCount++;
            if (StringUtils.hasText(sponsor)) codeGroupCount++;

            if (codeGroupCount > 1) {
                return ResponseEntity.badRequest()
                        .body("{\"reason\":\"Only one among studentCode, applicationCode, or sponsor can be provided per request.\"}");
            }

            // Either a date range group or a code must be provided
            if (dateGroupCount == 0 && codeGroupCount == 0) {
                // Reached when neither a date group nor a code is present. For example, only
                // sponsor set gives dateGroupCount 0 and codeGroupCount 1 and passes, while
                // nothing set gives 0 and 0 and lands here.
                return ResponseEntity.badRequest()
                        .body("{\"reason\":\"At least one filter must be provided — a date range or one of studentCode, applicationCode, or sponsor.\"}");
            }

            // If a code is used, only one date range group allowed
            if (codeGroupCount == 1 && dateGroupCount > 1) {
                return ResponseEntity.badRequest()
                        .body("{\"reason\":\"A studentCode, applicationCode, or sponsor can only be used with one date range type.\"}");
            }

            // Validate chronological order of all date ranges
            if (receiptFrom != null && receiptTo != null && receiptFrom.isAfter(receiptTo)) {
                // A reversed range gets its own message. Equal bounds pass because isAfter is
                // strict.
                return ResponseEntity.badRequest()
                        .body("{\"reason\":\"receiptFromDateStr cannot be after receiptToDateStr.\"}");
            }

            // The comparison uses the widened values. From and to given as the same bare date
            // compare 00:00:00 against 23:59:59 and pass.
            if (creationFrom != null && creationTo != null && creationFrom.isAfter(creationTo)) {
                return ResponseEntity.badRequest()
                        .body("{\"reason\":\"creationFromDateStr cannot be after creationToDateStr.\"}");
            }

            if (lastUpdatedFrom != null && lastUpdatedTo != null && lastUpdatedFrom.isAfter(lastUpdatedTo)) {
                return ResponseEntity.badRequest()
                        .body("{\"reason\":\"lastUpdatedFromDateStr cannot be after lastUpdatedToDateStr.\"}");
            }

            // Enforce max 7-day range only for date-based queries (not for code-based)
            if (codeGroupCount == 0) {
                // The seven-day cap applies only when no code filter is present; with a code, the
                // range may be any length. Receipt dates are compared as midnights, so toDays
                // counts whole days: day 1 to day 8 gives 7 and passes, while day 1 to day 9 gives
                // 8 and is rejected.
                if (receiptFrom != null && receiptTo != null) {
                    if (Duration.between(receiptFrom.atStartOfDay(), receiptTo.atStartOfDay()).toDays() > 7) {
                        return ResponseEntity.badRequest()
                                .body("{\"reason\":\"Difference between receiptFromDate and receiptToDate should not be more than 7 days.\"}");
                    }
                }
                if (creationFrom != null && creationTo != null) {
                    // Duration.toDays truncates. With bare dates widened by the parser, day 1
                    // 00:00:00 to day 8 23:59:59 is 7 days and 23:59:59, counted as 7 and
                    // accepted. Ending on day 9 counts as 8 and is rejected.
                    if (Duration.between(creationFrom, creationTo).toDays() > 7) {
                        return ResponseEntity.badRequest()
                                .body("{\"reason\":\"Difference between creationFromDate and creationToDate should not be more than 7 days.\"}");
                    }
                }
                if (lastUpdatedFrom != null && lastUpdatedTo != null) {
                    // The same truncating seven-day rule as the creation range, applied to the
                    // widened last-updated bounds.
                    if (Duration.between(lastUpdatedFrom, lastUpdatedTo).toDays() > 7) {
                        return ResponseEntity.badRequest()
                                .body("{\"reason\":\"Difference between lastUpdatedFromDate and lastUpdatedToDate should not be more than 7 days.\"}");
                    }
                }
            }

            // Build downstream Academia API path
            StringBuilder apiPathBuilder = new StringBuilder("/rest/receiptHeader/findReceiptsDataForSage200")
                    .append("?academyLocationId=").append(academyLocationId);

            // The codes are appended only when non-blank; after the checks above, at most one of
            // them is present.
            if (StringUtils.hasText(studentCode))
                apiPathBuilder.append("&studentCode=").append(encodeQueryValue(studentCode));
            if (StringUtils.hasText(applicationCode))
                apiPathBuilder.append("&applicationCode=").append(encodeQueryValue(applicationCode));
            if (StringUtils.hasText(sponsor))
                apiPathBuilder.append("&sponsor=").append(encodeQueryValue(sponsor));

            // Each date bound is forwarded as the caller's original string, not as the parsed
            // value. A bare creation or last-updated date therefore reaches the downstream service
            // without the local start-of-day or 23:59:59 widening used for validation.
            if (receiptFrom != null)
                apiPathBuilder.append("&receiptFromDateStr=").append(encodeQueryValue(receiptFromDateStr));
            if (receiptTo != null)
                apiPathBuilder.append("&receiptToDateStr=").append(encodeQueryValue(receiptToDateStr));

            if (creationFrom != null)
                apiPathBuilder.append("&creationFromDateStr=").append(encodeQueryValue(creationFromDateStr));
            if (creationTo != null)
                apiPathBuilder.append("&creationToDateStr=").append(encodeQueryValue(creationToDateStr));

            if (lastUpdatedFrom != null)
                apiPathBuilder.append("&lastUpdatedFromDateStr=").append(encodeQueryValue(lastUpdatedFromDateStr));
            if (lastUpdatedTo != null)
                apiPathBuilder.append("&lastUpdatedToDateStr=").append(encodeQueryValue(lastUpdatedToDateStr));

            // The host comes from the property on every request, and the path is appended by plain
            // concatenation.
            String fullURL = propertiesService.getPropertiesValueByKey("ACADEMIA_APPLICATION_HOST") + apiPathBuilder;
            AcademiaApplication app = restJsonClient.getApplication("123", fullURL, null);
            app.setContentType(MediaType.APPLICATION_JSON_VALUE);

            ResponseEntity<String> response = restJsonClient.callAcademiaServices(app, "GET");
            log.info("Receipts Fetch Response: {}", response.getStatusCode());

            // Here the non-200 case returns first, and the success path continues below. The reply
            // uses the same reasonForFailure shape as the other handlers.
            if (response.getStatusCode() != HttpStatus.OK) {
                String message = academiaApplicationHelper.findAcademiaException(response.getBody());
                log.error("Failed to fetch Receipt Details. Status: {}, Reason: {}", response.getStatusCode(), message);
                return ResponseEntity.status(response.getStatusCode()).body("{\"reasonForFailure\":\"" + message + "\"}");

            }

            // This try turns JSON problems into a 500 with a fixed parse message. Gson's syntax
            // errors extend JsonParseException, so a malformed body lands here instead of in the
            // outer RuntimeException catch.
            try {
                // Receipts use their own Gson. The registered deserializer controls how Date
                // fields are read, while the serializer below writes them back out in UTC.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> {
                            // A missing or JSON null value becomes a null Date rather than an
                            // error.
                            if (json == null || json.isJsonNull()) return null;
                            try {
                                // If numeric (epoch millis)
                                if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
                                    // A numeric primitive is read as milliseconds since the epoch;
                                    // for example, 86400000 is exactly one day after it.
                                    return new Date(json.getAsLong());
                                }

                                // If string
                                if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
                                    // A new SimpleDateFormat is built on every call because the
                                    // class keeps mutable parse state and cannot be shared between
                                    // threads. The trailing Z in the first pattern is a quoted
                                    // literal, so the zone comes from setTimeZone and not from the
                                    // text. A value ending in a numeric offset such as +05:30
                                    // fails this pattern.
                                    String dateStr = json.getAsString();
                                    try {
                                        // ISO 8601 parsing
                                        SimpleDateFormat isoSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                        isoSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        return isoSdf.parse(dateStr);
                                    } catch (ParseException e) {
                                        // Fallback for yyyy-MM-dd
                                        SimpleDateFormat dateOnlySdf = new SimpleDateFormat("yyyy-MM-dd");
                                        dateOnlySdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        // DateFormat.parse(String) need not consume the whole
                                        // text. Any string starting with a yyyy-MM-dd prefix,
                                        // including a timestamp the first pattern rejected,
                                        // therefore ends up as midnight UTC of that date.
                                        return dateOnlySdf.parse(dateStr);
                                    }
                                }
                            } catch (ParseException e) {
                                // A ParseException from the fallback escapes the inner catch and
                                // is rewrapped here, so the surrounding JsonParseException catch
                                // turns it into the 500 parse reply.
                                throw new JsonParseException(e);
                            }
                            // Any other JSON shape, such as an object, array or boolean, is read
                            // as a null Date instead of failing.
                            return null;
                        })
                        .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (src, typeOfSrc, context) -> {
                            // Output always uses the full UTC pattern with milliseconds and a
                            // literal Z. For example, a Date read from 86400000 is written with
                            // hour, minute, second and milliseconds all zero.
                            SimpleDateFormat isoSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            isoSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            return new JsonPrimitive(isoSdf.format(src));
                        })
                        .serializeNulls()
                        .create();

                // Unlike the other handlers, this Gson has no setDateFormat. Date fields go
                // through the two adapters registered above, so a date-only input value is written
                // back as a full UTC timestamp.
                List<ReceiptDto> receipts = gson.fromJson(response.getBody(), new TypeToken<List<ReceiptDto>>() {
                }.getType());
                log.info("Fetched {} Receipts Details from Academia service", receipts == null ? 0 : receipts.size());
                // The list is serialized before the emptiness check. For a null list Gson produces
                // the text null, which is then discarded in favour of the 404 reply.
                String json = gson.toJson(receipts);

                if (CollectionUtils.isEmpty(receipts)) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"reason\":\"No Data Found.\"}");
                } else {
                    return ResponseEntity.ok(json);
                }
            } catch (JsonParseException e) {
                log.error("Failed to parse Receipts JSON: {}", e.getMessage());
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body("{\"reason\":\"Failed to parse Receipts JSON.\"}");
            }
        } catch (RuntimeException e) {
            // Passing the message through Gson's toJson yields a quoted, escaped JSON string, or
            // the literal null when the exception has no message, so the body stays valid JSON.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("{\"reason\":" + new Gson().toJson(e.getMessage()) + "}");
        } catch (Exception e) {
            // Any exception that is not a RuntimeException thrown inside the block ends here, with
            // a fixed reason and no exception detail in the body.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("{\"reason\":\"Unexpected error occurred.\"}");
        }
    }

    // Parses a creation or last-updated bound, trying first a full ISO date-time and then a bare
    // ISO date; blank input returns null. ISO_DATE_TIME also accepts an offset or zone, which
    // LocalDateTime.parse drops, so a value ending in +02:00 keeps its local clock time. A bare
    // date becomes 00:00:00 for a from bound and 23:59:59 for a to bound, covering the day up to
    // its last whole second. Anything else throws a 400 ResponseStatusException, which the
    // receipts handler catches.
    private LocalDateTime parseDateTimeOrBadRequest(String input, boolean isFrom) {
        if (!StringUtils.hasText(input)) return null;
        try {
            return LocalDateTime.parse(input, DateTimeFormatter.ISO_DATE_TIME);
        } catch (DateTimeParseException e1) {
            try {
                LocalDate date = LocalDate.parse(input, DateTimeFormatter.ISO_LOCAL_DATE);
                return isFrom ? date.atStartOfDay() : date.atTime(23, 59, 59);
            } catch (DateTimeParseException e2) {
                throw new ResponseStatusException(
                        HttpStatus.BAD_REQUEST,
                        "Invalid timestamp format. Use ISO 8601 format."
                );
            }
        }
    }

    // Accepts only the strict ISO_LOCAL_DATE form yyyy-MM-dd and returns null for blank input. A
    // timestamp, or a month or day without its leading zero, fails with a 400
    // ResponseStatusException whose reason names the expected format.
    private LocalDate parseReceiptDate(String input) {
        if (!StringUtils.hasText(input)) return null;
        try {
            return LocalDate.parse(input, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (DateTimeParseException e) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST,
                    "Invalid receipt date format. Use yyyy-MM-dd."
            );
        }
    }

    // Returns credit-note records for one academy location. Spring requires the Authorization
    // header, so a request without it is rejected before this method runs. The credit-note range
    // is relaxed: a from date alone is accepted and the to date defaults to today, while a to date
    // alone is rejected. The creation and last-updated ranges still need both bounds, and exactly
    // one group must be supplied in total.
    @ApiOperation(value = "GET Credit notes ", response = DiscountDto.class, responseContainer = "List", notes = "This API is developed to fetch discount (credit note) records from Academia for integration. "
            + "<br/><br/><b>What it does:</b>\n<ul class=\"Custom-ul\">\n"
            + "  <li>This API allows you to retrieve discount or credit note records from Academia.</li>\n"
            + "  <li>It ensures accurate ledger and account balances by providing key details such as discount date, "
            + "student account number, cost center, discount amount, and status.</li>\n"
            + "</ul><div style=\"margin-top: 30px;\"><b>How it works:</b>\n<ul class=\"Custom-ul\">\n"
            + "  <li>The API returns only unpulled (new) discount records for synchronization with any Financial Software</li>\n"
            + "  <li>Each discount record includes mandatory fields (discountDate, studentAccountNumber, costCenter, discountAmount, status) "
            + "and optional fields (description, discountReference, orderNumber) when available.</li>\n"
            + "  <li>Discount records are matched to corresponding student and GL accounts for accurate mapping.</li>\n"
            + "  <li>Only one date filter group (Discount Date, Creation Date, or Last Updated Date) can be applied per request to avoid ambiguity. "
            + "At least one complete date range is mandatory.</li>\n"
            + "  <li>Mandatory fields are validated by the downstream API; optional fields are included when present.</li>\n"
            + "  <li>Error handling and audit logging are implemented for traceability and data quality.</li>\n"
            + "  <li>Response includes <code>creationDate</code> and <code>lastUpdatedDate</code> for each record.</li>\n"
            + "</ul></div>", nickname = "/getNewDiscounts")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "Authorization",
                    value = "Provide access token to consume the service",
                    required = true,
                    paramType = "header",
                    dataType = "string")
    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully fetched student data"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 401, message = "You are not authorized to view the resource"),
            @ApiResponse(code = 403, message = "Accessing the resource you were trying to reach is forbidden"),
            @ApiResponse(code = 404, message = "The resource you were trying to reach is not found"),
            @ApiResponse(code = 503, message = "Service Unavailable")
    })

    @GetMapping(path = "/getNewDiscounts", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getDiscountsForSage200(
            @RequestHeader("Authorization") String authorizationToken,

            @ApiParam(value = "Academy Location ID", required = true, name = "academyLocationId")
            @RequestParam("academyLocationId") Long academyLocationId,

            @ApiParam(value = "Student Code", name = "studentCode")
            @RequestParam(value = "studentCode", required = false) String studentCode,

            @ApiParam(value = "Credit Note From Date (yyyy-MM-dd)", name = "creditNoteFromDateStr")
            @RequestParam(value = "creditNoteFromDateStr", required = false) String creditNoteFromDateStr,

            @ApiParam(value = "Credit Note To Date (yyyy-MM-dd)", name = "creditNoteToDateStr")
            @RequestParam(value = "creditNoteToDateStr", required = false) String creditNoteToDateStr,

            @ApiParam(value = "Creation From Date (yyyy-MM-dd)", name = "creationFromDateStr")
            @RequestParam(value = "creationFromDateStr", required = false) String creationFromDateStr,

            @ApiParam(value = "Creation To Date (yyyy-MM-dd)", name = "creationToDateStr")
            @RequestParam(value = "creationToDateStr", required = false) String creationToDateStr,

            @ApiParam(value = "Last Updated From Date (yyyy-MM-dd)", name = "lastUpdatedFromDateStr")
            @RequestParam(value = "lastUpdatedFromDateStr", required = false) String lastUpdatedFromDateStr,

            @ApiParam(value = "Last Updated To Date (yyyy-MM-dd)", name = "lastUpdatedToDateStr")
            @RequestParam(value = "lastUpdatedToDateStr", required = false) String lastUpdatedToDateStr
    ) throws MessageProcessorException {

        // Only whether the header has text is logged, never the token value.
        log.info("Authorization header present: {}", StringUtils.hasText(authorizationToken));
        // All filter values are logged at info level before validation, so rejected requests also
        // leave a record of what was sent.
        log.info("Request received with academyLocationId={}, studentCode={}, creditNoteFrom={}, creditNoteTo={}, creationFrom={}, creationTo={}, lastUpdatedFrom={}, lastUpdatedTo={}",
                academyLocationId, studentCode, creditNoteFromDateStr, creditNoteToDateStr,
                creationFromDateStr, creationToDateStr, lastUpdatedFromDateStr, lastUpdatedToDateStr);

        int dateGroupCount = 0;

        // Starts as the caller's value and is replaced only when a from date arrives without a to
        // date.
        String effectiveCreditNoteToDateStr = creditNoteToDateStr;
        if (StringUtils.hasText(creditNoteFromDateStr)) {
            if (!StringUtils.hasText(creditNoteToDateStr)) {
                // LocalDate.now() uses the server's default time zone, so the default upper bound
                // is the server's current calendar day in ISO form. A from date with no to date
                // therefore means from that date through today.
                effectiveCreditNoteToDateStr = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
            // The credit-note group counts as soon as the from date is present, because a missing
            // to date has just been filled in.
            dateGroupCount++;
        } else if (StringUtils.hasText(creditNoteToDateStr)) {
            // A to date without a from date has no defaulting rule and is rejected.
            return ResponseEntity.badRequest().body("{\"reason\":\"creditNoteFromDateStr must be provided if creditNoteToDateStr is specified.\"}");
        }

        if (StringUtils.hasText(creationFromDateStr) || StringUtils.hasText(creationToDateStr)) {
            if (!StringUtils.hasText(creationFromDateStr) || !StringUtils.hasText(creationToDateStr)) {
                return ResponseEntity.badRequest().body("{\"reason\":\"Both creationFromDateStr and creationToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }

        if (StringUtils.hasText(lastUpdatedFromDateStr) || StringUtils.hasText(lastUpdatedToDateStr)) {
            if (!StringUtils.hasText(lastUpdatedFromDateStr) || !StringUtils.hasText(lastUpdatedToDateStr)) {
                return ResponseEntity.badRequest().body("{\"reason\":\"Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }

        // No complete group, so nothing bounds the query by date and the request is refused.
        if (dateGroupCount == 0) {
            return ResponseEntity.badRequest().body("{\"reason\":\"At least one complete date range must be provided (Credit Note, Creation, or Last Updated).\"}");
        }
        // Two or more complete groups would mix filters, so only one is allowed per request.
        if (dateGroupCount > 1) {
            return ResponseEntity.badRequest().body("{\"reason\":\"Only one date range group can be used per request (Credit Note, Creation, or Last Updated).\"}");
        }

        // Build downstream Academia API URL
        StringBuilder apiPathBuilder = new StringBuilder("/rest/billHeader/findDiscountsForSage200");
        apiPathBuilder.append("?academyLocationId=").append(academyLocationId);
        if (StringUtils.hasText(studentCode)) {
            apiPathBuilder.append("&studentCode=").append(encodeQueryValue(studentCode));
        }
        if (StringUtils.hasText(creditNoteFromDateStr)) {
            apiPathBuilder.append("&creditNoteFromDateStr=").append(encodeQueryValue(creditNoteFromDateStr));
        }
        // The effective to date is appended, so a defaulted today value is sent downstream even
        // though the caller never supplied it.
        if (StringUtils.hasText(effectiveCreditNoteToDateStr)) {
            apiPathBuilder.append("&creditNoteToDateStr=").append(encodeQueryValue(effectiveCreditNoteToDateStr));
        }
        if (StringUtils.hasText(creationFromDateStr)) {
            apiPathBuilder.append("&creationFromDateStr=").append(encodeQueryValue(creationFromDateStr));
        }
        if (StringUtils.hasText(creationToDateStr)) {
            apiPathBuilder.append("&creationToDateStr=").append(encodeQueryValue(creationToDateStr));
        }
        if (StringUtils.hasText(lastUpdatedFromDateStr)) {
            apiPathBuilder.append("&lastUpdatedFromDateStr=").append(encodeQueryValue(lastUpdatedFromDateStr));
        }
        if (StringUtils.hasText(lastUpdatedToDateStr)) {
            apiPathBuilder.append("&lastUpdatedToDateStr=").append(encodeQueryValue(lastUpdatedToDateStr));
        }

        // As in the other handlers, the host property and the encoded path are joined directly
        // into the URL sent downstream.
        String fullURL = propertiesService.getPropertiesValueByKey("ACADEMIA_APPLICATION_HOST") + apiPathBuilder;
        AcademiaApplication app = restJsonClient.getApplication("123", fullURL, null);
        app.setContentType(MediaType.APPLICATION_JSON_VALUE);

        ResponseEntity<String> response = restJsonClient.callAcademiaServices(app, "GET");
        log.info("Discounts Fetch Response: {}", response.getStatusCode());

        // Success path: yyyy-MM-dd for Date fields and null fields kept, matching the other list
        // endpoints apart from receipts.
        if (response.getStatusCode() == HttpStatus.OK) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").serializeNulls().create();

            List<DiscountDto> discounts = gson.fromJson(
                    response.getBody(),
                    new TypeToken<List<DiscountDto>>() {
                    }.getType()
            );

            // The count is logged only on the non-empty branch, so an empty or null result leaves
            // no count in the log.
            if (CollectionUtils.isEmpty(discounts)) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"reason\":\"No Data Found.\"}");
            } else {
                log.info("Fetched {} Discounts Details from Academia service", discounts.size());

                String json = gson.toJson(discounts);
                return ResponseEntity.ok(json);
            }
        } else {
            // Non-200 path: the downstream status is reused and its body is reduced to a reason by
            // the helper.
            String reason = academiaApplicationHelper.findAcademiaException(response.getBody());
            log.error("Discount fetch failed. Status: {}, Reason: {}", response.getStatusCode(), reason);
            return ResponseEntity.status(response.getStatusCode())
                    .body("{\"reasonForFailure\":\"" + reason + "\"}");
        }
    }


    // Returns cancelled receipts for one academy location using the same relaxed rule as the
    // credit-note handler. A cancellation from date alone is accepted with today as the to date, a
    // to date alone is rejected, and creation and last-updated ranges need both bounds. Exactly
    // one group must be used. Spring requires the Authorization header, but this method does not
    // read it.
    @ApiOperation(value = "GET Cancelled Receipts", response = CancelledReceiptDto.class, responseContainer = "List", notes = "This is an API to Cancel Receipt in Academia."
            + "<br/><br/> <b> What it does:</b>\n<ul class=\"Custom-ul\">\n  <li>This API allows you to Cancel Receipt in Academia. </li>\n  <li>This API checks whether the provided data is valid or not and then it Cancel Receipt in the Academia. Please see the response code for appropriate handling of a success or failure</li>\n  <li>After a successful transaction, this API saves the data in academaia.</li></ul>"
            + "<div style=\" margin-top: 30px; \"><b>How it works:</b>\n<ul  class=\"Custom-ul\">\n"
            + "  <li>API is designed to capture the data and provide the required output.</li>\n"
            + "  <li>Each API has its own method to perform the required task.</li>\n"
            + "  <li>API does check the information for which it is designed.</li>\n"
            + "  <li>It passes all the validation and generates the required output.</li>\n"
            + "</ul> </div> ", nickname = "/findCancelledReceipts")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "Authorization",
                    value = "Provide access token to consume the service",
                    required = true,
                    paramType = "header",
                    dataType = "string")
    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully fetched student data"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 401, message = "You are not authorized to view the resource"),
            @ApiResponse(code = 403, message = "Accessing the resource you were trying to reach is forbidden"),
            @ApiResponse(code = 404, message = "The resource you were trying to reach is not found"),
            @ApiResponse(code = 503, message = "Service Unavailable")
    })

    @GetMapping(path = "/findCancelledReceipts", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> findCancelledReceiptsForSage200(
            @RequestHeader("Authorization") String authorizationToken,
            @ApiParam(value = "Academy Location ID", required = true, name = "academyLocationId")
            @RequestParam("academyLocationId") Long academyLocationId,
            @ApiParam(value = "Student Code", name = "studentCode")
            @RequestParam(value = "studentCode", required = false) String studentCode,
            @ApiParam(value = "Cancellation From Date (yyyy-MM-dd)", name = "cancellationFromDateStr")
            @RequestParam(value = "cancellationFromDateStr", required = false) String cancellationFromDateStr,
            @ApiParam(value = "Cancellation To Date (yyyy-MM-dd)", name = "cancellationToDateStr")
            @RequestParam(value = "cancellationToDateStr", required = false) String cancellationToDateStr,
            @ApiParam(value = "Creation From Date (yyyy-MM-dd)", name = "creationFromDateStr")
            @RequestParam(value = "creationFromDateStr", required = false) String creationFromDateStr,
            @ApiParam(value = "Creation To Date (yyyy-MM-dd)", name = "creationToDateStr")
            @RequestParam(value = "creationToDateStr", required = false) String creationToDateStr,
            @ApiParam(value = "Last Updated From Date (yyyy-MM-dd)", name = "lastUpdatedFromDateStr")
            @RequestParam(value = "lastUpdatedFromDateStr", required = false) String lastUpdatedFromDateStr,
            @ApiParam(value = "Last Updated To Date (yyyy-MM-dd)", name = "lastUpdatedToDateStr")
            @RequestParam(value = "lastUpdatedToDateStr", required = false) String lastUpdatedToDateStr
    ) throws MessageProcessorException {

        int dateGroupCount = 0;

        // Holds the cancellation to date actually sent downstream; it differs from the caller's
        // value only when the default is applied.
        String effectiveCancelledReceiptToDateStr = cancellationToDateStr;
        if (StringUtils.hasText(cancellationFromDateStr)) {
            if (!StringUtils.hasText(cancellationToDateStr)) {
                // Same defaulting as the credit-note handler: today's date in the server's default
                // zone, in yyyy-MM-dd form.
                effectiveCancelledReceiptToDateStr = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
            dateGroupCount++;
        } else if (StringUtils.hasText(cancellationToDateStr)) {
            // A cancellation to date with no from date is rejected, since only the from side has a
            // default.
            return ResponseEntity.badRequest().body("{\"reason\":\"cancelledReceiptFromDateStr must be provided if cancelledReceiptToDateStr is specified.\"}");
        }

        if (StringUtils.hasText(creationFromDateStr) || StringUtils.hasText(creationToDateStr)) {
            if (!StringUtils.hasText(creationFromDateStr) || !StringUtils.hasText(creationToDateStr)) {
                return ResponseEntity.badRequest().body("{\"reason\":\"Both creationFromDateStr and creationToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }

        if (StringUtils.hasText(lastUpdatedFromDateStr) || StringUtils.hasText(lastUpdatedToDateStr)) {
            if (!StringUtils.hasText(lastUpdatedFromDateStr) || !StringUtils.hasText(lastUpdatedToDateStr)) {
                return ResponseEntity.badRequest().body("{\"reason\":\"Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }

        // No complete group means no date bound, so the downstream call is skipped.
        if (dateGroupCount == 0) {
            return ResponseEntity.badRequest().body("{\"reason\":\"At least one complete date range must be provided (Cancelled Receipt, Creation, or Last Updated).\"}");
        }
        if (dateGroupCount > 1) {
            return ResponseEntity.badRequest().body("{\"reason\":\"Only one date range group can be used per request (Cancelled Receipt, Creation, or Last Updated).\"}");
        }

        // The downstream path is the receiptHeader cancelled-receipt lookup; the academy location
        // is always the first parameter.
        StringBuilder apiPathBuilder = new StringBuilder("/rest/receiptHeader/findCancelledReceiptsDataForSage200");
        apiPathBuilder.append("?academyLocationId=").append(academyLocationId);

        if (StringUtils.hasText(studentCode)) {
            apiPathBuilder.append("&studentCode=").append(encodeQueryValue(studentCode));
        }
        if (StringUtils.hasText(cancellationFromDateStr)) {
            apiPathBuilder.append("&cancellationFromDateStr=").append(encodeQueryValue(cancellationFromDateStr));
        }
        // The effective value goes out under the cancellationToDateStr name, so a defaulted today
        // value looks to the downstream service like a caller-supplied bound.
        if (StringUtils.hasText(effectiveCancelledReceiptToDateStr)) {
            apiPathBuilder.append("&cancellationToDateStr=").append(encodeQueryValue(effectiveCancelledReceiptToDateStr));
        }
        if (StringUtils.hasText(creationFromDateStr)) {
            apiPathBuilder.append("&creationFromDateStr=").append(encodeQueryValue(creationFromDateStr));
        }
        if (StringUtils.hasText(creationToDateStr)) {
            apiPathBuilder.append("&creationToDateStr=").append(encodeQueryValue(creationToDateStr));
        }
        if (StringUtils.hasText(lastUpdatedFromDateStr)) {
            apiPathBuilder.append("&lastUpdatedFromDateStr=").append(encodeQueryValue(lastUpdatedFromDateStr));
        }
        if (StringUtils.hasText(lastUpdatedToDateStr)) {
            apiPathBuilder.append("&lastUpdatedToDateStr=").append(encodeQueryValue(lastUpdatedToDateStr));

        }

        // Host and path are concatenated as in the other handlers.
        String fullURL = propertiesService.getPropertiesValueByKey("ACADEMIA_APPLICATION_HOST") + apiPathBuilder;
        AcademiaApplication app = restJsonClient.getApplication("123", fullURL, null);
        app.setContentType(MediaType.APPLICATION_JSON_VALUE);

        ResponseEntity<String> response = restJsonClient.callAcademiaServices(app, "GET");
        log.info("Cancelled Receipts Fetch Response: {}", response.getStatusCode());

        // Success is only HTTP 200. The body is parsed into CancelledReceiptDto records and
        // written back with the shared yyyy-MM-dd date pattern.
        if (response.getStatusCode() == HttpStatus.OK) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").serializeNulls().create();
            List<CancelledReceiptDto> cancelledReceipts = gson.fromJson(response.getBody(), new TypeToken<List<CancelledReceiptDto>>() {
            }.getType());

            log.info("Fetched {} cancelled receipts from Academia service", cancelledReceipts == null ? 0 : cancelledReceipts.size());

            // Null and empty results both give 404 with the fixed reason.
            if (CollectionUtils.isEmpty(cancelledReceipts)) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"reason\":\"No Data Found.\"}");
            } else {
                String json = gson.toJson(cancelledReceipts);
                return ResponseEntity.ok(json);
            }
        } else {
            // Non-200 path: status echoed, reason extracted from the downstream body.
            String reason = academiaApplicationHelper.findAcademiaException(response.getBody());
            log.error("Failed to fetch cancelled receipts. Status: {}, Reason: {}", response.getStatusCode(), reason);
            return ResponseEntity.status(response.getStatusCode()).body("{\"reasonForFailure\":\"" + reason + "\"}");
        }
    }


    // Returns cancelled credit notes for one academy location. It applies the same validation as
    // the credit-note and cancelled-receipt handlers, over the cancelCN range and the creation and
    // last-updated ranges. The cancelCN from date alone is enough, with today filling the to date.
    // The records are parsed as CancelledCreditNoteDto and written back with the yyyy-MM-dd date
    // pattern. Spring requires the Authorization header, but this method does not read it.
    @ApiOperation(value = "GET Cancelled Credit Notes", response = CancelledCreditNoteDto.class, responseContainer = "List",
            notes = "<b>Cancelled Credit Notes API</b><br/>"
                    + "Fetches details of cancelled credit notes in the Academia system for financial reporting and audits."
                    + "<br/><ul>"
                    + "<li>Returns mandatory fields: cancelledDate, type, reference, reversalAmount, status, creationDate, lastUpdatedDate.</li>"
                    + "<li>Optional fields: description, paymentReference (may be null).</li>"
                    + "<li>Only retrieves credit notes with status 'Cancelled'.</li>"
                    + "<li>Requires one date range (Cancelled Date, Creation Date, or Update Date); only one range allowed per request.</li>"
                    + "<li>API calls are logged for auditing.</li>"
                    + "</ul>", nickname = "findCancelledDiscounts")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "Authorization", value = "Provide access token to consume the service", required = true, paramType = "header", dataType = "string")
    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Successfully fetched student data"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 401, message = "You are not authorized to view the resource"),
            @ApiResponse(code = 403, message = "Accessing the resource you were trying to reach is forbidden"),
            @ApiResponse(code = 404, message = "The resource you were trying to reach is not found"),
            @ApiResponse(code = 503, message = "Service Unavailable")
    })
    @GetMapping(path = "/findCancelledDiscounts", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> findCancelledDiscountsForSage200(@RequestHeader("Authorization") String authorizationToken,
                                                                        @ApiParam(value = "Academy Location ID", required = true, name = "academyLocationId")
                                                                        @RequestParam("academyLocationId") Long academyLocationId,
                                                                        @ApiParam(value = "Student Code", name = "studentCode")
                                                                        @RequestParam(value = "studentCode", required = false) String studentCode,
                                                                        @ApiParam(value = "Cancel Credit Note From Date (yyyy-MM-dd)", name = "cancelCNFromDateStr")
                                                                        @RequestParam(value = "cancelCNFromDateStr", required = false) String cancelCNFromDateStr,
                                                                        @ApiParam(value = "Cancel Credit Note To Date (yyyy-MM-dd)", name = "cancelCNToDateStr")
                                                                        @RequestParam(value = "cancelCNToDateStr", required = false) String cancelCNToDateStr,
                                                                        @ApiParam(value = "Creation From Date (yyyy-MM-dd)", name = "creationFromDateStr")
                                                                        @RequestParam(value = "creationFromDateStr", required = false) String creationFromDateStr,
                                                                        @ApiParam(value = "Creation To Date (yyyy-MM-dd)", name = "creationToDateStr")
                                                                        @RequestParam(value = "creationToDateStr", required = false) String creationToDateStr,
                                                                        @ApiParam(value = "Last Updated From Date (yyyy-MM-dd)", name = "lastUpdatedFromDateStr")
                                                                        @RequestParam(value = "lastUpdatedFromDateStr", required = false) String lastUpdatedFromDateStr,
                                                                        @ApiParam(value = "Last Updated To Date (yyyy-MM-dd)", name = "lastUpdatedToDateStr")
                                                                        @RequestParam(value = "lastUpdatedToDateStr", required = false) String lastUpdatedToDateStr) throws MessageProcessorException {
        // Counts complete date groups; must end at exactly 1 for the request to proceed.
        int dateGroupCount = 0;
        String effectiveCancelCNToDateStr = cancelCNToDateStr;
        if (StringUtils.hasText(cancelCNFromDateStr)) {
            if (!StringUtils.hasText(cancelCNToDateStr)) {
                // Missing cancelCN to date is replaced by today's date in the server's default
                // zone, in yyyy-MM-dd form.
                effectiveCancelCNToDateStr = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
            dateGroupCount++;
        } else if (StringUtils.hasText(cancelCNToDateStr)) {
            // A cancelCN to date alone is rejected because there is no default for the from side.
            return ResponseEntity.badRequest().body("{\"reason\":\"cancelCNFromDateStr must be provided if cancelCNToDateStr is specified.\"}");
        }
        if (StringUtils.hasText(creationFromDateStr) || StringUtils.hasText(creationToDateStr)) {
            if (!StringUtils.hasText(creationFromDateStr) || !StringUtils.hasText(creationToDateStr)) {
                return ResponseEntity.badRequest().body("{\"reason\":\"Both creationFromDateStr and creationToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }
        if (StringUtils.hasText(lastUpdatedFromDateStr) || StringUtils.hasText(lastUpdatedToDateStr)) {
            if (!StringUtils.hasText(lastUpdatedFromDateStr) || !StringUtils.hasText(lastUpdatedToDateStr)) {
                return ResponseEntity.badRequest().body("{\"reason\":\"Both lastUpdatedFromDateStr and lastUpdatedToDateStr must be provided together.\"}");
            }
            dateGroupCount++;
        }
        // Zero groups: no date bound was given at all.
        if (dateGroupCount == 0) {
            return ResponseEntity.badRequest().body("{\"reason\":\"At least one complete date range must be provided (Cancelled Credit Note, Creation, or Last Updated).\"}");
        }
        if (dateGroupCount > 1) {
            return ResponseEntity.badRequest().body("{\"reason\":\"Only one date range group can be used per request (Cancelled Credit Note, Creation, or Last Updated).\"}");
        }
        // The academy location always leads the query. The remaining values follow only when
        // non-blank, each percent-encoded.
        StringBuilder apiPathBuilder = new StringBuilder("/rest/billHeader/findCancelledDiscountsForSage200");
        apiPathBuilder.append("?academyLocationId=").append(academyLocationId);
        if (StringUtils.hasText(studentCode)) { apiPathBuilder.append("&studentCode=").append(encodeQueryValue(studentCode)); }
        if (StringUtils.hasText(cancelCNFromDateStr)) { apiPathBuilder.append("&cancelCNFromDateStr=").append(encodeQueryValue(cancelCNFromDateStr)); }
        // The effective to date is sent, so a defaulted today value reaches the downstream query.
        if (StringUtils.hasText(effectiveCancelCNToDateStr)) { apiPathBuilder.append("&cancelCNToDateStr=").append(encodeQueryValue(effectiveCancelCNToDateStr)); }
        if (StringUtils.hasText(creationFromDateStr)) { apiPathBuilder.append("&creationFromDateStr=").append(encodeQueryValue(creationFromDateStr)); }
        if (StringUtils.hasText(creationToDateStr)) { apiPathBuilder.append("&creationToDateStr=").append(encodeQueryValue(creationToDateStr)); }
        if (StringUtils.hasText(lastUpdatedFromDateStr)) { apiPathBuilder.append("&lastUpdatedFromDateStr=").append(encodeQueryValue(lastUpdatedFromDateStr)); }
        if (StringUtils.hasText(lastUpdatedToDateStr)) { apiPathBuilder.append("&lastUpdatedToDateStr=").append(encodeQueryValue(lastUpdatedToDateStr)); }
        // The property host and path are joined without a separator, since the path already starts
        // with a slash.
        String fullURL = propertiesService.getPropertiesValueByKey("ACADEMIA_APPLICATION_HOST") + apiPathBuilder;
        AcademiaApplication app = restJsonClient.getApplication("123", fullURL, null);
        app.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The request object is marked as JSON and sent with the GET verb.
        ResponseEntity<String> response = restJsonClient.callAcademiaServices(app, "GET");
        log.info("Cancelled Credit Notes Fetch Response: {}", response.getStatusCode());
        if (response.getStatusCode() == HttpStatus.OK) {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").serializeNulls().create();
            // The anonymous TypeToken keeps the List<CancelledCreditNoteDto> element type at
            // runtime, so Gson builds typed records instead of generic maps.
            List<CancelledCreditNoteDto> cancelledCreditNotes = gson.fromJson(response.getBody(), new TypeToken<List<CancelledCreditNoteDto>>() {}.getType());
            log.info("Fetched {} Discount Details from Academia service", cancelledCreditNotes == null ? 0 : cancelledCreditNotes.size());
            // A null list from an empty body and an empty array both give 404.
            if (CollectionUtils.isEmpty(cancelledCreditNotes)) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body("{\"reason\":\"No Data Found.\"}");
            } else {
                String json = gson.toJson(cancelledCreditNotes);
                return ResponseEntity.ok(json);
            }
        }
        // Reached only for a non-200 status, because the success block returns on both branches.
        String message = academiaApplicationHelper.findAcademiaException(response.getBody());
        log.error("Failed to fetch Discount Details. Status: {}, Reason: {}", response.getStatusCode(), message);
        return ResponseEntity.status(response.getStatusCode()).body("{\"reasonForFailure\":\"" + message + "\"}");
    }

}
