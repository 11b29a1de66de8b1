/*
 * Drives a Taximeter from driver state changes. It creates and starts one when a state needs a
 * taximeter, stops it and drops the trip record when a state does not, and keeps the stand mode
 * and sit time in step with each new state. The TripInfoManager built over the given Storage is
 * shared with the Taximeter, so the stand, pause and reset methods here change the same record the
 * periodic ticks update. Most of these methods do nothing, or return false or null, until both a
 * taximeter and a trip record exist.
 */
package org.quavilia.taxi42.mobile.driver.taximeter;

import android.location.Location;
import android.os.Handler;

import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.LocationProvider;
import org.quavilia.taxi42.mobile.driver.Speedometer;
import org.quavilia.taxi42.mobile.driver.StateChangeProcessor;
import org.quavilia.taxi42.mobile.driver.Storage;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;
import org.quavilia.taxi42.mobile.driver.util.TripUtilsMobileApp;
import org.quavilia.taxi42.util.DateTimeConstants;

public class TaximeterManager implements StateChangeProcessor {
    private LocationProvider locationProvider;
    private Speedometer speedometer;
    private TripInfoManager tripInfoManager;
    private Taximeter taximeter;
    private Handler handler;

    public TaximeterManager(LocationProvider locationProvider, Speedometer speedometer, Storage storage, Handler handler) {
        this.tripInfoManager = new TripInfoManager(storage);
        this.locationProvider = locationProvider;
        this.speedometer = speedometer;
        this.handler = handler;
    }

    @Override
    public void processStateChange(DriverState previousState, DriverState currentState) {
        // Enabling runs first so the checks below see the taximeter created or removed for this
        // state.
        this.tryEnableTaximeter(currentState);
        if(currentState == null || !this.canOperate()) {
            return;
        }

        // Each state may switch between AUTO and MANUAL; Taximeter ignores a repeat of its current
        // mode.
        this.taximeter.setTripStandMode(this.getTripStandMode(currentState));
        if(currentState.isSit()) {
            // The state time is divided by SECOND_MS into whole seconds; Taximeter records it only
            // the first time.
            this.taximeter.setSitTime((int)(currentState.getTime() / DateTimeConstants.SECOND_MS));
        }
    }

    public void tryEnableTaximeter(DriverState state) {
        if(!TripUtilsMobileApp.driverStateNeedsTaximeter(state)) {
            if(this.taximeter != null) {
                this.taximeter.stop();
                this.taximeter = null;
            }
            // Unlike close, this clears the trip record and drops the accumulated distance and
            // waiting.
            this.tripInfoManager.setTripInfo(null);
            return;
        }

        // For a sat state, the state time also serves as the sit time.
        this.ensureTripInfo(state.getOrderId(),
                TripUtilsMobileApp.getTaximeterStartTime(state),
                state.isSit() ? state.getTime() : 0);

        if(this.taximeter == null) {
            // Stand border and buffer come from the state only when the taximeter is created;
            // later states with other parameters do not rebuild it.
            this.taximeter = new Taximeter(state.getTaximeterParams().getStandBorderSpeed(), state.getTaximeterParams().getStandBufferSeconds(), this.getTripStandMode(state), this.speedometer, this.locationProvider, this.tripInfoManager, this.handler);
            this.taximeter.start();
        }
    }

    public boolean hasTaximeter() {
        return this.taximeter != null;
    }

    public TripInfo getTripInfo() {
        return !this.hasTaximeter() ? null : this.tripInfoManager.getTripInfo();
    }

    public TripStandMode getTripStandMode(DriverState state) {
        // Only a light, fixed-price state gets MANUAL; a null state gets AUTO.
        return state == null || !state.isLight() || !state.isFixedPrice()
                ? TripStandMode.AUTO
                : TripStandMode.MANUAL;
    }

    public boolean manualStandMode() {
        return this.canOperate() && this.taximeter.getTripStandMode() == TripStandMode.MANUAL;
    }

