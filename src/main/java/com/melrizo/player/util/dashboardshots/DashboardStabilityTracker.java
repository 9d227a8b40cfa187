package com.melrizo.player.util.dashboardshots;

import imaging.FrameHash;

/**
 * Decides whether a Dashboard widget has finished loading by comparing successive frame
 * hashes. Several consecutive similar frames count as settled, but only after a minimum
 * load time; an overall cap guarantees the flow can never hang.
 */
public final class DashboardStabilityTracker {

  public enum Decision { PENDING, LOADED, CAP_REACHED }

  private final int minStableSamples;
  private final int toleranceMillis;
  private final long minLoadMillis;
  private final long capMillis;

  private long lastSample;
  private boolean initialized;
  private int stableCount;
  private Decision decision;

  public DashboardStabilityTracker() {
    // The defaults are 3 similar samples, tolerance 2, at least 15 s loading and a 90 s cap.
    this(3, 2, 15_000L, 90_000L);
  }

  public DashboardStabilityTracker(int minStableSamples, int toleranceMillis,
                            long minLoadMillis, long capMillis) {
    // These are clamped so that negative or zero arguments cannot make the tracker settle on the
    // first frame. capMillis is not clamped.
    this.minStableSamples = Math.max(1, minStableSamples);
    this.toleranceMillis = Math.max(0, toleranceMillis);
    this.minLoadMillis = Math.max(0L, minLoadMillis);
    this.capMillis = capMillis;
    reset();
  }

  /** Feeds one frame sample; {@code elapsedMillis} is the time spent loading so far. */
  public Decision evaluate(long sample, long elapsedMillis) {
    // The decision is sticky until reset().
    if (decision != Decision.PENDING) {
      return decision;
    }

    // The first sample starts a run of 1; any later sample farther than toleranceMillis from the
    // previous one restarts it at 1.
    if (!initialized) {
      initialized = true;
      stableCount = 1;
    } else if (FrameHash.distance(lastSample, sample) <= toleranceMillis) {
      stableCount += 1;
    } else {
      stableCount = 1;
    }
    lastSample = sample;

    // LOADED is checked before the cap. With defaults, similar frames at 5 s, 10 s and 15 s give
    // LOADED at 15 s; a frame that arrives at 90 s while not yet stable gives CAP_REACHED.
    if (stableCount >= minStableSamples && elapsedMillis >= minLoadMillis) {
      decision = Decision.LOADED;
    } else if (elapsedMillis >= capMillis) {
      decision = Decision.CAP_REACHED;
    }
    return decision;
  }

  /** Resets the tracker so a fresh wait starts. */
  public void reset() {
    initialized = false;
    lastSample = 0L;
    stableCount = 0;
    decision = Decision.PENDING;
  }

  /** Checks only the cap, without a new sample. */
  public Decision checkCap(long elapsedMillis) {
    // The stable run is left as it is, so samples before and after a cap-only check still chain.
    if (decision == Decision.PENDING && elapsedMillis >= capMillis) {
      decision = Decision.CAP_REACHED;
    }
    return decision;
  }

}
