/*
 * Builds a Notification from the "id", "from", "m", "dt" and "rd" properties, passing null for the
 * other object arguments and 0 for ttl.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import java.util.Date;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.Notification;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.util.Formatters;

public class NotificationDeserializer extends BaseDeserializer<Notification> {

	@Override public Notification fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		
		int id = 0;
		String idString = om.getProperty("id");
		if (idString != null && !idString.isEmpty()) {
			id = Integer.parseInt(idString);
		}
		
		Date date = null;
		String dateString = om.getProperty("dt");
		if (dateString != null && !dateString.isEmpty()) {
			try {
				// A date that fails the client day-month-year format falls back to the current
				// time, whereas an absent or empty "dt" leaves the date null.
				date = Formatters.DATETIME_CLIENT_DD_MM_YYYY_HH_MM.get().parse(om.getProperty("dt"));
			} catch (Exception ex) {
				date = new Date();
			}
		}
		
		Date readDate = null;
		// No read time is carried in the message; "rd" equal to "1" marks the notification read by
		// stamping the current time.
		if (om.getProperty("rd") != null && "1".equals(om.getProperty("rd"))) {
			readDate = new Date();
		}
		
		int ttl = 0;
		
		return new Notification(id, om.getProperty("from"), null, om.getProperty("m"), date, readDate, null, null, ttl);
	}
	
}
