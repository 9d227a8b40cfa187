package com.melrizo.player.util.dashboardshots;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Parses the Dashboard readiness report, the read side of the Dashboard readiness contract.
 */
public abstract class DashboardReadiness {

  public enum State { LOADING, RENDERED, ERROR }

  public static final class Readiness {
    public final State state;
    /** Render counter of this signal; a rendered signal with a higher value is a newer render. */
    public final long renderCount;
    /** Value of the report's {@code at} field. */
    public final long timestamp;
    /** Error code; non-null only when {@link #state} is {@link State#ERROR}. */
    public final String code;

    Readiness(State state, long renderCount, long timestamp, String code) {
      this.state = state;
      this.renderCount = renderCount;
      this.timestamp = timestamp;
      this.code = code;
    }

    public boolean isRendered() { return state == State.RENDERED; }

    @Override
    public String toString() {
      return "Readiness{" + state
              + ", renderCount=" + renderCount
              + ", at=" + timestamp
              + (code == null ? "" : ", code=" + code) + '}';
    }
  }

  /**
   * Parses a raw report into a readiness signal. Accepts the bare JSON object or the JSON wrapped
   * in a quoted string literal; empty / {@code null} / {@code undefined} or unparseable input
   * yields {@code null}.
   */
  public static Readiness parse(String raw) {
    if (raw == null) {
      return null;
    }
    String trimmed = raw.trim();
    // The text "null" or "undefined", as well as empty input, counts as no report.
    if (trimmed.isEmpty() || "null".equals(trimmed) || "undefined".equals(trimmed)) {
      return null;
    }

    // Handles a JSON-encoded string holding the JSON object, as in "{\"state\":\"rendered\"}". A
    // lone quote character skips this and fails parsing below.
    if (trimmed.length() > 1 && trimmed.charAt(0) == '"') {
      // Wrapped in a string literal - unwrap it.
      String unwrapped = extractJsonString(trimmed);
      if (unwrapped == null) {
        return null;
      }
      trimmed = unwrapped.trim();
      if (trimmed.isEmpty() || "null".equals(trimmed)) {
        return null;
      }
    }

    JsonObject json;
    try {
      JsonElement element = new JsonParser().parse(trimmed);
      if (element == null || !element.isJsonObject()) {
        return null;
      }
      json = element.getAsJsonObject();
    } catch (Exception e) {
      return null;
    }

    String stateName = readString(json, "state");
    // A report without a string state is no signal at all, so the decider falls back to pixels.
    if (stateName == null) {
      return null;
    }
    // An unknown state name becomes LOADING.
    State state = parseState(stateName);

    // Missing or unreadable renderCount and at read as 0.
    long renderCount = readLong(json, "renderCount");
    long timestamp = readLong(json, "at");
    String code = readString(json, "code");

    return new Readiness(state, renderCount, timestamp,
            state == State.ERROR ? code : null);
  }

  private static State parseState(String raw) {
    switch (raw) {
      case "rendered":
        return State.RENDERED;
      case "error":
        return State.ERROR;
      default:
        return State.LOADING;
    }
  }

  private static long readLong(JsonObject json, String key) {
    try {
      JsonElement value = json.get(key);
      // A value that cannot be read as a long yields 0.
      if (value != null && !value.isJsonNull() && value.isJsonPrimitive()) {
        return value.getAsLong();
      }
    } catch (Exception ignored) {
      // treat as absent
    }
    return 0L;
  }

  private static String readString(JsonObject json, String key) {
    try {
      JsonElement value = json.get(key);
      if (value != null && !value.isJsonNull() && value.isJsonPrimitive()
              && value.getAsJsonPrimitive().isString()) {
        String text = value.getAsString();
        // An empty string is treated like a missing key.
        return text == null || text.isEmpty() ? null : text;
      }
      return null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /** Extracts a JSON string literal's contents, or null if the input is not a string literal. */
  private static String extractJsonString(String literal) {
    try {
      JsonElement element = new JsonParser().parse(literal);
      if (element != null && element.isJsonPrimitive()
              && element.getAsJsonPrimitive().isString()) {
        return element.getAsString();
      }
    } catch (Exception ignored) {
      // Malformed - treat as no report.
    }
    return null;
  }
}
