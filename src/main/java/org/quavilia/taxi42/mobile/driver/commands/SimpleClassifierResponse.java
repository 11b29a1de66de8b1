package org.quavilia.taxi42.mobile.driver.commands;

import java.util.Map;

/**
 * An id-to-text map, such as the car count per place.
 */
public class SimpleClassifierResponse extends Response {
	protected Map<Integer, String> classifier;

	public Map<Integer, String> getClassifier() {
		return classifier;
	}
}
