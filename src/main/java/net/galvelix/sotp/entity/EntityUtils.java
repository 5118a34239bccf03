/*
 * Builds a plain object from name/value pairs by reflection. A no-argument constructor is called,
 * even a private one; then set finds a writable field by name up the class chain, converts the
 * value to the field's type, and assigns it. Missing fields, static or final fields, numbers that
 * do not parse and types that cannot be converted are all skipped. The result then keeps the
 * constructor's defaults for anything it cannot fill, and only a missing constructor makes the
 * call fail.
 */
package net.galvelix.sotp.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Fills a new entity from a reply's Pv values (or from a map of strings): the field named like
 * the value, with '-' turned into '_', gets the value converted to the field's type.
 */
public class EntityUtils {

	/**
	 * Pvs come in the Response's order, the first arrival of each name; a name that matches no
	 * field is ignored.
	 */
	public static <T> T getObject(Response res, Class<T> clazz) {
		T obj = newInstance(clazz);
		for (PvParam pv : res.getPvs()) {
			set(obj, pv.getName(), pv.getValue());
		}
		return obj;
	}

	/**
	 * Two keys such as "a-b" and "a_b" reach the same field, and the one that comes later in the
	 * map's iteration wins.
	 */
	public static <T> T getObject(Map<String, String> map, Class<T> clazz) {
		T obj = newInstance(clazz);
		for (Map.Entry<String, String> e : map.entrySet()) {
			set(obj, e.getKey(), e.getValue());
		}
		return obj;
	}

	private static <T> T newInstance(Class<T> clazz) {
		try {
			java.lang.reflect.Constructor<T> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			// Wraps the checked reflection failure in an unchecked one; a class without a
			// no-argument constructor cannot be filled.
			throw new IllegalArgumentException("cannot create " + clazz.getName(), e);
		}
	}

	private static void set(Object obj, String name, Object value) {
		if (name == null) {
			return;
		}
		// Example: the Pv name "user-id" sets the field user_id.
		Field field = findField(obj.getClass(), name.replace('-', '_'));
		if (field == null) {
			return;
		}
		Object v;
		try {
			v = convert(value, field.getType());
		} catch (NumberFormatException e) {
			return; // e.g. "" for a number: leave the default
		}
		// Null comes back only for null input, and a primitive field cannot hold it, so that field
		// keeps its default.
		if (v == null && field.getType().isPrimitive()) {
			return;
		}
		try {
			field.setAccessible(true);
			field.set(obj, v);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			// a type the conversion does not cover: leave the field as it is
		}
	}

	private static Field findField(Class<?> c, String name) {
		// The nearest declaration wins, so a subclass field hides a superclass field of the same
		// name.
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				int m = f.getModifiers();
				// A static or final match ends the search with null; it does not go on to the
				// superclass.
				return Modifier.isStatic(m) || Modifier.isFinal(m) ? null : f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/**
	 * Bytes are decoded as UTF-8 first unless the target is byte[]. Example: "  42 " becomes the
	 * int 42 after trim, but "4.5" for an int throws NumberFormatException, which set catches.
	 */
	private static Object convert(Object value, Class<?> type) {
		if (value == null) {
			return null;
		}
		if (value instanceof byte[] && type != byte[].class) {
			value = new String((byte[]) value, StandardCharsets.UTF_8);
		}
		if (type == String.class) {
			return String.valueOf(value);
		}
		if (type == byte[].class) {
			return value instanceof byte[] ? value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean) {
				return value;
			}
			if (value instanceof Number) {
				return ((Number) value).intValue() != 0;
			}
			String s = value.toString().trim();
			// Accepts "1" or "true" in any letter case; anything else, such as "yes", gives false.
			return "1".equals(s) || Boolean.parseBoolean(s);
		}
		if (value instanceof Boolean) {
			// A Boolean bound for a numeric field becomes 1 or 0 before the number conversions
			// below.
			value = ((Boolean) value) ? 1 : 0;
		}
		if (type == int.class || type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
		}
		if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
		}
		if (type == float.class || type == Float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
		}
		if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
		}
		if (type == short.class || type == Short.class) {
			return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(value.toString().trim());
		}
		// Any other type gets the value unchanged. For example, a String sent to a char field is
		// rejected by Field.set, and set ignores that.
		return value;
	}
}
