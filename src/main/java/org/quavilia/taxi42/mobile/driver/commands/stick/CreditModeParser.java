/*
 * Maps the code "1" to WITHOUT_TRIP_CONTROL and "2" to WITH_TRIP_CONTROL, and returns null for any
 * other value, including null, because equals is called on the literal.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import org.quavilia.taxi42.common.CREDIT_MODE;

public class CreditModeParser {
	private String creditModeString;
	
	public CreditModeParser(final String creditModeString) {
		this.creditModeString = creditModeString;
	}

	public CREDIT_MODE getValue() {
		if ("1".equals(creditModeString)) {
			return CREDIT_MODE.WITHOUT_TRIP_CONTROL;
		} else if ("2".equals(creditModeString)) {
			return CREDIT_MODE.WITH_TRIP_CONTROL;
		}
		return null;
	}
}
