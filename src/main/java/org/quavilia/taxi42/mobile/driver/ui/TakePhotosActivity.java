/*
 * Collects four car photos (front, driver side, back and passenger side) and sends them together
 * once all are taken. The current side is kept only as which of the four label texts is visible.
 * The is-mode checks read that state. Each switch method sets it, recolours the four side buttons,
 * toggles take and retake, and shows either the stored photo or the live preview. The side buttons
 * and next/previous move between sides through those switch methods, while capture and retake act
 * on the current side. A successful send closes the screen.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.Response;

public class TakePhotosActivity extends CameraActivity   {
    private FloatingActionButton takePhotoButton, rePhotoButton, sendPhotoButton,
            carFrontButton, carDriverSideButton, carBackButton, carPassengerSideButton, nextButton,
            prevButton;
    /**
     * Labels whose visibility marks the current side; after onCreate exactly one is visible,
     * because every switch method sets all four.
     */
    private TextView carFrontText, carDriverSideText, carBackText, carPassengerSideText;

    /**
     * One image per side; null means not taken yet. Capture fills the current side, and retake
     * sets it back to null.
     */
    private byte[] carFrontImage, carDriverSideImage, carBackImage, carPassengerSideImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_photos_activity);

        cameraTextureView = findViewById(R.id.textureView);
        photoView = findViewById(R.id.photoView);
        takePhotoButton = findViewById(R.id.takePhotoButton);
        rePhotoButton = findViewById(R.id.rePhotoButton);
        sendPhotoButton = findViewById(R.id.sendPhotoButton);
        carFrontButton = findViewById(R.id.carFrontButton);
        carDriverSideButton = findViewById(R.id.carDriverSideButton);
        carBackButton = findViewById(R.id.carBackButton);
        carPassengerSideButton = findViewById(R.id.carPassengerSideButton);
        carFrontText = findViewById(R.id.carFrontText);
        carDriverSideText = findViewById(R.id.carDriverSideText);
        carBackText = findViewById(R.id.carBackText);
        carPassengerSideText = findViewById(R.id.carPassengerSideText);
        nextButton = findViewById(R.id.nextButton);
        prevButton = findViewById(R.id.prevButton);

        nextButton.setOnClickListener(view -> goNext());
        prevButton.setOnClickListener(view -> goPrev());

        // Side buttons jump straight to a side and show its stored image if there is one.
        carFrontButton.setOnClickListener(v -> switchCarFront());

        carDriverSideButton.setOnClickListener(v -> switchCarDriverSide());

        carBackButton.setOnClickListener(v -> switchCarBack());

        carPassengerSideButton.setOnClickListener(v -> switchPassengerSide());

        takePhotoButton.setOnClickListener( v -> {
            final boolean front = isCarFrontMode(), driverSide = isCarDriverSideMode(), back = isCarBackMode(),
                    passengerSide = isCarPassengerSideMode();
            cameraManager.takePhoto(data -> {
                // The side is the one visible when the button was pressed, though the callback may
                // come after a switch. The image is stored for that side, and the switch call then
                // shows that side with the new image and refreshes tints and buttons.
                if (front) {
                    carFrontImage = data;
                    switchCarFront();
                } else if (driverSide) {
                    carDriverSideImage = data;
                    switchCarDriverSide();
                } else if (back) {
                    carBackImage = data;
                    switchCarBack();
                } else if (passengerSide) {
                    carPassengerSideImage = data;
                    switchPassengerSide();
                }
                // The toast appears after any capture that leaves all four images set, so retaking
                // a side of a complete set shows it again.
                ensureSendButtonVisibility();

                if (sendPhotoButton.getVisibility() == View.VISIBLE)
                    PopupNotificator
                            .instance()
                            .toast(this, "Фотографии готовы к отправке", Toast.LENGTH_SHORT);


            });

        });

        rePhotoButton.setOnClickListener( v -> {
            // The checks run in a different order than in the capture handler, which makes no
            // difference since only one label is visible. The side's switch call then brings back
            // the live preview and the take button.
            if (isCarFrontMode()){
                carFrontImage = null;
                switchCarFront();
            } else if (isCarPassengerSideMode()){
                carPassengerSideImage = null;
                switchPassengerSide();
            } else if (isCarBackMode()){
                carBackImage = null;
                switchCarBack();
            } else if (isCarDriverSideMode()) {
                carDriverSideImage = null;
                switchCarDriverSide();
            }
            ensureSendButtonVisibility();
        });

        sendPhotoButton.setOnClickListener( v -> {
            Utils.newYesNoDialog(this,"Отправка фото", "Отправить фото?", "Отправить", "Отмена",
                    view -> {
                        // The images are passed in the order front, back, driver side, passenger
                        // side, which is not the order of the field declarations.
                        commander().sendDriverPhotos(
                                carFrontImage,
                                carBackImage,
                                carDriverSideImage,
                                carPassengerSideImage,
                                "Пожалуйста, подождите...",
                                ACTIVITY_COMMAND_LISTENER);
                    }).show();
        });


        // Start on the front side; this also sets the label visibility the side checks rely on.
        // The send button starts hidden because no image exists yet.
        switchCarFront();
        ensureSendButtonVisibility();

    }


    @Override
    protected void commandSuccess(Response response) {
        super.commandSuccess(response);
        finish();
    }


    /**
     * The side checks read label visibility, so they give a real answer only after a switch method
     * has run.
     */
    private boolean isCarFrontMode(){
        return carFrontText.getVisibility() == View.VISIBLE;
    }
    private boolean isCarBackMode(){
        return carBackText.getVisibility() == View.VISIBLE;
    }
    private boolean isCarDriverSideMode(){
        return carDriverSideText.getVisibility() == View.VISIBLE;
    }
    private boolean isCarPassengerSideMode(){
        return carPassengerSideText.getVisibility() == View.VISIBLE;
    }

    /**
     * A null or empty image returns the camera to live preview; otherwise the stored photo is
     * shown.
     */
    private void tryShowImage(byte[] data){
        if (data == null || data.length == 0) cameraManager.returnToPreview();
        else cameraManager.showPhoto(data);
    }

    /**
     * Each switch method follows one pattern. The chosen side's label is shown and the rest
     * hidden, and its button is tinted green if photographed or red if not. The other sides get a
     * done-green or a yellow tint, and take or retake is shown depending on whether the chosen
     * side has an image.
     */
    private void switchCarFront() {
        carFrontText.setVisibility(View.VISIBLE);
        carDriverSideText.setVisibility(View.GONE);
        carBackText.setVisibility(View.GONE);
        carPassengerSideText.setVisibility(View.GONE);

        // Example: on front with only the back image taken, front is red, back is done-green, and
        // driver and passenger sides are yellow.
        carFrontButton.setBackgroundTintList(ColorStateList.valueOf(carFrontImage != null ? getResources().getColor(R.color.t42_primary_green) : getResources().getColor(R.color.t42_primary_red)));
        carDriverSideButton.setBackgroundTintList(ColorStateList.valueOf(carDriverSideImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));
        carBackButton.setBackgroundTintList(ColorStateList.valueOf(carBackImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));
        carPassengerSideButton.setBackgroundTintList(ColorStateList.valueOf(carPassengerSideImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));

        // Exactly one of take and retake is visible for the current side.
        takePhotoButton.setVisibility(carFrontImage != null ? View.GONE : View.VISIBLE);
        rePhotoButton.setVisibility(carFrontImage != null ? View.VISIBLE : View.GONE);

        tryShowImage(carFrontImage);

    }

    /**
     * Same pattern as switchCarFront, with the back side current.
     */
    private void switchCarBack() {
        carFrontText.setVisibility(View.GONE);
        carDriverSideText.setVisibility(View.GONE);
        carBackText.setVisibility(View.VISIBLE);
        carPassengerSideText.setVisibility(View.GONE);

        carFrontButton.setBackgroundTintList(ColorStateList.valueOf(carFrontImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));
        carDriverSideButton.setBackgroundTintList(ColorStateList.valueOf(carDriverSideImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));
        carBackButton.setBackgroundTintList(ColorStateList.valueOf(carBackImage != null ? getResources().getColor(R.color.t42_primary_green) : getResources().getColor(R.color.t42_primary_red)));
        carPassengerSideButton.setBackgroundTintList(ColorStateList.valueOf(carPassengerSideImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));

        takePhotoButton.setVisibility(carBackImage != null ? View.GONE : View.VISIBLE);
        rePhotoButton.setVisibility(carBackImage != null ? View.VISIBLE : View.GONE);

        tryShowImage(carBackImage);

    }

    /**
     * Same pattern, with the driver side current.
     */
    private void switchCarDriverSide() {
        carFrontText.setVisibility(View.GONE);
        carDriverSideText.setVisibility(View.VISIBLE);
        carBackText.setVisibility(View.GONE);
        carPassengerSideText.setVisibility(View.GONE);

        carFrontButton.setBackgroundTintList(ColorStateList.valueOf(carFrontImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));
        carDriverSideButton.setBackgroundTintList(ColorStateList.valueOf(carDriverSideImage != null ? getResources().getColor(R.color.t42_primary_green) : getResources().getColor(R.color.t42_primary_red)));
        carBackButton.setBackgroundTintList(ColorStateList.valueOf(carBackImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));
        carPassengerSideButton.setBackgroundTintList(ColorStateList.valueOf(carPassengerSideImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));

        takePhotoButton.setVisibility(carDriverSideImage != null ? View.GONE : View.VISIBLE);
        rePhotoButton.setVisibility(carDriverSideImage != null ? View.VISIBLE : View.GONE);

        tryShowImage(carDriverSideImage);
    }

    /**
     * Same pattern, with the passenger side current.
     */
    private void switchPassengerSide() {
        carFrontText.setVisibility(View.GONE);
        carDriverSideText.setVisibility(View.GONE);
        carBackText.setVisibility(View.GONE);
        carPassengerSideText.setVisibility(View.VISIBLE);

        carFrontButton.setBackgroundTintList(ColorStateList.valueOf(carFrontImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));
        carDriverSideButton.setBackgroundTintList(ColorStateList.valueOf(carDriverSideImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));
        carBackButton.setBackgroundTintList(ColorStateList.valueOf(carBackImage != null ? getResources().getColor(R.color.t42_primary_green_done) : getResources().getColor(R.color.t42_primary_yellow)));
        carPassengerSideButton.setBackgroundTintList(ColorStateList.valueOf(carPassengerSideImage != null ? getResources().getColor(R.color.t42_primary_green) : getResources().getColor(R.color.t42_primary_red)));

        takePhotoButton.setVisibility(carPassengerSideImage != null ? View.GONE : View.VISIBLE);
        rePhotoButton.setVisibility(carPassengerSideImage != null ? View.VISIBLE : View.GONE);

        tryShowImage(carPassengerSideImage);
    }

    /**
     * Cycles forward: front, driver side, back, passenger side, then front again.
     */
    private void goNext(){
        if (isCarFrontMode()){
            switchCarDriverSide();
        } else if (isCarDriverSideMode()){
            switchCarBack();
        } else if (isCarBackMode()){
            switchPassengerSide();
        } else if (isCarPassengerSideMode()){
            switchCarFront();
        }
    }

    /**
     * Reverse of goNext; from front it wraps round to passenger side.
     */
    private void goPrev(){
        if (isCarFrontMode()){
            switchPassengerSide();
        } else if (isCarDriverSideMode()){
            switchCarFront();
        } else if (isCarBackMode()){
            switchCarDriverSide();
        } else if (isCarPassengerSideMode()){
            switchCarBack();
        }
    }

    /**
     * Send shows only when all four images are non-null; with three taken it stays hidden.
     */
    private void ensureSendButtonVisibility(){
        final boolean ready = carFrontImage != null
                && carDriverSideImage != null
                && carBackImage != null
                && carPassengerSideImage != null;
        sendPhotoButton.setVisibility(ready ? View.VISIBLE : View.GONE);

    }


}
