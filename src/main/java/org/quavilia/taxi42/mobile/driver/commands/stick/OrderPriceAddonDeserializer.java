/*
 * Creates an OrderPriceAddon from "id", "name" and an editable flag. The id is 0 when missing or
 * empty, and the flag is true only for "1". The last two constructor flags are always passed as
 * false.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;

public class OrderPriceAddonDeserializer extends BaseDeserializer<OrderPriceAddon> {

	@Override
	public OrderPriceAddon fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		String idString = om.getProperty("id");
		int id = idString == null || idString.isEmpty() ? 0 : Integer.parseInt(idString);
		return new OrderPriceAddon(id, om.getProperty("name"), "1".equals(om.getProperty("editable")), false, false);
	}

}
