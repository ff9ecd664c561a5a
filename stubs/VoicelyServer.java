/*
 * Stand-in for the keyboard's server, which can't be had here: a small JDK HTTP server on
 * 127.0.0.1 that answers the calls VoicelyApi makes (a JSON object POSTed to /version,
 * /rewrite, /polish or /transcribe). Speech recognition and rewriting are plain stand-ins
 * computed from the request; version answers the apk_version the server was started with.
 */
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VoicelyServer {
    /** The last request of each call, for a look at what the keyboard sent. */
    public static final java.util.Map<String, JSONObject> lastRequests = new java.util.concurrent.ConcurrentHashMap<>();

    /** Starts on 127.0.0.1 at port, or at a free port when port is 0. */
    public static HttpServer start(int port, String apkVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String call = exchange.getRequestURI().getPath().substring(1);
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                lastRequests.put(call, request);
                byte[] body = answer(call, request, apkVersion).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
        });
        server.start();
        return server;
    }

    static JSONObject answer(String call, JSONObject request, String apkVersion) throws Exception {
        switch (call) {
            case "version":
                return new JSONObject().put("apk_version", apkVersion);
            case "transcribe":
                int size = Base64.getDecoder().decode(request.getString("audio")).length;
                return new JSONObject().put("text", "heard " + size + " bytes of audio");
            case "polish":
                return new JSONObject().put("text", polish(request.getString("text"), request.optJSONArray("hints")));
            case "rewrite":
                return new JSONObject().put("suggestions", new JSONArray(rewrites(request.getString("text"), request.getString("tone"))));
            default:
                throw new IllegalArgumentException("unknown call " + call);
        }
    }

    /** Spaces collapsed, learned spellings applied, sentences capitalised and a final stop. */
    static String polish(String text, JSONArray hints) throws Exception {
        String result = text.trim().replaceAll("\\s+", " ");
        for (int i = 0; hints != null && i < hints.length(); i++) {
            String hint = hints.getString(i);
            result = result.replaceAll("(?i)\\b" + Pattern.quote(hint) + "\\b", Matcher.quoteReplacement(hint));
        }
        Matcher sentenceStart = Pattern.compile("(^|[.!?] )(\\p{Ll})").matcher(result);
        StringBuilder sb = new StringBuilder();
        while (sentenceStart.find()) sentenceStart.appendReplacement(sb, "$1" + sentenceStart.group(2).toUpperCase());
        result = sentenceStart.appendTail(sb).toString();
        return result.isEmpty() || ".!?".indexOf(result.charAt(result.length() - 1)) >= 0 ? result : result + ".";
    }

    /** Up to three rewrites of the text in the tone: tidied, greeted, and signed off. */
    static List<String> rewrites(String text, String tone) throws Exception {
        String polished = polish(text, null);
        String[] greetingAndEnd = switch (tone) {
            case "formal" -> new String[] {"Good day. ", " Kind regards."};
            case "professional" -> new String[] {"Hello, ", " Thank you."};
            case "friendly" -> new String[] {"Hi there! ", " :)"};
            default -> new String[] {"Hey! ", " Cheers!"};
        };
        Set<String> rewrites = new LinkedHashSet<>(List.of(polished, greetingAndEnd[0] + polished, polished + greetingAndEnd[1]));
        rewrites.remove(text);
        return new ArrayList<>(rewrites);
    }
}
