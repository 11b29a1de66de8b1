/*
 * Shared UI helpers for the driver app: fixed date and money formats, a tab view, two custom
 * dialogs, a price label, and the flow that lets the driver pick an external navigation app.
 * makeNavigationMethodsDialog fills a list through NavigationMethodAdapter, whose rows dismiss the
 * dialog and call startNavigationMethod. That method checks the app is installed, sending the
 * driver to installPackage if not, then checks the coordinates with NavigationHelper, then starts
 * navigation, reporting failures through PopupNotificator. The dialog builders only build, so the
 * caller must show the returned Dialog.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.quavilia.taxi42.common.AndroidNavigationMethod;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.util.NavigationHelper;

public class Utils {

	/**
	 * Shared day-first formatters that work in the default time zone.
	 */
	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy");
	public static final SimpleDateFormat DATETIME_FORMATTER = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	public static final SimpleDateFormat DATETIME_FORMATTER_SECONDS = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * Always prints two decimals, so 5 becomes "5.00", using the default locale's decimal
	 * separator.
	 */
	public static final NumberFormat CURRENCY = new DecimalFormat("0.00");

	/**
	 * Inflates the tab layout without a parent and sets its label; the caller attaches the
	 * returned view.
	 */
	public static View makeTab(Activity ctx, String txt) {
		LayoutInflater inflater = ctx.getLayoutInflater();
		View layout = inflater.inflate(R.layout.tab, null);
		TextView txtTitle = layout.findViewById(R.id.tab_text);
		txtTitle.setText(txt);
		return layout;
	}

	/**
	 * Builds a non-cancelable two-button dialog, so only the buttons close it. The yes button
	 * dismisses first and then runs the callback with the clicked view; the no button only
	 * dismisses. With a null callback, yes behaves like no.
	 */
	public static Dialog newYesNoDialog(Context ctx, String text, String message, String yesCaption, String noCaption,
										View.OnClickListener callback) {
		final Dialog dialog = new Dialog(ctx);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.common_yes_no_dialog);
		TextView textView = dialog.findViewById(R.id.dialog_header);
		textView.setText(text);
		TextView textView2 = dialog.findViewById(R.id.dialog_text);
		textView2.setText(message);

		Button yesButton = dialog.findViewById(R.id.yes_button);
		yesButton.setText(yesCaption);
		yesButton.setOnClickListener((v) -> {
			dialog.dismiss();
			if (callback != null) {
				callback.onClick(v);
			}
		});

		Button noButton = dialog.findViewById(R.id.no_button);
		noButton.setText(noCaption);
		noButton.setOnClickListener((v) -> {
			dialog.dismiss();
		});

		return dialog;
	}

	/**
	 * Builds a one-button message box that stays cancelable. The listener is hooked to dismissal
	 * rather than to the button, so it runs whether the box closes via OK or by being cancelled; a
	 * null listener means nothing runs.
	 */
	public static Dialog newMessageBoxDialog(Context ctx, String text, String message, DialogInterface.OnDismissListener onDismissListener) {
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.common_messagebox_dialog);

		TextView textView = dialog.findViewById(R.id.dialog_header);
		textView.setText(text);

		TextView textView2 = dialog.findViewById(R.id.dialog_text);
		textView2.setText(message);

		Button okButton = dialog.findViewById(R.id.ok_button);

		dialog.setOnDismissListener((dialog1) -> {
			if (onDismissListener != null) {
				onDismissListener.onDismiss(dialog1);
			}
		});

		okButton.setOnClickListener((v) -> {
			dialog.dismiss();
		});

		return dialog;
	}

	public static void setListViewAdapter(ListView listView, BaseAdapter adapter) {
		listView.setAdapter(adapter);
	}

	/**
	 * Builds a price label in whole units with a "р" suffix, plus "(К)" when withCurrency is set.
	 * Tips are split out only when both values are positive and price exceeds tips: 500 and 100
	 * give "400+100р", 100 and 100 give "100р", and 0 and 50 give "+50р". With neither value
	 * positive it returns "К", or null when withCurrency is false, so callers must handle null.
	 */
	public static String formatPrice(int price, int tips, boolean withCurrency) {
		String currencySymbol = "(К)";
		if (price > 0 && tips > 0 && price > tips) {
			return "" + (price - tips) + "+" + tips + "р" + (withCurrency ? currencySymbol : "");
		} else if (price > 0) {
			return "" + (price) + "р" + (withCurrency ? currencySymbol : "");
		} else if (tips > 0) {
			return "+" + tips + "р" + (withCurrency ? currencySymbol : "");
		}
		return withCurrency ? "К" : null;
	}

	/**
	 * List adapter over the navigation methods; it carries the dialog and all six coordinates so a
	 * tapped row can close the dialog and launch that method.
	 */
	private static class NavigationMethodAdapter extends ArrayAdapter<AndroidNavigationMethod> {

		private Context ctx;
		private int res;
		private Dialog dialog;
		private double driverLat, driverLon, fromLat, fromLon, toLat, toLon;
		
		public NavigationMethodAdapter(Context context, int textViewResourceId, List<AndroidNavigationMethod> objects, Dialog dialog,
				double driverLat, double driverLon, double fromLat, double fromLon, double toLat, double toLon) {
			super(context, textViewResourceId, objects);
			this.ctx = context;
			this.res = textViewResourceId;
			this.dialog = dialog;
			this.driverLat = driverLat;
			this.driverLon = driverLon;
			this.fromLat = fromLat;
			this.fromLon = fromLon;
			this.toLat = toLat;
			this.toLon = toLon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AndroidNavigationMethod nm = getItem(position);
			LayoutInflater inflater = LayoutInflater.from(ctx);
			// A fresh row is inflated for each call; the row layout's root must be a TextView
			// because it is cast below.
			View ret = inflater.inflate(this.res, parent, false);
			TextView text = (TextView) ret;
			
			text.setText(nm.getDisplayName());
			
			// Dismisses before launching so the dialog is gone even if navigation fails. The
			// context is passed on only when it is a CommonActivity, otherwise null.
			text.setOnClickListener((t) -> {
				dialog.dismiss();
				startNavigationMethod((ctx instanceof CommonActivity ? (CommonActivity)ctx : null), nm,
						driverLat, driverLon, fromLat, fromLon, toLat, toLon);
			});
			
			return ret;
		}
		
		
	}
	
	/**
	 * Returns null when NavigationHelper reports no methods, so callers must check before calling
	 * show(). Otherwise it returns an unshown dialog listing every method from
	 * listNavigationMethods.
	 */
	public static Dialog makeNavigationMethodsDialog(Context ctx, double driverLat, double driverLon,
			double fromLat, double fromLon, double toLat, double toLon) {
		if (!NavigationHelper.hasNavigationMethods()) {
			return null;
		}
		Dialog dialog = null;
		List<AndroidNavigationMethod> methods = NavigationHelper.listNavigationMethods();
		
		dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.navigation_methods_dialog);
		ListView lv = dialog.findViewById(R.id.navigation_methods_list);
		NavigationMethodAdapter adapter = new NavigationMethodAdapter(ctx, R.layout.simple_text_list_item, methods, dialog,
				driverLat, driverLon, fromLat, fromLon, toLat, toLon);
		lv.setAdapter(adapter);
		
		return dialog;
	}
	
	/**
	 * Opens the store page for packageName. If that startActivity throws, for example when nothing
	 * handles market: links, it opens alternativeUri instead, and a failure there shows a popup
	 * naming packageAppName. With no alternative URI, the first failure passes without any
	 * message.
	 */
	public static void installPackage(CommonActivity activity, String packageName, String alternativeUri, String packageAppName) {
		boolean exceptioned = false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			activity.startActivity(intent);
		} catch (Exception ex) {
			exceptioned = true;
		}
		if (exceptioned) {
			if (alternativeUri != null && !alternativeUri.isEmpty()) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(alternativeUri));
					activity.startActivity(intent);
				} catch (Exception ex) {
					PopupNotificator.instance().message(activity, String.format("Не удалось запустить внешнее приложение \"%s\": %s", packageAppName, ex.getMessage()));
				}
			}
		}
	}
	
	/**
	 * Order matters: a missing app sends the driver to install it, then canApplyNavigationMethod
	 * checks the coordinates, and only then is navigation started. Each early exit skips the later
	 * steps, and a launch error becomes a popup instead of propagating.
	 */
	public static void startNavigationMethod(CommonActivity activity, AndroidNavigationMethod nm,
			double driverLat, double driverLon, double fromLat, double fromLon, double toLat, double toLon) {
		if (!NavigationHelper.isPackageAvailable(nm, activity.getPackageManager())) {
			installPackage(activity, nm.getPackageName(), nm.getAlternativeUri(), nm.getDisplayName());
			return;
		}
		if (!NavigationHelper.canApplyNavigationMethod(nm, driverLat, driverLon, fromLat, fromLon, toLat, toLon)) {
			PopupNotificator.instance().message(activity,
					"Недостаточно данных о местоположении. Навигация невозможна");
			return;
		}
		try {
			NavigationHelper.startNavigation(nm, activity, driverLat, driverLon, fromLat, fromLon, toLat, toLon);
		} catch (Exception ex) {
			PopupNotificator.instance().message(activity, String.format("Не удалось запустить внешнее приложение \"%s\": %s", nm.getDisplayName(), ex.getMessage()));
		}
	}
}
