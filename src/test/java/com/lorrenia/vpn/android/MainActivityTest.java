/*
 * Exercises MainActivity under Robolectric by finding views by type and text with Host.find and
 * clicking them. The tests cover the first-start guide across recreation, a full connect that ends
 * in the provider's licence refusal followed by a disconnect, and the checks that keep an invalid
 * licence or missing consent from storing anything or starting a service.
 */
package com.lorrenia.vpn.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrenia.vpn.core.YottaFailure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String REFUSED = new YottaFailure("license_invalid").getMessage();

  @After
  public void tearDown() {
    Host.destroyServices();
  }

  @Test
  public void guideShowsAtFirstStartUntilCompleted() {
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    // Moving to step 2 before recreate puts that step in the saved state, so the new activity
    // reopens the guide there.
    tap(ShadowDialog.getLatestDialog(), "Siguiente");
    screen.recreate();
    Dialog guide = ShadowDialog.getLatestDialog();
    assertTrue(guide.isShowing());
    assertNotNull(Host.find(guide.getWindow().getDecorView(), TextView.class, "Paso 2 de 4"));
    tap(guide, "Siguiente");
    tap(guide, "Siguiente");
    // The last step's button closes the guide and sets SEEN.
    tap(guide, "Entendido, ir al inicio");
    assertFalse(guide.isShowing());
    assertTrue(Host.app().getSharedPreferences(ConnectionGuideDialog.PREFERENCES, Context.MODE_PRIVATE).getBoolean(ConnectionGuideDialog.SEEN, false));
    Robolectric.buildActivity(MainActivity.class).setup();
    // With SEEN set, a fresh activity opens no guide, so the latest dialog is still the old one.
    assertSame(guide, ShadowDialog.getLatestDialog());
  }

  @Test
  public void connectEndsWithTheLicenceRefusalAndDisconnectEndsIt() throws Exception {
    Host.provider();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View screen = activity.getWindow().getDecorView();
    Host.find(screen, EditText.class, null).setText("refused-license-0001");
    Host.find(screen, CheckBox.class, null).setChecked(true);
    Host.find(screen, Button.class, "Conectar").performClick();
    // The click writes the vault on the io executor, then requests permission on the UI thread;
    // awaiting runs the main looper until that request appears.
    Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    ShadowVpnService.setPrepareResult(null);
    // RESULT_OK makes onActivityResult start the service, and startRequested hands that start to
    // ConnectionService.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    Host.startRequested();
    Host.await(() -> Host.find(screen, TextView.class, REFUSED) != null);
    assertNotNull(Host.find(screen, TextView.class, REFUSED));
    assertEquals(REFUSED, Host.notificationText());
    // The refusal leaves the stored licence, consent and wish in the vault.
    assertEquals("refused-license-0001", Host.app().vault.read("license"));
    assertEquals("accepted", Host.app().vault.read("vpn-consent-v2"));
    assertEquals("true", Host.app().vault.read("vpn-wanted"));
    Host.find(screen, Button.class, "Desconectar").performClick();
    Host.startRequested();
    Host.await(() -> Host.find(screen, TextView.class, "Sin conexion") != null);
    assertEquals("false", Host.app().vault.read("vpn-wanted"));
  }

  @Test
  public void refusedLicenseOrConsentStoresNothing() throws Exception {
    View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    Button connect = Host.find(screen, Button.class, "Conectar");
    connect.performClick();
    // The empty field is refused by the licence check before consent is looked at.
    assertNotNull(Host.find(screen, TextView.class, REFUSED));
    Host.find(screen, EditText.class, null).setText("license-0001");
    connect.performClick();
    assertNotNull(Host.find(screen, TextView.class, "Acepta la autorizacion para crear la VPN."));
    // Waits for the io executor to drain, so any vault write would already have happened before
    // asserting none did.
    Host.app().io.submit(() -> {}).get();
    assertNull(Host.app().vault.read("license"));
    assertNull(shadowOf(Host.app()).getNextStartedService());
  }

  private static void tap(Dialog dialog, String button) {
    Host.find(dialog.getWindow().getDecorView(), Button.class, button).performClick();
  }
}
