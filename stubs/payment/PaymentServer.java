/*
 * Stand-in for the payment server (api.payment.example, a billing service not rebuilt here):
 * an HTTPS server on port 443 of this machine, serving with the default SSL context, whose key
 * surefire's argLine sets to stubs/payment.p12. Every GET of /CMPayment/api/polling gets answer,
 * unpaid unless a test changes it, and its query is printed and kept in queries.
 */
package payment;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLContext;

public class PaymentServer {
    public static final String UNPAID = "{\"values\":\"{\\\"state\\\":\\\"UNPAID\\\"}\"}";
    public static volatile String answer = UNPAID;
    public static final List<String> queries = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/CMPayment/api/polling", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("payment server: polling?" + query);
            queries.add(query);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
