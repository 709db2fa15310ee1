/*
 * Builds the main screen in code as a scrolling column and wires each button to the connection
 * service, Android's settings, the DNS settings or the guide. Conectar checks the licence and
 * consent on the UI thread, stores them in the app's vault on its single io executor, then asks
 * Android for VPN permission and starts the service in the foreground either at once or when the
 * permission result arrives. Status comes from YottaApp: the last published status is shown on
 * creation, then a registered consumer receives each new one from any thread and posts it to the
 * UI thread. An open guide's step survives recreation through the saved instance state.
 */
package com.lorrenia.vpn.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.lorrenia.vpn.android.ConnectionGuideDialog.BLUE;
import static com.lorrenia.vpn.android.ConnectionGuideDialog.INK;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrenia.vpn.core.Connection;
import com.lorrenia.vpn.core.Identity;
import com.lorrenia.vpn.core.YottaFailure;

import java.util.function.Consumer;

/**
 * The main screen: the status, the license and the consent, Conectar and Desconectar, the settings
 * the service points to, and the guide, shown at first start and reopened on demand.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that links the permission activity to onActivityResult, which ignores any other
     * code.
     */
    private static final int VPN_PERMISSION = 1;
    /**
     * Bundle key for the open guide's step; when it is absent the value reads as -1, meaning no
     * guide to restore.
     */
    private static final String GUIDE_STEP = "guide-step";

    private YottaApp app;
    private Typeface body;
    private TextView status;
    private EditText license;
    private CheckBox consent;
    private Button dns;
    private ConnectionGuideDialog guide;
    /**
     * Kept as one instance so onDestroy can compare it with app.screen by identity; the app may
     * call it off the main thread, so each update is posted with runOnUiThread.
     */
    private final Consumer<Connection.Status> screen = next -> runOnUiThread(() -> show(next));

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        app = (YottaApp) getApplication();
        body = getResources().getFont(R.font.manrope_family);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.setBackgroundColor(0xFFF8FBFF);
        TextView title = text("Yotta-i", 27);
        title.setTypeface(getResources().getFont(R.font.sora_family));
        add(root, title);
        status = text("", 16);
        add(root, status);
        license = new EditText(this);
        license.setHint("Licencia");
        license.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        license.setTypeface(body);
        add(root, license);
        consent = new CheckBox(this);
        consent.setText("Autorizo a Yotta-i a crear una conexion VPN y enviar mi trafico por ella.");
        consent.setTypeface(body);
        consent.setTextColor(INK);
        add(root, consent);
        add(root, button("Conectar", true, view -> connect()));
        add(root, button("Desconectar", false, view -> startService(service(ConnectionService.DISCONNECT))));
        // Held in a field because show hides or reveals it on every status.
        dns = button("Ajustes de DNS", false, view -> startActivity(DnsSettings.intent(this)));
        add(root, dns);
        add(root, button("Protección permanente / Ajustes de VPN", false, view -> startActivity(new Intent(Settings.ACTION_VPN_SETTINGS))));
        add(root, button("Cómo funciona", false, view -> showGuide(0)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // show writes to status and dns, so it runs only after both views exist, and before
        // registering so the screen has text even if nothing is published later.
        show(app.status);
        app.screen = screen;
        // A recreated activity reopens the guide at its saved step whatever the SEEN flag says; a
        // fresh start opens step 0 only while SEEN is unset. Example: saved step 1 gives
        // showGuide(1); no saved step and SEEN true opens nothing.
        int step = saved == null ? -1 : saved.getInt(GUIDE_STEP, -1);
        if (step >= 0) showGuide(step);
        else if (!getSharedPreferences(ConnectionGuideDialog.PREFERENCES, MODE_PRIVATE).getBoolean(ConnectionGuideDialog.SEEN, false)) showGuide(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only a guide still showing is saved, so a closed guide is not reopened after recreation.
        if (guide != null && guide.isShowing()) state.putInt(GUIDE_STEP, guide.currentStep());
    }

    @Override
    protected void onDestroy() {
        // Clears the registration only when it is still this instance's consumer, leaving one set
        // by another MainActivity in place.
        if (app.screen == screen) app.screen = null;
        // Dismissed here so the dialog's window does not outlive its activity.
        if (guide != null) guide.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != VPN_PERMISSION) return;
        // RESULT_OK starts the service in the foreground; any other result shows the
        // permission_required message and starts nothing.
        if (result == RESULT_OK) startForegroundService(service(ConnectionService.CONNECT));
        else status.setText(new YottaFailure("permission_required").getMessage());
    }

    private void connect() {
        String value;
        try {
            // Identity.license either returns the value to store or throws; an empty field, for
            // one, yields the license_invalid message, and nothing is written.
            value = Identity.license(license.getText().toString());
        } catch (YottaFailure failure) {
            status.setText(failure.getMessage());
            return;
        }
        // Checked after the licence, so a bad licence is reported first even when consent is
        // unchecked.
        if (!consent.isChecked()) {
            status.setText("Acepta la autorizacion para crear la VPN.");
            return;
        }
        // Vault writes commit synchronously, so they run on the io executor; the permission
        // request goes back to the UI thread because it starts an activity.
        app.io.execute(() -> {
            try {
                // Written in this order; if one write throws, the later ones are skipped, earlier
                // ones stay, storage_failed is shown and no service is started.
                app.vault.write("license", value);
                app.vault.write("vpn-consent-v2", "accepted");
                app.vault.write("vpn-wanted", "true");
                runOnUiThread(() -> {
                    // Android asks the user once; a null intent means the permission is held.
                    Intent permission = VpnService.prepare(this);
                    if (permission != null) startActivityForResult(permission, VPN_PERMISSION);
                    else startForegroundService(service(ConnectionService.CONNECT));
                });
            } catch (Exception error) {
                runOnUiThread(() -> status.setText(new YottaFailure("storage_failed").getMessage()));
            }
        });
    }

    private void show(Connection.Status next) {
        status.setText(next.message());
        // The DNS settings button is visible only while the status code is private_dns_conflict
        // and gone for every other status.
        dns.setVisibility("private_dns_conflict".equals(next.code()) ? View.VISIBLE : View.GONE);
    }

    private void showGuide(int step) {
        // Dismisses any earlier guide so at most one is open and the field refers to it.
        if (guide != null) guide.dismiss();
        // The callback sets SEEN in the guide's preferences, which stops later fresh starts from
        // opening the guide by themselves.
        guide = new ConnectionGuideDialog(this, step, () -> getSharedPreferences(ConnectionGuideDialog.PREFERENCES, MODE_PRIVATE)
            .edit().putBoolean(ConnectionGuideDialog.SEEN, true).apply());
        guide.show();
    }

    private Intent service(String action) {
        return new Intent(this, ConnectionService.class).setAction(action);
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(INK);
        view.setTypeface(body);
        return view;
    }

    private Button button(String value, boolean primary, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTypeface(body, Typeface.BOLD);
        // Primary buttons are filled BLUE with white text; the others have a pale background with
        // BLUE text.
        button.setTextColor(primary ? Color.WHITE : BLUE);
        button.setMinHeight(dp(48));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? BLUE : 0xFFEAF2FF);
        background.setCornerRadius(dp(13));
        button.setBackground(background);
        button.setOnClickListener(click);
        return button;
    }

    private void add(LinearLayout parent, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(12);
        parent.addView(view, params);
    }

    private int dp(int value) {
        // Converts dp to pixels by the display density, rounded; at density 2.75, dp(24) is 66 and
        // dp(13) is 35.75, rounded to 36.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
