/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members
 * this game calls, written from its callers, on plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws width x height pixels read from offset, scanlength apart, as the game calls it: format
     * 4444 (16-bit ARGB, four bits a channel) and manipulation 0. Without transparency every pixel
     * is drawn opaque.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                    int height, int manipulation, int format);

    /**
     * Draws the image turned by manipulation: 0 as it is, 180 a half turn.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
