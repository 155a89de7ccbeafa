package unnamed;

import zalbenix.main.GameScreen;

/**
 * Builds the fight map from one packet: header fields, a palette of tile ids, one palette index
 * per cell, then a bit mask with one bit per cell.
 */
public final class FightMapLoader
{
    public static void load(PacketReader reader)
    {
        int rows = 0;
        int cols = 0;
        byte[][] grid = null;
        int tilesH = 0;
        int tilesV = 0;
        int b = 0;
        int tileWidth = 0;
        short[] rawTiles = null;
        short[] rawPalette = null;
        byte[] rawIndex = null;
        byte[] rawPacked = null;
        int pIdx = 0;

        short id = reader.readShort();
        short types = reader.readShort();
        String s      = reader.readSizedString((byte)1);
        byte startX   = reader.readByte();
        byte startY   = reader.readByte();
        short mapId   = reader.readShort();
        // The count arrives as a signed byte; adding 256 to negatives maps it to 0..255, so a
        // palette holds at most 255 entries.
        int vc = reader.readByte();
        if (vc < 0) vc += 256;
        // A negative cell count ends the load before any array is allocated; zero cells give empty
        // arrays and no mask bytes.
        if (mapId < 0)
        {
            return;
        }

        rawTiles   = new short[mapId];
        rawPalette = new short[vc];
        rawIndex   = new byte[mapId];

        // 读取调色板（tileId 列表）
        for (int i = 0; i < vc; i++)
        {
            rawPalette[i] = reader.readShort();
        }

        // 读取格子索引
        for (int i = 0; i < mapId; i++)
        {
            rawIndex[i] = reader.readByte();
        }

        // 根据索引解析 tileId
        for (int i = 0; i < mapId; i++)
        {
            int idx = rawIndex[i];
            // Indexes are unsigned bytes; one that points past the palette ends the load with the
            // fight menu left unchanged.
            if (idx < 0) idx += 256;
            if (idx >= vc)
            {
                return;
            }
            rawTiles[i] = rawPalette[idx];
        }

        // 读取位图掩膜
        byte mask;
        // Full mask bytes come first, each covering eight cells with the high bit first: bit 0x80
        // goes to cell i*8, bit 0x01 to cell i*8+7.
        int nb = mapId / 8;
        rawPacked = new byte[mapId];
        pIdx = 0;

        for (int i = 0; i < nb; i++)
        {
            byte packed = reader.readByte();
            mask = (byte)((packed & 0x01) == 0x01 ? 1 : 0);
            rawPacked[(i << 3) + 7] = mask;
            mask = (byte)((packed & 0x02) == 0x02 ? 1 : 0);
            rawPacked[(i << 3) + 6] = mask;
            mask = (byte)((packed & 0x04) == 0x04 ? 1 : 0);
            rawPacked[(i << 3) + 5] = mask;
            mask = (byte)((packed & 0x08) == 0x08 ? 1 : 0);
            rawPacked[(i << 3) + 4] = mask;
            mask = (byte)((packed & 0x10) == 0x10 ? 1 : 0);
            rawPacked[(i << 3) + 3] = mask;
            mask = (byte)((packed & 0x20) == 0x20 ? 1 : 0);
            rawPacked[(i << 3) + 2] = mask;
            mask = (byte)((packed & 0x40) == 0x40 ? 1 : 0);
            rawPacked[(i << 3) + 1] = mask;
            mask = (byte)((packed & 0x80) == 0x80 ? 1 : 0);
            rawPacked[i << 3] = mask;
        }
        // A trailing partial byte is still sent whole; the bounds checks keep only the bits for
        // existing cells. Example: 10 cells means one full byte plus one byte whose top two bits
        // fill cells 8 and 9.
        if (mapId % 8 != 0)
        {
            byte packed = reader.readByte();
            if ((nb << 3) + 7 < mapId)
                rawPacked[(nb << 3) + 7] = (byte)((packed & 0x01) == 0x01 ? 1 : 0);
            if ((nb << 3) + 6 < mapId)
                rawPacked[(nb << 3) + 6] = (byte)((packed & 0x02) == 0x02 ? 1 : 0);
            if ((nb << 3) + 5 < mapId)
                rawPacked[(nb << 3) + 5] = (byte)((packed & 0x04) == 0x04 ? 1 : 0);
            if ((nb << 3) + 4 < mapId)
                rawPacked[(nb << 3) + 4] = (byte)((packed & 0x08) == 0x08 ? 1 : 0);
            if ((nb << 3) + 3 < mapId)
                rawPacked[(nb << 3) + 3] = (byte)((packed & 0x10) == 0x10 ? 1 : 0);
            if ((nb << 3) + 2 < mapId)
                rawPacked[(nb << 3) + 2] = (byte)((packed & 0x20) == 0x20 ? 1 : 0);
            if ((nb << 3) + 1 < mapId)
                rawPacked[(nb << 3) + 1] = (byte)((packed & 0x40) == 0x40 ? 1 : 0);
            if (nb << 3 < mapId)
                rawPacked[nb << 3] = (byte)((packed & 0x80) == 0x80 ? 1 : 0);
        }

        GameScreen.getInstance();
        // The first load opens the menu with the packet id; later loads reset the existing menu,
        // which then keeps its original id.
        if (GameScreen.getFightMenu() == null)
        {
            GameScreen.openFightMenu(id);
        }
        else
        {
            GameScreen.getFightMenu().reset();
        }

        // This short follows the mask in the stream, so it must be read after the mask bytes.
        short pendingAction = reader.readShort();
        s = StringCodec.expandColorCodes(s);
        GameScreen.getFightMenu().load(s, (short)startX, (short)startY, rawTiles, rawPacked, types);
        GameScreen.getFightMenu().setPendingAction(pendingAction);
    }
}
