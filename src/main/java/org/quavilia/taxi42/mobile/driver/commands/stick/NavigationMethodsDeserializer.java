package org.quavilia.taxi42.mobile.driver.commands.stick;

import org.quavilia.taxi42.common.AndroidNavigationMethod;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;

public class NavigationMethodsDeserializer extends BaseDeserializer<AndroidNavigationMethod> {

	@Override
	public AndroidNavigationMethod fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		
		// All four properties are passed through as read, so any missing key reaches the
		// constructor as null.
		return new AndroidNavigationMethod(om.getProperty("name"), om.getProperty("pkg-name"), om.getProperty("uri-pattern"), om.getProperty("alt-uri"));
	}
}
