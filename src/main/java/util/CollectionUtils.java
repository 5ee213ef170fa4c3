package util;

import json.JsonArray;
import json.JsonMap;

import java.util.ArrayList;

public class CollectionUtils {
    public static ArrayList<String> toStringList(JsonArray array){
        ArrayList<String> result = new ArrayList<String>();

        for(Object obj: array) {
            // Every element must be a String, or this throws ClassCastException.
            result.add((String)obj);
        }

        return result;
    }

    public static ArrayList<Integer> toIntegerList(JsonArray array){
        ArrayList<Integer> result = new ArrayList<Integer>();

        for(Object obj: array) {
            // Elements must be Long; values beyond the int range are truncated by the cast.
            result.add((int)(long)(Long)obj);
        }

        return result;
    }

    public static JsonMap toMap(Object... array){
        JsonMap map = new JsonMap();
        // Reads alternating key and value pairs; an odd trailing key is dropped, as are pairs with
        // a null key.
        for(int p = 0; p + 1 < array.length; p += 2){
            if(array[p] == null) continue;
            map.put(array[p], array[p + 1]);
        }

        return map;
    }
}
