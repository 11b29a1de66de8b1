/*
 * Shows one order received in the intent and lets the driver act on it in one of three modes:
 * reserved, next order, or plain accepting when neither flag is set. onCreate reads the extras and
 * makes a tap on the order info start navigation to the pickup point. showOrder runs from
 * onActivityStarted, fills the order view and picks which of the reject and take buttons appear. A
 * route event or a successful command closes the screen. New-order notifications are shown only
 * for an order other than the one in the current order data.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

import org.quavilia.taxi42.common.AndroidNavigationMethod;
import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.mobile.driver.util.NavigationHelper;

public class TakeOrderActivity extends SelfProcessingNewOrderNotificationActivity {
    public static final String DISTRIBUTED_ORDER = "distributed_order";
    public static final String RESERVED_ORDER = "reserved_order";
    public static final String NEXT_ORDER = "next_order";

    private boolean acceptingOrder;
    private boolean reservedOrder;
    private boolean nextOrder;
    private DistributedCall order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no intent, order stays null and all three flags stay false, so showOrder draws
        // nothing and the navigation tap does nothing.
        if (intent != null) {
            order = (DistributedCall) intent.getSerializableExtra(DISTRIBUTED_ORDER);
            // getBooleanExtra already returns a primitive that is false when the extra is absent;
            // the equals call boxes it and gives back the same value.
            reservedOrder = Boolean.TRUE.equals(intent.getBooleanExtra(RESERVED_ORDER, false));
            nextOrder = Boolean.TRUE.equals(intent.getBooleanExtra(NEXT_ORDER, false));
            // Accepting mode holds only when neither flag is set; a reserved or next order is
            // never in accepting mode.
            acceptingOrder = !reservedOrder && !nextOrder;
        }

        setContentView(R.layout.take_order_activity);

        findViewById(R.id.ao_order_info).setOnClickListener(v -> {
            if (NavigationHelper.hasNavigationMethods() && order != null) {
                // Navigation needs the pickup coordinates, so an order without valid ones gets a
                // long toast and no navigation.
                if (!order.hasValidCoordinates()) {
                    PopupNotificator
                            .instance()
                            .toast(this,"Не удалось определить координаты адреса подачи", Toast.LENGTH_LONG);
                    return;
                }
                final List<AndroidNavigationMethod> methods = NavigationHelper.listNavigationMethods();
                if ( methods != null) {
                    // A single method is launched directly; any other count, including an empty
                    // list, goes to the chooser dialog, which is shown only if it is not null.
                    if (methods.size() == 1) {
                        Utils.startNavigationMethod(this, methods.get(0), 0, 0, 0, 0, order.getLat(), order.getLon());
                    }else {
                        final Dialog dlg = Utils.makeNavigationMethodsDialog(this, 0, 0 , 0, 0, order.getLat(), order.getLon());
                        if (dlg != null) dlg.show();
                    }
                }

            }
        });

        if (nextOrder) hideHeader();

    }


    private void showOrder() {
        if (order != null) {
            DriverState state = state();
            OrderInfoFragment.fillOrderInfo(order,findViewById(R.id.order_info_view), application(), state);
            Button btn = findViewById(R.id.button_reject);

            // The reject button appears for a reserved order, or in next-order mode when this
            // order already is the state's next order, e.g. next mode with order id 7 and next
            // order id 7.
            btn.setVisibility(reservedOrder || (nextOrder && order.getId() == state.getNextOrderId()) ? View.VISIBLE : View.GONE);
            if (btn.getVisibility() == View.VISIBLE)
                if (nextOrder) {
                    btn.setOnClickListener(v ->
                            Utils.newYesNoDialog(this,
                            "Следущий заказ",
                            "Отказаться от следующего заказа?",
                            "Да",
                            "Нет",
                            view -> {
                                commander().cancelReserveOrder(
                                        order.getId(),
                                        10,
                                        "Пожалуйста, подождите...",
                                        ACTIVITY_COMMAND_LISTENER);
                            }).show());
                } else {
                    btn.setOnClickListener(v ->
                            Utils.newYesNoDialog(this,
                                    "Бронирование",
                                    "Отменить ранее забронированный заказ?",
                                    "Отменить",
                                    "Не отменять",
                                    view -> {
                                        commander().cancelReserveOrder(
                                                order.getId(),
                                                10,
                                                "Пожалуйста, подождите...",
                                                ACTIVITY_COMMAND_LISTENER);
                                    }).show());
                }


            btn = findViewById(R.id.button_10min);
            // The take button appears in accepting and reserved modes, and in next-order mode only
            // when this order is not the next one. In next-order mode exactly one of the two
            // buttons shows: ids 7 and 7 give reject, 7 and 8 give take. A reserved order shows
            // both.
            btn.setVisibility((acceptingOrder
                            || reservedOrder
                            || (nextOrder && order.getId() != state.getNextOrderId()) ?
                             View.VISIBLE : View.GONE));
            // Listeners are attached only to visible buttons; setOnClickListener replaces any
            // earlier listener, so rerunning showOrder does not stack them.
            if (btn.getVisibility() == View.VISIBLE)
                btn.setOnClickListener(v ->
                        commander().takeOrder(
                                order.getId(),
                                10,
                                "Пожалуйста, подождите...",
                                ACTIVITY_COMMAND_LISTENER));

        }
    }

    @Override
    protected void onActivityStarted() {
        super.onActivityStarted();
        // Rerunning on each start lets the button choice follow changes in the state's next order
        // id.
        showOrder();
    }

    @Override
    protected void onRoute(DriverState state, Intent intent) {
        super.onRoute(state, intent);
        // After the base class handles a route event, this screen closes.
        finish();
    }

    @Override
    protected void commandSuccess(Response response) {
        super.commandSuccess(response);
        // After a successful command, such as take or cancel, the screen closes.
        finish();
    }


    @Override
    protected OrderInfoData collectOrderInfoData(DriverState state) {
        // Built from the driver state's current order, not from the order shown here; one argument
        // is null and one is 0.
        return new OrderInfoData(
                state.getOrderId(),
               state.isLight(),
                state.getPlace(),
                state.getPlaceTo(),
                state.getServiceOverprice(),
                state.getBonuses(),
                state.getCargoCarTypeId(),
                state.getCargoId(),
                state.getCargo(),
                null,
                state.getCreditMode(),
                state.getPrice(),
                state.getOverPrice(),
                0,
                state.hasLightning(),
                state.getRouteDistance());
    }

    @Override
    protected boolean hasConditionsToShowOrderNotification(DriverState state) {
        if (super.hasConditionsToShowOrderNotification(state)) {
            OrderInfoData data = getCurrentOrderInfoData();
            // Even when the base class allows it, the notification is suppressed if there is no
            // current order data or if that data has the same order id as the order on screen.
            return (data != null && order.getId() != data.getOrderId());

        } else {
            return false;
        }
    }
}
