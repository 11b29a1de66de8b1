/*
 * Feeds single events straight into screens under Robolectric and checks what the views then show:
 * a new log line, a driver state that carries a message, and a rating reply. Each test builds its
 * screen through open(), which runs the activity's full lifecycle and then drains the main looper,
 * so work the screen posted has landed before any assertion. The setup method applies state code 1
 * with no message before every test, so each test starts from the same driver state.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;
import org.quavilia.taxi42.mobile.driver.Driver42a;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.Log42;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.CargoRatingResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the screens show once a reply or an action reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Application instance from Robolectric, cast to the app's own class; the setup method and
     * every test reach the state manager through it.
     */
    private Driver42a app;

    @Before
    public void offline() {
        // Applying a fixed state here keeps a state applied by one test from leaking into the
        // next.
        app = (Driver42a) RuntimeEnvironment.getApplication();
        app.getStateManager().applyState(state(1, null));
    }

    /**
     * Builds a DriverState from a raw code and message; the codes used are passed as is and not
     * interpreted here.
     */
    private static DriverState state(int code, String message) {
        DriverState state = new DriverState();
        state.setState(code);
        state.setMessage(message);
        return state;
    }

    private <T extends Activity> T open(Class<T> screen) {
        // Uses a plain explicit intent for the screen, with no extras.
        return open(screen, new Intent(app, screen));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume before get() hands it back.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling the main looper runs the tasks the screen posted while starting, so its views are
        // filled before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void logScreenIsToldOfNewLines() {
        LogActivity screen = open(LogActivity.class);
        RecyclerView list = screen.findViewById(R.id.log_list_view);
        // Starts at -1 so the assertion fails if the adapter never reports an insertion.
        AtomicInteger inserted = new AtomicInteger(-1);
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.set(positionStart);
            }
        });

        // Logging goes through Log42 only; the test expects the open log screen's adapter to be
        // notified of the new line.
        Log42.d("новая строка");

        // The reported start must be the index of the newest item; with 12 items in the log,
        // position 11 must be reported.
        assertEquals(Log42.getLogItems().size() - 1, inserted.get());
    }

    @Test
    public void messageOfARoutedStateShowsOnTheScreenItLeadsTo() {
        // The state is applied before the main screen opens, so the main screen routes on
        // creation.
        app.getStateManager().applyState(state(100, "Доступ заблокирован"));
        Activity main = open(MainActivity.class);
        // getNextStartedActivity only records the intent; the test opens the login screen itself
        // from that intent.
        Intent routed = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), routed.getComponent().getClassName());

        // The routed intent is passed on as is, so whatever it carries reaches the login screen.
        Activity login = open(LoginActivity.class, routed);

        // The snackbar's text view uses an id from the Material library and is found in the
        // activity's view tree once shown.
        TextView snackbar = login.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(snackbar);
        assertEquals("Доступ заблокирован", snackbar.getText().toString());
    }

    @Test
    public void ratingShowsTodaysMoneyWithoutYesterdays() {
        CargoRatingActivity screen = open(CargoRatingActivity.class);
        // An anonymous subclass with an initializer block fills the reply's fields before
        // commandSuccess handles it.
        screen.commandSuccess(new CargoRatingResponse() {{
            ratingLevelInfos = Collections.singletonList(new RatingLevelInfo("Первый", 100));
            driverRatingInfo = new DriverRatingInfo(1, 50, 80, 40, -1, 500, -1, 5, -1);
        }});

        assertEquals(View.VISIBLE, screen.findViewById(R.id.cargo_rating_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cargo_rating_money_today_layout).getVisibility());
        // The 500 from the reply must show with the currency suffix appended.
        assertEquals("500 руб.", ((TextView) screen.findViewById(R.id.cargo_rating_money_today_text)).getText().toString());
        // The row for the previous period's money must stay hidden for this reply.
        assertEquals(View.GONE, screen.findViewById(R.id.cargo_rating_money_previous_layout).getVisibility());
    }
}
