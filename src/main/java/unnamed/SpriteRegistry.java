/*
 * Maps sprite ids to SpriteInfo records, each naming a rectangle inside an image cached by
 * ImageCache. Sprites are drawn through a shared ImageRegionDrawer, which setDrawer must supply
 * first. Sprite drawing looks up the record, fetches its image by imageId, and draws nothing when
 * a lookup fails or the id is negative. The rectangle helpers save the Graphics color and clip,
 * draw under a temporary clip, then restore both so callers see no change. drawNumber renders one
 * character from a strip of glyphs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRegistry {
    /**
     * Null until setDrawer is called; drawImageRegion, drawSprite, drawSpriteRegion and drawNumber
     * all go through it.
     */
    private static ImageRegionDrawer drawer = null;
    /**
     * Counts add calls since the last clear; removeSprite does not lower it.
     */
    private static int spriteCount = 0;
    /**
     * Created lazily by the first addSprite and dropped by clear.
     */
    private static IntHashMap sprites = null;

    public static void setDrawer(ImageRegionDrawer drawer) {
        SpriteRegistry.drawer = drawer;
    }

    public static void addSprite(int id, short imageId, int x, int y, int width, int height, byte flags) {
        if (sprites == null) {
            sprites = new IntHashMap();
        }
        // Position and size are narrowed to short, so values outside -32768 to 32767 wrap.
        SpriteInfo info = new SpriteInfo(id, imageId, (short) x, (short) y, (short) width, (short) height, flags);
        sprites.put(id, info);
        spriteCount++;
    }

    public static void addSprite(int id, short imageId, int x, int y, int width, int height) {
        if (sprites == null) {
            sprites = new IntHashMap();
        }
        SpriteInfo info = new SpriteInfo(id, imageId, (short) x, (short) y, (short) width, (short) height, (byte) 0);
        sprites.put(id, info);
        spriteCount++;
    }

    public static void addSprite(SpriteInfo info) {
        if (info == null) {
            return;
        }
        if (sprites == null) {
            sprites = new IntHashMap();
        }
        // Stored under the record's own id field.
        sprites.put(info.id, info);
        spriteCount++;
    }

    public static void removeSprite(int id) {
        if (sprites == null) {
            return;
        }
        sprites.remove(id);
    }

    public static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        if (image == null) {
            return;
        }
        // Passes flags 0, and puts the target position and region size in the slots where
        // drawSpriteRegion passes its clip rectangle.
        drawer.drawTransformedRegion(graphics, image, srcX, srcY, width, height, 0, x, y, x, y, width, height);
    }

    public static void drawSprite(Graphics graphics, int id, int x, int y) {
        if (id < 0) {
            return;
        }
        SpriteInfo info;
        Image image;
        if ((info = (SpriteInfo) sprites.get(id)) != null && (image = ImageCache.getImage(info.imageId)) != null) {
            short drawW = info.width;
            short drawH = info.height;

            // rotated transforms swap the drawn width and height
            switch (info.flags) {
                case 4:
                case 5:
                case 6:
                case 7:
                    drawW = info.height;
                    drawH = info.width;
                    break;
                default:
                    break;
            }

            // Example: with flags 5, a sprite 10 wide and 20 high gets a 20 wide, 10 high area at
            // x, y.
            drawer.drawTransformedRegion(graphics, image, info.x, info.y, info.width, info.height, info.flags, x, y, x, y, drawW, drawH);
        }
    }

    public static void drawSpriteRegion(Graphics graphics, int id, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (id < 0) {
            return;
        }
        SpriteInfo info;
        Image image;
        if ((info = (SpriteInfo) sprites.get(id)) != null && (image = ImageCache.getImage(info.imageId)) != null) {
            // Unlike drawSprite, this passes the caller's clip rectangle through unchanged and
            // does not swap width and height for flags 4 to 7.
            drawer.drawTransformedRegion(graphics, image, info.x, info.y, info.width, info.height, info.flags, x, y, clipX, clipY, clipWidth, clipHeight);
        }
    }

    public static void fillRect(Graphics graphics, int color, int x, int y, int w, int h) {
        int savedColor = graphics.getColor();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The temporary clip replaces the caller's clip rather than narrowing it, so only this
        // rectangle bounds the fill; the original clip is restored below.
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(savedColor);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void setClipRect(Graphics graphics, int unusedX, int unusedY, int width, int height) {
        graphics.setClip(0, 0, width, height);
    }

    public static void fillClippedRect(Graphics graphics, int color, int x, int y, int w, int h, int regionX, int regionY, int regionW, int regionH) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int savedColor = graphics.getColor();
        graphics.setColor(color);
        // The clip here is the separate region, so only the part of the fill inside that region
        // shows.
        graphics.setClip(regionX, regionY, regionW, regionH);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(savedColor);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawRect(Graphics graphics, int color, int x, int y, int w, int h) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int savedColor = graphics.getColor();
        // MIDP drawRect outlines w + 1 by h + 1 pixels, so the clip is one pixel larger to keep
        // the right and bottom edges.
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(savedColor);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawRect(Graphics graphics, int color, int x, int y, int w, int h, int regionX, int regionY, int regionW, int regionH) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int savedColor = graphics.getColor();
        // The outline is cut to the given region, which replaces the caller's clip until it is
        // restored below.
        graphics.setClip(regionX, regionY, regionW, regionH);
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(savedColor);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawNumber(Graphics graphics, short id, char ch, int x, int y) {
        SpriteInfo info;
        // Unlike drawSprite, a negative id is not screened out; an unknown id or a missing image
        // draws nothing.
        if ((info = (SpriteInfo) sprites.get(id)) == null) {
            return;
        } else {
            Image image;
            if ((image = ImageCache.getImage(info.imageId)) == null) {
                return;
            } else {
                // the sprite strip holds 12 glyphs: digits 0-9, then '+' and '-'
                int digitWidth = info.width / 12;
                // Example: a strip 96 wide gives digitWidth 8, so '7' is read from info.x + 56.
                // Any character other than a digit, '+' or '-' draws nothing.
                if (ch >= 48 && ch <= 57) {
                    drawImageRegion(graphics, image, x, y, info.x + digitWidth * (ch - 48), info.y, digitWidth, info.height, 0);
                } else {
                    if (ch == 43) {
                        drawImageRegion(graphics, image, x, y, info.x + digitWidth * 10, info.y, digitWidth, info.height, 0);
                    } else if (ch == 45) {
                        drawImageRegion(graphics, image, x, y, info.x + digitWidth * 11, info.y, digitWidth, info.height, 0);
                    }

                }
            }
        }
    }

    public static short getSpriteWidth(int id) {
        SpriteInfo info;
        if ((info = (SpriteInfo) sprites.get(id)) != null) {
            // Returns 0 for an unknown id, which callers cannot tell apart from a sprite of zero
            // width.
            return info.width;
        }
        return 0;
    }

    public static short getSpriteHeight(int id) {
        SpriteInfo info;
        if ((info = (SpriteInfo) sprites.get(id)) != null) {
            return info.height;
        }
        return 0;
    }

    public static void copyImageArea(Image image, int x, int y, int w, int h, int dstX, int dstY) {
        if (image == null) {
            return;
        } else {
            // MIDP gives a Graphics only for mutable images, so getGraphics throws
            // IllegalStateException for an immutable one.
            image.getGraphics().copyArea(x, y, w, h, dstX, dstY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void clear() {
        // After this, the next addSprite creates a fresh map.
        spriteCount = 0;
        if (sprites != null) {
            sprites.clear();
            sprites = null;
        }
    }
}
