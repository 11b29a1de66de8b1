package org.quavilia.taxi42.mobile.driver;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's in-memory log: the last MAX_ITEMS lines, newest last. The list changes only on the
 * main thread (lines logged elsewhere are posted there), so the one registered listener, which
 * the log screen sets, can update its views directly.
 */
public class Log42 {

	public interface Listener {
		void itemAdded(int index);

		void itemRemoved(int index);
	}

	private static final int MAX_ITEMS = 1000;
	private static final ArrayList<String> logItems = new ArrayList<>();
	private static Listener listener;

	/**
	 * Registers the one listener; null unregisters it.
	 */
	public static void setListener(Listener listener) {
		Log42.listener = listener;
	}

	/**
	 * The live list itself, not a copy.
	 */
	public static ArrayList<String> getLogItems() {
		return logItems;
	}

	public static void d(String message) {
		add("D", message, null);
	}

	public static void d(String message, Throwable e) {
		add("D", message, e);
	}

	public static void e(String message) {
		add("E", message, null);
	}

	public static void e(String message, Throwable e) {
		add("E", message, e);
	}

	public static void clear() {
		onMainThread(() -> {
			while (!logItems.isEmpty()) {
				remove(logItems.size() - 1);
			}
		});
	}

	private static void add(String level, String message, Throwable e) {
		String item = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + level + " " + message
				+ (e != null ? ": " + e : "");
		onMainThread(() -> {
			if (logItems.size() >= MAX_ITEMS) {
				remove(0);
			}
			logItems.add(item);
			if (listener != null) {
				listener.itemAdded(logItems.size() - 1);
			}
		});
	}

	private static void remove(int index) {
		logItems.remove(index);
		if (listener != null) {
			listener.itemRemoved(index);
		}
	}

	private static void onMainThread(Runnable action) {
		Looper mainLooper = Looper.getMainLooper();
		if (mainLooper == null || mainLooper.isCurrentThread()) {
			action.run();
		} else {
			new Handler(mainLooper).post(action);
		}
	}
}
