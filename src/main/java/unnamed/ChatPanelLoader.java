package unnamed;

/**
 * Builds a ChatScreen from a stage packet and registers it.
 */
public final class ChatPanelLoader {

    /**
     * The fields are read in a fixed wire order: eleven shorts, one option count byte, and then a
     * label and an int for each option. Reordering these reads would misparse the packet.
     */
    public static void loadPanel(PacketReader packet) {
        short id = packet.readShort();
        short left = packet.readShort();
        short top = packet.readShort();
        short right = packet.readShort();
        short left2 = packet.readShort();
        short top2 = packet.readShort();
        short right2 = packet.readShort();
        short bottom2 = packet.readShort();
        short icon = packet.readShort();
        short textX = packet.readShort();
        short textY = packet.readShort();
        byte optionCount = packet.readByte();
        String[] labels = null;
        int[] values = null;
        // When the count is zero or negative, labels and values are passed on as null.
        if (optionCount > 0) {
            labels = new String[optionCount];
            values = new int[optionCount];
            for (byte i1 = 0; i1 < optionCount; i1++) {
                labels[i1] = packet.readSizedString((byte) 1);
                labels[i1] = StringCodec.expandColorCodes(labels[i1]);
                values[i1] = packet.readInt();
            }
        }

        ChatScreen panel = new ChatScreen(GameContext.getCurrentScreen(), id, left,
                top, right);
        panel.setBounds(left2, top2, right2, bottom2);
        panel.setIcon((int) icon);
        panel.setTextPosition(textX, textY);
        BattleRegistry.register(panel);
        panel.setLabels(labels, values);

        // Sends event 2 with the panel id, only after the panel has been registered and its labels
        // set.
        GameContext.getCurrentScreen().setValue(2, id);

    }
}
