/*
 * Runs the driver app's start-up as a chain of steps. Each step either calls the next one directly
 * or hands over to a callback that does: an error dialog, a sound-complete listener, a background
 * wait, activity results, permission results or a Firebase token listener. The chain starts once
 * per instance from onActivityStarted and ends in step 8, which sends a server command whose reply
 * arrives in commandSuccess or commandError. A state reply leads to MainActivity when the driver
 * can work and to LoginActivity otherwise. A failed reply or a refused location permission shows a
 * dialog that closes the app.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.Log42;
import org.quavilia.taxi42.mobile.driver.NotificationsManager;
import org.quavilia.taxi42.mobile.driver.PermissionsHelper;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.commands.GetAgreementResponse;
import org.quavilia.taxi42.mobile.driver.commands.GetStateAndClassifiersResponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;

public class SplashActivity extends CommonActivity {
    /**
     * Request codes tie each system callback back to the step that follows it: the location and
     * background-location codes are read in onRequestPermissionsResult, the other three in
     * onActivityResult.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST = 9001;
    private static final int BACKGROUND_LOCATION_PERMISSIONS_REQUEST = 9003;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int IGNORE_BATTERY_OPTIMIZATIONS_REQUEST = 9002;
    private static final int NOTIFICATION_SETTINGS_REQUEST = 9003;
    /**
     * Assigned only in step 4; showProgess writes into it, so progress text must not be shown
     * before step 4 has run.
     */
    private TextView statusText;

    /**
     * Set on the first onActivityStarted and never cleared, so a later start of the same instance
     * does not rerun the chain.
     */
    private boolean initing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paused before anything else; only the early-finish branch below and the MainActivity
        // route in commandSuccess resume it, while the LoginActivity routes leave it paused.
        application().pauseBackgroundStateRetriever();

        if (!isTaskRoot() && application().initialized()) { // если уже размещен в фоне и ранее уже инициирован
            // The return skips setContentView, so no layout is inflated for an instance that
            // closes at once.
            finish();
            application().resumeBackgroundStateRetriever();
            return;
        }
        // Start-up work is left to onActivityStarted rather than done here.
        setContentView(R.layout.ma_splash);
    }

    /**
     * Entry of the chain; application().init() runs before the version label is filled and before
     * step 1.
     */
    private void startApplicationInitialization() {
        Log.i("TaxiDriver", "Запуск приложения");

        application().init();

        TextView versionText = findViewById(R.id.version_text);
        // Tapping the version label opens LogActivity, which stays reachable while later steps
        // wait on dialogs.
        versionText.setOnClickListener(view -> {
            startActivity(new Intent(SplashActivity.this, LogActivity.class));
        });
        String version = application().getVersion();
        versionText.setText(version);

        initStep1_CheckGoogleApiAvailability();
    }

    private void initStep1_CheckGoogleApiAvailability() {
        // Step 1. check google play service
        Log42.d("[Запуск. Шаг 1] Проверяем наличие google play сервисов");
        // Only these three codes are treated as fixable by installing, enabling or updating Play
        // services; any other non-success code goes straight to step 2 with available false.
        Set<Integer> allowedGooglePlayCodes = new HashSet<>();
        allowedGooglePlayCodes.add(ConnectionResult.SERVICE_DISABLED);
        allowedGooglePlayCodes.add(ConnectionResult.SERVICE_MISSING);
        allowedGooglePlayCodes.add(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(application());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (allowedGooglePlayCodes.contains(resultCode)) {
                Log42.d("[Запуск. Шаг 1] Google play сервисы не установлены. Пробуем показать диалог для установки");
                if (googleApiAvailability.isUserResolvableError(resultCode)) {
                    Log42.d("[Запуск. Шаг 1] Google play сервисы не установлены. Показываем диалог для установки");
                    // Cancelling the dialog continues with available false; when the user acts on
                    // it instead, the outcome comes back through onActivityResult under
                    // PLAY_SERVICES_RESOLUTION_REQUEST.
                    Dialog dialog = googleApiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST,
                            dialogInterface -> initStep2_notifyIfGooglePlayServicesUnavailable(false));
                    if (dialog != null)
                        dialog.show();
                } else { // no way
                    Log42.d("[Запуск. Шаг 1] Google play сервисы не установлены и не будут. Работа без них");
                    initStep2_notifyIfGooglePlayServicesUnavailable(false);
                }
            } else {
                Log42.d(String.format("[Запуск. Шаг 1] Google play сервисы не могут быть установлены на данном устройстве (код: %d). Работа без них", resultCode));
                initStep2_notifyIfGooglePlayServicesUnavailable(false);
            }
        } else {
            Log42.d("[Запуск. Шаг 1] Google play сервисы были установлены ранее. Переход к следующему шагу");
            initStep2_notifyIfGooglePlayServicesUnavailable(true);
        }
    }

    /**
     * available is true only when Play services can be used. false shows a warning toast, but
     * start-up never stops here.
     */
    private void initStep2_notifyIfGooglePlayServicesUnavailable(boolean available) {
        // step 2. check if google play service is available after update or install
        if (!available) {
            Log42.d("[Запуск. Шаг 2] Google play сервисы не доступны. Push-ей не будет");
            PopupNotificator.instance().toast(this, "Без google play services не будет возможности получать PUSH-уведомления и работа с координатами может быть медленной.", Toast.LENGTH_LONG);
        }
        initStep3_playGreeting();
    }

    private void initStep3_playGreeting() {
        // step 3. play greeting
        Log42.d("[Запуск. Шаг 3] Проигрываем приветсвие");
        boolean greetingEnabled = settings().isGreetingEnabled();
        if (greetingEnabled) {
            // The listener clears itself before moving on, so a sound finishing later cannot call
            // step 4 a second time.
            soundNotificator().setSoundCompleteListener(() -> {
                soundNotificator().setSoundCompleteListener(null);
                initStep4_grantIgnoreBatteryOptimizations();
            });
            soundNotificator().playStartupNotification();
        } else {
            // In this branch greetingEnabled is false, so the loop waits 20 × 100 ms, about 2 s,
            // before step 4. An interrupt ends the wait early and still moves on.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... args) {
                    int sleepTime = 0;
                    while (sleepTime < (greetingEnabled ? 50 : 20)) {
                        try {
                            Thread.sleep(100);
                            sleepTime++;
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // onPostExecute runs on the main thread, so step 4 can touch views and start
                    // activities from here.
                    initStep4_grantIgnoreBatteryOptimizations();
                }
            }.execute();
        }
    }

    private void initStep4_grantIgnoreBatteryOptimizations() {
        Log42.d("[Запуск. Шаг 4] Проверяем наличие приложения в списке не экономящих энергию");

        // The status line is looked up and shown in this step, the first that needs it; from here
        // on showProgess can write to it.
        statusText = findViewById(R.id.splash_status_text);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("Пожалуйста, подождите...");

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        String packageName = getPackageName();
        // When the package is already exempt, the system dialog is skipped.
        if(powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Log42.d("[Запуск. Шаг 4] Режим экономии энергии уже отключен. Продолжаем дальше");
            initStep5_obtainLocationPermission();
        } else {
            Log42.d("[Запуск. Шаг 4] Режим экономии энергии не отключен. Показываем диалог для отключения");
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            try {
                // The result is read in onActivityResult, which moves to step 5 whatever the user
                // chose, so the exemption is asked for but not required.
                startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATIONS_REQUEST);
            } catch (Exception e) {
                Log42.e("[Запуск. Шаг 4] Ошибка отображения диалога для отключения экономии энергии", e);
                // Starting the request throws when no activity can handle it; start-up then
                // continues without the exemption.
                initStep5_obtainLocationPermission();
            }
        }
    }

    private void initStep5_obtainLocationPermission() {
        Log42.d("[Запуск. Шаг 5] Запрашиваем состояния о разрешениях на получение местоположения");

        if (PermissionsHelper.hasLocationPermission(application())) {
            Log42.d("[Запуск. Шаг 5] Разрешения на получение местоположения уже выданы");
            initStep5_1_obtainLocationPermission();
        } else {
            Log42.d("[Запуск. Шаг 5] Показываем диалог разрешения на получение местоположения");
            // Both fine and coarse location are asked for; onRequestPermissionsResult needs both
            // granted, in this array order, to continue, and otherwise closes the app.
            ActivityCompat.requestPermissions(this, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSIONS_REQUEST);
            Log42.d("[Запуск. Шаг 5] Запросили диалог на получение местоположения");
        }
    }

    private void initStep5_1_obtainLocationPermission() {
        Log42.d("[Запуск. Шаг 5-1] Запрашиваем состояния о разрешениях на получение местоположения в фоновом режиме");
        if (PermissionsHelper.hasBackgroundLocationPermission(application())) {
            Log42.d("[Запуск. Шаг 5-1] Разрешения на получение местоположения в фоновом режиме уже выданы или не требуется их выдача");
            initStep6_obtainPushRegistrationId();
        } else {
            Log42.d("[Запуск. Шаг 5-1] Показываем диалог разрешения на получение местоположения в фоновом режиме");
            CharSequence label = null;

            // On API 30 and above the system's option label is added to the message only when the
            // rationale check returns true; otherwise the message quotes no option.
            if (Build.VERSION.SDK_INT >= 30) {
                boolean showPermissionDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (showPermissionDialog)
                    label = application().getPackageManager().getBackgroundPermissionOptionLabel();
            }

            // The explanation dialog comes first and the system request is made only from its
            // callback; the answer arrives in onRequestPermissionsResult under
            // BACKGROUND_LOCATION_PERMISSIONS_REQUEST.
            Utils.newMessageBoxDialog(this, "Местоположение",
                    "Для корректной работы таксометра и автоматической раздачи заказов приложению требуется получать данные о местоположении в любом режиме работы устройства, даже если оно свернуто или выключен экран. Пожалуйста, предоставьте это разрешение в настройках местоположения Вашего устройства"
                            + ((label != null) ? " (выберите вариант \"" + label + "\")" : ""),
                            dialog -> {
                    ActivityCompat.requestPermissions(this, new String[] {
                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                            BACKGROUND_LOCATION_PERMISSIONS_REQUEST);
            })
            .show();
        }
    }



    private void initStep6_obtainPushRegistrationId() {
        Log42.d("[Запуск. Шаг 6] При необходимости запрашиваем push id");
        String pushId = settings().getPushId();
        // A stored push id that is neither null nor empty skips the Firebase call.
        if (pushId != null && !pushId.isEmpty()) {
            initStep7_ensureNotificationsChannel(); // all ok, push reg is success
            return;
        }

        try {
            // Success, task failure and a throw while requesting the token all lead to step 7;
            // only a successful token is stored, so without one step 8 sends whatever push id
            // settings already hold.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    // don't load pushId for now
                    initStep7_ensureNotificationsChannel();
                } else {
                    // save in settings
                    applyPushId(task.getResult());
                    // now can ensure result notification channel
                    initStep7_ensureNotificationsChannel();
                }
            });
        } catch (Throwable e) {
            // now can ensure result notification channel
            initStep7_ensureNotificationsChannel();
        }
    }

    /**
     * Settings is rebuilt from the current values with only the push id replaced, then written
     * through the settings manager.
     */
    private void applyPushId(String newPushId) {
        {
            // store in settings
            application().getSettingsManager().writeSettings(new Settings(settings().getCallName(), settings().getPassword(),
                    settings().getSoundVolume(), settings().isVibrationEnabled(),
                    settings().isScreenAlwaysOn(), settings().isAutoDetectPlace(),
                    settings().getAutoAcceptDistance(),
                    settings().getIntercityDistance(),
                    settings().isGreetingEnabled(),
                    settings().getVersion(),
                    newPushId)
            );
        }
    }

    private void initStep7_ensureNotificationsChannel() {
        Log42.d("[Запуск. Шаг 7] Проверка на доступность уведомлений");
        // The channel is ensured first so the blocked check below looks at an existing channel.
        application().getNotificationsManager().ensureChannel(NotificationsManager.NOTIFICATION_CHANNEL_ID);
        // A blocked channel is checked before the app-wide switch, so the dialog can name that
        // channel and the settings screen opens on it.
        if (application().getNotificationsManager().isNotificationChannelBlocked(NotificationsManager.NOTIFICATION_CHANNEL_ID)) {
            // show dialog
            String chDescr = application().getNotificationsManager().getNotificationChannelDescription(NotificationsManager.NOTIFICATION_CHANNEL_ID);
            Log42.d("[Запуск. Шаг 7] Канал уведомлений создан, но именно сам канал заблокирован. Выводим диалог про разрешение уведомлений и перекидываем в настройки уведомлений");
            Utils.newMessageBoxDialog(this,
                    "Уведомления",
                    "Канал для получения push-уведомлений от службы отключен. Пожалуйста, включите канал"
                            + (chDescr != null ? " \"" + chDescr  + "\"" : ""),
                    dialog -> {
                        // Settings open with startActivityForResult, so step 8 resumes from
                        // onActivityResult on return; only when opening throws does step 8 run
                        // from here.
                        try {
                            openNotificationSettings(NotificationsManager.NOTIFICATION_CHANNEL_ID);
                        } catch (Exception e) { // maybe device dont have service for notification settings
                            PopupNotificator.instance().toast(this, "Ошибка открытия настроек уведомлений", Toast.LENGTH_LONG);
                            // но и так продолжаем
                            initStep8_requestStateAndClassifiers();
                        }
                    })
            .show();
        } else
        if (!application().getNotificationsManager().areNotificationsEnabled()) {
            Log42.d("[Запуск. Шаг 7] Канал уведомлений создан, но уведомления запрещены. Выводим диалог про разрешение уведомлений и перекидываем в настройки уведомлений");
            Utils.newMessageBoxDialog(this,
                    "Уведомления",
                    "Получение уведомлений от службы отключено. Пожалуйста, предоставьте возможность получения уведомлений",
                    dialog -> {
                        try {
                            // A null channel opens the app-level notification page instead of a
                            // channel page.
                            openNotificationSettings(null);
                        } catch (Exception e) { // maybe device dont have service for notification settings
                            PopupNotificator.instance().toast(this, "Ошибка открытия настроек уведомлений", Toast.LENGTH_LONG);
                            // но и так продолжаем
                            initStep8_requestStateAndClassifiers();
                        }
                    })
            .show();
        } else {
            // не проверяем статус или настроена ли важность уведомлений. Главное, чтобы были система их отображала
            Log42.d("[Запуск. Шаг 7] Канал существует. Уведомления разрешены. Молча идем дальше");
            initStep8_requestStateAndClassifiers();
        }
    }

    private void initStep8_requestStateAndClassifiers() {
        Log42.d("[Запуск. Шаг 8] Получаем текущее состояние и справочники");
        // With stored login, password and version, state and classifiers are requested along with
        // the push id; otherwise the agreement is requested. commandSuccess handles a
        // GetStateAndClassifiersResponse or a GetAgreementResponse.
        if (settings().hasLogginPasswordAndVersion()) {
            commander().getStateAndClassifiers(settings().getPushId(), "Получение начальных данных...", ACTIVITY_COMMAND_LISTENER);
        } else {
            commander().getAgreement("Получение начальных данных...", ACTIVITY_COMMAND_LISTENER);
        }
    }

    @Override
    void showProgess(String message) {statusText.setText(message);}
    @Override
    void hideProgress() {}

    /**
     * Pushed state is ignored here; the driver state is read only from the step 8 reply in
     * commandSuccess.
     */
    @Override
    protected void processState(DriverState state) {}

    @Override
    protected void onActivityStarted() {
        if (!initing) {
            initing = true;
            startApplicationInitialization();
        }
    }
    @Override
    protected void onActivityResumed() {}
    @Override
    protected void onActivityPaused() {}
    @Override
    protected void onActivityStopped() {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the three codes started with startActivityForResult here are handled; the
        // battery-exemption and notification-settings cases ignore resultCode and just move on.
        switch (requestCode) {
            case PLAY_SERVICES_RESOLUTION_REQUEST:
                // Any result other than RESULT_CANCELED counts as Play services now usable.
                initStep2_notifyIfGooglePlayServicesUnavailable(resultCode != RESULT_CANCELED);
                break;
            case IGNORE_BATTERY_OPTIMIZATIONS_REQUEST: {
                initStep5_obtainLocationPermission();
                break;
            }
            case NOTIFICATION_SETTINGS_REQUEST: {
                initStep8_requestStateAndClassifiers();
                break;
            }
        }
    }

    @Override
    protected void commandError(Response response) {
        // A missing response, or one without an exception, shows nothing and leaves the splash as
        // it is.
        if (response == null || !response.hasException()) return;

        Throwable ex = response.getException();
        // A TimeoutException gets the connection advice; any other exception shows its message, or
        // its simple class name when the message is null or empty, so an IOException with no
        // message shows IOException.
        Utils.newMessageBoxDialog(this,
                "Ошибка запуска!",
                ex instanceof TimeoutException ? "Не удалось получить ответ от сервера. Удостоверьтесь в работе интернет-соединения и попробуйте еще раз запустить приложение."
                        + " Если ошибка будет повторяться, попробуйте перезагрузить устройство."
                        : String.format("В данное время не удалось подключиться к серверу (ошибка: %s). Попробуйте позднее...",
                        ex != null ? ex.getMessage() != null && !ex.getMessage().isEmpty() ? ex.getMessage() : ex.getClass().getSimpleName() : "неизвестная ошибка"),
                dialogInterface -> {
                    // Dismissing the dialog closes the splash and then the application; there is
                    // no retry.
                    finish();
                    doFinishApplication();
                }
        ).show();
    }

    @Override
    protected void commandSuccess(Response response) {
        super.commandSuccess(response);

        if (response instanceof GetStateAndClassifiersResponse) {
            // Classifiers are applied before routing, whichever screen follows.
            application().applyClassifiersResponse((GetStateAndClassifiersResponse) response);
            DriverState driverState = response.getDriverState();
            // A null state is treated like one that cannot work and leads to login.
            if (driverState != null && driverState.canWork()) {
                application().resumeBackgroundStateRetriever();
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK starts the target in a fresh task, so back does not
                // return to the splash or older screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // The background state retriever stays paused on this route.
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
        } else
        if (response instanceof GetAgreementResponse) {
            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
            // The agreement route only clears activities above an existing LoginActivity and keeps
            // the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Both fine and coarse must be granted; the length check also sends a cancelled
            // request to the exit dialog.
            case LOCATION_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // The location provider is reinitialized after the grant, before the chain
                    // moves on to the background check.
                    application().getLocationProvider().reinit(application());
                    initStep5_1_obtainLocationPermission();
                } else {
                    Utils.newMessageBoxDialog(this, "Выход",
                            "Вы не дали разрешения на использование данных о местоположении приложением. Разрешите доступ к местоположению в настройках и перезапустите приложение.",
                            dialog -> {
                                finish();
                                doFinishApplication();
                            })
                            .show();
                }
                break;
            }
            case BACKGROUND_LOCATION_PERMISSIONS_REQUEST: {
                // Only the first entry is checked, since a single permission was requested.
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    application().getLocationProvider().reinit(application());
                    initStep6_obtainPushRegistrationId();
                } else {
                    CharSequence label = null;
                    // The label is added here without the rationale check used in step 5-1.
                    if (Build.VERSION.SDK_INT >= 30) {
                        label = application().getPackageManager().getBackgroundPermissionOptionLabel();
                    }
                    Utils.newMessageBoxDialog(this, "Выход",
                            "Вы не дали разрешения на использование данных о местоположении приложением в фоновом режиме "
                                    + ((label != null) ? " (не выбрали вариант \"" + label + "\")" : "")
                                    + ". Разрешите доступ к местоположению в настройках и перезапустите приложение.",
                            dialog -> {
                                finish();
                                doFinishApplication();
                            })
                            .show();

                }
                break;
            }
        }
    }

    private void openNotificationSettings(String channelId) {
        // The intent targets this package's notification settings; with a channel id extra the
        // screen opens for that channel.
        Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        if (channelId != null) {
            i.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channelId);
        }
        // Started for a result so onActivityResult can continue with step 8 when the user returns;
        // if no activity handles the intent this throws, and step 7 catches it.
        startActivityForResult(i, NOTIFICATION_SETTINGS_REQUEST);
    }
}
