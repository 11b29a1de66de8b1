package org.quavilia.taxi42.mobile.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;


import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.common.AcquiringPaymentStartInfo;
import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.mobile.driver.Driver42a;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.AcquiringPaymentStartInfoResponse;
import org.quavilia.taxi42.mobile.driver.commands.DistributedOrdersListReponse;
import org.quavilia.taxi42.mobile.driver.commands.GetAgreementResponse;
import org.quavilia.taxi42.mobile.driver.commands.GetStateAndClassifiersResponse;
import org.quavilia.taxi42.mobile.driver.commands.StatisticsResponse;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each screen and the shift, yes/no and message-box dialogs open from the intent or the action the
 * app itself uses, with the views their code looks up. No dispatch server is needed: replies are
 * handed to the screens as the commander would hand them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    private static final int[] STATUS = {R.id.header, R.id.footer, R.id.call_name_text, R.id.balance_text,
            R.id.bonuses_caption, R.id.bonus_balance, R.id.state_column, R.id.state_image, R.id.state_text,
            R.id.place_name_text, R.id.gps_image, R.id.gps_text, R.id.connection_image, R.id.connection_text};
    private static final int[] ORDER_INFO = {R.id.order_from_text, R.id.order_to_text, R.id.addr_to_group,
            R.id.order_comment_text, R.id.bonus_mark, R.id.serviceOverprice_mark, R.id.order_price_text,
            R.id.credit_card_img, R.id.lightning_img, R.id.car_group, R.id.car_text, R.id.cargo_group,
            R.id.cargo_text, R.id.button_reject, R.id.button_10min, R.id.ao_order_info};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Splash", open(t -> t.app.getPackageManager().getLaunchIntentForPackage(t.app.getPackageName())),
                        ids(R.id.version_text, R.id.splash_status_text)},
                {"Login", open(t -> t.sentBy(t.build(t.launcher()), a -> ((SplashActivity) a).commandSuccess(new GetAgreementResponse()))),
                        ids(R.id.login_edit, R.id.password_edit, R.id.restore_password_text, R.id.agree_text, R.id.login_button)},
                {"Main", open(ScreensTest::mainIntent), ids(STATUS, R.id.orders_button, R.id.directions_button,
                        R.id.places_button, R.id.statistics_button, R.id.settings_button, R.id.announcements_button,
                        R.id.orders_notification, R.id.orders_notification_text, R.id.announcements_notification,
                        R.id.announcements_notification_text, R.id.directions_notification)},
                {"Orders", open(t -> t.fromMain(R.id.orders_button)), ids(STATUS, R.id.pager, R.id.tab_strip,
                        R.id.all_orders_list, R.id.near_orders_list, R.id.for_orders_list, R.id.adv_orders_list,
                        R.id.rsv_orders_list, R.id.order_notification, R.id.order_info_background_layout)},
                {"Directions", open(t -> t.fromMain(R.id.directions_button)), ids(STATUS, R.id.directions_list, R.id.new_direction_button)},
                {"Places", open(t -> t.fromMain(R.id.places_button)), ids(STATUS, R.id.places_list)},
                {"Statistics", open(t -> t.fromMain(R.id.statistics_button)), ids(STATUS, R.id.stats_list)},
                {"Settings", open(t -> t.fromMain(R.id.settings_button)), ids(R.id.callname_text, R.id.password_text,
                        R.id.volume_bar, R.id.vibrate_checkBox, R.id.screen_checkBox, R.id.greeting_checkbox,
                        R.id.autoacceptdistance, R.id.autoacceptdistance_text, R.id.intercitydistance, R.id.apply_button)},
                {"Announcements", open(t -> t.fromMain(R.id.announcements_button)), ids(STATUS, R.id.announcements_list)},
                {"Log", open(t -> t.fromMain(R.id.gps_text)), ids(R.id.log_list_view, R.id.clear_log_button, R.id.send_log_button)},
                {"AcceptOrder", open(t -> t.routedFromMain(3)), ids(STATUS, ORDER_INFO, R.id.you_have_order)},
                {"Order", open(t -> t.routedFromMain(4)), ids(STATUS, R.id.pager, R.id.tab_strip, R.id.tabs,
                        R.id.order_info_tab, R.id.timer_tab, R.id.taximeter_tab, R.id.actions_tab, R.id.next_order_tab,
                        R.id.o_order_info, R.id.order_state_text, R.id.action_buttons, R.id.next_orders_list,
                        R.id.next_order_info, R.id.text_timer_text, R.id.result_price_text, R.id.button_reject)},
                {"TakeOrder", open(ScreensTest::takeOrderIntent), ids(STATUS, ORDER_INFO, R.id.order_info_view, R.id.route_distance_text)},
                {"CargoRating", open(t -> t.fromStatistics("rating#Рейтинг:10")), ids(STATUS, R.id.cargo_rating_layout,
                        R.id.cargo_rating_bar_chart, R.id.cargo_rating_current_priority_name_text,
                        R.id.cargo_rating_money_today_layout, R.id.cargo_rating_rejects_rating_text)},
                {"TakePhotos", open(t -> t.fromStatistics("carphotos#Фото машины:нет")), ids(R.id.textureView, R.id.photoView,
                        R.id.takePhotoButton, R.id.carFrontButton, R.id.carPassengerSideButton, R.id.carBackText, R.id.nextButton)},
                {"TakePhoto", open(t -> t.fromStatistics("carphoto#Фото водителя:нет")), ids(R.id.textureView, R.id.photoView,
                        R.id.takePhotoButton, R.id.rePhotoButton, R.id.sendPhotoButton)},
                {"DriverComissionPeriods", open(ScreensTest::comissionPeriodsIntent), ids(STATUS, R.id.comission_periods_list)},
                {"Acquiring", open(ScreensTest::acquiringIntent), ids(STATUS, R.id.acq_webView)},
                {"state dialog", (Function<ScreensTest, View>) t -> t.dialogOf(t.build(mainIntent(t)), R.id.state_column),
                        ids(R.id.dstate_text, R.id.dstate_radius, R.id.autoAcceptRadiusCaption,
                                R.id.work_without_priority_checkbox, R.id.online_text, R.id.state_on_row,
                                R.id.state_paused_row, R.id.state_off_row)},
                {"yes/no dialog", (Function<ScreensTest, View>) ScreensTest::exitDialog,
                        ids(R.id.dialog_header, R.id.dialog_text, R.id.yes_button, R.id.no_button)},
                {"message box", (Function<ScreensTest, View>) ScreensTest::cameraRefusedDialog,
                        ids(R.id.dialog_header, R.id.dialog_text, R.id.ok_button)},
        });
    }

    private final Function<ScreensTest, View> opener;
    private final int[] ids;
    private Driver42a app;

    public ScreensTest(String name, Function<ScreensTest, View> opener, int[] ids) {
        this.opener = opener;
        this.ids = ids;
    }

    @Before
    public void loggedIn() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        app = (Driver42a) RuntimeEnvironment.getApplication();
        app.getStateManager().applyState(state(1));
    }

    @Test
    public void opensWithItsViews() {
        View root = opener.apply(this);
        for (int id : ids) {
            assertNotNull(app.getResources().getResourceEntryName(id), root.findViewById(id));
        }
    }

    private static Function<ScreensTest, View> open(Function<ScreensTest, Intent> intent) {
        return t -> {
            Activity activity = t.build(intent.apply(t));
            assertFalse(activity.isFinishing());
            return activity.getWindow().getDecorView();
        };
    }

    private static int[] ids(Object... idsOrGroups) {
        return Arrays.stream(idsOrGroups)
                .flatMapToInt(o -> o instanceof int[] ? Arrays.stream((int[]) o) : Arrays.stream(new int[]{(Integer) o}))
                .toArray();
    }

    private static DriverState state(int code) {
        DriverState state = new DriverState();
        state.setState(code);
        state.setLight(true);
        state.setPlace("1");
        state.setPlaceTo("Вокзал");
        state.setPrice(250);
        return state;
    }

    private Activity build(Intent intent) {
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Runs the action on the activity and returns the screen it started (not the splash's system requests). */
    private Intent sentBy(Activity activity, java.util.function.Consumer<Activity> action) {
        shadowOf(app).clearNextStartedActivities();
        action.accept(activity);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent sent; (sent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (sent.getComponent() != null) {
                return sent;
            }
        }
        throw new AssertionError("no screen started");
    }

    /** The splash's reply to a logged-in driver: state and classifiers, then the main screen. */
    private static Intent mainIntent(ScreensTest t) {
        GetStateAndClassifiersResponse login = new GetStateAndClassifiersResponse() {{
            driverState = state(1);
            places = Collections.singletonMap(1, "Центр");
            carTypes = Collections.singletonMap(1, "Седан");
            cargoTypes = Collections.singletonMap(1, "Мебель");
        }};
        return t.sentBy(t.build(t.launcher()), a -> ((SplashActivity) a).commandSuccess(login));
    }

    private Intent fromMain(int button) {
        return sentBy(build(mainIntent(this)), a -> a.findViewById(button).performClick());
    }

    private Intent routedFromMain(int stateCode) {
        Intent main = mainIntent(this);
        app.getStateManager().applyState(state(stateCode));
        return sentBy(null, a -> build(main));
    }

    private static Intent takeOrderIntent(ScreensTest t) {
        DistributedCall call = new DistributedCall();
        call.setId(77);
        call.setPrice(300);
        OrdersActivity orders = (OrdersActivity) t.build(t.fromMain(R.id.orders_button));
        return t.sentBy(orders, a -> {
            orders.commandSuccess(new DistributedOrdersListReponse() {{
                this.orders = Collections.singletonList(call);
            }});
            ListView list = orders.findViewById(R.id.all_orders_list);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        });
    }

    private StatisticsActivity statistics(String... rows) {
        StatisticsActivity statistics = (StatisticsActivity) build(fromMain(R.id.statistics_button));
        statistics.commandSuccess(new StatisticsResponse() {{
            items = rows;
        }});
        return statistics;
    }

    /** Taps the operations button of the one statistics row. */
    private Intent fromStatistics(String row) {
        StatisticsActivity statistics = statistics(row);
        return sentBy(statistics, a -> {
            ListView list = a.findViewById(R.id.stats_list);
            ListAdapter adapter = list.getAdapter();
            adapter.getView(0, null, list).findViewById(R.id.ops_button).performClick();
        });
    }

    private static Intent comissionPeriodsIntent(ScreensTest t) {
        StatisticsActivity statistics = t.statistics("balance-no-comission-periods#Баланс:100");
        View dialog = t.dialogOf(statistics, 0);
        return t.sentBy(statistics, a -> dialog.findViewById(R.id.bops_comission_periods).performClick());
    }

    private static Intent acquiringIntent(ScreensTest t) {
        StatisticsActivity statistics = t.statistics("Баланс:100");
        return t.sentBy(statistics, a -> statistics.commandSuccess(new AcquiringPaymentStartInfoResponse() {{
            acquiringPaymentStartInfo = new AcquiringPaymentStartInfo(null, 100, "http://payments.example/pay", null, null, "md");
        }}));
    }

    /** Clicks the view (or the statistics row's operations button for 0) and returns the dialog it opened. */
    private View dialogOf(Activity activity, int clicked) {
        if (clicked != 0) {
            activity.findViewById(clicked).performClick();
        } else {
            ListView list = activity.findViewById(R.id.stats_list);
            list.getAdapter().getView(0, null, list).findViewById(R.id.ops_button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static View exitDialog(ScreensTest t) {
        MainActivity main = (MainActivity) t.build(mainIntent(t));
        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Выход", ((android.widget.TextView) dialog.findViewById(R.id.dialog_header)).getText().toString());
        return dialog.getWindow().getDecorView();
    }

    private static View cameraRefusedDialog(ScreensTest t) {
        Activity photo = t.build(t.fromStatistics("carphoto#Фото водителя:нет"));
        photo.onRequestPermissionsResult(9002, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Запрет камеры", ((android.widget.TextView) dialog.findViewById(R.id.dialog_header)).getText().toString());
        return dialog.getWindow().getDecorView();
    }
}
