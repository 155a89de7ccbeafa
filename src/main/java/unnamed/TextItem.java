/*
 * Panel widget that shows wrapped rich text and, when focused, an arrow at its centre; update
 * sends its action id to ActionHandler. The text is clipped at the owner panel's right and bottom
 * inner edges, measured from the panel origin. handleUpdate tries the base codes first, then 5 to
 * replace the shown text and 7 to replace the action id.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;

public class TextItem extends GameItem implements Updatable {

   int actionId = -1;
   /**
    * Displayed text, kept apart from the inherited text field, which the constructors fill with
    * the name argument.
    */
   String shownText = null;

   protected TextItem(int x, int y, int width, int height, int kind, int id,
           int actionId, String name) {
      super(x, y, width, height, kind, id);
      this.text = name;
      this.actionId = actionId;
   }

   TextItem(int x, int y, int width, int height, int kind, int id,
           int actionId, String shownText, String name) {
      // This constructor ignores its kind argument and always uses 3.
      this(x, y, width, height, 3, id, actionId, name);
      setText(shownText);
   }

   public void setText(String text) {
      shownText = text;
   }

   public final void setActionId(int actionId) {
      this.actionId = actionId;
   }

   public final String getText() {
      return shownText;
   }

   public void paint(Graphics g, int x, int y) {
      if (owner == null || shownText == null)
         return;

      // Example: origin 10, panel width 120 and right inset 6 give clipRight 124.
      int clipRight = owner.originX + (ItemTable.panelWidths[owner.typeIndex] - ItemTable.rightInsets[owner.typeIndex]);
      int clipBottom = owner.originY + (ItemTable.panelHeights[owner.typeIndex] - ItemTable.bottomInsets[owner.typeIndex]);

      // An empty string draws no text, but a focused item still gets its arrow.
      if (!shownText.equals("")) {
         RichText.drawWrappedText(g, shownText,
                 this.x + x, this.y + y, width, height, x, y, clipRight, clipBottom);
      }

      if (isFocused()) {
         // 获取中心画箭头
         ClientSetup.drawArrow(g, x + this.x + width / 2, y + this.y + height / 2);
      }
   }

   public final void tick() {
   }

   public final void reset() {
   }

   public void update() {
      ActionHandler.getInstance();
      // Passes the current action id, which handleUpdate code 7 can replace.
      ActionHandler.handleAction(actionId);
   }

   public boolean handleUpdate(int flags, PacketReader reader) {
      if (super.handleUpdate(flags, reader)) {
         return true;
      }

      switch (flags) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 6:
         case 8:
         case 9:
         default:
            return false;
         case 5:
            setText(StringCodec.expandColorCodes(reader.readSizedString((byte) 1)));
            return true;
         case 7:
            actionId = reader.readInt();
            return true;
      }
   }
}
