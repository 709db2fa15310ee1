/*
 * Drives the tunnel through its phases and publishes every change to the changed consumer. connect
 * starts an attempt: unless the engine is already up, it obtains a configuration through
 * Activation, resolves the endpoint, starts the engine, creates a probe, and then polls the probe
 * until a deadline. Failures end in ACTION_REQUIRED, FAILED, or RECONNECTING with exponential
 * backoff. monitor must be called periodically to re-verify a protected tunnel and to run retries
 * once they are due. cancel and disconnect both set the cancelled flag that every check reads.
 */
package com.lorrenia.vpn.core;

import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Starts the tunnel only after a validated configuration exists. */
public final class Connection {
  /** Resolves the canonical endpoint into an address bound before the configuration is generated. */
  public interface Resolver { InetAddress resolve() throws Exception; }

  public interface Engine {
    boolean isUp() throws Exception;
    void up(String configuration) throws Exception;
    void down() throws Exception;
  }

  public interface Probe extends AutoCloseable {
    boolean verify() throws Exception;
    @Override void close();
    default boolean canResumeAfterAction() { return false; }
  }
  public interface ProbeFactory { Probe create(String portalCode); }
  public interface Pause { void sleep() throws InterruptedException; }

  public enum Phase { DISCONNECTED, ACTIVATING, STARTING, VERIFYING, PROTECTED, ACTION_REQUIRED, RECONNECTING, DISCONNECTING, FAILED }
  public record Status(Phase phase, String message, String code) {
    public Status(Phase phase, String message) { this(phase, message, "none"); }
  }

  private final Activation activation;
  private final Engine engine;
  private final ProbeFactory probes;
  private final Resolver resolver;
  private final Consumer<Status> changed;
  private final long startupNanos;
  private final Pause pause;
  private final LongSupplier clock;
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private volatile Status status = new Status(Phase.DISCONNECTED, "Sin conexion");
  private volatile Probe probe;
  /**
   * Counts consecutive retries since the last success and sets the backoff exponent.
   */
  private int failures;
  private long retryAt;
  private String license;
  private String name;
  /**
   * Failure codes that end in FAILED instead of scheduling a retry.
   */
  private static final Set<String> TERMINAL = Set.of("license_invalid", "license_not_supported", "device_limit", "profile_suspended", "device_platform_mismatch", "platform_not_available", "configuration_invalid", "storage_failed", "invalid_response", "permission_required");

  public Connection(Activation activation, Engine engine, ProbeFactory probes, Resolver resolver, Consumer<Status> changed) {
    this(activation, engine, probes, resolver, changed, 30_000_000_000L, () -> Thread.sleep(500));
  }

  public Connection(Activation activation, Engine engine, ProbeFactory probes, Resolver resolver, Consumer<Status> changed, long verificationNanos, Pause pause) {
    this(activation, engine, probes, resolver, changed, verificationNanos, pause, System::nanoTime);
  }

  public Connection(Activation activation, Engine engine, ProbeFactory probes, Resolver resolver, Consumer<Status> changed, long verificationNanos, Pause pause, LongSupplier clock) {
    this.activation = activation;
    this.engine = engine;
    this.probes = probes;
    this.resolver = resolver;
    this.changed = changed;
    this.startupNanos = verificationNanos;
    this.pause = pause;
    this.clock = clock;
  }

  /** Returns the latest status; it is always replaced as a whole, never mutated. */
  public Status status() {
    return status;
  }

  public void cancel() {
    cancelled.set(true);
    activation.cancel();
    // The probe field is read once, so the null check and close act on the same object.
    Probe current = probe;
    if (current != null) current.close();
  }

  public void connect(String newLicense, String newName) {
    // Ignored unless idle or failed, so a running or protected connection is not restarted.
    if (status.phase() != Phase.DISCONNECTED && status.phase() != Phase.FAILED) return;
    license = newLicense;
    name = newName;
    cancelled.set(false);
    failures = 0;
    attempt();
  }

