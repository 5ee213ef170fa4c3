/*
 * Fills objects from JSON by reflection. toObject creates an instance of a class and passes each
 * JSON key and value to ReflectionUtil to set the field of that name. setField walks up the class
 * chain to set a public field, and toList copies a JSON array of strings.
 */
package util;

import android.util.Log;

import com.lorlemex.util.storage.ReflectionUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ReflectionJsonMapper {
	/**
	 * One shared ReflectionUtil serves every call.
	 */
	private static ReflectionUtil mapper = new ReflectionUtil();

	/**
	 * jsonObject must be a JSONObject; each key is applied as a field name on a new instance.
	 */
	public static <T> T toObject(Class<T> type, Object jsonObject){
		T result = (T) mapper.instantiateFromClass(type);
		JSONObject json = (JSONObject) jsonObject;
		for(Object key: json.keySet()){
			mapper.setFieldValueOfObject(result, type, (String)key, json.get(key));
		}

		return result;
	}

	/**
	 * Returns true at the first class whose getField finds the name. A missing field moves on to
	 * the superclass; any other failure is printed and also moves on. false means no class took
	 * the value.
	 */
	public static boolean setField(Object obj, String name, Object val){
		Class type = obj.getClass();
		while(type != null) {
			try {
				java.lang.reflect.Field f = type.getField(name);
				Log.i("JSONReflection", "set " + name + "("+f.getType().getSimpleName()+") "+" to " + val +"("+val.getClass().getSimpleName()+")");
				f.setAccessible(true);
				f.set(obj, val);
				return true;
			} catch (NoSuchFieldException e) {
				//ignored;
			} catch (Exception e){
				e.printStackTrace();
			}

			type = type.getSuperclass();
		}

		return false;
	}

	public static List<String> toList(JSONArray array){
		List<String> r = new ArrayList<String>();
		// Each element is cast to String, so a non-string element throws ClassCastException.
		for(int i = 0, cnt = array.size(); i < cnt; i++) r.add((String)array.get(i));
		return r;
	}
}
