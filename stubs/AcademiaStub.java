/*
 * Stand-in for the Academia host that the finance service calls through ACADEMIA_APPLICATION_HOST.
 * The real host can't be had here; this small program on the JDK alone serves the seven paths of
 * that contract on loopback, from the records in a plain data file that a user can edit, filtering
 * them for real: equal codes and academyLocationId, inclusive date ranges. A date it cannot read
 * gets 400 with {"message":"..."}.
 *
 * Run from the project's root: java stubs/AcademiaStub.java [port] [data file]
 * (port 8081 and stubs/academia-data.txt by default).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;

public class AcademiaStub {

    // Each path served, with the date ranges whose record field is not "<range>Date".
    private static final Map<String, Map<String, String>> PATHS = Map.of(
            "/rest/student/findStudentDataForSAGE200", Map.of(),
            "/rest/billHeader/findInvoicesForSage200", Map.of(),
            "/rest/billHeader/findCancelledInvoicesForSage200", Map.of("cancellation", "cancelDate"),
            "/rest/receiptHeader/findReceiptsDataForSage200", Map.of(),
            "/rest/billHeader/findDiscountsForSage200", Map.of("creditNote", "discountDate"),
            "/rest/receiptHeader/findCancelledReceiptsDataForSage200", Map.of(),
            "/rest/billHeader/findCancelledDiscountsForSage200", Map.of("cancelCN", "cancelledDate"));

    private static final Set<String> EQUAL_FILTERS =
            Set.of("academyLocationId", "programCode", "batchCode", "studentCode", "applicationCode", "sponsor");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/academia-data.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, dataFile));
        server.start();
        System.out.println("Academia stand-in on port " + port + ", records from " + dataFile);
    }

    private static void handle(HttpExchange exchange, Path dataFile) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> dateFields = PATHS.get(path);
        if (dateFields == null || !"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 404, message("No such resource: " + exchange.getRequestMethod() + " " + path));
            return;
        }
        try {
            List<Predicate<Map<String, String>>> filters = filters(exchange.getRequestURI().getRawQuery(), dateFields);
            StringJoiner body = new StringJoiner(",", "[", "]");
            for (Map<String, String> record : records(dataFile, path)) {
                if (filters.stream().allMatch(filter -> filter.test(record))) {
                    body.add(toJson(record));
                }
            }
            send(exchange, 200, body.toString());
        } catch (IllegalArgumentException e) {
            send(exchange, 400, message(e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, message(e.getMessage()));
        }
    }

    private static List<Predicate<Map<String, String>>> filters(String rawQuery, Map<String, String> dateFields) {
        List<Predicate<Map<String, String>>> filters = new ArrayList<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String name = URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
            String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            if (EQUAL_FILTERS.contains(name)) {
                filters.add(record -> value.equals(record.get(name)));
            } else if (name.endsWith("FromDateStr") || name.endsWith("ToDateStr")) {
                boolean from = name.endsWith("FromDateStr");
                String range = name.substring(0, name.length() - (from ? "FromDateStr" : "ToDateStr").length());
                String field = dateFields.getOrDefault(range, range + "Date");
                LocalDateTime bound = bound(name, value, from);
                filters.add(record -> record.get(field) != null
                        && (from ? !dateTime(record.get(field)).isBefore(bound) : !dateTime(record.get(field)).isAfter(bound)));
            }
        }
        return filters;
    }

    // A date-only bound covers its whole day: a "from" starts at midnight, a "to" ends at its last instant.
    private static LocalDateTime bound(String name, String value, boolean from) {
        try {
            if (value.length() == 10) {
                LocalDate date = LocalDate.parse(value);
                return from ? date.atStartOfDay() : date.atTime(LocalTime.MAX);
            }
            return LocalDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid date " + value + " for " + name + ", expected yyyy-MM-dd or yyyy-MM-ddTHH:mm:ss");
        }
    }

    private static LocalDateTime dateTime(String value) {
        return value.length() == 10 ? LocalDate.parse(value).atStartOfDay() : LocalDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME);
    }

    // A record is a line "path | field=value | field=value ..."; blank lines and lines starting with # are skipped.
    private static List<Map<String, String>> records(Path dataFile, String path) {
        List<Map<String, String>> records = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
                String[] parts = line.split("\\|");
                if (line.isBlank() || line.startsWith("#") || !parts[0].trim().equals(path)) {
                    continue;
                }
                Map<String, String> record = new LinkedHashMap<>();
                for (int i = 1; i < parts.length; i++) {
                    String[] field = parts[i].split("=", 2);
                    record.put(field[0].trim(), field.length > 1 ? field[1].trim() : "");
                }
                records.add(record);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + dataFile + ": " + e.getMessage());
        }
        return records;
    }

    private static String toJson(Map<String, String> record) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        record.forEach((name, value) -> json.add(quote(name) + ":" + quote(value)));
        return json.toString();
    }

    private static String message(String text) {
        return "{\"message\":" + quote(text) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
