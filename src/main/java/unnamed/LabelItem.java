/*
 * Panel widget that combines an optional sprite and an optional rich-text label, each placed at
 * its own offset inside the item. It is bound to an action id that update passes to ActionHandler.
 * paint first clips the item rectangle to the panel's inner area as ImageItem does, then clips the
 * image and label rectangles to that result. handleUpdate tries the base codes first, then 5 for
 * the label text, 7 for the action id and 8 for the image index, keeping the existing offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import zalbenix.main.ActionHandler;

public final class LabelItem extends GameItem implements Updatable {
    private String label = null;
    private short imageIndex = -1;
    private short labelX = -1;
    private short labelY = -1;
    private short imageX = -1;
    private short imageY = -1;
    private int actionId = -1;

    LabelItem(int x, int y, int width, int height, int kind, int id, String text, int actionId,
             String label, int labelX, int labelY, int imgIndex, int imgX, int imgY) {
        // The kind argument is ignored, and the kind is always 11.
        super(x, y, width, height, 11, id);
        this.setLabel(label, labelX, labelY);
        this.setImage(imgIndex, imgX, imgY);
        this.actionId = actionId;
        this.text = text;
    }

    private void setLabel(String text, int x, int y) {
        this.labelX = (short)x;
        this.labelY = (short)y;
        this.label = text;
    }

    private void setImage(int imageIdx, int x, int y) {
        this.imageX = (short)x;
        this.imageY = (short)y;
        this.imageIndex = (short)imageIdx;
    }

    // 重写GameItem的抽象方法
    public final void reset() {
        // Clearing both the index and the label makes paint draw nothing, but the offsets and
        // action id stay as they were.
        this.imageIndex = -1;
        this.label = null;
    }

    public final void paint(Graphics g, int x, int y) {
        if (owner == null) {
            return;
        }

        int localX = this.x;
        int localY = this.y;
        int width = this.width;
        int height = this.height;
        int typeIdx = owner.typeIndex;

        // 边界裁剪
        if (localX < 0) {
            localX = 0;
        }
        if (localY < 0) {
            localY = 0;
        }
        if (localX + width > ItemTable.panelWidths[typeIdx] - ItemTable.leftInsets[typeIdx] - ItemTable.rightInsets[typeIdx]) {
            width -= localX + width - (ItemTable.panelWidths[typeIdx] - ItemTable.leftInsets[typeIdx] - ItemTable.rightInsets[typeIdx]);
        }
        if (localY + height > ItemTable.panelHeights[typeIdx] - ItemTable.topInsets[typeIdx] - ItemTable.bottomInsets[typeIdx]) {
            height -= (localY + height) - ItemTable.panelHeights[typeIdx] + ItemTable.topInsets[typeIdx] + ItemTable.bottomInsets[typeIdx];
        }

        int imageX = this.imageX;
        int imageY = this.imageY;
        // The image area runs from its offset to the item's far edge; for example, width 60 with
        // imageX 10 gives imageWidth 50.
        int imageWidth = this.width - this.imageX;
        int imageHeight = this.height - this.imageY;

        if (imageX < 0) {
            imageX = 0;
        }
        if (imageY < 0) {
            imageY = 0;
        }
        // Continuing the example, if the clipped item width is 40, then 10 + 50 = 60 exceeds it by
        // 20, so imageWidth becomes 30.
        if (imageX + imageWidth > width) {
            imageWidth -= imageX + imageWidth - width;
        }
        if (imageY + imageHeight > height) {
            imageHeight -= (imageY + imageHeight) - height;
        }

        // 绘制图片
        if (imageIndex != -1) {
            // The sprite anchor uses the raw offsets, while the clip origin adds the clamped
            // offsets to the clamped item position.
            SpriteRegistry.drawSpriteRegion(g, imageIndex, x + this.x + this.imageX, y + this.y + this.imageY, imageX + localX + x, y + imageY + localY, imageWidth, imageHeight);
        }

        // 文字位置与尺寸
        imageX = this.labelX;
        imageY = this.labelY;
        imageWidth = this.width - this.labelX;
        imageHeight = this.height - this.labelY;

        // A null or empty label skips the text, so an item can show only its image.
        if (label != null && !label.equals("")) {
            if (imageX < 0) {
                imageX = 0;
            }
            if (imageY < 0) {
                imageY = 0;
            }
            if (imageX + imageWidth > width) {
                imageWidth -= imageX + imageWidth - width;
            }
            if (imageY + imageHeight > height) {
                imageHeight -= (imageY + imageHeight) - height;
            }

            // 绘制文字
            RichText.drawTextBox(g, this.label, x + this.x + this.labelX, y + this.y + this.labelY, imageWidth, imageHeight);
        }
    }

    public final void tick() {
    }

    public final void update() {
        // 单例模式调用
        ActionHandler.getInstance();
        // Passes the current action id, which handleUpdate code 7 can replace.
        ActionHandler.handleAction(actionId);
    }

    public final boolean handleUpdate(int opcode, PacketReader reader) {
        if (super.handleUpdate(opcode, reader)) {
            return true;
        }

        switch (opcode) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 9:
        default:
            return false;
        case 5:
            // The new label keeps its existing position.
            setLabel(StringCodec.expandColorCodes(reader.readSizedString((byte) 1)), labelX, labelY);
            return true;
        case 7:
            actionId = reader.readInt();
            return true;
        case 8:
            setImage(reader.readShort(), imageX, imageY);
            return true;
        }
    }
}
