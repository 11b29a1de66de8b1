/*
 * Shows distributed orders in five ViewPager tabs, polls the server for the orders of the visible
 * tab and redraws that tab's list while keeping its scroll position. A tab change or an activity
 * start posts delayedLoader. It waits until the commander is idle, then ordersLoader calls the
 * load method for the current tab, which records that tab in loadStartTabId. commandSuccess and
 * commandError repost ordersLoader every ORDERS_PERIOD, so polling continues until the activity
 * stops and the callbacks are removed. A successful list response is applied only if the same tab
 * is still shown, and the order currently offered in a notification is kept out of every displayed
 * list.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.DistributedOrdersListReponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.mobile.driver.util.DateTimeUtils;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;
import org.quavilia.taxi42.util.DateTimeConstants;
import org.quavilia.taxi42.util.Formatters;

/**
 * Each tab owns a backing list and a ListView. The adapters wrap the lists directly, so the lists
 * are changed in place and never replaced.
 */
public class OrdersActivity extends SelfProcessingNewOrderNotificationActivity {

    /**
     * Interval used by delayedLoader while it waits for the commander, and the delay after a page
     * change before loading starts.
     */
    static final long DELAYED_ORDERS_LOADER_TIMEOUT = DateTimeConstants.secondsMS(1);
    /**
     * Pause between two successive list requests for the visible tab.
     */
    static final long ORDERS_PERIOD = DateTimeConstants.secondsMS(5);

    /**
     * Backing lists for tabs 0 to 4 in pager order: all, near, for, advanced and reserved orders.
     * Each is refilled only by applyData or shortened by tryRemoveNotifiedOrderFromList.
     */
    private final List<DistributedCall> orders = new ArrayList<DistributedCall>();
    private final List<DistributedCall> nearOrders = new ArrayList<DistributedCall>();
    private final List<DistributedCall> forOrders = new ArrayList<DistributedCall>();
    private final List<DistributedCall> advOrders = new ArrayList<DistributedCall>();
    private final List<DistributedCall> reservedOrders = new ArrayList<DistributedCall>();

    private ViewPager viewPager;

    private ListView nearOrdersList;
    private ListView ordersList;
    private ListView forOrdersList;
    private ListView advOrdersList;
    private ListView reservedOrdersList;

    /**
     * Tab index whose request was sent last. commandSuccess compares it with the current page and
     * discards a response that arrives after the user has switched tabs.
     */
    private int loadStartTabId;
    /**
     * Holds the previous response message, so processResponseMessage can drop a message repeated
     * by later polls.
     */
    private SamePopupMessageChecker samePopupMessageChecker;

