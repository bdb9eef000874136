/*
 * Serializes reader-mode changes through a Port: each request() or off() bumps a generation
 * counter and stops the reader. request() then schedules a start 250 ms later, which runs only if
 * no newer call has bumped the generation and the app is still in the foreground.
 */
package com.quarorex.nfctest;

// Owns the transition rules so a stale delayed start cannot recreate a reader after leaving the
// foreground, after off() or after a newer request. The legacy state is cleared at most once.
public final class ReaderModeFlow {
  public interface Port {
    void stop();
    void clearLegacy();
    void start(boolean readerA);
    void later(Runnable action, long delayMillis);
    boolean foreground();
    void log(String message);
  }

  private final Port port;
  private int generation;
  private boolean legacyCleared;

  public ReaderModeFlow(Port port) { this.port = port; }

  public void request(boolean readerA) {
    // The delayed action keeps this value; e.g. request gives 3 and off makes 4, so the start for
    // 3 is skipped.
    int current = ++generation;
    port.stop();
    if (!legacyCleared) {
      port.clearLegacy();
      legacyCleared = true;
    }
    port.log("NFC reader transition=" + (readerA ? "A" : "B-quiet") + " generation=" + current);
    port.later(() -> {
      if (current != generation || !port.foreground()) {
        port.log("NFC reader stale-start skipped generation=" + current);
        return;
      }
      port.start(readerA);
    }, 250);
  }

  public void off() {
    generation++;
    port.stop();
    port.log("NFC reader off generation=" + generation);
  }
}
