/*
 * Draws a sub-rectangle of an image under one of the eight MIDP drawRegion transforms, clipped to
 * a rectangle the caller gives. In most setups it trims the source region to the image and calls
 * Graphics.drawRegion directly. For a nonzero transform, with trial mode off and a configured
 * 176x208 screen, it instead draws the whole image through Nokia DirectGraphics with a
 * manipulation. It shifts the image so the requested region lands at the destination, and a clip
 * cuts away the rest.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import zalbenix.main.ClientSetup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRegionDrawer
{
   /**
    * Both size arguments are ignored.
    */
   public ImageRegionDrawer(final int width, final int height) {}

   public final void drawTransformedRegion(final Graphics graphics, final Image image, int srcX, int srcY, int srcWidth, int srcHeight, final int transform, int destX, int destY, final int clipX, final int clipY, final int clipWidth, final int clipHeight)
   {
      // Any one of these conditions selects plain drawRegion; the DirectGraphics path below runs
      // only for a nonzero transform on a non-trial 176x208 setup.
      if (ClientSetup.trialMode || transform == 0 || ClientSetup.maxWidth != 176 || ClientSetup.maxHeight != 208)
      {
         if (image != null)
         {
            // A negative source origin is trimmed off and the destination moves by the same
            // amount, e.g. srcX -3, srcWidth 10, destX 20 becomes srcX 0, srcWidth 7, destX 23.
            if (srcX < 0)
            {
               srcWidth += srcX;
               destX -= srcX;
               srcX = 0;
            }
            if (srcY < 0)
            {
               srcHeight += srcY;
               destY -= srcY;
               srcY = 0;
            }
            if (srcX + srcWidth > image.getWidth())
            {
               srcWidth = image.getWidth() - srcX;
            }
            if (srcY + srcHeight > image.getHeight())
            {
               srcHeight = image.getHeight() - srcY;
            }
            // A region trimmed to negative size draws nothing; a zero size still reaches
            // drawRegion.
            if (srcWidth >= 0 && srcHeight >= 0)
            {
               // The caller's clip is saved, replaced by the requested clip for this one draw,
               // then put back.
               final int oldClipX = graphics.getClipX();
               final int oldClipY = graphics.getClipY();
               final int oldClipWidth = graphics.getClipWidth();
               final int oldClipHeight = graphics.getClipHeight();
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
               graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            }
         }
         return;
      }
      if (image == null)
      {
         return;
      }
      // The visible rectangle is the clip intersected with the destination box, worked out before
      // any source trimming.
      final int left = (destX > clipX) ? destX : clipX;
      final int top = (destY > clipY) ? destY : clipY;
      int right = 0;
      int bottom = 0;
      // Transforms 4 to 7 turn the image a quarter turn, so the box is srcHeight wide and srcWidth
      // tall; e.g. destX 10, srcHeight 16 and a clip ending at 176 give right 26.
      switch (transform)
      {
         case 4:
         case 5:
         case 6:
         case 7:
         {
            right = ((destX + srcHeight > clipX + clipWidth) ? (clipX + clipWidth) : (destX + srcHeight));
            bottom = ((destY + srcWidth > clipY + clipHeight) ? (clipY + clipHeight) : (destY + srcWidth));
            break;
         }
         default:
         {
            right = ((destX + srcWidth > clipX + clipWidth) ? (clipX + clipWidth) : (destX + srcWidth));
            bottom = ((destY + srcHeight > clipY + clipHeight) ? (clipY + clipHeight) : (destY + srcHeight));
            break;
         }
      }
      final int visibleWidth = right - left;
      final int visibleHeight = bottom - top;
      if (visibleWidth <= 0 || visibleHeight <= 0)
      {
         return;
      }
      if (srcX < 0)
      {
         srcWidth += srcX;
         destX -= srcX;
         srcX = 0;
      }
      if (srcY < 0)
      {
         srcHeight += srcY;
         destY -= srcY;
         srcY = 0;
      }
      final int width = image.getWidth();
      final int height = image.getHeight();
      if (srcX + srcWidth > width)
      {
         srcWidth = width - srcX;
      }
      if (srcY + srcHeight > height)
      {
         srcHeight = height - srcY;
      }
      if (srcWidth >= 0 && srcHeight >= 0)
      {
         final int oldClipX2 = graphics.getClipX();
         final int oldClipY2 = graphics.getClipY();
         final int oldClipWidth2 = graphics.getClipWidth();
         final int oldClipHeight2 = graphics.getClipHeight();
         // This clip is what limits the full-image draw below to the requested region.
         graphics.setClip(left, top, visibleWidth, visibleHeight);
         int manipulation = 0;
         int offsetX = srcX;
         int offsetY = srcY;
         // offsetX and offsetY give where the region's top-left corner sits in the whole image
         // after the manipulation, so drawing at dest minus offset puts that corner at dest.
         switch (transform)
         {
            case 0:
            {
               graphics.drawImage(image, destX - offsetX, destY - offsetY, Graphics.TOP | Graphics.LEFT);
               return;
            }
            case 1:
            {
               manipulation = 8372;
               // Only the row offset is mirrored, e.g. height 64, srcY 16, srcHeight 16 gives 32.
               offsetY = height - srcY - srcHeight;
               break;
            }
            case 2:
            {
               manipulation = 8192;
               offsetX = width - srcX - srcWidth;
               break;
            }
            case 3:
            {
               manipulation = 180;
               offsetX = width - srcX - srcWidth;
               offsetY = height - srcY - srcHeight;
               break;
            }
            case 4:
            {
               manipulation = 8462;
               // Quarter-turn cases swap axes, so the column offset comes from the source row and
               // the row offset from the source column.
               offsetX = srcY;
               offsetY = srcX;
               break;
            }
            case 5:
            {
               manipulation = 270;
               offsetX = height - srcY - srcHeight;
               offsetY = srcX;
               break;
            }
            case 6:
            {
               manipulation = 90;
               offsetX = srcY;
               offsetY = width - srcX - srcWidth;
               break;
            }
            case 7:
            {
               manipulation = 8282;
               offsetX = height - srcY - srcHeight;
               offsetY = width - srcX - srcWidth;
               break;
            }
            default:
            {
               break;
            }
         }
         // A transform with no matching case draws with manipulation 0 at the unshifted source
         // offset.
         DirectUtils.getDirectGraphics(graphics).drawImage(image, destX - offsetX, destY - offsetY, Graphics.TOP | Graphics.LEFT, manipulation);
         graphics.setClip(oldClipX2, oldClipY2, oldClipWidth2, oldClipHeight2);
      }
   }
}
