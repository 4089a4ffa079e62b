// A plain stand-in for the bank's enterprise payment server, for the example and the tests.
package bank;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers 200 with the Base64 of a GBK XML document whose root holds each field received (the
 * query, and for POST the form body), or 400 when TransCode is missing or empty.
 */
public final class BankServer {

    private static final Charset GBK = Charset.forName("GBK");

    private BankServer() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("bank stand-in listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BankServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), fields);
        if ("POST".equals(exchange.getRequestMethod())) {
            decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), fields);
        }
        byte[] body = new byte[0];
        int status = 400;
        if (!fields.getOrDefault("TransCode", "").isEmpty()) {
            Document document = DocumentHelper.createDocument();
            document.setXMLEncoding("GBK");
            Element root = document.addElement("answer");
            fields.forEach((name, value) -> root.addElement(name).setText(value));
            body = Base64.getEncoder().encode(document.asXML().getBytes("GBK"));
            status = 200;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // The bank's form fields are percent-escaped GBK.
    private static void decode(String pairs, Map<String, String> fields) {
        if (pairs == null) {
            return;
        }
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), GBK),
                        URLDecoder.decode(pair.substring(eq + 1), GBK));
            }
        }
    }
}
