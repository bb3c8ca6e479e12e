/*
 * Static debug and error logging helpers, each taking a message or a tag and message, plus debug
 * variants for touch, element-list and bottom-bar traces.
 */
package com.norronix.workspace.utils;

// Logging is disabled: every method is a no-op.
public class LogUtil {
  public static void d(String message) {
  }

  public static void dTouch(String message) {

  }

  public static void e(String message, Throwable throwable) {
  }

  public static void dElementList(String fullCallTrace) {

  }

  public static void dBottomBar(String fullCallTrace) {

  }

  public static void d(String tag, String msg) {
  }

  public static void e(String tag, String msg, Throwable throwable) {
  }
}
