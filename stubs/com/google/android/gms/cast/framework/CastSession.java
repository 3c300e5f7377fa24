// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** A Cast session with a stand-in TV: carries namespace messages both ways. */
public final class CastSession {
  final StandInTv tv;
  final SessionManager manager;
  final String id = UUID.randomUUID().toString();
  boolean connected;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();

  CastSession(StandInTv tv, SessionManager manager) {
    this.tv = tv;
    this.manager = manager;
  }

  public boolean isConnected() {
    return connected;
  }

  public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
    callbacks.put(namespace, callback);
  }

  public void removeMessageReceivedCallbacks(String namespace) {
    callbacks.remove(namespace);
  }

  /** Sends the message to the TV; the result fails when the TV is not connected or drops it. */
  public PendingResult<Status> sendMessage(String namespace, String message) {
    // The namespace and the message length go unchecked here; the real SDK throws
    // IllegalArgumentException for an empty namespace or an oversized message.
    boolean delivered = connected && !tv.failNextDelivery;
    tv.failNextDelivery = false;
    if (delivered) tv.inbox(namespace).add(message);
    Status status = new Status(delivered);
    return callback -> main.post(() -> callback.onResult(status));
  }

  /** Hands a message of the TV to the callback of its namespace, on the main thread. */
  void deliver(String namespace, String message) {
    main.post(() -> {
      Cast.MessageReceivedCallback callback = callbacks.get(namespace);
      if (connected && callback != null) callback.onMessageReceived(tv.device, namespace, message);
    });
  }
}
