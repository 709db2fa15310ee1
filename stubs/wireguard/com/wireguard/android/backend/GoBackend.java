/*
 * Stand-in for the WireGuard library's GoBackend (com.wireguard.android:tunnel is not served by the
 * registry, and its tunnel is native code that drives a device). It keeps each tunnel's state,
 * refuses UP while VpnService.prepare says the VPN is not authorised, tells the tunnel of each
 * change, and opens no socket and sends nothing.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoBackend {
  private final Context context;
  private final Map<String, Tunnel.State> states = new ConcurrentHashMap<>();

  public GoBackend(Context context) { this.context = context; }

  public Tunnel.State getState(Tunnel tunnel) {
    return states.getOrDefault(tunnel.getName(), Tunnel.State.DOWN);
  }

  public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
    Tunnel.State current = getState(tunnel);
    if (state == current) return current;
    if (state == Tunnel.State.UP) {
      if (config == null) throw new IllegalArgumentException("A tunnel needs a configuration to go up");
      if (android.net.VpnService.prepare(context) != null) throw new IllegalStateException("VPN not authorised");
    }
    states.put(tunnel.getName(), state);
    tunnel.onStateChange(state);
    return state;
  }

  /** The service that Android binds for the tunnel; the stand-in adds nothing to VpnService. */
  public static class VpnService extends android.net.VpnService {
  }
}
