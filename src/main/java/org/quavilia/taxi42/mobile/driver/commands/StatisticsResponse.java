package org.quavilia.taxi42.mobile.driver.commands;

/**
 * The statistics rows as the server sent them, one "[ops#]Header:Text" item each.
 */
public class StatisticsResponse extends Response {
	protected String[] items;

	public String[] getItems() {
		return items;
	}
}
