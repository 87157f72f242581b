/*
 * Gathers stack-trace text into a shared buffer capped at a fixed character length.
 */
package jp.pellavo.util;

public class NGLLog {
  private static String tag = "default";
  public static boolean enabled = false;
  private static int maxLength = 4000;
  private static StringBuffer buffer = new StringBuffer();

  public static void appendStackTrace(Throwable throwable) {
    StackTraceElement[] elements = throwable.getStackTrace();
    for (StackTraceElement element : elements) {
      String str = element.toString();
      buffer.append(str);
      buffer.append('\n');
      int length = buffer.length();
      // Trims from the front, so the newest text is kept. Example: a length of 4050 deletes the
      // first 50 characters, leaving 4000.
      if (length >= maxLength) {
        buffer.delete(0, length - maxLength);
      }
    }
  }
}
