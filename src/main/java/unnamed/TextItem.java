package unnamed;

import javax.microedition.lcdui.Graphics;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;

public class TextItem extends GameItem implements Updatable {

   int actionId = -1;
   String text2 = null;

   protected TextItem(int x, int y, int width, int height, int kind, int id,
           int actionId, String text) {
      super(x, y, width, height, kind, id);
      this.text = text;
      this.actionId = actionId;
   }

   TextItem(int x, int y, int width, int height, int kind, int id,
           int actionId, String text1, String text2) {
      this(x, y, width, height, 3, id, actionId, text2);
      setText(text1);
   }

   public void setText(String text) {
      text2 = text;
   }

   public final void setActionId(int aId) {
      actionId = aId;
   }

   public final String getText() {
      return text2;
   }

   public void paint(Graphics g, int x, int y) {
      if (owner == null || text2 == null)
         return;

      int owner_clip_x1 = owner.originX + (ItemTable.panelWidths[owner.typeIndex] - ItemTable.rightInsets[owner.typeIndex]);
      int owner_clip_y1 = owner.originY + (ItemTable.panelHeights[owner.typeIndex] - ItemTable.bottomInsets[owner.typeIndex]);

      if (!text2.equals("")) {
         RichText.drawWrappedText(g, text2,
                 this.x + x, this.y + y, width, height, x, y, owner_clip_x1, owner_clip_y1);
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
