/*
 * Captures one photo with the camera and sends it after confirmation. The buttons pass through
 * three states: only take at start, all hidden while a capture is pending, then retake and send
 * once the callback stores the bytes in imageData. Retake clears the image and goes back to the
 * live preview. A successful send closes the screen.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.Response;

public class TakePhotoActivity extends CameraActivity  {
    private FloatingActionButton takePhotoButton, rePhotoButton, sendPhotoButton;
    /**
     * Bytes of the last captured photo; null before a capture, while one is pending and after
     * retake.
     */
    private byte[] imageData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_photo_activity);

        // The camera views are inherited fields, assigned after setContentView so findViewById can
        // find them in the layout.
        cameraTextureView = findViewById(R.id.textureView);
        photoView = findViewById(R.id.photoView);
        takePhotoButton = findViewById(R.id.takePhotoButton);
        rePhotoButton = findViewById(R.id.rePhotoButton);
        sendPhotoButton = findViewById(R.id.sendPhotoButton);

        takePhotoButton.setOnClickListener( v -> {
            // Hiding every button while the capture runs prevents a second capture, or a send of
            // an old image, from starting.
            takePhotoButton.setVisibility(View.GONE);
            rePhotoButton.setVisibility(View.GONE);
            sendPhotoButton.setVisibility(View.GONE);
            imageData = null;

            cameraManager.takePhoto(data -> {
                PopupNotificator
                        .instance()
                        .toast(this, "Фотография готова к отправке",  Toast.LENGTH_SHORT);
                takePhotoButton.setVisibility(View.GONE);
                rePhotoButton.setVisibility(View.VISIBLE);
                sendPhotoButton.setVisibility(View.VISIBLE);
                imageData = data;
            });

        });

        rePhotoButton.setOnClickListener( v -> {
            imageData = null;
            rePhotoButton.setVisibility(View.GONE);
            sendPhotoButton.setVisibility(View.GONE);
            takePhotoButton.setVisibility(View.VISIBLE);
            cameraManager.returnToPreview();
        });

        sendPhotoButton.setOnClickListener( v -> {
            Utils.newYesNoDialog(this,"Отправка фото", "Отправить фото?", "Отправить", "Отмена",
                view -> {
                    // Nothing is sent when no image is held.
                    if ( imageData == null) return;
                    commander().sendDriverPhoto(imageData,
                            "Пожалуйста, подождите...",
                            ACTIVITY_COMMAND_LISTENER);
                }).show();
        });

        // Initial state: only the take button is visible.
        rePhotoButton.setVisibility(View.GONE);
        sendPhotoButton.setVisibility(View.GONE);
        takePhotoButton.setVisibility(View.VISIBLE);

    }

    @Override
    protected void commandSuccess(Response response) {
        super.commandSuccess(response);
        finish();
    }
}
