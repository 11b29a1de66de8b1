package org.quavilia.taxi42.mobile.driver.commands;

import java.util.List;

import org.quavilia.taxi42.common.Notification;

/**
 * Announcements or sound notifications for the driver.
 */
public class NotificationsResponse extends Response {
	protected List<Notification> notifications;

	public List<Notification> getNotifications() {
		return notifications;
	}
}
