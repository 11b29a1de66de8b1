/*
 * Builds a Direction from "dtwn", "dstr" and "dh" only when all three are non-null and non-empty.
 * If any one is missing, or the message is null, the result is null rather than a partial
 * Direction.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.mobile.driver.Direction;

public class DirectionDeserializer extends BaseDeserializer<Direction> {

	@Override
	public Direction fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		
		String town = om.getProperty("dtwn");
		String street = om.getProperty("dstr");
		String houseNumber = om.getProperty("dh");
		
		return town == null || town.isEmpty() ||
						   street == null || street.isEmpty() ||
				           houseNumber == null || houseNumber.isEmpty() ? null : new Direction(town, street, houseNumber);
	}

}
