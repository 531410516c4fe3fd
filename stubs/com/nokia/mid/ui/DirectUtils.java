/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members
 * this game calls, written from its callers, on plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                                   int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        int p = pixels[offset + j * scanlength + i];
                        // Each 4-bit channel n becomes the 8-bit n * 17, so F gives FF.
                        int argb = 0;
                        for (int shift = 0; shift < 16; shift += 4) {
                            argb |= ((p >> shift) & 0xf) * 17 << (shift * 2);
                        }
                        rgb[j * width + i] = transparency ? argb : argb | 0xff000000;
                    }
                }
                // An RGB image rather than drawRGB: MicroEmulator's drawRGB neither clips nor blends.
                g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        manipulation == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
