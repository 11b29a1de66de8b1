/*
 * Builds an AcquiringBinding from the "uid", "mp" and "ed" message properties. Each property is
 * set only when it is present and non-empty, so absent ones keep the object's defaults. A null
 * message gives null.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import org.quavilia.taxi42.common.AcquiringBinding;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;

public class AcquiringBindingDeserializer extends BaseDeserializer<AcquiringBinding> {
	
	@Override public AcquiringBinding fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		AcquiringBinding binding = new AcquiringBinding();
		String value = om.getProperty("uid");
		// Empty strings are treated like missing properties, so the setter is not called for them.
		if (value != null && !value.isEmpty()) {
			binding.setBindingId(value);
		}
		value = om.getProperty("mp");
		if (value != null && !value.isEmpty()) {
			binding.setMaskedPan(value);
		}
		value = om.getProperty("ed");
		if (value != null && !value.isEmpty()) {
			binding.setExpiryDate(value);
		}
		return binding;
	}
}
