/*
 * Reads a panel description from a packet in fixed order (position, size, a byte count of labels
 * each with a color-expanded string and an int width, then an int of flags) and builds an
 * ItemPanel on the current screen, registering it with BattleRegistry.
 */
package unnamed;

// Creates a dialog component from packet data and registers it

public final class PanelLoader {
    public static void loadPanel(final PacketReader packet) {
        int length = 0;
        String[] labels = null;
        int[] labelWidths = null;
        final short posX = packet.readShort();
        final short posY = packet.readShort();
        final short width = packet.readShort();
        final short height = packet.readShort();
        if ((length = packet.readByte()) > 0) {
            labels = new String[length];
            labelWidths = new int[length];
            for (byte i = 0; i < length; i++) {
                labels[i] = packet.readSizedString((byte) 1);
                labels[i] = StringCodec.expandColorCodes(labels[i]);
                labelWidths[i] = packet.readInt();
            }
        }
        final int flags = packet.readInt();
        final ItemPanel component = new ItemPanel(GameContext.getCurrentScreen(), posX, posY, width, height);
        component.setLabels(labels, labelWidths);
        BattleRegistry.register(component);
        // Zero flags leave the panel's defaults untouched.
        if (flags != 0) {
            component.setFlags(flags);
        }
    }
}
