/*
 * Shows the driver's cargo rating screen: fetches rating data asynchronously after start and
 * renders it as a bar chart plus text fields. onActivityStartedAsync issues the request through
 * the shared command listener. A CargoRatingResponse then reaches commandSuccess, which hands its
 * level list and driver info to applyRatingData. That method sorts the levels, derives a shared
 * axis ceiling, fills the priority, previous-rating, money and rejects views, and builds the
 * chart. The root layout stays invisible until all of this has been applied.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.CargoRatingResponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.util.StringUtils;

public class CargoRatingActivity extends StatusableActivity {

    private List<RatingLevelInfo> levelInfos;
    private DriverRatingInfo driverRatingInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when super.onCreate has already put the activity into finishing.
        if (this.isFinishing()) {
            return;
        }
        setContentView(R.layout.cargo_rating_activity);
        // Hidden until applyRatingData completes; if that method returns early on missing data,
        // the screen stays blank.
        findViewById(R.id.cargo_rating_layout).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityStartedAsync() {
        // Runs from the delayed runner posted by the base class onStart, so the request follows
        // the initial state routing.
        commander().getCargoRatingInfo(PLEASE_WAIT, ACTIVITY_COMMAND_LISTENER);
    }

    @Override
    protected void commandSuccess(Response response) {
        // The base call shows any message carried in the response's driver state before the rating
        // data is applied.
        super.commandSuccess(response);
        if (response instanceof CargoRatingResponse) {
            CargoRatingResponse cargoRatingResponse = (CargoRatingResponse) response;
            applyRatingData(cargoRatingResponse.getRatingLevelInfos(), cargoRatingResponse.getDriverRatingInfo());
        } else {
            // Any other response type closes the screen instead of leaving the hidden layout on
            // display.
            finish();
        }
    }

    /**
     * Either missing input shows a toast and returns before any view is touched, so the layout
     * remains invisible.
     */
    private void applyRatingData(List<RatingLevelInfo> levelInfos, DriverRatingInfo driverRatingInfo) {
        if (levelInfos == null || levelInfos.isEmpty()) {
            PopupNotificator.instance().toast(this, "Отсутствуют уровни рейтинга", Toast.LENGTH_SHORT);
            return;
        }
        if (driverRatingInfo == null) {
            PopupNotificator.instance().toast(this, "Отсутствуют данные о рейтинге", Toast.LENGTH_SHORT);
            return;
        }
        // Sorts the caller's list in place by ascending border, which the max lookup and the
        // priority loop both rely on.
        Collections.sort(levelInfos, Comparator.comparingInt(RatingLevelInfo::getBorderValue));

        // The ceiling starts at the highest border. If a value exceeds it, the ceiling grows by at
        // most 30%: with a top border of 100 and a best rating of 150, the ceiling becomes
        // round(min(130, 150)) = 130.
        int maxRating = levelInfos.get(levelInfos.size() - 1).getBorderValue();
        if (driverRatingInfo.getRating() > maxRating || driverRatingInfo.getAverageRating() > maxRating || driverRatingInfo.getBestRating() > maxRating) {
            int max = Math.max(driverRatingInfo.getRating(), Math.max(driverRatingInfo.getAverageRating(), driverRatingInfo.getBestRating()));
            maxRating = Math.round(Math.min(maxRating * 1.3f, max));
        }

        TextView currentPriorityNameTextView = findViewById(R.id.cargo_rating_current_priority_name_text);
        String priority = "";
        // A non-negative priority is shown directly: 0 maps to the "none" text and 2 becomes
        // "2-й". A negative priority falls back to the level table.
        if (driverRatingInfo.getPriority() >= 0) {
            priority = driverRatingInfo.getPriority() == 0 ? "нет" : driverRatingInfo.getPriority() + "-й";
        } else {
            // Because the levels are ascending, the last match wins, giving the highest level
            // reached. With borders 10/20/30 and a rating of 25, the second level's name is used.
            // A rating below every border leaves an empty string.
            for (RatingLevelInfo levelInfo : levelInfos) {
                if (driverRatingInfo.getRating() >= levelInfo.getBorderValue()) {
                    priority = levelInfo.getName();
                }
            }
        }
        currentPriorityNameTextView.setText(priority);

        TextView previousRatingTextView = findViewById(R.id.cargo_rating_rating_previous_text);
        // A negative previous rating hides the view, though its text is still formatted.
        previousRatingTextView.setVisibility(driverRatingInfo.getPreviousRating() >= 0 ? View.VISIBLE : View.GONE);
        previousRatingTextView.setText(String.format("(%d %s)", driverRatingInfo.getPreviousRating(), StringUtils.numberWord(driverRatingInfo.getPreviousRating(), "балл", "балла", "баллов")));

        BarChart chart = findViewById(R.id.cargo_rating_bar_chart);
        chart.setFocusable(false);
        chart.setTouchEnabled(false);
        chart.setDescription(null);

        Legend legend = chart.getLegend();
        legend.setEnabled(true);
        legend.setForm(Legend.LegendForm.SQUARE);
        legend.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);
        legend.setTextColor(Color.WHITE);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setWordWrapEnabled(true);
        legend.setTextSize(10f);
        // With word wrap on, a spacing far wider than the chart forces each custom legend entry
        // onto its own line.
        legend.setXEntrySpace(10000f);
        List<LegendEntry> entries = new ArrayList<>();
        // The three custom entries match the bar colors at x = 1, 2 and 3 in order.
        entries.add(new LegendEntry("Мой рейтинг на сегодня", Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, Color.LTGRAY));
        entries.add(new LegendEntry(String.format("Мой средний рейтинг за %d %s", driverRatingInfo.getAverageDays(), StringUtils.numberWord(driverRatingInfo.getAverageDays(), "смену", "смены", "смен")), Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, Color.YELLOW));
        entries.add(new LegendEntry("Лучший рейтинг в службе за вчера", Legend.LegendForm.SQUARE, Float.NaN, Float.NaN, null, Color.RED));
        legend.setCustom(entries);

        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setDrawLabels(false);
        // The range from -0.5 to 4 spans the padding bars at 0 and 4 and the three real bars
        // between them.
        xAxis.setAxisMaximum(4f);
        xAxis.setAxisMinimum(-0.5f);

        YAxis leftYAxis = chart.getAxisLeft();
        leftYAxis.setTextColor(Color.WHITE);
        leftYAxis.setDrawGridLines(false);
        leftYAxis.setDrawAxisLine(false);
        leftYAxis.setDrawLabels(true);
        leftYAxis.setAxisMinimum(0);
        // The 10% headroom above the ceiling leaves room for the value labels drawn over the
        // tallest bar.
        leftYAxis.setAxisMaximum(maxRating * 1.1f);
        // Left limit lines carry the level names at each border; the right axis repeats the same
        // borders with their numeric values.
        for (RatingLevelInfo levelInfo : levelInfos) {
            LimitLine line = new LimitLine(levelInfo.getBorderValue(), levelInfo.getName());
            line.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
            line.setTextColor(Color.WHITE);
            line.setTextSize(10f);
            leftYAxis.addLimitLine(line);
        }
        leftYAxis.setDrawLimitLinesBehindData(true);
        // Empty tick labels leave only the limit-line labels as readable values on either axis.
        leftYAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
        YAxis rightYAxis = chart.getAxisRight();
        rightYAxis.setEnabled(true);
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setTextColor(Color.WHITE);
        rightYAxis.setDrawAxisLine(false);
        rightYAxis.setDrawLabels(true);
        rightYAxis.setAxisMinimum(0);
        rightYAxis.setAxisMaximum(maxRating * 1.1f);
        for (RatingLevelInfo levelInfo : levelInfos) {
            LimitLine line = new LimitLine(levelInfo.getBorderValue(), String.valueOf(levelInfo.getBorderValue()));
            line.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            line.setTextColor(Color.WHITE);
            line.setTextSize(10f);
            rightYAxis.addLimitLine(line);
        }
        rightYAxis.setDrawLimitLinesBehindData(true);
        rightYAxis.setAxisLineColor(Color.TRANSPARENT);
        rightYAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return "";
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        // Invisible bars at x = 0 and x = 4 keep the real bars away from the chart edges
        ArrayList<BarEntry> values = new ArrayList<>();
        BarEntry leftPaddingEntry = new BarEntry(0, 0);
        BarEntry rightPaddingEntry = new BarEntry(4f, 0);
        values.add(leftPaddingEntry);
        // Bar heights are clipped to the ceiling, while the value formatter below prints the
        // unclipped rating. A 150 rating under a ceiling of 130 draws to 130 but reads "150".
        values.add(new BarEntry(1f, Math.min(maxRating, driverRatingInfo.getRating())));
        values.add(new BarEntry(2f, Math.min(maxRating, driverRatingInfo.getAverageRating())));
        values.add(new BarEntry(3f, Math.min(maxRating, driverRatingInfo.getBestRating())));
        BarDataSet set1;
        set1 = new BarDataSet(values, null);
        // Four colors serve five entries. The chart cycles colors by index, so the right padding
        // entry at index 4 takes color 4 % 4 = 0, which is transparent like the left one.
        set1.setColors(Color.TRANSPARENT, Color.LTGRAY, Color.YELLOW, Color.RED);
        set1.setValueTextSize(10f);
        set1.setLabel(null);
        set1.setValueFormatter((aFloat, barEntry, i, viewPortHandler) -> {
            int rating = 0;
            // The bar's x position selects which rating to print. The padding entries are matched
            // by reference and given an empty label, so their zero rating never appears.
            int x = Math.round(barEntry.getX());
            switch (x) {
                case 1:
                    rating = driverRatingInfo.getRating();
                    break;
                case 2:
                    rating = driverRatingInfo.getAverageRating();
                    break;
                case 3:
                    rating = driverRatingInfo.getBestRating();
                    break;
            }
            return (barEntry == leftPaddingEntry || barEntry == rightPaddingEntry) ? "" : String.format("%d %s", rating, StringUtils.numberWord(rating, "балл", "балла", "баллов"));
        });
        BarData data = new BarData(set1);
        data.setValueTextSize(10f);
        // A width of 0.5 leaves gaps between the bars spaced one unit apart.
        data.setBarWidth(0.5f);
        data.setValueTextColor(Color.WHITE);
        chart.setData(data);

        // Each money or rejects row is shown only for a non-negative value, but its text is set
        // either way.
        findViewById(R.id.cargo_rating_money_previous_layout).setVisibility(driverRatingInfo.getPreviousMoney() >= 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.cargo_rating_money_previous_text)).setText(String.format("%d %s", driverRatingInfo.getPreviousMoney(), "руб."));
        findViewById(R.id.cargo_rating_money_today_layout).setVisibility(driverRatingInfo.getMoney() >= 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.cargo_rating_money_today_text)).setText(String.format("%d %s", driverRatingInfo.getMoney(),"руб."));

        findViewById(R.id.cargo_rating_rejects_rating_layout).setVisibility(driverRatingInfo.getRejectsRating() >= 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.cargo_rating_rejects_rating_text)).setText(String.valueOf(driverRatingInfo.getRejectsRating()));

        findViewById(R.id.cargo_rating_layout).setVisibility(View.VISIBLE);

        // Redraws the chart with the new data and settings.
        chart.invalidate();

    }
}
