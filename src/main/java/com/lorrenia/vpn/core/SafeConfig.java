/*
 * Validates WireGuard configuration text against fixed expectations and regenerates it with a
 * locally resolved endpoint. parse requires exactly the nine allowlisted keys with each section
 * once. It also requires the fixed endpoint, DNS, MTU, keepalive and routes, a bounded address,
 * 32-byte keys, and a 32-character portal code from a comment line. Any deviation throws
 * configuration_invalid, and forTunnel then writes the text the engine receives.
 */
package com.lorrenia.vpn.core;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * WireGuard current-field allowlist: Interface PrivateKey, Address, DNS and MTU; Peer PublicKey,
 * PresharedKey, Endpoint, AllowedIPs and PersistentKeepalive. Unknown or malformed names reject.
 */
public final class SafeConfig {
  public static final String GATEWAY = "tunnel.service.example";
  /**
   * Keys are the section header followed by the name, for example [Peer]Endpoint.
   */
  private final Map<String, String> values;
  private final String portalCode;

  private SafeConfig(Map<String, String> values, String portalCode) {
    this.values = values;
    this.portalCode = portalCode;
  }

  public String portalCode() {
    return portalCode;
  }

  public static SafeConfig parse(String text) throws YottaFailure {
    // Rejects null, text over 12,000 UTF-8 bytes, and any character outside 1 to 127, so NUL and
    // non-ASCII never pass.
    if (text == null || text.getBytes(StandardCharsets.UTF_8).length > 12_000 || !text.chars().allMatch(value -> value > 0 && value < 128)) invalid();
    Map<String, String> parsed = new HashMap<>();
    Set<String> sections = new HashSet<>();
    String portal = null;
    String section = "";
    for (String rawLine : text.replace("\r\n", "\n").split("\n")) {
      String line = rawLine.trim();
      // Checked before the comment skip below; a second portal line is rejected.
      if (line.startsWith("# Codigo de acceso al portal: ")) {
        if (portal != null) invalid();
        portal = line.substring("# Codigo de acceso al portal: ".length());
      }
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (line.startsWith("[")) {
        // Only the two headers are allowed, and each may appear once.
        if (!line.equals("[Interface]") && !line.equals("[Peer]") || !sections.add(line)) invalid();
        section = line;
        continue;
      }
      // Limit 2 keeps base64 padding in the value: "PublicKey = abc=" splits into "PublicKey " and
      // " abc=".
      String[] entry = line.split("=", 2);
      // Rejects lines without =, keys before any header, and repeated keys.
      if (entry.length != 2 || section.isEmpty() || parsed.putIfAbsent(section + entry[0].trim(), entry[1].trim()) != null) invalid();
    }
    Set<String> required = Set.of("[Interface]PrivateKey", "[Interface]Address", "[Interface]DNS", "[Interface]MTU", "[Peer]PublicKey", "[Peer]PresharedKey", "[Peer]Endpoint", "[Peer]AllowedIPs", "[Peer]PersistentKeepalive");
    // Set equality rejects both missing and extra keys.
    if (!parsed.keySet().equals(required) || portal == null || !portal.matches("[A-Za-z0-9_-]{32}")) invalid();
    if (!parsed.get("[Peer]Endpoint").equals(GATEWAY + ":51820") || !parsed.get("[Interface]DNS").equals("10.77.0.1") ||
        !parsed.get("[Interface]MTU").equals("1380") || !parsed.get("[Peer]PersistentKeepalive").equals("25") ||
        !parsed.get("[Peer]AllowedIPs").replace(" ", "").equals("0.0.0.0/0,::/0")) invalid();
    // The last IPv4 octet must be 2 to 253, followed by exactly one comma and space and then the
    // IPv6 /128 address.
    if (!parsed.get("[Interface]Address").matches("10\\.77\\.0\\.([2-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-3])/32, fd77:7974:7461::[0-9]{1,3}/128")) invalid();
    for (String key : new String[] {"[Interface]PrivateKey", "[Peer]PublicKey", "[Peer]PresharedKey"}) {
      try {
        // 43 base64 characters plus one = make 44, which decode to 32 bytes.
        if (!parsed.get(key).matches("[A-Za-z0-9+/]{43}=") || Base64.getDecoder().decode(parsed.get(key)).length != 32) invalid();
      } catch (IllegalArgumentException error) {
        invalid();
      }
    }
    return new SafeConfig(parsed, portal);
  }

  /** The endpoint is resolved locally; tunnel DNS is never the gateway address itself. */
  public String forTunnel(InetAddress resolved) throws YottaFailure {
    // Rejects wildcard, loopback, link-local, multicast and site-local addresses.
    if (resolved == null || resolved.isAnyLocalAddress() || resolved.isLoopbackAddress() || resolved.isLinkLocalAddress() || resolved.isMulticastAddress() || resolved.isSiteLocalAddress()) invalid();
    String address = resolved.getHostAddress();
    // IPv6 literals are bracketed so the port stays separate, for example [2001:db8::1]:51820.
    String endpoint = address.contains(":") ? "[" + address + "]" : address;
    return "[Interface]\nPrivateKey = " + values.get("[Interface]PrivateKey") + "\nAddress = " + values.get("[Interface]Address") + "\nDNS = 10.77.0.1\nMTU = 1380\n\n" +
        "[Peer]\nPublicKey = " + values.get("[Peer]PublicKey") + "\nPresharedKey = " + values.get("[Peer]PresharedKey") + "\nEndpoint = " + endpoint + ":51820\nAllowedIPs = 0.0.0.0/0, ::/0\nPersistentKeepalive = 25\n";
  }

  private static void invalid() throws YottaFailure { throw new YottaFailure("configuration_invalid"); }

  @Override public String toString() { return "SafeConfig[redacted]"; }
}
