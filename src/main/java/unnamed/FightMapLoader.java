/*
 * Decodes one map packet and loads it into the game screen's map page. The header holds an id, a
 * map id, a name, width and height as bytes, a cell count and an unsigned palette size. It is
 * followed by a palette of tile ids, one palette index byte per cell, and a bitmask of one bit per
 * cell packed eight cells to a byte. Cell tile ids are resolved through the palette, and the mask
 * is unpacked into one 0/1 byte per cell. Then the map page is opened or reset and filled, and a
 * trailing short is handed to it as the pending action.
 */
package unnamed;

import zalbenix.main.GameScreen;

public final class FightMapLoader
{
    public static void load(PacketReader reader)
    {
        short[] rawTiles = null;
        short[] rawPalette = null;
        byte[] rawIndex = null;
        byte[] rawPacked = null;

        short id = reader.readShort();
        short mapId = reader.readShort();
        String name = reader.readSizedString((byte)1);
        byte width = reader.readByte();
        byte height = reader.readByte();
        short cellCount = reader.readShort();
        int paletteSize = reader.readByte();
        // readByte is signed, so adding 256 maps it to 0..255; for example, a byte of -1 gives a
        // palette of 255 entries.
        if (paletteSize < 0) paletteSize += 256;
        // A negative cell count returns before any array is built or the map page is touched, and
        // the rest of the packet stays unread.
        if (cellCount < 0)
        {
            return;
        }

        rawTiles   = new short[cellCount];
        rawPalette = new short[paletteSize];
        rawIndex   = new byte[cellCount];

        // 读取调色板（tileId 列表）
        for (int i = 0; i < paletteSize; i++)
        {
            rawPalette[i] = reader.readShort();
        }

        // 读取格子索引
        for (int i = 0; i < cellCount; i++)
        {
            rawIndex[i] = reader.readByte();
        }

        // 根据索引解析 tileId
        for (int i = 0; i < cellCount; i++)
        {
            int idx = rawIndex[i];
            // Indexes are unsigned bytes; one that points past the palette ends the load with the
            // map page left unchanged.
            if (idx < 0) idx += 256;
            if (idx >= paletteSize)
            {
                return;
            }
            rawTiles[i] = rawPalette[idx];
        }

        // 读取位图掩膜
        byte mask;
        // Each full mask byte covers eight cells, and a last partial byte covers the remainder;
        // for example, 10 cells give one full byte plus one more.
        int fullBytes = cellCount / 8;
        rawPacked = new byte[cellCount];

        for (int i = 0; i < fullBytes; i++)
        {
            byte packed = reader.readByte();
            // Bits are unpacked most significant first: 0x80 goes to the first cell of the group
            // and 0x01 to the eighth.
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
        // In the partial byte only the bits whose cell index is below cellCount are stored. With
        // 10 cells, the bits 0x80 and 0x40 fill cells 8 and 9 and the rest are dropped.
        if (cellCount % 8 != 0)
        {
            byte packed = reader.readByte();
            if ((fullBytes << 3) + 7 < cellCount)
                rawPacked[(fullBytes << 3) + 7] = (byte)((packed & 0x01) == 0x01 ? 1 : 0);
            if ((fullBytes << 3) + 6 < cellCount)
                rawPacked[(fullBytes << 3) + 6] = (byte)((packed & 0x02) == 0x02 ? 1 : 0);
            if ((fullBytes << 3) + 5 < cellCount)
                rawPacked[(fullBytes << 3) + 5] = (byte)((packed & 0x04) == 0x04 ? 1 : 0);
            if ((fullBytes << 3) + 4 < cellCount)
                rawPacked[(fullBytes << 3) + 4] = (byte)((packed & 0x08) == 0x08 ? 1 : 0);
            if ((fullBytes << 3) + 3 < cellCount)
                rawPacked[(fullBytes << 3) + 3] = (byte)((packed & 0x10) == 0x10 ? 1 : 0);
            if ((fullBytes << 3) + 2 < cellCount)
                rawPacked[(fullBytes << 3) + 2] = (byte)((packed & 0x20) == 0x20 ? 1 : 0);
            if ((fullBytes << 3) + 1 < cellCount)
                rawPacked[(fullBytes << 3) + 1] = (byte)((packed & 0x40) == 0x40 ? 1 : 0);
            if (fullBytes << 3 < cellCount)
                rawPacked[fullBytes << 3] = (byte)((packed & 0x80) == 0x80 ? 1 : 0);
        }

        // A new page is opened with the packet id only when none exists; an existing page is reset
        // instead, so its previous map is cleared before load.
        if (GameScreen.getMapPage() == null)
        {
            GameScreen.openMapPage(id);
        }
        else
        {
            GameScreen.getMapPage().reset();
        }

        // This short comes after the mask bytes, so it must be read only after all mask bytes have
        // been consumed.
        short pendingAction = reader.readShort();
        name = StringCodec.expandColorCodes(name);
        // The page is fetched again rather than kept from the earlier check, because that check
        // may have returned null before openMapPage ran.
        GameScreen.getMapPage().load(name, width, height, rawTiles, rawPacked, mapId);
        GameScreen.getMapPage().setPendingAction(pendingAction);
    }
}
