/*
 * Shows an incoming order to the driver, who can accept it, reject it, or open navigation to the
 * pickup point. onCreate binds the views and wires the buttons, sending accept and reject through
 * commander() with the shared activity listener, while onViewStateUpdate refills the fields from
 * each new DriverState. Rejecting, from the reject button or the back action, goes through one
 * confirmation dialog, offered only while the state reports that the order is still being
 * accepted.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.AndroidNavigationMethod;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.util.DateTimeUtils;
import org.quavilia.taxi42.mobile.driver.util.NavigationHelper;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;

public class AcceptOrderActivity extends StatusableActivity {

    private ImageView lightning;
    private ImageView creditCard;
    private TextView from, to, remark, price, bonus, serviceOverprice;

    private TextView youHaveOrderText;
    private Button reject;
    private Button accept10MinButton;

    private View cargoGroup;
    private View carGroup;
    private TextView cargo;
    private TextView car;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When there is no state or the order is no longer being accepted, the handler
                // does nothing and no dialog appears.
                if (state() != null && state().isAcceptingOrder()) {
                    Utils.newYesNoDialog(AcceptOrderActivity.this,
                            "Отказ от заказа", "Отказаться от заказа?", "Да", "Нет",
                            (v) -> {
                                // Only the 'Да' answer sends the rejection; this dialog is the
                                // single path to rejectOrder on this screen.
                                commander().rejectOrder(1, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
                            }).show();
                }
            }
        };

        setContentView(R.layout.accept_order_activity);
        hideHeader();
        showFooter();

        DriverState state = state();

        youHaveOrderText = findViewById(R.id.you_have_order);
        // A reserved order changes only the heading; the rest of the screen is filled the same
        // way.
        if (state != null && state.isReservedOrder()) {
            youHaveOrderText.setText("Забронированный заказ");
        }
        from = findViewById(R.id.order_from_text);
        to = findViewById(R.id.order_to_text);
        remark = findViewById(R.id.order_comment_text);
        bonus = findViewById(R.id.bonus_mark);
        serviceOverprice = findViewById(R.id.serviceOverprice_mark);
        price = findViewById(R.id.order_price_text);
        creditCard = findViewById(R.id.credit_card_img);
        lightning = findViewById(R.id.lightning_img);
        reject = findViewById(R.id.button_reject);
        accept10MinButton = findViewById(R.id.button_10min);

        cargoGroup = findViewById(R.id.cargo_group);
        cargo = findViewById(R.id.cargo_text);
        carGroup = findViewById(R.id.car_group);
        car = findViewById(R.id.car_text);

        // Tapping the order block does nothing without navigation methods or a state, shows a
        // message when the pickup point has no coordinates, starts a single method directly and
        // offers a chooser dialog for several.
        findViewById(R.id.ao_order_info).setOnClickListener(v -> {
            if (NavigationHelper.hasNavigationMethods()) {
                DriverState driverState = state();
                if (driverState != null) {
                    if (!driverState.hasCoordinates()) {
                        PopupNotificator.instance().message(this, "К сожалению, не удалось определить " +
                                "координаты адреса подачи. Навигация невозможна.");
                        return;
                    }
                    List<AndroidNavigationMethod> methods = NavigationHelper.listNavigationMethods();
                    if (methods == null || methods.isEmpty())
                        return;

                    if (methods.size() == 1) {
                        Utils.startNavigationMethod(this, methods.get(0), 0, 0, 0, 0,
                                driverState.getLat(), driverState.getLon());
                    } else {
                        Dialog navDialog = Utils.makeNavigationMethodsDialog(this, 0, 0, 0, 0,
                                driverState.getLat(), driverState.getLon());
                        if (navDialog != null) navDialog.show();
                    }
                }
            }
        });

        reject.setOnClickListener((v) -> {
            // The reject button reuses the back handler, so both paths share the same state check
            // and confirmation.
            if (onBackPressedCallback != null) {
                onBackPressedCallback.handleOnBackPressed();
            }
        });

        accept10MinButton.setOnClickListener((v) -> commander().acceptOrder(10, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER));
    }

    @Override
    protected void onViewStateUpdate(DriverState state) {
        super.onViewStateUpdate(state);
        from.setText(state.getPlace());

        String placeTo = state.getPlaceTo();
        // The destination row is hidden when placeTo is null or empty; a string of spaces still
        // shows it.
        if (placeTo != null && !"".equals(state.getPlaceTo())) {
            findViewById(R.id.addr_to_group).setVisibility(View.VISIBLE);
            to.setText(state.getPlaceTo());
        }
        else {
            findViewById(R.id.addr_to_group).setVisibility(View.GONE);
        }
        StringBuilder b = new StringBuilder();
        // A positive work time is a server timestamp converted to local time before formatting;
        // e.g. with a remark the text reads 'НА ВРЕМЯ: ' and the date, a blank line, then the
        // remark.
        if (state.getWorkTime() > 0) {
            b.append("НА ВРЕМЯ: ")
                    .append(DateTimeUtils.timeToStringDDMMYYYYHHMM(
                    		TimeUtils.serverTimeMillisToLocalTimeMillis(state.getWorkTime()))).append("\n");
        }
        if (state.getRemark() != null) {
            b.append("\n").append(state.getRemark());
        }
        if (b.length() > 0) {
            remark.setVisibility(View.VISIBLE);
            remark.setText(b.toString());
        }
        else {
            remark.setVisibility(View.GONE);
        }

        // The card icon is shown for credit mode 3 alone; every other mode hides it.
        creditCard.setVisibility(state.getCreditMode() == 3 ? View.VISIBLE : View.GONE);

        lightning.setVisibility(state.hasLightning() ? View.VISIBLE : View.GONE);

        // When formatPrice gives null, the price view is hidden and its text cleared, so no
        // earlier price is left behind.
        String priceStr = Utils.formatPrice(state.getPrice(), state.getOverPrice(), false);
        price.setVisibility(priceStr == null ? View.GONE : View.VISIBLE);
        price.setText(priceStr == null ? "" : priceStr);

        // The texts are always set, but each is shown only for a nonzero count, so a negative
        // count is displayed as well.
        bonus.setText(getString(R.string.hasBonuses) + String.format(": %d", state.getBonuses()));
        serviceOverprice.setText(getString(R.string.hasServiceOverprice) + String.format(": %d", state.getServiceOverprice()));

        bonus.setVisibility(state.getBonuses() != 0 ? View.VISIBLE : View.GONE);
        serviceOverprice.setVisibility(state.getServiceOverprice() != 0 ? View.VISIBLE : View.GONE);

        // The cargo and car rows belong to non-light orders only; for light ones they are hidden
        // and their texts left untouched.
        cargoGroup.setVisibility(state.isLight() ? View.GONE : View.VISIBLE);
        carGroup.setVisibility(state.isLight() ? View.GONE : View.VISIBLE);
        if (!state.isLight()) {
            Map<Integer, String> allCargoTypes = application().getClassifierManager().getCargoTypes();
            Map<Integer, String> allCarTypes = application().getClassifierManager().getCarTypes();
            String cargoFreeText = state.getCargo();
            // Classifier names are looked up only for positive ids, and an id missing from the map
            // gives null just like an unset one.
            String cargoTypeName = state.getCargoId() > 0 ? allCargoTypes.get(state.getCargoId()) : null;
            cargo.setText("");
            // Free text and type name are combined: free text 'sofa' with type 'Furniture' gives
            // 'sofa (Furniture)', free text alone gives 'sofa', the type alone gives its name, and
            // neither leaves the text empty.
            if (cargoFreeText != null && !cargoFreeText.isEmpty()) {
                if (cargoTypeName != null && !cargoTypeName.isEmpty()) {
                	cargo.setText(cargoFreeText + " (" + cargoTypeName + ")");
                }
                else {
                	cargo.setText(cargoFreeText);
                }                    
            }
            else {
                if (cargoTypeName != null && !cargoTypeName.isEmpty()) {
                	 cargo.setText(cargoTypeName);
                }
            }
            String carTypeName = state.getCargoCarTypeId() > 0 ? allCarTypes.get(state.getCargoCarTypeId()) : null;
            // An unset or unknown car type clears the text instead of keeping the previous value.
            car.setText(carTypeName == null ? "" : carTypeName);
        }

    }

}
