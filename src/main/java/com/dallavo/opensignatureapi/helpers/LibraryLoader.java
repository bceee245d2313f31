package com.dallavo.opensignatureapi.helpers;

import java.util.logging.Logger;

/**
 * Loads the native libraries of a library set. The pads are reached over HID by the bridge, in
 * Java, so the sets name no native library and loading one only logs it.
 */
public class LibraryLoader {

    private static final Logger log = SoLogger.getLogger(LibraryLoader.class.getName());

    public static void load(String set) {
        log.fine("library set " + set + ": no native library to load");
    }
}
