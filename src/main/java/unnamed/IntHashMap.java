/*
 * Maps int keys to objects by splitting keys into ranges of 50 per bucket (index = key / 50)
 * instead of hashing them, with each bucket a singly linked list of Node. put grows the bucket
 * array until it reaches the key's range, while get and remove return null for keys beyond the
 * array. size counts the stored entries.
 */
package unnamed;

/**
 * 整数键的哈希映射表
 * 使用链地址法解决哈希冲突
 */
public final class IntHashMap {
	
	// 哈希桶数组，每个元素为一条链表头指针
	private Node[] buckets=null;

	// 桶大小，用于将键值映射到桶索引
	private int bucketSize=50; 
	 
	private int size=0;
	
	private IntHashMap(int i) {
		this.buckets=new Node[i]; // 创建初始哈希桶数组
	}

	public IntHashMap() {
		// 11 buckets cover keys 0 to 549 before any growth.
		this(11); // 默认11个桶
	}
	
	/**
	 * 插入键值对；键已存在时替换其值，否则在链表头插入新节点
	 * 
	 * @param key 整数键
	 * @param value 关联值
	 * @return 被替换的旧值或新插入的值
	 */
	public final Object put(int key, Object value) {
		// Division truncates toward zero, so keys from -49 to 49 all share bucket 0, and a key of
		// -50 or less gives a negative index. For example, key 120 maps to bucket 2.
		int idx = key / this.bucketSize; // 计算键所在的桶索引
		Node[] tmp = this.buckets;	 // 引用当前桶数组
	    Node node = null;				// 临时变量，用于遍历
	    
		// Growth goes to exactly idx+1 buckets; for example, key 1000 with 11 buckets gives an
		// array of 21, with the old buckets copied to the same indexes.
		if (tmp.length <= idx) {
			// 如果当前桶数组太小，扩容至足够大小
			Node[] t=new Node[idx+1];
			System.arraycopy(tmp, 0, t, 0, tmp.length);
			tmp=t;
		}
		
		node=tmp[idx];
		while (node != null) {			
			if (node.key == key) {
				Object old = node.value;
				  
				node.value = value;
					
				return old; // 返回旧值
			}
			node = node.next;
		}
		
		node=new Node();					
		node.key = key;
	    node.value = value;
	    node.next = tmp[idx];
		tmp[idx] = node;
		// The possibly grown array is stored only on the insert path; a replaced key already sat
		// in an existing bucket, so no growth happened there.
		this.buckets = tmp;
		++size;
		// On insert this returns the new value rather than null, so a caller cannot use the result
		// to tell an insert from a replacement.
		return node.value;
	}

	/**
	 * 根据键获取关联值
	 * 
	 * @param key 整数键
	 * @return 关联值，如果不存在返回null
	 */
	public final Object get(int key) {	
		int idx=key / this.bucketSize; // 计算键所在的桶索引
		
		if (idx >= this.buckets.length) {
			// 索引超出范围，直接返回null
			return null;
		}			
		Node[] tmp=this.buckets;
		Node node=tmp[idx];
		while (node != null) {
			if (node.key == key) {
				return node.value;
			}

			node = node.next;
		}		
		return null;
	}
	/**
	 * 清空映射表
	 */
	public final void clear() {
		// Unlinks every node and nulls its value; the bucket array keeps its current length.
		Node[] tmp=this.buckets;
		Node node = null;
		Node next = null;		
		int n = tmp.length;
		for (int i=0; i < n; i++) {
				node = tmp[i];
				while (node != null) {
					node.value=null;
				    next = node.next;					
				    node.next = null;
				    node = null;					
					if (next !=null) {
						node = next;
						next = null;
					} else {
						break;
					}
				}
				tmp[i] = null;

		}
		this.size = 0;
	}

	/**
	 * 删除指定键的键值对
	 * 
	 * @param key 整数键
	 * @return 被删除的值，如果不存在返回null
	 */
	public final Object remove(int key) {	
	    int idx=key / this.bucketSize; // 计算键所在的桶索引
	    Node[] tmp = this.buckets;
		if (idx >= tmp.length) {		
			return null;
		}
		 Object v=null;
		 Node lastNode=null;
		 Node node=this.buckets[idx];
		 
		 while (node != null) {
			  if (node.key == key) {
				  v=node.value;
				  // The removed node is unlinked by pointing its predecessor, or the bucket head,
				  // past it.
				  if (lastNode != null) {
					  lastNode.next = node.next;
				  } else {
					  // 如果删除的是链表头节点，更新桶头指针
					  tmp[idx] =  node.next;
				  }
				
				  --size;
				  return v;
			  }
			  lastNode = node;
			  node = node.next;
		  }
		 return null;
	}
	

}
