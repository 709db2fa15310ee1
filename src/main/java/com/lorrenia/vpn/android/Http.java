/*
 * Sends an HTTPS request to one of two fixed base URLs and returns the status, the parsed JSON
 * body and the response headers. The request ignores proxies, can be bound to a given Network,
 * refuses redirects, and bounds the body by a byte limit and a deadline. The connection in use is
 * kept in active so cancel on another thread can abort it.
 */
package com.lorrenia.vpn.android;

import android.net.Network;

import com.lorrenia.vpn.core.YottaFailure;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Http {
  static final String API = "https://api.provider.example/v1/vpn-client/";
  static final String PORTAL = "https://dns.provider.example/";
  /**
   * Volatile so cancel on another thread sees the connection currently in use.
   */
  private volatile HttpURLConnection active;

  void cancel() {
    var connection = active;
    if (connection != null) connection.disconnect();
  }

  Result request(String url, JSONObject body, Map<String, String> headers, Network network, int limit) throws Exception {
    // Any URL outside the two prefixes fails as invalid_response before a socket is opened.
    if (!url.startsWith(API) && !url.startsWith(PORTAL)) throw new YottaFailure("invalid_response");
    var endpoint = new URL(url);
    var proxy = Proxy.NO_PROXY;
    // NO_PROXY bypasses any system proxy, and a given Network routes the socket over that network.
    var connection = (HttpsURLConnection) (network == null
      ? endpoint.openConnection(proxy)
      : network.openConnection(endpoint, proxy));
    active = connection;
    try {
      // Redirects are not followed; a 3xx response below is treated as invalid.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "Yotta-i-Android/" + BuildConfig.VERSION_NAME);
      // Caller headers are set after the defaults, so they can replace Accept or User-Agent.
      for (var header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        var encoded = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type", "application/json");
        // A fixed length lets the body stream out without being buffered first.
        connection.setFixedLengthStreamingMode(encoded.length);
        try (var output = connection.getOutputStream()) { output.write(encoded); }
      }
      // 25 seconds in nanoseconds, counted from after the body is sent and checked while the
      // response is read.
      var deadline = System.nanoTime() + 25_000_000_000L;
      var status = connection.getResponseCode();
      if (status >= 300 && status < 400) throw new YottaFailure("invalid_response");
      // Error bodies are read too so callers get the error JSON; getErrorStream can be null, hence
      // the check below.
      try (var input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
           var buffer = new ByteArrayOutputStream()) {
        if (input != null) {
          var part = new byte[4096];
          // Reject bodies over the size limit, past the deadline, or when the thread is interrupted.
          for (int read; (read = input.read(part)) != -1; ) {
            // Checked before writing, so with a limit of 8192 a body of exactly 8192 bytes passes
            // and 8193 fails.
            if (buffer.size() + read > limit || System.nanoTime() > deadline || Thread.currentThread().isInterrupted())
              throw new YottaFailure("invalid_response");
            buffer.write(part, 0, read);
          }
        }
        JSONObject parsed;
        // An empty or non-object body fails to parse and becomes invalid_response.
        try { parsed = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name())); }
        catch (Exception error) { throw new YottaFailure("invalid_response"); }
        return new Result(status, parsed, connection.getHeaderFields());
      }
    } finally {
      // On every path, failures included, active is cleared and the connection closed.
      active = null;
      connection.disconnect();
    }
  }

  static final class Result {
    final int status;
    final JSONObject json;
    final Map<String, List<String>> headers;

    Result(int status, JSONObject json, Map<String, List<String>> headers) {
      this.status = status;
      this.json = json;
      this.headers = headers;
    }
  }
}
