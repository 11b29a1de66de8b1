/*
 * Runs the driver's screen for an order in progress, built around a ViewPager whose pages are tab
 * views kept in the layout and shown or hidden as the driver state changes. Each state update from
 * the base class flows through onViewStateUpdate, which refreshes the order details, the countdown
 * tab, the taximeter tab and the list of action buttons for the current state code. Two
 * self-reposting runnables, TimerTask and TaximeterTask, refresh the countdown and the taximeter
 * readings once a second, and handler callbacks poll the next-orders list every five seconds while
 * that tab is selected. Buttons send commands through commander(), and replies come back in
 * commandSuccess and commandError, which drive the order-completion flow and the next-orders list.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quavilia.taxi42.common.AndroidNavigationMethod;
import org.quavilia.taxi42.common.Distance;
import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.common.OrderPriceAddonsHelper;
import org.quavilia.taxi42.common.ServiceOrderPriceAddon;
import org.quavilia.taxi42.common.TaximeterParams;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.CancelReservedOrderResponse;
import org.quavilia.taxi42.mobile.driver.commands.DistanceResponse;
import org.quavilia.taxi42.mobile.driver.commands.DistributedOrdersListReponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.mobile.driver.taximeter.TaximeterManager;
import org.quavilia.taxi42.mobile.driver.taximeter.TripInfo;
import org.quavilia.taxi42.mobile.driver.util.DateTimeUtils;
import org.quavilia.taxi42.mobile.driver.util.DriverStateFormatter;
import org.quavilia.taxi42.mobile.driver.util.NavigationHelper;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;
import org.quavilia.taxi42.mobile.driver.util.TripUtilsMobileApp;
import org.quavilia.taxi42.util.Formatters;

/**
 * State shared across methods: the tab views and price fields looked up in onCreate, the two
 * periodic tasks, the cached returning distance, and the nextOrdersLoader field, which also
 * records whether next-orders polling is running.
 */
public class OrderActivity extends StatusableActivity {
	/**
	 * Shows one reserved next order; ensureNextOrderInfo keeps it and nextOrdersList visible one
	 * at a time, depending on whether the state has a next order id.
	 */
	private ScrollView nextOrderInfoPanel;
	private ListView nextOrdersList;
	/**
	 * Set only while manualStandButton() builds the button and cleared by ensureActions, so the
	 * once-a-second caption refresh never touches a button that is no longer on screen.
	 */
	private Button manualStandButton;

	/**
	 * Holds each tab view while the pager has not attached it; instantiateItem takes tabs out of
	 * here and destroyItem puts them back, so the views survive paging.
	 */
	private ViewGroup tabs;
	private ViewPager viewPager;
	private View taximeterTab;
	private View timerTab;
	private View orderInfoTab;
	private View actionsTab;
	private View nextOrdersTab;
	
	private TextView timerText;
	private TextView timerCaption;
	
	private LinearLayout actionsView;
	private Button pauseTaximeterButton;
	/**
	 * Non-null exactly while the once-a-second taximeter refresh is posted on the handler; close()
	 * and null it together.
	 */
	private TaximeterTask taximeterTask;
	private TextView timeText;
	private TextView distanceText;
	private TextView standText;
	private TextView standCaption;
	private TextView taximeterPriceText;
	private TextView taximeterPriceCaption;
	private View cargoGroup, carGroup;
	private TextView cargo;
	private TextView car;
	private TextView overpriceCaption;
	private TextView overpriceText;
	private TextView priceAddonsCaption;

	private TextView priceAddonsText;

	private TextView bonusesCaption;

	private TextView bonusesText;

	private TextView resultPriceCaption;

	private TextView resultPriceText;

	/**
	 * Milliseconds between background polls of the next-orders list once a load has succeeded or
	 * failed.
	 */
	static final long ORDERS_PERIOD = 5000;
	/**
	 * Milliseconds before the first next-orders load after the tab is selected or the activity
	 * starts, and the retry step while another command is still running.
	 */
	static final long DELAYED_ORDERS_LOADER_TIMEOUT = 1000;
	
