/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry). Only drawImage, the
 * member the project calls: it draws the whole image flipped and rotated as the manipulation says
 * (8192 = horizontal flip, 90/180/270 = counter-clockwise rotation), through MIDP drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 8372: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case 8192: transform = Sprite.TRANS_MIRROR; break;
            case 180: transform = Sprite.TRANS_ROT180; break;
            case 8462: transform = Sprite.TRANS_MIRROR_ROT270; break;
            case 270: transform = Sprite.TRANS_ROT90; break;
            case 90: transform = Sprite.TRANS_ROT270; break;
            case 8282: transform = Sprite.TRANS_MIRROR_ROT90; break;
            // Nokia's vertical flip (16384), alone or combined, is drawn unflipped here; Nokia's
            // DirectGraphics flips it.
            default: transform = Sprite.TRANS_NONE; break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
