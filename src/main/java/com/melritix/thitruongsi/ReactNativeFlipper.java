package com.melritix.thitruongsi;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Flipper is not set up in this build, so initialization does nothing.
 */
public class ReactNativeFlipper {
  /**
   * Left empty on purpose, so callers can invoke it unconditionally with no effect.
   */
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {}
}
