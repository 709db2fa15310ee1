/*
 * Tests configuration checks, activation with job retry and resume, and connection failure
 * handling and reconnect timing, all against in-memory fakes. The memory store and the Provider
 * transport replace persistence and the network. The connection helper joins them to an engine
 * that never comes up. Timing tests move an injected nanosecond clock by hand instead of sleeping.
 */
package com.lorrenia.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import org.junit.Test;

public class RulesTest {
  /**
   * Thirty-two characters long; it rides in a comment line at the end of CONFIG, and parse is
   * expected to pull it out.
   */
  public static final String PORTAL_CODE = "portal_code-0123456789abcdefghij";
  /** A configuration that SafeConfig accepts, as the provider sends it. */
  public static final String CONFIG = "[Interface]\nPrivateKey = AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=\n"
      + "Address = 10.77.0.2/32, fd77:7974:7461::2/128\nDNS = 10.77.0.1\nMTU = 1380\n\n[Peer]\n"
      + "PublicKey = AgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgI=\nPresharedKey = AwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwM=\n"
      + "Endpoint = " + SafeConfig.GATEWAY + ":51820\nAllowedIPs = 0.0.0.0/0, ::/0\nPersistentKeepalive = 25\n"
      + "# Codigo de acceso al portal: " + PORTAL_CODE + "\n";
  private static final String LICENSE = "license-0001";

  /** Vault in memory. */
  public static Store memory() {
    // Each call to memory builds its own map, so no two tests share stored values.
    Map<String, String> values = new HashMap<>();
    return new Store() {
      @Override public String read(String name) { return values.get(name); }
      @Override public void write(String name, String value) { values.put(name, value); }
      @Override public void remove(String name) { values.remove(name); }
    };
  }

  /** Answers each enroll with the given failure, or with a completed download that carries CONFIG. */
  public static final class Provider implements Activation.Transport {
    /**
     * Job ids in enroll order; tests compare entries to tell a fresh job from a resumed one.
     */
    final List<UUID> enrolled = new ArrayList<>();
    /**
     * Consumed front first, one per enroll; once empty, enroll succeeds.
     */
    final List<YottaFailure> failures = new ArrayList<>();
    /**
     * Null means enroll reports completed and poll echoes the job; set means enroll reports queued
     * and poll answers for this other job.
     */
    UUID pollId;

    @Override public Activation.Job enroll(String license, Identity identity, UUID job, String name) throws YottaFailure {
      enrolled.add(job);
      if (!failures.isEmpty()) throw failures.remove(0);
      return new Activation.Job(job, "profile-1", "download", pollId == null ? "completed" : "queued", null, null, 0);
    }

    @Override public Activation.Job poll(String license, Identity identity, UUID job) {
      // Only this answer carries CONFIG, so obtain can return a portal code only after polling,
      // even when enroll already said completed.
      return new Activation.Job(pollId == null ? job : pollId, "profile-1", "download", "completed", null, CONFIG, 1);
    }
  }

