package org.quavilia.taxi42.mobile.driver.commands;

import java.util.Set;

import org.quavilia.taxi42.common.MobileDeviceState;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.taximeter.TripInfo;

/**
 * Builds the string request body for each server command; each method serializes one command with
 * the given arguments.
 */
public interface ServerApiSerializer {

	String serializeApplicationConfirmOrder(MobileDeviceState deviceState);

	String serializeAcceptOrder(int orderId);

	String serializeRejectOrder(int orderId);

	String serializeBuyPriority();

	String serializeSetOrderState(int orderId);

	String serializeSetDriverState(int driverState);

	String serializeRetrieveDriverRequests();

	String serializeRetrieveStatistics();

	String serializeRetrieveDistributedCalls(int callId);

	String serializeRetrieveAdvDistributedCalls();

	String serializeRetrieveNearDistributedCalls();

	String serializeRetrieveReservedDistributedCalls();

	String serializeRetrieveNextOrders();

	/**
	 * Takes a state as well as the distributed order id.
	 */
	String serializeTakeOrder(int distributedOrderId, int state);

	String serializeTransferMoney(String driverId, int priceValue);

	String serializeRequestLastSuccessfulOrderReceipt();

	String serializeRetrievePlaces();

	String serializeRetrieveSoundNotifications();

	String serializeRetrieveAnnouncements();

	String serializeForbiddenPackages(Set<String> forbiddenPackages);

	String serializeResetFixedPrice();

	String serializeStartAcquiringPayment(String bindingId, double amount, boolean saveCard);

	String serializeRetrieveOrderPriceAddonsRef();

	String serializeRetrieveOrderPriceAddonsPrices();
	String serializeSetDirection(String place, String placeTo, String placesBetween);
	String serializeGetState(DriverState state, TripInfo tripInfo);
    String serializeRequestPasswordRestore(String phone);
	String serializeCancelReserveOrder(int orderId, int placesCount);
	String serializeSetOrderPriceAddons(int[] oprAddons);
	String serializeAddDriverRequest(int driverId, String name);
	String serializeSendDriverPhoto(byte[] photoData);
	/**
	 * Four photos passed as separate arrays; serializeSendDriverPhoto covers the single-photo
	 * case.
	 */
	String serializeSendDriverPhotos(byte[] photoData0, byte[] photoData1,byte[] photoData2,byte[] photoData3);
	String serializeRetrieveCounts();
	String serializeRetrieveForDistributedCalls();

	/**
	 * Ends the order with the trip distance, waiting period and driver state in one request.
	 */
	String serializeEndOrder(int orderReceiptListId, int orderId, int tariffId, int placesCount, double distance, int waitingPeriod, int driverState);

	String serializeDriverOff(boolean withCarDetach);

	/**
	 * orderOn is a boxed Boolean, so callers may pass null; how null is encoded depends on the
	 * implementation.
	 */
	String serializeDriverOn(int carId, Boolean orderOn);

	String serializeTransferBonus(String orderId, int priceValue);

	String serializeClearDirection();

	String serializeBonusesToBill(int driverId);

	String serializeGetReturningDistance();

	String serializeAddDriverClientRequest();

	String serializeAddDriverCallRequest();

	String serializeRetrievePriorityBuyParams();

	String serializeApplyDriverComissionPeriods(int driverId);

	String serializeRetrieveDriverComissionPeriods();

	String serializeRetrieveInitialState(String countryIso999);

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

	String serializeSendManualStand(long standId, long manualStandCarsMaxNumber);
}
