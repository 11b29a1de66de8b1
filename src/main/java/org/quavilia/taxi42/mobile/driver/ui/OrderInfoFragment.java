/*
 * Fills an order card's views from a call record and the application state, hiding views whose
 * value is missing. The single static method looks up each child view once. It then sets text and
 * visibility for the addresses, a comment built from the scheduled time and remark, the price, the
 * payment and lightning icons, the route distance, and the bonus and service-overprice marks.
 * Outside light mode it also resolves cargo and car names through the classifier manager's maps.
 * Most views get their visibility set in both directions, so the same container can be filled
 * again for another call.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.mobile.driver.Driver42a;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.util.DateTimeUtils;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;
import org.quavilia.taxi42.util.Formatters;

public class OrderInfoFragment {

	public static void fillOrderInfo(final DistributedCall call, final View containerView, final Driver42a application, final DriverState state) {
		// A null call leaves every view untouched, including any values from an earlier fill.
		if (call != null) {
			final TextView fromText = containerView.findViewById(R.id.order_from_text);
			final TextView toText = containerView.findViewById(R.id.order_to_text);
			final TextView toArrow = containerView.findViewById(R.id.to_arrow);
			final TextView commentText = containerView.findViewById(R.id.order_comment_text);
			final TextView bonusMark = containerView.findViewById(R.id.bonus_mark);
			final TextView serviceOverpriceMark = containerView.findViewById(R.id.serviceOverprice_mark);
			final TextView priceText = containerView.findViewById(R.id.order_price_text);
			final View cargoGroup = containerView.findViewById(R.id.cargo_group);
			final TextView cargoText = containerView.findViewById(R.id.cargo_text);
			final View carGroup = containerView.findViewById(R.id.car_group);
			final TextView carText = containerView.findViewById(R.id.car_text);
			final ImageView creditCardImg = containerView.findViewById(R.id.credit_card_img);
			final ImageView lightningImg = containerView.findViewById(R.id.lightning_img);
			final TextView routeDistanceText = containerView.findViewById(R.id.route_distance_text);
			
			fromText.setText(call.getAddress());
			// Hidden first so a reused card does not keep showing a previous destination. It
			// reappears only for a non-null, non-empty address.
			toText.setVisibility(View.GONE);
			toArrow.setVisibility(View.GONE);
			if (call.getDestAddress() != null && !call.getDestAddress().isEmpty()) {
				toText.setVisibility(View.VISIBLE);
				toArrow.setVisibility(View.VISIBLE);
				toText.setText(call.getDestAddress());
			}

			StringBuilder comment = new StringBuilder();
			// The scheduled time arrives in server milliseconds and is converted to local time
			// before formatting. A blank line then separates it from the remark.
			if (call.getWorkDt() > 0L) {
				comment.append("НА ВРЕМЯ: ").append(DateTimeUtils.timeToStringDDMMYYYYHHMM(TimeUtils.serverTimeMillisToLocalTimeMillis(call.getWorkDt()))).append("\n\n");
			}
			if (call.getRemark() != null) {
				comment.append(call.getRemark());
			}
			// An empty builder means there is no scheduled time and no remark, or only an empty
			// remark, so the comment view is hidden.
			if (comment.length() > 0) {
				commentText.setVisibility(View.VISIBLE);
				commentText.setText(comment.toString());
			} else {
				commentText.setVisibility(View.GONE);
			}

			String price = Utils.formatPrice(call.getPrice(), call.getOverprice(), false);
			// credit mode 3 means payment by card
			creditCardImg.setVisibility(call.getCreditMode() == 3 ? View.VISIBLE : View.GONE);
			lightningImg.setVisibility(call.hasLightning() ? View.VISIBLE : View.GONE);		
			routeDistanceText.setVisibility(call.getRouteDistance() > 0 ? View.VISIBLE : View.GONE);
			// The text is set even when the view is hidden, and the distance is divided by 1000
			// before formatting.
			routeDistanceText.setText(Formatters.formatRouteDistance(call.getRouteDistance()/1000));
			
			priceText.setText(price != null ? price : "");
			// When formatPrice returns null, the price is hidden entirely rather than shown as an
			// empty label.
			priceText.setVisibility(price != null ? View.VISIBLE : View.GONE);
			
			// Labels are built even when the counts are zero. For example, 5 bonuses give the
			// hasBonuses string followed by ": 5". Any non-zero value, negative included, makes a
			// mark visible.
			bonusMark.setText(application.getString(R.string.hasBonuses)+ String.format(": %d", call.getBonuses()));
			serviceOverpriceMark.setText(application.getString(R.string.hasServiceOverprice)+ String.format(": %d", call.getServiceOverprice()));
			bonusMark.setVisibility(call.getBonuses() != 0 ? View.VISIBLE : View.GONE);
			serviceOverpriceMark.setVisibility(call.getServiceOverprice() != 0 ? View.VISIBLE : View.GONE);
			cargoGroup.setVisibility(state.isLight() ? View.GONE : View.VISIBLE);
			carGroup.setVisibility(state.isLight() ? View.GONE : View.VISIBLE);
			// In light mode the cargo and car texts are not rewritten, so they keep their old
			// contents behind the hidden groups.
			if (!state.isLight()) {
				String cargo = null;
				String carClass = null;
				final Map<Integer, String> cargos = application.getClassifierManager().getCargoTypes();
				final Map<Integer, String> carClasses = application.getClassifierManager().getCarTypes();
				cargo = call.getCargo();
				// Despite its name, carClass here holds the cargo-type name from the cargo map. An
				// id of zero or less, or one missing from the map, yields null.
				carClass = call.getCargoTypeId() > 0 ? cargos.get(call.getCargoTypeId()) : null;
				// Cleared first so the field ends up blank when neither name is present. For
				// example, cargo "Sofa" with type name "Furniture" shows "Sofa (Furniture)", cargo
				// alone shows "Sofa", and the type alone shows "Furniture".
				cargoText.setText("");
				if (cargo != null && !"".equals(cargo)) {
					if (carClass != null && !"".equals(carClass)) {
						cargoText.setText(cargo + " (" + carClass + ")");
					} else {
						cargoText.setText(cargo);
					}
				} else {
					if (carClass != null && !"".equals(carClass)) {
						cargoText.setText(carClass);
					}
				}
				// The variable is reused for the car-type name, looked up in the car types map by
				// the separate cargo car type id. The label is left blank when that name is
				// absent.
				carClass = call.getCargoCarTypeId() > 0 ? carClasses.get(call.getCargoCarTypeId()) : null;
				carText.setText(carClass != null ? carClass : "");
			}
		}
	}
	
}
