package org.quavilia.taxi42.mobile.driver.commands;

import java.util.List;

import org.quavilia.taxi42.common.DistributedCall;

/**
 * A list of orders on offer; null when the reply was a driver state instead.
 */
public class DistributedOrdersListReponse extends Response {
	protected List<DistributedCall> orders;

	public List<DistributedCall> getOrders() {
		return orders;
	}
}
