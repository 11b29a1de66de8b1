/*
 * Lists the driver's saved directions and lets the driver add, edit, select, deselect or delete
 * them. loadDirections rebuilds the whole list from DirectionsManager, marking the direction held
 * in DriverState as selected. It runs on every start and after each local change. Selecting and
 * clearing go through commander() with ACTIVITY_COMMAND_LISTENER, and a successful command
 * finishes the activity. Deleting the active direction is split across an asynchronous clear:
 * removedDirection carries the pending deletion until commandSuccess.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.quavilia.taxi42.mobile.driver.Direction;
import org.quavilia.taxi42.mobile.driver.DirectionsManager;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.Response;

public class DirectionsActivity extends StatusableActivity {

    private DirectionsManager directionsManager;
    /**
     * Set only when the active direction is deleted. The local removal waits for the server clear
     * to succeed.
     */
    private Direction removedDirection;

    private ListView directionsList;

    private Button newDirectionButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass may already be finishing the activity, in which case no UI is built.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.ma_directions);
        directionsList = findViewById(R.id.directions_list);
        newDirectionButton = findViewById(R.id.new_direction_button);

        // Passing null makes the dialog create a new direction. It is added to the manager and the
        // list is rebuilt; if auto-select was ticked, a selection command is also sent.
        newDirectionButton.setOnClickListener((view) -> new DirectionDialog(this, null) {
            @Override
            protected void onApplyDirection(Direction direction, boolean autoselect) {
                application().getDirectionsManager().addDirection(direction);
                loadDirections();
                if (autoselect) {
                    applyDirection(direction);
                }
            }
        }.show());

        // onActivityStarted calls loadDirections, which reads this field, so it must be assigned
        // here.
        directionsManager = application().getDirectionsManager();
    }

    @Override
    protected void onActivityStarted() {
        super.onActivityStarted();
        loadDirections();
    }

    /**
     * Creates a fresh adapter and item click listener on each call instead of updating the
     * existing ones.
     */
    private void loadDirections() {
        // This state snapshot is captured by the adapter's checkmark logic and by the
        // select/deselect visibility in the click handler.
        DriverState state = state();

        List<Direction> directions = directionsManager.getDirections();
        Direction selectedDirection = state.getDirection();

        // The selected direction is taken out before sorting and reinserted at position 0, so it
        // always heads the list. Matching uses Direction.equals; a stored one heads it in place of
        // the state's object, so that an edit of it is stored.
        if (selectedDirection != null && directions.contains(selectedDirection)) {
            selectedDirection = directions.remove(directions.indexOf(selectedDirection));
        }

        // Sorts by street plus house as a plain string, so "Lenina"+"10" ("Lenina10") comes before
        // "Lenina"+"9" ("Lenina9"). A null item compares as equal. A null street or house is
        // concatenated as "null" on either side.
        Collections.sort(directions, (i1, i2) -> i1 == null || i2 == null
                ? 0 : (i1.getStreet() + i1.getHouse()).compareTo((i2.getStreet() + i2.getHouse())));

        if (selectedDirection != null) {
            directions.add(0, selectedDirection);
        }

        ArrayAdapter<Direction> adapter = new ArrayAdapter<Direction>(this,
                R.layout.list_item_with_header, directions) {

            // The inflater is looked up once per adapter, not once per row.
            private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Recycled rows are reused; a new row is inflated only when none is offered.
                    convertView = inflater.inflate(R.layout.list_item_with_header, null, true);
                }
                setViewFromModel(convertView, getItem(position));
                return convertView;
            }

            private void setViewFromModel(View layout, Direction model) {
                if (layout != null) {
                    TextView header = layout.findViewById(R.id.header);
                    TextView text = layout.findViewById(R.id.text);
                    View checkedContainer = layout.findViewById(R.id.checked_container);
                    if (header != null && text != null) {
                        header.setText("");
                        text.setText("");
                        if (model != null) {
                            // Builds "street, house", with the comma only when both parts are
                            // non-empty. For example, "Lenina" and "9" give "Lenina, 9", "Lenina"
                            // alone gives "Lenina", and "9" alone gives "9".
                            String streetText = "";
                            if (model.getStreet() != null && !"".equals(model.getStreet())) {
                                streetText += model.getStreet();
                            }
                            if (!"".equals(streetText) && model.getHouse() != null && !"".equals(model.getHouse())) {
                                streetText += ", ";
                            }
                            if (model.getHouse() != null && !"".equals(model.getHouse())) {
                                streetText += model.getHouse();
                            }
                            header.setText(streetText);
                            text.setText(model.getTown() != null && !"".equals(model.getTown())
                                    ? model.getTown() : "");
                            // The checkmark is shown only for the row that equals the state's
                            // direction.
                            checkedContainer.setVisibility(state.hasDirection()
                                    && model.equals(state.getDirection()) ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        };

        directionsList.setAdapter(adapter);

        // Tapping a row opens an operations dialog. Select or deselect is shown depending on
        // whether the row is the current direction.
        directionsList.setOnItemClickListener((parent, view, position, id) -> {
            Adapter listAdapter = parent.getAdapter();
            if (listAdapter != null) {
                Direction clickedDirection = (Direction) listAdapter.getItem(position);
                if (clickedDirection != null) {
                    View dialogLayout = getLayoutInflater().inflate(R.layout.direction_operations_dialog, null);
                    Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogLayout);
                    View selectControl = dialogLayout.findViewById(R.id.direction_ops_select_container);
                    View deselectControl = dialogLayout.findViewById(R.id.direction_ops_deselect_container);
                    selectControl.setVisibility(!clickedDirection.equals(state.getDirection()) ? View.VISIBLE : View.GONE);
                    deselectControl.setVisibility(!clickedDirection.equals(state.getDirection()) ? View.GONE : View.VISIBLE);
                    // Visibility uses the snapshot from loadDirections, while enabling uses this
                    // fresh state(). Both controls work only while the driver is free.
                    DriverState currentState = state();
                    // A disabled container does not fire its click listener. The inner views are
                    // disabled too, so they also look inactive.
                    selectControl.setEnabled(currentState.isFree());
                    deselectControl.setEnabled(currentState.isFree());
                    selectControl.findViewById(R.id.direction_ops_select).setEnabled(currentState.isFree());
                    deselectControl.findViewById(R.id.direction_ops_deselect).setEnabled(currentState.isFree());
                    selectControl.setOnClickListener(v -> {
                        dialog.dismiss();
                        applyDirection(clickedDirection);
                    });
                    deselectControl.setOnClickListener(v -> {
                        dialog.dismiss();
                        clearDirection(true);
                    });
                    dialogLayout.findViewById(R.id.direction_ops_edit).setOnClickListener(v -> {
                        dialog.dismiss();
                        // The edit dialog changes clickedDirection in place, and the manager is
                        // then told to update. With auto-select, applyDirection runs, and its
                        // success finishes the screen. Without it, the list is reloaded on the UI
                        // thread.
                        new DirectionDialog(DirectionsActivity.this, clickedDirection) {
                            @Override
                            protected void onApplyDirection(Direction direction, boolean autoselect) {
                                directionsManager.updateDirections();
                                if (autoselect) {
                                    applyDirection(direction);
                                } else {
                                    runOnUiThread(() -> {
                                        loadDirections();
                                    });
                                }
                            }
                        }.show();
                    });
                    dialogLayout.findViewById(R.id.direction_ops_delete).setOnClickListener(v -> {
                        dialog.dismiss();
                        Utils.newYesNoDialog(this,
                                "Удаление направления", "Удалить направление?",
                                "Удалить", "Отмена",
                                (vv) -> {
                                    // Deleting the active direction clears it on the server first,
                                    // with stateBased false. Only then (commandSuccess) is it
                                    // removed locally.
                                    if (currentState.hasDirection() && clickedDirection.equals(currentState.getDirection())) {
                                        removedDirection = clickedDirection;
                                        clearDirection(false);
                                    } else {
                                        // A direction that is not active is removed right away,
                                        // with no server call.
                                        directionsManager.removeDirection(clickedDirection);
                                        loadDirections();
                                    }
                                }).show();
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Any successful command on this screen closes it. A deleted active direction is removed here,
     * once it is cleared.
     */
    @Override
    protected void commandSuccess(Response response) {
        super.commandSuccess(response);
        if (removedDirection != null)
            directionsManager.removeDirection(removedDirection);
        finish();
    }

    protected void applyDirection(Direction direction){
        // Sends the selection only while the driver is free. Otherwise it shows a message and
        // sends no command.
        if (state().isFree()) {
            commander().setDirection(direction, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
        } else {
            PopupNotificator.instance().message(this,
                    "Для выбора направления автораздачи необходимо быть на линии и не находиться на заказе");
        }
    }

    /**
     * Passes stateBased straight to the commander. The row's deselect passes true and the delete
     * path passes false.
     */
    protected void clearDirection(boolean stateBased){
        commander().clearDirection(stateBased, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
    }

}