    private final Runnable ordersLoader = new Runnable() {
        @Override
        public void run() {
            // A second loop, started by a tab change or restart while a request was out, ends here.
            handler().removeCallbacks(OrdersActivity.this.ordersLoader);
            // While a command is in progress and the activity is started, it waits ORDERS_PERIOD +
            // DELAYED_ORDERS_LOADER_TIMEOUT = 6000 ms instead of stacking a second request.
            if (commander().inProgress() && activityStarted) {
                handler().postDelayed(OrdersActivity.this.ordersLoader, ORDERS_PERIOD + DELAYED_ORDERS_LOADER_TIMEOUT);
            } else {
                // The case numbers follow page order in the PagerAdapter below. A page index
                // outside 0 to 4 sends no request and reposts nothing.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        loadOrders();
                        break;
                    case 1:
                        loadNearOrders();
                        break;
                    case 2:
                        loadForOrders();
                        break;
                    case 3:
                        loadAdvOrders();
                        break;
                    case 4:
                        loadReservedOrders();
                        break;
                }
            }
        }
    };

    /**
     * Rechecks the commander every 1000 ms until it is idle, then runs ordersLoader once. After
     * that, polling continues only through the rescheduling in commandSuccess and commandError.
     */
    private final Runnable delayedLoader = new Runnable() {
        @Override
        public void run() {
            if (commander().inProgress()) {
                handler().postDelayed(OrdersActivity.this.delayedLoader, DELAYED_ORDERS_LOADER_TIMEOUT);
            } else {
                ordersLoader.run();
            }
        }
    };

    /**
     * Builds an adapter over the given live list. setNotifyOnChange(false) leaves redraws to the
     * explicit notifyDataSetChanged call in applyData, which runs after the list has been fully
     * refilled.
     */
    private ArrayAdapter<DistributedCall> getFlatOrdersAdapter(final List<DistributedCall> orders) {
        ArrayAdapter<DistributedCall> res = new ArrayAdapter<DistributedCall>(this, R.layout.order_info, orders) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final DistributedCall item = getItem(position);

                return getView(item, position, convertView, parent);
            }

            private View getView(final DistributedCall item, int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call, so colours and visibility set for one order
                // never carry over to another row.
                LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = vi.inflate(R.layout.order_info, parent, false);

                if (item != null) {
                    final DriverState state = state();

                    TextView orderFrom = rowView.findViewById(R.id.order_from_text);
                    TextView orderTo = rowView.findViewById(R.id.order_to_text);
                    TextView orderComment = rowView.findViewById(R.id.order_comment_text);
                    TextView bonus = rowView.findViewById(R.id.bonus_mark);
                    TextView serviceOverprice = rowView.findViewById(R.id.serviceOverprice_mark);
                    TextView orderPrice = rowView.findViewById(R.id.order_price_text);
                    TextView orderRouteDistance = rowView.findViewById(R.id.route_distance_text);
                    TextView fromArrow = rowView.findViewById(R.id.from_arrow);
                    TextView toArrow = rowView.findViewById(R.id.to_arrow);
                    final View cargoGroup = rowView.findViewById(R.id.cargo_group);
                    final TextView cargoCaption = rowView.findViewById(R.id.cargo_caption);
                    final TextView cargo = rowView.findViewById(R.id.cargo_text);
                    final View carTypeGroup = rowView.findViewById(R.id.car_group);
                    final TextView carTypeCaption = rowView.findViewById(R.id.car_caption);
                    final TextView carType = rowView.findViewById(R.id.car_text);

                    ImageView ccImg = rowView.findViewById(R.id.credit_card_img);
                    // Only credit mode 3 shows the card image. Modes 1 and 2 instead set the flag
                    // passed to formatPrice.
                    ccImg.setVisibility(item.getCreditMode() == 3 ? View.VISIBLE : View.GONE);

                    ImageView lightningImg = rowView.findViewById(R.id.lightning_img);
                    lightningImg.setVisibility(item.hasLightning() ? View.VISIBLE : View.GONE);

                    // In the light state no classifier lookup happens, so cargo and car texts keep
                    // their layout contents, and the length checks below decide whether those
                    // groups show.
                    if (!state.isLight()) {
                        Map<Integer, String> cargoTypes = application().getClassifierManager().getCargoTypes();
                        Map<Integer, String> carTypes = application().getClassifierManager().getCarTypes();
                        String cargoText = item.getCargo();
                        // A type id of 0 or below means no lookup. A lookup that misses the map
                        // also yields null.
                        String cargoTypeText = item.getCargoTypeId() > 0 ? cargoTypes.get(item.getCargoTypeId()) : null;

                        cargo.setText("");
                        // With cargo "boxes" and type "pallet" the text is "boxes (pallet)". With
                        // only a type it is "pallet". With neither it stays empty, which hides
                        // cargoGroup below.
                        if (cargoText != null && !"".equals(cargoText)) {
                            if (cargoTypeText != null && !"".equals(cargoTypeText)) {
                                cargo.setText(cargoText + " (" + cargoTypeText + ")");
                            } else {
                                cargo.setText(cargoText);
                            }
                        } else {
                            if (cargoTypeText != null && !"".equals(cargoTypeText)) {
                                cargo.setText(cargoTypeText);
                            }
                        }

                        String carTypeText = item.getCargoCarTypeId() > 0 ? carTypes.get(item.getCargoCarTypeId()) : null;
                        carType.setText(carTypeText != null ? carTypeText : "");

                    }

                    cargoGroup.setVisibility(cargo.getText().length() > 0 ? View.VISIBLE : View.GONE);
                    carTypeGroup.setVisibility(carType.getText().length() > 0 ? View.VISIBLE : View.GONE);

                    String fromText = item.getAddress();
                    String toText = item.getDestAddress();

                    orderFrom.setVisibility(fromText != null && !fromText.isEmpty() ? View.VISIBLE : View.GONE);
                    orderFrom.setText(fromText);
                    fromArrow.setVisibility(fromText != null && !fromText.isEmpty() ? View.VISIBLE : View.GONE);

                    orderTo.setVisibility(toText != null && !toText.isEmpty() ? View.VISIBLE : View.GONE);
                    orderTo.setText(toText);
                    toArrow.setVisibility(toText != null && !toText.isEmpty() ? View.VISIBLE : View.GONE);

                    // The work time is converted from server time to local time before formatting.
                    // A value of 0 or below leaves the text empty, and the text check further down
                    // then hides the field.
                    orderComment.setText(item.getWorkDt() > 0 ? DateTimeUtils.timeToStringDDMMYYYYHHMM(TimeUtils.serverTimeMillisToLocalTimeMillis(item.getWorkDt())) : "");

                    // The third argument is true only for credit modes 1 and 2. A null or empty
                    // result hides the price view and sets an empty text.
                    String orderPriceText = Utils.formatPrice(item.getPrice(), item.getOverprice(), item.getCreditMode() > 0 && item.getCreditMode() < 3);
                    orderPrice.setVisibility(orderPriceText != null && !orderPriceText.isEmpty() ? View.VISIBLE : View.GONE);
                    orderPrice.setText(orderPriceText != null ? orderPriceText : "");

                    // A negative distance hides the view. Any other value is divided by 1000
                    // before formatting, so 2500 is passed as 2.5.
                    orderRouteDistance.setVisibility(item.getRouteDistance() >= 0 ? View.VISIBLE : View.GONE);
                    orderRouteDistance.setText(Formatters.formatRouteDistance(item.getRouteDistance() / 1000.0));

                    // The text is built even when the value is 0, for example the label followed
                    // by ": 15". Visibility is decided separately from the raw value.
                    bonus.setText(getString(R.string.hasBonuses) + String.format(": %d", item.getBonuses()));
                    serviceOverprice.setText(getString(R.string.hasServiceOverprice) + String.format(": %d", item.getServiceOverprice()));

                    bonus.setVisibility(item.getBonuses() != 0 ? View.VISIBLE : View.GONE);
                    serviceOverprice.setVisibility(item.getServiceOverprice() != 0 ? View.VISIBLE : View.GONE);

                    CharSequence orderCommentText = orderComment.getText();
                    if (orderCommentText == null || orderCommentText.length() == 0) {
                        orderComment.setVisibility(View.GONE);
                    }
                    CharSequence orderToText = orderTo.getText();
                    if (orderToText == null || orderToText.length() == 0) {
                        orderTo.setVisibility(View.GONE);
                        toArrow.setVisibility(View.GONE);
                    }

                    // заказ в состоянии блокировки подсвечиваем цветом
                    if (item.getState() == 1) {
                        // Only rows with state 1 get the colour. All other rows keep the colours
                        // of the freshly inflated layout.
                        int twinsColor = Color.parseColor("#84B12C");
                        fromArrow.setTextColor(twinsColor);
                        orderFrom.setTextColor(twinsColor);
                        toArrow.setTextColor(twinsColor);
                        orderTo.setTextColor(twinsColor);
                        orderComment.setTextColor(twinsColor);
                        orderPrice.setTextColor(twinsColor);
                        bonus.setTextColor(twinsColor);
                        serviceOverprice.setTextColor(twinsColor);

                        cargo.setTextColor(twinsColor);
                        carType.setTextColor(twinsColor);
                        carTypeCaption.setTextColor(twinsColor);
                        cargoCaption.setTextColor(twinsColor);
                    }

                    // The row of the order whose id matches the current order info stays in the
                    // adapter but is drawn as GONE. The visibility is reset first for that reason.
                    rowView.setVisibility(View.VISIBLE);
                    if (getCurrentOrderInfoData() != null && item.getId() == getCurrentOrderInfoData().getOrderId()) {
                        rowView.setVisibility(View.GONE);
                    }
                }

                return rowView;
            }
        };
        res.setNotifyOnChange(false);
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        samePopupMessageChecker = new SamePopupMessageChecker();
        setContentView(R.layout.orders_activity);
        viewPager = findViewById(R.id.pager);

        final View tab0 = findViewById(R.id.tab0);
        final View tab1 = findViewById(R.id.tab1);
        final View tab2 = findViewById(R.id.tab2);
        final View tab3 = findViewById(R.id.tab3);
        final View tab4 = findViewById(R.id.tab4);

        // Shared by all five lists. A state 1 order only shows a toast. Any other order is passed
        // to TakeOrderActivity, and reserved_order is true only when the reserved tab, page 4, is
        // shown.
        AdapterView.OnItemClickListener orderItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DistributedCall item = (DistributedCall) parent.getAdapter().getItem(position);
                // отбиваем возможность взять заказ по списку, который в состоянии блокировки
                if (item != null && item.getState() == 1) {
                    PopupNotificator.instance().toast(OrdersActivity.this, getString(R.string.orderTemporarilyBlocked), Toast.LENGTH_SHORT);
                } else {
                    Intent intent = new Intent(OrdersActivity.this, TakeOrderActivity.class);
                    intent.putExtra("distributed_order", item);
                    intent.putExtra("reserved_order", viewPager.getCurrentItem() == 4);
                    OrdersActivity.this.startActivity(intent);
                }
            }
        };

        // Each ListView gets its adapter bound to its own backing list. This pairing is what
        // getListView and getList rely on later.
        nearOrdersList = findViewById(R.id.near_orders_list);
        nearOrdersList.setOnItemClickListener(orderItemClickListener);
        Utils.setListViewAdapter(nearOrdersList, getFlatOrdersAdapter(nearOrders));

        advOrdersList = findViewById(R.id.adv_orders_list);
        advOrdersList.setOnItemClickListener(orderItemClickListener);
        Utils.setListViewAdapter(advOrdersList, getFlatOrdersAdapter(advOrders));

        ordersList = findViewById(R.id.all_orders_list);
        ordersList.setOnItemClickListener(orderItemClickListener);
        Utils.setListViewAdapter(ordersList, getFlatOrdersAdapter(orders));

        forOrdersList = findViewById(R.id.for_orders_list);
        forOrdersList.setOnItemClickListener(orderItemClickListener);
        Utils.setListViewAdapter(forOrdersList, getFlatOrdersAdapter(forOrders));

        reservedOrdersList = findViewById(R.id.rsv_orders_list);
        reservedOrdersList.setOnItemClickListener(orderItemClickListener);
        Utils.setListViewAdapter(reservedOrdersList, getFlatOrdersAdapter(reservedOrders));

        // Five fixed pages whose views already exist in the layout as tab0 to tab4. destroyItem
        // does nothing, so pages are only reattached, never rebuilt.
        viewPager.setAdapter(new PagerAdapter() {

            /**
             * Return the title of the item at <code>position</code>. This is used to label the tab.
             *
             * @param position The position of the title requested
             * @return A title for the requested page
             */
            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return OrdersActivity.this.getString(R.string.allOrders);
                    case 1:
                        return OrdersActivity.this.getString(R.string.nearestOrders);
                    case 2:
                        // Only the tab at index 2 carries a suffix derived from the intercity
                        // distance setting.
                        return OrdersActivity.this.getString(R.string.forOrders) + formatIntercityDistance(settings().getIntercityDistance());
                    case 3:
                        return OrdersActivity.this.getString(R.string.advancedOrders);
                    case 4:
                        return OrdersActivity.this.getString(R.string.reservedOrders);

                }
                return null;
            }

            // A distance of 0 gives a fixed suffix string, and 100 or more gives no suffix.
            // Anything between, for example 25, is formatted with DISTANCE_KM inside a
            // parenthesized suffix.
            private String formatIntercityDistance(float dist) {
                if (dist == 0) {
                    return " (откл.)";
                } else if (dist >= 100) {
                    return "";
                } else {
                    return String.format(" (%s км.)", Formatters.DISTANCE_KM.get().format(dist));
                }
            }


            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

            }

            @Override
            public int getCount() {
                return 5;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            // A View can have only one parent, and addView throws if the tab is still attached.
            // Each tab is therefore detached from its current parent before it is added to the
            // container.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if (position == 0) {
                    if (tab0.getParent() != null) ((ViewGroup) tab0.getParent()).removeView(tab0);
                    container.addView(tab0);
                    return tab0;

                } else if (position == 1) {
                    if (tab1.getParent() != null) ((ViewGroup) tab1.getParent()).removeView(tab1);
                    container.addView(tab1);
                    return tab1;

                } else if (position == 2) {
                    if (tab2.getParent() != null) ((ViewGroup) tab2.getParent()).removeView(tab2);
                    container.addView(tab2);
                    return tab2;

                } else if (position == 3) {
                    if (tab3.getParent() != null) ((ViewGroup) tab3.getParent()).removeView(tab3);
                    container.addView(tab3);
                    return tab3;

                } else if (position == 4) {
                    if (tab4.getParent() != null) ((ViewGroup) tab4.getParent()).removeView(tab4);
                    container.addView(tab4);
                    return tab4;

                }
                // Unreachable for valid positions because getCount fixes the page count at 5.
                return null;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            /**
             * This method will be invoked when a new page becomes selected. Animation is not
             * necessarily complete.
             *
             * @param position Position index of the new selected page.
             */
            @Override
            public void onPageSelected(int position) {
                // Both pending loaders are cancelled and one delayed load is posted. Quick swipes
                // across several tabs therefore lead to a single request, 1000 ms after the last
                // swipe.
                handler().removeCallbacks(delayedLoader);
                handler().removeCallbacks(ordersLoader);
                handler().postDelayed(delayedLoader, DELAYED_ORDERS_LOADER_TIMEOUT);
                ensureDefaultNewCallsNotifications(position);

                // отображаем сразу уже загруженные данные без ожидания команды (соответствующие активной вкладке)
                final ListView listView = getListView(viewPager.getCurrentItem());
                final List<DistributedCall> viewData = getList(viewPager.getCurrentItem());
                if(listView == null){
                    return;
                }
                tryRemoveNotifiedOrderFromList(viewData);
                // A copy is passed because applyData clears its third argument before adding the
                // second. Passing the same list twice would empty it.
                applyData(listView, viewData, new ArrayList<>(viewData));
            }
        });

        PagerTabStrip tabStrip = findViewById(R.id.tab_strip);
        tabStrip.setDrawFullUnderline(false);
        tabStrip.setTabIndicatorColorResource(R.color.PagerTabStrip_TabIndicatorColor);
    }

    /**
     * On tab 2 the plain new-call notification is enabled and the foreign one is disabled. On
     * every other tab it is the reverse.
     */
    private void ensureDefaultNewCallsNotifications(int position) {
        if (position == 2) {
            stateChangeActionsExecutor().disableNewDistributedCallsForeignNotification();
            stateChangeActionsExecutor().enableNewDistributedCallsNotification();
        } else {
            stateChangeActionsExecutor().enableNewDistributedCallsForeignNotification();
            stateChangeActionsExecutor().disableNewDistributedCallsNotification();
        }
    }

    @Override
    protected void onActivityStarted() {
        super.onActivityStarted();
        ensureDefaultNewCallsNotifications(viewPager.getCurrentItem());
    }

    @Override
    protected void onActivityStartedAsync() {
        delayedLoader.run();
    }

    @Override
    protected void onActivityStopped() {
        super.onActivityStopped();
        stateChangeActionsExecutor().enableNewDistributedCallsNotification();
        stateChangeActionsExecutor().enableNewDistributedCallsForeignNotification();
        handler().removeCallbacks(delayedLoader);
        handler().removeCallbacks(ordersLoader);
    }

    private void loadOrders() {
        // The tab is recorded before the request is sent, so the response can be matched against
        // the page shown when it arrives.
        loadStartTabId = 0;
        commander().getOrders(0, null, ACTIVITY_COMMAND_LISTENER);
    }

    private void loadNearOrders() {
        loadStartTabId = 1;
        commander().getNearOrders(null, ACTIVITY_COMMAND_LISTENER);
    }

    private void loadForOrders() {
        loadStartTabId = 2;
        commander().getForOrders(null, ACTIVITY_COMMAND_LISTENER);
    }

    private void loadAdvOrders() {
        loadStartTabId = 3;
        commander().getAdvOrders(null, ACTIVITY_COMMAND_LISTENER);
    }

    private void loadReservedOrders() {
        loadStartTabId = 4;
        commander().getReservedOrders(null, ACTIVITY_COMMAND_LISTENER);
    }

    @Override
    protected void commandError(Response response) {
        if (response instanceof DistributedOrdersListReponse) {
            super.commandError(response);
            handler().postDelayed(ordersLoader, ORDERS_PERIOD);
        } else {
            super.commandError(response);
        }
    }

    @Override
    protected void commandSuccess(Response response) {
        super.commandSuccess(response);
        if (response instanceof DistributedOrdersListReponse) {
            handler().postDelayed(ordersLoader, ORDERS_PERIOD);

            if (loadStartTabId == viewPager.getCurrentItem()) {
                final ListView listView = getListView(viewPager.getCurrentItem());
                if (listView != null) {

                    final List<DistributedCall> orders = ((DistributedOrdersListReponse) response).getOrders();
                    // The notified order is removed from both lists before they are compared, so
                    // it is neither counted as new nor shown.
                    tryRemoveNotifiedOrderFromList(orders);

                    final List<DistributedCall> viewData = getList(viewPager.getCurrentItem());
                    tryRemoveNotifiedOrderFromList(viewData);

                    //если пришли новые заказы, то играем алерт
                    if (hasNewOrders(viewData, orders)) {
                        // Tab 2 uses its own sound. All other tabs share the default one.
                        if (viewPager.getCurrentItem() == 2) {
                            soundNotificator().playDcForNotification();
                        } else {
                            soundNotificator().playDcNotification();
                        }
                    }

                    // Replaces the contents of the tab's backing list with the response, keeping
                    // the scroll position.
                    applyData(listView, orders, viewData);
                }
            }
        }
    }

    /**
     * Новые заказы есть, если входной список длиннее отображаемого или при равной длине отличается от него
     *
     * @param listToFill  отображаемый список
     * @param inputValues входные данные (из команды)
     * @return флаг наличия новых заказов
     */
    private boolean hasNewOrders(List<DistributedCall> listToFill, List<DistributedCall> inputValues) {
        // With [A,B] displayed, input [A,C] returns true at index 1, input [A] returns false, and
        // input [A,B,C] returns true. Null input returns false. Only equal-length lists are
        // compared element by element.
        if (inputValues == null || inputValues.size() < listToFill.size()) {
            return false;
        }
        if (inputValues.size() > listToFill.size()) {
            return true;
        }

        for (int i = 0; i < listToFill.size(); i++) {
            if (!listToFill.get(i).equals(inputValues.get(i))) {
                return true;
            }
        }
        return false;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected tab index under the key current_tab.
        outState.putInt("current_tab", viewPager.getCurrentItem());
    }

    /**
     * Records the top offset of each visible order by id, refills listToFill from inputValues,
     * then scrolls back. The first previously visible order that still exists is returned to its
     * old top. Otherwise the old first position and offset are restored.
     */
    private void applyData(final ListView listView, final List<DistributedCall> inputValues, final List<DistributedCall> listToFill) {
        final ArrayAdapter<DistributedCall> adapter = (ArrayAdapter<DistributedCall>) listView.getAdapter();
        int offset = 0;
        // LinkedHashMap keeps the visible orders from top to bottom, so the restore loop tries the
        // topmost one first.
        final LinkedHashMap<Integer, Integer> offsets = new LinkedHashMap<Integer, Integer>();
        int firstVisibleItemPosition = 0;
        try {
            firstVisibleItemPosition = listView.getFirstVisiblePosition();
            View firstVisibleItemView = listView.getChildAt(0);
            offset = firstVisibleItemView == null ? 0 : firstVisibleItemView.getTop();
            int firstItemIndex = listView.getFirstVisiblePosition();
            int lastItemIndex = listView.getLastVisiblePosition();
            if (firstItemIndex > -1 && lastItemIndex > -1) {
                for (int i = firstItemIndex; i <= lastItemIndex; i++) {
                    final DistributedCall dc = adapter.getItem(i);
                    int y = listView.getChildAt(i - firstItemIndex).getTop();
                    offsets.put(dc.getId(), y);
                }
            }
        } catch (Exception ex) {
        }

        // Null input leaves the list empty.
        listToFill.clear();
        if (inputValues != null)
            listToFill.addAll(inputValues);
        // Needed because the adapter was created with setNotifyOnChange(false).
        adapter.notifyDataSetChanged();
        // восстанавливаем положение прокрутки по первому найденному заказу, видимому до обновления
        try {
            if (!offsets.isEmpty() && (inputValues != null && !inputValues.isEmpty())) {
                // Example: ids 7 at top 0 and 9 at top 120 were visible. If 7 is gone and 9 is now
                // at index 3, the list scrolls to index 3 with offset 120.
                for (final Integer id : offsets.keySet()) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        final int pos = i;
                        final DistributedCall dc = adapter.getItem(i);
                        if (dc.getId() == id) {
                            // Posting delays the scroll until the ListView has laid out the
                            // changed data. The return skips the fallback below.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelectionFromTop(pos, offsets.get(id));
                                }
                            });
                            return;
                        }
                    }
                }
            }
            // Reached when nothing was visible before, the new data is empty, or none of the old
            // visible ids remain.
            listView.setSelectionFromTop(firstVisibleItemPosition, offset);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void processResponseMessage(Response response) {
        // Without a state the message is null, and it is still passed to the checker.
        final String message = response.hasState() ? response.getDriverState().getMessage() : null;
        // A message equal to the one seen before is dropped, so the base popup handling runs only
        // when the message changes.
        if (samePopupMessageChecker.isSameMessage(message)) {
            return;
        }
        super.processResponseMessage(response);
    }

    @Override
    protected OrderInfoData collectOrderInfoData(DriverState state) {
        return new OrderInfoData(
                state.getOrderId(),
                state.isLight(), state.getPlace(),
                state.getPlaceTo(), state.getServiceOverprice(),
                state.getBonuses(),
                state.getCargoCarTypeId(),
                state.getCargoId(),
                state.getCargo(),
                null,
                state.getCreditMode(),
                state.getPrice(),
                state.getOverPrice(),
                0L,
                state.hasLightning(),
                state.getRouteDistance()
        );
    }

    @Override
    protected void showOrderNotification(DriverState state) {
        // Once the offer is shown, the offered order is removed from the current tab's list and
        // redrawn at once, without waiting for the next poll.
        super.showOrderNotification(state);
        final ListView listView = getListView(viewPager.getCurrentItem());
        final List<DistributedCall> viewData = getList(viewPager.getCurrentItem());
        if(listView == null){
            return;
        }
        tryRemoveNotifiedOrderFromList(viewData);
        // После получения предложения немедленно удаляем из списка отображаемых заказов
        applyData(listView, viewData, new ArrayList<>(viewData));
    }

    /**
     * Switches on the pager's current item, not on the position argument. Every caller passes the
     * current item, so both give the same page.
     */
    private ListView getListView(int position) {
        switch (viewPager.getCurrentItem()) {
            case 0:
                return ordersList;
            case 1:
                return nearOrdersList;
            case 2:
                return forOrdersList;
            case 3:
                return advOrdersList;
            case 4:
                return reservedOrdersList;
            default:
                return null;
        }
    }

    /**
     * Returns the backing list itself, not a copy, so changes made by callers affect what the
     * adapter shows.
     */
    private List<DistributedCall> getList(int position) {
        switch (viewPager.getCurrentItem()) {
            case 0:
                return orders;
            case 1:
                return nearOrders;
            case 2:
                return forOrders;
            case 3:
                return advOrders;
            case 4:
                return reservedOrders;
            default:
                return null;
        }
    }

    /**
     * Scans from the end and removes at most one entry whose id matches the notified order.
     * Nothing happens for a null or empty list or when no order info is current.
     */
    private void tryRemoveNotifiedOrderFromList(final List<DistributedCall> listData) {
        if (listData == null || listData.isEmpty()) {
            return;
        }
        final OrderInfoData notifiedOrder = getCurrentOrderInfoData();
        if (notifiedOrder != null) {
            for (int i = listData.size() - 1; i >= 0; i--) {
                if (listData.get(i).getId() == notifiedOrder.getOrderId()) {
                    listData.remove(i);
                    break;
                }
            }
        }
    }
}
