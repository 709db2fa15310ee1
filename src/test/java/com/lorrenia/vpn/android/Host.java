package com.lorrenia.vpn.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrenia.vpn.core.Activation;
import com.lorrenia.vpn.core.Connection;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays Android's part for the tests and the start: service starts, the provider, the screen. */
final class Host {
  private static final List<ServiceController<ConnectionService>> services = new ArrayList<>();
  private static Process provider;

  private Host() {}

  static YottaApp app() { return (YottaApp) RuntimeEnvironment.getApplication(); }

  /** Starts the provider stand-in unless it runs, and waits until it listens. */
  static void provider() throws Exception {
    if (provider != null && provider.isAlive()) return;
    provider = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/provider/ProviderServer.java", System.getProperty("provider.keystore"))
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(100)) {
      try (Socket socket = new Socket("127.0.0.1", 443)) {
        return;
      } catch (IOException notYet) {
        if (!provider.isAlive()) break;
      }
    }
    throw new IllegalStateException("The provider stand-in did not start");
  }

  /** The provider becomes unreachable. */
  static void stopProvider() throws InterruptedException {
    provider.destroy();
    provider.waitFor();
  }

  /** The running ConnectionService, created as Android would when none runs. */
  static ConnectionService service() {
    return running().get();
  }

  /** Hands a start to ConnectionService as Android would. */
  static ConnectionService start(Intent intent) {
    return running().withIntent(intent).startCommand(0, services.size()).get();
  }

  private static ServiceController<ConnectionService> running() {
    if (services.isEmpty() || shadowOf(services.get(services.size() - 1).get()).isStoppedBySelf()) {
      services.add(Robolectric.buildService(ConnectionService.class).create());
    }
    return services.get(services.size() - 1);
  }

  /** Ends a service that stopped itself and hands each service start that the app made, as Android would. */
  static void startRequested() {
    for (var running = services.iterator(); running.hasNext(); ) {
      var service = running.next();
      if (shadowOf(service.get()).isStoppedBySelf()) {
        service.destroy();
        running.remove();
      }
    }
    for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) start(next);
  }

  static void destroyServices() {
    for (var service : services) service.destroy();
    services.clear();
  }

  /** Replaces the licence server's answer with the given transport: the start behind the licence check. */
  static void behindLicence(ConnectionService service, Activation.Transport transport) throws Exception {
    Field connection = ConnectionService.class.getDeclaredField("connection");
    connection.setAccessible(true);
    Field activation = Connection.class.getDeclaredField("activation");
    activation.setAccessible(true);
    activation.set(connection.get(service), new Activation(app().vault, transport));
  }

  /** Runs the main looper until done holds, for at most 20 seconds; the caller asserts. */
  static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.nanoTime() + 20_000_000_000L;
    while (!done.getAsBoolean() && System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Notification notification() {
    return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1401);
  }

  static String notificationText() {
    return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  static String notificationAction() {
    return notification().actions[0].title.toString();
  }

  /** The first view of the type whose text is the given one, or any text when it is null. */
  static <T extends View> T find(View root, Class<T> type, String text) {
    if (type.isInstance(root) && (text == null || root instanceof TextView view && text.contentEquals(view.getText()))) return type.cast(root);
    if (root instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
