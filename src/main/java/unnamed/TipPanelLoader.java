/*
 * Builds a ChatScreen from one packet and registers it. Eleven shorts give the panel id, position,
 * width, bounds, icon index and text position. A count byte follows, then that many labels, each a
 * sized string with color codes expanded, followed by an int code. The new panel's id is finally
 * stored in slot 13 of the current screen.
 */
package unnamed;

public final class TipPanelLoader {
    public static void loadPanel(PacketReader reader) {
        String[] labels = null;
        int[] labelCodes = null;
        // Reads must follow the sender's field order, because each readShort consumes the next
        // value.
        short panelId = reader.readShort();
        short x = reader.readShort();
        short y = reader.readShort();
        short width = reader.readShort();
        short left = reader.readShort();
        short top = reader.readShort();
        short right = reader.readShort();
        short bottom = reader.readShort();
        short iconIndex = reader.readShort();
        short anchorX = reader.readShort();
        short anchorY = reader.readShort();
        byte labelCount;
        // The count is a signed byte, so there are at most 127 labels; zero or a negative count
        // leaves labels and codes null.
        if ((labelCount = reader.readByte()) > 0) {
            labels = new String[labelCount];
            labelCodes = new int[labelCount];

            for (byte index = 0; index < labelCount; ++index) {
                labels[index] = reader.readSizedString((byte) 1);
                labels[index] = StringCodec.expandColorCodes(labels[index]);
                labelCodes[index] = reader.readInt();
            }
        }

        ChatScreen panel = new ChatScreen(GameContext.getCurrentScreen(), panelId, x, y, width);
        panel.setBounds(left, top, right, bottom);
        panel.setIcon(iconIndex);
        panel.setTextPosition(anchorX, anchorY);
        BattleRegistry.register(panel);
        panel.setLabels(labels, labelCodes);
        GameContext.getCurrentScreen().setValue(13, panelId);
    }
}
