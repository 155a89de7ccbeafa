/*
 * Reads one chat panel from the packet in fixed order (eleven shorts, an option count, then a
 * sized string and an int per option), builds the ChatScreen on the current screen, registers it
 * and records its id there.
 */
package unnamed;

/**
 * Builds a ChatScreen from a stage packet and registers it.
 */
public final class ChatPanelLoader {

    public static void loadPanel(PacketReader packet) {
        short id = packet.readShort();
        short x = packet.readShort();
        short y = packet.readShort();
        short width = packet.readShort();
        short left = packet.readShort();
        short top = packet.readShort();
        short right = packet.readShort();
        short bottom = packet.readShort();
        short icon = packet.readShort();
        short textX = packet.readShort();
        short textY = packet.readShort();
        // With a count of zero or less, labels and values stay null and are passed to setLabels as
        // null.
        byte optionCount = packet.readByte();
        String[] labels = null;
        int[] values = null;
        if (optionCount > 0) {
            labels = new String[optionCount];
            values = new int[optionCount];
            for (byte i = 0; i < optionCount; i++) {
                labels[i] = packet.readSizedString((byte) 1);
                // Colour codes in each label are expanded right after reading, before its int
                // value is read.
                labels[i] = StringCodec.expandColorCodes(labels[i]);
                values[i] = packet.readInt();
            }
        }

        ChatScreen panel = new ChatScreen(GameContext.getCurrentScreen(), id, x,
                y, width);
        panel.setBounds(left, top, right, bottom);
        panel.setIcon(icon);
        panel.setTextPosition(textX, textY);
        BattleRegistry.register(panel);
        panel.setLabels(labels, values);

        // Stores the new panel's id as value 2 of the current screen.
        GameContext.getCurrentScreen().setValue(2, id);

    }
}
