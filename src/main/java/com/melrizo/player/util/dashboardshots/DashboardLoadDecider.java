package com.melrizo.player.util.dashboardshots;

import imaging.FrameHash;

/**
 * Decides whether the Dashboard has finished loading. It fuses the two readiness signals and
 * holds a sticky terminal outcome:
 * <ol>
 *   <li><b>contract</b> - a {@link DashboardReadiness#parse parsed signal} drives the outcome:
 *       RENDERED on the rendered report, ERROR immediately, or just a timeout safety net;</li>
 *   <li><b>pixel fallback</b> - without a contract signal, {@link DashboardStabilityTracker}
 *       stabilizes on similar frames, capped so the flow can never hang.</li>
 * </ol>
 */
public final class DashboardLoadDecider {

  /**
   * Every outcome except KEEP_POLLING is terminal and sticky.
   */
  public enum Outcome { KEEP_POLLING, LOADED, ERROR, CAP_REACHED }

  private final DashboardStabilityTracker stabilityTracker;
  private final long timeoutMillis;

  private Outcome outcome = Outcome.KEEP_POLLING;
  /**
   * Starts at -1, so a first rendered report with renderCount 0 still counts as new in
   * hasNewRender.
   */
  private long renderCount = -1;
  private boolean readinessSeen;
  private String errorCode;

  public DashboardLoadDecider() {
    // The 90 s contract timeout matches the tracker's default cap.
    this(new DashboardStabilityTracker(), 90_000L);
  }

  public DashboardLoadDecider(DashboardStabilityTracker stabilityTracker, long timeoutMillis) {
    this.stabilityTracker = stabilityTracker;
    this.timeoutMillis = timeoutMillis;
  }

  /**
   * Evaluates one poll. Returns the first terminal outcome and keeps it on later calls; the
   * pixel sample is only hashed when no contract signal decided the outcome.
   */
  public Outcome evaluate(String readinessJson, int[] pixels, int offset, int pixelCount,
                          long elapsedMillis) {
    if (outcome != Outcome.KEEP_POLLING) {
      return outcome;
    }

    DashboardReadiness.Readiness readiness = DashboardReadiness.parse(readinessJson);
    // A contract signal decides alone; the stability tracker gets no sample on this poll.
    if (readiness != null) {
      readinessSeen = true;
      switch (readiness.state) {
        case RENDERED:
          renderCount = readiness.renderCount;
          outcome = Outcome.LOADED;
          break;
        case ERROR:
          errorCode = readiness.code;
          outcome = Outcome.ERROR;
          break;
        default:
          // A LOADING report, or any unknown state, only ends the wait at timeoutMillis. Pixel
          // stability is not consulted.
          if (elapsedMillis >= timeoutMillis) {
            outcome = Outcome.CAP_REACHED;
          }
          break;
      }
      return outcome;
    }

    // Null or blank frames feed no sample, so they neither add to nor reset the stable count; only
    // the cap is checked.
    if (pixels != null && !FrameHash.isBlank(pixels, offset, pixelCount)) {
      return decideFromStability(
              FrameHash.hash(pixels, offset, pixelCount), elapsedMillis);
    }
    return applyDecision(stabilityTracker.checkCap(elapsedMillis));
  }

  /** True when a contract signal reported a render strictly newer than the last one seen. */
  public boolean hasNewRender(String readinessJson) {
    DashboardReadiness.Readiness readiness = DashboardReadiness.parse(readinessJson);
    if (readiness == null || !readiness.isRendered()) {
      return false;
    }
    // This does not change the outcome; it only tracks the newest render count seen.
    if (readiness.renderCount > renderCount) {
      renderCount = readiness.renderCount;
      return true;
    }
    // Realign when the counter went backwards.
    if (readiness.renderCount < renderCount) {
      // For example, if the last count was 5 and 2 arrives, the count becomes 2 and the result is
      // false; a later 3 then returns true.
      renderCount = readiness.renderCount;
    }
    return false;
  }

  /** @return the error code of an ERROR outcome, or null. */
  public String getErrorCode() {
    return errorCode;
  }

  public long getRenderCount() {
    return renderCount;
  }

  public boolean isReadinessSeen() {
    return readinessSeen;
  }

  private Outcome decideFromStability(long hash, long elapsedMillis) {
    return applyDecision(stabilityTracker.evaluate(hash, elapsedMillis));
  }

  private Outcome applyDecision(DashboardStabilityTracker.Decision decision) {
    switch (decision) {
      case LOADED:
        outcome = Outcome.LOADED;
        break;
      case CAP_REACHED:
        outcome = Outcome.CAP_REACHED;
        break;
      // PENDING leaves the outcome at KEEP_POLLING.
      default:
        break;
    }
    return outcome;
  }
}
