/*
 * Reads one object, an integer-keyed map of them, or a list from a string.
 */
package org.quavilia.taxi42.common.serialization.stick;

import java.util.List;
import java.util.Map;

public interface StickDeserializer<T> {

	T deserialize(String source);

	Map<Integer, T> deserializeCollection(String source);

	List<T> deserializeList(String source);
}
