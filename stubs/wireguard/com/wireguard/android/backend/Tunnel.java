/*
 * Stand-in for the WireGuard library's Tunnel (com.wireguard.android:tunnel is not served by the
 * registry): only the members that WireGuardEngine uses.
 */
package com.wireguard.android.backend;

public interface Tunnel {
  enum State { DOWN, UP }

  String getName();

  void onStateChange(State newState);
}
