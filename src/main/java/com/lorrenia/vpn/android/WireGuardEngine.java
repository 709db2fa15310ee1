/*
 * Adapts Connection.Engine to WireGuard's GoBackend with a single tunnel named yotta. up parses
 * the configuration text as UTF-8 and raises the tunnel, down lowers it without a config, and isUp
 * asks the backend for its state. The supplied callback runs on every state change, whatever the
 * new state.
 */
package com.lorrenia.vpn.android;

import android.content.Context;

import com.lorrenia.vpn.core.Connection;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Runs the one Yotta-i tunnel on the WireGuard backend; each state change runs changed. */
final class WireGuardEngine implements Connection.Engine {
  private final GoBackend backend;
  private final Tunnel tunnel;

  WireGuardEngine(Context context, Runnable changed) {
    backend = new GoBackend(context);
    tunnel = new Tunnel() {
      @Override public String getName() { return "yotta"; }
      @Override public void onStateChange(State newState) { changed.run(); }
    };
  }

  @Override public boolean isUp() throws Exception {
    return backend.getState(tunnel) == Tunnel.State.UP;
  }

  @Override public void up(String configuration) throws Exception {
    // Config.parse runs before setState, so a configuration that fails to parse throws without the
    // backend being asked to change state.
    backend.setState(tunnel, Tunnel.State.UP, Config.parse(new ByteArrayInputStream(configuration.getBytes(StandardCharsets.UTF_8))));
  }

  @Override public void down() throws Exception {
    backend.setState(tunnel, Tunnel.State.DOWN, null);
  }
}
