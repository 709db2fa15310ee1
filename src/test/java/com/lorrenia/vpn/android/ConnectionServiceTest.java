/*
 * Drives ConnectionService under Robolectric through Host, with the provider process started
 * before each test and every service destroyed after. Each test seeds the vault, sets the VPN
 * permission through ShadowVpnService, sends start intents as Android would, then waits until the
 * published status and the notification agree. Cases cover connecting and disconnecting, a refused
 * licence, a retry on network change, private DNS, resuming at boot, always-on VPN, a revoked
 * permission and a locked user.
 */
package com.lorrenia.vpn.android;

import static com.lorrenia.vpn.core.Connection.Phase.ACTION_REQUIRED;
import static com.lorrenia.vpn.core.Connection.Phase.DISCONNECTED;
import static com.lorrenia.vpn.core.Connection.Phase.FAILED;
import static com.lorrenia.vpn.core.Connection.Phase.PROTECTED;
import static com.lorrenia.vpn.core.Connection.Phase.RECONNECTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IVpnManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.Looper;
import android.os.UserManager;

import com.lorrenia.vpn.core.Connection.Phase;
import com.lorrenia.vpn.core.Connection.Status;
import com.lorrenia.vpn.core.RulesTest;
import com.lorrenia.vpn.core.YottaFailure;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
  /**
   * Built from the same failure code the service reports, so the assertions follow its wording.
   */
  private static final String REFUSED = new YottaFailure("license_invalid").getMessage();
  private YottaApp app;

  @Before
  public void setUp() throws Exception {
    app = Host.app();
    Host.provider();
  }

  @After
  public void tearDown() {
    Host.destroyServices();
  }

  @Test
  public void connectsBehindTheLicenceCheckThenDisconnects() throws Exception {
    want();
    // A null prepare result means the VPN permission is held, so the service may raise the tunnel.
    ShadowVpnService.setPrepareResult(null);
    // Swaps the running service's activation transport for RulesTest.Provider, which gets past the
    // licence check; without it the provider refuses, as the next test shows.
    Host.behindLicence(Host.service(), new RulesTest.Provider());
    Host.start(command(ConnectionService.CONNECT));
    awaitPhase(PROTECTED);
    assertEquals(new Status(PROTECTED, "Conexion protegida"), app.status);
    assertEquals("Conexion protegida", Host.notificationText());
    Host.start(command(ConnectionService.DISCONNECT));
    awaitPhase(DISCONNECTED);
    assertEquals(new Status(DISCONNECTED, "Sin conexion"), app.status);
  }

  @Test
  public void notificationDisconnectsAfterARefusedConnect() throws Exception {
    want();
    ShadowVpnService.setPrepareResult(null);
    Host.start(command(ConnectionService.CONNECT));
    awaitPhase(FAILED);
    assertEquals(REFUSED, Host.notificationText());
    assertEquals("Desconectar", Host.notificationAction());
    // Starts the service with the notification's first action intent, as tapping Desconectar there
    // would.
    ConnectionService service = Host.start(shadowOf(Host.notification().actions[0].actionIntent).getSavedIntent());
    Host.await(() -> shadowOf(service).isStoppedBySelf());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertEquals(DISCONNECTED, app.status.phase());
    // Disconnecting writes vpn-wanted as false, which keeps a later boot from resuming.
    assertEquals("false", app.vault.read("vpn-wanted"));
  }

  @Test
  public void networkChangeRetriesAtOnce() throws Exception {
    // With the provider down before connecting, the request fails with ConnectException and the
    // service waits in RECONNECTING.
    Host.stopProvider();
    want();
    ShadowVpnService.setPrepareResult(null);
    Host.start(command(ConnectionService.CONNECT));
    awaitPhase(RECONNECTING);
    assertEquals("ConnectException", app.status.code());
    Host.provider();
    // With the provider back, a network change makes the service retry, and the retry ends in the
    // licence refusal.
    networkChanged(null);
    awaitPhase(FAILED);
    assertEquals(REFUSED, app.status.message());
  }

  @Test
  public void privateDnsAsksForActionThenResumes() throws Exception {
    want();
    ShadowVpnService.setPrepareResult(null);
    LinkProperties strict = new LinkProperties();
    // PortalProbe treats any non-null private DNS server name as strict, which raises
    // private_dns_conflict.
    strict.setPrivateDnsServerName("dns.example.net");
    networkChanged(strict);
    Host.behindLicence(Host.service(), new RulesTest.Provider());
    Host.start(command(ConnectionService.CONNECT));
    awaitPhase(ACTION_REQUIRED);
    assertEquals(new YottaFailure("private_dns_conflict").getMessage(), app.status.message());
    assertEquals("Ajustes de DNS", Host.notificationAction());
    // Empty link properties clear the server name, and the change lets the service resume to
    // PROTECTED.
    networkChanged(new LinkProperties());
    awaitPhase(PROTECTED);
    assertEquals(PROTECTED, app.status.phase());
  }

  @Test
  public void bootResumesOnlyWithConsent() throws Exception {
    app.vault.write("vpn-wanted", "true");
    // vpn-wanted alone starts nothing; the boot resume also needs the consent entry.
    boot();
    assertNull(shadowOf(app).getNextStartedService());
    app.vault.write("vpn-consent-v2", "accepted");
    boot();
    assertEquals(ConnectionService.RESUME, shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void alwaysOnKeepsTheVpnWantedAndRefusesDisconnect() throws Exception {
    // The replaced binder reports this app as the current always-on VPN app; the finally block
    // restores the default so later tests are unaffected.
    ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, new IVpnManager.Default() {
      @Override public boolean isCallerCurrentAlwaysOnVpnApp() { return true; }
    });
    try {
      app.vault.write("vpn-consent-v2", "accepted");
      ShadowVpnService.setPrepareResult(null);
      // Started with the VpnService interface action, as the system starts an always-on VPN; no
      // licence is stored, so it ends in FAILED while vpn-wanted becomes true.
      Host.start(new Intent(VpnService.SERVICE_INTERFACE).setClass(app, ConnectionService.class));
      awaitPhase(FAILED);
      assertEquals("true", app.vault.read("vpn-wanted"));
      // Under always-on the disconnect is refused and the status points to Android's settings.
      Host.start(command(ConnectionService.DISCONNECT));
      assertEquals("Administra VPN siempre activa desde los Ajustes de Android.", app.status.message());
      assertEquals("Ajustes de VPN", Host.notificationAction());
    } finally {
      ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, new IVpnManager.Default());
    }
  }

  @Test
  public void revokedPermissionAndLockedUserStop() throws Exception {
    want();
    // Without setPrepareResult(null) the permission is not held, so the service reports it revoked
    // and stops itself.
    ConnectionService revoked = Host.start(command(ConnectionService.CONNECT));
    Host.await(() -> shadowOf(revoked).isStoppedBySelf());
    assertEquals(new Status(FAILED, "Android revoco el permiso VPN. Abre Yotta-i para autorizarlo."), app.status);
    // Destroyed so the next start builds a new service under a locked user, whose
    // credential-encrypted licence cannot be read.
    Host.destroyServices();
    shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
    Host.start(command(ConnectionService.CONNECT));
    String locked = "Desbloquea Android para recuperar la licencia cifrada.";
    Host.await(() -> locked.equals(app.status.message()));
    assertEquals(locked, app.status.message());
  }

  private void want() throws Exception {
    // The same three entries MainActivity.connect writes.
    app.vault.write("license", "license-0001");
    app.vault.write("vpn-wanted", "true");
    app.vault.write("vpn-consent-v2", "accepted");
  }

  private Intent command(String action) {
    return new Intent(app, ConnectionService.class).setAction(action);
  }

  /** Waits until the phase is published and its notification posted. */
  private void awaitPhase(Phase phase) throws InterruptedException {
    // Both must hold, so no assertion runs before the notification for that phase is posted.
    Host.await(() -> app.status.phase() == phase && app.status.message().equals(Host.notificationText()));
  }

  /** Past the service's one-second debounce, sets the active network's link properties, if given, and tells the callbacks. */
  private void networkChanged(LinkProperties properties) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    if (properties != null) shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
    // With null properties the stored link properties stay as they were and the callbacks receive
    // null.
    for (var callback : shadowOf(manager).getNetworkCallbacks()) callback.onLinkPropertiesChanged(manager.getActiveNetwork(), properties);
  }

  private void boot() throws Exception {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The broadcast is delivered when the main looper idles; the receiver's work goes to the
    // single-thread io executor, so an empty task finishing there means all earlier tasks have
    // run.
    shadowOf(Looper.getMainLooper()).idle();
    app.io.submit(() -> {}).get();
  }
}
