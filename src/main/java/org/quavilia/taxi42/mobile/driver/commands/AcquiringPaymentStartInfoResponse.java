/*
 * Extends the common Response with one payload, the start info of a card payment, which its getter
 * returns exactly as stored.
 */
package org.quavilia.taxi42.mobile.driver.commands;

import org.quavilia.taxi42.common.AcquiringPaymentStartInfo;

/**
 * Where to open the started card payment.
 */
public class AcquiringPaymentStartInfoResponse extends Response {
	protected AcquiringPaymentStartInfo acquiringPaymentStartInfo;

	public AcquiringPaymentStartInfo getAcquiringPaymentStartInfo() {
		return acquiringPaymentStartInfo;
	}
}