  private void attempt() {
    try {
      check();
      // An engine that is already up skips activation and is verified once, without the startup
      // deadline.
      boolean reuse = engine.isUp();
      if (!reuse) {
        set(Phase.ACTIVATING, "Validando tu licencia...");
        SafeConfig config = activation.obtain(license, name, cancelled::get);
        check();
        /* The gateway endpoint is resolved afresh before each tunnel start. */
        InetAddress endpoint = resolver.resolve();
        check();
        set(Phase.STARTING, "Preparando la proteccion...");
        engine.up(config.forTunnel(endpoint));
        // Any earlier probe is closed before it is replaced.
        if (probe != null) probe.close();
        probe = probes.create(config.portalCode());
      }
      check();
      set(Phase.VERIFYING, "Verificando trafico protegido...");
      if (reuse) {
        if (verify()) {
          protectedNow();
          return;
        }
        retry();
        return;
      }
      // The deadline is compared by subtraction so it stays correct if clock values overflow; the
      // defaults give 30 seconds of checks 500 ms apart.
      long deadline = clock.getAsLong() + startupNanos;
      boolean success = false;
      while (clock.getAsLong() - deadline < 0) {
        check();
        if (verify()) {
          success = true;
          break;
        }
        pause.sleep();
      }
      check();
      if (success) protectedNow();
      else retry();
    } catch (Exception error) {
      // Reads and clears the interrupt flag; an interrupt counts as cancellation.
      boolean interrupted = Thread.interrupted();
      // Every cancellation path goes through disconnect, which also marks the connection
      // cancelled.
      if (cancelled.get() || error instanceof CancellationException || interrupted) disconnect();
      else if (error instanceof YottaFailure failure && failure.code.equals("private_dns_conflict")) requireAction(failure);
      else if (error instanceof YottaFailure failure && TERMINAL.contains(failure.code)) set(Phase.FAILED, failure.getMessage());
      else retry(error instanceof YottaFailure failure ? failure.code : error.getClass().getSimpleName());
    }
  }

  private void protectedNow() {
    failures = 0;
    retryAt = 0L;
    set(Phase.PROTECTED, "Conexion protegida");
  }

  private void requireAction(YottaFailure failure) {
    // Unlike set, keeps the failure code in the status.
    status = new Status(Phase.ACTION_REQUIRED, failure.getMessage(), failure.code);
    changed.accept(status);
  }

  private void retry() {
    retry("tunnel_unverified");
  }

  private void retry(String cause) {
    // Backoff doubles from 2 seconds: failures 0, 1, 2, 3 and 4 give 2, 4, 8, 16 and 32 seconds.
    // From 5 on, 2 << 5 is 64, which is capped at 60. Only protectedNow, connect and monitor reset
    // the count.
    long seconds = Math.min(60L, 2L << Math.min(failures++, 5));
    retryAt = clock.getAsLong() + seconds * 1_000_000_000L;
    // A cause that is null or is not 1 to 64 letters or underscores becomes network_unavailable.
    status = new Status(Phase.RECONNECTING, "Reconectando automaticamente. Trafico protegido aun no verificado.", cause == null || !cause.matches("[A-Za-z_]{1,64}") ? "network_unavailable" : cause);
    changed.accept(status);
  }

  /** A network change while reconnecting makes the next retry due immediately. */
  public void networkChanged() {
    if (!cancelled.get() && status.phase() == Phase.RECONNECTING) retryAt = 0L;
  }

  public void disconnect() {
    // Setting cancelled first makes any later check or monitor call stop.
    cancelled.set(true);
    Thread.interrupted();
    set(Phase.DISCONNECTING, "Desconectando...");
    try {
      engine.down();
      // The engine is asked again, so a stop that did not take effect ends in FAILED and leaves
      // probe, license and name in place.
      if (engine.isUp()) throw new YottaFailure("tunnel_stop_failed");
      if (probe != null) {
        probe.close();
        probe = null;
      }
      license = null;
      name = null;
      set(Phase.DISCONNECTED, "Sin conexion");
    } catch (Exception error) {
      set(Phase.FAILED, new YottaFailure("tunnel_stop_failed").getMessage());
    }
  }

  public void monitor() {
    if (cancelled.get()) return;
    try {
      if (status.phase() == Phase.ACTION_REQUIRED) {
        // Resumes only when the probe reports it can continue after the user acts; the default
        // answer is no.
        if (probe != null && probe.canResumeAfterAction()) {
          failures = 0;
          attempt();
        }
      } else if (status.phase() == Phase.PROTECTED || status.phase() == Phase.VERIFYING) {
        if (verify()) {
          // Cancellation is read again after verify, so a cancel during the check does not
          // overwrite the disconnect status.
          if (!cancelled.get()) protectedNow();
        } else if (!cancelled.get()) retry();
      } else if (status.phase() == Phase.RECONNECTING && clock.getAsLong() >= retryAt) {
        attempt();
      }
    } catch (YottaFailure failure) {
      if (!cancelled.get()) requireAction(failure);
    }
  }

  /** A private DNS conflict propagates so the user can be asked to act; other failures count as unverified. */
  private boolean verify() throws YottaFailure {
    try {
      // True only when the engine is up, a probe exists and the probe confirms traffic.
      return engine.isUp() && probe != null && probe.verify();
    } catch (YottaFailure failure) {
      if (failure.code.equals("private_dns_conflict")) throw failure;
      return false;
    } catch (Exception error) {
      return false;
    }
  }

  private void set(Phase phase, String message) {
    status = new Status(phase, message);
    changed.accept(status);
  }

  private void check() {
    Activation.check(cancelled::get);
  }
}
