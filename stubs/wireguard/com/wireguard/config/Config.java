/*
 * Stand-in for the WireGuard library's Config (com.wireguard.android:tunnel is not served by the
 * registry). parse accepts a configuration that has an [Interface] and a [Peer] section; it keeps
 * no fields, since the stand-in tunnel sends nothing.
 */
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

public final class Config {
  private Config() {}

  public static Config parse(InputStream stream) throws IOException {
    List<String> lines = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines().map(String::trim).collect(Collectors.toList());
    if (!lines.contains("[Interface]") || !lines.contains("[Peer]")) throw new IOException("Missing [Interface] or [Peer] section");
    return new Config();
  }
}
