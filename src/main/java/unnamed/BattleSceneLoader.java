/*
 * Reads one scene description from a packet in a fixed field order: scene id, layout id, icon id,
 * icon width and height, a sprite id, a focus index, then a count-prefixed int table. It then
 * builds and registers a BattleScene and copies the icon, focus and table values into
 * BattleScene's static fields.
 */
package unnamed;

import zalbenix.main.GameScreen;

public final class BattleSceneLoader {
  
    public static void loadScene(PacketReader reader) {
        int[] positionTable = null;
        BattleScene scene;

        short sceneId = reader.readShort();

        short layoutId = reader.readShort();

        // 图标编号
        short iconId = reader.readShort();

        // 图标宽高
        short iconWidth = reader.readByte();
        byte iconHeight = reader.readByte();

        // 用于取高度的精灵编号
        int hpSpriteId = reader.readShort();

        // 焦点索引位置
        int focusIndex = reader.readInt();

        // 等级表
        byte positionCount=reader.readByte();
        // A count of zero or less reads no table, so positionTable stays null and the table
        // already held by BattleScene is left as it was.
        if(positionCount > 0) {
            positionTable = new int[positionCount];

            for (byte i = 0; i < positionCount; i++) {
                positionTable[i] = reader.readInt();
            }
        }
               

        GameScreen gameScreen = GameScreen.getInstance();

        scene = new BattleScene(gameScreen, sceneId, layoutId);
        BattleScene.iconId = iconId;
        BattleScene.focusIndex=focusIndex;
        BattleRegistry.register(scene);
        
        gameScreen.setValue(8, sceneId);
        
        BattleScene.iconWidth = (byte) iconWidth;
        BattleScene.iconHeight= iconHeight;
        // Spacing is half the width by integer division; for example, a width of 15 gives 7.
        BattleScene.iconSpacing = (byte) ((byte) iconWidth / 2);
        
        // The bar offset is the height of whichever sprite the packet named, not a fixed value.
        BattleScene.hpBarY = SpriteRegistry.getSpriteHeight(hpSpriteId);
        if(positionTable != null) {
            BattleScene.setPositionTable(positionTable); // 设置位置表
        }
    }

   
}