	/**
	 * Besides being the poll runnable, this field is a flag: stopLoadingNextOrders sets it to null
	 * and continueLoadingNextOrders recreates it, so null means the next load is the first one of
	 * a polling session.
	 */
	private Runnable nextOrdersLoader = () -> loadNextOrders(false);
	/**
	 * Loads the next-orders list only while its tab is current. With orderDetailsMessage true the
	 * request carries no wait text, so background polls run without a progress message.
	 */
	private void loadNextOrders(boolean orderDetailsMessage) {
		if (getCurrentTab() != nextOrdersTab) {
			// it's not the right time!
			return;
		}
		// If a command is already running and the activity is started, this retries in 6 seconds
		// instead of queuing a second request.
		if (commander().inProgress() && activityStarted) {
			handler().postDelayed(nextOrdersLoader, 6000L);
		} else {
			commander().getNextOrders(orderDetailsMessage ? null : "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
		}
	}
	/**
	 * Starts a polling session: it waits in DELAYED_ORDERS_LOADER_TIMEOUT steps until the
	 * commander is idle, then performs the first load.
	 */
	private Runnable delayedNextOrdersLoader = new Runnable() {

		@Override
		public void run() {
			if (commander().inProgress()) {
				// repeat!
				handler().postDelayed(delayedNextOrdersLoader, DELAYED_ORDERS_LOADER_TIMEOUT);
			} else {
				// tryStartLoadingNextOrders nulls nextOrdersLoader before posting this, so in that
				// path the argument is false and the first load shows the wait text. Later polls
				// come from continueLoadingNextOrders and pass true.
				loadNextOrders(nextOrdersLoader != null);
			}
		}};

	private String effectiveTabId = null;
	/**
	 * Request code for TakeOrderActivity, matched in onActivityResult to reload the next-orders
	 * list when that screen returns.
	 */
	static final int TAKE_NEXT_ORDER_ACTIIVITY_RESULT = 2021;
	
	/**
	 * Selects TimerTask's behaviour: ARRIVING keeps counting past zero and shows lateness in red,
	 * while WAITING_CLIENT stops and hides the tab when time runs out.
	 */
	enum MODE {
		ARRIVING, WAITING_CLIENT
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Back is taken over for the whole activity. Instead of leaving the screen, it asks for
		// confirmation and sends rejectOrder with code 1.
		onBackPressedCallback = new OnBackPressedCallback(true) {

			@Override
			public void handleOnBackPressed() {
				// Code to execute when device "Back" button is pressed
				
				Utils.newYesNoDialog(OrderActivity.this, "Отказ от заказа", "Отказаться от заказа?", "Да", "Нет", (view) -> {
					commander().rejectOrder(1, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
				}).show();
			}
		};
		
		setContentView(R.layout.ma_order);
		
		state();
		
		new DecimalFormatSymbols().setDecimalSeparator(',');

		hideHeader();
		showFooter();

		newTabsInit();
		
		actionsView = findViewById(R.id.action_buttons);
		
		// Every price caption and value gets the same pair: a tap opens the price-addons dialog,
		// and a long press tries switchToTaximeter, which only acts for a seated fixed-price
		// order.
		View.OnClickListener l = (v) -> { showPriceAddons(); };
		View.OnLongClickListener ll = (v) -> { switchToTaximeter(); return true; };

		taximeterPriceCaption = findViewById(R.id.taximeter_price_caption);
		taximeterPriceCaption.setOnClickListener(l);
		taximeterPriceCaption.setOnLongClickListener(ll);
		taximeterPriceText = findViewById(R.id.taximeter_price_text);
		taximeterPriceText.setOnClickListener(l);
		taximeterPriceText.setOnLongClickListener(ll);

		overpriceCaption = findViewById(R.id.overprice_caption);
		overpriceCaption.setOnClickListener(l);
		overpriceCaption.setOnLongClickListener(ll);
		overpriceText = findViewById(R.id.overprice_text);
		overpriceText.setOnClickListener(l);
		overpriceText.setOnLongClickListener(ll);

		priceAddonsCaption = findViewById(R.id.price_addons_caption);
		priceAddonsCaption.setOnClickListener(l);
		priceAddonsCaption.setOnLongClickListener(ll);
		priceAddonsText = findViewById(R.id.price_addons_text);
		priceAddonsText.setOnClickListener(l);
		priceAddonsText.setOnLongClickListener(ll);

		bonusesCaption = findViewById(R.id.bc);
		bonusesCaption.setOnClickListener(l);
		bonusesCaption.setOnLongClickListener(ll);
		bonusesText = findViewById(R.id.bonuses_text);
		bonusesText.setOnClickListener(l);
		bonusesText.setOnLongClickListener(ll);

		resultPriceCaption = findViewById(R.id.result_price_caption);
		resultPriceCaption.setOnClickListener(l);
		resultPriceCaption.setOnLongClickListener(ll);
		resultPriceText = findViewById(R.id.result_price_text);
		resultPriceText.setOnClickListener(l);
		resultPriceText.setOnLongClickListener(ll);
		
		
		timerText = findViewById(R.id.text_timer_text);
		timerCaption = findViewById(R.id.text_timer_label);
		
		standCaption = findViewById(R.id.stand_caption);
		standText = findViewById(R.id.stand_text);
		distanceText = findViewById(R.id.distance_text);
		timeText = findViewById(R.id.time_text);

		// These lookups are scoped to orderInfoTab, so the ids resolve inside the order tab's own
		// views.
		cargoGroup = orderInfoTab.findViewById(R.id.cargo_group);
		cargo = orderInfoTab.findViewById(R.id.cargo_text);
		carGroup = orderInfoTab.findViewById(R.id.car_group);
		car = orderInfoTab.findViewById(R.id.car_text);
		
		// A tap on the order info starts navigation. The target is the pickup coordinates in state
		// 4 and the destination coordinates in every other state, and it stops with a message when
		// the needed coordinates are missing.
		findViewById(R.id.o_order_info).setOnClickListener((view) -> {
			if (!NavigationHelper.hasNavigationMethods()) {
				return;
			}
			DriverState st = state();
			if (st == null) {
				return;
			}
			if ((st.getState() == 4) && !st.hasCoordinates()) {
				PopupNotificator.instance().message(this, "К сожалению, не удалось определить координаты адреса подачи. Навигация невозможна.");
				return;
			}
			if ((st.getState() != 4) && !st.hasDestCoordinates()) {
				PopupNotificator.instance().message(this, "К сожалению, не удалось определить координаты адреса назначения. Навигация невозможна.");
				return;
			}
			double lat = st.getState() == 4 ? st.getLat() : st.getDestLat();
			double lon = st.getState() == 4 ? st.getLon() : st.getDestLon();
			List<AndroidNavigationMethod> nlist = NavigationHelper.listNavigationMethods();
			// With exactly one navigation method installed it starts directly, and with several it
			// offers a chooser. A null or empty list does nothing. The four zero arguments are
			// passed as they stand, with the target in the last two.
			if (nlist != null && nlist.size() == 1) {
				Utils.startNavigationMethod(this, nlist.get(0), 0.0, 0.0, 0.0, 0.0, lat, lon);
			} else if (nlist != null && nlist.size() > 1) {
				Dialog d =  Utils.makeNavigationMethodsDialog(this, 0.0, 0.0, 0.0, 0.0, lat, lon);
				if (d != null) {
					d.show();
				}
			}
		});
	}
	
	/**
	 * Must run before the rest of onCreate, because later lookups such as cargoGroup use
	 * orderInfoTab set here. It wires the pager adapter, which counts and orders pages from tab
	 * visibility.
	 */
	private void newTabsInit() {
		tabs = findViewById(R.id.tabs);
		viewPager = findViewById(R.id.pager);
		taximeterTab = findViewById(R.id.taximeter_tab);
		timerTab = findViewById(R.id.timer_tab);
		orderInfoTab = findViewById(R.id.order_info_tab);
		actionsTab = findViewById(R.id.actions_tab);
		nextOrdersTab = findViewById(R.id.next_order_tab);
		nextOrdersList = findViewById(R.id.next_orders_list);
		nextOrderInfoPanel = findViewById(R.id.next_order_info);
		nextOrderInfoPanel.setVisibility(View.GONE);
		DriverState state = state();
		// The next-orders tab exists only in light mode; it stays GONE otherwise, so getCount and
		// the position mapping never include it.
		nextOrdersTab.setVisibility(state.isLight() ? View.VISIBLE : View.GONE);
		
		// Opens TakeOrderActivity for the tapped order, flagged as a next order; the result
		// returns under TAKE_NEXT_ORDER_ACTIIVITY_RESULT.
		AdapterView.OnItemClickListener l = (parent, clickedView, position, id) -> {
			Adapter adapter = parent.getAdapter();
			DistributedCall dc = (DistributedCall)adapter.getItem(position);
			Intent takeNexOrderIntent = new Intent(this, TakeOrderActivity.class);
			takeNexOrderIntent.putExtra("distributed_order", dc);
			takeNexOrderIntent.putExtra("next_order", true);
			startActivityForResult(takeNexOrderIntent, TAKE_NEXT_ORDER_ACTIIVITY_RESULT);
		};
		ListView ordersList = findViewById(R.id.next_orders_list);
		ordersList.setOnItemClickListener(l);
		
		// An empty adapter is installed up front so that applyData and hasNewOrders always find an
		// ArrayAdapter to refill and compare.
		Utils.setListViewAdapter(ordersList, getFlatOrdersAdapter(new ArrayList<>()));
		
		viewPager.setAdapter(new PagerAdapter() {
			
			// The same tab view object is reused for its page, so it must be detached from
			// whatever parent holds it (the tabs container or the pager) before being added to the
			// pager.
			@Override
			public Object instantiateItem(ViewGroup container, int pos) {
				View tab = getTabByPosition(pos);
				if (tab.getParent() != null) {
					((ViewGroup)tab.getParent()).removeView(tab); 
				}
				container.addView(tab);
				return tab;
			}

			@Override
			public int getCount() {
				// Page count equals the number of visible tab views; showTab and hideTab change
				// visibility and then call notifyDataSetChanged so this count is read again.
				return (taximeterTab.getVisibility() == View.VISIBLE ? 1 : 0) + (timerTab.getVisibility() == View.VISIBLE ? 1 : 0) + (orderInfoTab.getVisibility() == View.VISIBLE ? 1 : 0) + (actionsTab.getVisibility() == View.VISIBLE ? 1 : 0) + (nextOrdersTab.getVisibility() == View.VISIBLE ? 1 : 0);
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Returns the view to the tabs container instead of dropping it, keeping it
				// available for the next instantiateItem.
				View tab = (View)object;
				container.removeView(tab);
				OrderActivity.this.tabs.addView(tab);
			}
			
			@Override
		    public CharSequence getPageTitle(int position) {
		        View tab = getTabByPosition(position);
		        return tab == orderInfoTab
		        		? getString(R.string.orderInfo)
		        		: (tab == timerTab
		        		? getString(R.string.arrivingTimer)
		        		: (tab == taximeterTab
		        		? getString(R.string.taximeter)
		        		: (tab == actionsTab
		        		? getString(R.string.actions)
		        		: getString(R.string.nextOrder))));
		    }

			@Override
			public int getItemPosition(Object object) {
				// Forces the pager to rebuild every page after notifyDataSetChanged, because a
				// tab's position shifts whenever another tab is shown or hidden.
				return POSITION_NONE;
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		
		// Each page change stops any polling. Polling restarts only when the newly selected page
		// is the next-orders tab, after the initial delay.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				stopLoadingNextOrders();
				if (getTabByPosition(position) == nextOrdersTab) {
					tryStartLoadingNextOrders(DELAYED_ORDERS_LOADER_TIMEOUT);
				}
			}
		});
		
		PagerTabStrip tabStrip =  findViewById(R.id.tab_strip);
		tabStrip.setDrawFullUnderline(false);
		tabStrip.setTabIndicatorColorResource(R.color.PagerTabStrip_TabIndicatorColor);
	}

	/**
	 * All button factories below share one style (full width, 16 sp text, 2/16 margins). Most
	 * confirm through a yes/no dialog before sending a command, whose reply comes back through
	 * ACTIVITY_COMMAND_LISTENER.
	 */
	private Button callClientButton() {
		Button callClientButton = new Button(this);
		callClientButton.setBackgroundResource(R.drawable.button_selector);
		callClientButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		callClientButton.setText("Соединить с клиентом");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		callClientButton.setLayoutParams(buttLParams);
		callClientButton.setTextSize(16);
		callClientButton.setOnClickListener((v) -> {
			Utils.newYesNoDialog(this, "Звонок клиенту", "Подтвердите запрос на соединение с клиентом", "Да", "Нет", (view) -> {
				commander().callClient("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
			}).show();
		});
		return callClientButton;
	}

	/**
	 * On confirmation sends setOrderState with code 1.
	 */
	private Button readyButton() {
		Button readyButton = new Button(this);
		readyButton.setBackgroundResource(R.drawable.button_selector);
		readyButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		readyButton.setText("Подъехал");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		readyButton.setLayoutParams(buttLParams);
		readyButton.setTextSize(16);
		readyButton.setOnClickListener((v) -> {
			Utils.newYesNoDialog(this, "Прибытие", "Подтвердите прибытие на место", "Да", "Нет", (view) -> {
				commander().setOrderState(1, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
			}).show();
		});
		return readyButton;
	}

	/**
	 * On confirmation sends setOrderState with code 7; ensureActions offers it in each listed
	 * state up to 13.
	 */
	private Button sitButton() {
		Button sitButton = new Button(this);
		sitButton.setBackgroundResource(R.drawable.button_selector);
		sitButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		sitButton.setText("Посадка");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		sitButton.setLayoutParams(buttLParams);
		sitButton.setTextSize(16);
		sitButton.setOnClickListener((v) -> {
			Utils.newYesNoDialog(this, "Посадка", "Подтвердите посадку", "Да", "Нет", (view) -> {
				commander().setOrderState(7, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
			}).show();
		});
		return sitButton;
	}

	/**
	 * Returns null when no taximeter is active, and addActionsButton skips nulls, so the button is
	 * simply absent.
	 */
	private Button resetTaximeterButton() {
		if (!hasTaximeter()) {
			return null;
		}
		Button resetTaximeterButton = new Button(this);
		resetTaximeterButton.setBackgroundResource(R.drawable.button_selector);
		resetTaximeterButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		resetTaximeterButton.setText("Сбросить таксометр");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		resetTaximeterButton.setLayoutParams(buttLParams);
		resetTaximeterButton.setTextSize(16);
		resetTaximeterButton.setOnClickListener((v) -> {
			Utils.newYesNoDialog(this, "Сброс таксометра", "Сбросить таксометр?", "Да", "Нет", (view) -> {
				// The view is redrawn right after the reset rather than on the next TaximeterTask
				// tick.
				taximeterManager().resetTripInfo();
				updateTaximeterView();
			}).show();
		});
		return resetTaximeterButton;
	}

	/**
	 * Built only for a fixed-price order with an active taximeter in manual stand mode; otherwise
	 * null and left out of the actions.
	 */
	private Button manualStandButton() {
		if (!state().isFixedPrice()) {
			return null;
		}
		if (!hasTaximeter() || !taximeterManager().manualStandMode()) {
			return null;
		}
		manualStandButton = new Button(this);
		manualStandButton.setBackgroundResource(R.drawable.button_selector);
		manualStandButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		ensureManualStandButtonCaption();
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		manualStandButton.setLayoutParams(buttLParams);
		manualStandButton.setTextSize(16);
		// The dialog title and question are chosen from the standing mode when the dialog opens,
		// and the confirm handler checks the mode again, so it toggles whatever the mode is at
		// confirm time.
		manualStandButton.setOnClickListener((v) -> {
			Utils.newYesNoDialog(this, taximeterManager().inStandingMode() ? "Окончание простоя" : "Начало простоя", taximeterManager().inStandingMode() ? "Завершить отсчет простоя?" : "Начать отсчет простоя?", "Да", "Нет", (view) -> {
				if (taximeterManager().inStandingMode()) {
					taximeterManager().stopStand();
					manualStandButton.setText("Считать простой");
					switchToTab(taximeterTab);
				} else {
					taximeterManager().startStand();
					manualStandButton.setText("Простой окончен");
					switchToTab(taximeterTab);
				}
			}).show();
		});
		return manualStandButton;
	}
	
	/**
	 * Completion takes two steps. Without a valid cached returning distance it first asks the
	 * server for one, and commandSuccess either completes at once or recalculates and asks the
	 * driver to press again.
	 */
	private Button endOrderButton() {
		Button endOrderButton = new Button(this);
		endOrderButton.setBackgroundResource(R.drawable.button_selector);
		endOrderButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		endOrderButton.setText(getString(R.string.completeOrder));
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		endOrderButton.setLayoutParams(buttLParams);
		endOrderButton.setTextSize(16);
		endOrderButton.setOnClickListener((v) -> {
			Utils.newYesNoDialog(this, "Завершение заказа", "Завершить заказ?", "Завершить", "Отмена", (view) -> {
				// The cached distance is dropped when it no longer fits the last known location,
				// which forces a fresh request.
				if (returningDistanceInfo != null) {
					Location loc = application().getLocationProvider().getLastLocation();
					if (!returningDistanceInfo.valid(loc)) {
						returningDistanceInfo = null;
					}
				}
				if (returningDistanceInfo != null) {
					internalCompleteOrder();
				} else {
					commander().getReturningDistance("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
				}
			}).show();
		});
		return endOrderButton;
	}
	
	/**
	 * On confirmation ends the order with code 9 and all amounts zero, but only if the state still
	 * says the driver is on an order.
	 */
	private Button endOrderProblemButton() {
		Button endOrderProblemButton = new Button(this);
		endOrderProblemButton.setBackgroundResource(R.drawable.button_selector);
		endOrderProblemButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		endOrderProblemButton.setText("Снять заказ");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		endOrderProblemButton.setLayoutParams(buttLParams);
		endOrderProblemButton.setTextSize(16);
		endOrderProblemButton.setOnClickListener((v) -> {
			Utils.newYesNoDialog(this, "Отмена заказа", "Отменить заказ?", "Да", "Нет", (view) -> {
				DriverState state = state();
				if (state.isOnOrder()) {
					commander().endOrder(state.getOrderId(), 9, 0, 0, 0.0, 0, 0, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
				}
			}).show();
		});
		return endOrderProblemButton;
	}

	/**
	 * Returns null when there is no state or when the requests classifier is null or empty. The
	 * map read here is captured by the click handler and reused for every dialog this button
	 * opens.
	 */
	private Button driverRequestButton() {
		DriverState state = state();
		if (state == null) {
			return null;
		}
		Map<Integer, String> drivReqs = application().getClassifierManager().getRequests();
		if (drivReqs == null || drivReqs.isEmpty()) {
			return null;
		}
		Button driverRequestButton = new Button(this);
		driverRequestButton.setBackgroundResource(R.drawable.button_selector);
		driverRequestButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		driverRequestButton.setText("Запрос в диспетчерскую");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		driverRequestButton.setLayoutParams(buttLParams);
		driverRequestButton.setTextSize(16);
		driverRequestButton.setOnClickListener((v) -> {
			Dialog requestDialog = new Dialog(this);
			requestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			requestDialog.setContentView(R.layout.driver_requests_dialog);
			Button rddApplyButton = requestDialog.findViewById(R.id.dreq_button_apply);
			Button rddCancelButton = requestDialog.findViewById(R.id.dreq_button_cancel);
			RadioGroup rg = requestDialog.findViewById(R.id.dreq_rg);
			// Radio ids are assigned 0, 1, 2… in map iteration order, and each button's tag
			// carries the request key that driverRequest sends.
			int rgPos = 0;
			for (int k : drivReqs.keySet()) {
				RadioButton rb = new RadioButton(this);
				rb.setText(drivReqs.get(k));
				rb.setTag(k);
				rb.setId(rgPos++);
				rg.addView(rb);
			}
			rddApplyButton.setOnClickListener((view) -> {
				// getCheckedRadioButtonId returns -1 when nothing is selected, so the dialog stays
				// open and a toast asks for a choice.
				int chosenId = rg.getCheckedRadioButtonId();
				if (chosenId == -1) {
					PopupNotificator.instance().toast(this, "Выберите один из вариантов", Toast.LENGTH_SHORT);
					return;
				}
				RadioButton rb = rg.findViewById(chosenId);
				EditText textEdit = requestDialog.findViewById(R.id.dreq_remark);
				String text = textEdit.getText().toString();
				if (rb != null) {
					// The remark is added in parentheses only when it is not blank. For example,
					// request text "A" with remark " x " reads "A ( x )", and with a remark of
					// spaces only it reads "A".
					Utils.newYesNoDialog(this, "Отправка запроса", "Отправить запрос \"" + rb.getText() + (text != null && !text.trim().isEmpty() ? (" (" + text + ")") : "") + "\" в диспетчерскую?", "Да", "Нет", (view2) -> {
						requestDialog.dismiss();
						commander().driverRequest((Integer)rb.getTag(), text, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
					}).show();
				}
			});
			rddCancelButton.setOnClickListener((view) -> {
				requestDialog.dismiss();
			});
			requestDialog.show();
		});
		return driverRequestButton;
	}
	
	/**
	 * Sends callClient right away without a confirmation dialog, unlike callClientButton.
	 */
	private Button callMeButton() {
		Button callMeButton = new Button(this);
		callMeButton.setBackgroundResource(R.drawable.button_selector);
		callMeButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		callMeButton.setText("Связь с оператором");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		callMeButton.setLayoutParams(buttLParams);
		callMeButton.setTextSize(16);
		callMeButton.setOnClickListener((v) -> {
			commander().callClient("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
		});
		return callMeButton;
	}
	
	/**
	 * Offered only in light mode; it opens the same dialog as a tap on the price fields.
	 */
	private Button setOrderAddonsButton() {
		DriverState state = state();
		if (state == null) {
			return null;
		}
		if (!state.isLight()) {
			return null;
		}
		Button orderAddonsButton = new Button(this);
		orderAddonsButton.setBackgroundResource(R.drawable.button_selector);
		orderAddonsButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		orderAddonsButton.setText("Дополнительные услуги");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		orderAddonsButton.setLayoutParams(buttLParams);
		orderAddonsButton.setTextSize(16);
		orderAddonsButton.setOnClickListener((v) -> {
			showPriceAddons();
		});
		return orderAddonsButton;
	}

	/**
	 * Offered only for a fixed-price order with an active taximeter; switchToTaximeter
	 * additionally requires the client to be seated.
	 */
	private Button switchToTaximeterButton() {
		if (!hasTaximeter()) {
			return null;
		}
		DriverState state = state();
		if (state == null) {
			return null;
		}
		if (!state.isFixedPrice()) {
			return null;
		}
		Button switchToTaximeterButton = new Button(this);
		switchToTaximeterButton.setBackgroundResource(R.drawable.button_selector);
		switchToTaximeterButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		switchToTaximeterButton.setText("Переключиться на таксометр");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		switchToTaximeterButton.setLayoutParams(buttLParams);
		switchToTaximeterButton.setTextSize(16);
		switchToTaximeterButton.setOnClickListener((v) -> {
			switchToTaximeter();
		});
		return switchToTaximeterButton;
	}
	
	/**
	 * Offered only in light mode with an active taximeter and a price that is not fixed, the
	 * reverse of the fixed-price case handled by manualStandButton.
	 */
	private Button pauseTaximeterButton() {
		DriverState state = state();
		if (state == null) {
			return null;
		}
		if (!state.isLight()) {
			return null;
		}
		if (!hasTaximeter()) {
			return null;
		}
		if (state.isFixedPrice()) {
			return null;
		}
		pauseTaximeterButton = new Button(this);
		pauseTaximeterButton.setBackgroundResource(R.drawable.button_selector);
		pauseTaximeterButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		ensurePauseTaximeterButtonCaption();
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		pauseTaximeterButton.setLayoutParams(buttLParams);
		pauseTaximeterButton.setTextSize(16);
		pauseTaximeterButton.setOnClickListener((v) -> {
			// Toggles on the current paused flag, and the caption is set to the action that the
			// next tap will perform. ensurePauseTaximeterButtonCaption then keeps it in sync each
			// second.
			if (taximeterManager().paused()) {
				pauseTaximeterButton.setText("Приостановить таксометр");
				PopupNotificator.instance().toast(this, "Работа таксометра возобновлена.", Toast.LENGTH_SHORT);
				taximeterManager().unPause();
				switchToTab(taximeterTab);
			} else {
				pauseTaximeterButton.setText("Продолжить поездку");
				PopupNotificator.instance().toast(this, "Таксометр приостановлен. Его работа автоматически возобновится после начала движения (скорость более 10 км/ч)", Toast.LENGTH_LONG);
				taximeterManager().pause();
				switchToTab(taximeterTab);
			}
		});
		return pauseTaximeterButton;
	}
	
	private Button requestLastSuccessfulOrderReceiptButton() {
		DriverState state = state();
		if (state == null) {
			return null;
		}
		Button requestReceiptButton = new Button(this);
		requestReceiptButton.setBackgroundResource(R.drawable.button_selector);
		requestReceiptButton.setTextColor(ContextCompat.getColorStateList(this, R.drawable.button_text_color));
		requestReceiptButton.setText("Чек за посл. зав. заказ");
		final LinearLayout.LayoutParams buttLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttLParams.setMargins(2, 16, 2, 16);
		requestReceiptButton.setLayoutParams(buttLParams);
		requestReceiptButton.setTextSize(16);
		requestReceiptButton.setOnClickListener((v) -> {
			Utils.newYesNoDialog(this, getString(R.string.receipt), getString(R.string.requestReceiptQuestion), getString(R.string.yes), getString(R.string.no), (view) -> {
				// Sent with a null message, so no wait text is shown while the receipt is
				// requested.
				commander().requestLastSuccessfulOrderReceipt(null, ACTIVITY_COMMAND_LISTENER);
			}).show();
		});
		return requestReceiptButton;
	}
	
	/**
	 * Lets the driver tick service addons for the order. It does nothing when there is no state or
	 * when the service has no addons.
	 */
	private void showPriceAddons() {
		DriverState state = state();
		if (state == null) {
			return;
		}
		List<ServiceOrderPriceAddon> prAddons = OrderPriceAddonsHelper.getServiceOrderPriceAddons(state.getServiceId(), state.isLight());
		if (prAddons == null || prAddons.isEmpty()) {
			return;
		}
		// Working copy of the order's current addon ids. The checkboxes edit only this set, so
		// Cancel discards the changes and Apply sends the whole set.
		Set<Integer> prAddonIds = new HashSet<Integer>();
		int[] currentAddons = state.getPriceAddons();
		if (currentAddons != null && currentAddons.length > 0) {
			for (int k : currentAddons) {
				prAddonIds.add(k);
			}
		}
		Dialog requestDialog = new Dialog(this);
		requestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestDialog.setContentView(R.layout.order_price_addon_dialog);

		ListView lw = requestDialog.findViewById(R.id.opad_items_list);
		lw.setAdapter(new ArrayAdapter<ServiceOrderPriceAddon>(this, R.layout.price_addon_item, prAddons) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.price_addon_item, parent, false);
				}
				CheckBox cb = convertView.findViewById(R.id.opa_name);
				// The listener is cleared before setChecked, because a recycled row would
				// otherwise fire the previous item's listener and add or remove the wrong id.
				cb.setOnCheckedChangeListener(null);
				TextView tv = convertView.findViewById(R.id.opa_value);
				ServiceOrderPriceAddon opa = getItem(position);
				cb.setText(opa.getName());
				cb.setChecked(prAddonIds.contains(opa.getId()));
				cb.setEnabled(opa.isDriverEditable());
				// The price is shown after the client discount and rounded. For example, a price
				// of 200 with a discount of 0.1 gives round(200 × 0.9) = 180.
				tv.setText(String.valueOf(Math.round(opa.getPrice() * (1f - state.getClientOrderDiscount()))) + "р.");
				tv.setEnabled(opa.isDriverEditable());
				cb.setOnCheckedChangeListener((view, ch) -> {
					if (ch) {
						prAddonIds.add(opa.getId());
					} else {
						prAddonIds.remove(opa.getId());
					}
				});
				return convertView;
			}
		});
		requestDialog.findViewById(R.id.opad_button_cancel).setOnClickListener((view) -> requestDialog.dismiss());
		requestDialog.findViewById(R.id.opad_button_apply).setOnClickListener((view) -> {
			requestDialog.dismiss();
			// The set is copied into an int array in HashSet iteration order, so the ids reach
			// setOrderPriceAddons in no particular order. An empty set sends an empty array, which
			// clears all addons.
			int[] selPrAddons = new int[prAddonIds.size()];
			int k = 0;
			Iterator<Integer> iter = prAddonIds.iterator();
			while (iter.hasNext()) {
				selPrAddons[k++] = iter.next();
			}
			commander().setOrderPriceAddons(selPrAddons, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
		});

		requestDialog.show();
	}

	/**
	 * Fills the order tab from the state: addresses, comment, marks, price, icons, route distance,
	 * status text and, outside light mode, cargo and car type.
	 */
	private void ensureOrderTab(DriverState state) {
		((TextView)orderInfoTab.findViewById(R.id.order_from_text)).setText(state.getPlace());
		TextView orderTo = orderInfoTab.findViewById(R.id.order_to_text);
		orderInfoTab.findViewById(R.id.addr_to_group).setVisibility(state.getPlaceTo() != null ? View.VISIBLE : View.GONE);
		if (state.getPlaceTo() != null) {
			orderTo.setText(state.getPlaceTo());
		}
		TextView orderComment = orderInfoTab.findViewById(R.id.order_comment_text);
		StringBuffer commentSb = new StringBuffer();
		TextView bonusMark = orderInfoTab.findViewById(R.id.bonus_mark);
		TextView overpriceMark = orderInfoTab.findViewById(R.id.serviceOverprice_mark);
		bonusMark.setText(getString(R.string.hasBonuses) + String.format(": %d", state.getBonuses()));
		overpriceMark.setText(getString(R.string.hasServiceOverprice) + String.format(": %d", state.getServiceOverprice()));
		// A positive work time adds a first comment line with the server time converted to local
		// time; the remark follows it. The comment view is hidden when both are absent.
		if (state.getWorkTime() > 0) {
			commentSb.append("НА ВРЕМЯ: ").append(DateTimeUtils.timeToStringDDMMYYYYHHMM(TimeUtils.serverTimeMillisToLocalTimeMillis(state.getWorkTime()))).append("\n");
		}
		if (state.getRemark() != null) {
			commentSb.append(state.getRemark());
		}
		if (commentSb.length() > 0) {
			orderComment.setVisibility(View.VISIBLE);
			orderComment.setText(commentSb.toString());
		} else {
			orderComment.setVisibility(View.GONE);
		}
		bonusMark.setVisibility(state.getBonuses() != 0 ? View.VISIBLE : View.GONE);
		overpriceMark.setVisibility(state.getServiceOverprice() != 0 ? View.VISIBLE : View.GONE);
		TextView orderPrice = orderInfoTab.findViewById(R.id.order_price_text);
		// formatPrice may return null, in which case the price view is hidden and cleared.
		String priceText = Utils.formatPrice(state.getPrice(), state.getOverPrice(), false);
		orderPrice.setVisibility(priceText != null ? View.VISIBLE : View.GONE);
		orderPrice.setText(priceText != null ? priceText : "");
		ImageView creditCardImg = orderInfoTab.findViewById(R.id.credit_card_img);
		creditCardImg.setVisibility(state.getCreditMode() == 3 ? View.VISIBLE : View.GONE);
		ImageView lightningImg = orderInfoTab.findViewById(R.id.lightning_img);
		lightningImg.setVisibility(state.hasLightning() ? View.VISIBLE : View.GONE);
		TextView tv = orderInfoTab.findViewById(R.id.route_distance_text);
		tv.setVisibility(state.hasRouteDistance() ? View.VISIBLE : View.GONE);
		// Route distance is stored in meters and shown in km, so 12500 becomes 12.5 for
		// formatRouteDistance.
		tv.setText(Formatters.formatRouteDistance(state.getRouteDistance() / 1000d));
		TextView stateView = findViewById(R.id.order_state_text);
		stateView.setText(DriverStateFormatter.formatDriverState(state));
		cargoGroup.setVisibility(state.isLight() ? View.GONE : View.VISIBLE);
		carGroup.setVisibility(state.isLight() ? View.GONE : View.VISIBLE);
		// Cargo text combines the free text and the type name. For example, "boxes" with type
		// "furniture" gives "boxes (furniture)"; either one alone is shown by itself, and neither
		// clears the text. The type is looked up only for a positive id.
		if (!state.isLight()) {
			Map<Integer, String> cargoMap = application().getClassifierManager().getCargoTypes();
			Map<Integer, String> carMap = application().getClassifierManager().getCarTypes();
			String cargoStr = state.getCargo();
			String typeName = null;
			if (state.getCargoId() > 0) {
				typeName = cargoMap.get(state.getCargoId());
			}
			cargo.setText("");
			if (cargoStr != null && !cargoStr.isEmpty()) {
				if (typeName != null && !typeName.isEmpty()) {
					cargo.setText(cargoStr + " (" + typeName + ")");
				} else {
					cargo.setText(cargoStr);
				}
			} else if (typeName != null && !typeName.isEmpty()) {
				cargo.setText(typeName);
			}
			typeName = null;
			if (state.getCargoCarTypeId() > 0) {
				typeName = carMap.get(state.getCargoCarTypeId());
			}
			car.setText(typeName != null ? typeName : "");
		}
	}
	
	/**
	 * Lets factories return null when their button does not apply, so ensureActions can list every
	 * candidate without checks.
	 */
	private void addActionsButton(final Button b) {
		if (b == null) {
			return;
		}
		actionsView.addView(b);
	}
	
	/**
	 * Rebuilds the action list from scratch on every state update, using the button set for the
	 * state code, then appends the request and receipt buttons for every state.
	 */
	private void ensureActions(DriverState state) {
		if (actionsView == null) {
			actionsView = findViewById(R.id.action_buttons);
		}
		actionsView.removeAllViewsInLayout();
		// Both references are cleared before rebuilding, so if the new state has no such button,
		// the per-second caption updaters skip it instead of writing to a detached one.
		pauseTaximeterButton = null;
		manualStandButton = null;
		switch (state.getState()) {
		case 4:
			addActionsButton(readyButton());
			addActionsButton(sitButton());
			addActionsButton(callClientButton());
			break;

		case 5:
			addActionsButton(sitButton());
			break;

		case 6:
			addActionsButton(resetTaximeterButton());
			addActionsButton(sitButton());
			addActionsButton(callClientButton());
			break;

		case 11:
			addActionsButton(resetTaximeterButton());
			addActionsButton(sitButton());
			addActionsButton(callClientButton());
			break;

		case 12:
			addActionsButton(resetTaximeterButton());
			addActionsButton(sitButton());
			addActionsButton(callClientButton());
			addActionsButton(endOrderProblemButton());
			break;

		case 13:
			addActionsButton(resetTaximeterButton());
			addActionsButton(sitButton());
			addActionsButton(callClientButton());
			addActionsButton(endOrderProblemButton());
			break;

		case 15:
			addActionsButton(pauseTaximeterButton());
			addActionsButton(manualStandButton());
			addActionsButton(endOrderButton());
			addActionsButton(switchToTaximeterButton());
			addActionsButton(setOrderAddonsButton());
			addActionsButton(callClientButton());
			break;

		default:
			break;
		}
		// Added after the state-specific buttons whatever the state; either factory may return
		// null and then nothing is added.
		addActionsButton(driverRequestButton());
		addActionsButton(requestLastSuccessfulOrderReceiptButton());
		actionsView.invalidate();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onViewStateUpdate(DriverState state) {
		super.onViewStateUpdate(state);
		ensureOrderTab(state);
		ensureTimerTab(state);
		ensureTaximeterTab(state); // updates overprice and price addons visibility in AS IS price details view
		ensureActions(state);
	}
	
	/**
	 * Redraws the taximeter readings from TripInfo and the state. It is called every second by
	 * TaximeterTask and right after a reset or a new returning distance, and returns early without
	 * state, taximeter parameters or an active taximeter.
	 */
	private void updateTaximeterView() {
		DriverState st = state();
		if (st == null) {
			return;
		}
		if (!st.hasTaximeterParams() || !hasTaximeter()) {
			return;
		}
		TripInfo tripInfo = taximeterManager().getTripInfo();
		TaximeterParams taximeterParams = st.getTaximeterParams();

		// The overall distance includes the returning distance and is given in meters, so it is
		// divided by 1000 for km display; with no returning distance the extra term is 0.
		float distance = TripUtilsMobileApp.getOverallDistance(getReturningDistanceMeters(), st, tripInfo) / 1000f;
		int standS = tripInfo.getWait();
		int timeS = TripUtilsMobileApp.getOrderSeconds(st);
		standText.setText(DateTimeUtils.secondsToTime(standS));
		distanceText.setText(Formatters.DISTANCE_KM.get().format(distance));
		timeText.setText(DateTimeUtils.secondsToTime(timeS));
		// The reading currently accumulating is bold: stand time while standing, distance
		// otherwise.
		if (taximeterManager().inStandingMode()) {
			standText.setTypeface(Typeface.DEFAULT_BOLD);
			distanceText.setTypeface(Typeface.DEFAULT);
		} else {
			standText.setTypeface(Typeface.DEFAULT);
			distanceText.setTypeface(Typeface.DEFAULT_BOLD);
		}
		// Some layouts group the price rows in price_details_layout and others do not. Without the
		// group each row is toggled on its own, and the lines after this refine the visibility row
		// by row either way.
		View priceDetailsLayout = findViewById(R.id.price_details_layout); 
		if (st.isTaximeter()) {
			if (priceDetailsLayout != null) {
				priceDetailsLayout.setVisibility(View.VISIBLE);
			} else {
				taximeterPriceCaption.setVisibility(View.VISIBLE);
				taximeterPriceText.setVisibility(View.VISIBLE);
				overpriceCaption.setVisibility(View.VISIBLE);
				overpriceText.setVisibility(View.VISIBLE);
				priceAddonsCaption.setVisibility(View.VISIBLE);
				priceAddonsText.setVisibility(View.VISIBLE);
				bonusesCaption.setVisibility(View.VISIBLE);
				bonusesText.setVisibility(View.VISIBLE);
			}
			// The base distance-and-stand price row appears only when something is added to it
			// (overprice, bonuses or addons). Otherwise the result row alone is the whole price,
			// and its caption switches to the single-sum wording.
			taximeterPriceCaption.setVisibility(st.getOverPrice() > 0 || st.getBonuses() > 0 || TripUtilsMobileApp.getAddonsPrice(st) > 0 ? View.VISIBLE : View.GONE);
			taximeterPriceText.setVisibility(taximeterPriceCaption.getVisibility());
			taximeterPriceText.setText(Formatters.MONEY.get().format(TripUtilsMobileApp.getDistanceAndStandPrice(st, tripInfo, getReturningDistanceMeters(), taximeterParams, st.getRangeCoefficients())));
			overpriceCaption.setVisibility(st.getOverPrice() > 0 ? View.VISIBLE : View.GONE);
			overpriceText.setVisibility(overpriceCaption.getVisibility());
			overpriceText.setText(Formatters.MONEY.get().format(st.getOverPrice()));
			priceAddonsCaption.setVisibility(TripUtilsMobileApp.getAddonsPrice(st) > 0 ? View.VISIBLE : View.GONE);
			priceAddonsText.setVisibility(priceAddonsCaption.getVisibility());
			priceAddonsText.setText(Formatters.MONEY.get().format(TripUtilsMobileApp.getAddonsPriceDiscount(st)));
			bonusesCaption.setVisibility(st.getBonuses() > 0 ? View.VISIBLE : View.GONE);
			bonusesText.setVisibility(bonusesCaption.getVisibility());
			bonusesText.setText(String.valueOf(st.getBonuses()));
			resultPriceCaption.setText(taximeterPriceCaption.getVisibility() == View.VISIBLE ? "ИТОГО (руб.)" : "Сумма за поездку (руб.)");
			resultPriceText.setText(Formatters.MONEY.get().format(TripUtilsMobileApp.getResultTripPrice(st, tripInfo, getReturningDistanceMeters())));
		} else {
			// When the state is not in taximeter mode, only the result price is shown and every
			// detail row is hidden.
			resultPriceText.setText(Formatters.MONEY.get().format(TripUtilsMobileApp.getResultTripPrice(st, tripInfo, getReturningDistanceMeters())));
			if (priceDetailsLayout != null) {
				priceDetailsLayout.setVisibility(View.GONE);
			} else {
				taximeterPriceCaption.setVisibility(View.GONE);
				taximeterPriceText.setVisibility(View.GONE);
				overpriceCaption.setVisibility(View.GONE);
				overpriceText.setVisibility(View.GONE);
				priceAddonsCaption.setVisibility(View.GONE);
				priceAddonsText.setVisibility(View.GONE);
				bonusesCaption.setVisibility(View.GONE);
				bonusesText.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Asks to reset the fixed price and go to the taximeter. It acts only with an active
	 * taximeter, a fixed price and a seated client, and is silent otherwise.
	 */
	private void switchToTaximeter() {
		if (!hasTaximeter()) {
			return;
		}
		DriverState state = state();
		if (state == null || !state.isFixedPrice() || !state.isSit()) {
			return;
		}
		Utils.newYesNoDialog(this, getString(R.string.fixedPriceReset), getString(R.string.ensureFixedPriceReset), getString(R.string.commit), getString(R.string.cancellation), (view) -> {
			commander().resetFixedPrice("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
		}).show();
	}
	
	/**
	 * Shows or hides the taximeter tab and starts or stops its refresh task. When the tab is
	 * hidden while it is the current one, the pager moves to the order tab first so the driver is
	 * not left on a missing page.
	 */
	private void ensureTaximeterTab(DriverState state) {
		application().taximeterManager().tryEnableTaximeter(state());
		boolean hasTaximeter = hasTaximeter();
		if (!hasTaximeter) {
			boolean isCurrent = getCurrentTab() == taximeterTab;
			hideTab(taximeterTab);
			if (isCurrent) {
				switchToTab(orderInfoTab);
			}
			if (taximeterTask != null) {
				taximeterTask.close();
				taximeterTask = null;
			}
		} else {
			// On the first start the taximeter tab is brought forward. Later updates only refresh
			// the overprice and addon rows without switching tabs again.
			if (taximeterTask == null) {
				taximeterTask = new TaximeterTask();
				if (taximeterTab.getVisibility() != View.VISIBLE) {
					switchToTab(taximeterTab);
				}
			}
			overpriceCaption.setVisibility(state.getOverPrice() > 0 ? View.VISIBLE : View.GONE);
			overpriceText.setVisibility(state.getOverPrice() > 0 ? View.VISIBLE : View.GONE);
			int pricePrAddons = TripUtilsMobileApp.getAddonsPriceDiscount(state);
			priceAddonsCaption.setVisibility(pricePrAddons > 0 ? View.VISIBLE : View.GONE);
			priceAddonsText.setVisibility(pricePrAddons > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the pause button caption from the taximeter state so it matches after pauses made
	 * elsewhere; this is skipped when the button is not on screen.
	 */
	private void ensurePauseTaximeterButtonCaption() {
		if (pauseTaximeterButton == null || !hasTaximeter()) {
			return;
		}
		pauseTaximeterButton.setText(taximeterManager().paused() ? "Продолжить поездку" : "Приостановить таксометр");
	}

	private void ensureManualStandButtonCaption() {
		if (manualStandButton == null || !hasTaximeter()) {
			return;
		}
		manualStandButton.setText(taximeterManager().inStandingMode() ? "Простой окончен" : "Считать простой");
	}

	/**
	 * Shows a countdown only when no taximeter is active, taximeter parameters exist and the
	 * client is either being driven to or has been notified.
	 */
	private void ensureTimerTab(DriverState state) {
		application().taximeterManager().tryEnableTaximeter(state());
		boolean hasTaximeter = hasTaximeter();
		boolean mustShowTimer = !hasTaximeter && state.hasTaximeterParams() && (state.isClientNotified() || state.isArriving());
		long borderTime = 0L;
		if (mustShowTimer) {
			if (state.isArriving()) {
				borderTime = TripUtilsMobileApp.getArriveToClientTime(state);
			}
			// When both flags are set, the notified case wins, because it assigns the border time
			// last. A taximeter start time already in the past is zeroed, so the timer is not
			// shown.
			if (state.isClientNotified()) {
				borderTime = TripUtilsMobileApp.getTaximeterStartTime(state);
				if (borderTime < TimeUtils.serverTimeMillis()) {
					borderTime = 0L;
				}
			}
			// For example, notified with a taximeter start time 2 minutes ahead shows the tab,
			// while one a second in the past gives 0 and hides it.
			mustShowTimer = borderTime > 0L; 
		}
		if (!mustShowTimer) {
			boolean isCurrent = getCurrentTab() == timerTab;
			hideTab(timerTab);
			if (isCurrent) {
				switchToTab(orderInfoTab);
			}
			if (timerTask != null) {
				timerTask.close();
				timerTask = null;
			}
		} else {
			// A running task keeps the border time and mode it was created with; later updates
			// only make sure the tab is visible.
			if (timerTask == null) {
				timerTask = new TimerTask(borderTime, state.isArriving() ? MODE.ARRIVING : MODE.WAITING_CLIENT);
			}
			if (timerTab.getVisibility() != View.VISIBLE) {
				switchToTab(timerTab);
			}
		}
	}

	/**
	 * A positive next order id shows the reserved-order panel with its reject button, and zero
	 * shows the list. The reject handler keeps the state object from this call and cancels with
	 * code 10.
	 */
	private void ensureNextOrderInfo(DriverState state) {
		nextOrdersList.setVisibility(state.getNextOrderId() == 0 ? View.VISIBLE : View.GONE);
		nextOrderInfoPanel.setVisibility(state.getNextOrderId() > 0 ? View.VISIBLE : View.GONE);
		if (state.getNextOrderId() > 0) {
			Button rejectButton = findViewById(R.id.button_reject);
			Button tenMinutesButton = findViewById(R.id.button_10min);
			rejectButton.setVisibility(View.VISIBLE);
			rejectButton.setOnClickListener((v) -> {
				Utils.newYesNoDialog(this, "Следующий заказ", "Отказаться от следующего заказа?", "Да", "Нет", (view) -> {
					commander().cancelReserveOrder(state.getNextOrderId(), 10, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
				}).show();
			});
			tenMinutesButton.setVisibility(View.GONE);
		}
	}
	
	protected boolean hasTaximeter() {
		return application().hasActiveTaximeter();
	}
	
	protected TaximeterManager taximeterManager() {
		return application().taximeterManager();
	}
	
	/**
	 * Counts down to borderTime using server time and reposts itself every PERIOD ms until closed
	 * or, in WAITING_CLIENT mode, until time runs out.
	 */
	private class TimerTask implements Runnable {
		private long borderTime;
		private MODE mode;
		static final long PERIOD = 1000l;
		TimerTask(long borderTime, MODE mode) {
			this.borderTime = borderTime;
			this.mode = mode;
			// The first frame is drawn and the repost loop started from the constructor, so
			// creating the task is enough to start it.
			run();
		}
		
		@Override
		public void run() {
			long interval = borderTime - TimeUtils.serverTimeMillis();
			DriverState state = state();
			if (mode == MODE.WAITING_CLIENT) {
				// It returns without reposting. ensureTimerTab then sees the start time in the
				// past, hides the tab and closes the task, and ensureTaximeterTab can bring up the
				// taximeter.
				if (interval < 0) {
					// timer is over! - must stop timer
					ensureTimerTab(state);
					ensureTaximeterTab(state);
					return;
				} else {
					timerCaption.setText("До выхода клиента осталось (мин):");
					timerText.setTextColor(Color.WHITE);
				}
			} else {
				// In ARRIVING mode a negative interval switches to the late caption in red; the
				// absolute value is shown, so 3 minutes late shows the same digits as 3 minutes
				// left.
				timerCaption.setText(interval >= 0 ? "До подъезда осталось (мин):" : "Вы опаздываете на (мин):");
				timerText.setTextColor(interval < 0 ? Color.RED : Color.WHITE);
			}
			timerText.setText(DateTimeUtils.millisecondsToTime(Math.abs(interval)));
			handler().postDelayed(this, PERIOD);
		}
		
		public void close() {
			handler().removeCallbacks(this);
		}
	}


	/**
	 * Refreshes the taximeter readings and both button captions every second from construction
	 * until close().
	 */
	private class TaximeterTask implements Runnable {
		TaximeterTask() {
			run();
		}
		
		@Override
		public void run() {
			try {
				updateTaximeterView();
				ensureManualStandButtonCaption();
				ensurePauseTaximeterButtonCaption();
			} finally {
				// The repost sits in finally so that an exception during one refresh does not stop
				// later ticks.
				handler().postDelayed(this, 1000);
			}
		}
		
		public void close() {
			handler().removeCallbacks(this);
		}
		
	}
	

	/**
	 * Sends the final trip figures: distance in km including the returning distance, stand seconds
	 * from TripInfo, and order seconds and result price computed from the state.
	 */
	private void internalCompleteOrder() {
		if (!hasTaximeter()) {
			PopupNotificator.instance().toast(this, "Отсутствуют данные с таксометра", Toast.LENGTH_SHORT);
			return;
		}
		TripInfo tripInfo = taximeterManager().getTripInfo();
		DriverState state = state();
		if (state == null) {
			return;
		}
		float distance = TripUtilsMobileApp.getOverallDistance(getReturningDistanceMeters(), state, tripInfo) / 1000f;
		int standS = tripInfo.getWait();
		int timeS = TripUtilsMobileApp.getOrderSeconds(state);
		// Ends the order with code 2 and the result trip price.
		commander().endOrder(state.getOrderId(), 2, TripUtilsMobileApp.getResultTripPrice(state, tripInfo, getReturningDistanceMeters()), 0, distance, standS, timeS, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
	}

	/**
	 * Builds the next-orders list adapter. Each row shows an order's addresses, work time, price,
	 * marks, icons and, outside light mode, cargo and car type.
	 */
	private ArrayAdapter<DistributedCall> getFlatOrdersAdapter(List<DistributedCall> orders) {
		ArrayAdapter<DistributedCall> result = new ArrayAdapter<DistributedCall>(this, R.layout.order_info, orders) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh row is inflated on every call without reusing convertView, so
				// state-dependent colors and visibility never carry over from another order.
				View v = inflater.inflate(R.layout.order_info, parent, false);
				DistributedCall item = getItem(position);
				if (item != null) {
					DriverState driverState = state();
					
					TextView orderFromText = v.findViewById(R.id.order_from_text);
					TextView orderToText = v.findViewById(R.id.order_to_text);
					TextView orderCommentText = v.findViewById(R.id.order_comment_text);
					TextView bonusMark = v.findViewById(R.id.bonus_mark);
					TextView overpriceMark = v.findViewById(R.id.serviceOverprice_mark);
					TextView orderPriceText = v.findViewById(R.id.order_price_text);
					TextView fromArrowText = v.findViewById(R.id.from_arrow);
					TextView toArrowText = v.findViewById(R.id.to_arrow);
					View cargoGr = v.findViewById(R.id.cargo_group);
					TextView cargoCapt = v.findViewById(R.id.cargo_caption);
					TextView cargoText = v.findViewById(R.id.cargo_text);
					View carGr = v.findViewById(R.id.car_group);
					TextView carCapt = v.findViewById(R.id.car_caption);
					TextView carText = v.findViewById(R.id.car_text);
					
					ImageView creditCardImg = v.findViewById(R.id.credit_card_img);
					creditCardImg.setVisibility(item.getCreditMode() == 3 ? View.VISIBLE : View.GONE);
					ImageView lightningImg = v.findViewById(R.id.lightning_img);
					lightningImg.setVisibility(item.hasLightning() ? View.VISIBLE : View.GONE);
					TextView tv = v.findViewById(R.id.route_distance_text);
					// A zero route distance is still shown; only negative values hide it.
					tv.setVisibility(item.getRouteDistance() >= 0.0 ? View.VISIBLE : View.GONE);
					tv.setText(Formatters.formatRouteDistance(item.getRouteDistance() / 1000d));
					if (!driverState.isLight()) {
						Map<Integer, String> cargoMap = application().getClassifierManager().getCargoTypes();
						Map<Integer, String> carMap = application().getClassifierManager().getCarTypes();
						String cargoStr = item.getCargo();
						String typeName = null;
						if (item.getCargoTypeId() > 0) {
							typeName = cargoMap.get(item.getCargoTypeId());
						}
						cargoText.setText("");
						if (cargoStr != null && !cargoStr.isEmpty()) {
							if (typeName != null && !typeName.isEmpty()) {
								cargoText.setText(cargoStr + " (" + typeName + ")");
							} else {
								cargoText.setText(cargoStr);
							}
						} else if (typeName != null && !typeName.isEmpty()) {
							cargoText.setText(typeName);
						}
						typeName = null;
						if (item.getCargoCarTypeId() > 0) {
							typeName = carMap.get(item.getCargoCarTypeId());
						}
						carText.setText(typeName != null ? typeName : "");
					}
					// Group visibility follows whether text was set, so in light mode, where
					// nothing is set, the groups stay as the inflated text leaves them.
					cargoGr.setVisibility(cargoText.getText().length() > 0 ? View.VISIBLE : View.GONE);
					carGr.setVisibility(carText.getText().length() > 0 ? View.VISIBLE : View.GONE);
					
					String from = item.getAddress();
					String to = item.getDestAddress();
					
					orderFromText.setVisibility(from != null && !from.isEmpty() ? View.VISIBLE : View.GONE);
					orderFromText.setText(from);
					fromArrowText.setVisibility(from != null && !from.isEmpty() ? View.VISIBLE : View.GONE);
					
					orderToText.setVisibility(to != null && !to.isEmpty() ? View.VISIBLE : View.GONE);
					orderToText.setText(to);
					toArrowText.setVisibility(to != null && !to.isEmpty() ? View.VISIBLE : View.GONE);
					
					// воткнуть в комментарий дату / время...
					String dt = item.getWorkDt() > 0 ? DateTimeUtils.timeToStringDDMMYYYYHHMM(TimeUtils.serverTimeMillisToLocalTimeMillis(item.getWorkDt())) : "";
					orderCommentText.setText(dt);
					 
					// The third argument is true only for credit modes 1 and 2; mode 3 instead
					// shows the card icon above.
					String priceText = Utils.formatPrice(item.getPrice(), item.getOverprice(), item.getCreditMode() > 0 && item.getCreditMode() < 3);
					orderPriceText.setVisibility(priceText != null && !priceText.isEmpty() ? View.VISIBLE : View.GONE);
					orderPriceText.setText(priceText != null ? priceText : "");
					bonusMark.setText(getString(R.string.hasBonuses) +  String.format(": %d", item.getBonuses()));
					overpriceMark.setText(getString(R.string.hasServiceOverprice) + String.format(": %d", item.getServiceOverprice()));
					bonusMark.setVisibility(item.getBonuses() != 0 ? View.VISIBLE : View.GONE);
					overpriceMark.setVisibility(item.getServiceOverprice() != 0 ? View.VISIBLE : View.GONE);
					
					// An order with no work time gets an empty comment view and hides it.
					CharSequence txt = orderCommentText.getText();
					if (txt == null || txt.length() == 0) {
						orderCommentText.setVisibility(View.GONE);
					}
					txt = orderToText.getText();
					if (txt == null || txt.length() == 0) {
						orderToText.setVisibility(View.GONE);
						toArrowText.setVisibility(View.GONE);
					}
					
					
					// Rows whose order state is 1 are drawn wholly in one accent color.
					if (item.getState() == 1) {
						int c = Color.parseColor("#84B12C");
						fromArrowText.setTextColor(c);
						orderFromText.setTextColor(c);
						toArrowText.setTextColor(c);
						orderToText.setTextColor(c);
						orderCommentText.setTextColor(c);
						orderPriceText.setTextColor(c);
						bonusMark.setTextColor(c);
						overpriceMark.setTextColor(c);
						cargoText.setTextColor(c);
						carText.setTextColor(c);
						carCapt.setTextColor(c);
					    cargoCapt.setTextColor(c);
					}
				}
				return v;
			}
		};
		// Automatic notification is turned off so that the clear and add loop in applyData
		// triggers a single notifyDataSetChanged instead of one per call.
		result.setNotifyOnChange(false);
		return result;
	}
	/**
	 * Replaces the list contents while keeping the visible rows where they were: it notes each
	 * visible order's id and top offset, refills the adapter, then scrolls so the first of those
	 * orders still present keeps its offset.
	 */
	private void applyData(ListView listView, List<DistributedCall> orders) {
		if (listView == null) {
			return;
		}
		ArrayAdapter<DistributedCall> adapter = (ArrayAdapter<DistributedCall>)listView.getAdapter();
		if (adapter == null) {
			if (orders != null) {
				Utils.setListViewAdapter(listView, getFlatOrdersAdapter(orders));
			}
			return;
		}
		// Fallback position and offset of the first visible row, used when none of the previously
		// visible orders remain.
		int pos = listView.getFirstVisiblePosition();
		View itemView = listView.getChildAt(0);
		int top = itemView == null ? 0 : itemView.getTop();
		LinkedHashMap<Integer, Integer> posIds = new LinkedHashMap<Integer, Integer>();
		int idx = listView.getFirstVisiblePosition();
		int lastIdx = listView.getLastVisiblePosition();
		if (idx > -1 && lastIdx > -1) {
			// Each visible row, the last one included, is recorded. Each recorded entry maps an
			// order id to its row's top offset, for restoring the scroll after the list is refilled.
			while (idx <= lastIdx) {
				DistributedCall dc = adapter.getItem(idx);
				View v = listView.getChildAt(idx - listView.getFirstVisiblePosition());
				int scrollTop = v.getTop();
				posIds.put(dc.getId(), scrollTop);
				idx++;
			}
		}
		// With a null order list the adapter is only cleared and the scroll position is left as it
		// is.
		adapter.clear();
		if (orders != null) {
			for (DistributedCall order : orders) {
				adapter.add(order);
			}
			adapter.notifyDataSetChanged();
			
			// Visible ids are tried in screen order. For example, visible ids 7 at top -20 and 9
			// at top 80, with 7 gone and 9 now at index 0, give setSelectionFromTop(0, 80).
			if (!posIds.isEmpty() && !orders.isEmpty()) {
				for (int targetId : posIds.keySet()) {
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItem(i).getId() == targetId) {
							final int fi = i;
							int shift = posIds.get(targetId);
							// Posted so that it runs after the list has laid out the new data; the
							// method returns at once on the first match.
							listView.post(() -> listView.setSelectionFromTop(fi, shift));
							return;
						}
					}
				}
			}
			listView.setSelectionFromTop(pos, top);
		}
	}

	/**
	 * Reports new orders when the reply is longer than the shown list, or the same length with any
	 * order differing at the same index. A shorter or empty reply never counts as new.
	 */
	private boolean hasNewOrders(ArrayAdapter<DistributedCall> adapter, List<DistributedCall> orders) {
		if (adapter == null || orders == null) {
			return false;
		}
		if (orders.size() > adapter.getCount()) {
			return true;
		}
		if ((orders.size() == adapter.getCount()) && orders.size() > 0) {
			for (int i = 0; i < adapter.getCount(); i++) {
				DistributedCall oi = adapter.getItem(i);
				if (!oi.equals(orders.get(i))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Maps a tab to its pager index, assuming orderInfo is always first and the order is
	 * orderInfo, timer, taximeter, actions, next orders. For example, with the timer hidden and
	 * the taximeter shown, actions is at 3 - 1 = 2. Unknown views give -1.
	 */
	private int getTabPosition(View tab) {
		if (tab == orderInfoTab) {
			return 0;
		}
		if (tab == timerTab) {
			return 1;
		}
		if (tab == taximeterTab) {
			if (timerTab.getVisibility() != View.VISIBLE) {
				return 1;
			} else {
				return 2;
			}
		}
		if (tab == actionsTab) {
			int position = 3;
			if (timerTab.getVisibility() != View.VISIBLE) {
				position--;
			}
			if (taximeterTab.getVisibility() != View.VISIBLE) {
				position--;
			}
			return position;
		}
		if (tab == nextOrdersTab) {
			int position = 4;
			if (timerTab.getVisibility() != View.VISIBLE) {
				position--;
			}
			if (taximeterTab.getVisibility() != View.VISIBLE) {
				position--;
			}
			return position;
		}
		return -1;	
	}
	
	/**
	 * Makes the tab visible first if needed, because its position depends on which tabs are
	 * visible.
	 */
	private void switchToTab(View tab) {
		if (tab.getVisibility() != View.VISIBLE) {
			showTab(tab);
		}
		int pos = getTabPosition(tab);
		if (pos == -1) {
			return;
		}
		viewPager.setCurrentItem(pos);
	}
	
	/**
	 * Inverse of getTabPosition. For example, with the timer hidden and the taximeter and next
	 * orders shown, the pages are 0 orderInfo, 1 taximeter, 2 actions, 3 next orders.
	 */
	private View getTabByPosition(int pos) {
		switch (pos) {
		case 0:
			return orderInfoTab;
		case 1:
			if (timerTab.getVisibility() == View.VISIBLE) {
				return timerTab;
			}
			if (taximeterTab.getVisibility() == View.VISIBLE) {
				return taximeterTab;
			}
			return actionsTab;
		case 2:
			if (timerTab.getVisibility() == View.VISIBLE && taximeterTab.getVisibility() == View.VISIBLE) {
				return taximeterTab;
			}
			if (timerTab.getVisibility() != View.VISIBLE && taximeterTab.getVisibility() != View.VISIBLE && nextOrdersTab.getVisibility() == View.VISIBLE) {
				return nextOrdersTab;
			}
			return actionsTab;
		case 3:
			if (timerTab.getVisibility() == View.VISIBLE && taximeterTab.getVisibility() == View.VISIBLE) {
				return actionsTab;
			}
			return nextOrdersTab;
		case 4: return nextOrdersTab;
		}
		// Out-of-range positions fall back to the order tab.
		return orderInfoTab;
	}
	
	private View getCurrentTab() {
		return getTabByPosition(viewPager.getCurrentItem());
	}
	
	/**
	 * Both showTab and hideTab notify the pager only on a real visibility change, since every
	 * notify rebuilds all pages.
	 */
	private void showTab(View tab) {
		if (tab.getVisibility() == View.VISIBLE) {
			return;
		}
		tab.setVisibility(View.VISIBLE);
		viewPager.getAdapter().notifyDataSetChanged();
	}

	private void hideTab(View tab) {
		if (tab.getVisibility() == View.GONE) {
			return;
		}
		tab.setVisibility(View.GONE);
		viewPager.getAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Cancels any pending poll and starts a new session after the timeout, but only while the
	 * next-orders tab is current. A timeout of 0 reloads as soon as the handler runs.
	 */
	private void tryStartLoadingNextOrders(long timeout) {
		stopLoadingNextOrders();
		if (getCurrentTab() != nextOrdersTab) {
			// it's not the right time!
			return;
		}
		handler().postDelayed(delayedNextOrdersLoader, timeout);
	}
	
	/**
	 * Schedules the next silent poll ORDERS_PERIOD ms later. If polling was stopped, it recreates
	 * nextOrdersLoader with the silent flag, which also marks later errors as background ones.
	 */
	private void continueLoadingNextOrders() {
		if (nextOrdersLoader == null) {
			nextOrdersLoader = () -> loadNextOrders(true);
		}
		// A poll already waiting, from a load started while a request was out, is replaced.
		handler().removeCallbacks(nextOrdersLoader);
		handler().postDelayed(nextOrdersLoader, ORDERS_PERIOD);
	}
	
	/**
	 * Removes both pending runnables and nulls nextOrdersLoader, so the next load shows the wait
	 * text and reports errors.
	 */
	private void stopLoadingNextOrders() {
		handler().removeCallbacks(delayedNextOrdersLoader);
		if (nextOrdersLoader == null) {
			return;
		}
		handler().removeCallbacks(nextOrdersLoader);
		nextOrdersLoader = null;
	}


	@Override
	protected void onActivityStopped() {
		super.onActivityStopped();
		stopLoadingNextOrders();
		if (timerTask != null) {
			timerTask.close();
			timerTask = null;
		}
		if (taximeterTask != null) {
			taximeterTask.close();
			taximeterTask = null;
		}
	}

	@Override
	protected void onActivityStarted() {
		super.onActivityStarted();
		tryStartLoadingNextOrders(OrderActivity.DELAYED_ORDERS_LOADER_TIMEOUT);
	}

	@Override
	protected void commandSuccess(Response response) {
		super.commandSuccess(response);
		
		DriverState state = response.getDriverState();
		if (state != null && state.getState() == 5) {
			switchToTab(orderInfoTab);
		}
		
		// Reply to the returning-distance request from the end-order flow. A null distance leaves
		// the driver on the taximeter tab. A nonzero distance updates the price and asks for a
		// second completion press, which then uses the cached value. A reply without a distance
		// completes immediately.
		if (response instanceof DistanceResponse) {
			Distance distance = ((DistanceResponse)response).getDistance();
			if (distance == null) {
				switchToTab(taximeterTab);
				return;
			}
			returningDistanceInfo = new ReturningDistanceInfo(application().getLocationProvider().getLastLocation(), distance);
			if (returningDistanceInfo.hasDistance()) {
				updateTaximeterView();
				Utils.newMessageBoxDialog(this, "Высадка", "Стоимость заказа скорректирована с учетом возврата автомобиля. Для завершения заказа повторно выполните операцию 'Завершение заказа'", (dialog) -> {
					switchToTab(taximeterTab);
				}).show();
				return;
			} else {
				internalCompleteOrder();
				return;
			}
		}
		
		// The response's own state may be null, so the activity's current state is used from here
		// on.
		state = state();
		if (response instanceof DistributedOrdersListReponse) {
			// Returning here also skips continueLoadingNextOrders, so a reply arriving after the
			// tab was left ends the polling.
			if (getCurrentTab() != nextOrdersTab) {
				return; // should not display next orders
			}
			List<DistributedCall> reply = ((DistributedOrdersListReponse)response).getOrders();
			DistributedCall nextOrder = null;
			// When the driver has a reserved next order and the reply is exactly that one order,
			// its details panel is filled instead of the list.
			if (state.getNextOrderId() > 0 && reply != null && reply.size() == 1 && reply.get(0).getId() == state.getNextOrderId()) {
				nextOrder = reply.get(0);
			}
			if (nextOrder != null) {
				nextOrderInfoPanel.setVisibility(View.GONE);
				nextOrdersList.setVisibility(View.GONE);
				OrderInfoFragment.fillOrderInfo(nextOrder, nextOrderInfoPanel, application(), state);
				ensureNextOrderInfo(state);
			} else {
				nextOrderInfoPanel.setVisibility(View.GONE);
				nextOrdersList.setVisibility(View.VISIBLE);
				// update list of orders
				// find new orders and notify about it!
				ListView lv = findViewById(R.id.next_orders_list);
				// The notification sound is compared against the list before it is refilled, so it
				// plays only for replies that hasNewOrders sees as new.
				if (reply != null && lv != null && lv.getAdapter() != null && hasNewOrders((ArrayAdapter<DistributedCall>)lv.getAdapter(), reply)) {
					soundNotificator().playDcNotification();
				}
				try {
					applyData(lv, reply);
				} catch (Exception ee) {
				}
			}
			continueLoadingNextOrders();
		}
		// After a reserved order is cancelled, the list is reloaded right away from a new session.
		if (response instanceof CancelReservedOrderResponse) {
			nextOrderInfoPanel.setVisibility(View.GONE);
			ensureNextOrderInfo(state());
			tryStartLoadingNextOrders(0); // need to reload everytning!	
		}
	}

	@Override
	protected void commandError(Response response) {
		if (response instanceof DistributedOrdersListReponse) {
			if (nextOrdersLoader == null) {
				super.commandError(response);
			}
			continueLoadingNextOrders();
		} else {
			super.commandError(response);
		}
	}
	
	@Override
	protected void processResponseMessage(Response response) {
		if (nextOrdersLoader != null && getCurrentTab() == nextOrdersTab) {
			return; // никого не отображаем
		}
		super.processResponseMessage(response);
	}

	/**
	 * Returns 0 when there is no cached returning distance or the cached one has no distance, so
	 * the price and distance math can always add it.
	 */
	private int getReturningDistanceMeters() {
		return returningDistanceInfo == null || !returningDistanceInfo.hasDistance() ? 0 : returningDistanceInfo.getDistance().getLength();
	}

	/**
	 * Set from a DistanceResponse and checked against the current location before completion; it
	 * is nulled when the location no longer fits.
	 */
	private ReturningDistanceInfo returningDistanceInfo = null;
	private TimerTask timerTask = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_NEXT_ORDER_ACTIIVITY_RESULT) {
			nextOrderInfoPanel.setVisibility(View.GONE);
			nextOrdersList.setVisibility(View.GONE);
			tryStartLoadingNextOrders(0);
		}
	}
}
