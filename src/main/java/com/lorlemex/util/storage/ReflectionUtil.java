/*
 * Saves and restores objects in a DeviceSettings store by reflection, one entry per public field,
 * keyed as SimpleClassName:fieldName. putObject walks an object's public fields and execPut
 * derives a store method name from each field's type, then calls it with the key and value.
 * getObject does the reverse: it creates an instance through its no-argument constructor and fills
 * each field from the matching get method. Errors are printed and that field is skipped, so a
 * field without a matching method keeps its default value.
 */
package com.lorlemex.util.storage;

import android.util.Log;

import settings.DeviceSettings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtil {
	public void putObject(DeviceSettings storage, Object object) {
		Field[] fs = object.getClass().getFields();
		String objClassName = object.getClass().getSimpleName();
		for (Field field : fs) {
			Object fieldValue = null;
			Class fieldType;
			try {
				field.setAccessible(true);
				fieldType = field.getType();
				fieldValue = field.get(object);
				execPut(storage, objClassName, field.getName(), fieldType, fieldValue);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	private void execPut(DeviceSettings storage, String objClassName, String fieldName, Class fieldType, Object fieldValue) {
		Class aClass = storage.getClass();
		String fieldTypeName = fieldType.getSimpleName();
		// Example: type "int" gives "putInt", "String" gives "putString", but a type named
		// "AppSettings" gives "putAppsettings" because everything after the first letter is
		// lowercased.
		String methodName = "put" + fieldTypeName.substring(0, 1).toUpperCase() + fieldTypeName.substring(1).toLowerCase();
		try {
			// Only methods declared on the store's own runtime class match, and the second
			// parameter must be exactly fieldType, so a long field needs putLong(String, long).
			Method method = aClass.getDeclaredMethod(methodName, String.class, fieldType);
			// Key example: field id of class UserProfile is stored under "UserProfile:id", the key
			// BaseBeanStorage.getAuthId reads.
			method.invoke(storage, objClassName + ":" + fieldName, fieldValue);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an instance of the class given as a param
	 * @param aClass class not object
	 * @return returns instance of the class if possible or null
	 */
	public Object instantiateFromClass(Class aClass) {
		Object object = null;
		try {
			// Needs an accessible no-argument constructor; otherwise the error is printed and null
			// is returned.
			object = aClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return object;
	}

	public Object getObject(DeviceSettings storage, Class aClass) {
		Object object = instantiateFromClass(aClass);
		Field[] fs = aClass.getFields();
		for (Field field : fs) {
			Object fieldValue = null;
			field.setAccessible(true);
			Class fieldType = field.getType();

			String fieldTypeName = fieldType.getSimpleName();
			String methodName = "get" + fieldTypeName.substring(0, 1).toUpperCase() + fieldTypeName.substring(1).toLowerCase();
			try {
				// Looked up by name with a single String parameter; the result is assigned
				// straight to the field, so its type must fit the field's type.
				Method method = storage.getClass().getDeclaredMethod(methodName, String.class);
				fieldValue = method.invoke(storage, aClass.getSimpleName() + ":" + field.getName());
				field.set(object, fieldValue);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Log.e("ReflectionUtil", e.getMessage() + " " + methodName + " " + aClass.getSimpleName() + ":" + methodName + " " + field.getName());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return object;
	}

	public boolean setFieldValueOfObject(Object object, Class objectClass, String fieldName, Object value) {
		boolean ret = false;
		try {
			// getField finds public fields only, including inherited ones; a missing field, a
			// refused access or a value of the wrong type makes the method return false.
			Field field = objectClass.getField(fieldName);
			field.setAccessible(true);
			field.set(object, value);
			ret = true;
		} catch (NoSuchFieldException e) {
			ret = false;
		} catch (IllegalAccessException e) {
			ret = false;
		} catch (IllegalArgumentException e) {
			ret = false;
		}
		return ret;
	}

}
