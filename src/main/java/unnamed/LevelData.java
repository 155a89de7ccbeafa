package unnamed;

/**
 * One animation record as kept in the sprite record store, read back for IdTable.add.
 */
public final class LevelData {
    /** 动画编号 */
    public short code;
    
    /** 原点X */
    public short originX;
    
    /** 原点Y */
    public short originY;
    
    /** 帧数 */
    private byte frameCount;
    
    /** 循环次数 */
    public byte loopCount;
    
    /** 非零时只播放一遍 */
    public byte oneShot;
    
    /** 帧数组 */
    public short[][] frames;
    
    /**
     * 从字节数组加载动画记录
     * @param data 记录字节数组
     */
    public final void load(byte[] data) {
        this.code = readShort(data, 0);
        this.originX = readShort(data, 2);
        this.originY = readShort(data, 4);
        // The header is 9 bytes: three big-endian shorts, then count, loopCount and oneShot bytes. A
        // negative count byte makes the array allocation throw.
        this.frameCount = data[6];
        this.loopCount = data[7];
        this.oneShot = data[8];
        // Each frame takes 6 bytes plus 6 per sprite. With spriteCount 2 that is 18 bytes, stored as a
        // row of 4 + 2*3 = 10 shorts.
        this.frames = new short[this.frameCount][];
        int offset = 9;
        
        for (int i = 0; i < this.frameCount; i++) {
            short id = readShort(data, offset);
            offset += 2;
            
            short posX = readShort(data, offset);
            offset += 2;
            
            // These single bytes are read directly, so truncated data throws here, while readShort
            // returns 0 past the end.
            byte spriteCount = data[offset++];
            byte duration = data[offset++];
            
            this.frames[i] = new short[4 + spriteCount * 3];
            this.frames[i][0] = id;
            this.frames[i][1] = posX;
            this.frames[i][2] = spriteCount;
            this.frames[i][3] = duration;
            
            int index = 4;
            for (int j = 0; j < spriteCount; j++) {
                this.frames[i][index] = readShort(data, offset);
                offset += 2;
                
                this.frames[i][index + 1] = readShort(data, offset);
                offset += 2;
                
                this.frames[i][index + 2] = readShort(data, offset);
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
