/*
 * Walks the main screen as its user would: skips the guide if it opened, enters the licence from
 * the license system property, consents, connects, accepts the VPN permission if asked, and
 * disconnects. After each step follow hands requested starts to ConnectionService and prints the
 * screen status and notification whenever they change.
 */
package com.lorrenia.vpn.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the app in its host as its user would and prints what it shows:
 * mvn -q test -Dtest=Start -Dlicense=YOUR-LICENSE. It asserts nothing and is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private String shown = "";

  @Test
  public void run() throws Exception {
    Host.provider();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The status view is the second child of the column inside the ScrollView, after the title,
    // matching MainActivity's order.
    TextView status = (TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(1);
    Dialog guide = ShadowDialog.getLatestDialog();
    if (guide != null && guide.isShowing()) {
      System.out.println("Guía de primer uso abierta: Omitir");
      Host.find(guide.getWindow().getDecorView(), Button.class, "Omitir").performClick();
    }
    follow(status);
    Host.find(content, EditText.class, null).setText(System.getProperty("license", ""));
    Host.find(content, CheckBox.class, null).setChecked(true);
    System.out.println("Conectar");
    Host.find(content, Button.class, "Conectar").performClick();
    // Waits for the vault writes on the io executor, so the permission request has been queued
    // before it is looked for.
    Host.app().io.submit(() -> {}).get();
    // Always true, so this only runs the main looper once and lets posted UI work run.
    Host.await(() -> true);
    var permission = shadowOf(activity).getNextStartedActivityForResult();
    if (permission != null) {
      System.out.println("Android pide el permiso VPN: Aceptar");
      ShadowVpnService.setPrepareResult(null);
      shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null);
    }
    follow(status);
    System.out.println("Desconectar");
    Host.find(content, Button.class, "Desconectar").performClick();
    follow(status);
    Host.destroyServices();
  }

  /** Hands each service start to ConnectionService and prints what changes until nothing does for three seconds. */
  private void follow(TextView status) throws InterruptedException {
    // Ends after three seconds without change or sixty seconds in all; each printed change resets
    // the quiet timer.
    for (long quiet = System.nanoTime(), end = quiet + 60_000_000_000L; System.nanoTime() - quiet < 3_000_000_000L && System.nanoTime() < end; ) {
      Host.startRequested();
      Host.await(() -> true);
      var notification = Host.notification();
      // Before any notification is posted, only the screen text is printed.
      String now = "Pantalla: " + status.getText() + (notification == null ? "" : "\nNotificacion: " + Host.notificationText() + " [" + Host.notificationAction() + "]");
      if (!now.equals(shown)) {
        System.out.println(now);
        shown = now;
        quiet = System.nanoTime();
      }
      Thread.sleep(100);
    }
  }
}
