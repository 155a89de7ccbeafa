package unnamed;

import zalbenix.main.GameScreen;

public final class BattleSceneLoader {
  
    public static void loadScene(PacketReader reader) {
        int[] levelTable = null;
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
        byte levelCount=reader.readByte();
        if(levelCount > 0) {
            levelTable = new int[levelCount];

            for (byte i = 0; i < levelCount; i++) {
                levelTable[i] = reader.readInt();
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
        BattleScene.iconSpacing = (byte) ((byte) iconWidth / 2);
        
        BattleScene.hpBarY = SpriteRegistry.getSpriteHeight(hpSpriteId);
        if(levelTable != null) {
            BattleScene.setLevelTable(levelTable); // 设置等级表
        }
    }

   
}
