// Stand-in for Google Play services' Cast SDK (com.google.android.gms), which cannot be had here.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.Collections;
import java.util.List;

/** The receiver that Cast sessions start, and the namespaces that discovery asks for. */
public final class CastOptions {
  private final String receiverApplicationId;

  private CastOptions(String receiverApplicationId) {
    this.receiverApplicationId = receiverApplicationId;
  }

  public String getReceiverApplicationId() {
    return receiverApplicationId;
  }

  /** No namespace filter is set: the builder has no such option here. */
  public List<String> getSupportedNamespaces() {
    return Collections.emptyList();
  }

  /**
   * Builds CastOptions. The stand-in TVs have no media controls, saved sessions or receivers to
   * stop, so only the receiver ID is kept.
   */
  public static final class Builder {
    private String receiverApplicationId = "";

    public Builder setReceiverApplicationId(String receiverApplicationId) {
      this.receiverApplicationId = receiverApplicationId;
      return this;
    }

    public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
      return this;
    }

    public Builder setResumeSavedSession(boolean resumeSavedSession) {
      return this;
    }

    public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
      return this;
    }

    public CastOptions build() {
      return new CastOptions(receiverApplicationId);
    }
  }
}
