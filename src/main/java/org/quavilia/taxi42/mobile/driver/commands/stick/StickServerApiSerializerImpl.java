/*
 * Turns each driver-app command into a text message of name=value pairs separated by "|", in the
 * form ServerApiSerializer requires. Nearly every method passes its pairs to make, which first
 * writes a device header and then appends the command pairs in the order given. make reads that
 * header fresh from the settings manager, the forbidden-packages manager and the location provider
 * on every call. The constructor registers TimeShift and rating codecs in the static
 * StickSerializers and StickDeserializers registries, and serializeTimeShiftExchange relies on
 * that registration. The agreement-text request uses makeSimple and carries no header, and
 * password restore builds a Message that StickSerializers turns into text.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import android.location.Location;
import android.util.Base64;

import java.util.Set;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.MobileDeviceState;
import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.common.serialization.stick.BaseStickProtocol;
import org.quavilia.taxi42.common.serialization.stick.StickDeserializers;
import org.quavilia.taxi42.common.serialization.stick.StickSerializers;
import org.quavilia.taxi42.common.serialization.stick.impl.TimeShiftDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.TimeShiftSerializer;
import org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating.CargoDriverRatingInfoDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating.CargoRatingLevelInfoDeserializer;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.ForbiddenPackagesManager;
import org.quavilia.taxi42.mobile.driver.LocationProvider;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.SettingsManager;
import org.quavilia.taxi42.mobile.driver.StateManager;
import org.quavilia.taxi42.mobile.driver.commands.ServerApiSerializer;
import org.quavilia.taxi42.mobile.driver.taximeter.TripInfo;
import org.quavilia.taxi42.mobile.driver.util.TripUtilsMobileApp;
import org.quavilia.taxi42.util.Formatters;
import org.quavilia.taxi42.util.StringUtils;

public class StickServerApiSerializerImpl implements ServerApiSerializer {
    /**
     * These collaborators are queried on each call rather than cached, so every message reflects
     * the settings, installed forbidden packages and last location at the moment it is built.
     */
    private final SettingsManager settingsManager;
    private final LocationProvider locationProvider;
    private final ForbiddenPackagesManager forbiddenPackagesManager;
    private final StateManager stateManager;

    public StickServerApiSerializerImpl(final SettingsManager settingsManager, final LocationProvider locationProvider, final ForbiddenPackagesManager forbiddenPackagesManager, final StateManager stateManager)
    {
        this.settingsManager = settingsManager;
        this.locationProvider = locationProvider;
        this.forbiddenPackagesManager = forbiddenPackagesManager;
        this.stateManager = stateManager;

        // The registries are static, so these registrations reach every user of StickSerializers
        // and StickDeserializers, and building a second instance registers again for the same
        // classes.
        StickSerializers.register(TimeShift.class, new TimeShiftSerializer());
        StickDeserializers.register(TimeShift.class, new TimeShiftDeserializer());

        // Only deserializers are registered for the two rating types; this class never serializes
        // them, and its rating requests send just a command name.
        StickDeserializers.register(RatingLevelInfo.class, new CargoRatingLevelInfoDeserializer());
        StickDeserializers.register(DriverRatingInfo.class, new CargoDriverRatingInfoDeserializer());
    }

    @Override
    public String serializeGetState(final DriverState driverState, final TripInfo tripInfo){
        // Trip figures are added only while the driver is on an order and the trip belongs to that
        // same order id; a null state, a null trip or a trip for another order falls through to
        // the bare state request.
        if (driverState != null && driverState.isOnOrder() &&
                tripInfo != null && driverState.getOrderId() == tripInfo.getOrderId())
        {
            // The trip distance is divided by 1000 before the DISTANCE_KM formatter is applied, so
            // a trip distance of 12500 becomes 12.5f.
            final float distance = tripInfo.getDistance() / 1000.0f;
            final int standDuration = tripInfo.getWait();

            // Pairs follow the header as c=state, distance, stand, pr; the price comes from
            // TripUtilsMobileApp using both the driver state and the trip, and the MONEY formatter
            // renders it.
            return make(
                    new String[]{"c", "state"},
                    new String[]{"distance", Formatters.DISTANCE_KM.get().format(distance)},
                    new String[]{"stand", String.valueOf(standDuration)},
                    new String[]{"pr", Formatters.MONEY.get().format(TripUtilsMobileApp.getResultTripPrice(driverState, tripInfo, 0))}
            );
        } else
        {
            return make(
                    new String[]{"c", "state"}
            );
        }
    }


    @Override
    public String serializeApplyDriverComissionPeriods(final int driverComissionPeriodId) {
        // Only a single id is sent under the ids key.
        return make(
                new String[]{"c", "apply-nocomprds"},
                new String[]{"ids", String.valueOf(driverComissionPeriodId)}
        );
    }

    @Override
    public String serializeDriverOn(final int stateId, final Boolean withoutPriority) {
        // The wop pair is optional: null leaves it out, true sends wop=1 and false sends wop=0, so
        // (3, true) ends with |c=on|stid=3|wop=1.
        if (withoutPriority != null) {
            return make(
                    new String[]{"c", "on"},
                    new String[]{"stid", String.valueOf(stateId)},
                    new String[]{"wop", withoutPriority ? "1" : "0"}
            );
        } else {
            return make(
                    new String[]{"c", "on"},
                    new String[]{"stid", String.valueOf(stateId)}
            );
        }
    }

    @Override
    public String serializeDriverOff(final boolean withAppClose) {
        return make(
                new String[] {"c", "off"}
        );
    }

    @Override
    public String serializeSetDriverState(final int stateId) {
        return make(
                new String[] {"c", "stt"},
                new String[] {"stid", String.valueOf(stateId)}
        );
    }

    @Override
    public String serializeSetOrderState(final int orderState) {
        return make(
                new String[] {"c", "ostt"},
                new String[] {"stid", String.valueOf(orderState)}
        );
    }

    @Override
    public String serializeRetrievePlaces()
    {
        return make(
                new String[] {"c", "places"}
        );
    }

    @Override
    public String serializeRetrieveCounts() {
        return make(
                new String[] {"c", "counts"}
        );
    }

    @Override
    public String serializeRetrieve99() {
        return make(
                new String[] {"c", "l99"}
        );
    }

    @Override
    public String serializeResetFixedPrice() {
        return make(
                new String[] {"c", "rfp"}
        );
    }

    @Override
    public String serializeRetrieveCarTypes() {
        return make(
                new String[] {"c", "cartypes"}
        );
    }

    @Override
    public String serializeRetrieveCarClasses() {
        return make(
                new String[] {"c", "carclasses"}
        );
    }

    @Override
    public String serializeRetrieveCargoTypes() {
        return make(
                new String[] {"c", "cargotypes"}
        );
    }

    @Override
    public String serializeRetrieveStatistics() {
        return make(
                new String[] {"c", "st"}
        );
    }

    @Override
    public String serializeEndOrder(final int orderId, final int stateId, final int price,
                                    final int paymentType, final double KMsFull, final int standDuration,
                                    final int tripDuration) {
        // Distance goes through String.valueOf(double) with no formatter, so 12.5 is sent as 12.5
        // and 3.0 as 3.0, unlike the formatted distance in serializeGetState; the pairs appear in
        // this order after the header.
        return make(
                new String[] {"c", "eo"},
                new String[] {"oid", String.valueOf(orderId)},
                new String[] {"stid", String.valueOf(stateId)},
                new String[] {"pr", String.valueOf(price)},
                new String[] {"mode", String.valueOf(paymentType)},
                new String[] {"stand", String.valueOf(standDuration)},
                new String[] {"distance", String.valueOf(KMsFull)},
                new String[] {"t", String.valueOf(tripDuration)}
        );
    }

    @Override
    public String serializeAcceptOrder(final int orderAcceptTime) {
        return make(
                new String[] {"c", "ao"},
                new String[] {"atime", String.valueOf(orderAcceptTime)}
        );
    }

    @Override
    public String serializeRejectOrder(final int rejectId) {
        return make(
                new String[] {"c", "ro"},
                new String[] {"rid", String.valueOf(rejectId)}
        );
    }

    @Override
    public String serializeRetrieveDistributedCalls(final int placeId) {
        return make(
                new String[] {"c", "dc"},
                new String[] {"plid", String.valueOf(placeId)}
        );
    }

    @Override
    public String serializeTakeOrder(final int callId, final int arriveTime) {
        return make(
                new String[] {"c", "to"},
                new String[] {"oid", String.valueOf(callId)},
                new String[] {"atime", String.valueOf(arriveTime)}
        );
    }

    @Override
    public String serializeCancelReserveOrder(final int callId, final int arriveTime) {
        return make(
                new String[] {"c", "crsvo"},
                new String[] {"oid", String.valueOf(callId)},
                new String[] {"atime", String.valueOf(arriveTime)}
        );
    }

    @Override
    public String serializeTransferMoney(final String callName, final int amount){
        // The call name is appended verbatim as the rcn value, and the amount is written as a
        // plain integer.
        return make(
                new String[] {"c", "trnsfr"},
                new String[] {"rcn", callName},
                new String[] {"sum", String.valueOf(amount)}
        );
    }

    @Override
    public String serializeTransferBonus(final String callName, final int amount){
        return make(
                new String[] {"c", "trnsfrb"},
                new String[] {"cid", callName},
                new String[] {"atime", String.valueOf(amount)}
        );
    }

    @Override
    public String serializeAddDriverCallRequest() {
        return make(
                new String[] {"c", "cm"}
        );
    }

    @Override
    public String serializeAddDriverClientRequest() {
        return make(
                new String[] {"c", "ccl"}
        );
    }

    @Override
    public String serializeRetrieveNearDistributedCalls() {
        return make(
                new String[] {"c", "dcnear"}
        );
    }

    @Override
    public String serializeRetrieveForDistributedCalls() {
        return make(
                new String[] {"c", "dcfor"}
        );
    }

    @Override
    public String serializeRetrieveAdvDistributedCalls(){
        return make(
                new String[] {"c", "dcadv"}
        );
    }

    @Override
    public String serializeRetrieveReservedDistributedCalls(){
        return make(
                new String[] {"c", "rsvs"}
        );
    }

    @Override
    public String serializeRetrieveInitialState(final String pushId) {
        // Uses the same c=state command as serializeGetState but adds the pushid pair instead of
        // trip figures.
        return make(
                new String[]{"c", "state"},
                new String[]{"pushid", pushId}
        );
    }

    @Override
    public String serializeRetrieveOrderPriceAddonsRef() {
        return make(
                new String[]{"c", "price-addons"}
        );
    }

    @Override
    public String serializeRetrieveOrderPriceAddonsPrices() {
        return make(
                new String[]{"c", "price-addons-prices"}
        );
    }

    @Override
    public String serializeSetOrderPriceAddons(final int[] priceAddonIds) {
        // A null or empty id array still sends the key, giving price-addons= with an empty value;
        // otherwise StringUtils.idsToString builds the value from the ids.
        return make(
                new String[]{"c", "set-price-addons"},
                new String[]{"price-addons", (priceAddonIds != null && priceAddonIds.length > 0) ? StringUtils.idsToString(priceAddonIds) : ""}
        );
    }

    @Override
    public String serializeSendManualStand(final long accuracyTime, final long locationTime) {
        // Both times are sent as plain decimal longs with no unit conversion.
        return make(
                new String[]{"c", "ms"},
                new String[]{"at", String.valueOf(accuracyTime)},
                new String[]{"lt", String.valueOf(locationTime)}
        );
    }

    @Override
    public String serializeBonusesToBill(final int amount){
        return make(
                new String[]{"c", "btb"},
                new String[]{"sum", String.valueOf(amount)}
        );
    }

    @Override
    public String serializeRetrievePriorityBuyParams(){
        return make(
                new String[]{"c", "pbp"}
        );
    }

    @Override
    public String serializeBuyPriority(){
        return make(
                new String[]{"c", "pb"}
        );
    }

    @Override
    public String serializeRetrieveDriverRequests(){
        return make(
                new String[]{"c", "reqs"}
        );
    }

    @Override
    public String serializeAddDriverRequest(final int reason, final String comment){
        // The reason code goes out under id and the free-text comment under r; a null comment
        // would be appended as the text null.
        return make(
                new String[]{"c", "req"},
                new String[]{"id", String.valueOf(reason)},
                new String[]{"r", comment}
        );
    }

    @Override
    public String serializeRetrieveSoundNotifications(){
        return make(
                new String[]{"c", "sntfs"}
        );
    }

    @Override
    public String serializeRetrieveAnnouncements(){
        return make(
                new String[]{"c", "antfs"}
        );
    }

    @Override
    public String serializeSetDirection(final String townFreeText, final String streetFreeText, final String houseFreeText){
        // The three free-text parts are appended verbatim under separate keys, each possibly null.
        return make(
                new String[]{"c", "dirset"},
                new String[]{"dtwn", townFreeText},
                new String[]{"dstr", streetFreeText},
                new String[]{"dh", houseFreeText}
        );
    }

    @Override
    public String serializeClearDirection(){
        return make(
                new String[]{"c", "dirclear"}
        );
    }

    @Override
    public String serializeRetrieveAcquiringBindings(){
        return make(
                new String[]{"c", "acqb"}
        );
    }

    @Override
    public String serializeStartAcquiringPayment(final String uid, final double sum, final boolean sbol) {
        // A non-empty uid selects the uid form, which omits sbol; a null or empty uid sends sum
        // followed by sbol=1 or sbol=0 instead. String.valueOf renders sum as a double, so 150 is
        // sent as 150.0.
        if (uid != null && !uid.isEmpty()){
            return make(
                    new String[]{"c", "stacqp"},
                    new String[]{"uid", uid},
                    new String[]{"sum", String.valueOf(sum)}
            );
        } else {
            return make(
                    new String[]{"c", "stacqp"},
                    new String[]{"sum", String.valueOf(sum)},
                    new String[]{"sbol", sbol ? "1" : "0"}
            );
        }
    }

    @Override
    public String serializeApplicationConfirmOrder(final MobileDeviceState deviceState) {
        // deviceState is dereferenced without a null check, so callers must pass a non-null state.
        return make(
                new String[]{"c", "mdao"},
                new String[]{"devstate", String.valueOf(deviceState.getState())}
        );
    }

    @Override
    public String serializeRetrieveNavigationMethods() {
        return make(
                new String[]{"c", "navmthds"}
        );
    }

    @Override
    public String serializeRetrieveDriverComissionPeriods() {
        return make(
                new String[]{"c", "nocomprds"}
        );
    }

    @Override
    public String serializeSendDriverPhoto(final byte[] photo) {
        // NO_WRAP keeps the Base64 text free of line breaks, so the whole photo stays a single
        // value inside the message.
        final String carPhoto = Base64.encodeToString(photo, Base64.NO_WRAP);

        return make(
                new String[] {"c", "car-photo"},
                new String[] {"photo", carPhoto}
        );
    }

    @Override
    public String serializeSendDriverPhotos(final byte[] photoCf, final byte[] photoCb, final byte[] photoCds, final byte[] photoCps) {
        // Each of the four photos is encoded the same way and sent under its own key, in this
        // fixed order.
        final String carPhotoCf = Base64.encodeToString(photoCf, Base64.NO_WRAP);
        final String carPhotoCb = Base64.encodeToString(photoCb, Base64.NO_WRAP);
        final String carPhotoCds = Base64.encodeToString(photoCds, Base64.NO_WRAP);
        final String carPhotoCps = Base64.encodeToString(photoCps, Base64.NO_WRAP);
        return make(
                new String[] {"c", "car-photos"},
                new String[] {"photo-cf", carPhotoCf},
                new String[] {"photo-cb", carPhotoCb},
                new String[] {"photo-cds", carPhotoCds},
                new String[] {"photo-cps", carPhotoCps}
        );
    }

    @Override
    public String serializeGetReturningDistance() {
        return make(
                new String[] {"c", "grdist"}
        );
    }

    @Override
    public String serializeTimeShiftExchange(final TimeShift myTimeShift)
    {
        // The serialized TimeShift is appended after one more separator, using the
        // TimeShiftSerializer registered in the constructor; the layout of that tail is set by the
        // serializer.
        return make(
                new String[] {"c", "tsx"}
        ) + "|" + StickSerializers.serialize(myTimeShift);
    }

    @Override
    public String serializeForbiddenPackages(final Set<String> forbiddenPackages){
        // Returns null, not an empty string, for a null or empty set, which make treats as nothing
        // to add; otherwise {"a","b"} gives fa=a,b in the set's iteration order.
        if (forbiddenPackages != null && !forbiddenPackages.isEmpty()) {
            return "fa=" + StringUtils.concat(forbiddenPackages, ",");
        }
        return null;
    }

    @Override
    public String serializeGetCargoRatingLevelInfos() {
        return make(
                new String[]{"c", "rl"}
        );
    }

    @Override
    public String serializeGetCargoDriverRatingInfo() {
        return make(
                new String[]{"c", "ri"}
        );
    }

    @Override
    public String serializeRequestPasswordRestore(final String callName) {
        // Unlike make, this path builds a Message: the d property carries the callName argument
        // instead of the stored call name, and app, aad and icd are not included.
        final Settings settings = settingsManager.getSettings();
        final Location location = locationProvider.getLastLocation();

        Message message = new Message();

        message.setProperty("c", "rpass");
        message.setProperty("d", callName);

        // Password and version are set only when present, so absent values leave the property out
        // instead of writing null.
        if (settings.getPassword() != null) {
            message.setProperty("p", settings.getPassword());
        }
        if (settings.getVersion() != null) {
            message.setProperty("v", settings.getVersion());
        }

        // Location values pass through BaseStickProtocol.toString here, whereas make appends them
        // with StringBuilder's default number text.
        if (location != null) {
            message.setProperty("lat", BaseStickProtocol.toString(location.getLatitude()));
            message.setProperty("lon", BaseStickProtocol.toString(location.getLongitude()));
            message.setProperty("spd", BaseStickProtocol.toString(location.getSpeed()));
            message.setProperty("acc", BaseStickProtocol.toString(location.getAccuracy()));
            message.setProperty("ldt", BaseStickProtocol.toString(location.getTime()));
        }

        // The same forbidden-package list as in make is attached, but set directly as the fa
        // property instead of through serializeForbiddenPackages.
        final Set<String> forbiddenPackages = forbiddenPackagesManager.getInstalledForbiddenPackages();
        if (forbiddenPackages != null && !forbiddenPackages.isEmpty()) {
            message.setProperty("fa", StringUtils.concat(forbiddenPackages, ","));
        }

        // StickSerializers decides the final text layout of the whole Message.
        return StickSerializers.serialize(message);
    }

    @Override
    public String serializeRetrieveNextOrders() {
        return make(
                new String[] {"c", "nos"}
        );
    }

    @Override
    public String serializeRequestLastSuccessfulOrderReceipt() {
        return make(
                new String[]{"c", "lsor"}
        );
    }

    @Override
    public String serializeGetAgreementText() {
        // makeSimple sends only c=atxt, with no call name, password, version, package list or
        // location.
        return makeSimple(
                new String[] {"c", "atxt"}
        );
    }

    @Override
    public String serializeRemoveAcquiringBinding(final String uid){
        return make(
                new String[] {"c", "rmbinding"},
                new String[] {"uid", uid}
        );
    }


    /**
     * Make string, containing given input params as stick protocol message body.
     * @param bodyParams list of pairs containing (propName, propValue)
     * @return string containing the "|"-separated message body
     */
    private String makeSimple(final Object[]... bodyParams) {
        final StringBuilder output = new StringBuilder();

        // A null varargs array yields an empty string.
        if (bodyParams != null)
        {
            for (Object[] bodyParam : bodyParams)
            {
                // The separator goes only between pairs, so a single pair {c, atxt} gives c=atxt
                // with no leading separator.
                if (output.length() > 0)
                {
                    output.append("|");
                }
                // Each pair needs at least two elements; any extra elements are ignored, and
                // values are appended as given, with a null becoming the text null.
                output.append(bodyParam[0]).append("=").append(bodyParam[1]);
            }
        }

        return output.toString();
    }

    /**
     * Make string, containing given input params and device data as stick protocol message body.
     * @param bodyParams list of pairs containing (propName, propValue)
     * @return string containing the "|"-separated message body
     */
    private String make(final Object[]... bodyParams) {
        // The settings object is used without a check, so getSettings must return non-null; a null
        // last location only leaves out the location pairs.
        final Settings settings = settingsManager.getSettings();
        final Location location = locationProvider.getLastLocation();
        final StringBuilder output = new StringBuilder();

        final String callname = settings.getCallName();
        final String password = settings.getPassword();
        final String version = settings.getVersion();

        // Header pairs appear in a fixed order, and p and v are skipped when null; with call name
        // A1, password pw and version 7 the header begins d=A1|p=pw|v=7.
        if (callname != null) {
            output.append("d=").append(callname);
        }
        if (password != null) {
            output.append("|p=").append(password);
        }
        if (version != null) {
            output.append("|v=").append(version);
        }
        // The app, aad and icd pairs are written on every call, whatever values the settings
        // return.
        output.append("|app=taxi42|aad=").append(settings.getAutoAcceptDistance()).append("|icd=").append(settings.getIntercityDistance());

        // The helper returns a complete fa=... pair or null, so only the separator is added here.
        final String forbiddenPackages = serializeForbiddenPackages(forbiddenPackagesManager.getInstalledForbiddenPackages());
        if (forbiddenPackages != null && !forbiddenPackages.isEmpty()) {
            output.append("|").append(forbiddenPackages);
        }

        if (location != null)
        {
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            final float speed = location.getSpeed();
            final float accuracy = location.getAccuracy();
            final long gpsTimeStamp = location.getTime();

            // Coordinates use StringBuilder's default double and float text, so a speed of 12f
            // appears as spd=12.0 and the timestamp as a plain long.
            output.append("|lat=").append(latitude);
            output.append("|lon=").append(longitude);
            output.append("|spd=").append(speed);
            output.append("|acc=").append(accuracy);
            output.append("|ldt=").append(gpsTimeStamp);
        }

        // Command pairs always come after the header and location, so serializeSetDriverState(5)
        // ends with |c=stt|stid=5; each value is appended verbatim, with no escaping of separator
        // characters.
        if (bodyParams != null)
        {
            for (Object[] bodyParam : bodyParams)
            {
                output.append("|").append(bodyParam[0]).append("=").append(bodyParam[1]);
            }
        }

        return output.toString();
    }
}
