package com.dallavo.opensignatureapi.helpers;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of the API.
 */
public class SoLogger {

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
