/*
 * Collects the call name and password, saves them into settings and asks the server for driver
 * state and classifiers. Login starts from the button or from the keyboard's Done action on the
 * password field; both run tryLogin. tryLogin validates the fields, writes new Settings and sends
 * the request through ACTIVITY_COMMAND_LISTENER. On success, commandSuccess stores the
 * classifiers; only if the resulting state allows work does it resume background polling and
 * replace the task with MainActivity. Back exits the application, and a restore link sends a
 * password-restore request for the typed call name.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.commands.GetStateAndClassifiersResponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.mobile.driver.util.ServiceAgreement;

public class LoginActivity extends CommonActivity {

    private TextView login;
    private TextView password;
    private TextView restorePassword;
    private TextView agreeText;
    private Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                doExitApplication(true);
            }
        };

        // If the activity is already finishing at this point, layout and listeners are skipped
        // entirely.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.ma_login);

        login = findViewById(R.id.login_edit);
        password = findViewById(R.id.password_edit);
        restorePassword = findViewById(R.id.restore_password_text);
        agreeText = findViewById(R.id.agree_text);
        // The agreement text is HTML, and LinkMovementMethod makes its links tappable. Without an
        // agreement the view takes no space.
        if (ServiceAgreement.hasAgreement()) {
            agreeText.setVisibility(View.VISIBLE);
            agreeText.setText(Html.fromHtml(ServiceAgreement.getAgreement().getText()));
            agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            agreeText.setVisibility(View.GONE);
        }
        restorePassword.setPaintFlags(restorePassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        restorePassword.setOnClickListener(view -> {
            CharSequence loginData = login.getText();
            // Restoring needs a call name. Empty input stops with a toast before any dialog is
            // shown.
            if (loginData == null || loginData.length() == 0) {
                PopupNotificator.instance().toast(this, "Укажите позывной", Toast.LENGTH_SHORT);
                return;
            }

            Utils.newYesNoDialog(this, "Восстановление пароля", String.format("Отправить запрос на восстановление пароля для позывного %s?", loginData),
                    "Да", "Нет",
                    view1 -> {
                        // The reply goes to ACTIVITY_COMMAND_LISTENER, as login does, but
                        // commandSuccess here acts only on the state-and-classifiers response.
                        commander().requestPasswordRestore(loginData.toString(), "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
                    }).show();
        });

        loginButton = findViewById(R.id.login_button);

        // Both fields cap input at 10 characters. The filter also applies to the saved value set
        // just below.
        login.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        login.setText(settings().getCallName());
        login.setOnEditorActionListener((textView, i, keyEvent) -> {
            CharSequence name = login.getText();
            // Next moves focus to the password only when a call name is present. Otherwise false
            // is returned and the default editor action runs.
            if (name != null && name.length() != 0 && i == EditorInfo.IME_ACTION_NEXT) {
                password.requestFocus();
                return true;
            }
            return false;
        });

        password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        password.setText(settings().getPassword());
        password.setOnEditorActionListener((textView, i, keyEvent) -> {
            CharSequence name = login.getText();
            // Done triggers login as long as the call name field is filled; an empty password is
            // caught later in tryLogin. Posting runs the login after the editor event has been
            // handled.
            if (name != null && name.length() != 0 && i == EditorInfo.IME_ACTION_DONE) {
                handler().post(this::tryLogin);
                return true;
            }
            return false;
        });

        loginButton.setOnClickListener(view -> tryLogin());

    }

    /**
     * Validation runs before anything is saved, so an empty field leaves settings untouched.
     */
    private void tryLogin() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

        CharSequence loginStr = login.getText();
        if (loginStr == null || loginStr.toString().isEmpty()) {
            PopupNotificator.instance().toast(this, "Укажите позывной!", Toast.LENGTH_SHORT);
            return;
        }

        CharSequence passwordStr = password.getText();
        if (passwordStr == null || passwordStr.toString().isEmpty()) {
            PopupNotificator.instance().toast(this, "Укажите пароль!", Toast.LENGTH_SHORT);
            return;
        }

        // The credentials are written to settings before the request is sent.
        applyNewLoginAndPassword(login.getText().toString(), password.getText().toString());

        commander().getStateAndClassifiers(settings().getPushId(),
                "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
    }

    @Override
    protected void commandSuccess(Response response) {
        // Base handling runs first. Only the state-and-classifiers response is then acted on here.
        super.commandSuccess(response);

        if (response instanceof GetStateAndClassifiersResponse) {
            application().applyClassifiersResponse((GetStateAndClassifiersResponse) response);
            DriverState state = state();
            // If the state is missing or does not allow work, the driver stays on this screen.
            if (state != null && state.canWork()) {
                application().resumeBackgroundStateRetriever();

                Intent intent = new Intent(this, MainActivity.class);
                // These flags start MainActivity in a fresh task and clear the old one, so back
                // from the main screen does not return to login.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Rebuilds Settings with only the call name and password replaced. Every other value is copied
     * from the current settings in the constructor's positional order, so any change to that
     * constructor must be mirrored here.
     */
    private void applyNewLoginAndPassword(String login, String password) {
        Settings s = new Settings(
                login,
                password,
                settings().getSoundVolume(),
                settings().isVibrationEnabled(),
                settings().isScreenAlwaysOn(),
                settings().isAutoDetectPlace(),
                settings().getAutoAcceptDistance(),
                settings().getIntercityDistance(),
                settings().isGreetingEnabled(),
                settings().getVersion(),
                settings().getPushId());
        application().getSettingsManager().writeSettings(s);
    }

    @Override
    protected void processState(DriverState state) {
    }
}
