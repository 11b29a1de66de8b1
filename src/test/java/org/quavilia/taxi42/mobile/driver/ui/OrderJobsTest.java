/*
 * Runs the order flows of the driver app under Robolectric: the order list tabs, offers, the order
 * screen with its timers and taximeter, next orders and the alert sounds, against a local
 * DispatchServer started for each test. Tests move the app with clicks and AppHost.run, and move
 * time on both sides with passTime, which advances the server and shifts the app's server clock by
 * the same amount. drive feeds simulated GPS locations that walk north from lat, so the taximeter
 * counts distance. Every MediaPlayer the app creates is collected, and sounds turns them into
 * resource names to check which alerts played. Other drivers act through raw socket requests,
 * which wait only for the server's reply to be complete.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.common.protocol.BufferHandler;
import org.quavilia.taxi42.mobile.driver.AppHost;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.DistributedOrdersListReponse;
import org.quavilia.taxi42.mobile.driver.taximeter.TripInfo;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;
import org.quavilia.taxi42.mobile.driver.util.TripUtilsMobileApp;
import org.quavilia.taxi42.stub.server.DispatchServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Orders from the lists and from offers, the order screen and the taximeter, run in the app as a
 * driver uses them, against the stand-in dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    private DispatchServer server;
    private AppHost host;
    /**
     * Every MediaPlayer shadow the app creates, in creation order. A test may clear it so that
     * only later sounds count.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The latitude of the last simulated location, advanced by each drive.
     */
    private double lat = 57.0046;

    @Before
    public void start() throws Exception {
        // Started with the default seed data.
        server = new DispatchServer(55560, Paths.get(DispatchServer.DEFAULT_DATA_FILE));
        server.start();
        host = new AppHost();
        // Registered before the app creates any player, so every clip is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** The clips played, in order. */
    private List<String> sounds() {
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // The source resource's entry name, such as "alert".
            names.add(host.app.getResources().getResourceEntryName(player.getSourceResId()));
        }
        return names;
    }

    private DriverState state() {
        return host.app.getStateManager().getDriverState();
    }

    private TripInfo trip() {
        return host.app.taximeterManager().getTripInfo();
    }

    private void until(String what, BooleanSupplier condition) {
        // Waits up to 30 seconds of app time.
        host.runUntil(what, condition, Duration.ofSeconds(30));
    }

    /** Logs in and goes on shift through the shift dialog of the status block. */
    private MainActivity onShift(String call, String password) {
        // The on-shift row leads to state code 2.
        return onShift(call, password, R.id.state_on_row, 2);
    }

    /**
     * Takes a state row and the state code it leads to, e.g. the paused row and 7.
     */
    private MainActivity onShift(String call, String password, int row, int state) {
        MainActivity main = host.startLoggedIn(call, password);
        main.findViewById(R.id.state_column).performClick();
        host.dialog().findViewById(row).performClick();
        until("on shift", () -> state().getState() == state);
        return main;
    }

    private OrdersActivity orders(String call, String password) {
        onShift(call, password).findViewById(R.id.orders_button).performClick();
        return host.runUntil(OrdersActivity.class);
    }

    /** Opens the order from the list on the given tab of the orders screen. */
    private TakeOrderActivity open(OrdersActivity orders, int tab, int list, int orderId) {
        ((ViewPager) orders.findViewById(R.id.pager)).setCurrentItem(tab);
        ListView view = orders.findViewById(list);
        until("order " + orderId + " listed", () -> ids(view).contains(orderId));
        // The position comes from the order's index among the listed ids, and the order id is
        // passed as the item id.
        view.performItemClick(null, ids(view).indexOf(orderId), orderId);
        return host.runUntil(TakeOrderActivity.class);
    }

    /** On shift, the server offers the order and the driver accepts it. */
    private OrderActivity onOrder(String call, String password, int orderId) {
        onShift(call, password);
        // The server offers the order at the app's next poll, and the 10-minute button accepts it.
        server.offerOrder(call, orderId);
        host.runUntil(AcceptOrderActivity.class).findViewById(R.id.button_10min).performClick();
        OrderActivity order = host.runUntil(OrderActivity.class);
        // The driver granted location earlier, so the app's process starts with its location listeners.
        host.app.getLocationProvider().reinit(host.app);
        // Enables the GPS provider that drive's simulated locations come from.
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return order;
    }

    /** Another driver's app: one request to the server. */
    private void request(String call, String password, String command) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", DispatchServer.DEFAULT_PORT)) {
            socket.getOutputStream().write(BufferHandler.stringToBytes("d=" + call + "|p=" + password + "|c=" + command));
            // The reply is read only until it is complete and then discarded, so the server has
            // handled the command before this method returns.
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[65536];
            for (int length = 0; BufferHandler.extractParamsFromBuffer(buffer, length) == null; ) {
                length += in.read(buffer, length, buffer.length - length);
            }
        }
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each list item is read as a DistributedCall to get its order id.
            ids.add(((DistributedCall) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private void yes() {
        host.dialog().findViewById(R.id.yes_button).performClick();
    }

    /** Presses the order screen's action button with that caption, confirming when asked. */
    private void action(OrderActivity order, String caption, boolean confirm) {
        ViewGroup buttons = order.findViewById(R.id.action_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Each action button is treated as a Button and matched on its exact caption.
            if (caption.equals(((Button) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                if (confirm) {
                    // The confirmation dialog opened by the button is answered yes.
                    yes();
                }
                return;
            }
        }
        throw new AssertionError("No button " + caption);
    }

    private static String text(Activity screen, int id) {
        // Searches the window's decor view, so views outside the content layout are found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void message(String start) {
        // With no snackbar, String.valueOf gives "null", which does not match, so the wait goes
        // on.
        until("message " + start, () -> String.valueOf(AppHost.snackbar(host.current())).startsWith(start));
    }

    /** A GPS fix a step north of the last one, then a second of the app's clock. */
    private void drive(double step, float speed) {
        // A step of 0.0027 degrees of latitude is about 300 m. The longitude stays fixed, so the
        // car moves due north.
        lat += step;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(40.9741);
        location.setSpeed(speed);
        location.setAccuracy(5);
        // Both wall time and elapsed realtime are set to now, so the location reads as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(location);
        // One second of app time after each location, so the taximeter can count it.
        host.run(Duration.ofSeconds(1));
    }

    /** The time passes for the server and the app alike. */
    private void passTime(Duration duration) {
        // Moves the server's clock forward.
        server.passTime(duration);
        // The shift passed is the device time minus the app's server time minus the duration, e.g.
        // -240000 ms for four minutes when the two clocks agree.
        TimeUtils.applyTimeShift(System.currentTimeMillis() - TimeUtils.serverTimeMillis() - duration.toMillis());
    }

    @Test
    public void ordersTabsListTheServersOrdersRefreshAndOpenOne() throws Exception {
        OrdersActivity orders = orders("102", "2222");
        ListView all = orders.findViewById(R.id.all_orders_list);
        // Order 501 and 502 are listed on the first tab, and tabs 1 to 4 are checked against their
        // own lists below.
        until("all orders", () -> ids(all).equals(Arrays.asList(501, 502)));
        ViewPager pager = orders.findViewById(R.id.pager);
        int[] lists = {R.id.near_orders_list, R.id.for_orders_list, R.id.adv_orders_list, R.id.rsv_orders_list};
        List<List<Integer>> expected = Arrays.asList(Arrays.asList(502, 503), Arrays.asList(503), Arrays.asList(504), Arrays.asList(505));
        // The list for tab n is lists[n - 1], and so is its expected ids.
        for (int tab = 1; tab <= 4; tab++) {
            pager.setCurrentItem(tab);
            ListView list = orders.findViewById(lists[tab - 1]);
            List<Integer> ids = expected.get(tab - 1);
            until("tab " + tab, () -> ids(list).equals(ids));
        }
        // intercity orders at any distance by default
        assertEquals("Межгород", pager.getAdapter().getPageTitle(2).toString());
        pager.setCurrentItem(0);
        // another driver is offered 501 and rejects it: it leaves the list and comes back
        request("101", "1111", "on|stid=0");
        request("101", "1111", "state");
        until("501 offered to 101", () -> ids(all).equals(Arrays.asList(502)));
        request("101", "1111", "ro|rid=1");
        until("501 back", () -> ids(all).contains(501));

        // The driver leaves and comes back, and the answer to a request sent before comes after.
        host.home();
        host.returnToApp();
        orders.commandError(new DistributedOrdersListReponse());
        host.run(Duration.ofSeconds(7));
        until("the poll answered", () -> !host.app.getCommander().inProgress());
        // The loader field is read by reflection, and exactly one poll is waiting.
        assertEquals("polls waiting", 1, host.waiting(ReflectionHelpers.getField(orders, "ordersLoader")));

        all.performItemClick(null, ids(all).indexOf(502), 502);
        TakeOrderActivity take = host.runUntil(TakeOrderActivity.class);
        // The take screen shows 502's pickup address.
        assertEquals("пр. Ленина 21", text(take.findViewById(R.id.order_info_view), R.id.order_from_text));
    }

    @Test
    public void orderTakenFromTheListLeadsToTheOrderScreen() {
        TakeOrderActivity take = open(orders("102", "2222"), 0, R.id.all_orders_list, 502);
        take.findViewById(R.id.button_10min).performClick();
        OrderActivity order = host.runUntil(OrderActivity.class);
        // State code 4 once the order is taken.
        assertEquals(4, state().getState());
        assertEquals("пр. Ленина 21", text(order.findViewById(R.id.order_info_tab), R.id.order_from_text));
        // Two seconds later the app is still on the order screen.
        host.run(Duration.ofSeconds(2));
        assertEquals(order, host.current());
    }

    @Test
    public void reservationIsCancelled() {
        // Tab 4 holds reservations, and opening 505 counts it as one reserved order.
        TakeOrderActivity take = open(orders("102", "2222"), 4, R.id.rsv_orders_list, 505);
        assertEquals(1, state().getReservedOrdersCount());
        // Rejecting the reservation, then confirming, cancels it and returns to the list.
        take.findViewById(R.id.button_reject).performClick();
        yes();
        host.runUntil(OrdersActivity.class);
        assertEquals(0, state().getReservedOrdersCount());
    }

    @Test
    public void pickupIsShownInTheInstalledNavigatorOrTheMissingOneIsOffered() {
        TakeOrderActivity take = open(orders("102", "2222"), 0, R.id.all_orders_list, 502);
        PackageInfo navigator = new PackageInfo();
        navigator.packageName = "ru.yandex.yandexnavi";
        // Installing the navigator's package lets the first method open it.
        shadowOf(host.app.getPackageManager()).installPackage(navigator);
        // the server's two methods: the installed navigator, then one not installed
        for (int method = 0; method < 2; method++) {
            take.findViewById(R.id.ao_order_info).performClick();
            ListView methods = host.dialog().findViewById(R.id.navigation_methods_list);
            methods.getAdapter().getView(method, null, methods).performClick();
            host.run(Duration.ofMillis(100));
        }
        // The last two outgoing intents: the route for the installed navigator, then the store
        // page for the missing app.
        List<Intent> sent = host.external();
        assertEquals("ru.yandex.yandexnavi", sent.get(sent.size() - 2).getPackage());
        assertEquals("yandexnavi://build_route_on_map?lat_to=56.998&lon_to=40.975", sent.get(sent.size() - 2).getDataString());
        assertEquals("market://details?id=com.google.android.apps.maps", sent.get(sent.size() - 1).getDataString());
    }

    @Test
    public void offerOpensByItselfWithItsSoundAndIsRejected() {
        // The offer comes without any server call from the test, through the driver's place at its
        // next poll.
        onShift("101", "1111");
        // the server offers order 501 of the driver's place at the next poll
        AcceptOrderActivity offer = host.runUntil(AcceptOrderActivity.class);
        assertEquals("Вокзальная пл. 1", text(offer.findViewById(R.id.ao_order_info), R.id.order_from_text));
        until("new order sound", () -> sounds().containsAll(Arrays.asList("alert", "your_order")));
        // The app reports device state 1 to the server while the offer is shown.
        until("device state reported", () -> server.deviceState("101") == 1);
        offer.findViewById(R.id.button_reject).performClick();
        yes();
        host.runUntil(MainActivity.class);
        // Rejecting returns the driver to state 2.
        assertEquals(2, state().getState());
    }

    @Test
    public void reservedOrderOfferedWithItsOwnSoundIsAccepted() {
        onShift("102", "2222");
        // 505 is a reservation, so the offer shows its own caption and sound.
        server.offerOrder("102", 505);
        AcceptOrderActivity offer = host.runUntil(AcceptOrderActivity.class);
        assertEquals("Забронированный заказ", text(offer, R.id.you_have_order));
        until("reserved order sound", () -> sounds().contains("your_order_reserved"));
        offer.findViewById(R.id.button_10min).performClick();
        host.runUntil(OrderActivity.class);
        assertEquals(505, state().getOrderId());
        // Accepting sets the order id and state code 4.
        assertEquals(4, state().getState());
    }

    @Test
    public void offerOnTheOrdersScreenShowsItsBanner() {
        // a cargo driver
        OrdersActivity orders = orders("201", "3333");
        // going on shift keeps the stored auto-accept distance
        assertEquals(1.5f, host.app.getSettingsManager().getSettings().getAutoAcceptDistance(), 0f);
        ListView all = orders.findViewById(R.id.all_orders_list);
        until("all orders", () -> ids(all).equals(Arrays.asList(601)));
        // The offer arrives while the orders screen is open, so it shows as a banner instead of a
        // new screen.
        server.offerOrder("201", 601);
        View banner = orders.findViewById(R.id.order_notification);
        until("banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals("ул. Станкостроителей 1", text(banner, R.id.order_from_text));
        assertTrue(banner.findViewById(R.id.cargo_text).isShown());
        assertEquals("Диван и два кресла (Мебель)", text(banner, R.id.cargo_text));
        assertTrue(banner.findViewById(R.id.car_text).isShown());
        assertEquals("Газель", text(banner, R.id.car_text));
        // the state carries no route distance
        assertFalse(banner.findViewById(R.id.route_distance_text).isShown());
        // While the offer is shown, the list is empty.
        assertTrue(ids(all).isEmpty());
        banner.performClick();
        host.runUntil(AcceptOrderActivity.class);
    }

    @Test
    public void orderScreenCountsDownTheArrivalAndTheWaitingAndBackRefusesTheOrder() {
        OrderActivity order = onOrder("102", "2222", 502);
        View info = order.findViewById(R.id.order_info_tab);
        assertEquals("пр. Ленина 21", text(info, R.id.order_from_text));
        assertEquals("ул. Кузнецова 67", text(info, R.id.order_to_text));
        assertEquals("Подъезд 2", text(info, R.id.order_comment_text));
        assertTrue(text(order, R.id.order_state_text).endsWith("Выехал"));
        assertEquals("До подъезда осталось (мин):", text(order, R.id.text_timer_label));
        // The 10-minute acceptance makes the arrival timer start at "09:".
        assertTrue(text(order, R.id.text_timer_text).startsWith("09:"));

        // Forgets earlier clips, so the alert checked next belongs to the arrival.
        players.clear();
        action(order, "Подъехал", true);
        // the server notifies the client: the state changes with its sound, the waiting is counted down
        until("client notified", () -> state().getState() == 6 && sounds().contains("alert"));
        until("waiting timer", () -> text(order, R.id.text_timer_label).equals("До выхода клиента осталось (мин):"));
        // The client's free waiting is three minutes, so its countdown starts at "02:".
        assertTrue(text(order, R.id.text_timer_text).startsWith("02:"));
        // the free waiting (3 min) is over: the taximeter counts the waiting
        passTime(Duration.ofMinutes(4));
        // A location is needed for the taximeter to run, and four minutes is one past the free
        // three, hence a wait of at least 60 s.
        drive(0, 0);
        until("taximeter", () -> host.app.hasActiveTaximeter() && trip().getWait() >= 60);
        assertEquals(View.VISIBLE, order.findViewById(R.id.taximeter_tab).getVisibility());
        action(order, "Соединить с клиентом", true);
        message("Соединяем с клиентом");
        // State code 11 after connecting to the client.
        assertEquals(11, state().getState());
        action(order, "Сбросить таксометр", true);
        // Resetting the taximeter sets the counted wait back to 0.
        assertEquals(0, trip().getWait());

        host.back();
        // Back asks whether to refuse the order, and yes refuses it, leaving the driver on shift.
        yes();
        host.runUntil(MainActivity.class);
        assertEquals(2, state().getState());
    }

    @Test
    public void tripIsMeteredFromGpsFixesAndCompletedWithTheAppsFare() {
        OrderActivity order = onOrder("102", "2222", 501);
        action(order, "Подъехал", true);
        until("arrived", () -> state().getState() == 5);
        action(order, "Посадка", true);
        until("seated", () -> state().getState() == 15 && host.app.hasActiveTaximeter());
        // fixed price 250: the driver counts the stand (120 s free, then 5 a minute)
        assertTrue(state().isFixedPrice());
        drive(0, 0);
        action(order, "Считать простой", true);
        passTime(Duration.ofMinutes(3));
        drive(0, 0);
        action(order, "Простой окончен", true);
        // Allows two seconds either way around 180.
        assertEquals(180, trip().getWait(), 2);
        for (int i = 0; i < 10; i++) {
            drive(0.0027, 15);
        }
        // Distance within 100 m of 2700.
        assertEquals(2700, trip().getDistance(), 100);
        assertEquals("255", text(order, R.id.result_price_text));

        action(order, "Переключиться на таксометр", true);
        until("metered", () -> !state().isFixedPrice());
        // Pausing needs no confirmation.
        action(order, "Приостановить таксометр", false);
        assertTrue(host.app.taximeterManager().paused());
        drive(0.0027, 15);
        // A moving location ends the pause.
        assertFalse(host.app.taximeterManager().paused());

        action(order, "Дополнительные услуги", false);
        ListView addons = host.dialog().findViewById(R.id.opad_items_list);
        ((CheckBox) addons.getAdapter().getView(1, null, addons).findViewById(R.id.opa_name)).setChecked(true);
        host.dialog().findViewById(R.id.opad_button_apply).performClick();
        until("child seat", () -> Arrays.equals(new int[]{2}, state().getPriceAddons()));
        // Two seconds more so the screen shows the add-on price.
        host.run(Duration.ofSeconds(2));
        assertEquals("50", text(order, R.id.price_addons_text));

        // The app's own fare with no extra passed, compared with the screen and with what the
        // server recorded on completion.
        int price = TripUtilsMobileApp.getResultTripPrice(state(), trip(), 0);
        assertEquals(String.valueOf(price), text(order, R.id.result_price_text));
        action(order, "Завершить заказ", true);
        host.runUntil(MainActivity.class);
        assertEquals(Integer.valueOf(price), server.finishedOrderPrice(501));
    }

    @Test
    public void intercityOrderIsCompletedWithTheReturningDistance() {
        OrderActivity order = onOrder("102", "2222", 503);
        action(order, "Подъехал", true);
        until("arrived", () -> state().getState() == 5);
        action(order, "Посадка", true);
        until("seated", () -> state().getState() == 15 && host.app.hasActiveTaximeter());
        for (int i = 0; i < 5; i++) {
            drive(0.0027, 15);
        }
        // The first finish of an intercity order asks about the way back, and the ok button
        // accepts it.
        action(order, "Завершить заказ", true);
        until("returning distance", () -> host.dialog() != null && host.dialog().findViewById(R.id.ok_button) != null);
        host.dialog().findViewById(R.id.ok_button).performClick();
        // 1.2 km driven and 2.5 km back to the pickup
        until("distance with the way back", () -> text(order, R.id.distance_text).startsWith("3,"));
        int price = TripUtilsMobileApp.getResultTripPrice(state(), trip(), 0);
        // The second finish completes the order with that distance.
        action(order, "Завершить заказ", true);
        host.runUntil(MainActivity.class);
        assertEquals(Integer.valueOf(price), server.finishedOrderPrice(503));
    }

    @Test
    public void dispatcherRequestLastReceiptAndNextOrders() {
        OrderActivity order = onOrder("102", "2222", 502);
        // The first action button uses the inverted white text colour.
        assertEquals(order.getColor(R.color.t42_primary_white_inverted),
                ((Button) ((ViewGroup) order.findViewById(R.id.action_buttons)).getChildAt(0)).getCurrentTextColor());
        action(order, "Запрос в диспетчерскую", false);
        Dialog request = host.dialog();
        ((RadioGroup) request.findViewById(R.id.dreq_rg)).check(0);
        ((EditText) request.findViewById(R.id.dreq_remark)).setText("у подъезда");
        request.findViewById(R.id.dreq_button_apply).performClick();
        assertEquals("Отправить запрос \"Клиент не выходит (у подъезда)\" в диспетчерскую?", text(host.dialog().getWindow().getDecorView(), R.id.dialog_text));
        yes();
        message("Запрос «Клиент не выходит» отправлен диспетчеру");

        action(order, "Чек за посл. зав. заказ", true);
        // 102 has no completed order, so the receipt request is refused with a message.
        message("Нет выполненных заказов");

        ViewPager pager = order.findViewById(R.id.pager);
        // The last page of the order screen lists the next orders.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ListView next = order.findViewById(R.id.next_orders_list);
        until("next orders", () -> ids(next).equals(Arrays.asList(501)));
        // The driver swipes away and back, and the answer to a request sent before comes after.
        pager.setCurrentItem(0);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        order.commandError(new DistributedOrdersListReponse());
        host.run(Duration.ofSeconds(7));
        until("the poll answered", () -> !host.app.getCommander().inProgress());
        assertEquals("polls waiting", 1, host.waiting(ReflectionHelpers.getField(order, "nextOrdersLoader")));
        next.performItemClick(null, 0, 501);
        // Taking 501 as the next order comes back to the order screen.
        host.runUntil(TakeOrderActivity.class).findViewById(R.id.button_10min).performClick();
        host.runUntil(OrderActivity.class);
        assertEquals(501, state().getNextOrderId());
        View panel = order.findViewById(R.id.next_order_info);
        // The next-order panel shows once the state carries a next order id.
        until("next order panel", () -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Вокзальная пл. 1", text(panel, R.id.order_from_text));
        panel.findViewById(R.id.button_reject).performClick();
        yes();
        // Refusing the next order clears its id and shows the list again.
        until("next order refused", () -> state().getNextOrderId() == 0 && next.getVisibility() == View.VISIBLE);
    }

    @Test
    public void lateDriverIsHurriedAndCancelsTheOrder() {
        OrderActivity order = onOrder("102", "2222", 502);
        // Eleven minutes is past the 10 minutes given for arrival, and the server hurries the
        // driver.
        passTime(Duration.ofMinutes(11));
        // State code 12 with its sound.
        until("hurried", () -> state().getState() == 12 && sounds().contains("potoropili"));
        action(order, "Снять заказ", true);
        host.runUntil(MainActivity.class);
        // Cancelling returns the driver to state 2.
        assertEquals(2, state().getState());
    }

    @Test
    public void clientNotReachedIsSounded() {
        OrderActivity order = onOrder("102", "2222", 502);
        action(order, "Подъехал", true);
        until("client notified", () -> state().getState() == 6);
        // After 14 minutes of waiting without the client, the server moves to state code 13 with
        // its sound.
        passTime(Duration.ofMinutes(14));
        until("client not reached", () -> state().getState() == 13 && sounds().contains("nedozvon"));
    }

    @Test
    public void sosOfAnotherDriverAndNewDistributedCallsAreSounded() throws Exception {
        // on shift, not to be assigned orders
        onShift("101", "1111", R.id.state_paused_row, 7);
        // driver 102, who has an SOS of its own, comes on shift
        request("102", "2222", "on|stid=0");
        until("sos", () -> state().isHas99() && sounds().contains("sos"));
        // 102 takes 502, and 101's state counts one distributed call.
        request("102", "2222", "to|oid=502|atime=10");
        until("502 taken", () -> state().getDistributedCallsCount() == 1);
        // 102 rejects it, the count becomes 2 and the dc sound plays.
        request("102", "2222", "ro|rid=1");
        until("dc sound", () -> state().getDistributedCallsCount() == 2 && sounds().contains("dc"));
        // Taking 503 leaves no foreign distributed call, and rejecting it plays dc_for.
        request("102", "2222", "to|oid=503|atime=10");
        until("503 taken", () -> state().getDistributedForeignCallsCount() == 0);
        request("102", "2222", "ro|rid=1");
        until("dc_for sound", () -> sounds().contains("dc_for"));
    }
}
