package unnamed;

/**
 * 数组管理工具类
 * 提供对不同类型数组的插入和删除操作
 */
public final class ArrayUtil {
    /**
     * 向int数组中插入元素
     * @param array 目标数组
     * @param length 当前有效元素个数
     * @param value 要插入的值
     * @return 插入后的数组
     */
    public static int[] insert(int[] array, int length, int value) {
        // When the array is full it grows by 10 slots. The caller must keep the returned array,
        // because it may be a new one, and must raise its own length count.
        if(length==array.length)
        {
            int[] grown=new int[length+10];
            System.arraycopy(array, 0, grown, 0, length);
            array=grown;
        }
        array[length]=value;
        return array;
    }
    
    /**
     * 向int数组中删除指定位置的元素
     * @param array 目标数组
     * @param length 当前有效元素个数
     * @param index 要删除的索引位置
     * @return 删除后的数组
     */
    public static int[] remove(int[] array, int length, int index) {
        // This shifts elements index+1..length-1 left by one, in place. The slot at length-1 keeps
        // its old value, and index must be below length.
        System.arraycopy(array,index+1,array,index,length-index-1); // 移至前端
        return array;
    }

    /**
     * 查找int数组中是否包含指定值
     * @param array 目标数组
     * @param length 有效元素个数
     * @param value 要查找的值
     * @return 是否找到
     */
    public static boolean contains(int array[], int length, int value)
    {
        // Only the first length slots are searched, from the end, so stale slots past length are
        // ignored.
        for(int i=length-1; i>=0; i--)
            if(array[i]==value)
                return true;
        return false;
    }

    /**
     * 向short数组中插入元素
     * @param array 目标数组
     * @param length 当前有效元素个数
     * @param value 要插入的值
     * @return 插入后的数组
     */
    public static short[] insert(short[] array, int length, short value) {
        // Same growth rule as the int version: 10 more slots when full, and the returned array
        // must be used.
        if(length==array.length)
        {
            short[] grown=new short[length+10];
            System.arraycopy(array, 0, grown, 0, length);
            array=grown;
        }
        array[length]=value;
        return array;
    }
    
    /**
     * 向short数组中删除指定位置的元素
     * @param array 目标数组
     * @param length 当前有效元素个数
     * @param index 要删除的索引位置
     * @return 删除后的数组
     */
    public static short[] remove(short[] array, int length, int index) {
        // This shifts left in place like the int version. The caller decrements length, and the
        // last slot keeps a stale copy.
        System.arraycopy(array,index+1,array,index,length-index-1);
        return array;
    }

    /**
     * 查找short数组中是否包含指定值
     * @param array 目标数组
     * @param length 有效元素个数
     * @param value 要查找的值
     * @return 是否找到
     */
    public static boolean contains(short array[], int length, short value)
    {
        for(int i=length-1; i>=0; i--)
            if(array[i]==value)
                return true;
        return false;
    }

    /**
     * 向byte数组中插入元素
     * @param array 目标数组
     * @param length 当前有效元素个数
     * @param value 要插入的值
     * @return 插入后的数组
     */
    public static byte[] insert(byte[] array, int length, byte value) {
        // Same growth rule as the int version: 10 more slots when full.
        if(length==array.length)
        {
            byte[] grown=new byte[length+10];
            System.arraycopy(array, 0, grown, 0, length);
            array=grown;
        }
        array[length]=value;
        return array;
    }
    
    /**
     * 向byte数组中删除指定位置的元素
     * @param array 目标数组
     * @param length 当前有效元素个数
     * @param index 要删除的索引位置
     * @return 删除后的数组
     */
    public static byte[] remove(byte[] array, int length, int index) {
        // This shifts left in place. The caller decrements length, and the last slot keeps a stale
        // copy.
        System.arraycopy(array,index+1,array,index,length-index-1);
        return array;
    }
}