    public boolean inStandingMode() {
        if(!this.canOperate()) {
            return false;
        }
        return this.getTripInfo().hasStartStandTime();
    }

    /**
     * Unlike the methods below, this does not check canOperate, so a trip record must exist.
     */
    public void resetTripInfo() {
        TripInfo tripInfo = this.tripInfoManager.getTripInfo();
        tripInfo.setDistance(0);
        tripInfo.setWait(0);
        this.tripInfoManager.setTripInfo(tripInfo);
    }

    public void startStand() {
        if(!this.canOperate() || this.taximeter.getTripStandMode() != TripStandMode.MANUAL) {
            return; 
        }

        TripInfo tripInfo = this.getTripInfo();
        if(tripInfo.hasStartStandTime()) {
            return;
        }

        // A manual stand starts at the current server time in seconds. From then on, the Taximeter
        // adds each tick's gap as wait until stopStand or fast movement clears the stand.
        tripInfo.setStandStartTime(TimeUtils.serverTimeSeconds());
        this.tripInfoManager.setTripInfo(tripInfo);
    }

    public void stopStand() {
        if(!this.canOperate() || this.taximeter.getTripStandMode() != TripStandMode.MANUAL) {
            return; 
        }

        TripInfo tripInfo = this.getTripInfo();
        if(!tripInfo.hasStartStandTime()) {
            return;
        }

        // Resetting the stand start to zero ends the manual stand.
        tripInfo.setStandStartTime(0);
        this.tripInfoManager.setTripInfo(tripInfo);
    }

    public void pause() {
        if(!this.canOperate()) {
            return;
        }
        this.taximeter.pause();
    }

    public void unPause() {
        if(!this.canOperate()) {
            return;
        }
        this.taximeter.unPause();
    }

    public boolean paused() {
        if(!this.canOperate()) {
            return false;
        }
        return this.taximeter.paused();
    }

    public void close() {
        if(!this.hasTaximeter()) {
            return;
        }

        // Stops the ticks but leaves the trip record stored, unlike disabling through
        // tryEnableTaximeter.
        this.taximeter.stop();
        this.taximeter = null;
    }

    private void ensureTripInfo(int orderId, long startTaximeterTime, long sitTime) {
        TripInfo tripInfo = this.tripInfoManager.getTripInfo();
        // A record for the same order is kept as it is, so repeated states for one order do not
        // reset its totals.
        if(tripInfo != null && tripInfo.getOrderId() == orderId) {
            return;
        }

        Location location = this.locationProvider.getLastLocation();
        int serverTimeSeconds = TimeUtils.serverTimeSeconds();
        int startTaximeterTimeSeconds = (int)(startTaximeterTime / DateTimeConstants.SECOND_MS);
        int sitTimeSeconds = (int)(sitTime / DateTimeConstants.SECOND_MS);
        // Before sitting, the stand start and the initial wait both count from the taximeter
        // start: with a start at 1000 s and the current time at 1090 s, waiting begins at 90.
        // After sitting, both are zero.
        int standStartTimeSeconds = sitTimeSeconds != 0 ? 0 : startTaximeterTimeSeconds;
        // With no fix the coordinates are zero, which Taximeter treats as having no previous
        // position.
        double lat = location == null ? 0 : location.getLatitude();
        double lng = location == null ? 0 : location.getLongitude();
        TripInfo newTripInfo = new TripInfo(orderId, sitTimeSeconds, standStartTimeSeconds, serverTimeSeconds, this.speedometer.getSpeed(), lat, lng, 0, sitTimeSeconds == 0 ? (serverTimeSeconds - startTaximeterTimeSeconds) : 0);
        this.tripInfoManager.setTripInfo(newTripInfo);
    }

    private boolean canOperate() {
        return this.hasTaximeter() && this.hasTripInfo();
    }

    private boolean hasTripInfo() {
        return this.tripInfoManager.getTripInfo() != null;
    }
}
