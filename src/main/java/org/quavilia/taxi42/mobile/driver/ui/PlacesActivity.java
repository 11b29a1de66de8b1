/*
 * Shows a list of places with the number of cars at each, refreshed by polling while the screen is
 * started. Each start runs a task that asks the commander for car counts, or retries later if
 * another command is in progress. Each car-count success or error schedules the next poll after
 * COUNTS_PERIOD ms, and stopping removes pending polls. The silent flag makes only the first
 * request after a start show a wait message, and only the first error reach the user. Answers are
 * joined with the place names from the classifier manager and shown through a SimpleAdapter backed
 * by the data list.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.mobile.driver.commands.SimpleClassifierResponse;

public class PlacesActivity extends StatusableActivity {
    
    /**
     * Delay in milliseconds between polls; a busy commander pushes the retry out to 6000 ms
     * instead.
     */
    public static final long COUNTS_PERIOD = 5000;
    
    /**
     * Backing list of the adapter, created with it on the first update and then cleared and
     * refilled in place, so the adapter sees each new result.
     */
    List<Map<String,String>> data = null;
    /**
     * False after each start and true after the first answer, so later polls run without the wait
     * message and repeated errors stay quiet.
     */
    private boolean silent = false;
    private Runnable task = new Runnable() {

        @Override
        public void run() {
            // A second loop, started by a restart while a request was out, ends here.
            handler().removeCallbacks(task);
            // Sends at most one command at a time: while another is running, the poll is retried
            // after COUNTS_PERIOD + 1000 ms instead.
            if (commander().inProgress())
                handler().postDelayed(task, COUNTS_PERIOD + 1000);
            else
                commander().getCarCounts(silent? null : "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ma_places);
    }

    @Override
    protected void onActivityStarted() {
        super.onActivityStarted();
        // Resets so the first poll after returning to the screen shows the wait message again.
        silent = false;
    }
    
    @Override
    protected void onActivityStartedAsync() {
        // Runs the first poll at once; every later one is posted by the result handlers.
        task.run();
    }
    
    @Override
    protected void onActivityStopped() {
        super.onActivityStopped();
        // Only cancels polls not yet run. The answer to a request already sent reaches the handlers
        // below if the screen has started again by then.
        handler().removeCallbacks(task);
    }

    @Override
    protected void commandError(Response response) {
        // Only car-count answers drive the poll loop; other errors go to the base class and
        // schedule nothing.
        if (response instanceof SimpleClassifierResponse) {
            if (!silent) {
                super.commandError(response);
                silent = true;
            }
            // Polling goes on after an error, at the normal period.
            handler().postDelayed(task, COUNTS_PERIOD);
        }
        else
            super.commandError(response);
    }

    @Override
    protected void commandSuccess(Response response) {
        super.commandSuccess(response);
        if (response instanceof SimpleClassifierResponse) {
            // After the first result, later polls skip the wait message.
            if (!silent) {
                silent = true;
            }
            Map<Integer, String> counts = ((SimpleClassifierResponse)response).getClassifier();
            setPlaces(counts);
            handler().postDelayed(task, COUNTS_PERIOD);
        }
    }

    private void setPlaces(Map<Integer, String> counts) {
        // A null or empty answer leaves the shown list as it was, while the caller still schedules
        // the next poll.
        if (counts == null || counts.isEmpty())
            return;
        ListView view = findViewById(R.id.places_list);
        SimpleAdapter adapter = (SimpleAdapter) view.getAdapter();
        // The first update creates the adapter bound to data; later updates reuse it.
        if (adapter == null) {
            data = new ArrayList<Map<String,String>>();
            adapter = new SimpleAdapter(
                    this, data, R.layout.place_info, 
                    new String[] {"place_name","car_count"}, new int[] {R.id.place_text, R.id.cars_count_text});
            view.setAdapter(adapter);
        }
        data.clear();
        adapter = (SimpleAdapter) view.getAdapter();
        Map<Integer,String> places = application().getClassifierManager().getPlaces();
        // Rows follow the classifier's places, not the answer: a place missing from counts or with
        // an empty value shows 0. E.g. places {1:"a",2:"b"} and counts {1:"3"} give rows "A" 3 and
        // "B" 0. A non-numeric value makes Integer.parseInt throw NumberFormatException.
        for (Integer id : places.keySet()) {
            String cars = counts.get(id);
            int car_count = (cars==null || cars.isEmpty()) ? 0 : Integer.parseInt(cars);
            if (car_count < 0) // пропускаем отрицательные значения
                continue;
            Map<String,String> item = new HashMap<String,String>();
            item.put("place_name", places.get(id).toUpperCase());
            item.put("car_count", String.valueOf(car_count));
            data.add(item);
        }
        // Makes the list redraw from the refilled data.
        adapter.notifyDataSetChanged();
    }
}
