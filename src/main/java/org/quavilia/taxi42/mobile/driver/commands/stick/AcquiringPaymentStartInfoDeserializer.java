/*
 * Turns a message into an AcquiringPaymentStartInfo, passing its properties through as raw strings
 * and parsing only "sum" as a number; a null message gives null.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import org.quavilia.taxi42.common.AcquiringPaymentStartInfo;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;

public class AcquiringPaymentStartInfoDeserializer extends BaseDeserializer<AcquiringPaymentStartInfo> {
	
	@Override public AcquiringPaymentStartInfo fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		
		String bindingId = om.getProperty("uid");
		double price  = 0;
		// A missing or non-numeric "sum" makes parseDouble throw; the exception is swallowed, so
		// price stays 0.
		try {
			price = Double.parseDouble(om.getProperty("sum"));
		} catch(Exception e) {}
		String redirectUrl = om.getProperty("rurl");
		String pareq = om.getProperty("pareq");
		String termUrl = om.getProperty("termurl");
		// md is filled from the same "uid" property as bindingId, so both receive the same value.
		String md = om.getProperty("uid");
		
		return new AcquiringPaymentStartInfo(bindingId, price, redirectUrl, pareq, termUrl, md);
	}
	
}
