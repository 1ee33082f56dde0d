package com.android.internal.util;

/**
 * A hidden framework interface that Fresco names and Robolectric's android-all lacks.
 */
public interface Predicate<T> {
  boolean apply(T t);
}
