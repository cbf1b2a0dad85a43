/*
 * Throws IllegalArgumentException or IllegalStateException when a condition is false; the message
 * supplier runs only in that case.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.util;

import java.util.function.Supplier;

public final class Preconditions {

  public static void checkArgument(boolean condition, Supplier<?> message) {
    if (!condition) {
      // String.valueOf turns a null message into the text "null".
      throw new IllegalArgumentException(String.valueOf(message.get()));
    }
  }

  public static void checkState(boolean condition, Supplier<?> message) {
    if (!condition) {
      throw new IllegalStateException(String.valueOf(message.get()));
    }
  }
}
