/*
 * A fixed-size grid of sprite ids stored row by row in one array and painted through
 * SpriteRegistry. paintRegion turns a clip rectangle into the range of cells it covers and records
 * the origin that paintCell later reuses. Tile size comes from the first tile when setTiles runs,
 * so every tile is taken to share it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileLayer
{
   private short[] tiles = null;
   private short tileCount = 0;
   private short columns = 0;
   private short tileWidth = 0;
   private short tileHeight = 0;
   
   public short originX = 0;
   public short originY = 0;

   public TileLayer(final short columns, final short rows)
   {
      this.columns = columns;
      this.tileCount = (short)(columns * rows);
      this.tiles = new short[this.tileCount];
   }

   public final void setTiles(final short[] tiles)
   {
      // An array of the wrong length is ignored and the old contents stay.
      if (tiles.length != this.tileCount)
      {
         return;
      }
      this.tiles = tiles;
      this.tileWidth = SpriteRegistry.getSpriteWidth(tiles[0]);
      this.tileHeight = SpriteRegistry.getSpriteHeight(tiles[0]);
   }

   public final boolean setCell(final short col, final short row, final short tile)
   {
      // Rows are checked through the flat index, so a row past the last is rejected.
      if (col < 0 || row < 0 || col >= this.columns || row * this.columns + col >= this.tileCount)
      {
         return false;
      }
      this.tiles[row * this.columns + col] = tile;
      return true;
   }

   public final void paintCell(final Graphics graphics, final int col, final int row)
   {
      SpriteRegistry.drawSprite(graphics, this.tiles[row * this.columns + col], this.originX + col * this.tileWidth, this.originY + row * this.tileHeight);
   }

   public final void paintRegion(final Graphics graphics, final int originX, final int originY, final int clipX, final int clipY, final int clipRight, final int clipBottom)
   {
      this.originX = (short)originX;
      this.originY = (short)originY;
      // Tile size must be nonzero here, which setTiles supplies.
      final int firstCol = (clipX - originX) / this.tileWidth;
      final int firstRow = (clipY - originY) / this.tileHeight;
      // Right and bottom round up so partly covered tiles paint, e.g. origin 0, tile width 16,
      // clipX 20 and clipRight 50 give columns 1 to 3.
      final int lastCol = ((clipRight - originX) % this.tileWidth == 0) ? ((clipRight - originX) / this.tileWidth) : ((clipRight - originX) / this.tileWidth + 1);
      final int lastRow = ((clipBottom - originY) % this.tileHeight == 0) ? ((clipBottom - originY) / this.tileHeight) : ((clipBottom - originY) / this.tileHeight + 1);
      final int rows = this.tileCount / this.columns;
      // Clamping to the grid keeps cells outside the layer from being read.
      final int startCol = (firstCol > 0) ? firstCol : 0;
      final int startRow = (firstRow > 0) ? firstRow : 0;
      final int endCol = (lastCol < this.columns) ? lastCol : this.columns;
      final int endRow = (lastRow < rows) ? lastRow : rows;
      for (int i = startRow; i < endRow; ++i)
      {
         for (int j = startCol; j < endCol; ++j)
         {
            SpriteRegistry.drawSpriteRegion(graphics, this.tiles[i * this.columns + j], originX + j * this.tileWidth, originY + i * this.tileHeight, clipX, clipY, clipRight - clipX, clipBottom - clipY);
         }
      }
   }

   public final void clear()
   {
      this.tiles = null;
   }
}
