/*
 * The driver's home screen. It picks a layout from the current state, wires its buttons to the
 * other screens and refreshes the badge counters on each state update. Back is confirmed in a
 * dialog, and an exit that goes through a driver-off request is completed in commandSuccess.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.DriverOffResponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;

public class MainActivity extends StatusableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When offline or without a state the app exits at once. Otherwise it asks the server for driver-off
                // with app close, and the exit follows in commandSuccess.
                Utils.newYesNoDialog(MainActivity.this, "Выход", "Выйти из программы?",
                        "Выйти", "Отмена", view -> {
                            // state() is read at confirmation time, not when the callback was
                            // created.
                            if (state() == null || state().isOffline()) {
                                doExitApplication(false);
                            } else {
                                application().getCommander().driverOff(true, null, ACTIVITY_COMMAND_LISTENER);
                            }
                        })
                        .show();
            }
        };

        // The layout depends on two things: light versus cargo, and whether placeNum is
        // non-negative. For example, a light state with placeNum -1 gets ma_main_no_places, and a
        // missing state falls back to ma_main.
        DriverState state = state();
        if (state == null) {
            setContentView(R.layout.ma_main);
        } else {
            if (state.isLight()) {
                if (state.getPlaceNum() >= 0) {
                    setContentView(R.layout.ma_main);
                } else {
                    setContentView(R.layout.ma_main_no_places);
                }
            } else {
                if (state.getPlaceNum() >= 0) {
                    setContentView(R.layout.ma_main_cargo);
                } else {
                    setContentView(R.layout.ma_main_cargo_no_places);
                }
            }
        }

        // The orders, directions, statistics, settings and announcements buttons are used without
        // null checks, so every one of the four layouts must contain them.
        findViewById(R.id.orders_button).setOnClickListener(view -> {
            Intent intent = new Intent(this, OrdersActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.directions_button).setOnClickListener(view -> {
            Intent intent = new Intent(this, DirectionsActivity.class);
            startActivity(intent);
        });

        Button button = findViewById(R.id.places_button);
        // Only the places button is null-checked, so it may be absent from the chosen layout.
        if (button != null) {
            button.setOnClickListener(view -> {
                Intent intent = new Intent(this, PlacesActivity.class);
                startActivity(intent);
            });
        }

        findViewById(R.id.statistics_button).setOnClickListener(view -> {
            Intent intent = new Intent(this, StatisticsActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.settings_button).setOnClickListener(view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });

        // SINGLE_TOP with CLEAR_TOP reuses an announcements screen already in the stack and closes
        // those above it, instead of stacking another copy.
        View.OnClickListener clickListener = view -> {
            Intent intent = new Intent(this, AnnouncementsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        };
        findViewById(R.id.announcements_button).setOnClickListener(clickListener);
    }

    @Override
    protected void onViewStateUpdate(DriverState state) {
        // A non-null state is expected here. Counts above 9 show as "9+", so 12 gives "9+" and 3
        // gives "3".
        super.onViewStateUpdate(state);

        TextView tv = findViewById(R.id.orders_notification_text);
        tv.setText(state.getReservedOrdersCount() > 9 ? "9+" : String.valueOf(state.getReservedOrdersCount()));

        // Visibility of the orders badge follows hasReservedOrders, not the count it shows. The
        // announcements badge is shown for any count above zero.
        findViewById(R.id.orders_notification).setVisibility(
                state.hasReservedOrders() ? View.VISIBLE : View.GONE);

        tv = findViewById(R.id.announcements_notification_text);
        tv.setText(state.getNewAnnouncementsCount() > 9 ? "9+" : String.valueOf(state.getNewAnnouncementsCount()));

        findViewById(R.id.announcements_notification).setVisibility(
                state.getNewAnnouncementsCount() > 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.directions_notification).setVisibility(
                state.hasDirection() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void commandSuccess(Response response) {
        // Only a driver-off response that reports app close ends the app. Other responses get no
        // handling in this override, and the base commandSuccess is not called.
        if (response instanceof DriverOffResponse) {
            DriverOffResponse driverOffResponse = (DriverOffResponse) response;
            if (driverOffResponse.isWithAppClose()) {
                doExitApplication(false);
            }
        }
    }
}
