/*
 * Accumulates trip distance and waiting seconds once per period on the given Handler, reading the
 * last location and speed and writing the result back through TripInfoManager. Before the client
 * has sat, every tick with a location adds the elapsed seconds to waiting. After sitting, distance
 * is added for moving intervals, and waiting is added either after a stand buffer (AUTO) or while
 * a manually started stand lasts (MANUAL). Each tick ends by storing the time, position and speed,
 * which the next tick uses as its reference. While the pause flag holds, ticks do no accounting.
 */
package org.quavilia.taxi42.mobile.driver.taximeter;

import android.location.Location;
import android.os.Handler;

import org.quavilia.taxi42.common.location.LocationHelper;
import org.quavilia.taxi42.mobile.driver.LocationProvider;
import org.quavilia.taxi42.mobile.driver.Speedometer;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;

public class Taximeter {

    /**
     * This is the tick length, but waiting is measured from the stored previous tick time, not
     * from this constant.
     */
    private final static long PERIOD = 1000;//ms

    private final double standSpeedBorder;
    private final int standStartBuffer;
    private final Speedometer speedometer;
    private final LocationProvider locationProvider;
    private final TripInfoManager tripInfoManager;
    private final Handler handler;
    private TripStandMode tripStandMode;
    private boolean paused = false;

    Taximeter(double standSpeedBorder, int standStartBuffer, TripStandMode tripStandMode, Speedometer speedometer, LocationProvider locationProvider, TripInfoManager tripInfoManager, Handler handler) {
        this.speedometer = speedometer;
        this.tripInfoManager = tripInfoManager;
        this.locationProvider = locationProvider;
        this.standSpeedBorder = standSpeedBorder;
        this.tripStandMode = tripStandMode;
        this.standStartBuffer = standStartBuffer;
        this.handler = handler;
    }

    /**
     * Dividing by 3.6 turns a km/h border into m/s. With a border of 5, speeds up to about 1.39
     * count as standing and speeds above about 2.78 count as moving fast; values between are
     * neither.
     */
    boolean isMovingFast(float speed) {
        return speed > this.standSpeedBorder / 3.6f * 2d;
    }

    boolean isStanding(float speed) {
        return speed <= this.standSpeedBorder / 3.6f;
    }

    private void processClientWaitingIteration(TripInfo tripInfo, int time, Location location) {
        // The stand start is set only on the first waiting tick, even when there is no location.
        if (!tripInfo.hasStartStandTime()) {
            tripInfo.setStandStartTime(time);
        }

        // Without a fix no wait is added, but iteration still moves the stored time forward, so
        // those seconds are never counted.
        if (location == null) {
            return;
        }

        int waitSec = time - tripInfo.getTime();
        tripInfo.addWait(waitSec);
    }

    private void processClientOnOrderIteration(TripInfo tripInfo, float speed, Location location, int time) {
        if (location == null) {
            return;
        }

        // Standing is judged from the speed stored by the previous tick, so each transition is
        // seen for one tick only.
        boolean prevStanding = isStanding(tripInfo.getSpeed());
        boolean startStanding = isStanding(speed);
        boolean startMoving = isMovingFast(speed);

        int distanceMeters = 0;
        // A zero latitude means no position is known yet, so that interval adds no distance.
        if (tripInfo.getLat() != 0 && location.getLatitude() != 0) {
            distanceMeters = LocationHelper.getDistanceMeters(location.getLatitude(), location.getLongitude(), tripInfo.getLat(), tripInfo.getLon());
        }

        if (startStanding) {
            // Distance is credited only when the previous tick was moving, as the path from that
            // stored point to here.
            if (!prevStanding) {
                tripInfo.addDistance(distanceMeters);
            }

            // In AUTO the first standing tick starts the buffer. In MANUAL, wait accrues only
            // after startStand has set a stand start.
            if (tripStandMode == TripStandMode.AUTO && !tripInfo.hasStartStandTime()) {
                tripInfo.setStandStartTime(time);
            } else if (tripStandMode == TripStandMode.MANUAL && tripInfo.hasStartStandTime()) {
                int waitSec = time - tripInfo.getTime();
                tripInfo.addWait(waitSec);
            } else if (tripStandMode == TripStandMode.AUTO && prevStanding) {
                // Once the buffer has elapsed, the first tick to cross it adds the whole buffer,
                // and later ticks add their own gap. With a buffer of 30 and a stand started at
                // 100, the tick at 130 (previous tick 129) adds 30, and the tick at 131 adds 1.
                if ((time - tripInfo.getStandStartTime()) >= standStartBuffer) {
                    if (tripInfo.getTime() >= tripInfo.getStandStartTime() + standStartBuffer) {
                        int waitSec = time - tripInfo.getTime();
                        tripInfo.addWait(waitSec);
                    } else {
                        tripInfo.addWait(standStartBuffer);
                    }
                }
            }
        } else {
            // Any speed above the standing border lifts a pause.
            paused = false;
            if (!prevStanding) {
                tripInfo.addDistance(distanceMeters);
                // A moving tick that follows a moving tick clears any stand start, so the next
                // stand restarts the buffer.
                tripInfo.setStandStartTime(0);
            } else if (tripStandMode == TripStandMode.MANUAL && tripInfo.hasStartStandTime() && startMoving) {
                int waitSec = time - tripInfo.getTime();
                tripInfo.addWait(waitSec);
                tripInfo.setStandStartTime(0);
            } else if (tripStandMode == TripStandMode.AUTO && ((time - tripInfo.getStandStartTime()) >= standStartBuffer)) {
                if ((tripInfo.getTime() - tripInfo.getStandStartTime()) >= standStartBuffer) {
                    int waitSec = time - tripInfo.getTime();
                    tripInfo.addWait(waitSec);
                    tripInfo.setStandStartTime(0);
                } else {
                    tripInfo.addWait(standStartBuffer);
                }
            }
        }
    }

