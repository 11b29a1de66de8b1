/*
 * Turns the text format back into Message objects and then into T through the subclass's
 * fromMessage. Top-level text holds name=value pairs split on |. A value wrapped in [ ] is a
 * collection of index=item entries split on |, and each item is a message that uses # between
 * pairs and $ between name and value. The split patterns ignore any separator followed by a ] with
 * no [ in between, so bracketed parts stay whole, and collections keep the order they appear in.
 */
package org.quavilia.taxi42.common.serialization.stick;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.quavilia.taxi42.common.Message;

public abstract class BaseDeserializer<T> extends BaseStickProtocol implements StickDeserializer<T> {
	/**
	 * Each piece is trimmed and split at the first name separator only, so a value may contain
	 * that character, and pieces without one are dropped. With | and =, "a=1|b=[0=x$2#y$3]" gives
	 * property a=1 and sub-messages b whose entry 0 holds x=2 and y=3.
	 */
	public static Message deserializeMessage(String source, String paramNameRegEx, String paramSeparatorRegEx) {
		if (source == null) {
			return null;
		}
		String[] params = source.split(paramSeparatorRegEx);
		// Empty text still splits into one empty piece, so only text made solely of separators,
		// such as "||", gets here.
		if (params.length == 0) {
			return null;
		}
		Message res = new Message();
		for (String param : params) {
			param = param.trim();
			if (!param.isEmpty()) {
				String[] nameAndValue = param.split(paramNameRegEx, 2);
				if (nameAndValue.length == 2) {
					if (isSubList(nameAndValue[1])) {
						res.setMessages(nameAndValue[0], deserializeSubCollection(nameAndValue[1]));
					} else {
						res.setProperty(nameAndValue[0], nameAndValue[1]);
					}
				}
			}
		}
		return res;
	}

	/**
	 * An item without = throws IllegalArgumentException, and a key that is not an int throws
	 * NumberFormatException. A later duplicate key overwrites the earlier entry.
	 */
	protected static Map<Integer, Message> deserializeMessagesCollection(String source) {
		if ((source == null) || (source.isEmpty())) {
			return null;
		} else {
			Map<Integer, Message> res = new LinkedHashMap<>();
			String[] items = source.split(PARAM_SEPARATOR_REGEX);
			for (String item : items) {
				int i = item.indexOf(PARAM_NAME_VALUE_SEPARATOR);
				if (i == -1) {
					throw new IllegalArgumentException(
							String.format("Unable to parse message in messages collection (%s)", item));
				} else {
					// A trailing = gives an empty value, which parses into an empty Message, not
					// null.
					String[] keyValuePair = new String[] { item.substring(0, i),
							(i == item.length() - 1) ? "" : item.substring(i + 1) };
					res.put(Integer.parseInt(keyValuePair[0]), deserializeMessage(keyValuePair[1],
							COLLECTION_PARAM_NAME_VALUE_SEPARATOR_REGEX, COLLECTION_PARAM_SEPARATOR_REGEX));
				}
			}
			if (res.isEmpty()) {
				return null;
			} else {
				return res;
			}
		}
	}

	@Override
	public T deserialize(String source) {
		if ((source == null) || (source.isEmpty())) {
			return null;
		}
		return fromMessage(deserializeMessage(source, PARAM_NAME_VALUE_SEPARATOR_REGEX, PARAM_SEPARATOR_REGEX));
	}

	@Override
	public Map<Integer, T> deserializeCollection(String source) {
		Map<Integer, Message> messages = deserializeMessagesCollection(source);
		if ((messages == null) || (messages.isEmpty())) {
			return null;
		}
		Map<Integer, T> res = new LinkedHashMap<>();
		for (Integer i : messages.keySet()) {
			res.put(i, fromMessage(messages.get(i)));
		}
		return res;
	}

	public abstract T fromMessage(Message message);

	/**
	 * Values are split on every =, so only entries with exactly one = and a non-empty value are
	 * kept: "3=a" stays, while "3=a=b" and "3=" are skipped.
	 */
	public static Map<Integer, String> deserializeMapDefault(String source) {
		if (source == null || source.isEmpty()) {
			return null;
		}
		Map<Integer, String> res = new LinkedHashMap<>();
		String[] items = source.split(BaseStickProtocol.PARAM_SEPARATOR_REGEX);
		for (String item : items) {
			String[] kvPairs = item.split(PARAM_NAME_VALUE_SEPARATOR_REGEX);
			if (kvPairs.length == 2) {
				res.put(Integer.parseInt(kvPairs[0]), kvPairs[1]);
			}
		}
		if (res.isEmpty()) {
			return null;
		} else {
			return res;
		}
	}

	/**
	 * Parses the same way as the one-argument form, then applies converter to each kept value
	 * string.
	 */
	public static <T> Map<Integer, T> deserializeMapDefault(String source, final Function<String, T> converter) {
		if (source == null || source.isEmpty()) {
			return null;
		}
		Map<Integer, T> res = new LinkedHashMap<>();
		String[] items = source.split(BaseStickProtocol.PARAM_SEPARATOR_REGEX);
		for (String item : items) {
			String[] kvPairs = item.split(PARAM_NAME_VALUE_SEPARATOR_REGEX);
			if (kvPairs.length == 2) {
				res.put(Integer.parseInt(kvPairs[0]), converter.apply(kvPairs[1]));
			}
		}
		if (res.isEmpty()) {
			return null;
		} else {
			return res;
		}
	}

	/**
	 * "[]" gives null; otherwise the outer brackets are stripped and the inside is read as a
	 * collection.
	 */
	protected static Map<Integer, Message> deserializeSubCollection(String source) {
		if (!isSubList(source)) {
			throw new IllegalArgumentException(String.format("Source is not sub list (%s)", source));
		}
		if (source.length() == 2) {
			return null;
		}
		return deserializeMessagesCollection(source.substring(1, source.length() - 1));
	}
	
	/**
	 * Keeps the values in text order and drops their indices.
	 */
	protected List<Message> deserializeSubList(String source) {
		Map<Integer, Message> map = deserializeSubCollection(source);
		if (map == null) {
			return null;
		} else {
			return new ArrayList<Message>(map.values());
		}
	}

	@Override
	public List<T> deserializeList(String source) {
		Map<Integer, T> map = deserializeCollection(source);
		if (map == null) {
			return null;
		} else {
			return new ArrayList<>(map.values());
		}
	}
}
