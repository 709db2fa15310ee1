/*
 * Enrolls a device for a license and returns its validated tunnel configuration. obtain loads the
 * device Identity and asks the Transport to enroll under a job id kept in the Store. It then polls
 * until the job leaves queued or running, and parses the result with SafeConfig. The stored id
 * survives failures that are not retried, so a later call resumes the same job.
 */
package com.lorrenia.vpn.core;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Runs the exact ordered enrollment protocol without exposing job identifiers. */
public final class Activation {
  /** Pause between job polls; injectable. */
  public interface Pause { void sleep() throws InterruptedException; }

  public interface Transport {
    Job enroll(String license, Identity identity, UUID job, String name) throws Exception;
    Job poll(String license, Identity identity, UUID job) throws Exception;
    default void cancel() {}
  }

  /**
   * The compact constructor rejects unknown actions and statuses, so the code below can compare
   * against fixed strings; toString keeps the configuration and error out of string output.
   */
  public record Job(UUID id, String profile, String action, String status, String error, String configuration, int revision) {
    public Job {
      if (id == null || profile == null || !profile.matches("[A-Za-z0-9-]{1,64}") ||
          !Set.of("create", "download").contains(action) || !Set.of("queued", "running", "completed", "failed", "expired").contains(status)) {
        throw new IllegalArgumentException("Invalid job");
      }
    }
    @Override public String toString() { return "Job[redacted]"; }
  }

  private final Store store;
  private final Transport transport;
  private final Pause pause;

  /**
   * The default pause is two seconds, so one attempt polls for up to about 150 seconds.
   */
  public Activation(Store store, Transport transport) { this(store, transport, () -> Thread.sleep(2_000)); }

  public Activation(Store store, Transport transport, Pause pause) {
    this.store = store;
    this.transport = transport;
    this.pause = pause;
  }

  /** Cancels the transport immediately. */
  public void cancel() { transport.cancel(); }

  /**
   * Runs up to three attempts. Another attempt starts only for the codes
   * download_expired_or_not_ready and profile_changed_request_download_again, or when a job ends
   * as a completed create or as expired. Any other failure, or a CancellationException,
   * propagates.
   */
  public SafeConfig obtain(String licenseInput, String nameInput, BooleanSupplier cancelled) throws Exception {
    String license = Identity.license(licenseInput);
    Identity identity = Identity.load(store, license);
    String pendingKey = "pending-" + identity.id();
    // Control characters are stripped and the result trimmed; under two characters falls back to
    // the default and over 100 is cut, so a single letter padded with spaces becomes the default.
    String name = nameInput == null ? "Mi Android" : nameInput.replaceAll("\\p{Cntrl}", "").trim();
    if (name.length() < 2) name = "Mi Android";
    if (name.length() > 100) name = name.substring(0, 100);
    for (int attempt = 0; attempt < 3; attempt++) {
      check(cancelled);
      UUID job;
      String stored = store.read(pendingKey);
      try { job = stored == null ? UUID.randomUUID() : UUID.fromString(stored); }
      catch (IllegalArgumentException error) { throw new YottaFailure("storage_failed"); }
      // The id is written before enrolling, so an interrupted call reuses it.
      store.write(pendingKey, job.toString());
      try {
        Job current = transport.enroll(license, identity, job, name);
        Job next;
        // At most 75 polls; each reply must name the same job, profile and action as the previous
        // one.
        for (int i = 0; i < 75 && (current.status().equals("queued") || current.status().equals("running")); i++, current = next) {
          check(cancelled);
          pause.sleep();
          check(cancelled);
          next = transport.poll(license, identity, current.id());
          same(current, next);
        }
        check(cancelled);
        if (current.status().equals("completed") && current.action().equals("download")) {
          // A completed download is polled once more, and that reply must still be completed with
          // revision 1 or higher.
          Job completed = transport.poll(license, identity, current.id());
          same(current, completed);
          if (!completed.status().equals("completed") || completed.revision() < 1) throw new YottaFailure("configuration_invalid");
          SafeConfig config = SafeConfig.parse(completed.configuration());
          store.remove(pendingKey);
          return config;
        }
        // A create job that completed, or any expired job, clears the id and falls through to a
        // fresh attempt.
        if (Set.of("completed", "failed", "expired").contains(current.status())) store.remove(pendingKey);
        if (current.status().equals("failed")) throw new YottaFailure(current.error() == null ? "operation_failed" : current.error());
        // A job still queued or running after the poll limit keeps its id, and the caller sees
        // expired.
        if (!Set.of("completed", "expired").contains(current.status())) throw new YottaFailure("expired");
      } catch (YottaFailure retryable) {
        if (!Set.of("download_expired_or_not_ready", "profile_changed_request_download_again").contains(retryable.code)) throw retryable;
        // Retryable failures discard the job so the next attempt enrolls under a new id.
        store.remove(pendingKey);
      }
    }
    throw new YottaFailure("expired");
  }

  private static void same(Job first, Job second) throws YottaFailure {
    if (!first.id().equals(second.id()) || !first.profile().equals(second.profile()) || !first.action().equals(second.action())) throw new YottaFailure("invalid_response");
  }

  /** Interruption is treated exactly like explicit cancellation. */
  public static void check(BooleanSupplier cancelled) {
    if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new CancellationException();
  }
}
