// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// getPixels reads the image behind a Graphics (MicroEmulator's J2SEDisplayGraphics.getImage(),
// called by name: the emulator loads this class apart from its own classes),
// drawPixels draws ARGB pixels with MIDP 2.0's drawRGB. Only format 8888 (ARGB) is used.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int TYPE_INT_8888_ARGB = 8888;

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
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }
}
