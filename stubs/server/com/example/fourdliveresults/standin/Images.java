// Stand-in for the app's own REST server, used by the tests and the launcher only.
package com.example.fourdliveresults.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

/** Makes the pictures served under /img/: a solid-colour PNG whose colour follows the path. */
final class Images {

    private Images() {
    }

    /** Banners are wide, everything else (logos, meaning pictures) is square. */
    static byte[] pngFor(String path) {
        boolean banner = path.contains("banner");
        int width = banner ? 640 : 96;
        int height = banner ? 240 : 96;
        return solidPng(width, height, colourFor(path));
    }

    private static Color colourFor(String path) {
        float hue = (path.hashCode() & 0xffff) / 65536f;
        return Color.getHSBColor(hue, 0.6f, 0.85f);
    }

    private static byte[] solidPng(int width, int height, Color colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = colour.getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
