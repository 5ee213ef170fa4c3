/*
 * Converts JSON arrays into Java lists and builds a JSON object from alternating key and value
 * arguments.
 */
package util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;

public class CollectionUtils {
    public static ArrayList<String> toStringList(JSONArray array){
        ArrayList<String> result = new ArrayList<String>();

        for(Object obj: array) {
            result.add((String)obj);
        }

        return result;
    }

    public static ArrayList<Integer> toIntegerList(JSONArray array){
        ArrayList<Integer> result = new ArrayList<Integer>();

        for(Object obj: array) {
            // Each element must be a Long and is narrowed to int; any other element type throws
            // ClassCastException.
            result.add((int)(long)(Long)obj);
        }

        return result;
    }

    public static JSONObject toMap(Object... array){
        JSONObject map = new JSONObject();
        // Pairs sit at p and p+1, so a trailing odd key is dropped, and a null key skips its pair.
        // For example, toMap("a", 1, "b") gives {a: 1}.
        for(int p = 0; p + 1 < array.length; p += 2){
            if(array[p] == null) continue;
            map.put(array[p], array[p + 1]);
        }

        return map;
    }
}
