/*
 * Reads a key, a one-byte count and that many pairs of shorts from a packet, and stores them as a
 * count-by-2 array in LookupTable under the key.
 */
package unnamed;

public final class ShortTableReader {

   public static void read(PacketReader reader) {
      short key, idx;
      short[][] source;
      
      // 读取数据键
      key = reader.readShort();
      // 读取数据数组大小
      byte count = reader.readByte();
      // 根据读取的大小初始化二维数组
      source = new short[count][2];
      idx = 0;
      
      // 循环读取每个元素
      for (int j = 0; j < count; j++) {
         // Within each pair the first short read goes to column 0 and the second to column 1.
         source[idx][0] = reader.readShort();
         source[idx][1] = reader.readShort();
         idx++;
      }
      
      LookupTable.put(key, source);
   }
}