  @Test
  public void safeConfigAcceptsTheAllowedFieldsAndRebuildsWithTheResolvedAddress() throws Exception {
    SafeConfig config = SafeConfig.parse(CONFIG);
    assertEquals(PORTAL_CODE, config.portalCode());
    // The endpoint host gives way to the resolved address while port 51820 stays.
    String tunnel = config.forTunnel(InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 10}));
    assertTrue(tunnel.contains("\nEndpoint = 192.0.2.10:51820\n"));
    assertTrue(tunnel.contains("\nPrivateKey = AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=\n"));
    // Each variant breaks one rule: no keepalive, another endpoint host, or a 40-character private
    // key instead of 44.
    for (String refused : new String[] {
        CONFIG.replace("PersistentKeepalive = 25\n", ""),
        CONFIG.replace(SafeConfig.GATEWAY, "elsewhere.example"),
        CONFIG.replace("AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=", "AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEB")}) {
      assertEquals("configuration_invalid", assertThrows(YottaFailure.class, () -> SafeConfig.parse(refused)).code);
    }
  }

  @Test
  public void activationRetriesWithAFreshJobAndResumesAStoredOne() throws Exception {
    Provider provider = new Provider();
    // The first enroll fails, so obtain must retry with a new job id; that makes two enrolls with
    // different ids.
    provider.failures.add(new YottaFailure("download_expired_or_not_ready"));
    Store store = memory();
    assertEquals(PORTAL_CODE, new Activation(store, provider, () -> {}).obtain(LICENSE, null, () -> false).portalCode());
    assertEquals(2, provider.enrolled.size());
    assertNotEquals(provider.enrolled.get(0), provider.enrolled.get(1));

    UUID pending = UUID.randomUUID();
    // A pending job id stored under this key, as if an earlier run stopped mid-activation, must be
    // reused for the third enroll and then cleared.
    String key = "pending-" + Identity.load(store, LICENSE).id();
    store.write(key, pending.toString());
    new Activation(store, provider, () -> {}).obtain(LICENSE, null, () -> false);
    assertEquals(pending, provider.enrolled.get(2));
    assertNull(store.read(key));
  }

  @Test
  public void activationRefusesAPollForAnotherJob() {
    Provider provider = new Provider();
    // Poll answers for a job other than the enrolled one, which obtain must reject.
    provider.pollId = UUID.randomUUID();
    Activation activation = new Activation(memory(), provider, () -> {});
    assertEquals("invalid_response", assertThrows(YottaFailure.class, () -> activation.obtain(LICENSE, null, () -> false)).code);
  }

  @Test
  public void terminalCodesFailAndOthersReconnect() {
    Provider provider = new Provider();
    // Queued in this order: the first connect meets device_limit and must end FAILED, the second
    // meets gateway_offline and must keep reconnecting.
    provider.failures.add(new YottaFailure("device_limit"));
    provider.failures.add(new YottaFailure("gateway_offline"));
    Connection connection = connection(provider, System::nanoTime);
    connection.connect(LICENSE, null);
    assertEquals(new Connection.Status(Connection.Phase.FAILED, new YottaFailure("device_limit").getMessage()), connection.status());
    connection.connect(LICENSE, null);
    assertEquals(Connection.Phase.RECONNECTING, connection.status().phase());
    assertEquals("gateway_offline", connection.status().code());
  }

  @Test
  public void backoffDoublesUpToSixtySeconds() throws Exception {
    Provider provider = new Provider();
    // Eight failures cover the first connect and all seven retries below, so none succeeds.
    for (int i = 0; i < 8; i++) provider.failures.add(new YottaFailure("gateway_offline"));
    AtomicLong clock = new AtomicLong();
    Connection connection = connection(provider, clock::get);
    connection.connect(LICENSE, null);
    // Delays double from 2 s and stop at 60 s.
    for (long seconds : new long[] {2, 4, 8, 16, 32, 60, 60}) {
      int attempts = provider.enrolled.size();
      // One nanosecond short of the deadline no retry may happen; the next nanosecond must bring
      // exactly one.
      clock.addAndGet(seconds * 1_000_000_000L - 1);
      connection.monitor();
      assertEquals("retried before " + seconds + " s", attempts, provider.enrolled.size());
      clock.incrementAndGet();
      connection.monitor();
      assertEquals("no retry after " + seconds + " s", attempts + 1, provider.enrolled.size());
    }
  }

  private static Connection connection(Provider provider, LongSupplier clock) {
    Connection.Engine down = new Connection.Engine() {
      @Override public boolean isUp() { return false; }
      // Every enroll here fails, so any call to up means a tunnel was started without a
      // configuration.
      @Override public void up(String configuration) { throw new AssertionError("no tunnel without a configuration"); }
      @Override public void down() {}
    };
    return new Connection(new Activation(memory(), provider, () -> {}), down, code -> null, () -> null, status -> {}, 0L, () -> {}, clock);
  }
}
