/*
 * Reads one battle slot packet: a slot number, a rows-by-columns grid with four values per tile,
 * and two trailing bytes. The slot is passed to BattleScene only when BattleRegistry finds a scene
 * under screen value 8.
 */
package unnamed;

import zalbenix.main.GameScreen;

public final class BattleSlotHandler
{
    public static void readSlot(PacketReader reader)
    {
        byte slot = reader.readByte();
        byte rows = reader.readByte();
        byte columns = reader.readByte();
        // Rows and columns are signed bytes, and a negative value makes these array allocations
        // throw NegativeArraySizeException.
        short[][] tileIds = new short[rows][columns];
        byte[][] tileTypes = new byte[rows][columns];
        byte[][] tileFlags = new byte[rows][columns];
        short[][] tileExtras = new short[rows][columns];

        // Tiles are read in row-major order as short, byte, byte, short, six bytes each, so a 2 by
        // 3 grid consumes 36 bytes.
        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                tileIds[row][column] = reader.readShort();
                tileTypes[row][column] = reader.readByte();
                tileFlags[row][column] = reader.readByte();
                tileExtras[row][column] = reader.readShort();
            }
        }

        byte extraFirst = reader.readByte();
        byte extraSecond = reader.readByte();
        GameScreen screen = GameScreen.getInstance();
        BattleScene scene;

        if ((scene = (BattleScene)BattleRegistry.find(screen.getValue(8))) == null) {
            return;
        } else {
            BattleScene.addSlot(slot, tileIds, tileTypes, tileFlags, tileExtras, extraFirst, extraSecond);
            return;
        }
    }
}
