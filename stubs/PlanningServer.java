// Stand-in for the planning server, for running the widget here: it serves the one call that the
// widget makes, GET /api/mobile/widget, computed from its data file (planning.txt) and today's date.
// Run from the project root: java [-Dport=8787] [-Dtoken=T] [-Ddata=stubs/planning.txt] stubs/PlanningServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class PlanningServer {
    /** Rota and dated lines by key (weekday name, yyyy-MM-dd or MM-dd), fields split by |. */
    private static final Map<String, String[]> days = new HashMap<>();
    private static final Map<String, Integer> settings = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("port", 8787);
        String token = System.getProperty("token", "T");
        for (String line : Files.readAllLines(Path.of(System.getProperty("data", "stubs/planning.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\\|", -1);
            for (int index = 0; index < fields.length; index += 1) fields[index] = fields[index].trim();
            if (fields.length == 2) settings.put(fields[0], Integer.parseInt(fields[1]));
            else days.put(fields[0], fields);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/mobile/widget", exchange -> {
            try {
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else {
                    send(exchange, 200, answer(query(exchange), LocalDate.now()));
                }
            } catch (RuntimeException unknown) {
                send(exchange, 400, "{\"error\":\"bad request\"}");
            }
        });
        server.start();
        System.out.println("Planning server stand-in on http://127.0.0.1:" + port + ", token " + token);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return query;
    }

    static String answer(Map<String, String> query, LocalDate today) {
        StringJoiner items = new StringJoiner(",", "{\"items\":[", "]");
        String view = String.valueOf(query.get("view"));
        if (view.equals("upcoming")) {
            int count = Integer.parseInt(query.getOrDefault("days", "21"));
            for (LocalDate date = today; date.isBefore(today.plusDays(count)); date = date.plusDays(1)) {
                items.add(item(date, today, today));
            }
        } else if (view.equals("month")) {
            LocalDate first = LocalDate.of(Integer.parseInt(query.get("year")), Integer.parseInt(query.get("month")), 1);
            LocalDate start = first.minusDays(first.getDayOfWeek().getValue() - 1);
            LocalDate last = first.plusMonths(1).minusDays(1);
            LocalDate end = last.plusDays(DayOfWeek.SUNDAY.getValue() - last.getDayOfWeek().getValue());
            for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
                items.add(item(date, first, today));
            }
        } else if (view.equals("summary")) {
            return items + ",\"summary\":" + summary(today) + "}";
        } else {
            throw new IllegalArgumentException("unknown view " + view);
        }
        return items + "}";
    }

    /** The day's line: a dated line for that date or day of the year, else the rota's weekday. */
    private static String[] day(LocalDate date) {
        String[] fields = days.get(date.toString());
        if (fields == null) fields = days.get(date.toString().substring(5));
        if (fields == null) fields = days.get(date.getDayOfWeek().name());
        return fields == null ? new String[7] : fields;
    }

    private static String item(LocalDate date, LocalDate month, LocalDate today) {
        String[] fields = day(date);
        return "{\"date\":" + json(date.toString())
                + ",\"code\":" + json(fields[2]) + ",\"label\":" + json(fields[3])
                + ",\"backgroundColor\":" + json(fields[4]) + ",\"textColor\":" + json(fields[5])
                + ",\"hours\":" + (fields[6] == null || fields[6].isEmpty() ? "null" : fields[6])
                + ",\"isToday\":" + date.equals(today)
                + ",\"isCurrentMonth\":" + (date.getMonth() == month.getMonth() && date.getYear() == month.getYear())
                + ",\"isHoliday\":" + "holiday".equals(fields[1])
                + ",\"isSickLeave\":" + "sick".equals(fields[1]) + "}";
    }

    /** The current month's hours, work and sick days up to today, and the year's CP and special days. */
    private static String summary(LocalDate today) {
        LocalDate first = today.withDayOfMonth(1);
        int done = 0;
        int workDays = 0;
        int sickDays = 0;
        for (LocalDate date = first; !date.isAfter(today); date = date.plusDays(1)) {
            String[] fields = day(date);
            if ("work".equals(fields[1])) {
                workDays += 1;
                done += Integer.parseInt(fields[6]);
            }
            if ("sick".equals(fields[1])) sickDays += 1;
        }
        Map<String, Integer> used = new HashMap<>();
        for (LocalDate date = today.withDayOfYear(1); date.getYear() == today.getYear(); date = date.plusDays(1)) {
            used.merge(String.valueOf(day(date)[1]), 1, Integer::sum);
        }
        int target = settings.getOrDefault("hours-target", 0);
        return "{\"period\":{\"start\":" + json(first.toString())
                + ",\"end\":" + json(first.plusMonths(1).minusDays(1).toString()) + "}"
                + ",\"hours\":{\"done\":" + done + ",\"target\":" + target + ",\"delta\":" + (done - target) + "}"
                + ",\"workDays\":" + workDays
                + ",\"cp\":" + allowance(used.getOrDefault("cp", 0), "cp-days")
                + ",\"sickLeaveDays\":" + sickDays
                + ",\"specialDays\":" + allowance(used.getOrDefault("special", 0), "special-days") + "}";
    }

    private static String allowance(int used, String setting) {
        return "{\"used\":" + used + ",\"remaining\":" + (settings.getOrDefault(setting, 0) - used) + "}";
    }

    private static String json(String value) {
        return value == null || value.isEmpty()
                ? "null"
                : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
