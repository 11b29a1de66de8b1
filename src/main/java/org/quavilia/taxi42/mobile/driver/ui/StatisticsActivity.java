/*
 * Requests the driver's statistics once the activity has started and shows them as a list of
 * header/text rows. Some rows carry an operations code that adds a button opening a balance,
 * bonus, photo, rating or receipt flow. Each flow checks its input in a dialog and sends a command
 * through commander() with ACTIVITY_COMMAND_LISTENER. Replies come back in commandSuccess, which
 * picks the next step by response type. Most other replies reload the statistics, so the list
 * shows the new balances.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.AcquiringBinding;
import org.quavilia.taxi42.common.AcquiringPaymentStartInfo;
import org.quavilia.taxi42.common.PriorityBuyParams;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.AcquiringBindingsResponse;
import org.quavilia.taxi42.mobile.driver.commands.AcquiringPaymentStartInfoResponse;
import org.quavilia.taxi42.mobile.driver.commands.PriorityBuyParamsResponse;
import org.quavilia.taxi42.mobile.driver.commands.RequestLastSuccessfulOrderReceiptResponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.mobile.driver.commands.StatisticsResponse;
import org.quavilia.taxi42.mobile.driver.util.PackageManagerHelper;

/**
 * Show driver's statistics
 * 
 */
public class StatisticsActivity extends StatusableActivity {

