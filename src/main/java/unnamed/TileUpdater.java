/*
 * Applies a batch of tile changes to the current map page. The packet holds a map id byte, an
 * entry count, and then per entry an x byte, a y byte and a state short. The batch is skipped when
 * the map id differs from the page's.
 */
package unnamed;

import zalbenix.main.GameScreen;

public final class TileUpdater
{
    public static void apply(PacketReader reader)
    {
        int     x       = 0;
        int     y      = 0;
        int     counter = 0;
        int    state   = 0;
        int     count   = 0;

        byte mapId       = reader.readByte();
        count      = reader.readShort();

        TileMap map = GameScreen.getMapPage();
        if (mapId != map.getMapId())
        {
            // The entries are then left unread in the packet, four bytes for each one.
            return;
        }

        for (counter = 0; counter < count; counter++)
        {
            // readByte is signed, so coordinates are taken in the range -128..127.
            x   = reader.readByte();
            y  = reader.readByte();
            state = reader.readShort();
            // The map is flagged for redraw when any entry makes setTile report true.
            if (map.setTile((short)x, (short)y, (short)state))
            {
                map.markDirty(true);
            }
        }
    }
}
