// Stand-in for the maker's statistic server, which can't be had: it takes the library's upload (a form POST of
// `data` and `mac`), decrypts `data` with the library's AES key, prints the JSON and the mac, and answers 200;
// a body that it can't decrypt gets 400. JDK only: java stubs/StatisticServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StatisticServer {
    static final int DEFAULT_PORT = 8765;
    static final byte[] KEY = "ty.statistic.key".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StatisticServer::handle);
        server.start();
        System.out.println("statistic server listening on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
        }
        int status = 200;
        String answer = "ok";
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            String json = new String(cipher.doFinal(Base64.getDecoder().decode(form.get("data"))), StandardCharsets.UTF_8);
            System.out.println("upload from mac " + form.get("mac") + ": " + json);
        } catch (Exception e) {
            status = 400;
            answer = "can't decrypt data: " + e;
            System.out.println(answer);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
