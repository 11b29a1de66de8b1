/*
 * Writes one object, an integer-keyed map or any iterable of them as a string.
 */
package org.quavilia.taxi42.common.serialization.stick;

import java.util.Map;

public interface StickSerializer<T> {

	String serialize(T obj);

	String serializeMap(Map<Integer, T> map);

	String serializeIterable(Iterable<T> list);
}
