/*
 * Serializer for Message itself: the two-argument toMessage copies every property and every named
 * sub-message collection of the source onto the target.
 */
package org.quavilia.taxi42.common.serialization.stick;

import org.quavilia.taxi42.common.Message;

public class MessageSerializerStick extends BaseSerializer<Message> {

	@Override
	public void toMessage(Message obj, Message message) {
		for (String prop : obj.getProperties().keySet()) {
			message.setProperty(prop, obj.getProperty(prop));
		}
		for (String param : obj.getMessages().keySet()) {
			message.setMessages(param, obj.getMessages(param));
		}
	}

}
