/*
 * A mutable value filled field by field through setters, with read-only predicates that sort the
 * state code into groups and test whether optional figures are present. Most presence tests treat
 * zero and below as absent: coordinates need both values above zero, times and counts must be
 * positive, and routeDistance starts at -1, so a fresh state reports no route distance. Equality,
 * hashing and the log text each walk every field. A field added to the class must go into equals,
 * hashCode and toString together, or states that differ in it will compare equal and log the same.
 */
package org.quavilia.taxi42.mobile.driver;

import java.util.Arrays;
import java.util.Objects;

import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.TaximeterParams;

/**
 * The driver's state as the server last reported it: the state code with the order, place and
 * money figures that go with it. StateDeserializer builds one from each reply that starts with
 * "st=". Two states are equal when every field is; toString goes into the log.
 *
 * State codes: 1 offline; 2 ready; 14 ready (reserve); 7 left the channel (do not assign);
 * 3 accepting an order; 4 arriving; 5 arrived; 6 waiting for the client; 11 calling the client
 * back; 12 client hurried; 13 client not reachable; 10 problems; 15 client seated; 8, 9 blocked;
 * 0 and -1 no connection; 100, 101, 102 cannot work; 999 retry (handled by Commander).
 */
public class DriverState {
	/**
	 * The predicates below group this code. One code can fall in several groups: 12 is both on
	 * order and client notified.
	 */
	private int state;
	private int placeNum;
	private int placeNum2;
	private String place;
	private String placeTo;
	private String remark;
	private int creditMode;
	private long time;
	/**
	 * Zero, the default, and any negative value read as not set (see hasConfirmOrderTime). The
	 * same holds for startClientWaitingTime and workTime.
	 */
	private long confirmOrderTime;
	private long startClientWaitingTime;
	private long workTime;
	/**
	 * Read with taximeter by isFixedPrice, and shown in toString as is.
	 */
	private int price;
	private int distributedCallsCount;
	private int distributedForeignCallsCount;
	private long commandMask;
	private boolean my99;
	private boolean has99;
	private float balance;
	private int bonusBalance;
	/**
	 * Both lat and lon must be above zero for hasCoordinates, so the default 0 reads as no
	 * position. destLat and destLon follow the same rule.
	 */
	private double lat;
	private double lon;
	private double destLat;
	private double destLon;
	/**
	 * May be null. equals, hashCode and toString go through Arrays, so the contents count, not the
	 * array's identity.
	 */
	private int[] priceAddons;
	private int bonuses;
	private String message;
	private int newAnnouncementsCount;
	private int overPrice;
	private int serviceOverprice;
	private int serviceId;
	private float clientOrderDiscount;
	private boolean light;
	private String cargo;
	private int cargoId;
	private int cargoCarTypeId;
	private int cargoCarClassId;
	private int orderId;
	private int nextOrderId;
	private boolean taximeter;
	private int addressDistance;
	private int reservedOrdersCount;
	private boolean reservedOrder;
	private float serviceTax;
	private int farawayPrice;
	private int clientPenalty;
	private boolean lightning;
	/**
	 * Three-valued: null means the choice is not offered, and true or false is the driver's
	 * current choice.
	 */
	private Boolean workWithoutPriority;
	/**
	 * Starts at -1, so hasRouteDistance is false for a new state; 0 also reads as none.
	 */
	private int routeDistance = -1;
	private TaximeterParams taximeterParams;
	private RangeCoefficientSet rangeCoefficients;
	/**
	 * Compared by value through Direction.equals, so two states holding different but equal
	 * Direction objects are equal.
	 */
	private Direction direction;

	/**
	 * True for codes 1 to 99, offline (1) included. It is false for 0 and -1 (no connection), for
	 * 100 to 102, and for the retry code 999.
	 */
	public boolean canWork() {
		return state > 0 && state < 100;
	}

	public boolean isOffline() {
		return state == 1;
	}

