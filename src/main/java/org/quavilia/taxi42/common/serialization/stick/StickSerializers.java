/*
 * Static registry from exact runtime class to serializer, starting with Message, with entry points
 * that look up a serializer and hand the work to it. Registration keeps the first serializer given
 * for a class, so reRegister can only fill in classes that have none. The map and list forms pick
 * the serializer from the class of their first element and fall back to the default key=value
 * helpers when none is registered.
 */
package org.quavilia.taxi42.common.serialization.stick;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.Message;

public class StickSerializers {
	private final static Map<Class<?>, StickSerializer<?>> serializers = new HashMap<>();
	static {
		serializers.put(Message.class, new MessageSerializerStick());
	}

	public static void register(Class<?> clazz, StickSerializer<?> serializer) {
		if ((clazz == null) || (serializer == null)) {
			return;
		}
		if (!serializers.containsKey(clazz)) {
			serializers.put(clazz, serializer);
		}
	}

	/**
	 * Makes newClass share the serializer of existingClass. Throws if newClass already has a
	 * serializer or existingClass has none.
	 */
	public static void reRegister(Class<?> newClass, Class<?> existingClass) {
		StickSerializer<?> newClassSerializer = serializers.get(newClass);
		if (newClassSerializer != null) {
			throw new IllegalStateException(
					String.format("New class serializer already registered for class: %s. No re-register possible", newClass.getName()));
		}
		StickSerializer<?> existingSerializer = serializers.get(existingClass);
		if (existingSerializer == null) {
			throw new IllegalStateException(
					String.format("No existing serializer for class %s found. Re-register not possible", existingClass.getName()));
		}
		register(newClass, existingSerializer);
	}

	@SuppressWarnings("unchecked")
	public static <T> String serialize(T item) {
		// The lookup uses getClass(), so a subclass of a registered class is not found, and the
		// call throws.
		StickSerializer<T> serializer = (StickSerializer<T>) serializers.get(item.getClass());
		if (serializer == null) {
			throw new IllegalStateException(String.format("Unable to find serializer for class %s", item.getClass()));
		}
		return serializer.serialize(item);
	}

	@SuppressWarnings("unchecked")
	public static <T> String serialize(Map<Integer, T> item) {
		if ((item == null) || (item.isEmpty())) {
			return null;
		}
		// Only the first value in iteration order picks the serializer, which is then used for
		// every value.
		StickSerializer<T> serializer = (StickSerializer<T>) serializers.get(item.values().iterator().next().getClass());
		if (serializer == null) {
			return BaseSerializer.serializeMapDefault(item);
		}
		return serializer.serializeMap(item);
	}

	@SuppressWarnings("unchecked")
	public static <T> String serialize(List<T> item) {
		if ((item == null) || (item.isEmpty())) {
			return null;
		}
		// Picks the serializer from the element at index 0 in the same way.
		StickSerializer<T> serializer = (StickSerializer<T>) serializers.get(item.get(0).getClass());
		if (serializer == null) {
			return BaseSerializer.serializeListDefault(item);
		}
		return serializer.serializeIterable(item);
	}

}
