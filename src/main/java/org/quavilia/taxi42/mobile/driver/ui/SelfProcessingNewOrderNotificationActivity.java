/*
 * Base for screens that can replace their header and state column with a card about an order
 * offered to the driver. setContentView looks up the card's views once, hides each part, sets its
 * colors and hides the card; in layouts without the card the show, hide and visibility methods do
 * nothing. On each processState the subclass supplies OrderInfoData. When data exists and the
 * state accepts orders, the card is filled and shown, and a tap on it opens AcceptOrderActivity.
 * Otherwise the card is hidden, its data dropped and the base class processes the state.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.util.DateTimeUtils;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;
import org.quavilia.taxi42.util.Formatters;

public abstract class SelfProcessingNewOrderNotificationActivity extends StatusableActivity {
    
    private LinearLayout orderNotificationLayout;
    private LinearLayout addrFromGroup;
    private TextView fromArrowText;
    private TextView fromText;

    private LinearLayout addrToGroup;
    private TextView toArrowText;
    private TextView toText;

    private TextView serviceOverpriceText;
    private TextView bonusText;

    private LinearLayout carGroup;
    private TextView carText;
    private TextView carCaptionText;
    private LinearLayout cargoGroup;
    private TextView cargoText;
    private TextView cargoCaptionText;
    
    private TextView orderCommentText;

    private TextView orderPriceText;
    private TextView routeDistanceText;

    private LinearLayout orderInfoBackgroundLayout;
    private ImageView lightningImage;
    private ImageView creditCardImage;
    /**
     * Latest data from collectOrderInfoData; reset to null whenever the card is not shown, so
     * getCurrentOrderInfoData returns null then.
     */
    private OrderInfoData orderInfoData;
    
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Layouts without this view get no card, and the field stays null.
        orderNotificationLayout = findViewById(R.id.order_notification);
        
        if (orderNotificationLayout == null)
            return;
        
        orderInfoBackgroundLayout = orderNotificationLayout.findViewById(R.id.order_info_background_layout);
        
        addrFromGroup = orderNotificationLayout.findViewById(R.id.addr_from_group);
        // Each part starts hidden and is shown only when the data filled in later has a value for
        // it.
        addrFromGroup.setVisibility(View.GONE);
        fromArrowText = orderNotificationLayout.findViewById(R.id.from_arrow);
        fromText = orderNotificationLayout.findViewById(R.id.order_from_text);

        addrToGroup = orderNotificationLayout.findViewById(R.id.addr_to_group);
        addrToGroup.setVisibility(View.GONE);
        toText = orderNotificationLayout.findViewById(R.id.order_to_text);
        toArrowText = orderNotificationLayout.findViewById(R.id.to_arrow);
        
        serviceOverpriceText = orderNotificationLayout.findViewById(R.id.serviceOverprice_mark);
        serviceOverpriceText.setVisibility(View.GONE);
        bonusText = orderNotificationLayout.findViewById(R.id.bonus_mark);
        bonusText.setVisibility(View.GONE);
        
        carGroup = orderNotificationLayout.findViewById(R.id.car_group);
        carGroup.setVisibility(View.GONE);
        carText = orderNotificationLayout.findViewById(R.id.car_text);
        carCaptionText = orderNotificationLayout.findViewById(R.id.car_caption);
        cargoGroup = orderNotificationLayout.findViewById(R.id.cargo_group);
        cargoGroup.setVisibility(View.GONE);
        cargoText = orderNotificationLayout.findViewById(R.id.cargo_text);
        cargoCaptionText = orderNotificationLayout.findViewById(R.id.cargo_caption);
        
        orderCommentText = orderNotificationLayout.findViewById(R.id.order_comment_text);
        orderCommentText.setVisibility(View.GONE);
        
        creditCardImage = orderNotificationLayout.findViewById(R.id.credit_card_img);
        creditCardImage.setVisibility(View.GONE);
        orderPriceText = orderNotificationLayout.findViewById(R.id.order_price_text);
        orderPriceText.setVisibility(View.GONE);
        lightningImage = orderNotificationLayout.findViewById(R.id.lightning_img);
        lightningImage.setVisibility(View.GONE);
        routeDistanceText = orderNotificationLayout.findViewById(R.id.route_distance_text);
        routeDistanceText.setVisibility(View.GONE);
        
        // The card's colors are fixed, so they are set once here rather than on each show.
        orderInfoBackgroundLayout.setBackgroundColor(getResources().getColor(R.color.t42_primary_green_light));

        fromArrowText.setTextColor(getResources().getColor(R.color.t42_primary_yellow_inverted));
        fromText.setTextColor(getResources().getColor(R.color.t42_primary_white_inverted));

        toArrowText.setTextColor(getResources().getColor(R.color.t42_primary_yellow_inverted));
        toText.setTextColor(getResources().getColor(R.color.t42_primary_white_inverted));

        bonusText.setTextColor(getResources().getColor(R.color.t42_primary_yellow_inverted));
        serviceOverpriceText.setTextColor(getResources().getColor(R.color.t42_primary_green_inverted));
        
        carText.setTextColor(getResources().getColor(R.color.t42_primary_white_inverted));
        carCaptionText.setTextColor(getResources().getColor(R.color.t42_primary_yellow_inverted));
        cargoText.setTextColor(getResources().getColor(R.color.t42_primary_white_inverted));
        cargoCaptionText.setTextColor(getResources().getColor(R.color.t42_primary_yellow_inverted));

        orderCommentText.setTextColor(getResources().getColor(R.color.t42_primary_white_inverted));

        orderPriceText.setTextColor(getResources().getColor(R.color.t42_primary_yellow_inverted));
        routeDistanceText.setTextColor(getResources().getColor(R.color.t42_primary_white_inverted));

        // The card starts hidden, with the header and state column shown, until processState finds
        // an order.
        hideOrderNotification(state());
    }
    
    protected void showOrderNotification(DriverState state) {
        if (orderNotificationLayout == null)
            return;
        
        // Checks the state again, so a direct call shows nothing while the driver is not accepting
        // orders.
        if (state == null || !state.isAcceptingOrder())
            return;
        
        // orderInfoData must be non-null here, as the fill step reads it without a check;
        // processState only calls this after ensuring that.
        setOrderNotificationData(orderInfoData);

        getHeaderHeight();

        hideHeader();
        hideStateColumn();

        orderNotificationLayout.setVisibility(
                orderInfoData != null ? View.VISIBLE : View.GONE);
        // The listener is set again on each show; a tap opens the order acceptance screen.
        orderNotificationLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SelfProcessingNewOrderNotificationActivity.this, AcceptOrderActivity.class));
            }
        });
    }
    
    protected void hideOrderNotification(DriverState state) {
        if (orderNotificationLayout == null)
            return;
        
        orderNotificationLayout.setVisibility(View.GONE);
        // Restores the header and state column hidden by showOrderNotification.
        showStateColumn();
        showHeader();
    }
    
    protected boolean isOrderNotificationVisible() {
        if (orderNotificationLayout == null)
            return false;
        
        return orderNotificationLayout.getVisibility() == View.VISIBLE;
    }
    
    protected OrderInfoData getCurrentOrderInfoData() {
        return orderInfoData;
    }

    /**
     * Subclasses build the card data from the state; null means there is no order to show.
     */
    protected abstract OrderInfoData collectOrderInfoData(DriverState state);

    @Override
    protected void processState(DriverState state) {
        // Data is collected before the checks, so the subclass sees every state.
        orderInfoData = collectOrderInfoData(state);
        
        // While the card is shown, the base class does not process the state; it does so only when
        // the card is not shown.
        if (orderNotificationLayout == null || orderInfoData == null 
                || !hasConditionsToShowOrderNotification(state)) 
        {
            if (isOrderNotificationVisible())
                hideOrderNotification(state);
            
            orderInfoData = null;
            super.processState(state);
        }
        else {
            hideHeader();
            showOrderNotification(state);
        }
    }
    
    /**
     * Subclasses may override this to limit when the card appears, but showOrderNotification still
     * requires isAcceptingOrder.
     */
    protected boolean hasConditionsToShowOrderNotification(DriverState state) {
        return state != null && state.isAcceptingOrder();
    }
    
    private void setOrderNotificationData(OrderInfoData orderInfo) {
        fromText.setText(orderInfo.getAddrFrom());
        addrFromGroup.setVisibility(orderInfo.hasAddrFrom() ? View.VISIBLE : View.GONE);

        toText.setText(orderInfo.getAddrTo());
        addrToGroup.setVisibility(orderInfo.hasAddrTo() ? View.VISIBLE : View.GONE);

        // E.g. an overprice of 50 gives the hasServiceOverprice string followed by ": 50"; the
        // mark shows only above zero.
        serviceOverpriceText.setText(
                getString(R.string.hasServiceOverprice) + String.format(": %d", orderInfo.getServiceOverprice()));
        serviceOverpriceText.setVisibility(
                orderInfo.getServiceOverprice() > 0 ? View.VISIBLE : View.GONE);
        
        bonusText.setText(
                getString(R.string.hasBonuses) + String.format(": %d", orderInfo.getBonusesCount()));
        bonusText.setVisibility(
                orderInfo.getBonusesCount() > 0 ? View.VISIBLE : View.GONE);
        
        // Car and cargo texts are set only for cargo orders. Otherwise they keep their earlier
        // text and visibility.
        if (!orderInfo.isLight()) {
            Map<Integer, String> cargoTypes = application().getClassifierManager().getCargoTypes();
            Map<Integer, String> carTypes = application().getClassifierManager().getCarTypes();

            String cargoName = orderInfo.getCargoName() != null ? orderInfo.getCargoName() : null;
            // A type id of zero or below, or one unknown to the classifier, gives no type name.
            String cargoTypeName = orderInfo.getCargoTypeId() > 0 ?
                    cargoTypes.get(orderInfo.getCargoTypeId()) : null;

            // E.g. name "Sofa" and type "Furniture" give "Sofa (Furniture)"; only the name gives
            // "Sofa "; only the type gives " Furniture". Trimming removes the stray space, and
            // neither gives a blank text that hides the group.
            String cargoText = String.format("%s %s%s%s", 
                    cargoName != null ? cargoName : "", 
                    cargoName != null && cargoTypeName != null ? "(" : "",
                    cargoTypeName == null ? "" : cargoTypeName,
                    cargoName != null && cargoTypeName != null ? ")" : "");

            this.cargoText.setText(cargoText.trim());
            cargoGroup.setVisibility(cargoText.trim().isEmpty() ? View.GONE : View.VISIBLE);
            
            String carTypeName = orderInfo.getCarTypeId() > 0 ? 
                    carTypes.get(orderInfo.getCarTypeId()) : null;
            carText.setText(carTypeName != null ? carTypeName : "");
            carGroup.setVisibility(carTypeName != null ? View.VISIBLE : View.GONE);
        }
        
        // Credit modes 1 and 2 set formatPrice's flag; mode 3 instead shows the card image below.
        String price = Utils.formatPrice(orderInfo.getPrice(), orderInfo.getOverPrice(), 
                orderInfo.getCreditMode() > 0 && orderInfo.getCreditMode() < 3);
        this.orderPriceText.setText(price != null ? price : "");
        this.orderPriceText.setVisibility(price != null ? View.VISIBLE : View.GONE);

        // The order distance is divided by 1000 before formatting.
        this.routeDistanceText.setText(orderInfo.hasOrderDistance() ? 
                Formatters.formatRouteDistance(orderInfo.getOrderDistance()/1000) : "");
        this.routeDistanceText.setVisibility(orderInfo.hasOrderDistance() ? View.VISIBLE : View.GONE);

        this.lightningImage.setVisibility(orderInfo.hasLightning() ? View.VISIBLE : View.GONE);
        this.creditCardImage.setVisibility(orderInfo.getCreditMode() == 3 ? View.VISIBLE : View.GONE);
        
        StringBuilder sb = new StringBuilder();

        // A timed order puts its date and time, converted from server to local time, on a line
        // above the comment. An empty result hides the text.
        if (orderInfo.isOnDateTime())
            sb.append("НА ВРЕМЯ: ").append(DateTimeUtils.timeToStringDDMMYYYYHHMM(TimeUtils.serverTimeMillisToLocalTimeMillis(orderInfo.getWorkDateTime()))).append("\n");

        if (orderInfo.hasOrderComment())
            sb.append(orderInfo.getOrderComment());

        orderCommentText.setText(sb.toString());
        orderCommentText.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);
    }
    
}
