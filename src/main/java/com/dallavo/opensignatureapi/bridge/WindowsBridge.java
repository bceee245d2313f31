package com.dallavo.opensignatureapi.bridge;

/**
 * The bridge LibraryBridge builds when it loads, on every OS: the library-level bridge, without a
 * pad and without a native library.
 */
public class WindowsBridge extends NativeBridge {
  public WindowsBridge() {
    super(null);
  }
}
