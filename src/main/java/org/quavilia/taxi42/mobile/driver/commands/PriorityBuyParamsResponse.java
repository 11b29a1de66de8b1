package org.quavilia.taxi42.mobile.driver.commands;

import org.quavilia.taxi42.common.PriorityBuyParams;

/**
 * What buying priority would give and cost.
 */
public class PriorityBuyParamsResponse extends Response {
	protected PriorityBuyParams priorityBuyParams;

	public PriorityBuyParams getPriorityBuyParams() {
		return priorityBuyParams;
	}
}
