/*
 * Builds a driver's status line: an optional local HH:mm time followed by a fixed Russian label
 * for the numeric state code.
 */
package org.quavilia.taxi42.mobile.driver.util;

import org.quavilia.taxi42.mobile.driver.DriverState;

public class DriverStateFormatter {

	public static String formatDriverState(DriverState st) {
		// Prefers the state's own time and falls back to the client-waiting start when that is 0
		// or negative. If both are non-positive the time prefix is left out, giving "14:05 " +
		// label or just the label.
		long timeMillis = st.getTime() > 0 ? st.getTime() : st.getStartClientWaitingTime();
		return (timeMillis > 0
				? DateTimeUtils.timeToStringHHMM(TimeUtils.serverTimeMillisToLocalTimeMillis(timeMillis)) + " " : "")
				+ formatState(st.getState());
	}

	/**
	 * Codes 0 and -1 share one label; any code without a case, such as 16, gets the generic
	 * fallback at the end.
	 */
	private static String formatState(int code) {
		switch (code) {
		case 1:
			return "Не на линии";
		case 9:
			return "Временно заблокирован";
		case 13:
			return "Не дозвонились до клиента";
		case 8:
			return "Заблокирован";
		case 6:
			return "Ожидайте клиента";
		case 0:
		case -1:
			return "Нет соединения";
		case 5:
			return "Прибыл на место";
		case 7:
			return "Ушел с канала";
		case 10:
			return "Проблемы";
		case 11:
			return "Перезваниваем клиенту";
		case 12:
			return "Поторопили";
		case 14:
			return "Готов к заказам (резерв)";
		case 2:
			return "Готов к заказам";
		case 3:
			return "Подтвердить заказ";
		case 4:
			return "Выехал";
		case 15:
			return "В пути";
		case 100:
			return "Я не работаю в Такси42";
		case 101:
			return "Работа приложения заблокирована";
		case 102:
			return "Ваш позывной не задан";

		}
		return "Неопознанное состояние";
	}

}
