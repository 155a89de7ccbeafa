/*
 * Groups several SpriteAnimation layers that are drawn together, each at its own fixed offset from
 * the frame's origin. A layer whose frame-set id is not -1 and has a LookupTable entry also moves
 * along a path. Each step reads the next row of that table and adds its x and y to a running
 * offset, so the rows act as per-step deltas. The constructor resolves the sprites from IdTable
 * and computes a bounding box that covers every layer, including the whole path a moving layer
 * reaches in one pass. update is throttled by GameContext.lastFrameTime and frameDelay, and
 * release drops all arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Frame
{
    private int                 count;          
    private SpriteAnimation[]        sprites;        
    private byte[]              offsetX;        
    private byte[]              offsetY;        
    /**
     * Running sum of the frame-set deltas applied to each layer so far; reset sets it back to
     * zero.
     */
    private short[]             animOffsetX;    
    private short[]             animOffsetY;    
    private short[]             frameSetIds;    
    /**
     * Current row of each layer's frame-set table.
     */
    private byte[]              frameIndices;   
    /**
     * Left edge of the bounding box; extraWidth is how far the right edge lies past it, as kept by
     * expandBounds.
     */
    private int                 minX;           
    private int                 minY;           
    private int                 extraWidth;     
    private int                 extraHeight;    
    /**
     * Milliseconds between two steps of update; the constructor sets it to 100.
     */
    private int                 frameDelay = 120; 
    private long                lastUpdateTime = 0; 

    public Frame(short[] spriteIds, byte[] offsetXValues, byte[] offsetYValues, short[] frameSetIdValues)
    {
        int i, xMax, xMin, yMax, yMin, x, y;

        count = spriteIds.length;
        sprites = new SpriteAnimation[count];
        for (i = 0; i < count; i++)
        {
            // A null record stays as a null entry, and every later loop skips null sprites.
            sprites[i] = IdTable.getRecord(spriteIds[i]);
        }

        // Missing offsets become zero-filled arrays, which put every layer at the frame origin.
        if (offsetXValues == null)
        {
            offsetX = new byte[count];
            animOffsetX = new short[count];
        }
        else
        {
            offsetX = offsetXValues;
            animOffsetX = new short[count];
        }

        if (offsetYValues == null)
        {
            offsetY = new byte[count];
            animOffsetY = new short[count];
        }
        else
        {
            offsetY = offsetYValues;
            animOffsetY = new short[count];
        }

        frameSetIds = frameSetIdValues;
        // frameSetIdValues must have at least count entries, since update and paint index it for
        // every sprite.
        frameIndices = new byte[frameSetIdValues.length];

        for (i = 0; i < spriteIds.length; i++)
        {
            if (sprites[i] == null) continue;

            // Frame-set ids other than -1 that have a table widen the box along their path, as
            // update moves them. Any other id uses the sprite's rectangle at its fixed offset.
            if (frameSetIds[i] != -1 && LookupTable.get(frameSetIds[i]) != null)
            {
                int sumY;
                int sumX;
                int height;
                int width;
                int j;

                yMax = 0; xMax = 0; sumY = 0; sumX = 0;
                yMin = 0; xMin = 0;

                // the sprite moves along the frame set, so take the range it covers
                for (j = 0; j < LookupTable.get(frameSetIds[i]).length; j++)
                {
                    sumX += LookupTable.get(frameSetIds[i])[j][0];
                    sumY += LookupTable.get(frameSetIds[i])[j][1];
                    if (sumX < xMin) xMin = sumX;
                    if (sumX > xMax) xMax = sumX;
                    if (sumY < yMin) yMin = sumY;
                    if (sumY > yMax) yMax = sumY;
                }
                // The box starts at the offset shifted by the most negative reach and widens by
                // the full span on each axis. The sprite's originX and originY serve as its width
                // and height here.
                x = offsetX[i] + xMin;
                y = offsetY[i] + yMin;
                width = sprites[i].originX + xMax - xMin;
                height = sprites[i].originY + yMax - yMin;

                expandBounds(x, y, width, height);
            }
            else
            {
                expandBounds(offsetX[i], offsetY[i], sprites[i].originX, sprites[i].originY);
            }
        }

        // GameContext keeps the largest such value above 10.
        frameDelay = 100; 
        GameContext.trackMaxFrameTime(frameDelay);
    }


    public final void update()
    {
        short[][] frameData;
        int i;

        // Steps at most once per frameDelay of loop time. lastFrameTime only changes once per
        // game-loop pass, so repeated calls within one pass advance at most once.
        if (GameContext.lastFrameTime - lastUpdateTime < frameDelay)
        {
            return;
        }
        lastUpdateTime = GameContext.lastFrameTime;

        frameData = null;
        for (i = 0; i < count; i++)
        {
            if (frameSetIds[i] != -1 && (frameData = LookupTable.get(frameSetIds[i])) != null)
            {
                // The row index wraps to 0 after the last row, and the newly chosen row's delta is
                // added. The first step therefore applies row 1, while a one-row table applies row
                // 0 every step.
                if (frameIndices[i] < frameData.length - 1)
                {
                    frameIndices[i]++;
                }
                else
                {
                    frameIndices[i] = 0;
                }

                // Offsets keep accumulating across wrap-arounds; only reset returns them to zero.
                animOffsetX[i] += frameData[frameIndices[i]][0];
                animOffsetY[i] += frameData[frameIndices[i]][1];
            }

            if (sprites[i] != null)
            {
                sprites[i].update();
            }
        }
    }

    public final void markAllDone()
    {
        int i;
        for (i = 0; i < count; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].finished = true;
            }
        }
    }


    public final void reset()
    {
        int i;

        for (i = 0; i < count; i++)
        {
            frameIndices[i] = 0;

            if (sprites[i] != null)
            {
                sprites[i].reset();
            }

            animOffsetX[i] = 0;
            animOffsetY[i] = 0;
        }

        lastUpdateTime = 0;
    }

    public final boolean isAllDone()
    {
        int i;

        for (i = 0; i < count; i++)
        {
            // Layers with no sprite or with loopCount -1 are skipped. A frame made only of such
            // layers therefore counts as done at once.
            if (sprites[i] != null && sprites[i].loopCount != -1 && !sprites[i].finished)
            {
                return false;
            }
        }
        return true;
    }

    public final void paint(Graphics graphics, int x, int y)
    {
        int i;

        for (i = 0; i < count; i++)
        {
            if (sprites[i] != null)
            {
                // Layers without a frame set use only their fixed offset; the others also add the
                // accumulated path offset.
                if (frameSetIds[i] == -1)
                {
                    sprites[i].paint(graphics, x + offsetX[i], y + offsetY[i]);
                }
                else
                {
                    sprites[i].paint(graphics, x + offsetX[i] + animOffsetX[i], y + offsetY[i] + animOffsetY[i]);
                }
            }
        }
    }



    /**
     * Places each layer the same way as paint, and passes the clip rectangle through to each
     * sprite.
     */
    public final void paintClipped(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        int i;

        for (i = 0; i < count; i++)
        {
            if (sprites[i] != null)
            {
                if (frameSetIds[i] == -1)
                {
                    sprites[i].paint(graphics, x + offsetX[i], y + offsetY[i], clipX, clipY, clipWidth, clipHeight);
                }
                else
                {
                    sprites[i].paint(graphics, x + offsetX[i] + animOffsetX[i], y + offsetY[i] + animOffsetY[i], clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }



    // grows the frame's bounding box so it also covers the given rectangle
    private void expandBounds(int x, int y, int width, int height)
    {
        // extraWidth holds the right edge minus minX minus one. With minX 0, a rectangle at x 5
        // with width 10 sets it to 14.
        if (minX + extraWidth < x + width)
        {
            extraWidth = x + width - minX - 1;
        }
        if (minY + extraHeight < y + height)
        {
            extraHeight = y + height - minY - 1;
        }
        // Moving the left edge adds the gap to extraWidth, so the right edge stays where it was.
        // Since minX and minY start at 0, the box always includes the origin.
        if (minX > x)
        {
            extraWidth = extraWidth + minX - x;
            minX = x;
        }
        if (minY > y)
        {
            extraHeight = extraHeight + minY - y;
            minY = y;
        }
    }

    /**
     * After this, update, paint and reset must not be called, because they index the nulled arrays
     * while count is unchanged.
     */
    public final void release()
    {
        int i;

        if (sprites != null)
        {
            for (i = 0; i < sprites.length; i++)
            {
                if (sprites[i] != null)
                {
                    sprites[i].clear();
                }
            }

            sprites = null;
        }
        offsetX = null;
        offsetY = null;
        animOffsetX = null;
        animOffsetY = null;
        frameSetIds = null;
        frameIndices = null;
    }
}
