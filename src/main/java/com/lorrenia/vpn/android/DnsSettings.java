/*
 * Picks the most specific settings screen the device can open, trying private DNS, then Wi-Fi,
 * wireless and general settings, and returns general settings if none resolves.
 */
package com.lorrenia.vpn.android;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

final class DnsSettings {
  static Intent intent(Context context) {
    for (var action : new String[]{"android.settings.PRIVATE_DNS_SETTINGS", Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS}) {
      var candidate = new Intent(action);
      if (candidate.resolveActivity(context.getPackageManager()) != null) return candidate;
    }
    return new Intent(Settings.ACTION_SETTINGS);
  }
}
