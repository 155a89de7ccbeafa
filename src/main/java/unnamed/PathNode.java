package unnamed;

/**
 * One cell of PathSprite's A* search, linked into the open or closed list through next.
 */
final class PathNode {
	int row;
	int col;
	int mark;
	int cost;
	int estimate;
	int total;
	PathNode parent;
	/**
	 * next only chains nodes within one list; parent is a separate link.
	 */
	PathNode next;
}
