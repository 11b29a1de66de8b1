/*
 * Shows a title-less dialog for creating or editing a Direction from a town, a street and a house.
 * Each constructor stores the direction and then calls initUI, which builds the views, caps the
 * field lengths, wires both buttons and pre-fills the fields. OK checks that all three fields are
 * non-empty. It then writes the values into the given Direction, or into a new one when none was
 * given, and passes that object to onApplyDirection. Callers subclass the dialog to override that
 * hook.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.quavilia.taxi42.mobile.driver.Direction;
import org.quavilia.taxi42.mobile.driver.R;

public class DirectionDialog extends Dialog {

    /**
     * Runs only after OK passes validation. The default does nothing, so a caller sees the result
     * only by overriding it. autoselect is the checkbox state at the moment of the click.
     */
    protected void onApplyDirection(Direction direction, boolean autoselect){};

    private EditText townEdit;
    private EditText streetEdit;
    private EditText houseEdit;
    private CheckBox autoSelectCheckBox;
    /**
     * Null means a new direction is being created. Otherwise this same instance is changed in
     * place and handed to onApplyDirection.
     */
    private Direction direction;
    private Button okButton;
    private Button cancelButton;

    public DirectionDialog(Context context, Direction direction) {
        super(context);
        this.direction = direction;
        // initUI must run after the field is set, because it reads direction to pre-fill the
        // fields and to pick the checkbox default.
        initUI();
    }

    public DirectionDialog(Context context, int theme, Direction direction) {
        super(context, theme);
        this.direction = direction;
        initUI();
    }

    public DirectionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, Direction direction) {
        super(context, cancelable, cancelListener);
        this.direction = direction;
        initUI();
    }

    private void initUI() {
        // Android requires a window feature to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close the dialog, so only the two buttons dismiss it.
        setCancelable(false);
        setContentView(R.layout.direction_dialog);
        townEdit = findViewById(R.id.direction_town_edit);
        InputFilter[] townFilterArray = new InputFilter[1];
        // Caps town input at 30 characters. Text set through setText is truncated the same way.
        townFilterArray[0] = new InputFilter.LengthFilter(30);
        townEdit.setFilters(townFilterArray);
        streetEdit = findViewById(R.id.direction_street_edit);
        InputFilter[] streetFilterArray = new InputFilter[1];
        streetFilterArray[0] = new InputFilter.LengthFilter(50);
        streetEdit.setFilters(streetFilterArray);
        houseEdit = findViewById(R.id.direction_house_edit);
        InputFilter[] houseFilterArray = new InputFilter[1];
        houseFilterArray[0] = new InputFilter.LengthFilter(10);
        houseEdit.setFilters(houseFilterArray);
        autoSelectCheckBox = findViewById(R.id.direction_auto_select_checkbox);

        okButton = findViewById(R.id.apply_direction_button);
        cancelButton = findViewById(R.id.cancel_direction_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without calling onApplyDirection, so the direction is
                // left untouched.
                DirectionDialog.this.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in the order town, street, house. The first empty one shows a
                // toast and returns, so the dialog stays open. Whitespace-only text passes,
                // because isEmpty checks length only.
                String town = townEdit.getText().toString();
                if (town.isEmpty()) {
                    PopupNotificator.instance().toast(getContext(), "Необходимо указать город", Toast.LENGTH_SHORT);
                    return;
                }
                String street = streetEdit.getText().toString();
                if (street.isEmpty()) {
                    PopupNotificator.instance().toast(getContext(), "Необходимо указать улицу", Toast.LENGTH_SHORT);
                    return;
                }
                String house = houseEdit.getText().toString();
                if (house.isEmpty()) {
                    PopupNotificator.instance().toast(getContext(), "Необходимо указать дом", Toast.LENGTH_SHORT);
                    return;
                }
                DirectionDialog.this.dismiss();
                // A new Direction is stored in the field. An existing one is mutated, so any
                // holder of that reference sees the new values.
                if (DirectionDialog.this.direction == null) {
                    direction = new Direction(town, street, house);
                } else {
                    direction.setTown(town);
                    direction.setStreet(street);
                    direction.setHouse(house);
                }
                onApplyDirection(direction, autoSelectCheckBox.isChecked());
            }
        });
        // Auto-select starts checked only when a new direction is being created.
        autoSelectCheckBox.setChecked(direction == null);
        if (direction == null) {
            return;
        }
        // Null parts of an existing direction show as empty fields.
        townEdit.setText(direction.getTown() != null ? direction.getTown() : "");
        streetEdit.setText(direction.getStreet() != null ? direction.getStreet() : "");
        houseEdit.setText(direction.getHouse() != null ? direction.getHouse() : "");
    }
}
