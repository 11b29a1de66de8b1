/*
 * Lists the driver's commission periods and lets the driver buy one that is not yet bought. Each
 * start requests the list, and commandSuccess draws it when the list response arrives. Any other
 * successful response, such as the reply to a purchase, triggers a fresh list request, so bought
 * flags refresh after a purchase. Bought periods are drawn in "done" colours, and their cost and
 * commission swap places between two text fields.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.quavilia.taxi42.common.DriverComissionPeriod;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.DriverComissionPeriodsResponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.util.Formatters;

public class DriverComissionPeriodsActivity extends StatusableActivity {

    private ListView periodsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.driver_comission_periods);
        periodsList = findViewById(R.id.comission_periods_list);
    }

    @Override
    protected void onActivityStartedAsync() {
        // Runs on every start, so the list is re-fetched each time the screen comes back.
        commander().listDriverPeriods("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
    }

    @Override
    protected void commandSuccess(Response response) {
        super.commandSuccess(response);
        // Only a periods response is drawn. Every other successful command leads to another list
        // request.
        if (response instanceof DriverComissionPeriodsResponse) {
            setDriverComissionPeriods(((DriverComissionPeriodsResponse) response).getDriverComissionPeriods());
        } else {
            commander().listDriverPeriods("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
        }
    }

    private void setDriverComissionPeriods(List<DriverComissionPeriod> periods) {
        // The old adapter is cleared first, so a null or empty result leaves the list blank rather
        // than stale.
        periodsList.setAdapter(null);
        if (periods == null || periods.isEmpty()) {
            return;
        }
        ArrayAdapter<DriverComissionPeriod> adapter = new ArrayAdapter<DriverComissionPeriod>(this,
                R.layout.driver_comission_period_list_item, periods) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflating with the parent but not attaching lets the parent's layout params
                    // apply to the row.
                    convertView = inflater.inflate(R.layout.driver_comission_period_list_item, parent, false);
                }
                TextView headerText = convertView.findViewById(R.id.header_text);
                TextView periodText = convertView.findViewById(R.id.period_text);
                TextView comissionText = convertView.findViewById(R.id.comission_text);
                TextView priceComissionText = convertView.findViewById(R.id.price_comission_text);

                DriverComissionPeriod item = getItem(position);

                if (item == null) {
                    return convertView;
                }

                headerText.setText(item.getName());

                // There are three cases. With a start time, a bought period shows start and end,
                // and an unbought one shows start plus a duration from its hours count. Without a
                // start time, the text counts from the moment of purchase, again with the hours
                // count.
                StringBuilder period = new StringBuilder();
                if (item.hasStartDateTime()) {
                    period.append("С " + Formatters.DATETIME_CLIENT_DD_MM_YYYY_HH_MM.get().format(item.getStartDt()));
                    if (item.isBought()) {
                        period.append(" до ").append(Formatters.DATETIME_CLIENT_DD_MM_YYYY_HH_MM.get().format(item.getEndDt()));
                    } else {
                        period.append(" - ").append(Formatters.formatHours(item.getHoursCount()));
                    }
                } else {
                    period.append("С момента покупки - ").append(Formatters.formatHours(item.getHoursCount()));
                }
                periodText.setText(period.toString());

                // Bought periods put the cost in comissionText and the percentage in
                // priceComissionText; unbought ones swap them. The commission is scaled by 100 and
                // rounded, so 0.155 gives Math.round(15.5) = 16, shown as "16%".
                if (item.isBought()) {
                    comissionText.setText("Стоимость: " + item.getCost() + "р.");
                    priceComissionText.setText(Math.round(item.getComission() * 100.0) + "%");
                } else {
                    comissionText.setText("Комиссия: " + Math.round(item.getComission() * 100.0) + "%");
                    priceComissionText.setText(item.getCost() + "р.");
                }

                // Each of the four fields switches to its "_done" colour variant for bought
                // periods.
                headerText.setTextColor(item.isBought()
                        ? getResources().getColor(R.color.t42_primary_yellow_done)
                        : getResources().getColor(R.color.t42_primary_yellow));
                periodText.setTextColor(item.isBought()
                        ? getResources().getColor(R.color.t42_primary_white_done)
                        : getResources().getColor(R.color.t42_primary_white));
                comissionText.setTextColor(item.isBought()
                        ? getResources().getColor(R.color.t42_primary_white_done)
                        : getResources().getColor(R.color.t42_primary_white));
                priceComissionText.setTextColor(item.isBought()
                        ? getResources().getColor(R.color.t42_primary_yellow_done)
                        : getResources().getColor(R.color.t42_primary_yellow));
                return convertView;
            }
        };
        periodsList.setAdapter(adapter);
        periodsList.setOnItemClickListener((parent, view, position, id) -> {
            DriverComissionPeriod item = (DriverComissionPeriod) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            // A bought period shows a message only. Otherwise a confirmation names the period and
            // its cost, and "yes" sends the purchase by id, whose success re-fetches the list
            // through commandSuccess.
            if (item.isBought()) {
                PopupNotificator.instance().message(this, "Период уже приобретен Вами ранее");
            } else {
                Utils.newYesNoDialog(this,
                        "Покупка периода",
                        "Потдтвердите покупку периода \""
                                + item.getName() + "\".\n С Вашего счета будет списано " + item.getCost() + "р.",
                        "Купить", "Отмена",
                        (v) -> commander().applyDriverComissionPeriods(item.getId(), "Пожалуйста, подождите...",
                                ACTIVITY_COMMAND_LISTENER)
                )
                        .show();

            }
        });
    }
}
