/*
 * Runs the VPN as a foreground Android service that keeps one Connection alive according to the
 * user's stored wish and consent. Start commands, network callbacks, the engine's monitor callback
 * and a five-second periodic tick all reach the Connection through submit, so they run one at a
 * time on the worker thread. Each tick checks the unlock state, consent and VPN permission before
 * it connects or only monitors. Every status goes through changed, which publishes it to the app
 * and refreshes the ongoing notification, while revoke and destroy set volatile flags that stop
 * further work.
 */
package com.lorrenia.vpn.android;

import static com.lorrenia.vpn.core.Connection.Phase.ACTION_REQUIRED;
import static com.lorrenia.vpn.core.Connection.Phase.DISCONNECTED;
import static com.lorrenia.vpn.core.Connection.Phase.FAILED;
import static com.lorrenia.vpn.core.Connection.Phase.RECONNECTING;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.wireguard.android.backend.GoBackend;
import com.lorrenia.vpn.core.Activation;
import com.lorrenia.vpn.core.Connection;
import com.lorrenia.vpn.core.SafeConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ConnectionService extends GoBackend.VpnService {
  static final String CONNECT = "com.lorrenia.vpn.CONNECT";
  static final String DISCONNECT = "com.lorrenia.vpn.DISCONNECT";
  static final String RESUME = "com.lorrenia.vpn.RESUME";
  private static final String CHANNEL = "yotta-vpn";
  private static final int NOTIFICATION = 1401;
  /**
   * Single thread on which ticks, commands and network reactions run in order; only cancel and
   * lifecycle flags are touched from other threads.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  /**
   * Runs the endpoint lookup off the calling thread so it can be bounded by a timeout and
   * cancelled.
   */
  private final ExecutorService resolver = Executors.newSingleThreadExecutor();
  private Connection connection;
  private YottaApp app;
  /**
   * Volatile because main-thread lifecycle callbacks set them while the worker reads them; revoked
   * is never cleared, so a revoked instance stops ticking for good.
   */
  private volatile boolean destroyed, revoked;
  /**
   * loaded and wanted are read and written only in worker tasks; loaded says whether wanted has
   * been read from the vault since the last CONNECT command.
   */
  private boolean loaded, wanted, callbackRegistered;
  /**
   * Elapsed-realtime stamp of the last accepted network event, used for a one-second debounce.
   */
  private long lastNetworkChange;
  private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network network) { networkChanged(); }
    @Override public void onLost(Network network) { networkChanged(); }
    @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) { networkChanged(); }
    @Override public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) { networkChanged(); }
  };

  @Override public void onCreate() {
    super.onCreate();
    app = (YottaApp) getApplication();
    app.serviceRunning = true;
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Conexion Yotta-i", NotificationManager.IMPORTANCE_LOW));
    // Enters the foreground before any engine work, because a started foreground service must call
    // startForeground promptly.
    foreground("Preparando Yotta-i...");
    try {
      // The engine callback re-enters through submit so monitoring runs on the worker, and the
      // null check covers a callback that runs before connection is assigned.
      var engine = new WireGuardEngine(this, () -> submit(() -> { if (connection != null) connection.monitor(); }));
      connection = new Connection(new Activation(app.vault, new ApiTransport(this)), engine,
        portalCode -> new PortalProbe(this, portalCode), () -> {
          // Resolve the VPN endpoint over the underlying (non-VPN) network, preferring IPv4.
          var lookup = resolver.submit(() -> {
            // With no underlying network, or no IPv4 record on it, the lookup falls back to the
            // default resolver.
            var net = UnderlyingNetwork.find(this);
            if (net != null) for (var address : net.getAllByName(SafeConfig.GATEWAY)) if (address instanceof Inet4Address) return address;
            return InetAddress.getByName(SafeConfig.GATEWAY);
          });
          // Waits at most eight seconds; the finally cancels the lookup so a timed-out get
          // interrupts the resolver thread instead of leaving it busy.
          try { return lookup.get(8, TimeUnit.SECONDS); } finally { lookup.cancel(true); }
        }, this::changed);
      getSystemService(ConnectivityManager.class).registerNetworkCallback(
        new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build(),
        networkCallback);
      // Remembered so onDestroy unregisters only a callback that was registered; unregistering an
      // unknown callback throws.
      callbackRegistered = true;
      // First tick after five seconds, then five seconds after each tick finishes.
      worker.scheduleWithFixedDelay(this::tick, 5, 5, TimeUnit.SECONDS);
    } catch (Exception | LinkageError e) {
      // Linkage errors are caught too, since loading the engine can fail that way; the service
      // then reports failure and stops.
      changed(new Connection.Status(FAILED, "No se pudo cargar el motor VPN."));
      stopSelf();
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // Before API 29 there is no isAlwaysOn, so a system start through the VPN service interface
    // action is taken as the always-on signal.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && intent != null && VpnService.SERVICE_INTERFACE.equals(intent.getAction())) app.alwaysOn = true;
    // A null connection means the engine failed to load in onCreate.
    if (connection == null) { stopSelf(); return START_NOT_STICKY; }
    if (intent != null && DISCONNECT.equals(intent.getAction())) {
      // Under system always-on a disconnect is refused and the user is pointed to Android
      // settings.
      if (systemAlwaysOn()) {
        changed(new Connection.Status(RECONNECTING, "Administra VPN siempre activa desde los Ajustes de Android."));
        return START_STICKY;
      }
      // cancel runs at once on this thread to abort any in-flight connect before the queued
      // disconnect runs.
      connection.cancel();
      submit(() -> {
        try {
          // The wish is persisted before wanted is cleared, so a failed write leaves the service
          // still wanting the VPN and reports the failure.
          app.vault.write("vpn-wanted", "false");
          wanted = false;
          connection.disconnect();
          stopSelf();
        } catch (Exception e) {
          changed(new Connection.Status(FAILED, "No se pudo guardar la desconexion."));
        }
      });
    } else submit(() -> {
      // A CONNECT command makes tick re-read vpn-wanted from the vault, picking up a value just
      // stored by the app.
      if (intent != null && CONNECT.equals(intent.getAction())) loaded = false;
      tick();
    });
    return START_STICKY;
  }

  private boolean systemAlwaysOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return isAlwaysOn();
    return app.alwaysOn;
  }

  private void tick() {
    if (destroyed || revoked) return;
    try {
      // Refreshed every tick since the user can change these in system settings at any time.
      app.alwaysOn = systemAlwaysOn();
      app.lockdown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isLockdownEnabled();
      // No vault reads while the user is locked; the next tick tries again.
      if (!getSystemService(UserManager.class).isUserUnlocked()) {
        changed(new Connection.Status(RECONNECTING, "Desbloquea Android para recuperar la licencia cifrada."));
        return;
      }
      if (!loaded) {
        wanted = "true".equals(app.vault.read("vpn-wanted"));
        loaded = true;
        // An always-on start with earlier consent counts as wanting the VPN and is persisted so
        // later loads agree.
        if (!wanted && app.alwaysOn && "accepted".equals(app.vault.read("vpn-consent-v2"))) {
          wanted = true;
          app.vault.write("vpn-wanted", "true");
        }
      }
      // Consent is rechecked on every tick; without it the service keeps running only under
      // always-on.
      if (!wanted || !"accepted".equals(app.vault.read("vpn-consent-v2"))) {
        changed(new Connection.Status(DISCONNECTED, "Abre Yotta-i, ingresa tu licencia y autoriza la conexion."));
        if (!app.alwaysOn) stopSelf();
        return;
      }
      // prepare returns an intent when this app no longer holds VPN permission, after which the
      // service never reconnects on its own.
      if (VpnService.prepare(this) != null) {
        revoked = true;
        connection.cancel();
        changed(new Connection.Status(FAILED, "Android revoco el permiso VPN. Abre Yotta-i para autorizarlo."));
        stopSelf();
        return;
      }
      // A disconnected connection starts over with the stored license and the device name;
      // otherwise the tick only monitors the live one.
      if (connection.status().phase() == DISCONNECTED)
        connection.connect(app.vault.read("license"), Build.MANUFACTURER + " " + Build.MODEL);
      else connection.monitor();
    } catch (Exception e) {
      changed(new Connection.Status(FAILED, "No se pudo recuperar el almacenamiento seguro. Abre Yotta-i."));
    }
  }

  private void networkChanged() {
    submit(() -> {
      var now = SystemClock.elapsedRealtime();
      // Events within one second of the last accepted one are dropped: events at 0, 400 and 1200
      // ms run only at 0 and 1200.
      if (now - lastNetworkChange < 1000) return;
      lastNetworkChange = now;
      // Ticks right away so the permission and consent checks do not wait for the next scheduled
      // run.
      if (connection != null) { connection.networkChanged(); tick(); }
    });
  }

  private void submit(Runnable task) {
    // Tasks are dropped once destroyed, both when submitted and when run, and rejections after
    // shutdownNow are ignored.
    if (destroyed) return;
    try { worker.execute(() -> { if (!destroyed) task.run(); }); } catch (RejectedExecutionException ignored) { }
  }

  private void changed(Connection.Status status) {
    // Only problem phases are logged, with phase and code but not the message.
    if (status.phase() == RECONNECTING || status.phase() == FAILED || status.phase() == ACTION_REQUIRED)
      Log.i("YottaState", "phase=" + status.phase() + " code=" + status.code());
    app.publish(status);
    // Skipped after destroy so the removed notification is not posted again.
    if (!destroyed) getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(status.message()));
  }

  private Notification notification(String text) {
    var open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The button follows app.status rather than the text passed in: a private DNS conflict opens
    // DNS settings, always-on opens VPN settings, otherwise it sends DISCONNECT here.
    var dns = "private_dns_conflict".equals(app.status.code());
    var action = dns
      ? PendingIntent.getActivity(this, 2, DnsSettings.intent(this), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
      : app.alwaysOn
      ? PendingIntent.getActivity(this, 1, new Intent(Settings.ACTION_VPN_SETTINGS), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
      : PendingIntent.getService(this, 1, new Intent(this, ConnectionService.class).setAction(DISCONNECT), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_shield)
      .setContentTitle("Yotta-i VPN")
      .setContentText(text)
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .addAction(new Notification.Action.Builder(null, dns ? "Ajustes de DNS" : app.alwaysOn ? "Ajustes de VPN" : "Desconectar", action).build())
      .build();
  }

  private void foreground(String text) {
    // API 34 needs an explicit foreground service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(NOTIFICATION, notification(text), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(NOTIFICATION, notification(text));
  }

  @Override public void onRevoke() {
    // Marked first so a running tick stops; the vault write goes to app.io rather than blocking
    // this callback.
    revoked = true;
    if (connection != null) connection.cancel();
    app.io.execute(() -> { try { app.vault.write("vpn-wanted", "false"); } catch (Exception ignored) { } });
    changed(new Connection.Status(FAILED, "Permiso VPN revocado por Android. No se reconectara sin autorizacion."));
    super.onRevoke();
  }

  @Override public void onDestroy() {
    // Set first so queued and new tasks become no-ops before the executors shut down.
    destroyed = true;
    if (connection != null) connection.cancel();
    if (callbackRegistered) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    worker.shutdownNow();
    resolver.shutdownNow();
    super.onDestroy();
    app.serviceRunning = false;
    // Published directly, since changed would skip the notification now anyway.
    app.publish(new Connection.Status(DISCONNECTED, "Sin conexion"));
    stopForeground(STOP_FOREGROUND_REMOVE);
  }

}
