/*
 * Builds PriorityBuyParams from four properties: "priority" and "priority_starts" pass through as
 * strings, and the day count and price are parsed as integers.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.PriorityBuyParams;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;

public class PriorityBuyParamsDeserializer extends BaseDeserializer<PriorityBuyParams> {
	
	@Override public PriorityBuyParams fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		String priority = om.getProperty("priority");
		String priority_starts = om.getProperty("priority_starts");
		int priority_buy_days = 0;

		// parseInt throws on a null or non-numeric value and the exception is swallowed, so a
		// missing "priority_buy_days" gives 0; the price below is handled the same way.
		try {
			priority_buy_days = Integer.parseInt(om.getProperty("priority_buy_days"));
		} catch(Exception e) {}
		
		int priority_buy_price = 0;
		try {
			priority_buy_price = Integer.parseInt(om.getProperty("priority_buy_price"));
		} catch(Exception e) {}
		
		return new PriorityBuyParams(priority_buy_days, priority_buy_price, priority, priority_starts);
	}
}
