/*
 * Restarts the VPN service after boot or an app update, but only when the vault holds vpn-wanted
 * true and accepted consent. The reads run on the app's io executor while goAsync keeps the
 * broadcast open.
 */
package com.lorrenia.vpn.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        PendingResult pending = goAsync();
        YottaApp app = (YottaApp) context.getApplicationContext();
        app.io.execute(() -> {
            try {
                if ("true".equals(app.vault.read("vpn-wanted"))
                        && "accepted".equals(app.vault.read("vpn-consent-v2"))) {
                    context.startForegroundService(new Intent(context, ConnectionService.class)
                        .setAction(ConnectionService.RESUME));
                }
            } catch (Exception ignored) {
            } finally {
                // finish sits in finally, so the broadcast ends even when a read throws.
                pending.finish();
            }
        });
    }
}
