// Stand-in for Facebook's servers, which can't be reached here: one small HTTP server on this machine
// that answers from one JSON data file, read anew for every request (see sample.json beside it):
// - the Graph API batch (a POST of "batch" and "access_token"): about-me, and me/events, the plain list
//   being attending and maybe, or me/events/<attending|maybe|declined|not_replied>, each with "limit";
//   without a token, Graph's OAuth error 190;
// - the events page /events/upcoming/, which holds the birthday calendar link in an HTML comment only
//   for a request with the session cookie (xs) that a sign-in stores;
// - the iCalendar feeds /ical/b.php (friends' birthdays) and /ical/u.php (the user's events, with
//   their PARTSTAT), only for the user's uid and key.
// The start and the tests point facebook.url and facebook.graph.url at url().
package facebookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookServer {
    private static final List<String> RSVP = Arrays.asList("attending", "unsure", "declined", "not_replied");
    private static final List<String> PARTSTAT = Arrays.asList("ACCEPTED", "TENTATIVE", "DECLINED", "NEEDS-ACTION");
    private static final DateTimeFormatter GRAPH_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    private static final DateTimeFormatter ICAL_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private final HttpServer server;
    private final File dataFile;

    public FacebookServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/calendar";
        String body;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            JSONObject user = data.getJSONObject("user");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            if (path.equals("/ical/b.php") || path.equals("/ical/u.php")) {
                if (user.getString("id").equals(query.get("uid")) && data.getString("ical_key").equals(query.get("key"))) {
                    body = path.equals("/ical/b.php") ? birthdayFeed(data) : eventFeed(data);
                } else {
                    status = 403;
                    body = "Unknown calendar";
                }
            } else if (path.equals("/events/upcoming/")) {
                type = "text/html";
                body = eventsPage(data, exchange.getRequestHeaders().getFirst("Cookie"));
            } else if (exchange.getRequestMethod().equals("POST") && path.matches("/v[0-9.]+/?")) {
                type = "application/json";
                Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (form.getOrDefault("access_token", "").isEmpty()) {
                    status = 400;
                    body = new JSONObject().put("error", new JSONObject().put("message", "An active access token must be used.")
                            .put("type", "OAuthException").put("code", 190)).toString();
                } else {
                    body = batch(data, new JSONArray(form.get("batch"))).toString();
                }
            } else {
                status = 404;
                type = "text/plain";
                body = "Not found";
            }
        } catch (JSONException e) {
            status = 500;
            type = "text/plain";
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** Each request of the batch gets {code, body}, its body a JSON string, as Graph answers. */
    private static JSONArray batch(JSONObject data, JSONArray requests) throws JSONException {
        JSONArray answers = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            URI request = URI.create("/" + requests.getJSONObject(i).getString("relative_url"));
            Map<String, String> query = params(request.getRawQuery());
            String[] path = request.getPath().replaceFirst("^/v[0-9.]+/", "").split("/");
            JSONObject body;
            int code = 200;
            if (path.length == 1 && path[0].equals("me")) {
                body = fields(data.getJSONObject("user"), query.get("fields"));
            } else if (path.length <= 3 && path[0].equals("me") && path[1].equals("events")) {
                List<String> rsvps = path.length == 2 ? RSVP.subList(0, 2)
                        : Arrays.asList(path[2].equals("maybe") ? "unsure" : path[2]);
                int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
                JSONArray list = new JSONArray();
                JSONArray events = data.getJSONArray("events");
                for (int e = 0; e < events.length() && list.length() < limit; e++) {
                    if (rsvps.contains(events.getJSONObject(e).getString("rsvp_status"))) {
                        list.put(fields(events.getJSONObject(e), query.get("fields")));
                    }
                }
                // The list comes back with data only and never with the paging object that Graph
                // adds to list edges, so a caller cannot follow a next page; the limit simply cuts
                // the list.
                body = new JSONObject().put("data", list);
            } else {
                code = 404;
                body = new JSONObject().put("error", new JSONObject().put("message", "Unknown path").put("code", 803));
            }
            // The answer holds only code and body, while a Graph batch answer also carries a
            // headers array for each request, so code that reads response headers finds none here.
            answers.put(new JSONObject().put("code", code).put("body", body.toString()));
        }
        return answers;
    }

    private static JSONObject fields(JSONObject source, String fields) throws JSONException {
        JSONObject result = new JSONObject();
        // Without a fields parameter each object gets only its id, whereas Graph's me answer also
        // includes name by default.
        for (String field : (fields == null ? "id" : fields).split(",")) {
            // A requested field the data lacks is dropped without a word, while Graph rejects a
            // nonexisting field with error code 100.
            if (source.has(field)) {
                result.put(field, source.get(field));
            }
        }
        return result;
    }

    private static String eventsPage(JSONObject data, String cookie) throws JSONException {
        if (cookie == null || !cookie.matches("(.*;\\s*)?xs=[^;]+.*")) {
            return "<html><body><form action=\"/login/\">Log in to Facebook</form></body></html>";
        }
        return "<html><body><div id=\"events\"><code><!-- <a href=\"webcal://www.facebook.com/ical/b.php?uid="
                + data.getJSONObject("user").getString("id") + "&amp;key=" + data.getString("ical_key")
                + "\">Birthdays</a> --></code></div></body></html>";
    }

    private static String eventFeed(JSONObject data) throws JSONException {
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Facebook server stand-in//EN\r\n");
        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            ics.append("BEGIN:VEVENT\r\nUID:e").append(event.getString("id")).append("@facebook.com\r\n")
                    .append("DTSTART:").append(icalTime(event.getString("start_time"))).append("\r\n")
                    .append("DTEND:").append(icalTime(event.optString("end_time", event.getString("start_time")))).append("\r\n")
                    .append("SUMMARY:").append(text(event.getString("name"))).append("\r\n")
                    .append("LOCATION:").append(text(event.optString("location"))).append("\r\n")
                    .append("DESCRIPTION:").append(text(event.optString("description"))).append("\r\n")
                    .append("LAST-MODIFIED:").append(icalTime(event.getString("updated_time"))).append("\r\n")
                    .append("STATUS:CONFIRMED\r\n")
                    .append("PARTSTAT:").append(PARTSTAT.get(RSVP.indexOf(event.getString("rsvp_status")))).append("\r\n")
                    .append("END:VEVENT\r\n");
        }
        return ics.append("END:VCALENDAR\r\n").toString();
    }

    /** Each birthday is an all-day event on its next day to come. */
    private static String birthdayFeed(JSONObject data) throws JSONException {
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Facebook server stand-in//EN\r\n");
        JSONArray birthdays = data.getJSONArray("birthdays");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int i = 0; i < birthdays.length(); i++) {
            JSONObject birthday = birthdays.getJSONObject(i);
            String[] monthDay = birthday.getString("birthday").split("/");
            LocalDate next = MonthDay.of(Integer.parseInt(monthDay[0]), Integer.parseInt(monthDay[1])).atYear(today.getYear());
            if (next.isBefore(today)) {
                next = MonthDay.from(next).atYear(today.getYear() + 1);
            }
            ics.append("BEGIN:VEVENT\r\nUID:b").append(birthday.getString("id")).append("@facebook.com\r\n")
                    .append("DTSTART;VALUE=DATE:").append(next.format(DateTimeFormatter.BASIC_ISO_DATE)).append("\r\n")
                    .append("SUMMARY:").append(text(birthday.getString("name") + "'s Birthday")).append("\r\n")
                    .append("END:VEVENT\r\n");
        }
        return ics.append("END:VCALENDAR\r\n").toString();
    }

    private static String icalTime(String graphTime) {
        return OffsetDateTime.parse(graphTime, GRAPH_TIME).withOffsetSameInstant(ZoneOffset.UTC).format(ICAL_TIME);
    }

    private static String text(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }
}