	/**
	 * Codes 2 and 14; isFree adds the paused code 7.
	 */
	public boolean isAvailable() {
		return state == 2 || state == 14;
	}

	public boolean isPaused() {
		return state == 7;
	}

	/**
	 * On shift without an order: ready or paused.
	 */
	public boolean isFree() {
		return isAvailable() || isPaused();
	}

	public boolean isAcceptingOrder() {
		return state == 3;
	}

	/**
	 * True for arriving (4) through seated (15), problems (10) and the client-contact codes 11 to
	 * 13 included. Accepting (3) does not count, and the blocked codes 8 and 9 fall in no group
	 * here.
	 */
	public boolean isOnOrder() {
		switch (state) {
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
		case 12:
		case 13:
		case 15:
			return true;
		default:
			return false;
		}
	}

	public boolean isArriving() {
		return state == 4;
	}

	/**
	 * The client has been told the car is there and is expected out.
	 */
	public boolean isClientNotified() {
		// A subset of isOnOrder. Arriving (4), arrived (5), problems (10) and seated (15) are on
		// order but not notified.
		return state == 6 || state == 11 || state == 12 || state == 13;
	}

	public boolean isSit() {
		return state == 15;
	}

	/**
	 * A fixed-price order: not metered, with a price.
	 */
	public boolean isFixedPrice() {
		// With taximeter false and price 300 this is true. With taximeter true, or with price 0,
		// it is false.
		return !taximeter && price > 0;
	}

	public boolean isOnDateTime() {
		return workTime > 0;
	}

	public boolean hasCoordinates() {
		// lat 56.9 with lon 0 gives false, because a single missing value is enough.
		return lat > 0 && lon > 0;
	}

	public boolean hasDestCoordinates() {
		return destLat > 0 && destLon > 0;
	}

	public boolean hasConfirmOrderTime() {
		return confirmOrderTime > 0;
	}

	public boolean hasStartClientWaitingTime() {
		return startClientWaitingTime > 0;
	}

	public boolean hasTaximeterParams() {
		return taximeterParams != null;
	}

	public boolean hasDirection() {
		return direction != null;
	}

	/**
	 * One reserved order gives true; zero or a negative count gives false.
	 */
	public boolean hasReservedOrders() {
		return reservedOrdersCount > 0;
	}

	public boolean hasRouteDistance() {
		return routeDistance > 0;
	}

	public boolean hasLightning() {
		return lightning;
	}

	/**
	 * The server sends "wop" only to drivers who may choose to work without priority.
	 */
	public boolean canWorkWithoutPriority() {
		// Only null counts as not offered, so a false value still means the driver may choose.
		return workWithoutPriority != null;
	}

