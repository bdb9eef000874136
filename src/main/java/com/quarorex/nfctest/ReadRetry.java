/*
 * Tracks one tag by UID and counts its failed reads; the first lost() call stores the UID, and the
 * count never resets, so the fourth failure returns false.
 */
package com.quarorex.nfctest;

// Counts failed reads of one tag so the caller can retry it a limited number of times.
public final class ReadRetry {
  private String uid;
  private int failures;

  public int failures() { return failures; }

  // Returns true while the current tag may be re-sampled, up to three failures. A different UID
  // is refused.
  public boolean lost(String nextUid) {
    if (!matches(nextUid)) return false;
    uid = nextUid;
    return ++failures <= 3;
  }

  /**
   * A null uid means no tag is bound yet, so any candidate matches.
   */
  public boolean matches(String candidateUid) {
    return uid == null || uid.equals(candidateUid);
  }
}
