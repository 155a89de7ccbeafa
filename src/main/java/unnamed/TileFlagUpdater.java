package unnamed;

import zalbenix.main.GameScreen;

// Reads a batch of entries from a packet and applies them to the fight map

public final class TileFlagUpdater {
    public static void applyUpdate(final PacketReader packet) {
        int xIndex = 0, yIndex = 0;
        byte flag = 0;
        // Both header shorts are read before the map check, so a mismatched batch returns with its
        // entries left unread.
        final short mapId = packet.readShort();
        final short entryCount = packet.readShort();
        final TileMap map = GameScreen.getMapPage();
        // The loaded map is expected to be present here; the ids are compared as shorts.
        if (mapId != map.getMapId()) return;
        // Each entry is three bytes: x index, y index, frame value.
        for (short i = 0; i < entryCount; i++) {
            xIndex = packet.readByte();
            yIndex = packet.readByte();
            flag = packet.readByte();
            // Any ready entry activates the map; later entries are still consumed.
            if (map.setTileFlag(xIndex, yIndex, flag)) {
                map.markDirty(true);
            }
        }
    }
}
