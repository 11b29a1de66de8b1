/*
 * Response carrying a flag for closing the application along with the driver-off, which is false
 * unless set.
 */
package org.quavilia.taxi42.mobile.driver.commands;

public class DriverOffResponse extends Response {

	protected boolean withAppClose = false;

	public boolean isWithAppClose() {
		return withAppClose;
	}

	public void setWithAppClose(boolean withAppClose) {
		this.withAppClose = withAppClose;
	}

}
