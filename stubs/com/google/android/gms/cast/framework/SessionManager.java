// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Runs the Cast session with the picked TV and tells the listeners of its life. */
public final class SessionManager {
  /** Codes handed to the listeners: no error, the receiver did not start, the TV is not found. */
  static final int SUCCESS = 0;
  static final int RECEIVER_NOT_STARTED = 2004;
  static final int TV_UNREACHABLE = 2005;
  /** The reason of a suspension: the connection to the TV dropped. */
  static final int NETWORK_LOST = 2;
  private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
  /** Hands the TV's route back to the phone once its session is over without an unselect. */
  private final Runnable releaseRoute;
  private CastSession current;

  SessionManager(Runnable releaseRoute) {
    this.releaseRoute = releaseRoute;
  }

  @SuppressWarnings("unchecked")
  public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    // A listener registered for any class other than CastSession is silently dropped, and no call
    // here checks the thread, unlike the real SessionManager, which throws IllegalStateException
    // off the main thread.
    if (sessionClass == CastSession.class && !listeners.contains(listener)) {
      listeners.add((SessionManagerListener<CastSession>) listener);
    }
  }

  public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    listeners.remove(listener);
  }

  public CastSession getCurrentCastSession() {
    return current;
  }

  /** Tells each listener of an event; a listener may remove itself meanwhile. */
  private void tell(Consumer<SessionManagerListener<CastSession>> event) {
    for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) event.accept(listener);
  }

  void start(StandInTv tv) {
    CastSession session = new CastSession(tv, this);
    tell(listener -> listener.onSessionStarting(session));
    if (tv.refuseStart) {
      tv.refuseStart = false;
      tell(listener -> listener.onSessionStartFailed(session, RECEIVER_NOT_STARTED));
      releaseRoute.run();
      return;
    }
    tv.session = session;
    session.connected = true;
    current = session;
    tell(listener -> listener.onSessionStarted(session, session.id));
  }

  void end(StandInTv tv) {
    CastSession session = tv.session;
    if (session == null || session != current) return;
    tell(listener -> listener.onSessionEnding(session));
    close(session);
    tell(listener -> listener.onSessionEnded(session, SUCCESS));
  }

  private void close(CastSession session) {
    session.connected = false;
    session.tv.session = null;
    current = null;
  }

  void suspend(CastSession session) {
    session.connected = false;
    tell(listener -> listener.onSessionSuspended(session, NETWORK_LOST));
  }

  void resume(CastSession session, boolean reached) {
    tell(listener -> listener.onSessionResuming(session, session.id));
    if (!reached) {
      close(session);
      tell(listener -> listener.onSessionResumeFailed(session, TV_UNREACHABLE));
      releaseRoute.run();
      return;
    }
    session.connected = true;
    tell(listener -> listener.onSessionResumed(session, true));
  }
}
