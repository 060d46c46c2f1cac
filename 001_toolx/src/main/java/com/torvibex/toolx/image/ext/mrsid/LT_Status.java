/*
 * Turns integer status codes returned by the native MrSID C API into an error flag and a readable
 * name. MrSIDReader uses both to decide when to throw and to word its exception messages.
 */
package com.torvibex.toolx.image.ext.mrsid;

final class LT_Status {
  private LT_Status() {}

  /**
   * Any non-zero code counts as an error, including codes outside the named 0 to 9 set.
   */
  static boolean isError(int s) {
    if (s != LT_Status.LT_STS_Success) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Names come from the constants below; for example 3 gives "BadParam", while an unlisted code
   * such as 52001 gives "Unknown:52001".
   */
  static String describeStatus(int s) {
    if (s == LT_Status.LT_STS_Success) {
      return "Success";
    } else if (s == LT_Status.LT_STS_Failure) {
      return "Failure";
    } else if (s == LT_Status.LT_STS_Uninit) {
      return "Uninit";
    } else if (s == LT_Status.LT_STS_BadParam) {
      return "BadParam";
    } else if (s == LT_Status.LT_STS_BadContext) {
      return "BadContext";
    } else if (s == LT_Status.LT_STS_ForeignError) {
      return "ForeignError";
    } else if (s == LT_Status.LT_STS_NotReached) {
      return "NotReached";
    } else if (s == LT_Status.LT_STS_NullPointer) {
      return "NullPointer";
    } else if (s == LT_Status.LT_STS_OutOfMemory) {
      return "OutOfMemory";
    } else if (s == LT_Status.LT_STS_Unimplemented) {
      return "Unimplemented";
    } else {
      return "Unknown:" + s;
    }
  }

  /**
   * Codes 0 to 9, each matched by one branch of describeStatus.
   */
  static final int LT_STS_Success = 0;
  static final int LT_STS_Failure = 1;
  static final int LT_STS_Uninit = 2;
  static final int LT_STS_BadParam = 3;
  static final int LT_STS_BadContext = 4;
  static final int LT_STS_ForeignError = 5;
  static final int LT_STS_NotReached = 6;
  static final int LT_STS_NullPointer = 7;
  static final int LT_STS_OutOfMemory = 8;
  static final int LT_STS_Unimplemented = 9;
}
