/*
 * Decodes a flat message into a DriverState. Scalar properties are read one by one and set only
 * when present and non-empty, each parsed to the setter's type; parse failures are not caught and
 * propagate as NumberFormatException. The same message is then handed to three nested
 * deserializers for taximeter parameters, range coefficients and the direction, so their
 * properties sit in the same flat message. A null message gives null.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import java.util.HashSet;
import java.util.Set;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.RangeCoefficientSetDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.TaximeterParamsDeserializer;
import org.quavilia.taxi42.mobile.driver.DriverState;

public class StateDeserializer extends BaseDeserializer<DriverState> {

	/**
	 * All calls share one instance of each nested deserializer; DirectionDeserializer holds no
	 * fields, so sharing it carries no per-call state.
	 */
	private static final TaximeterParamsDeserializer taximeterParamsDeserializer = new TaximeterParamsDeserializer();
	private static final RangeCoefficientSetDeserializer rangeCoefficientSetDeserializer = new RangeCoefficientSetDeserializer();
	private static final DirectionDeserializer directionDeserializer = new DirectionDeserializer();
	
	@Override public DriverState fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		DriverState st = new DriverState();
		
		String value = om.getProperty("st");
		if (value != null && !value.isEmpty()) {
			st.setState(Integer.parseInt(value));
		}
		value = om.getProperty("pln");
		if (value != null && !value.isEmpty()) {
			st.setPlaceNum(Integer.parseInt(value));
		}
		value = om.getProperty("pln2");
		if (value != null && !value.isEmpty()) {
			st.setPlaceNum2(Integer.parseInt(value));
		}
		value = om.getProperty("pl");
		if (value != null && !value.isEmpty()) {
			st.setPlace(value);
		}
		value = om.getProperty("plto");
		if (value != null && !value.isEmpty()) {
			st.setPlaceTo(value);
		}
		value = om.getProperty("r");
		if (value != null && !value.isEmpty()) {
			st.setRemark(value);
		}
		value = om.getProperty("cr");
		if (value != null && !value.isEmpty()) {
			st.setCreditMode(Integer.parseInt(value));
		}
		value = om.getProperty("t");
		if (value != null && !value.isEmpty()) {
			// This time field and the ones after it use Long.parseLong, so values beyond int range
			// are accepted.
			st.setTime(Long.parseLong(value));
		}
		value = om.getProperty("cot");
		if (value != null && !value.isEmpty()) {
			st.setConfirmOrderTime(Long.parseLong(value));
		}
		value = om.getProperty("scwt");
		if (value != null && !value.isEmpty()) {
			st.setStartClientWaitingTime(Long.parseLong(value));
		}
		value = om.getProperty("wt");
		if (value != null && !value.isEmpty()) {
			st.setWorkTime(Long.parseLong(value));
		}
		value = om.getProperty("rp");
		if (value != null && !value.isEmpty()) {
			st.setPrice(Integer.parseInt(value));
		}
		value = om.getProperty("dc");
		if (value != null && !value.isEmpty()) {
			st.setDistributedCallsCount(Integer.parseInt(value));
		}
		value = om.getProperty("dcf");
		if (value != null && !value.isEmpty()) {
			st.setDistributedForeignCallsCount(Integer.parseInt(value));
		}
		value = om.getProperty("cmsk");
		if (value != null && !value.isEmpty()) {
			// "cmsk" is also a long and is stored as given, with no bit decoding here.
			st.setCommandMask(Long.parseLong(value));
		}
		value = om.getProperty("m99");
		if (value != null && !value.isEmpty()) {
			// These flags are set only when present, to true for "1" and false for any other
			// non-empty value; an absent flag keeps DriverState's default.
			st.setMy99("1".equals(value));
		}
		value = om.getProperty("has99");
		if (value != null && !value.isEmpty()) {
			st.setHas99("1".equals(value));
		}
		value = om.getProperty("balance");
		if (value != null && !value.isEmpty()) {
			// "balance" is a float and may carry fractions, whereas "b-balance" must be a whole
			// number.
			st.setBalance(Float.parseFloat(value));
		}
		value = om.getProperty("b-balance");
		if (value != null && !value.isEmpty()) {
			st.setBonusBalance(Integer.parseInt(value));
		}
		value = om.getProperty("lat");
		if (value != null && !value.isEmpty()) {
			st.setLat(Double.parseDouble(value));
		}
		value = om.getProperty("lon");
		if (value != null && !value.isEmpty()) {
			st.setLon(Double.parseDouble(value));
		}
				
		value = om.getProperty("dlat");
		if (value != null && !value.isEmpty()) {
			st.setDestLat(Double.parseDouble(value));
		}
		value = om.getProperty("dlon");
		if (value != null && !value.isEmpty()) {
			st.setDestLon(Double.parseDouble(value));
		}

		value = om.getProperty("price-addons");
		if (value != null && !value.isEmpty()) {
			// Price addons arrive as a comma-separated id list with optional spaces around the
			// commas, e.g. "3, 5 ,3,8".
			String ids[] = value.split("\\s*,\\s*");

			// The set removes duplicates, so "3, 5 ,3,8" yields three ids. HashSet iteration order
			// is unspecified, so the array order need not follow the input.
			Set<Integer> set = new HashSet<Integer>();
			for (String id : ids) {
				// An empty entry, such as the one a leading comma produces in ",3", or a
				// non-numeric entry throws NumberFormatException. split drops trailing empty
				// entries, so "3," is accepted.
				set.add(Integer.parseInt(id));
			}

			// The array is sized from the set rather than from ids, so it has exactly one slot per
			// distinct id.
			int priceAddons[] = new int[set.size()];
			int index = 0;
			for (int id : set) {
				priceAddons[index++] = id;
			}

			st.setPriceAddons(priceAddons);
		}

		value = om.getProperty("bns");
		if (value != null && !value.isEmpty()) {
			st.setBonuses(Integer.parseInt(value));
		}
		value = om.getProperty("m");
		if (value != null && !value.isEmpty()) {
			st.setMessage(value);
		}
		value = om.getProperty("anncnt");
		if (value != null && !value.isEmpty()) {
			st.setNewAnnouncementsCount(Integer.parseInt(value));
		}

		value = om.getProperty("op");
		if (value != null && !value.isEmpty()) {
			st.setOverPrice(Integer.parseInt(value));
		}

		value = om.getProperty("sop");
		if (value != null && !value.isEmpty()) {
			st.setServiceOverprice(Integer.parseInt(value));
		}

		value = om.getProperty("sid");
		if (value != null && !value.isEmpty()) {
			st.setServiceId(Integer.parseInt(value));
		}
		
		value = om.getProperty("cldscnt");
		if (value != null && !value.isEmpty()) {
			st.setClientOrderDiscount(Float.parseFloat(value));
		}
		
		value = om.getProperty("il");
		if (value != null && !value.isEmpty()) {
			st.setLight("1".equals(value));
		}
		value = om.getProperty("pln");
		if (value != null && !value.isEmpty()) {
			st.setPlaceNum(Integer.parseInt(value));
		}
		value = om.getProperty("crg");
		if (value != null && !value.isEmpty()) {
			st.setCargo(value);
		}
		value = om.getProperty("ctid");
		if (value != null && !value.isEmpty()) {
			st.setCargoId(Integer.parseInt(value));
		}
		value = om.getProperty("ctpid");
		if (value != null && !value.isEmpty()) {
			st.setCargoCarTypeId(Integer.parseInt(value));
		}
		
		value = om.getProperty("cclid");
		if (value != null && !value.isEmpty()) {
			st.setCargoCarClassId(Integer.parseInt(value));
		}
		value = om.getProperty("oid");
		if (value != null && !value.isEmpty()) {
			st.setOrderId(Integer.parseInt(value));
		}
		value = om.getProperty("noid");
		if (value != null && !value.isEmpty()) {
			st.setNextOrderId(Integer.parseInt(value));
		}
		value = om.getProperty("tax");
		if (value != null && !value.isEmpty()) {
			st.setTaximeter("1".equals(value));
		}
		
		value = om.getProperty("addr-dist");
		if (value != null && !value.isEmpty()) {
			// "addr-dist" and "rsvc" are converted with the base class's asNumber and then
			// narrowed with intValue, unlike the parseInt calls above.
			st.setAddressDistance(asNumber(value).intValue());
		}
		
		value = om.getProperty("rsvc");
		if (value != null && !value.isEmpty()) {
			st.setReservedOrdersCount(asNumber(value).intValue());
		}
		
		value = om.getProperty("rsvo");
		// "rsvo" is always set, to false when absent; "ltng" below works the same way.
		st.setReservedOrder("1".equals(value));
		
		value = om.getProperty("stax");
		// These checks trim first, so a value made only of spaces is skipped instead of reaching
		// asNumber.
		if (value != null && !value.trim().isEmpty()) {
			st.setServiceTax(asNumber(value).floatValue());
		}
		
		value = om.getProperty("fwp");
		if (value != null && !value.trim().isEmpty()) {
			st.setFarawayPrice(asNumber(value).intValue());
		}
		value = om.getProperty("clp");
		if (value != null && !value.trim().isEmpty()) {
			st.setClientPenalty(asNumber(value).intValue());
		}
		
		value = om.getProperty("ltng");
		st.setLightning("1".equals(value));
		
		value = om.getProperty("wop");
		// The conditional expression has type Boolean, so an absent "wop" passes null rather than
		// false. The three cases stay distinct: null when absent, true for "1", and false
		// otherwise.
		st.setWorkWithoutPriority(value != null ? "1".equals(value) : null);
		
		// The nested deserializers read the whole message, and their results are stored as
		// returned, possibly null. For the direction, null means the town, street or house number
		// was missing.
		st.setTaximeterParams(taximeterParamsDeserializer.fromMessage(om));
		st.setRangeCoefficients(rangeCoefficientSetDeserializer.fromMessage(om));
		st.setDirection(directionDeserializer.fromMessage(om));
		return st;
	}
}
