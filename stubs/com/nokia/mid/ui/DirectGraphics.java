// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// getPixels reads the image behind a Graphics (MicroEmulator's J2SEDisplayGraphics.getImage(),
// called by name: the emulator loads this class apart from its own classes),
// drawPixels draws ARGB pixels as an RGB image (MicroEmulator's drawRGB neither blends nor clips).
// Only format 8888 (ARGB), offset 0 and scanlength == width are used.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        try {
            Image image = (Image) g.getClass().getMethod("getImage").invoke(g);
            image.getRGB(pixels, offset, scanlength, x, y, width, height);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
