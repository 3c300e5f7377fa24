// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A Cast TV on the network, whose part a run plays: it reads what the app sent, answers, and can
 * fail a delivery, refuse to start the receiver, or drop the connection. It never answers by
 * itself. Call its methods on the main thread.
 */
public final class StandInTv {
  static final List<StandInTv> network = new ArrayList<>();
  final String id = UUID.randomUUID().toString();
  final CastDevice device;
  private final Map<String, List<String>> received = new HashMap<>();
  CastSession session;
  boolean failNextDelivery;
  boolean refuseStart;

  private StandInTv(String name, String model) {
    device = new CastDevice(name, model);
  }

  /** Puts a TV with this name and model on the network. */
  public static StandInTv turnOn(String name, String model) {
    StandInTv tv = new StandInTv(name, model);
    network.add(tv);
    CastContext.networkChanged();
    return tv;
  }

  /** Takes the TV off the network. */
  public void turnOff() {
    network.remove(this);
    CastContext.networkChanged();
  }

  List<String> inbox(String namespace) {
    return received.computeIfAbsent(namespace, key -> new ArrayList<>());
  }

  /** The messages that the app delivered on this namespace, in order. */
  public List<String> received(String namespace) {
    return new ArrayList<>(inbox(namespace));
  }

  /** Sends a message to the app on this namespace. */
  public void send(String namespace, String message) {
    // A message sent while no session runs is dropped without a trace.
    if (session != null) session.deliver(namespace, message);
  }

  /** Makes the next message of the app fail to arrive. */
  public void failNextDelivery() {
    failNextDelivery = true;
  }

  /** Makes the next session start fail: the receiver does not start. */
  public void refuseStart() {
    refuseStart = true;
  }

  /** Drops the connection of the running session: it is suspended. */
  public void dropConnection() {
    session.manager.suspend(session);
  }

  /** Ends the suspension: the session resumes when the TV is reached again, else it is over. */
  public void comeBack(boolean reached) {
    session.manager.resume(session, reached);
  }
}
