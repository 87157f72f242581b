/*
 * A tree in which each node maps keys to child nodes and may hold one value. Both set and getNode
 * create a missing child, so walking a path with getNode adds nodes to the tree.
 */
package li.yapp.sdk.util;

import java.util.HashMap;
import java.util.Map;

public class HashMapTree<T, U> {

    U value;

    Map<T, HashMapTree<T, U>> children = new HashMap<>();

    public void set(T key, U value) {
        if (!this.children.containsKey(key)) {
            this.children.put(key, new HashMapTree<T, U>());
        }

        this.children.get(key).value = value;
    }

    public HashMapTree<T, U> getNode(T key) {
        if (!this.children.containsKey(key)) {
            this.children.put(key, new HashMapTree<T, U>());
        }

        return this.children.get(key);
    }

    public U getLeaf() {
        return value;
    }

    public boolean isLeaf() {
        // A node counts as a leaf only when it holds a non-null value, so set(key, null) leaves
        // the child a non-leaf.
        return value != null;
    }
}
