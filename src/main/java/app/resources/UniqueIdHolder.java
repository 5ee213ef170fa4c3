/*
 * Gives an instance a random nonzero long id on request and records it in a static HashMap, so
 * findById maps the id back to the instance until release removes it.
 */
package app.resources;

import java.util.HashMap;
import java.util.Random;

public class UniqueIdHolder {
    private static final HashMap<Long, UniqueIdHolder> registry = new HashMap<>();

    public static UniqueIdHolder findById(long id) {
        return registry.get(id);
    }

    private long id = 0;

    public long assignId() {
        // A new holder's id is 0, which is never a key, so it draws one. After release the id is 0
        // again and the next call draws a fresh id.
        if (registry.containsKey(id)) {
            return id;
        }
        Random random = new Random();
        long newId;
        do {
            newId = random.nextLong();
        } while (registry.containsKey(newId) || newId == 0);
        registry.put(newId, this);
        id = newId;
        return id;
    }

    public void release() {
        registry.remove(id);
        id = 0;
    }
}
