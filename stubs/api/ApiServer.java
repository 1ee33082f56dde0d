// Stand-in for the app's API server (its token, revoke and tracks endpoints), which cannot be had
// here: a small HTTP server on this machine that issues and revokes tokens for the accounts and
// Facebook tokens it is given, guards /tracks/ with bearer tokens and serves the files it is given.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApiServer {
  private final HttpServer server;
  private final Map<String, String> accounts = new ConcurrentHashMap<>();
  private final Map<String, String> facebookTokens = new ConcurrentHashMap<>();
  private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
  private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final Map<String, Integer> failures = new ConcurrentHashMap<>();
  /** Each request as "METHOD path Authorization-header", in order. */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  /** Lifetime in seconds of the access tokens issued from now on. */
  public volatile int expiresIn = 3600;

  public ApiServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + getPort() + path;
  }

  public void stop() {
    server.stop(0);
  }

  public void addAccount(String username, String password) {
    accounts.put(username, password);
  }

  /** A Facebook access token that the server takes as valid for the given uid. */
  public void addFacebookToken(String token, String uid) {
    facebookTokens.put(token, uid);
  }

  public void putFile(String path, byte[] content) {
    files.put(path, content);
  }

  /** Answers every request for path with this status from now on. */
  public void fail(String path, int status) {
    failures.put(path, status);
  }

  public boolean isLive(String accessToken) {
    Long expiresAt = accessTokens.get(accessToken);
    return expiresAt != null && expiresAt > System.currentTimeMillis();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    requests.add(exchange.getRequestMethod() + " " + path + " " + authorization);
    byte[] body = readAll(exchange.getRequestBody());
    Integer failure = failures.get(path);
    if (failure != null) {
      respond(exchange, failure, new byte[0]);
    } else if (path.equals("/auth/token")) {
      token(exchange, form(body));
    } else if (path.equals("/auth/revoke")) {
      Map<String, String> form = form(body);
      String token = String.valueOf(form.get("token"));
      boolean revoked = "access_token".equals(form.get("token_type_hint"))
          ? accessTokens.remove(token) != null : refreshTokens.remove(token) != null;
      respond(exchange, revoked ? 200 : 400, new byte[0]);
    } else if (path.startsWith("/tracks/") && (authorization == null
        || !authorization.startsWith("Bearer ") || !isLive(authorization.substring(7)))) {
      respond(exchange, 401, new byte[0]);
    } else if (files.containsKey(path)) {
      respond(exchange, 200, files.get(path));
    } else {
      respond(exchange, 404, new byte[0]);
    }
  }

  private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
    String uid = null;
    if ("refresh_token".equals(form.get("grant_type"))) {
      uid = refreshTokens.get(String.valueOf(form.get("refresh_token")));
    } else if (form.containsKey("username")) {
      String password = accounts.get(form.get("username"));
      uid = password != null && password.equals(form.get("password")) ? form.get("username") : null;
    } else if (form.containsKey("access_token")) {
      uid = facebookTokens.get(form.get("access_token"));
    }
    if (uid == null) {
      respond(exchange, 400, "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String access = UUID.randomUUID().toString();
    String refresh = UUID.randomUUID().toString();
    int lifetime = expiresIn;
    accessTokens.put(access, System.currentTimeMillis() + lifetime * 1000L);
    refreshTokens.put(refresh, uid);
    String json = String.format("{\"access_token\":\"%s\",\"refresh_token\":\"%s\",\"uid\":\"%s\",\"expires_in\":%d}",
        access, refresh, uid, lifetime);
    respond(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
  }

  private static Map<String, String> form(byte[] body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
      String[] parts = pair.split("=", 2);
      if (parts.length == 2) {
        form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }

  private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