    private void iteration() {
        TripInfo tripInfo = tripInfoManager.getTripInfo();
        if (tripInfo == null) {
            return;
        }

        int time = TimeUtils.serverTimeSeconds();
        Location location = this.locationProvider.getLastLocation();
        float speed = this.speedometer.getSpeed();

        try {
            // While paused the tick is skipped, yet the finally block still advances the stored
            // time, so paused seconds never become wait.
            if (ensurePaused(location)) {
                return;
            }
            if (!tripInfo.hasSitTime()) {
                processClientWaitingIteration(tripInfo, time, location);
            } else {
                processClientOnOrderIteration(tripInfo, speed, location, time);
            }
        } finally {
            // Runs even after an early return, keeping the reference for the next tick. Position
            // and speed keep their old values when there is no fix.
            tripInfo.setTime(time);
            if (location != null) {
                tripInfo.setLat(location.getLatitude());
                tripInfo.setLon(location.getLongitude());
                tripInfo.setSpeed(speed);
            }
            this.tripInfoManager.setTripInfo(tripInfo);
        }
    }

    private boolean ensurePaused(Location location) {
        if (!this.paused) {
            return false;
        } else if (location == null) {
            this.paused = false;
            return false;
        }

        TripInfo tripInfo = this.tripInfoManager.getTripInfo();
        // A pause also ends when there is no trip, when the client has not sat, or when the car
        // moves fast.
        if (tripInfo == null || !tripInfo.hasSitTime() || isMovingFast(this.speedometer.getSpeed())) {
            this.paused = false;
        }
        return this.paused;
    }

    TripStandMode getTripStandMode() {
        return tripStandMode;
    }

    void setTripStandMode(TripStandMode tripStandMode) {
        if (this.tripStandMode == tripStandMode) {
            return;
        }
        // Settles the elapsed time under the old mode before switching. Clearing the stand start
        // afterwards means the new mode begins with no stand.
        iteration();
        TripInfo tripInfo = this.tripInfoManager.getTripInfo();
        tripInfo.setStandStartTime(0);
        this.tripStandMode = tripStandMode;
        this.tripInfoManager.setTripInfo(tripInfo);
    }

    private final Runnable periodicExecutor = new Runnable() {
        @Override
        public void run() {
            try {
                iteration();
            } finally {
                // Reposting in finally keeps the ticks going even when an iteration throws.
                handler.postDelayed(this, PERIOD);
            }
        }
    };

    void start() {
        // Removing the pending callback first keeps a single chain of ticks when start is called
        // again.
        stop();
        this.handler.postDelayed(this.periodicExecutor, PERIOD);
    }

    void stop() {
        this.handler.removeCallbacks(this.periodicExecutor);
    }

    void pause() {
        if (this.paused) {
            return;
        }

        TripInfo tripInfo = tripInfoManager.getTripInfo();
        // Pausing is possible only after the client has sat; unPause has the same condition.
        if (tripInfo == null || !tripInfo.hasSitTime()) {
            return;
        }

        paused = true;
    }

    void unPause() {
        if (!this.paused) {
            return;
        }

        TripInfo tripInfo = tripInfoManager.getTripInfo();
        if (tripInfo == null || !tripInfo.hasSitTime()) {
            return;
        }

        paused = false;
    }

    boolean paused() {
        return paused;
    }

    void setSitTime(int time) {
        TripInfo tripInfo = this.tripInfoManager.getTripInfo();
        if (tripInfo.hasSitTime()) {
            return;
        }

        // A final tick closes the waiting phase before the sit time switches later ticks to
        // on-order accounting. The stand start is then cleared for that phase.
        iteration();

        tripInfo.setStandStartTime(0);
        tripInfo.setSitTime(time);
        this.tripInfoManager.setTripInfo(tripInfo);
    }
}