	/**
	 * Null when canWorkWithoutPriority is false. Unboxing the result without that check throws
	 * NullPointerException.
	 */
	public Boolean workingWithoutPriority() {
		return workWithoutPriority;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPlaceNum() {
		return placeNum;
	}

	public void setPlaceNum(int placeNum) {
		this.placeNum = placeNum;
	}

	public int getPlaceNum2() {
		return placeNum2;
	}

	public void setPlaceNum2(int placeNum2) {
		this.placeNum2 = placeNum2;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getPlaceTo() {
		return placeTo;
	}

	public void setPlaceTo(String placeTo) {
		this.placeTo = placeTo;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getCreditMode() {
		return creditMode;
	}

	public void setCreditMode(int creditMode) {
		this.creditMode = creditMode;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getConfirmOrderTime() {
		return confirmOrderTime;
	}

	public void setConfirmOrderTime(long confirmOrderTime) {
		this.confirmOrderTime = confirmOrderTime;
	}

	public long getStartClientWaitingTime() {
		return startClientWaitingTime;
	}

	public void setStartClientWaitingTime(long startClientWaitingTime) {
		this.startClientWaitingTime = startClientWaitingTime;
	}

	public long getWorkTime() {
		return workTime;
	}

	public void setWorkTime(long workTime) {
		this.workTime = workTime;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getDistributedCallsCount() {
		return distributedCallsCount;
	}

	public void setDistributedCallsCount(int distributedCallsCount) {
		this.distributedCallsCount = distributedCallsCount;
	}

	public int getDistributedForeignCallsCount() {
		return distributedForeignCallsCount;
	}

	public void setDistributedForeignCallsCount(int distributedForeignCallsCount) {
		this.distributedForeignCallsCount = distributedForeignCallsCount;
	}

	public void setCommandMask(long commandMask) {
		this.commandMask = commandMask;
	}

	public void setMy99(boolean my99) {
		this.my99 = my99;
	}

	public boolean isHas99() {
		return has99;
	}

	public void setHas99(boolean has99) {
		this.has99 = has99;
	}

	public float getBalance() {
		return balance;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public int getBonusBalance() {
		return bonusBalance;
	}

	public void setBonusBalance(int bonusBalance) {
		this.bonusBalance = bonusBalance;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getDestLat() {
		return destLat;
	}

	public void setDestLat(double destLat) {
		this.destLat = destLat;
	}

	public double getDestLon() {
		return destLon;
	}

	public void setDestLon(double destLon) {
		this.destLon = destLon;
	}

	/**
	 * Returns the held array itself, so writing into it changes this state and its equality and
	 * hash.
	 */
	public int[] getPriceAddons() {
		return priceAddons;
	}

	public void setPriceAddons(int[] priceAddons) {
		this.priceAddons = priceAddons;
	}

	public int getBonuses() {
		return bonuses;
	}

	public void setBonuses(int bonuses) {
		this.bonuses = bonuses;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getNewAnnouncementsCount() {
		return newAnnouncementsCount;
	}

	public void setNewAnnouncementsCount(int newAnnouncementsCount) {
		this.newAnnouncementsCount = newAnnouncementsCount;
	}

	public int getOverPrice() {
		return overPrice;
	}

	public void setOverPrice(int overPrice) {
		this.overPrice = overPrice;
	}

	public int getServiceOverprice() {
		return serviceOverprice;
	}

	public void setServiceOverprice(int serviceOverprice) {
		this.serviceOverprice = serviceOverprice;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public float getClientOrderDiscount() {
		return clientOrderDiscount;
	}

	public void setClientOrderDiscount(float clientOrderDiscount) {
		this.clientOrderDiscount = clientOrderDiscount;
	}

	public boolean isLight() {
		return light;
	}

	public void setLight(boolean light) {
		this.light = light;
	}

	public String getCargo() {
		return cargo;
	}

	public void setCargo(String cargo) {
		this.cargo = cargo;
	}

	public int getCargoId() {
		return cargoId;
	}

	public void setCargoId(int cargoId) {
		this.cargoId = cargoId;
	}

	public int getCargoCarTypeId() {
		return cargoCarTypeId;
	}

	public void setCargoCarTypeId(int cargoCarTypeId) {
		this.cargoCarTypeId = cargoCarTypeId;
	}

	public void setCargoCarClassId(int cargoCarClassId) {
		this.cargoCarClassId = cargoCarClassId;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getNextOrderId() {
		return nextOrderId;
	}

	public void setNextOrderId(int nextOrderId) {
		this.nextOrderId = nextOrderId;
	}

	public boolean isTaximeter() {
		return taximeter;
	}

	public void setTaximeter(boolean taximeter) {
		this.taximeter = taximeter;
	}

	public int getAddressDistance() {
		return addressDistance;
	}

	public void setAddressDistance(int addressDistance) {
		this.addressDistance = addressDistance;
	}

	public int getReservedOrdersCount() {
		return reservedOrdersCount;
	}

	public void setReservedOrdersCount(int reservedOrdersCount) {
		this.reservedOrdersCount = reservedOrdersCount;
	}

	public boolean isReservedOrder() {
		return reservedOrder;
	}

	public void setReservedOrder(boolean reservedOrder) {
		this.reservedOrder = reservedOrder;
	}

	public float getServiceTax() {
		return serviceTax;
	}

	public void setServiceTax(float serviceTax) {
		this.serviceTax = serviceTax;
	}

	public int getFarawayPrice() {
		return farawayPrice;
	}

	public void setFarawayPrice(int farawayPrice) {
		this.farawayPrice = farawayPrice;
	}

	public int getClientPenalty() {
		return clientPenalty;
	}

	public void setClientPenalty(int clientPenalty) {
		this.clientPenalty = clientPenalty;
	}

	public void setLightning(boolean lightning) {
		this.lightning = lightning;
	}

	/**
	 * Passing null removes the option, and canWorkWithoutPriority then returns false.
	 */
	public void setWorkWithoutPriority(Boolean workWithoutPriority) {
		this.workWithoutPriority = workWithoutPriority;
	}

	public int getRouteDistance() {
		return routeDistance;
	}

	public TaximeterParams getTaximeterParams() {
		return taximeterParams;
	}

	/**
	 * Null makes hasTaximeterParams false; equality then needs the other state's params null too.
	 */
	public void setTaximeterParams(TaximeterParams taximeterParams) {
		this.taximeterParams = taximeterParams;
	}

	public RangeCoefficientSet getRangeCoefficients() {
		return rangeCoefficients;
	}

	public void setRangeCoefficients(RangeCoefficientSet rangeCoefficients) {
		this.rangeCoefficients = rangeCoefficients;
	}

	public Direction getDirection() {
		return direction;
	}

	/**
	 * Stores the reference. Editing that Direction in place later changes this state's equality
	 * and hash as well.
	 */
	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// DriverState.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DriverState s = (DriverState) o;
		// Float.compare and Double.compare are used instead of ==, so NaN equals NaN while 0.0 and
		// -0.0 differ. This matches how boxed Float and Double hash in hashCode. The references go
		// through Objects.equals, so two nulls are equal.
		return state == s.state && placeNum == s.placeNum && placeNum2 == s.placeNum2 &&
				Objects.equals(place, s.place) && Objects.equals(placeTo, s.placeTo) &&
				Objects.equals(remark, s.remark) && creditMode == s.creditMode && time == s.time &&
				confirmOrderTime == s.confirmOrderTime &&
				startClientWaitingTime == s.startClientWaitingTime && workTime == s.workTime &&
				price == s.price && distributedCallsCount == s.distributedCallsCount &&
				distributedForeignCallsCount == s.distributedForeignCallsCount &&
				commandMask == s.commandMask && my99 == s.my99 && has99 == s.has99 &&
				Float.compare(balance, s.balance) == 0 && bonusBalance == s.bonusBalance &&
				Double.compare(lat, s.lat) == 0 && Double.compare(lon, s.lon) == 0 &&
				Double.compare(destLat, s.destLat) == 0 && Double.compare(destLon, s.destLon) == 0 &&
				Arrays.equals(priceAddons, s.priceAddons) && bonuses == s.bonuses &&
				Objects.equals(message, s.message) && newAnnouncementsCount == s.newAnnouncementsCount &&
				overPrice == s.overPrice && serviceOverprice == s.serviceOverprice &&
				serviceId == s.serviceId && Float.compare(clientOrderDiscount, s.clientOrderDiscount) == 0 &&
				light == s.light && Objects.equals(cargo, s.cargo) && cargoId == s.cargoId &&
				cargoCarTypeId == s.cargoCarTypeId && cargoCarClassId == s.cargoCarClassId &&
				orderId == s.orderId && nextOrderId == s.nextOrderId && taximeter == s.taximeter &&
				addressDistance == s.addressDistance && reservedOrdersCount == s.reservedOrdersCount &&
				reservedOrder == s.reservedOrder && Float.compare(serviceTax, s.serviceTax) == 0 &&
				farawayPrice == s.farawayPrice && clientPenalty == s.clientPenalty &&
				lightning == s.lightning && Objects.equals(workWithoutPriority, s.workWithoutPriority) &&
				routeDistance == s.routeDistance && Objects.equals(taximeterParams, s.taximeterParams) &&
				Objects.equals(rangeCoefficients, s.rangeCoefficients) &&
				Objects.equals(direction, s.direction);
	}

	@Override
	public int hashCode() {
		// priceAddons is left out of Objects.hash because an array's own hash depends on its
		// identity. Arrays.hashCode is added instead, so states equal under Arrays.equals hash the
		// same. A null array hashes to 0.
		return 31 * Objects.hash(state, placeNum, placeNum2, place, placeTo, remark, creditMode, time,
				confirmOrderTime, startClientWaitingTime, workTime, price, distributedCallsCount,
				distributedForeignCallsCount, commandMask, my99, has99, balance, bonusBalance, lat, lon,
				destLat, destLon, bonuses, message, newAnnouncementsCount, overPrice, serviceOverprice,
				serviceId, clientOrderDiscount, light, cargo, cargoId, cargoCarTypeId, cargoCarClassId,
				orderId, nextOrderId, taximeter, addressDistance, reservedOrdersCount, reservedOrder,
				serviceTax, farawayPrice, clientPenalty, lightning, workWithoutPriority, routeDistance,
				taximeterParams, rangeCoefficients, direction) + Arrays.hashCode(priceAddons);
	}

	@Override
	public String toString() {
		// Null references print as "null" and priceAddons prints its elements. Nested objects use
		// their own toString, so the line is only as detailed as TaximeterParams and
		// RangeCoefficientSet make it.
		return "DriverState{state=" + state + ", placeNum=" + placeNum + ", placeNum2=" + placeNum2
				+ ", place=" + place + ", placeTo=" + placeTo + ", remark=" + remark
				+ ", creditMode=" + creditMode + ", time=" + time + ", confirmOrderTime=" + confirmOrderTime
				+ ", startClientWaitingTime=" + startClientWaitingTime + ", workTime=" + workTime
				+ ", price=" + price + ", distributedCallsCount=" + distributedCallsCount
				+ ", distributedForeignCallsCount=" + distributedForeignCallsCount
				+ ", commandMask=" + commandMask + ", my99=" + my99 + ", has99=" + has99
				+ ", balance=" + balance + ", bonusBalance=" + bonusBalance + ", lat=" + lat + ", lon=" + lon
				+ ", destLat=" + destLat + ", destLon=" + destLon
				+ ", priceAddons=" + Arrays.toString(priceAddons) + ", bonuses=" + bonuses
				+ ", message=" + message + ", newAnnouncementsCount=" + newAnnouncementsCount
				+ ", overPrice=" + overPrice + ", serviceOverprice=" + serviceOverprice
				+ ", serviceId=" + serviceId + ", clientOrderDiscount=" + clientOrderDiscount
				+ ", light=" + light + ", cargo=" + cargo + ", cargoId=" + cargoId
				+ ", cargoCarTypeId=" + cargoCarTypeId + ", cargoCarClassId=" + cargoCarClassId
				+ ", orderId=" + orderId + ", nextOrderId=" + nextOrderId + ", taximeter=" + taximeter
				+ ", addressDistance=" + addressDistance + ", reservedOrdersCount=" + reservedOrdersCount
				+ ", reservedOrder=" + reservedOrder + ", serviceTax=" + serviceTax
				+ ", farawayPrice=" + farawayPrice + ", clientPenalty=" + clientPenalty
				+ ", lightning=" + lightning + ", workWithoutPriority=" + workWithoutPriority
				+ ", routeDistance=" + routeDistance + ", taximeterParams=" + taximeterParams
				+ ", rangeCoefficients=" + rangeCoefficients + ", direction=" + direction + "}";
	}
}