	/**
	 * The list that showStats fills. It is assigned in onCreate, before any statistics reply can
	 * arrive.
	 */
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.statistics_activity);
		
		// Must run after setContentView, because only then does the statistics_activity layout
		// contain this view.
		mList = findViewById(R.id.stats_list);
	}

	/**
	 * Parses each item as "header:text", with an optional "ops#" prefix on the header, into maps
	 * keyed "header", "text" and "ops". The adapter is rebuilt and set again for every accepted
	 * item over the same growing list, so after the loop the list view shows every accepted row.
	 * Example: "balance#Баланс: 500" becomes header "Баланс", ops "balance", text "500".
	 */
	private void showStats(String[] items) {
		// A null or empty reply returns early and leaves the rows already shown in place.
		if ((items == null) || (items.length == 0)) return;
		
		List<Map<String, String>> lst = new ArrayList<Map<String, String>>();
		
		for (String item : items) {
			int pos = item.indexOf(":");
			// Items with no colon, or with the colon as the last character such as "Баланс:", are
			// skipped. Only the first colon splits the item, so "Время: 10:30" keeps "10:30" as
			// its text.
			if ((pos == -1) || (pos == (item.length() - 1))) continue;
			String headerAndText[] = new String[2];
			headerAndText[0] = item.substring(0, pos);
			headerAndText[1] = item.substring(pos + 1);
			
			// header may be prefixed with an operations code: "ops#header"
			Map<String, String> map = new HashMap<String, String>();
			String header = headerAndText[0].trim();
			// The split happens at the first '#'. "rating#Рейтинг" gives ops "rating" and header
			// "Рейтинг". A header without '#' gets no "ops" key, so its row shows no button.
			if (header.indexOf('#') != -1) {
				map.put("header", header.substring(header.indexOf('#') + 1));
				map.put("ops", header.substring(0, header.indexOf('#')));
			} else {
				map.put("header", header);
			}
			map.put("text", headerAndText[1].trim());
			lst.add(map);
			
			
			// Read once when the adapter is built. getView uses this snapshot for the
			// bonus-balance check, so a later balance change shows only after the next reload.
			final DriverState ds = state();
			
			SimpleAdapter adapter = 
					new SimpleAdapter(this, lst, R.layout.statistics_list_item, new String[]{"header", "text"}, 
							new int[]{R.id.header, R.id.text}) {

								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									// The ops container is hidden before the row is inspected
									// because list views recycle row views. Without this, a
									// recycled view could keep a button from an earlier row.
									View v = super.getView(position, convertView, parent);
									if (v == null) return null;
									
									LinearLayout ops = v.findViewById(R.id.ops);
									ops.setVisibility(View.GONE);
									
									@SuppressWarnings("unchecked")
									Map<String, String> map = (Map<String, String>) getItem(position);
									if (map != null) {
										final String ops_code = map.get("ops");
										if ((ops_code != null) && (!ops_code.isEmpty())) {
											Button button = ops.findViewById(R.id.ops_button);
											
											// The codes are tested in this order. "carphotos" has
											// to come before "carphoto" because
											// startsWith("carphoto") also matches "carphotos". A
											// code that matches none of them gets no listener and
											// stays hidden.
											if (ops_code.startsWith("balance")) {
												button.setText("Операции");
												button.setOnClickListener((view) -> {
													// A balance code containing "no-comission-periods"
													// passes false, and that hides the commission-periods
													// entry in the dialog.
													showBalanceDialog(!ops_code.contains("no-comission-periods"));
												});
											} else
											if (ops_code.startsWith("bonuses")) {
												button.setText("Операции");
												button.setOnClickListener((view) -> {
													showBonusOperationsDialog();
												});
											} else
											if (ops_code.startsWith("carphotos")) {
												button.setText("Фото");
												button.setOnClickListener((view) -> {
													showCarPhotosActivity();
												});
											} else
											if (ops_code.startsWith("carphoto")) {
												button.setText("Фото");
												button.setOnClickListener((view) -> {
													showCarPhotoActivity();
												});
											} else
											if (ops_code.startsWith("rating")) {
												button.setText("Рейтинг");
												button.setOnClickListener((view) -> {
													showRatingActivity();
												});
											} else
											if (ops_code.startsWith("receipt")) {
												button.setText("Чек");
												button.setOnClickListener((view) -> {
													showReceiptDialog();
												});
											}
											
											// Every known code makes the button visible except
											// "bonuses", which needs a positive bonus balance.
											// With a bonus balance of 0, the bonuses row shows its
											// text but no button.
											if (ops_code.startsWith("balance") || 
													(ops_code.startsWith("bonuses") && (ds.getBonusBalance() > 0)) ||
													ops_code.startsWith("carphoto") || 
													ops_code.startsWith("carphotos") || 
													ops_code.startsWith("rating") ||
													ops_code.startsWith("receipt")
													) {
												ops.setVisibility(View.VISIBLE);
											}
										}
									}
									
									return v;
								}
						
			};


			mList.setAdapter(adapter);
		}
	}
	/**
	 * Asks for confirmation first, then requests the last order receipt. commandSuccess does not
	 * reload the statistics for that reply.
	 */
	private void showReceiptDialog() {
		Utils.newYesNoDialog(this, getString(R.string.receipt), getString(R.string.requestReceiptQuestion), getString(R.string.yes), getString(R.string.no), (clicked) -> {
			commander().requestLastSuccessfulOrderReceipt(null, ACTIVITY_COMMAND_LISTENER);
		}).show();
	}

	private void showRatingActivity() {
		Intent activity = new Intent(this, CargoRatingActivity.class);
		startActivity(activity);
	}

	/**
	 * Reached from codes starting with "carphotos". Codes starting only with "carphoto" go to the
	 * single-photo screen below.
	 */
	private void showCarPhotosActivity() {
		Intent activity = new Intent(this, TakePhotosActivity.class);
		startActivity(activity);
	}

	private void showCarPhotoActivity() {
		Intent activity = new Intent(this, TakePhotoActivity.class);
		startActivity(activity);
	}

	/**
	 * The statistics reply reaches commandSuccess as a StatisticsResponse, which fills the list
	 * through showStats.
	 */
	@Override
	protected void onActivityStartedAsync() {
		commander().getStatistics("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
	}

	/**
	 * Offers three entries: card top-up, transfer to another driver, and commission periods. The
	 * card entry requests the saved card bindings, and that reply opens showAcquiringDialog from
	 * commandSuccess.
	 */
	private void showBalanceDialog(boolean showComissionPeriods) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.balance_operations_dialog);

		TextView tvCard = dialog.findViewById(R.id.bops_card);
		tvCard.setOnClickListener((view) -> {
			dialog.dismiss();
			commander().retrieveAcquiringBindings("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
		});
		
		TextView tvDriver = dialog.findViewById(R.id.bops_driver);
		tvDriver.setOnClickListener((view) -> {
			dialog.dismiss();
			
			// The state is captured when the transfer dialog opens. The balance limit checked on
			// OK comes from this snapshot.
			DriverState ds = state();
			Dialog transDialog = new Dialog(StatisticsActivity.this);
			transDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			transDialog.setContentView(R.layout.transfer_money_dialog);
			Button okButn = transDialog.findViewById(R.id.trans_ok_button);
			Button cancelButn = transDialog.findViewById(R.id.transf_cancel_button);
			
			okButn.setOnClickListener((innerView) -> {
				TextView tvCallName = transDialog.findViewById(R.id.transf_call_name);
				TextView tvSum = transDialog.findViewById(R.id.transf_sum);
				CharSequence callname = tvCallName.getText();
				
				if ((callname == null) || callname.toString().isEmpty()) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Позывной получателя не указан", Toast.LENGTH_SHORT);
					return;
				}
				
				CharSequence csum = tvSum.getText();
				if ((csum == null) || csum.toString().isEmpty()) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Сумма перевода не указана", Toast.LENGTH_SHORT);
					return;
				}
				
				// Non-numeric or out-of-range text makes parseInt throw, which shows a toast. The
				// amount is then checked against the balance and must be positive. With a balance
				// of 300, "500" and "0" are rejected, and "150" dismisses the dialog and sends the
				// transfer.
				int sum;
				try {
					sum = Integer.parseInt(csum.toString());
				} catch (Exception e) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Введена некорректная сумма", Toast.LENGTH_SHORT);
					return;
				}
				
				if (sum > ds.getBalance()) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Сумма не может быть больше " + ds.getBalance() + "руб", Toast.LENGTH_SHORT);
					return;
				}
				
				if (sum <= 0) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Сумма должна быть больше нуля", Toast.LENGTH_SHORT);
					return;
				}
				
				transDialog.dismiss();
				commander().transferMoney(callname.toString(), sum, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
			});
			
			cancelButn.setOnClickListener((innerView) -> {
				transDialog.dismiss();
			});
			
			transDialog.show();
		});

		// The commission-periods entry is hidden first and made visible only when the flag is
		// true. Its click listener is attached only in that case.
		TextView comPeriods = dialog.findViewById(R.id.bops_comission_periods);
		// The entry is hidden by default and shown unless the statistics row asked to omit it.
		comPeriods.setVisibility(View.GONE);
		
		if (showComissionPeriods) {
			comPeriods.setVisibility(View.VISIBLE);
			comPeriods.setOnClickListener((view) -> {
				
				dialog.dismiss();
				Intent intent = new Intent(this, DriverComissionPeriodsActivity.class);
				startActivity(intent);
			});
		}
		
		final DriverState driverState = state();
		// The driver-transfer entry is disabled when there is no state or the balance is not
		// positive. Its click listener, set above, is then never reached.
		tvDriver.setEnabled((driverState != null) && (driverState.getBalance() > 0));
		
		dialog.show();
	}

	/**
	 * Bonus operations dialog. It can convert bonuses to the balance, buy a priority (only for
	 * light drivers) or transfer bonuses to another driver. Each path dismisses this dialog before
	 * opening its own.
	 */
	private void showBonusOperationsDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.bonuses_operations_dialog);
		
		TextView tvBill = dialog.findViewById(R.id.bops_bill);
		TextView tvDriver = dialog.findViewById(R.id.bops_driver);

		tvBill.setOnClickListener((view) -> {
			// The bonus balance is captured at click time, and the OK check below compares against
			// this snapshot.
			final DriverState driverState = state();
			dialog.dismiss();
			
			Dialog btbDialog = new Dialog(StatisticsActivity.this);
			btbDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			btbDialog.setContentView(R.layout.bonuses_to_bill_dialog);
			Button btbOkButton = btbDialog.findViewById(R.id.btb_ok_button);
			Button btbCancelButton = btbDialog.findViewById(R.id.btb_cancel_button);
			
			btbCancelButton.setOnClickListener((innerView) -> {
				btbDialog.dismiss();
			});
			
			btbOkButton.setOnClickListener((innerView) -> {
				EditText etSum = btbDialog.findViewById(R.id.btb_sum);
				Editable sumStr = etSum.getText();
				if ((sumStr == null) || sumStr.toString().isEmpty()) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Количество бонусов не указано", Toast.LENGTH_SHORT);
					return;
				}
				
				int sum;
				try {
					sum = Integer.parseInt(sumStr.toString());
				} catch (Exception e) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Количество бонусов указано не верно", Toast.LENGTH_SHORT);
					return;
				}
				
				// This flow checks for a positive amount before the upper limit, while the
				// transfer flows check the limit first. A value has to pass both checks either
				// way, so the outcome is the same. With 40 bonuses, "50" is rejected and "40" is
				// sent.
				if (sum <= 0) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Количество бонусов должно быть больше нуля", Toast.LENGTH_SHORT);
					return;
				}
				
				if (sum > driverState.getBonusBalance()) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Количество бонусов не должно превышать " + driverState.getBonusBalance(), Toast.LENGTH_SHORT);
					return;
				}
				
				btbDialog.dismiss();
				commander().bonusesToBill(sum, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
			});
			
			btbDialog.show();
			
		});

		TextView tvPriority = dialog.findViewById(R.id.bops_priority);
		// The priority entry is shown only when isLight() is true. Its listener is attached only
		// when it is visible.
		tvPriority.setVisibility(state().isLight() ? View.VISIBLE : View.GONE);
		
		if (tvPriority.getVisibility() == View.VISIBLE) {
			tvPriority.setOnClickListener((view) -> {
				dialog.dismiss();
				// The reply comes back as a PriorityBuyParamsResponse, and commandSuccess shows
				// the purchase confirmation.
				commander().getPriorityBuyParams("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
			});
		}

		tvDriver.setOnClickListener((view) -> {
			final DriverState driverState = state();
			dialog.dismiss();
			
			Dialog btdDialog = new Dialog(StatisticsActivity.this);
			btdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			btdDialog.setContentView(R.layout.bonuses_to_driver_dialog);
			// The bonus transfer layout reuses the money-transfer view ids, so these lookups
			// resolve inside bonuses_to_driver_dialog.
			Button btdOkButton = btdDialog.findViewById(R.id.trans_ok_button);
			Button btdCancelButn = btdDialog.findViewById(R.id.transf_cancel_button);
			
			btdCancelButn.setOnClickListener((innerView) -> {
				btdDialog.dismiss();
			});
			
			btdOkButton.setOnClickListener((innerView) -> {
				TextView tvCallName = btdDialog.findViewById(R.id.transf_call_name);
				TextView tvSum = btdDialog.findViewById(R.id.transf_sum);
				CharSequence callname = tvCallName.getText();
				
				if ((callname == null) || callname.toString().isEmpty()) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Позывной получателя не указан", Toast.LENGTH_SHORT);
					return;
				}
				
				CharSequence csum = tvSum.getText();
				if ((csum == null) || csum.toString().isEmpty()) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Количество бонусов не указано", Toast.LENGTH_SHORT);
					return;
				}
				
				int sum;
				try {
					sum = Integer.parseInt(csum.toString());
				} catch (Exception e) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Введено некорректное количество бонусов", Toast.LENGTH_SHORT);
					return;
				}
				
				if (sum > driverState.getBonusBalance()) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Количество бонусов не может быть больше " + driverState.getBonusBalance(), Toast.LENGTH_SHORT);
					return;
				}
				
				if (sum <= 0) {
					PopupNotificator.instance().toast(StatisticsActivity.this, "Количество бонусов должно быть больше нуля", Toast.LENGTH_SHORT);
					return;
				}
				
				btdDialog.dismiss();
				commander().transferBonus(callname.toString(), sum, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
			});
			
			btdDialog.show();
		});

		dialog.show();
	}

	@Override
	protected void commandSuccess(Response response) {
		super.commandSuccess(response);
		
		// The handler dispatches on the reply type. Statistics fill the list. Priority parameters
		// lead to a purchase confirmation. Card bindings open the top-up dialog. Payment start
		// info launches the payment screen. Every other reply type except the receipt reply
		// requests the statistics again, so results of transfers or purchases show up in the list.
		if (response instanceof StatisticsResponse) 
			showStats(((StatisticsResponse) response).getItems());
		else 
		if (response instanceof PriorityBuyParamsResponse) {
			PriorityBuyParams params = ((PriorityBuyParamsResponse) response).getPriorityBuyParams();
			final DriverState ds = state();
			// The purchase is refused locally when the price is above the bonus balance. With a
			// price of 100 and 80 bonuses, only a toast appears and no command is sent.
			if (params.getPrice() > ds.getBonusBalance()) 
				PopupNotificator.instance().toast(this, "Не достаточно бонусов для покупки приоритета", Toast.LENGTH_SHORT);
			else {
				Utils.newYesNoDialog(this, "Покупка приоритета", 
						"Приоритет: " + params.getPriority() + "\n" +
						"Длительность действия (дней): " + params.getDays() + "\n" +
						"Стоимость (бонусов): " + params.getPrice() + "\n" +
						"Начало действия: " + params.getStarts() + "\n\nКупить?",
						"Купить", "Отмена", (buttonText) -> {
							// The reply to this purchase matches none of the earlier types, so it
							// falls to the final branch and the statistics are reloaded.
							commander().buyPriorityTask("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
						}).show();
			}
		} else
		if (response instanceof AcquiringBindingsResponse) {
			showAcquiringDialog(((AcquiringBindingsResponse) response).getAcquiringBindings());
		} else
		if (response instanceof AcquiringPaymentStartInfoResponse) {
			AcquiringPaymentStartInfo paymentInfo = ((AcquiringPaymentStartInfoResponse) response).getAcquiringPaymentStartInfo();
			// The payment screen is started only when the reply carries a non-empty redirect URL.
			// The four fields are passed under the extras keys "rurl", "pareq", "termurl" and
			// "uid".
			if ((paymentInfo.getRedirectUrl() != null) && (!paymentInfo.getRedirectUrl().isEmpty())) {
				Intent intent = new Intent(this, AcquiringActivity.class);
				intent.putExtra("rurl", paymentInfo.getRedirectUrl());
				intent.putExtra("pareq", paymentInfo.getPaReq());
				intent.putExtra("termurl", paymentInfo.getTermUrl());
				intent.putExtra("uid", paymentInfo.getMd());
				startActivity(intent);
			}
		}
		else
		if (!(response instanceof RequestLastSuccessfulOrderReceiptResponse))
			commander().getStatistics("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
	}

	/**
	 * Builds one row per saved card binding and then a "new card" row. Row positions 0 to n-1 line
	 * up with the bindings list, and position n is the new card. Tapping a row's text starts a
	 * payment, and the remove icon deletes a binding.
	 */
	private void showAcquiringDialog(List<AcquiringBinding> acquiringBindings) {
		Dialog adialog = new Dialog(this);
		adialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adialog.setContentView(R.layout.acquiring_dialog);
		
		Button okButton = adialog.findViewById(R.id.acq_button_apply);
		Button cancelButton = adialog.findViewById(R.id.acq_button_cancel);
		EditText et = adialog.findViewById(R.id.amount);
		ListView listView = adialog.findViewById(R.id.acq_bindings_list);
		
		List<Map<String, String>> tmBindings = new ArrayList<Map<String, String>>();
		if (acquiringBindings != null) {
			for (AcquiringBinding ab : acquiringBindings) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("text", String.format("%s, %s", ab.getMaskedPan(), ab.getExpiryDate()));
				tmBindings.add(map);
			}
		}
		// last item stands for paying with a new card
		Map<String, String> map = new HashMap<String, String>();
		map.put("text", "Новая карта");
		tmBindings.add(map);
		
		SimpleAdapter adapter = new SimpleAdapter(this, tmBindings, R.layout.acquiring_binding_item, new String[] { "text" }, new int[] { R.id.acq_bi_name_text }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ImageView imgView =	view.findViewById(R.id.acq_bi_remove_binding_img);
				// The last row is the new-card entry, which has no binding to remove, so its
				// remove icon is hidden.
				imgView.setVisibility(position == tmBindings.size() - 1 ? View.GONE : View.VISIBLE);
				SimpleAdapter owner = this;
				if (imgView.getVisibility() == View.VISIBLE)
					imgView.setOnClickListener((innerView) -> {
						// Only rows before the last one get this listener, so the position indexes
						// an existing binding.
						AcquiringBinding ab = acquiringBindings.get(position);
						if (ab == null) {
							return;
						}
						Utils.newYesNoDialog(StatisticsActivity.this, "Удаление карты", String.format("Удалить карту \"%s, %s\"?", ab.getMaskedPan(), ab.getExpiryDate()), "ОК", "Отмена", 
								(buttonText) -> {
									// The binding and its row are removed from both lists
									// together, which keeps row positions aligned with binding
									// indexes. The list is refreshed before the removal command is
									// sent.
									acquiringBindings.remove(ab);
									tmBindings.remove(position);
									owner.notifyDataSetChanged();
									commander().removeAcquiringBinding(ab.getBindingId(), "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
								}).show();
					});
				TextView cardNameTv = view.findViewById(R.id.acq_bi_name_text);
				cardNameTv.setOnClickListener((buttonListener) -> {
					int sum = 0;
					// Any parse failure leaves the sum at 0, which triggers the toast. "150.5", an
					// empty field and "abc" are all rejected here.
					try { sum = Integer.parseInt(et.getText().toString()); } catch (Exception ign) { }
					
					if (sum <= 0) {
						PopupNotificator.instance().toast(StatisticsActivity.this, "Укажите сумму к зачислению", Toast.LENGTH_SHORT);
						return;
					}
					
					// Positions outside the bindings list, including the new-card row, give null.
					// That path starts a payment with no binding id, passing whether the Sberbank
					// app is installed.
					AcquiringBinding ab = (acquiringBindings == null) || (position < 0) || (position >= acquiringBindings.size()) ? null : acquiringBindings.get(position);
					
					if (ab == null) {
						adialog.dismiss();
						commander().startAcquiringPayment(null, sum, isSBOLInstalled(), "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
						return;
					}
					
					
					int theSum = sum;
					// A saved card needs a confirmation that shows the amount and the card. Its
					// payment always passes false for the installed-app flag.
					Utils.newYesNoDialog(StatisticsActivity.this, "Зачисление средств", String.format("Зачислить сумму в %d руб. с карты \"%s, %s\"?", Math.round(sum), ab.getMaskedPan(), ab.getExpiryDate()), "ОК", "Отмена", 
							(buttonText) -> {
								commander().startAcquiringPayment(ab.getBindingId(), theSum, false, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
								adialog.dismiss();
							}).show();
				});
				return view;
			}
		};
		
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// The OK button parses the amount as a double, so fractions are accepted here. It uses the
		// list's selected position, and when nothing is selected, getSelectedItemPosition gives
		// -1, which leads to a null binding id (a new card).
		okButton.setOnClickListener((view) -> {
			double sum = 0;
			try { sum = Double.parseDouble(et.getText().toString()); } catch (Exception e) { }
			
			if (sum <= 0) {
				PopupNotificator.instance().toast(this, "Неверная сумма", Toast.LENGTH_SHORT);
				return;
			}
			
			int index = listView.getSelectedItemPosition();
			String bindingId = (acquiringBindings == null) || (index < 0) || (index >= acquiringBindings.size()) ? null : acquiringBindings.get(index).getBindingId();
			adialog.dismiss();
			commander().startAcquiringPayment(bindingId, sum, false, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
		});
		cancelButton.setOnClickListener((view) -> {
			adialog.dismiss();
		});
		
		
		adialog.show();
		// Shown after the dialog as a prompt, because payment needs both an amount and a row tap.
		PopupNotificator.instance().toast(this, "Введите сумму и выберите карту", Toast.LENGTH_LONG);
	}

	/**
	 * -------------------------------- СБОЛ оплата -------------------------------------------
	 * ищем платежное приложение СБОЛ и при его наличии
	 * возвращаем признак возможности оплаты в нем
	 */
	private boolean isSBOLInstalled() {
		// Checks whether the Sberbank mobile package is installed. Only the new-card payment path
		// uses the result.
		return PackageManagerHelper.testPackageInstalled("ru.sberbankmobile", this);
	}
}
