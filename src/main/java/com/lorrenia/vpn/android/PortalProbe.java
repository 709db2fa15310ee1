package com.lorrenia.vpn.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.lorrenia.vpn.core.Connection;
import com.lorrenia.vpn.core.YottaFailure;

import java.util.Map;

/**
 * Asks the provider's portal whether this profile's traffic arrives protected. The request is bound
 * to no network, so it travels through the tunnel.
 */
final class PortalProbe implements Connection.Probe {
  private final Context context;
  private final String portalCode;
  private final Http http = new Http();
  private volatile boolean closed;

  PortalProbe(Context context, String portalCode) {
    this.context = context;
    this.portalCode = portalCode;
  }

  @Override public boolean verify() throws Exception {
    if (closed) return false;
    // A strict private DNS server bypasses the tunnel's DNS, so the portal cannot see the traffic.
    if (strictPrivateDns()) throw new YottaFailure("private_dns_conflict");
    var result = http.request(Http.PORTAL + "v1/protection", null, Map.of("X-Yotta-Portal-Code", portalCode), null, 4096);
    return !closed && result.status == 200 && result.json.optBoolean("protected", false);
  }

  @Override public boolean canResumeAfterAction() {
    return !closed && !strictPrivateDns();
  }

  @Override public void close() {
    closed = true;
    http.cancel();
  }

  private boolean strictPrivateDns() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
    var manager = context.getSystemService(ConnectivityManager.class);
    var properties = manager.getLinkProperties(manager.getActiveNetwork());
    return properties != null && properties.getPrivateDnsServerName() != null;
  }
}
