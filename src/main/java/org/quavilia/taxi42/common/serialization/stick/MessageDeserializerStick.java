package org.quavilia.taxi42.common.serialization.stick;

import org.quavilia.taxi42.common.Message;

/**
 * The parsed message is the result itself.
 */
public class MessageDeserializerStick extends BaseDeserializer<Message> {

	@Override
	public Message fromMessage(Message message) {
		return message;
	}
}
