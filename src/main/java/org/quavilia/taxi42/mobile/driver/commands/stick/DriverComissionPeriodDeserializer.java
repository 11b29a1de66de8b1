/*
 * Reads a commission period from a message and passes every field to the DriverComissionPeriod
 * constructor in one call. Missing or empty numbers default to 0, and missing dates default to
 * null. "start-dt" and "end-dt" are parsed with the server date-time formatter from Formatters,
 * and a value that fails to parse also leaves null. Malformed numbers are not caught and throw
 * NumberFormatException. A null message gives null.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import java.util.Date;

import org.quavilia.taxi42.common.DriverComissionPeriod;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.util.Formatters;

public class DriverComissionPeriodDeserializer extends BaseDeserializer<DriverComissionPeriod> {
	
	@Override
	public DriverComissionPeriod fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		
		String idString = om.getProperty("id");
		// Example: an absent or empty "id" gives 0, "17" gives 17, and "x" throws.
		int id = idString == null || idString.isEmpty() ? 0 : Integer.parseInt(idString);
		
		String serviceIdString = om.getProperty("sid");
		int serviceId = serviceIdString == null || serviceIdString.isEmpty() ? 0 : Integer.parseInt(serviceIdString);
		
		Date startDate = null;
		String startDateString = om.getProperty("start-dt");
		if (startDateString != null && !startDateString.isEmpty()) {
			// The parse exception is swallowed so that one bad date does not reject the whole
			// period; the field stays null.
			try {
				startDate = Formatters.DATETIME_SERVER_YYYY_MM_DD_HH_MM_T.get().parse(startDateString);
			} catch (Exception ex) {
				// incorrect format of date
			}
		}
		
		Date endDate = null;
		String endDateString = om.getProperty("end-dt");
		if (endDateString != null && !endDateString.isEmpty()) {
			try {
				endDate = Formatters.DATETIME_SERVER_YYYY_MM_DD_HH_MM_T.get().parse(endDateString);
			} catch (Exception ex) {
				// incorrect format of date
			}
		}
		
		int hoursCount = 0;
		String hoursCountString = om.getProperty("hcnt");
		if (hoursCountString != null && !hoursCountString.isEmpty()) {
			hoursCount = Integer.parseInt(hoursCountString);
		}
		
		double commission = 0.0;
		String comissionString = om.getProperty("cms");
		if (comissionString != null && !comissionString.isEmpty()) {
			commission = Double.parseDouble(comissionString);
		}
		
		int price = 0;
		String priceString = om.getProperty("pr");
		if (priceString != null && !priceString.isEmpty()) {
			price = Integer.parseInt(priceString);
		}
		
		// "name" is passed through as read, so it may be null.
		DriverComissionPeriod dcp = new DriverComissionPeriod(id, serviceId,
															  om.getProperty("name"),
															  startDate,
															  endDate,
															  hoursCount,
															  commission,
															  price);
		return dcp;
	}

}
