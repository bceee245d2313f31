package com.dallavo.opensignatureapi.helpers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Loads images from a resource folder on the class path.
 */
public class ImageLoader {

    private static final Logger log = SoLogger.getLogger(ImageLoader.class.getName());
    private static String folder = "com/dallavo/opensignatureapi/device/resources/";

    /**
     * @param folder resource folder that load() reads from from now on
     */
    public ImageLoader(String folder) {
        ImageLoader.folder = folder;
    }

    /**
     * @return the image, or null when there is no such resource or it can't be read
     */
    public static BufferedImage load(String name) {
        URL url = ImageLoader.class.getClassLoader().getResource(folder + name);
        if (url == null) {
            log.info("no image " + folder + name);
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            log.log(Level.WARNING, e.getMessage(), e);
            return null;
        }
    }
}
