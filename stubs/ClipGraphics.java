import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Stand-in for the phone's drawRGB on MicroEmulator 2.0.4, whose drawRGB neither blends alpha
// nor clips to the clip rectangle or the screen (a sprite partly off the screen throws): the other
// calls pass through, drawRGB draws its pixels as an RGB image, which MicroEmulator blends and
// clips. BattleScene draws with offset 0 and scanlength == width. GameEngine.paint hands
// BattleScene this Graphics.
public class ClipGraphics extends Graphics {
    Graphics g;

    public ClipGraphics(Graphics g) {
        this.g = g;
    }

    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
        if (width > 0 && height > 0) {
            g.drawImage(Image.createRGBImage(rgb, width, height, alpha), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setColor(int rgb) { g.setColor(rgb); }
    public void setColor(int r, int gr, int b) { g.setColor(r << 16 | gr << 8 | b); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public int getClipX() { return g.getClipX(); }
    public int getClipY() { return g.getClipY(); }
    public int getClipWidth() { return g.getClipWidth(); }
    public int getClipHeight() { return g.getClipHeight(); }
    public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
    public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void drawString(String s, int x, int y, int anchor) { g.drawString(s, x, y, anchor); }
    public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { g.drawRegion(img, sx, sy, w, h, t, x, y, anchor); }
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
}
