/*
 * Consumes a map block from a packet. It reads a one-byte width and height, then width times
 * height shorts in order into a local array. It then looks up the battle scene whose id the game
 * screen holds as value 8.
 */
package unnamed;

import zalbenix.main.GameScreen;

public final class MapDataReader {
    public static void read(PacketReader reader) {
        // 读取地图尺寸
        byte mapWidth = reader.readByte();
        byte mapHeight = reader.readByte();

        // 创建并填充地图数据矩阵
        short[] mapCells = new short[mapWidth * mapHeight];
        int idx = 0;
        for (int i = 0; i < mapWidth * mapHeight; i++) {
            mapCells[idx] = reader.readShort(); // 读取每个地图单元的数据
            idx++;
        }

        // 获取游戏场景
        GameScreen gameScene = GameScreen.getInstance();
        // 获取战斗场景
        BattleScene battleScene = (BattleScene) BattleRegistry.find(gameScene.getValue(8));
        if (battleScene == null)
            return;
    }
}
