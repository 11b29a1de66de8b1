/*
 * Runs driver-app server commands one at a time, each on an Android AsyncTask, and reports
 * progress to a CommandListener. Each public method wraps a serialized request in an anonymous
 * Task whose doWork sends it through the Connector and fills a typed Response using
 * ServerResponseDeserializer. executeTask cancels any running command, records the new task and
 * listener in shared fields, then starts it. The Task lifecycle then runs onPreExecute (which
 * creates the response and notifies the start), doInBackground (which calls doWork and catches
 * errors) and onPostExecute (which clears the shared fields and notifies the finish).
 */
package org.quavilia.taxi42.mobile.driver.commands;

import android.location.Location;
import android.os.AsyncTask;

import org.quavilia.taxi42.common.AcquiringPaymentStartInfo;
import org.quavilia.taxi42.common.MobileDeviceState;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.mobile.driver.Direction;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.LocationProvider;
import org.quavilia.taxi42.mobile.driver.Log42;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.SettingsManager;
import org.quavilia.taxi42.mobile.driver.taximeter.TripInfo;
import org.quavilia.taxi42.mobile.driver.transport.Connector;
import org.quavilia.taxi42.mobile.driver.util.ServiceAgreement;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;

/**
 * Public command methods return at once; the outcome reaches the listener as a Response, and
 * failures arrive as response.exception rather than as thrown exceptions. Because executeTask
 * allows a single active task, starting any command cancels the one in flight.
 */
public class Commander {
	/**
	 * Timeouts are passed as the second argument of Connector.sendRequest; their unit is decided
	 * by the Connector. SHORT is used by polling and list requests, LONG by most actions that
	 * change state.
	 */
	public static final int DEFAULT_TIMEOUT_SHORT = 20;
	public static final int DEFAULT_TIMEOUT_LONG = 60;
	/**
	 * Twice LONG, so 2 * 60 = 120. Only sendDriverPhotos uses it, because that request carries
	 * four images.
	 */
	public static final int DEFAULT_TIMEOUT_EXTRA_LONG = 2 * DEFAULT_TIMEOUT_LONG;
	private final SettingsManager settingsManager;
	private final LocationProvider locationProvider;
	private final Connector connector;
	private final ServerApiSerializer serverApiSerializer;
	private final ServerResponseDeserializer serverResponseDeserializer;
	/**
	 * This field is non-null only while a command started here has not finished or been cancelled.
	 * inProgress, hasMessage and getMessage all read it, and cancel and onPostExecute reset it to
	 * null.
	 */
	private Task<? extends Response> task;
	/**
	 * This listener is paired with the current task. It is cleared together with the task so that
	 * a finished or cancelled command never reports to a listener that belongs to a later command.
	 */
	private CommandListener commandListener;
	
	public Commander(SettingsManager settingsManager, LocationProvider locationProvider, Connector connector, ServerApiSerializer serverApiSerializer,
		ServerResponseDeserializer serverResponseDeserializer) {
		this.settingsManager = settingsManager;
		this.locationProvider = locationProvider;
		this.connector = connector;
		this.serverApiSerializer = serverApiSerializer;
		this.serverResponseDeserializer = serverResponseDeserializer;
	}
	
	/**
	 * Returns true only when a command is running and its message is non-null and not empty. A
	 * running command created with a null or "" message gives false.
	 */
	public boolean hasMessage() {
		return task!=null && task.message!=null && !task.message.isEmpty();
	}
	
	/**
	 * Returns null both when no command is running and when the running command has no message, so
	 * callers cannot tell these two cases apart.
	 */
	public String getMessage() {
		return task!=null ? task.message : null;
	}
	
	/**
	 * Does nothing when nothing is running, so it is safe to call from executeTask every time.
	 */
	public void cancel() {
		if (!inProgress()) return;
		Log42.e(String.format("Команда '%s' была отменена внешним вызовом (другой командой)", task.id));
		// The task is kept in a local variable before the field is cleared. This way inProgress()
		// is already false when commandCancelled runs, and a listener that starts a new command
		// from that callback does not have its task wiped.
		Task<? extends Response> task = this.task;
		this.task = null;
		// The listener gets commandCancelled and is then dropped, so it hears exactly one outcome
		// for this command.
		if (commandListener != null) {
			commandListener.commandCancelled();
			commandListener = null;
		}
		// The task is interrupted last. For a cancelled AsyncTask the framework calls onCancelled
		// instead of onPostExecute, so commandFinished is never sent for it, and the new task
		// stored in the fields stays untouched.
		task.cancel(true);
	}
	
