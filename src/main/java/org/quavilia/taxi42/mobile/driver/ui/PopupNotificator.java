/*
 * One shared helper that shows messages to the user as snackbars or toasts. A message can be
 * stored with pushMessage and shown later by tryPopMessage, which clears it once shown. Only one
 * pending message is kept, so a new push replaces one not yet shown.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import org.quavilia.taxi42.mobile.driver.R;

public class PopupNotificator {

    /**
     * Created eagerly; the private constructor leaves instance() as the only way to get it.
     */
    private static final PopupNotificator instance = new PopupNotificator(); 
    
    private String message;

    private PopupNotificator() {
        ;
    }
    
    public void message(CommonActivity activity, String message, View.OnClickListener onClickListener) {
        View anchor = activity.getWindow().getDecorView();

        // The indefinite snackbar stays until it is dismissed, for example by its OK action; long
        // text wraps to at most three lines.
        Snackbar snackbar = Snackbar.make(anchor, message, Snackbar.LENGTH_INDEFINITE)
                .setTextMaxLines(3);
        snackbar.setBackgroundTint(anchor.getContext().getColor(R.color.t42_primary_yellow));
        snackbar.setActionTextColor(anchor.getContext().getColor(R.color.t42_primary_white_inverted));
        snackbar.setTextColor(anchor.getContext().getColor(R.color.t42_primary_white_inverted));

        snackbar.setAction("OK", onClickListener);

        snackbar.show();
        
    }

    public void message(CommonActivity activity, String message) {
        // The empty listener still gives the snackbar an OK button that dismisses it.
        message(activity, message, (v) -> { ; });
    }

    public void pushMessage(String message) {
        this.message = message;
    }
    
    public void tryPopMessage(CommonActivity activity) {
        // A null or blank message shows nothing and is left as it is.
        if (message != null && !message.trim().isEmpty()) {
            message(activity, message);
            message = null;
        }
    }
    
    public void toast(Context context, String message, int length) {
        Toast.makeText(context, message, length).show();
    }

    public static PopupNotificator instance() {
        return instance;
    }
    
}
