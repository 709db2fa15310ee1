/*
 * Holds a per-device identity, a UUID plus a 64-hex-digit secret, created once per license and
 * reused afterwards. It is stored as id:secret under a key derived from the license's SHA-256
 * digest.
 */
package com.lorrenia.vpn.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

public record Identity(UUID id, String secret) {
  public Identity {
    if (id == null || secret == null || !secret.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid identity");
  }

  public static String license(String raw) throws YottaFailure {
    if (raw == null) throw new YottaFailure("license_invalid");
    String normalized = raw.trim();
    // The trimmed value must be 8 to 1024 characters drawn from letters, digits and ._~+/=-.
    if (!normalized.matches("[A-Za-z0-9._~+/=\\-]{8,1024}")) throw new YottaFailure("license_invalid");
    return normalized;
  }

  /** Loads the device identity stored for the license, creating a random one on first use. */
  public static Identity load(Store store, String rawLicense) throws Exception {
    String key = "device-" + digest(license(rawLicense));
    String existing = store.read(key);
    if (existing != null) {
      // Limit -1 keeps trailing empty parts, so a value like id: splits into two parts and then
      // fails the secret check as storage_failed.
      String[] parts = existing.split(":", -1);
      if (parts.length != 2) throw new YottaFailure("storage_failed");
      try { return new Identity(UUID.fromString(parts[0]), parts[1]); }
      catch (IllegalArgumentException error) { throw new YottaFailure("storage_failed"); }
    }
    byte[] secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    Identity identity = new Identity(UUID.randomUUID(), hex(secret));
    store.write(key, identity.id() + ":" + identity.secret());
    return identity;
  }

  public static String digest(String value) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
  }

  private static String hex(byte[] data) {
    StringBuilder result = new StringBuilder();
    // Masking avoids sign extension, so byte -1 becomes ff; 32 bytes give the 64 digits the record
    // requires.
    for (byte item : data) result.append(String.format("%02x", item & 0xff));
    return result.toString();
  }

  @Override public String toString() {
    return "Identity[redacted]";
  }
}