	/**
	 * Sends the current driver state and trip data and reads back only the common fields (state,
	 * taximeter parameters, range coefficients).
	 */
	public void getState(final DriverState driverState, final TripInfo tripInfo, String message, CommandListener commandListener){
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeGetState(driverState, tripInfo),DEFAULT_TIMEOUT_SHORT);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void acceptOrder(final int durationInMinutes, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeAcceptOrder(durationInMinutes),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void applyDriverComissionPeriods(final int driverComissionPeriodId, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeApplyDriverComissionPeriods(driverComissionPeriodId),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void bonusesToBill(final int sum, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeBonusesToBill(sum),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void buyPriorityTask(String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeBuyPriority(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void callClient(String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeAddDriverClientRequest(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void clearDirection(final boolean autoClose, String message, CommandListener commandListener) {
		executeTask(new Task<ClearDirectionResponse>(message, ClearDirectionResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeClearDirection(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				// The caller's flag is copied into the response so that the listener, which only
				// receives the response, knows whether to close automatically.
				response.autoClose = autoClose;
			}
		}, commandListener);
	}
	
	public void driverOn(final int stateId, final Boolean withoutPriority, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeDriverOn(stateId, withoutPriority),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void driverOff(final boolean withAppClose, String message, CommandListener commandListener) {
		executeTask(new Task<DriverOffResponse>(message, DriverOffResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeDriverOff(withAppClose),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				// The flag is echoed back in the same way, so that the commandFinished handler can
				// decide whether to close the app.
				response.withAppClose = withAppClose;
			}
		}, commandListener);
	}
	
	public void driverRequest(final int requestId, final String text, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeAddDriverRequest(requestId, text),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void endOrder(final int orderId,final int stateId,final int price,final int paymentType,final double distance,final int waitingTime,final int travelTime, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeEndOrder(orderId,stateId,price,paymentType,distance,waitingTime,travelTime),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void getAdvOrders(String message, CommandListener commandListener) {
		executeTask(new Task<DistributedOrdersListReponse>(message, DistributedOrdersListReponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveAdvDistributedCalls(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				// The answer is treated as an order list only when no driver state was parsed from
				// it. If the server replied with a state instead, orders stays at the response's
				// default and the listener handles the state. The other list commands below follow
				// the same rule.
				if (response.getDriverState()==null)
					response.orders = serverResponseDeserializer.parseDistributedCalls(s);
			}
		}, commandListener);
	}
	
	public void getAnnouncements(String message, CommandListener commandListener) {
		executeTask(new Task<NotificationsResponse>(message, NotificationsResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveAnnouncements(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.notifications = serverResponseDeserializer.parseAnnouncements(s);
			}
		}, commandListener);
	}
	
	public void getSoundNotifications(String message, CommandListener commandListener) {
		executeTask(new Task<NotificationsResponse>(message, NotificationsResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveSoundNotifications(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				// Sound notifications are parsed with the same announcement parser, so both
				// answers share one format and fill the same notifications field.
				if (response.getDriverState()==null)
					response.notifications = serverResponseDeserializer.parseAnnouncements(s);
			}
		}, commandListener);
	}
	
	public void getCarCounts(String message, CommandListener commandListener) {
		executeTask(new Task<SimpleClassifierResponse>(message, SimpleClassifierResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveCounts(),DEFAULT_TIMEOUT_SHORT);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.classifier = serverResponseDeserializer.parseCommonList(s);
			}
		}, commandListener);
	}
	
	public void getForOrders(String message, CommandListener commandListener) {
		executeTask(new Task<DistributedOrdersListReponse>(message, DistributedOrdersListReponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveForDistributedCalls(),DEFAULT_TIMEOUT_SHORT);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.orders = serverResponseDeserializer.parseDistributedCalls(s);
			}
		}, commandListener);
	}
	
	public void getNearOrders(String message, CommandListener commandListener) {
		executeTask(new Task<DistributedOrdersListReponse>(message, DistributedOrdersListReponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveNearDistributedCalls(),DEFAULT_TIMEOUT_SHORT);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.orders = serverResponseDeserializer.parseDistributedCalls(s);
			}
		}, commandListener);
	}
	
	public void getOrders(final int placeId, String message, CommandListener commandListener) {
		executeTask(new Task<DistributedOrdersListReponse>(message, DistributedOrdersListReponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveDistributedCalls(placeId),DEFAULT_TIMEOUT_SHORT);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.orders = serverResponseDeserializer.parseDistributedCalls(s);
			}			
		}, commandListener);
	}
	
	public void getNextOrders(String message, CommandListener commandListener) {
		executeTask(new Task<DistributedOrdersListReponse>(message, DistributedOrdersListReponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveNextOrders(),DEFAULT_TIMEOUT_SHORT);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.orders = serverResponseDeserializer.parseDistributedCalls(s);
			}			
		}, commandListener);
	}
	
	public void getOtherSoses(String message, CommandListener commandListener) {
		executeTask(new Task<SimpleClassifierResponse>(message, SimpleClassifierResponse.class){
			@Override
			protected void doWork() throws Exception {
				// Uses LONG while the other classifier list (getCarCounts) uses SHORT. Otherwise
				// it follows the same state-or-list rule.
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieve99(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.classifier = serverResponseDeserializer.parseCommonList(s);
			}
		}, commandListener);
	}
	
	public void getPriorityBuyParams(String message, CommandListener commandListener) {
		executeTask(new Task<PriorityBuyParamsResponse>(message, PriorityBuyParamsResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrievePriorityBuyParams(),DEFAULT_TIMEOUT_LONG);
				// parseDefaults is not called here, so the state, taximeter and coefficient fields
				// are not filled from this answer, and the 999 check in doInBackground sees only
				// the response's defaults.
				response.priorityBuyParams = serverResponseDeserializer.parsePriorityBuyParams(s);
			}
		}, commandListener);
	}
	
	public void getReservedOrders(String message, CommandListener commandListener) {
		executeTask(new Task<DistributedOrdersListReponse>(message, DistributedOrdersListReponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveReservedDistributedCalls(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.orders = serverResponseDeserializer.parseDistributedCalls(s);
			}			
		}, commandListener);
	}
	
	public void getStatistics(String message, CommandListener commandListener) {
		executeTask(new Task<StatisticsResponse>(message, StatisticsResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveStatistics(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				// Splits only when there is no state and the answer is non-empty. The pipe is
				// escaped because split takes a regex: "a|b|c" gives ["a","b","c"]. A null or
				// empty answer leaves items at its default.
				if (response.getDriverState()==null&&s!=null&&!s.isEmpty()){
					response.items = s.split("\\|");
				}
			}			
		}, commandListener);
	}
	
	/**
	 * Performs the login sequence. It first fetches the initial state (sending the push token),
	 * then, only for a driver who can work, synchronizes the clock and loads every reference list.
	 * The steps run one after another in the background thread.
	 */
	public void getStateAndClassifiers(final String pushToken, String message, CommandListener commandListener) {
		executeTask(new Task<GetStateAndClassifiersResponse>(message, GetStateAndClassifiersResponse.class){
			
			@Override
			protected void doWork() throws Exception {
				String answer = connector.sendRequest(serverApiSerializer.serializeRetrieveInitialState(pushToken),DEFAULT_TIMEOUT_SHORT);
				parseDefaults(answer);
				
				// Stops after the first request when there is no state or the state says the
				// driver cannot work. The listener then receives just the state, and no time sync
				// or reference data is loaded.
				if (response.getDriverState()==null||!response.getDriverState().canWork()){
					
					return;
				}
				
				// Если пользователь вошел, дальнейшие синхронизации выполнить
				TimeShift ts = new TimeShift();
				// This is the first of two time-shift round trips. The local send time travels to
				// the server, and the server's reply is parsed into ts1.
				ts.setLocalRequestTime(System.currentTimeMillis());
				String timeShift1 = connector.sendRequest(serverApiSerializer.serializeTimeShiftExchange(ts),DEFAULT_TIMEOUT_SHORT);
				TimeShift ts1 = serverResponseDeserializer.parseTimeShift(timeShift1);
				// The moment the first reply arrived is stamped on ts1 and sent back. The second
				// reply (ts2) is expected to carry the computed shift.
				ts1.setLocalResponseTime(System.currentTimeMillis());
				String timeShift2 = connector.sendRequest(serverApiSerializer.serializeTimeShiftExchange(ts1),DEFAULT_TIMEOUT_SHORT);
				TimeShift ts2 = serverResponseDeserializer.parseTimeShift(timeShift2);
				// If no shift came back, the whole command fails with this exception;
				// doInBackground stores it as response.exception, and the reference lists below
				// are not requested.
				if (!ts2.inited()) throw new IllegalStateException("Не удалось выполнить синхронизацию времени с сервером. Работа приложения невозможна");
				// The shift is applied globally through TimeUtils, so it affects the whole app
				// even though it is not stored in the response.
				TimeUtils.applyTimeShift(ts2.getShift());
				
				// The reference requests are sent one by one. If any of them throws, the remaining
				// ones are skipped, the fields already filled stay set, and the error reaches the
				// listener as response.exception.
				String orderPriceAddonRefAnswer = connector.sendRequest(serverApiSerializer.serializeRetrieveOrderPriceAddonsRef(),DEFAULT_TIMEOUT_SHORT);
				response.orderPriceAddons = serverResponseDeserializer.parseOrderPriceAddons(orderPriceAddonRefAnswer);
				String orderPriceAddonsPricesAnswer = connector.sendRequest(serverApiSerializer.serializeRetrieveOrderPriceAddonsPrices(),DEFAULT_TIMEOUT_SHORT);
				response.orderPriceAddonsPrices = serverResponseDeserializer.parseOrderPriceAddonsPrices(orderPriceAddonsPricesAnswer);
				
				String placesAnswer = connector.sendRequest(serverApiSerializer.serializeRetrievePlaces(),DEFAULT_TIMEOUT_SHORT);
				response.places = serverResponseDeserializer.parseCommonList(placesAnswer);
				String requestsAnswer = connector.sendRequest(serverApiSerializer.serializeRetrieveDriverRequests(),DEFAULT_TIMEOUT_SHORT);
				response.requests = serverResponseDeserializer.parseCommonList(requestsAnswer);
				String navigationAnswer = connector.sendRequest(serverApiSerializer.serializeRetrieveNavigationMethods(),DEFAULT_TIMEOUT_SHORT);
				response.navigationMethods = serverResponseDeserializer.parseNavigationMethods(navigationAnswer);
				String carTypesAnswer = connector.sendRequest(serverApiSerializer.serializeRetrieveCarTypes(),DEFAULT_TIMEOUT_SHORT);
				response.carTypes = serverResponseDeserializer.parseCommonList(carTypesAnswer);
				String carClassesAnswer = connector.sendRequest(serverApiSerializer.serializeRetrieveCarClasses(),DEFAULT_TIMEOUT_SHORT);
				response.carClasses = serverResponseDeserializer.parseCommonList(carClassesAnswer);
				String cargoTypesAnswer = connector.sendRequest(serverApiSerializer.serializeRetrieveCargoTypes(),DEFAULT_TIMEOUT_SHORT);
				response.cargoTypes = serverResponseDeserializer.parseCommonList(cargoTypesAnswer);
				
				String agreementAnswer = connector.sendRequest(serverApiSerializer.serializeGetAgreementText(),DEFAULT_TIMEOUT_SHORT);
				// The agreement text is stored in ServiceAgreement rather than in the response, as
				// getAgreement also does.
				ServiceAgreement.setAgreement(serverResponseDeserializer.parseAgreement(agreementAnswer));
			}
		}, commandListener);
	}
	
	public void listDriverPeriods(String message, CommandListener commandListener) {
		// Periods are parsed only when the answer carries no driver state, following the same rule
		// as the list commands.
		executeTask(new Task<DriverComissionPeriodsResponse>(message, DriverComissionPeriodsResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveDriverComissionPeriods(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				if (response.getDriverState()==null){
					response.driverComissionPeriods = serverResponseDeserializer.parseDriverComissionPeriods(s);
				}
			}
		}, commandListener);
	}
	
	public void notifyOrderAccepted(String message, final MobileDeviceState state, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeApplicationConfirmOrder(state),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void rejectOrder(final int rejectId, String message, CommandListener commandListener) {
		// Uses RejectOrderResponse as the type, but doWork fills only the common fields.
		executeTask(new Task<RejectOrderResponse>(message, RejectOrderResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRejectOrder(rejectId),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void resetFixedPrice(String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeResetFixedPrice(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void retrieveAcquiringBindings(String message, CommandListener commandListener) {
		executeTask(new Task<AcquiringBindingsResponse>(message, AcquiringBindingsResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRetrieveAcquiringBindings(),DEFAULT_TIMEOUT_LONG);
				// As with getPriorityBuyParams, no parseDefaults call is made; only the bindings
				// are parsed from the answer.
				response.acquiringBindings = serverResponseDeserializer.parseAcquiringBindings(s);
			}
		}, commandListener);
	}
	
	public void removeAcquiringBinding(String bindingId, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeRemoveAcquiringBinding(bindingId),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void sendDriverPhoto(final byte[] photo, String message, CommandListener commandListener){
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeSendDriverPhoto(photo),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void sendDriverPhotos(final byte[] front, final byte[] back, final byte[] left, final byte[] right, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				// The four images go in one request, which is why this command uses the extra long
				// timeout.
				String s = connector.sendRequest(serverApiSerializer.serializeSendDriverPhotos(front, back, left, right),DEFAULT_TIMEOUT_EXTRA_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void setDirection(final Direction direction, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				// direction is dereferenced on the background thread, so a null Direction ends up
				// as response.exception rather than failing at the call site.
				String s = connector.sendRequest(serverApiSerializer.serializeSetDirection(direction.getTown(), direction.getStreet(), direction.getHouse()),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void setDriverState(final int stateId, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeSetDriverState(stateId),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void setOrderPriceAddons(final int[] orderPriceAddonsIds, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeSetOrderPriceAddons(orderPriceAddonsIds),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void startAcquiringPayment(final String bindingId, final double sum, final boolean prepayFromSbol, String message, CommandListener commandListener) {
		executeTask(new Task<AcquiringPaymentStartInfoResponse>(message, AcquiringPaymentStartInfoResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeStartAcquiringPayment(bindingId, sum, prepayFromSbol),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				// The start info is parsed even when a state was returned, unlike the list
				// commands.
				response.acquiringPaymentStartInfo = serverResponseDeserializer.parseAcquiringPaymentStartInfo(s);
				// When info is present it is rebuilt so that it carries the caller's bindingId and
				// sum together with the server's redirect URL, PaReq, term URL and MD. For
				// example, bindingId "b1" and sum 150.0 are combined with whatever those four
				// values were.
				if (response.acquiringPaymentStartInfo!=null)
					response.acquiringPaymentStartInfo = new AcquiringPaymentStartInfo(bindingId, sum, response.acquiringPaymentStartInfo.getRedirectUrl(), response.acquiringPaymentStartInfo.getPaReq(), response.acquiringPaymentStartInfo.getTermUrl(), response.acquiringPaymentStartInfo.getMd());
			}
		}, commandListener);
	}
	
	public void takeOrder(final int orderId, final int arriveTime, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeTakeOrder(orderId, arriveTime),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void cancelReserveOrder(final int orderId, final int arriveTime, String message, CommandListener commandListener) {
		// As with rejectOrder, only the common fields are filled.
		executeTask(new Task<CancelReservedOrderResponse>(message, CancelReservedOrderResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeCancelReserveOrder(orderId, arriveTime),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void transferBonus(final String callName,final int bonusSum, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeTransferBonus(callName, bonusSum),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void transferMoney(final String callName, final int moneySum, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeTransferMoney(callName, moneySum),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void setOrderState(final int state, String message, CommandListener commandListener){
		executeTask(new Task<Response>(message, Response.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeSetOrderState(state),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
			}
		}, commandListener);
	}
	
	public void getReturningDistance(String message, CommandListener commandListener) {
		executeTask(new Task<DistanceResponse>(message, DistanceResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeGetReturningDistance(),DEFAULT_TIMEOUT_LONG);
				parseDefaults(s);
				// The distance is parsed only when no state came back.
				if (response.getDriverState()==null)
					response.distance = serverResponseDeserializer.parseDistance(s);
			}
		}, commandListener);
	}
	
	public void getCargoRatingInfo(String message, CommandListener commandListener) {
		executeTask(new Task<CargoRatingResponse>(message, CargoRatingResponse.class){
			@Override
			protected void doWork() throws Exception {
				String s = connector.sendRequest(serverApiSerializer.serializeGetCargoRatingLevelInfos(),DEFAULT_TIMEOUT_SHORT);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.ratingLevelInfos = serverResponseDeserializer.parseCargoRatingLevelInfos(s);
				// A second request is sent even if the first one returned a state. Its
				// parseDefaults overwrites the common fields, so the state the listener sees, and
				// the check just below, come from this second answer.
				s = connector.sendRequest(serverApiSerializer.serializeGetCargoDriverRatingInfo(),DEFAULT_TIMEOUT_SHORT);
				parseDefaults(s);
				if (response.getDriverState()==null)
					response.driverRatingInfo = serverResponseDeserializer.parseCargoDriverRatingInfo(s);
			}			
		}, commandListener);
	}
	
	public void requestPasswordRestore(String callName, String message, CommandListener commandListener) {
		executeTask(new Task<Response>(message, Response.class) {
			@Override
			protected void doWork() throws Exception {
				// Only the common fields are parsed. callName is captured without being final,
				// which Java 8 allows for effectively final variables.
				parseDefaults(connector.sendRequest(serverApiSerializer.serializeRequestPasswordRestore(callName), DEFAULT_TIMEOUT_SHORT));
			}
		}, commandListener);
	}
	
	public void requestLastSuccessfulOrderReceipt(String message, CommandListener commandListener) {
		executeTask(new Task<RequestLastSuccessfulOrderReceiptResponse>(message, RequestLastSuccessfulOrderReceiptResponse.class) {
			@Override
			protected void doWork() throws Exception {
				parseDefaults(connector.sendRequest(serverApiSerializer.serializeRequestLastSuccessfulOrderReceipt(), DEFAULT_TIMEOUT_SHORT));
			}
		}, commandListener);
	}
	
	public void getAgreement(String message, CommandListener commandListener) {
		executeTask(new Task<GetAgreementResponse>(message, GetAgreementResponse.class) {
			@Override
			protected void doWork() throws Exception {
				// The agreement is stored globally, and the GetAgreementResponse sent to the
				// listener gets no fields from this answer.
				String answer = connector.sendRequest(serverApiSerializer.serializeGetAgreementText(), DEFAULT_TIMEOUT_SHORT);
				ServiceAgreement.setAgreement(serverResponseDeserializer.parseAgreement(answer));
			}
		}, commandListener);
	}
	
	/**
	 * The order matters. The running task is cancelled first, then the fields are set, then
	 * execute() is called. execute runs onPreExecute synchronously, and notifyStarted reads
	 * this.task and this.commandListener, so both must already point at the new command.
	 */
	private void executeTask(Task<? extends Response> task, CommandListener commandListener) {
		if (inProgress()) cancel();
		this.task = task;
		this.commandListener = commandListener;
		task.execute();
	}
	
	/**
	 * Here "in progress" means a task is stored. It says nothing about the AsyncTask's own status.
	 */
	public boolean inProgress() {
		return task!=null;
	}
	
	/**
	 * Compares by reference, so an equal but distinct listener object gives false. It becomes
	 * false once the command finishes or is cancelled, because the field is then null.
	 */
	public boolean isCurrentCommandListener(CommandListener commandListener) {
		return this.commandListener==commandListener;
	}
	
	/**
	 * Base for each command. Subclasses implement only doWork, which runs off the UI thread and
	 * fills response. The response object is created before the work starts and is handed to the
	 * listener afterwards.
	 */
	private abstract class Task<T extends Response> extends AsyncTask<Object,Void,Void> {
		/**
		 * Created in onPreExecute, filled in doWork, and delivered by onPostExecute.
		 */
		protected T response;
		protected String message;
		protected String id;
		protected Location location;
		protected Settings settings;
		/**
		 * Used to create the response reflectively, so each Response subclass passed in needs an
		 * accessible no-argument constructor.
		 */
		private final Class<T> clazz;
		
		Task(String message, Class<T> clazz) {
			this.message = message;
			this.clazz = clazz;
		}

		/**
		 * Reads the driver state, taximeter parameters and range coefficients from the same answer
		 * string. Commands that skip this method leave those fields at their defaults.
		 */
		protected void parseDefaults(String s) {
			response.driverState = serverResponseDeserializer.parseState(s);
			response.taximeterParams = serverResponseDeserializer.parseTaximeterParams(s);
			response.rangeCoefficientsSet = serverResponseDeserializer.parseRangeCoefficientsSet(s);
		}

		@Override
		protected void onPreExecute() {
			// Settings and the last location are read on the thread that called execute, before
			// any background work starts.
			settings = settingsManager.getSettings();
			location = locationProvider.getLastLocation();
			try {
				// If this reflective creation fails, it is rethrown as IllegalStateException out
				// of execute(), and so out of the public command method, because onPreExecute runs
				// synchronously inside execute.
				response = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(String.format("Unable to create instance class of %s", clazz.getName()), e);
			}
			// This runs after the response exists, so the listener is told about the start only
			// when the task can actually proceed.
			notifyStarted();
		}
		
		/**
		 * Throwable is caught, not just Exception, so that any failure in doWork becomes
		 * response.exception instead of crashing the worker thread.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			try {
				doWork();
			} catch (Throwable e) {
				// Errors from a cancelled task, such as an interrupt caused by cancel(true), are
				// dropped without logging, because its result is never delivered.
				if(isCancelled()) return null;
				Log42.e(String.format("Ошибка при выполнении команды '%s' в фоне",id),e);
				response.exception = e;
			}
			// A returned state code of 999 is converted into a failure. The state is removed and a
			// retry message is set as the exception, replacing any exception doWork may have
			// recorded.
			if (response.hasState() && response.getDriverState().getState()==999) {
				response.driverState = null;
				response.exception = new IllegalStateException("Не удалось выполнить команду. Попробуйте еще раз.");
			}
			return null;
		}

		protected abstract void doWork() throws Exception;

		/**
		 * The AsyncTask framework runs this on the UI thread, and only for tasks that were not
		 * cancelled.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// The listener is copied and the fields are cleared before the callback. This lets
			// commandFinished start another command without that new command being cleared here
			// right afterwards.
			final CommandListener cl = commandListener;
			task = null;
			commandListener = null;
			notifyFinished(response,cl);
		}
		
		/**
		 * Returns early when there is no listener or no current task. Exceptions thrown by the
		 * listener are logged and ignored, so the command still runs.
		 */
		private void notifyStarted() {
			if (commandListener==null) return;
			if (!inProgress()) return;
			try {
				// This is Commander's current task, which is this task because executeTask stores
				// it before calling execute.
				commandListener.commandStarted(task.message);
			} catch (Exception e) {
				Log42.e("Ошибка нотификатора запуска команды",e);
			}
		}
		
		/**
		 * The listener is passed in instead of read from the field, because onPostExecute has
		 * already cleared the field. A listener exception is logged, not rethrown.
		 */
		private void notifyFinished(T response, CommandListener commandListener) {
			if (commandListener==null) return;
			try {
				commandListener.commandFinished(response);
			} catch (Exception e) {
				Log42.e("Ошибка нотификатора остановки команды",e);
			}
		}
	}	
}
