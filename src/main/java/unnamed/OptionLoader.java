/*
 * Reads a byte count and then that many option records from the packet, adding each one to the
 * OptionMenu found under the game screen's value 3 as soon as it is read; nothing is read when
 * that value is negative. Each record is an id byte, an int, a sized string with its color codes
 * expanded, and a flag byte.
 */
package unnamed;

import zalbenix.main.GameScreen;

public final class OptionLoader
{
    public static void loadOptions(PacketReader reader)
    {
        GameScreen game = GameScreen.getInstance();
        if (game.getValue(3) < 0)
            return;

        OptionMenu menu = (OptionMenu) BattleRegistry.find(game.getValue(3));

        byte count = reader.readByte();
        byte[] ids = new byte[count];
        int[] numbers = new int[count];
        String[] labels = new String[count];
        byte[] flags = new byte[count];

        for (int i = 0; i < count; ++i)
        {
            ids[i] = reader.readByte();
            numbers[i] = reader.readInt();
            labels[i] = reader.readSizedString((byte) 0);
            labels[i] = StringCodec.expandColorCodes(labels[i]);
            flags[i] = reader.readByte();
            menu.addOption(ids[i], numbers[i], labels[i], flags[i]);
        }
    }
}
