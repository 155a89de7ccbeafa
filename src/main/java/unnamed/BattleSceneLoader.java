package unnamed;

import zalbenix.main.GameScreen;

public final class BattleSceneLoader {
  
    public static void loadScene(PacketReader reader) {
        int[] var8 = null;
        BattleScene var9;

        short sceneId = reader.readShort();

        short layoutId = reader.readShort();

        // 图标编号
        short iw = reader.readShort();

        // 图标宽高
        short var10 = reader.readByte();
        byte itemHeight = reader.readByte();

        // 用于取高度的精灵编号
        int var15 = reader.readShort();

        // 焦点索引位置
        int h = reader.readInt();

        // 等级表
        byte arraySize=reader.readByte();
        if(arraySize > 0) {
            var8 = new int[arraySize];

            for (byte i = 0; i < arraySize; i++) {
                var8[i] = reader.readInt();
            }
        }
               

        GameScreen gameScreen = GameScreen.getInstance();

        var9 = new BattleScene(gameScreen, sceneId, layoutId);
        BattleScene.iconId = iw;
        BattleScene.focusIndex=h;
        BattleRegistry.register(var9);
        
        gameScreen.setValue(8, sceneId);
        
        BattleScene.iconWidth = (byte) var10;
        BattleScene.iconHeight= itemHeight;
        BattleScene.iconSpacing = (byte) ((byte) var10 / 2);
        
        BattleScene.hpBarY = SpriteRegistry.getSpriteHeight(var15);
        if(var8 != null) {
            BattleScene.setLevelTable(var8); // 设置等级表
        }
    }

   
}
