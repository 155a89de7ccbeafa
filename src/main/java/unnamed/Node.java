package unnamed;

// Linked list node

final class Node {
    /**
     * Entry key, payload and link to the next node.
     */
    public int key;
    public Object value;
    public Node next;

    public Node() {}
}
