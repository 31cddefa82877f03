// Stand-in for the app's backend, which can't be had here; not compiled with the app. On 127.0.0.1:
//   java stubs/backend/RouteServer.java <port> <path of an open booking>...
// It takes a POST of {"route_coordinates": [...]}, prints it, keeps the coordinates per path and answers
// {"response":{"data": n}}, n the coordinates that open booking now holds, or "Not found" for any other path.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteServer {
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> bookings = new HashMap<>();
        for (String path : Arrays.copyOfRange(args, 1, args.length)) {
            bookings.put(path, new ArrayList<>());
        }
        Pattern array = Pattern.compile("\"route_coordinates\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL);
        Pattern string = Pattern.compile("\"([^\"]*)\"");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> coordinates = new ArrayList<>();
            Matcher list = array.matcher(body);
            if (list.find()) {
                for (Matcher item = string.matcher(list.group(1)); item.find(); ) {
                    coordinates.add(item.group(1));
                }
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " Ip: " + exchange.getRequestHeaders().getFirst("Ip")
                    + " Authorization: " + exchange.getRequestHeaders().getFirst("Authorization") + " " + coordinates);
            String data = "\"Not found\"";
            List<String> held = bookings.get(path);
            if (held != null) {
                held.addAll(coordinates);
                data = String.valueOf(held.size());
            }
            byte[] answer = ("{\"response\":{\"data\":" + data + "}}").getBytes(StandardCharsets.UTF_8);
            System.out.println("  answer: " + new String(answer, StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Route backend on 127.0.0.1:" + args[0] + ", open bookings: " + bookings.keySet());
    }
}
