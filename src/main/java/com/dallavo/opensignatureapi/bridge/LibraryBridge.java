/*
 * Chooses which bridge implementation the rest of the code talks to. A static initializer fills
 * the global INSTANCE, loadBridge can later replace it by class name, and instance() hands out
 * bridges cached by device identifier, with one shared bridge for a null device.
 */
package com.dallavo.opensignatureapi.bridge;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.zalmero.sign.SigningDevice;

public class LibraryBridge {

    private static Logger log = Logger.getLogger(LibraryBridge.class.getName());
    public static LibraryBridgeInterface INSTANCE;
    private static HashMap<String, LibraryBridgeInterface> instances = new HashMap<String, LibraryBridgeInterface>();
    public static LibraryBridgeInterface NULLINSTANCE;


    static {

        // Both branches assign a WindowsBridge; the operating-system check only changes the log
        // text.
        if (LibraryBridge.INSTANCE == null) {
            if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                log.fine("windows bridge before");
                LibraryBridge.INSTANCE = new WindowsBridge();
                log.fine("windows bridge after");
            } else {
                log.fine("default library bridge, windows bridge before");
                INSTANCE = new WindowsBridge();
                log.fine("windows bridge after");
            }
        }
    }

    public static LibraryBridgeInterface instance(SigningDevice signingDevice) {
        if (signingDevice == null) {
            if (NULLINSTANCE == null) {
                NULLINSTANCE = new NativeBridge(null);
            }
            return NULLINSTANCE;
        }
        // A later call with a device reporting the same identifier returns the bridge made for the
        // first one, so devices sharing an identifier share a bridge.
        if (instances.keySet().contains(signingDevice.getIdentifier())) {
            return instances.get(signingDevice.getIdentifier());
        } else {
            LibraryBridgeInterface bridge = new NativeBridge(signingDevice.getIdentifier());
            instances.put(signingDevice.getIdentifier(), bridge);
            return bridge;
        }

    }

    public static void loadBridge(String class_bridge) {
        log.info("using library bridge:" + class_bridge);
        try {            
            final Class clazz = LibraryBridge.class.getClassLoader().loadClass(class_bridge);
            // Needs an accessible no-argument constructor; after any caught failure the previous
            // INSTANCE stays in place. A class that does not implement LibraryBridgeInterface
            // fails the cast with a ClassCastException, which is not caught here.
            INSTANCE = (LibraryBridgeInterface)clazz.newInstance();
        }
        catch (ClassNotFoundException ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (InstantiationException ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
}
