/*
 * Shows the in-app log in a scrolling list and lets the driver clear it or mail it as a zip
 * attachment. The adapter reads its rows from the list returned by Log42.getLogItems().
 * logListener is registered in onActivityStarted and turns each insert or removal that Log42
 * reports into an adapter notification. Each start also logs two diagnostic lines, the time since
 * the last successful background state request and the last known location, then scrolls to the
 * end. Sending builds a text report of settings, state, location and log lines, zips it and hands
 * it to a mail app through a content URI.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.GenericFileProvider;
import org.quavilia.taxi42.mobile.driver.Log42;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.util.FileUtils;
import org.quavilia.taxi42.mobile.driver.util.TimeUtils;

public class LogActivity extends CommonActivity {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private Button clearLogButton;
    private Button sendLogButton;

    /**
     * Log42 reports the position of each added or removed line, and the adapter is told about just
     * that row, so the visible list follows the log without rebinding everything.
     */
    private Log42.Listener logListener = new Log42.Listener() {
        @Override
        public void itemAdded(int index) {
            adapter.notifyItemInserted(index);
        }

        @Override
        public void itemRemoved(int index) {
            adapter.notifyItemRemoved(index);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_activity);

        recyclerView = findViewById(R.id.log_list_view);

        // Adding or removing rows does not change the RecyclerView's own size, so layout passes
        // can skip remeasuring it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter stores this list reference and reads rows from it on each bind. It keeps no
        // copy, so the listener's notifications are what bring later changes on screen.
        adapter = new LogAdapter(this, Log42.getLogItems());
        recyclerView.setAdapter(adapter);

        clearLogButton = findViewById(R.id.clear_log_button);
        clearLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The log is cleared only from the dialog's confirm button. Cancel leaves it
                // untouched.
                Utils.newYesNoDialog(LogActivity.this, "Очистка журнала",
                        "Очистить журнал?",
                        "Очистить", "Отмена",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log42.clear();
                                recyclerView.removeAllViews();
                            }
                        })
                        .show();
            }
        });

        sendLogButton = findViewById(R.id.send_log_button);
        sendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.newYesNoDialog(LogActivity.this, "Отправка журнала",
                        "Отправить текущий журнал разработчику (никакие персональные данные отправляться не будут)?",
                        "Отправить", "Отмена",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                trySendLog();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Builds the mail subject from a fixed tag, the saved call name and the current time. With
     * call name A12 the result is "[TaxiDriver-LOG] A12 (<Date.toString()>)". Without settings the
     * name is left out, and two spaces come before the parenthesis.
     */
    private String prepareSubjectToSend() {
        String callName = "";
        Settings settings = application().getSettingsManager().getSettings();
        if (settings != null) {
            callName = "[TaxiDriver-LOG] "  + settings.getCallName();
        } else {
            callName = "[TaxiDriver-LOG] ";
        }

        return callName + " (" + new Date().toString() + ")";
    }

    /**
     * Assembles the report as one string. First come the settings, the driver state and the last
     * location, each replaced by a placeholder when absent, then every log line in order. Lines
     * are joined with "\n" with no trailing newline, so three entries a, b, c give "a\nb\nc".
     */
    private String prepareLogToSend() {
        List<String> log = new ArrayList<>();

        Settings settings = application().getSettingsManager().getSettings();
        log.add((settings != null) ? settings.toString() : "<no settigs>");
        DriverState state = state();
        log.add((state != null) ? state.toString() : "<no state>");
        Location location = application().getLocationProvider().getLastLocation();
        if (location != null) {
            log.add(String.format("Location: {%f;%f (speed: %f, time: %d, provider: %s)}",
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getSpeed(),
                    location.getTime(),
                    location.getProvider()));
        } else {
            log.add("<no location>");
        }
        log.addAll(Log42.getLogItems());

        StringBuilder result = new StringBuilder();
        for (String item : log) {
            // The separator is added only once something has been written, which keeps a newline
            // from leading the text.
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(item);
        }

        return result.toString();
    }

    /**
     * Writes the report to a zip and starts a mail app with it attached. Any failure along the way
     * lands in the catch, is logged and is shown to the driver with its message instead of ending
     * the screen. This includes a leftover file that cannot be deleted.
     */
    private void trySendLog() {
        try {
            File file = FileUtils.makeFile(this, "applog.zip");
            // The file name is fixed, so an earlier report is deleted first and only the current
            // one is sent.
            if (file.exists()) {
                if (!file.delete()) {
                    throw new IllegalStateException("Не удалось удалить предыдущий отправленный журнал. Почистите временные данные приложения вручную");
                }
            }

            // The whole report becomes a single entry named log42.txt inside the archive.
            FileUtils.zipStringToFile(file, prepareLogToSend(), "log42.txt");

            // Вся прелесть настройки для передачи файла через приложение хранится в intent'e
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
            // The selector limits the chooser to apps that handle mailto links, while the
            // ACTION_SEND intent still carries the recipient, subject and attachment.
            selectorIntent.setData(Uri.parse("mailto:"));

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, prepareSubjectToSend());
            // The receiving app reads the zip through this app's provider rather than by path, and
            // these grants give it access to that content URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            emailIntent.setSelector(selectorIntent);
            // The authority is the package name plus ".provider". The attachment travels as a
            // content URI built under it.
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                    GenericFileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider",
                            file));

            // With no app able to take the intent, startActivity would throw, so the driver gets a
            // message instead.
            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(emailIntent);
            } else {
                PopupNotificator.instance().message(this, "Не удалось найти приложение для отправки эл. почты");
            }
        } catch (Exception e) {
            Log42.e("Unable to send log", e);
            PopupNotificator.instance().message(this, String.format("Не удалось отправить журнал (%s)", e.getMessage()));
        }
    }

    @Override
    protected void onActivityStarted() {
        // The listener is registered before the diagnostic lines below are logged, so those
        // additions reach the adapter as inserts.
        super.onActivityStarted();
        Log42.setListener(logListener);

        // A zero time means no successful request yet. Otherwise the gap is server time minus that
        // moment, e.g. 1,004,500 - 1,000,000 = 4,500 ms.
        if (application().getBackgroundStateRetriever().getLastSuccessCommandTime() == 0) {
            Log42.d("Приложение ни разу не посылало фоновых запросов состояния");
        } else {
            Log42.d(String.format("Последний успешный фоновый запрос состояния был %dмс назад",
                    TimeUtils.serverTimeMillis() - application().getBackgroundStateRetriever().getLastSuccessCommandTime()));
        }

        Location location = application().getLocationProvider().getLastLocation();
        if (location == null) {
            Log42.d(String.format("Приложение не получало данных о местоположении более %d сек.",
                    40));
        } else {
            // The age of the fix is measured against server time, the same clock used for the
            // request gap above.
            Log42.d(String.format("Последнее местоположение: %f;%f. Скорость %3.2f м/с, провайдер: %s, получено %dмс назад",
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getSpeed(),
                    location.getProvider(),
                    TimeUtils.serverTimeMillis() - location.getTime()));
        }
        // Jumps to the last row so the newest entries, including the lines just logged, are in
        // view.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * This override and the two below are left empty. The screen shows no progress indicator and
     * does nothing in onRoute when the state changes.
     */
    @Override
    void showProgess(String text) {

    }

    @Override
    void hideProgress() {

    }

    @Override
    protected void onRoute(DriverState state, Intent activityStartIntent) {

    }

    /**
     * Adapter that shows each log string as one row. It only reads the list and never changes it.
     */
    private static class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        public static class LogViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public LogViewHolder(TextView textView) {
                super(textView);
                this.textView = textView;
            }
        }

        /**
         * Kept only to show the long-click toast.
         */
        private Context context;
        private ArrayList<String> items;

        public LogAdapter(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public LogAdapter.LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cast requires the root view of log_item to be a TextView. Inflating with
            // attachToRoot false lets RecyclerView add the view itself.
            TextView tv = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.log_item, parent, false);
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupNotificator.instance().toast(context, "Долгий клик на списке", Toast.LENGTH_SHORT);
                    // Returning false leaves the long click unconsumed after the toast.
                    return false;
                }
            });
            return new LogViewHolder(tv);
        }

        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            // The position is an index into the same list whose insert and remove positions Log42
            // reports.
            holder.textView.setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
