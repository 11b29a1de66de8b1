package org.quavilia.taxi42.common.serialization.stick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.quavilia.taxi42.common.Message;

public class StickProtocolTest {

	private final MessageSerializerStick serializer = new MessageSerializerStick();
	private final MessageDeserializerStick deserializer = new MessageDeserializerStick();

	private static Message message(String... keyValues) {
		Message m = new Message();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	@Test
	public void flatMessageKeepsOrderAndSplitsNameAtFirstEquals() {
		String wire = serializer.serialize(message("st", "2", "m", "a=b", "t", "15"));
		assertEquals("st=2|m=a=b|t=15", wire);

		Message back = deserializer.deserialize(" st=2 | m=a=b |junk|t=15");
		assertEquals(Arrays.asList("st", "m", "t"), Arrays.asList(back.getProperties().keySet().toArray()));
		assertEquals("a=b", back.getProperty("m"));
		assertFalse(back.hasProperty("junk"));
		assertNull(deserializer.deserialize(""));
	}

	@Test
	public void separatorsInValuesAreEscapedAndStayInOneValue() {
		String wire = serializer.serialize(message("r", "a|b#c[d]e\u0000", "x", "[1]"));
		assertEquals("r=a&stck;b&gtr;c&sqbopn;d&sqbcls;e|x=&sqbopn;1&sqbcls;", wire);

		// Replies are read as they are: escapes stay in the value (see the protocol notes).
		Message back = deserializer.deserialize(wire);
		assertEquals(2, back.getProperties().size());
		assertEquals("a&stck;b&gtr;c&sqbopn;d&sqbcls;e", back.getProperty("r"));
		assertEquals("&sqbopn;1&sqbcls;", back.getProperty("x"));
		assertTrue(back.getMessages().isEmpty());
	}

	@Test
	public void collectionRoundTripKeepsItemOrderAndKeys() {
		List<Message> items = Arrays.asList(message("id", "5", "name", "x#y"), message("id", "7", "name", "a=b"));
		String wire = serializer.serializeIterable(items);
		assertEquals("0=id$5#name$x&gtr;y|1=id$7#name$a=b", wire);

		List<Message> back = deserializer.deserializeList(wire);
		assertEquals(2, back.size());
		assertEquals("5", back.get(0).getProperty("id"));
		assertEquals("x&gtr;y", back.get(0).getProperty("name"));
		assertEquals("a=b", back.get(1).getProperty("name"));

		Map<Integer, Message> byKey = deserializer.deserializeCollection("12=id$1|3=id$2");
		assertEquals(Arrays.asList(12, 3), Arrays.asList(byKey.keySet().toArray()));
		assertEquals("2", byKey.get(3).getProperty("id"));
	}

	@Test
	public void malformedCollectionItemsThrowAndEmptyGivesNull() {
		assertThrows(IllegalArgumentException.class, () -> deserializer.deserializeList("0=id$1|-"));
		assertThrows(NumberFormatException.class, () -> deserializer.deserializeList("st=2|m=x"));
		assertNull(deserializer.deserializeList(""));
		assertNull(deserializer.deserializeList(null));
	}

	@Test
	public void subListRoundTrip() {
		Map<Integer, Message> sub = new LinkedHashMap<>();
		sub.put(0, message("x", "1", "y", "a|b"));
		sub.put(1, message("x", "3"));
		Message m = message("a", "1");
		m.setMessages("sub", sub);
		m.setProperty("b", "2");

		String wire = serializer.serialize(m);
		assertEquals("a=1|b=2|sub=[0=x$1#y$a&stck;b|1=x$3]", wire);

		Message back = deserializer.deserialize(wire + "|c=3");
		assertEquals("1", back.getProperty("a"));
		assertEquals("3", back.getProperty("c"));
		Map<Integer, Message> subBack = back.getMessages("sub");
		assertEquals(2, subBack.size());
		assertEquals("a&stck;b", subBack.get(0).getProperty("y"));
		assertEquals("3", subBack.get(1).getProperty("x"));

		// A sub-list inside a collection item, and the empty sub-list, which reads as absent.
		Map<Integer, Message> items = deserializer.deserializeCollection("0=n$1#s$[0=k$a#v$b|1=k$c]#z$9|1=n$2#s$[]");
		assertEquals("9", items.get(0).getProperty("z"));
		assertEquals("c", items.get(0).getMessages("s").get(1).getProperty("k"));
		assertNull(items.get(1).getMessages("s"));
		assertFalse(items.get(1).hasProperty("s"));
	}

	@Test
	public void defaultMapsAndLists() {
		Map<Integer, Object> map = new LinkedHashMap<>();
		map.put(22, "ER");
		map.put(14, 2.5d);
		map.put(3, 3.0d);
		map.put(5, null);
		assertEquals("22=ER|14=2.5|3=3", BaseSerializer.serializeMapDefault(map));
		assertEquals("0=a|2=c", BaseSerializer.serializeListDefault(Arrays.asList("a", null, "c")));

		Map<Integer, String> back = BaseDeserializer.deserializeMapDefault("22=ER|14=JK");
		assertEquals(Arrays.asList(22, 14), Arrays.asList(back.keySet().toArray()));
		assertEquals("JK", back.get(14));
		assertEquals(Integer.valueOf(-3), BaseDeserializer.deserializeMapDefault("1=-3", Integer::valueOf).get(1));
		assertNull(BaseDeserializer.deserializeMapDefault("-"));
		assertThrows(NumberFormatException.class, () -> BaseDeserializer.deserializeMapDefault("st=2"));
	}

	@Test
	public void numbersUseADotAndBadTextGivesNull() {
		assertEquals(1.25d, BaseStickProtocol.asNumber("1.25").doubleValue(), 0);
		assertEquals(350L, BaseStickProtocol.asNumber("350").longValue());
		assertNull(BaseStickProtocol.asNumber("abc"));
	}

	static class Point {
	}

	static class PointSerializer extends BaseSerializer<Point> {
		private final String tag;

		PointSerializer(String tag) {
			this.tag = tag;
		}

		@Override
		public void toMessage(Point obj, Message message) {
			message.setProperty("p", tag);
		}
	}

	@Test
	public void registriesPickByExactClass() {
		assertThrows(IllegalStateException.class, () -> StickSerializers.serialize(new Point()));
		StickSerializers.register(Point.class, new PointSerializer("first"));
		StickSerializers.register(Point.class, new PointSerializer("second"));
		assertEquals("p=first", StickSerializers.serialize(new Point()));
		assertEquals("0=p$first|1=p$first", StickSerializers.serialize(Arrays.asList(new Point(), new Point())));
		assertThrows(IllegalStateException.class, () -> StickSerializers.reRegister(Point.class, Message.class));

		// A class with no serializer falls back to the plain index=value form.
		assertEquals("0=a|1=b", StickSerializers.serialize(Arrays.asList("a", "b")));
		assertNull(StickSerializers.serialize(Arrays.<String>asList()));

		Message m = message("c", "rpass");
		assertEquals("c=rpass", StickSerializers.serialize(m));
	}
}
