/*
 * Drives the driver app under Robolectric through its account screens (places, directions,
 * statistics and money, photos, rating and announcements) against a local DispatchServer that is
 * started from seed data before each test and closed after it. Each test logs in through AppHost,
 * clicks real views, advances the app's clock with host.run or runUntil, and asserts on visible
 * text, which rows and texts flatten into "|"-joined strings. Effects on another driver are
 * checked by opening a raw socket as that driver and parsing the state the server returns. Two
 * shadows stand in for Robolectric's camera and WebView where the app needs a real JPEG or a
 * posted form body. The camera shadow's static whileOpening hook is set back to a no-op in start,
 * so a hook set by one test does not run in the next.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavilia.taxi42.common.protocol.BufferHandler;
import org.quavilia.taxi42.mobile.driver.AppHost;
import org.quavilia.taxi42.mobile.driver.Direction;
import org.quavilia.taxi42.mobile.driver.DirectionsManager;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.Storage;
import org.quavilia.taxi42.mobile.driver.commands.SimpleClassifierResponse;
import org.quavilia.taxi42.mobile.driver.commands.stick.StateDeserializer;
import org.quavilia.taxi42.stub.server.DispatchServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of places, directions, statistics and money, photos, rating and announcements, each run
 * from its start in the app against the stand-in dispatch server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Upper bound that every waitFor hands to host.runUntil, in app time.
     */
    private static final Duration WAIT = Duration.ofSeconds(20);

    private DispatchServer server;
    private AppHost host;

    @Before
    public void start() throws Exception {
        // Each test starts from the same seed file, so the figures the tests assert are fixed,
        // such as 101's balance of 1500 and 120 bonuses. request() connects to this same
        // DEFAULT_PORT.
        server = new DispatchServer(DispatchServer.DEFAULT_PORT, Paths.get("stubs/dispatch-server/seed-data.txt"));
        server.start();
        // A fresh AppHost per test, so no screen or stored state carries over from the previous
        // test.
        host = new AppHost();
        // Clears any hook a photo test left behind, because the field is static.
        CameraWithSensor.whileOpening = () -> {
        };
    }

    @After
    public void stop() throws Exception {
        // Every test binds the same DEFAULT_PORT, so the server has to be closed before the next
        // test starts.
        server.close();
    }

    // ------------------------------------------------------------------ places

    @Test
    public void placesShowCarCountsAndRefreshThem() {
        // Driver 102 is logged in but still off shift, which is why all three places first show
        // zero cars.
        MainActivity main = host.startLoggedIn("102", "2222");
        main.findViewById(R.id.places_button).performClick();
        PlacesActivity places = host.runUntil(PlacesActivity.class);
        ListView list = places.findViewById(R.id.places_list);
        waitFor("car counts", () -> list.getAdapter() != null);
        // rows trims each row's joined visible texts, so a row reads as its place name and its car
        // count.
        assertEquals("ВОКЗАЛ 0|ЦЕНТР 0|АЭРОПОРТ 0", rows(list));

        // Once 102 is on shift, the server counts it at one place, and the next poll raises that
        // count to 1.
        goOnShift(places);

        waitFor("a refreshed count", () -> rows(list).contains("ЦЕНТР 1"));

        // The driver leaves and comes back, and the answer to a request sent before comes after.
        host.home();
        // Leaving and returning restarts the screen's polling, and the commandSuccess call below
        // then delivers an answer as if it belonged to a request sent before the driver left.
        host.returnToApp();
        places.commandSuccess(new SimpleClassifierResponse());
        // Seven seconds of app time lets the next poll fire, and the wait below makes sure its
        // answer has been handled before the pending polls are counted.
        host.run(Duration.ofSeconds(7));
        waitFor("the poll answered", () -> !host.app.getCommander().inProgress());
        // The screen's private task field is read by reflection, and exactly one waiting poll
        // means the late answer added no second one.
        assertEquals("polls waiting", 1, host.waiting(ReflectionHelpers.getField(places, "task")));
    }

    // ------------------------------------------------------------------ directions

    @Test
    public void newDirectionIsSelectedShownOnMainScreenClearedAndKept() {
        // The driver goes on shift first, because the last direction test shows that a direction
        // is sent only when the driver is on shift and free.
        MainActivity main = onShift("102", "2222");
        DirectionsActivity directions = open(main, R.id.directions_button, DirectionsActivity.class);
        directions.findViewById(R.id.new_direction_button).performClick();
        // With auto-select checked, applying the dialog both saves the direction and selects it,
        // which closes the directions screen.
        fillDirection(host.dialog(), "Иваново", "Ленина", "10", true);

        host.runUntil(MainActivity.class);
        // The selected direction is read from the app's driver state, as the server reported it
        // back.
        assertEquals(new Direction("Иваново", "Ленина", "10"), state().getDirection());
        assertEquals(View.VISIBLE, main.findViewById(R.id.directions_notification).getVisibility());

        directions = open(main, R.id.directions_button, DirectionsActivity.class);
        // Opens the operations of the first listed direction and deselects it.
        directionOperation(directions, R.id.direction_ops_deselect_container);
        host.runUntil(MainActivity.class);
        assertNull(state().getDirection());
        assertEquals(View.GONE, main.findViewById(R.id.directions_notification).getVisibility());
        // What the app reads at its next start.
        assertEquals(List.of(new Direction("Иваново", "Ленина", "10")),
                new DirectionsManager(new Storage(host.app)).getDirections());
    }

    @Test
    public void savedDirectionIsSelectedEditedAndDeleted() {
        MainActivity main = onShift("102", "2222");
        DirectionsActivity directions = open(main, R.id.directions_button, DirectionsActivity.class);
        directions.findViewById(R.id.new_direction_button).performClick();
        // Saved without auto-select, the direction stays on the list screen, and the next line
        // selects it through its operations instead.
        fillDirection(host.dialog(), "Иваново", "Ленина", "10", false);
        directionOperation(directions, R.id.direction_ops_select_container);
        host.runUntil(MainActivity.class);
        assertEquals(new Direction("Иваново", "Ленина", "10"), state().getDirection());

        directions = open(main, R.id.directions_button, DirectionsActivity.class);
        directionOperation(directions, R.id.direction_ops_edit);
        // Editing with auto-select re-selects the edited direction. The list holds exactly one
        // entry afterwards, so the edit replaced the old one rather than adding a second.
        fillDirection(host.dialog(), "Иваново", "Ленина", "12", true);
        host.runUntil(MainActivity.class);
        assertEquals(new Direction("Иваново", "Ленина", "12"), state().getDirection());
        assertEquals(List.of(new Direction("Иваново", "Ленина", "12")),
                new DirectionsManager(new Storage(host.app)).getDirections());

        directions = open(main, R.id.directions_button, DirectionsActivity.class);
        directionOperation(directions, R.id.direction_ops_delete);
        // Deletion asks for confirmation before anything is sent.
        host.dialog().findViewById(R.id.yes_button).performClick();
        // The active one is cleared on the server first, then removed on the device.
        host.runUntil(MainActivity.class);
        assertNull(state().getDirection());
        assertTrue(new DirectionsManager(new Storage(host.app)).getDirections().isEmpty());
        // and it is not listed on the next visit
        directions = open(main, R.id.directions_button, DirectionsActivity.class);
        // A fresh visit builds the list again from storage, and it has no rows.
        assertEquals(0, ((ListView) directions.findViewById(R.id.directions_list)).getAdapter().getCount());
    }

    @Test
    public void directionNeedsEveryFieldAndIsSelectedOnlyWhenFree() {
        // Logged in without going on shift, so a direction can be saved but not selected.
        MainActivity main = host.startLoggedIn("101", "1111");
        DirectionsActivity directions = open(main, R.id.directions_button, DirectionsActivity.class);
        directions.findViewById(R.id.new_direction_button).performClick();
        Dialog dialog = host.dialog();
        // An empty street is refused with a toast and the dialog stays open, so the same dialog is
        // filled again on the next step.
        fillDirection(dialog, "Иваново", "", "10", true);
        assertEquals("Необходимо указать улицу", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        fillDirection(dialog, "Иваново", "Ленина", "10", true);
        // One second of app time for the save to finish and the snackbar to appear.
        host.run(Duration.ofSeconds(1));

        // Off shift: kept on the device, not sent.
        assertEquals(directions, host.current());
        assertEquals("Для выбора направления автораздачи необходимо быть на линии и не находиться на заказе",
                AppHost.snackbar(directions));
        // Kept on the device: the list shows one saved direction, while the driver state has none.
        assertEquals(1, ((ListView) directions.findViewById(R.id.directions_list)).getAdapter().getCount());
        assertNull(state().getDirection());
    }

    // ------------------------------------------------------------------ statistics and money

    @Test
    public void statisticsListRowsAndMoneyIsTransferredToAnotherDriver() throws IOException {
        StatisticsActivity stats = statistics("101", "1111");
        ListView list = stats.findViewById(R.id.stats_list);
        // A prefix check, since more rows follow these three. The first row's text includes its
        // operations button, because a Button is a TextView.
        assertTrue(rows(list), rows(list).startsWith("Баланс 1500 р. Операции|Бонусы 120 Операции|Заказов сегодня 0|"));

        // Opens the balance row's operations and picks the transfer to another driver.
        operation(list, "Баланс", R.id.bops_driver);
        Dialog transfer = host.dialog();
        type(transfer, R.id.transf_call_name, "102");
        type(transfer, R.id.transf_sum, "100");
        transfer.findViewById(R.id.trans_ok_button).performClick();

        // The refreshed list shows 1500 - 100 = 1400.
        waitFor("the new balance", () -> rows(list).startsWith("Баланс 1400 р."));
        assertEquals("Переведено 100 р. водителю 102", AppHost.snackbar(stats));
        // The receiving driver's balance is read from the server through a separate socket request
        // made as 102.
        assertEquals(400, stateOf("102", "2222").getBalance(), 0);
    }

    @Test
    public void bonusesGoToBillToAnotherDriverAndBuyPriority() throws IOException {
        StatisticsActivity stats = statistics("101", "1111");
        ListView list = stats.findViewById(R.id.stats_list);

        operation(list, "Бонусы", R.id.bops_bill);
        type(host.dialog(), R.id.btb_sum, "10");
        host.dialog().findViewById(R.id.btb_ok_button).performClick();
        // Billing 10 bonuses moves them into the balance: 1500 + 10 = 1510, and 120 - 10 = 110
        // bonuses.
        waitFor("bonuses billed", () -> rows(list).startsWith("Баланс 1510 р. Операции|Бонусы 110"));

        operation(list, "Бонусы", R.id.bops_driver);
        type(host.dialog(), R.id.transf_call_name, "102");
        type(host.dialog(), R.id.transf_sum, "5");
        host.dialog().findViewById(R.id.trans_ok_button).performClick();
        // Sending 5 bonuses to 102 leaves 110 - 5 = 105.
        waitFor("bonuses transferred", () -> rows(list).contains("Бонусы 105"));
        assertEquals(5, stateOf("102", "2222").getBonusBalance());

        operation(list, "Бонусы", R.id.bops_priority);
        // The confirmation text states the priority's length and its cost of 100 bonuses, so
        // buying it leaves 105 - 100 = 5.
        assertTrue(text(dialogWith(R.id.dialog_text), R.id.dialog_text).startsWith("Приоритет: Обычный\nДлительность действия (дней): 3\n"
                + "Стоимость (бонусов): 100\n"));
        host.dialog().findViewById(R.id.yes_button).performClick();
        // Both the bonus row and a new priority row have to show before this passes.
        waitFor("priority bought", () -> rows(list).contains("Бонусы 5 Операции|") && rows(list).contains("Приоритет Повышенный до"));
    }

    @Test
    public void commissionFreePeriodIsBought() {
        StatisticsActivity stats = statistics("101", "1111");
        operation(stats.findViewById(R.id.stats_list), "Баланс", R.id.bops_comission_periods);
        DriverComissionPeriodsActivity periods = host.runUntil(DriverComissionPeriodsActivity.class);
        ListView list = periods.findViewById(R.id.comission_periods_list);
        waitFor("the periods", () -> list.getAdapter() != null);
        // The server offers one commission-free period, priced at 150.
        assertEquals("Смена без комиссии С момента покупки - 12ч. Комиссия: 0% 150р.", rows(list));

        // Clicking the only period asks for confirmation before buying.
        list.performItemClick(null, 0, 0);
        host.dialog().findViewById(R.id.yes_button).performClick();

        // A bought period shows its end time, which is where " до " appears.
        waitFor("the period bought", () -> rows(list).contains(" до "));
        assertTrue(rows(list), rows(list).endsWith("Стоимость: 150р. 0%"));
        // This reads the app's own state for 101: 1500 - 150 = 1350.
        assertEquals(1350, state().getBalance(), 0);
        // Clicking the same period again is refused with a snackbar, and nothing is bought.
        list.performItemClick(null, 0, 0);
        waitFor("the message", () -> "Период уже приобретен Вами ранее".equals(AppHost.snackbar(periods)));
    }

    @Test
    public void lastReceiptIsRequested() throws IOException {
        // A trip 101 completed before this start.
        request("101", "1111", "on|stid=0");
        request("101", "1111", "state");
        request("101", "1111", "ao|atime=10");
        request("101", "1111", "ostt|stid=7");
        request("101", "1111", "eo|oid=501|stid=2|pr=250|mode=0|stand=0|distance=1.0|t=600");
        StatisticsActivity stats = statistics("101", "1111");
        ListView list = stats.findViewById(R.id.stats_list);
        assertTrue(rows(list), rows(list).endsWith("Последний заказ №501, 250 р. Чек"));

        // The last-order row's button asks to send the receipt, and yes sends it.
        row(list, "Последний заказ").findViewById(R.id.ops_button).performClick();
        host.dialog().findViewById(R.id.yes_button).performClick();

        waitFor("the receipt sent", () -> "Чек по заказу №501 на сумму 250 р. отправлен клиенту".equals(AppHost.snackbar(stats)));
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void cardPaymentEndsUnpaidAndSavedCardIsRemoved() {
        // The PostingWebView shadow records the form the payment screen posts.
        StatisticsActivity stats = statistics("101", "1111");
        ListView list = stats.findViewById(R.id.stats_list);
        operation(list, "Баланс", R.id.bops_card);
        Dialog cards = dialogWith(R.id.acq_bindings_list);
        ListView bindings = cards.findViewById(R.id.acq_bindings_list);
        // One saved card, followed by the row for a new card.
        assertEquals("4276 **** **** 1234, 12/27|Новая карта", rows(bindings));

        type(cards, R.id.amount, "500");
        // getView with a null convertView builds a fresh row whose click listeners are bound, so
        // clicking its name text picks the saved card.
        bindings.getAdapter().getView(0, null, bindings).findViewById(R.id.acq_bi_name_text).performClick();
        host.dialog().findViewById(R.id.yes_button).performClick();

        AcquiringActivity payment = host.runUntil(AcquiringActivity.class);
        WebView page = payment.findViewById(R.id.acq_webView);
        // The address loaded is the failure address that the server's payment data points to.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://payments.example/driver-acquiring/failure"));
        // The posted form is compared as sent, URL-encoding included, and the shadow decodes it as
        // UTF-8.
        assertEquals("PaReq=p-101-1&MD=b-101-1&TermUrl=http%3A%2F%2Fpayments.example%2Fdriver-acquiring%2Ffailure%3Fterm%3Dp-101-1",
                ((PostingWebView) Shadow.extract(page)).posted);
        // What the WebView does with the page it loads: it tells its client the page started.
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        // Told that the page started at the failure address, the app leaves the payment screen and
        // returns to statistics.
        host.runUntil(StatisticsActivity.class);
        waitFor("the failure message", () -> "При проведении платежа возникла ошибка".equals(AppHost.snackbar(stats)));
        // The screen reloads the statistics on its return (half a second on).
        host.run(Duration.ofSeconds(1));
        // Waits until the reload triggered on return has been answered, so that the card list
        // opened next is current.
        waitFor("the statistics", () -> !host.app.getCommander().inProgress());

        operation(list, "Баланс", R.id.bops_card);
        bindings = dialogWith(R.id.acq_bindings_list).findViewById(R.id.acq_bindings_list);
        // The remove icon on the first row, which is the saved card, followed by confirmation.
        bindings.getAdapter().getView(0, null, bindings).findViewById(R.id.acq_bi_remove_binding_img).performClick();
        host.dialog().findViewById(R.id.yes_button).performClick();
        waitFor("the card removed", () -> "Карта удалена".equals(AppHost.snackbar(stats)));

        operation(list, "Баланс", R.id.bops_card);
        Dialog newCard = dialogWith(R.id.acq_bindings_list);
        bindings = newCard.findViewById(R.id.acq_bindings_list);
        // With the binding removed, only the new-card row is left.
        assertEquals("Новая карта", rows(bindings));
        type(newCard, R.id.amount, "300");
        // Picking a new card with an amount opens the payment screen at once, without a
        // confirmation dialog.
        bindings.getAdapter().getView(0, null, bindings).findViewById(R.id.acq_bi_name_text).performClick();
        host.runUntil(AcquiringActivity.class);
    }

    @Test
    public void emptyOrWrongAmountsAreRefused() throws IOException {
        StatisticsActivity stats = statistics("101", "1111");
        ListView list = stats.findViewById(R.id.stats_list);
        operation(list, "Баланс", R.id.bops_driver);
        Dialog transfer = host.dialog();
        type(transfer, R.id.transf_call_name, "102");
        // Each pair is an amount typed into the same open dialog and the toast it must raise:
        // empty, a comma decimal, more than the 1500 balance, and zero.
        for (String[] amount : new String[][]{{"", "Сумма перевода не указана"}, {"12,5", "Введена некорректная сумма"},
                {"1501", "Сумма не может быть больше 1500.0руб"}, {"0", "Сумма должна быть больше нуля"}}) {
            type(transfer, R.id.transf_sum, amount[0]);
            transfer.findViewById(R.id.trans_ok_button).performClick();
            assertEquals(amount[1], ShadowToast.getTextOfLatestToast());
        }
        transfer.findViewById(R.id.transf_cancel_button).performClick();

        operation(list, "Бонусы", R.id.bops_bill);
        // 121 is one more than the 120 bonuses held.
        type(host.dialog(), R.id.btb_sum, "121");
        host.dialog().findViewById(R.id.btb_ok_button).performClick();
        assertEquals("Количество бонусов не должно превышать 120", ShadowToast.getTextOfLatestToast());
        host.dialog().findViewById(R.id.btb_cancel_button).performClick();

        operation(list, "Баланс", R.id.bops_card);
        Dialog cards = dialogWith(R.id.acq_bindings_list);
        ListView bindings = cards.findViewById(R.id.acq_bindings_list);
        // Position 1 is the new-card row, and picking it without an amount is refused.
        bindings.getAdapter().getView(1, null, bindings).findViewById(R.id.acq_bi_name_text).performClick();
        assertEquals("Укажите сумму к зачислению", ShadowToast.getTextOfLatestToast());
        // A non-numeric amount is refused on apply, and the dialog stays open.
        type(cards, R.id.amount, "сто");
        cards.findViewById(R.id.acq_button_apply).performClick();
        assertEquals("Неверная сумма", ShadowToast.getTextOfLatestToast());
        assertTrue(cards.isShowing());
        // Nothing was charged: the server still reports 101's balance as 1500.
        assertEquals(1500, stateOf("101", "1111").getBalance(), 0);
    }

    // ------------------------------------------------------------------ photos

    @Test
    @Config(shadows = CameraWithSensor.class)
    public void driverPhotoIsTakenAndSent() {
        // A device with a front camera only.
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Only camera id 0 exists, and it faces front, so the app has to open that one.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        StatisticsActivity stats = statistics("101", "1111");
        ListView list = stats.findViewById(R.id.stats_list);
        row(list, "Фото водителя").findViewById(R.id.ops_button).performClick();
        TakePhotoActivity camera = host.runUntil(TakePhotoActivity.class);
        // The camera opens behind a dialog, so the wait ends once no dialog is showing.
        waitFor("the camera", () -> host.dialog() == null || !host.dialog().isShowing());

        // The shadow's takePicture hands over a real JPEG, after which the send button appears.
        camera.findViewById(R.id.takePhotoButton).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.sendPhotoButton).getVisibility());
        camera.findViewById(R.id.sendPhotoButton).performClick();
        host.dialog().findViewById(R.id.yes_button).performClick();

        host.runUntil(StatisticsActivity.class);
        waitFor("the photo kept", () -> rows(list).contains("Фото водителя получено"));
        // The shadow recorded the picture width the app set on the camera parameters.
        assertEquals(800, CameraWithSensor.width);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Opened again, the screen is left while the camera is still opening.
        List<Runnable> tasks = new ArrayList<>();
        // Tasks of the kind ShadowPausedAsyncTask runs are collected into the list instead of
        // being run, so the camera open stays queued until the test chooses to run it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        row(list, "Фото водителя").findViewById(R.id.ops_button).performClick();
        camera = host.runUntil(TakePhotoActivity.class);
        // The executor is restored before the queued tasks run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Camera.open now sends the app home while the open is in progress.
        CameraWithSensor.whileOpening = host::home;
        tasks.forEach(Runnable::run);
        // Idling the main looper delivers whatever the background open posted back.
        ShadowLooper.idleMainLooper();
        // After leaving mid-open, the screen's camera manager keeps no camera.
        assertNull(ReflectionHelpers.getField(camera.cameraManager, "camera"));
    }

    @Test
    @Config(shadows = CameraWithSensor.class)
    public void fourCarPhotosAreTakenAndSent() {
        // One back camera at id 0, mounted at 90 degrees.
        backCamera();
        StatisticsActivity stats = statistics("101", "1111");
        ListView list = stats.findViewById(R.id.stats_list);
        row(list, "Фото автомобиля").findViewById(R.id.ops_button).performClick();
        TakePhotosActivity camera = host.runUntil(TakePhotosActivity.class);
        waitFor("the camera", () -> host.dialog() == null || !host.dialog().isShowing());

        View front = camera.findViewById(R.id.carFrontButton);
        // The front-side button is red until that side has been photographed.
        assertEquals(camera.getColor(R.color.t42_primary_red), front.getBackgroundTintList().getDefaultColor());
        for (int side = 0; side < 4; side++) {
            // The send button stays hidden on each of the four sides until all four are
            // photographed.
            assertEquals(View.GONE, camera.findViewById(R.id.sendPhotoButton).getVisibility());
            camera.findViewById(R.id.takePhotoButton).performClick();
            camera.findViewById(R.id.nextButton).performClick();
        }
        // Round the four sides and back at the front.
        assertEquals(camera.getColor(R.color.t42_primary_green), front.getBackgroundTintList().getDefaultColor());
        // Sending asks for confirmation, then returns to statistics.
        camera.findViewById(R.id.sendPhotoButton).performClick();
        host.dialog().findViewById(R.id.yes_button).performClick();

        host.runUntil(StatisticsActivity.class);
        waitFor("the photos kept", () -> rows(list).contains("Фото автомобиля получено"));
    }

    @Test
    public void withoutACameraThePhotoScreenSaysSoAndCloses() {
        // With no camera info, the device reports no camera at all.
        ShadowCamera.clearCameraInfo();
        StatisticsActivity stats = statistics("101", "1111");
        row(stats.findViewById(R.id.stats_list), "Фото водителя").findViewById(R.id.ops_button).performClick();
        host.runUntil(TakePhotoActivity.class);

        // The photo screen shows an error box with only an ok button, and pressing it returns to
        // statistics.
        Dialog box = dialogWith(R.id.ok_button);
        assertEquals("К сожалению, не удалось настроить камеру на устройстве...", text(box, R.id.dialog_text));
        box.findViewById(R.id.ok_button).performClick();
        host.runUntil(StatisticsActivity.class);
    }

    /**
     * Robolectric's camera hands the app's JPEG callback an empty picture; this one hands it a JPEG
     * of the picture size the app set on the camera, as a device's camera does. While a camera
     * opens, it runs whileOpening.
     */
    @Implements(Camera.class)
    public static class CameraWithSensor extends ShadowCamera {
        /**
         * Width of the last picture taken. It is static so the test can read it without reaching
         * the shadow instance.
         */
        static int width;
        /**
         * Run inside every Camera.open before the real shadow open. The test resets it to a no-op
         * in start.
         */
        static Runnable whileOpening = () -> {
        };
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture size the app set on the camera parameters before taking the picture.
            Camera.Size size = camera.getParameters().getPictureSize();
            width = size.width;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Encodes an all-black image of that size as a JPEG in memory. The method cannot
                // declare a checked IOException, so one is wrapped.
                ImageIO.write(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB), "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Only the JPEG callback is called. The shutter and raw callbacks are never invoked.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }

        @Implementation
        protected static Camera open(int cameraId) {
            // The hook runs before the real open, so anything it does, such as leaving the app,
            // happens while the camera is being opened.
            whileOpening.run();
            return ShadowCamera.open(cameraId);
        }
    }

    /**
     * Robolectric's WebView keeps no posted form; this one keeps it, and the address as loadUrl does.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Loading the URL as well means getLastLoadedUrl reports the posted address.
            loadUrl(url);
            // The form body is kept as UTF-8 text for an exact comparison.
            posted = new String(postData, StandardCharsets.UTF_8);
        }
    }

    private static void backCamera() {
        // One back-facing camera at id 0, rotated 90 degrees.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    // ------------------------------------------------------------------ rating and announcements

    @Test
    public void cargoRatingShowsLevelsAndFigures() {
        // Driver 201 has a cargo rating row in its statistics.
        StatisticsActivity stats = statistics("201", "3333");
        row(stats.findViewById(R.id.stats_list), "Рейтинг").findViewById(R.id.ops_button).performClick();
        CargoRatingActivity rating = host.runUntil(CargoRatingActivity.class);

        waitFor("the rating", () -> rating.findViewById(R.id.cargo_rating_layout).getVisibility() == View.VISIBLE);
        assertEquals("Серебро", text(rating, R.id.cargo_rating_current_priority_name_text));
        assertEquals("4200 руб.", text(rating, R.id.cargo_rating_money_previous_text));
        // The chart's private data field is read by reflection, and each bar's Y value is appended
        // with a trailing space, which is why the expected string ends in one.
        Object bars = ReflectionHelpers.getField(rating.findViewById(R.id.cargo_rating_bar_chart), "data");
        StringBuilder heights = new StringBuilder();
        for (Object bar : ((com.github.mikephil.charting.data.BarData) bars).getDataSet().getEntries()) {
            heights.append(((com.github.mikephil.charting.data.BarEntry) bar).getY()).append(' ');
        }
        assertEquals("0.0 120.0 150.0 260.0 ", heights.toString());
    }

    @Test
    public void announcementsAreListedAndTheBadgeClears() {
        MainActivity main = host.startLoggedIn("101", "1111");
        // The badge shows two unread announcements.
        assertEquals(View.VISIBLE, main.findViewById(R.id.announcements_notification).getVisibility());
        assertEquals("2", text(main, R.id.announcements_notification_text));

        AnnouncementsActivity announcements = open(main, R.id.announcements_button, AnnouncementsActivity.class);
        ListView list = announcements.findViewById(R.id.announcements_list);
        waitFor("the announcements", () -> list.getAdapter() != null);
        assertEquals("01.06.2024 09:00 Диспетчерская новое С 10 июня меняется тариф на межгород.|"
                + "03.06.2024 18:30 Администрация новое Проверьте наличие аптечки и огнетушителя.", rows(list));

        // Going back from the announcements clears the badge on the main screen.
        host.back();
        waitFor("the badge cleared", () -> main.findViewById(R.id.announcements_notification).getVisibility() == View.GONE);
        announcements = open(main, R.id.announcements_button, AnnouncementsActivity.class);
        ListView read = announcements.findViewById(R.id.announcements_list);
        waitFor("the announcements", () -> read.getAdapter() != null);
        // On a second visit, each row has lost the word that marked it as unread.
        assertEquals("01.06.2024 09:00 Диспетчерская С 10 июня меняется тариф на межгород.|"
                + "03.06.2024 18:30 Администрация Проверьте наличие аптечки и огнетушителя.", rows(read));
    }

    // ------------------------------------------------------------------ helpers

    private DriverState state() {
        // The app's own driver state for the logged-in driver, not the server's.
        return host.app.getStateManager().getDriverState();
    }

    private void waitFor(String what, BooleanSupplier condition) {
        host.runUntil(what, condition, WAIT);
    }

    /** The dialog on screen once it is the one holding the view (not the progress one). */
    private Dialog dialogWith(int id) {
        // A progress dialog may show first, so the wait is for a dialog that holds the view.
        waitFor("a dialog", () -> host.dialog() != null && host.dialog().findViewById(id) != null);
        return host.dialog();
    }

    private <A extends Activity> A open(Activity from, int button, Class<A> screen) {
        from.findViewById(button).performClick();
        // Runs the app until the given screen is current and returns it.
        return host.runUntil(screen);
    }

    private void goOnShift(Activity screen) {
        screen.findViewById(R.id.state_column).performClick();
        host.dialog().findViewById(R.id.state_on_row).performClick();
        // State code 2 is the value every test in this document treats as on shift.
        waitFor("on shift", () -> state().getState() == 2);
    }

    private MainActivity onShift(String call, String password) {
        MainActivity main = host.startLoggedIn(call, password);
        goOnShift(main);
        return main;
    }

    private StatisticsActivity statistics(String call, String password) {
        StatisticsActivity stats = open(host.startLoggedIn(call, password), R.id.statistics_button, StatisticsActivity.class);
        ListView list = stats.findViewById(R.id.stats_list);
        // The list is filled asynchronously, and it has no adapter until the first answer arrives.
        waitFor("the statistics", () -> list.getAdapter() != null);
        return stats;
    }

    /** Opens the operations of a statistics row and picks one. */
    private void operation(ListView list, String header, int item) {
        // Finds the row whose text starts with the header, then picks the item from the operations
        // dialog.
        row(list, header).findViewById(R.id.ops_button).performClick();
        host.dialog().findViewById(item).performClick();
    }

    private void directionOperation(DirectionsActivity directions, int item) {
        ListView list = directions.findViewById(R.id.directions_list);
        // Always the first listed direction, which is enough for tests that save a single
        // direction.
        list.performItemClick(null, 0, 0);
        host.dialog().findViewById(item).performClick();
    }

    private static void fillDirection(Dialog dialog, String town, String street, String house, boolean autoselect) {
        type(dialog, R.id.direction_town_edit, town);
        type(dialog, R.id.direction_street_edit, street);
        type(dialog, R.id.direction_house_edit, house);
        ((CheckBox) dialog.findViewById(R.id.direction_auto_select_checkbox)).setChecked(autoselect);
        dialog.findViewById(R.id.apply_direction_button).performClick();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, String header) {
        // Builds each row anew through getView with a null convertView, so the views carry the
        // adapter's current data.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // texts ends every text with a space, so the match needs the whole header word, and
            // the first matching row wins.
            if (texts(row).startsWith(header + " ")) {
                return row;
            }
        }
        // Fails with the list's current rows, which shows what was there instead.
        throw new AssertionError("No row " + header + " in " + rows(list));
    }

    /** The shown texts of each row, rows joined by "|". */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // A null adapter gives an empty string, and so does an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is trimmed of the trailing space texts leaves, e.g. "Баланс 1500 р.
            // Операции".
            sb.append(i == 0 ? "" : "|").append(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return sb.toString();
    }

    private static String texts(View view) {
        // A view that is INVISIBLE or GONE adds nothing, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Buttons are TextViews too, so their captions count as text.
            return ((TextView) view).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        // Walks the children depth-first, in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The state the server gives another driver, asked as that driver. */
    private static DriverState stateOf(String call, String password) throws IOException {
        // Parses the reply to a "state" request made as that driver.
        return new StateDeserializer().deserialize(request(call, password, "state"));
    }

    private static String request(String call, String password, String command) throws IOException {
        // A new connection per request, to the same port the test server listens on.
        try (Socket socket = new Socket("127.0.0.1", DispatchServer.DEFAULT_PORT)) {
            // The request is framed by BufferHandler and names the driver, its password and the
            // command, separated by "|".
            socket.getOutputStream().write(BufferHandler.stringToBytes("d=" + call + "|p=" + password + "|c=" + command));
            byte[] buffer = new byte[65536];
            int length = 0;
            byte[] reply;
            // Reads until BufferHandler finds a complete reply in the bytes received so far. The
            // reply has to fit in 64 KiB.
            while ((reply = BufferHandler.extractParamsFromBuffer(buffer, length)) == null) {
                length += socket.getInputStream().read(buffer, length, buffer.length - length);
            }
            return new String(reply, StandardCharsets.UTF_8);
        }
    }
}
