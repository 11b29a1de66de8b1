/*
 * Fills a DistributedCall from a flat message, one property at a time. Each present, non-empty
 * value is parsed to the setter's type and set, while absent ones leave the object's defaults.
 * Numbers go through Integer.parseInt, Long.parseLong or Double.parseDouble without a try block,
 * so a malformed number throws NumberFormatException out of fromMessage. A null message gives
 * null.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;

public class DistributedCallDeserializer extends BaseDeserializer<DistributedCall> {
	
	@Override public DistributedCall fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		DistributedCall item = new DistributedCall();
		
		String value = om.getProperty("id");
		if (value != null && !value.isEmpty()) {
			item.setId(Integer.parseInt(value));
		}
		value = om.getProperty("addr");
		if (value != null && !value.isEmpty()) {
			item.setAddress(value);
		}
		value = om.getProperty("daddr");
		if (value != null && !value.isEmpty()) {
			item.setDestAddress(value);
		}
		value = om.getProperty("r");
		if (value != null && !value.isEmpty()) {
			item.setRemark(value);
		}
		value = om.getProperty("tax");
		if (value != null && !value.isEmpty()) {
			// Flags such as "tax" and "rush" are true only for the exact string "1"; any other
			// non-empty value, e.g. "0" or "true", sets false.
			item.setTax("1".equals(value));
		}
		value = om.getProperty("rush");
		if (value != null && !value.isEmpty()) {
			item.setIsRush("1".equals(value));
		}
		value = om.getProperty("t");
		if (value != null && !value.isEmpty()) {
			item.setWorkDt(Long.parseLong(value));
		}
		value = om.getProperty("cr");
		if (value != null && !value.isEmpty()) {
			item.setCreditMode(Integer.parseInt(value));
		}
		value = om.getProperty("plid");
		if (value != null && !value.isEmpty()) {
			item.setPlaceId(Integer.parseInt(value));
		}
		value = om.getProperty("distance");
		if (value != null && !value.isEmpty()) {
			// "distance" is parsed as a double, but "pr" below must be a whole number: a value
			// such as "12.5" in "pr" makes parseInt throw.
			item.setRouteDistance(Double.parseDouble(value));
		}
		value = om.getProperty("pr");
		if (value != null && !value.isEmpty()) {
			item.setPrice(Integer.parseInt(value));
		}
		value = om.getProperty("call-state");
		if (value != null && !value.isEmpty()) {
			item.setState(Integer.parseInt(value));
		}
		value = om.getProperty("bns");
		if (value != null && !value.isEmpty()) {
			item.setBonuses(Integer.parseInt(value));
		}
		value = om.getProperty("op");
		if (value != null && !value.isEmpty()) {
			item.setOverprice(Integer.parseInt(value));
		}
		value = om.getProperty("sop");
		if (value != null && !value.isEmpty()) {
			item.setServiceOverprice(Integer.parseInt(value));
		}
		value = om.getProperty("crg");
		if (value != null && !value.isEmpty()) {
			item.setCargo(value);
		}
		value = om.getProperty("ctid");
		if (value != null && !value.isEmpty()) {
			item.setCargoTypeId(Integer.parseInt(value));
		}
		value = om.getProperty("ctpid");
		if (value != null && !value.isEmpty()) {
			item.setCargoCarTypeId(Integer.parseInt(value));
		}
		
		// Coordinates are stored only when given, so a call without "lat" or "lon" keeps
		// DistributedCall's defaults for them.
		value = om.getProperty("lat");
		if (value != null && !value.isEmpty()) {
			item.setLat(Double.parseDouble(value));
		}
		value = om.getProperty("lon");
		if (value != null && !value.isEmpty()) {
			item.setLon(Double.parseDouble(value));
		}
		
		value = om.getProperty("dlat");
		if (value != null && !value.isEmpty()) {
			item.setDestLat(Double.parseDouble(value));
		}
		value = om.getProperty("dlon");
		if (value != null && !value.isEmpty()) {
			item.setDestLon(Double.parseDouble(value));
		}
		
		// Unlike the other properties, "ltng" is always set: a missing value gives false because
		// "1".equals(null) is false.
		value = om.getProperty("ltng");
		item.setLightning("1".equals(value));

		return item;
	}

}
