package com.lorrenia.vpn.android;

import static com.lorrenia.vpn.core.Connection.Phase.DISCONNECTED;

import android.app.Application;
import android.content.SharedPreferences;

import com.lorrenia.vpn.core.Connection;
import com.lorrenia.vpn.core.Store;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Holds what the service, the boot receiver and the main screen share: the vault, an executor for
 * vault work off the main thread, the service's flags and the last published status.
 */
public final class YottaApp extends Application {
  final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * The app's private preferences, in credential-encrypted storage. A missing name reads as null;
   * a write or remove that is not persisted throws, so callers report their own failure.
   */
  final Store vault = new Store() {
    @Override public String read(String name) { return preferences().getString(name, null); }
    @Override public void write(String name, String value) throws Exception { persist(preferences().edit().putString(name, value)); }
    @Override public void remove(String name) throws Exception { persist(preferences().edit().remove(name)); }
  };
  volatile boolean serviceRunning, alwaysOn, lockdown;
  volatile Connection.Status status = new Connection.Status(DISCONNECTED, "Sin conexion");
  /** The open main screen, or null. */
  volatile Consumer<Connection.Status> screen;

  void publish(Connection.Status next) {
    status = next;
    var shown = screen;
    if (shown != null) shown.accept(next);
  }

  private SharedPreferences preferences() { return getSharedPreferences("vault", MODE_PRIVATE); }

  private static void persist(SharedPreferences.Editor editor) throws Exception {
    if (!editor.commit()) throw new IOException("The vault was not written");
  }
}
