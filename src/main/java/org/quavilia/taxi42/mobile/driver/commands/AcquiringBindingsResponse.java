/*
 * Extends the common Response with one payload, the list of card bindings, which the getter hands
 * back as stored, without copying.
 */
package org.quavilia.taxi42.mobile.driver.commands;

import java.util.List;

import org.quavilia.taxi42.common.AcquiringBinding;

/**
 * The driver's saved payment cards.
 */
public class AcquiringBindingsResponse extends Response {
	protected List<AcquiringBinding> acquiringBindings;

	public List<AcquiringBinding> getAcquiringBindings() {
		return acquiringBindings;
	}
}
