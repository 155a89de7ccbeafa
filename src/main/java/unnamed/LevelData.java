package unnamed;

/**
 * 关卡地图数据结构
 */
public final class LevelData {
    /** 地图代码 */
    public short code;
    
    /** 地图宽度 */
    public short width;
    
    /** 地图高度 */
    public short height;
    
    /** 地形条目数 */
    private byte entryCount;
    
    /** 地图层级 */
    public byte layer;
    
    /** 地图模式 */
    public byte mode;
    
    /** 地图实体数组 */
    public short[][] entries;
    
    /**
     * 从字节数组加载关卡地图数据
     * @param data 地图数据字节数组
     */
    public final void load(byte[] data) {
        this.code = readShort(data, 0);
        this.width = readShort(data, 2);
        this.height = readShort(data, 4);
        // The header is 9 bytes: three big-endian shorts, then count, layer and mode bytes. A
        // negative count byte makes the array allocation throw.
        this.entryCount = data[6];
        this.layer = data[7];
        this.mode = data[8];
        // Each entry takes 6 bytes plus 6 per tile. With tileCount 2 that is 18 bytes, stored as a
        // row of 4 + 2*3 = 10 shorts.
        this.entries = new short[this.entryCount][];
        int offset = 9;
        
        for (int i = 0; i < this.entryCount; i++) {
            short id = readShort(data, offset);
            offset += 2;
            
            short posX = readShort(data, offset);
            offset += 2;
            
            // These single bytes are read directly, so truncated data throws here, while readShort
            // returns 0 past the end.
            byte tileCount = data[offset++];
            byte tileDirection = data[offset++];
            
            this.entries[i] = new short[4 + tileCount * 3];
            this.entries[i][0] = id;
            this.entries[i][1] = posX;
            this.entries[i][2] = tileCount;
            this.entries[i][3] = tileDirection;
            
            int index = 4;
            for (int j = 0; j < tileCount; j++) {
                this.entries[i][index] = readShort(data, offset);
                offset += 2;
                
                this.entries[i][index + 1] = readShort(data, offset);
                offset += 2;
                
                this.entries[i][index + 2] = readShort(data, offset);
                index += 3;
                offset += 2;
            }
        }
    }
    
    /**
     * 从字节数组中读取16位短整型数据
     * @param data 字节数组
     * @param offset 偏移量
     * @return 16位短整型数据
     */
    private static short readShort(byte[] data, int offset) {
        // A null array or an offset that would read past the end yields 0 instead of throwing.
        if (data == null || offset < 0 || offset + 2 > data.length) {
            return 0;
        }
        
        // 大端序（高字节在前）
        return (short) ((data[offset++] & 0xFF) << 8 | data[offset] & 0xFF);
    }
}
