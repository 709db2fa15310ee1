/*
 * Local stand-in for the provider's two HTTPS servers, on 127.0.0.1:443 for api.provider.example and
 * dns.provider.example (stubs/hosts maps both names here).
 * - The client API under /v1/vpn-client/ is a licence server, so this stand-in refuses every call
 *   with {"code":"license_invalid"}, whatever the license, key, setting or date. The status is 403:
 *   the JDK's HttpURLConnection, which the app uses in its host, drops the body of a 401 answer to a
 *   fixed-length POST, as Android's does not.
 * - The portal's /v1/protection answers whether a profile's traffic arrives protected. Behind the
 *   stand-in tunnel every request counts as arriving through it, so a well-formed portal code gets
 *   {"protected":true} and a malformed one 403.
 * Any other path gets 404. The certificate comes from the keystore that the build makes with keytool.
 * Run: java stubs/provider/ProviderServer.java target/provider/server.p12
 * It stops when its standard input closes, so it ends with the test run that started it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ProviderServer {
  private static final char[] PASSWORD = "changeit".toCharArray();

  public static void main(String[] args) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(args[0])) { keys.load(input, PASSWORD); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    managers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", ProviderServer::answer);
    server.start();
    System.out.println("Provider stand-in on https://127.0.0.1:443");
    while (System.in.read() != -1) { }
    server.stop(0);
  }

  private static void answer(HttpExchange exchange) throws IOException {
    exchange.getRequestBody().readAllBytes();
    String path = exchange.getRequestURI().getPath();
    if (path.startsWith("/v1/vpn-client/")) {
      send(exchange, 403, "{\"code\":\"license_invalid\"}");
    } else if (path.equals("/v1/protection") && exchange.getRequestMethod().equals("GET")) {
      String code = exchange.getRequestHeaders().getFirst("X-Yotta-Portal-Code");
      if (code != null && code.matches("[A-Za-z0-9_-]{32}")) send(exchange, 200, "{\"protected\":true}");
      else send(exchange, 403, "{\"code\":\"portal_code_invalid\",\"protected\":false}");
    } else {
      send(exchange, 404, "{\"code\":\"not_found\"}");
    }
  }

  private static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (var output = exchange.getResponseBody()) { output.write(body); }
  }
}
