/*
 * Static registry that maps an exact class to its deserializer and starts with Message; get
 * returns null for an unregistered class.
 */
package org.quavilia.taxi42.common.serialization.stick;

import java.util.HashMap;
import java.util.Map;

import org.quavilia.taxi42.common.Message;

public class StickDeserializers {
	private final static Map<Class<?>, StickDeserializer> deserializers = new HashMap<>();
	static {
		deserializers.put(Message.class, new MessageDeserializerStick());
	}

	public static <T> StickDeserializer<T> get(Class<T> clazz) {
		return deserializers.get(clazz);
	}
	
	/**
	 * Null arguments are ignored, and a later registration replaces an earlier one.
	 */
	public static <T> void register(Class<T> clazz, StickDeserializer<T> deserializer) {
		if ((clazz == null) || (deserializer == null)) {
			return;
		}
		deserializers.put(clazz, deserializer);
	}
}
