package com.lorrenia.vpn.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Finds the network outside the VPN that reaches the internet. */
final class UnderlyingNetwork {
  private UnderlyingNetwork() {}

  /** The active network first, then any other one; null when none has internet outside a VPN. */
  static Network find(Context context) {
    var manager = context.getSystemService(ConnectivityManager.class);
    var active = manager.getActiveNetwork();
    if (usable(manager, active)) return active;
    for (var network : manager.getAllNetworks()) if (usable(manager, network)) return network;
    return null;
  }

  private static boolean usable(ConnectivityManager manager, Network network) {
    var capabilities = network == null ? null : manager.getNetworkCapabilities(network);
    return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
  }
}
