/*
 * Base activity for screens that show a live camera preview through CameraManager. The protected
 * views are not set here and must be assigned before the camera starts, since they are handed to
 * startCamera. Each start checks the camera permission, requests it if missing, and once granted
 * runs camera initialization behind a progress indicator; each stop closes the manager. A denied
 * permission or a failed setup shows a message box whose dismissal finishes the activity.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.TextureView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import java.io.IOException;

import org.quavilia.taxi42.mobile.driver.PermissionsHelper;

public class CameraActivity extends CommonActivity {

    protected TextureView cameraTextureView;
    protected ImageView photoView;

    protected CameraManager cameraManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One manager per activity instance, reused across start/stop cycles; close releases the
        // camera but keeps the manager usable for the next start.
        cameraManager = new CameraManager();
    }

    /**
     * Request code that links the permission result back to the request made in
     * ensureCameraPermissions.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST = 9002;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Exactly one result is expected because only CAMERA is requested; an empty result array,
        // as Android delivers when the request is interrupted, is ignored here.
        if (requestCode == CAMERA_PERMISSIONS_REQUEST
                && grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initializeCameraManager();
            } else {
                Utils.newMessageBoxDialog(this, "Запрет камеры",
                        "Вы запретили приложению использование камеры. Получение и отправка фотографий станут возможны после снятия запрета.",
                        new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    /**
     * When permission is already held, initialization starts at once; otherwise it continues later
     * in onRequestPermissionsResult.
     */
    protected void ensureCameraPermissions() {
        if (PermissionsHelper.hasCameraPermission(application())) {
            initializeCameraManager();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST);
        }
    }

    @Override
    protected void onActivityStarted() {
        super.onActivityStarted();
        // Runs on every start, so the camera is reopened after each stop released it.
        ensureCameraPermissions();
    }

    @Override
    protected void onActivityStopped() {
        super.onActivityStopped();
        // Releases the camera and cancels an initialization still in progress, so no other app is
        // blocked while this one is in the background.
        cameraManager.close();
    }

    private void initializeCameraManager() {
        // The progress indicator stays until the listener fires; hideProgress is called on both
        // success and failure paths.
        showProgess("Инициализация камеры...");
        cameraManager
                .startCameraInitialization(new CameraManager.CameraInitListener() {

                    @Override
                    public void cameraInitializationFinished(boolean available) {
                        hideProgress();
                        if (available) {
                            try {
                                // Passing the current display rotation lets the manager orient the
                                // preview to match the screen.
                                cameraManager
                                        .startCamera(
                                                cameraTextureView,
                                                photoView,
                                                getWindowManager()
                                                        .getDefaultDisplay()
                                                        .getRotation());
                            } catch (IOException ex) {
                                // An IOException from attaching the preview is treated like an
                                // unavailable camera, so it reaches the same error dialog below.
                                available = false;
                            }
                        }

                        if (!available) {
                            Utils.newMessageBoxDialog(CameraActivity.this,
                                    "Ошибка",
                                    "К сожалению, не удалось настроить камеру на устройстве...",
                                    new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    }).show();
                        }
                    }
                });
    }
}
