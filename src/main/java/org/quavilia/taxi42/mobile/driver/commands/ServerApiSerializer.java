/*
 * Turns each kind of driver request and its arguments into a request string, with one method per
 * request kind, all returning String. Callers pass plain ints, strings, byte arrays and domain
 * objects, and the implementation decides the wire format. Several methods take no arguments, so
 * their request string depends only on the implementation and whatever state it holds. Two of
 * them, driver-on and driver-off, carry the choices also reflected in DriverOffResponse.
 */
package org.quavilia.taxi42.mobile.driver.commands;

import java.util.Set;

import org.quavilia.taxi42.common.MobileDeviceState;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.taximeter.TripInfo;

public interface ServerApiSerializer {

	/**
	 * Takes the whole device state object rather than separate fields.
	 */
	String serializeApplicationConfirmOrder(MobileDeviceState deviceState);

	String serializeAcceptOrder(int arriveTime);

	String serializeRejectOrder(int rejectId);

	String serializeBuyPriority();

	String serializeSetOrderState(int orderState);

	String serializeSetDriverState(int driverState);

	String serializeRetrieveDriverRequests();

	String serializeRetrieveStatistics();

	String serializeRetrieveDistributedCalls(int placeId);

	String serializeRetrieveAdvDistributedCalls();

	String serializeRetrieveNearDistributedCalls();

	String serializeRetrieveReservedDistributedCalls();

	String serializeRetrieveNextOrders();

	/**
	 * Takes the arrive time as well as the order id.
	 */
	String serializeTakeOrder(int orderId, int arriveTime);

	String serializeTransferMoney(String callName, int amount);

	String serializeRequestLastSuccessfulOrderReceipt();

	String serializeRetrievePlaces();

	String serializeRetrieveSoundNotifications();

	String serializeRetrieveAnnouncements();

	/**
	 * Takes the full set of package names in one request.
	 */
	String serializeForbiddenPackages(Set<String> forbiddenPackages);

	String serializeResetFixedPrice();

	/**
	 * Takes the amount as a double, unlike the int amounts of the money and bonus transfer
	 * methods.
	 */
	String serializeStartAcquiringPayment(String bindingId, double amount, boolean sbol);

	String serializeRetrieveOrderPriceAddonsRef();

	String serializeRetrieveOrderPriceAddonsPrices();
	String serializeSetDirection(String town, String street, String house);
	/**
	 * Sends both the current driver state and the trip info in one request.
	 */
	String serializeGetState(DriverState state, TripInfo tripInfo);
    String serializeRequestPasswordRestore(String callName);
	String serializeCancelReserveOrder(int orderId, int arriveTime);
	/**
	 * Takes all selected addon ids at once as an int array.
	 */
	String serializeSetOrderPriceAddons(int[] priceAddonIds);
	String serializeAddDriverRequest(int reason, String comment);
	String serializeSendDriverPhoto(byte[] photoData);
	/**
	 * Sends four photos as separate byte arrays in one request, while serializeSendDriverPhoto
	 * sends a single one.
	 */
	String serializeSendDriverPhotos(byte[] photoData0, byte[] photoData1,byte[] photoData2,byte[] photoData3);
	String serializeRetrieveCounts();
	String serializeRetrieveForDistributedCalls();

	/**
	 * Ends the order with the trip distance, stand time and end state in one request.
	 */
	String serializeEndOrder(int orderId, int stateId, int price, int paymentType, double distance, int standDuration, int tripDuration);

	/**
	 * Takes the same app-close choice that DriverOffResponse carries back.
	 */
	String serializeDriverOff(boolean withAppClose);

	/**
	 * withoutPriority is a boxed Boolean, so callers may pass null; how null is encoded depends on the
	 * implementation.
	 */
	String serializeDriverOn(int stateId, Boolean withoutPriority);

	String serializeTransferBonus(String callName, int amount);

	String serializeClearDirection();

	String serializeBonusesToBill(int amount);

	String serializeGetReturningDistance();

	String serializeAddDriverClientRequest();

	String serializeAddDriverCallRequest();

	String serializeRetrievePriorityBuyParams();

	String serializeApplyDriverComissionPeriods(int driverComissionPeriodId);

	String serializeRetrieveDriverComissionPeriods();

	/**
	 * Takes a push identifier string along with the initial-state request.
	 */
	String serializeRetrieveInitialState(String pushId);

	/**
	 * Takes the same TimeShift type that ServerResponseDeserializer.parseTimeShift returns.
	 */
	String serializeTimeShiftExchange(TimeShift timeShift);

	String serializeRetrieveNavigationMethods();

	String serializeGetAgreementText();

	String serializeRetrieve99();

	String serializeRetrieveCarTypes();

	String serializeRetrieveCarClasses();

	String serializeRetrieveCargoTypes();

	String serializeGetCargoDriverRatingInfo();

	String serializeGetCargoRatingLevelInfos();

	String serializeRetrieveAcquiringBindings();

	String serializeRemoveAcquiringBinding(String bindingId);

	/**
	 * Both identifiers are longs, unlike the int ids used elsewhere in this interface.
	 */
	String serializeSendManualStand(long standId, long manualStandCarsMaxNumber);
}
