/*
 * Builds the text form of T by first turning it into a Message through the subclass's toMessage,
 * then writing its properties followed by its named sub-message collections. Top-level pairs use =
 * and |. Collection entries are index=item joined by |, each item written with $ and #, and
 * wrapped in [ ] when nested under a name, which matches what BaseDeserializer splits on. Property
 * values pass through escapeString.
 */
package org.quavilia.taxi42.common.serialization.stick;

import java.util.LinkedHashMap;
import java.util.Map;

import org.quavilia.taxi42.common.Message;

public abstract class BaseSerializer<T> extends BaseStickProtocol implements StickSerializer<T> {
	/**
	 * Returns null when nothing gets written, meaning no property with a value and no
	 * sub-collection that produced text.
	 */
	private static String internalSerializeMessage(Message message, String paramNameValueSeparator,
			String paramSeparator) {
		if (message == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Map<String, String> props = message.getProperties();
		String value;
		if ((props != null) && !props.isEmpty()) {
			for (String param : props.keySet()) {
				value = props.get(param);
				if (value == null) {
					// unable to destinguish between null and absent
					// unsupported at this moment
					continue;
				}
				if (sb.length() > 0) {
					sb.append(paramSeparator);
				}
				sb.append(param).append(paramNameValueSeparator).append(escapeString(value));
			}
		}
		Map<String, Map<Integer, Message>> messages = message.getMessages();
		if ((messages != null) && !messages.isEmpty()) {
			for (String param : messages.keySet()) {
				Map<Integer, Message> subMessages = messages.get(param);
				if ((subMessages == null) || subMessages.isEmpty()) {
					continue;
				}
				String val = serializeMessagesCollection(subMessages);
				if ((val != null) && !val.isEmpty()) {
					if (sb.length() > 0) {
						sb.append(paramSeparator);
					}
					// The brackets let isSubList recognise the value on read, and the split
					// patterns then skip the | separators inside them.
					sb.append(param).append(paramNameValueSeparator).append(PARAM_ARRAY_OPEN_CHAR)
							.append(val).append(PARAM_ARRAY_CLOSE_CHAR);
				}
			}
		}
		if (sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}
	
	private static String serializeMessage(Message message) {
		if (message == null) {
			return null;
		}
		return internalSerializeMessage(message, PARAM_NAME_VALUE_SEPARATOR, PARAM_SEPARATOR);
	};
	
	/**
	 * Writes index=item pairs joined by | in the map's iteration order, encoding each item with $
	 * and #. Null items are skipped, and an empty map gives "". For example, {0: x=2,y=3, 1: z=4}
	 * gives "0=x$2#y$3|1=z$4".
	 */
	private static String serializeMessagesCollection(Map<Integer, Message> messages) {
		if (messages == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			for (Integer i : messages.keySet()) {
				Message message = messages.get(i);
				if (message == null) {
					continue;
				}
				String val = internalSerializeMessage(message, COLLECTION_PARAM_NAME_VALUE_SEPARATOR,
						COLLECTION_PARAM_SEPARATOR);
				if (sb.length() > 0) {
					sb.append(PARAM_SEPARATOR);
				}
				sb.append(i).append(PARAM_NAME_VALUE_SEPARATOR).append(val);
			}
			return sb.toString();
		}
	}

	public abstract void toMessage(T obj, Message message);

	/**
	 * Serializes map in following format:<br>
	 * INTEGER=<value>|INTEGER=<value> for example: 22=ER|14=JK
	 */
	public static String serializeMapDefault(Map<Integer, ?> map) {
		if (map == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Integer key : map.keySet()) {
			Object value = map.get(key);
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(PARAM_SEPARATOR);
			}
			sb.append(key).append(PARAM_NAME_VALUE_SEPARATOR).append(toString(value));
		}
		return sb.toString();
	}

	/**
	 * Keys are positions counted from 0. A null item still uses up its index but is skipped by
	 * serializeMapDefault, so ["a", null, "c"] gives "0=a|2=c".
	 */
	public static String serializeListDefault(Iterable<?> list) {
		if (list == null) {
			return null;
		}
		Map<Integer, Object> map = new LinkedHashMap<>();
		int i = 0;
		for (Object item : list) {
			map.put(i, toString(item));
			i++;
		}
		return serializeMapDefault(map);
	}
	
	/**
	 * Returns null when the converted message has nothing to write.
	 */
	@Override
	public String serialize(T obj) {
		Message message = toMessage(obj);
		if(message == null) {
			return null;
		}
		return serializeMessage(message);
	};
	
	@Override
	public String serializeMap(Map<Integer, T> map) {
		if ((map == null) || (map.isEmpty())) {
			return null;
		}
		Map<Integer, Message> messages = new LinkedHashMap<>();
		for (Integer i : map.keySet()) {
			messages.put(i, toMessage(map.get(i)));
		}
		return serializeMessagesCollection(messages);
	}

	/**
	 * Uses positions counted from 0 as indices, as serializeListDefault does.
	 */
	@Override
	public String serializeIterable(Iterable<T> list) {
		Map<Integer, Message> messages = new LinkedHashMap<>();
		int i = 0;
		for (T value : list) {
			messages.put(i, toMessage(value));
			i++;
		}
		return serializeMessagesCollection(messages);
	};

	/**
	 * A value that is already a Message is returned as it is, not copied into a new one. Anything
	 * else is filled into a fresh Message by the two-argument toMessage.
	 */
	public Message toMessage(T obj) {
		if(obj instanceof Message) {
			return (Message)obj;
		}
		Message res = new Message();
		toMessage(obj, res);
		return res;
	}

	protected String serializeSubMap(Map<Integer, T> map) {
		if ((map == null) || (map.isEmpty())) {
			return null;
		}
		return PARAM_ARRAY_OPEN_CHAR + serializeMap(map) + PARAM_ARRAY_CLOSE_CHAR;
	}

	
	/**
	 * The emptiness check takes its own iterator before serializeIterable walks the list again, so
	 * the Iterable must allow being iterated twice.
	 */
	protected String serializeSubIterable(Iterable<T> list) {
		if ((list == null) || ((!list.iterator().hasNext()))) {
			return null;
		}
		return PARAM_ARRAY_OPEN_CHAR + serializeIterable(list) + PARAM_ARRAY_CLOSE_CHAR;
	}
	
}
