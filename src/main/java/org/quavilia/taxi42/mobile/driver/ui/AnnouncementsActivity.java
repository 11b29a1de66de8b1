/*
 * Shows the announcements list. onCreate sets up the layout and the list view unless the activity
 * is already finishing. Each start asks the commander for the announcements and shows a wait
 * message. A successful reply of the notifications type fills the list through an adapter that
 * styles each row by whether it has been read.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.quavilia.taxi42.common.Notification;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.commands.NotificationsResponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.util.Formatters;

/**
 * Lists the service's announcements to the driver: date, sender and text, with unread ones
 * marked.
 */
public class AnnouncementsActivity extends StatusableActivity {

    private ListView announcementsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate has already finished the activity, no layout is set and the list
        // view stays null.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.announcements_activity);
        announcementsList = findViewById(R.id.announcements_list);
    }

    /**
     * The list is requested on every start.
     */
    @Override
    protected void onActivityStartedAsync() {
        commander().getAnnouncements("Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
    }

    @Override
    protected void commandSuccess(Response response) {
        // The base class handles the common part of the reply first; only a notifications reply
        // carries a list, so any other reply type leaves the list alone.
        super.commandSuccess(response);
        if (response instanceof NotificationsResponse) {
            setAnnouncements(((NotificationsResponse) response).getNotifications());
        }
    }

    private void setAnnouncements(List<Notification> announcements) {
        // A reply that carries a state instead of the list leaves the list empty.
        announcementsList.setAdapter(null);
        // A null or empty list stops here with no adapter set, so the view shows no rows.
        if (announcements == null || announcements.isEmpty()) {
            return;
        }
        announcementsList.setAdapter(new ArrayAdapter<Notification>(this, R.layout.announcement_item, announcements) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row is inflated only when no recycled view is offered; otherwise the given
                // view is reused, and its texts, mark, typeface and colours are all set again
                // below.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.announcement_item, parent, false);
                }
                TextView dateText = convertView.findViewById(R.id.announcement_date_text);
                TextView fromText = convertView.findViewById(R.id.announcement_from_text);
                TextView messageText = convertView.findViewById(R.id.announcement_text);
                View newMark = convertView.findViewById(R.id.announcement_new_mark);

                Notification item = getItem(position);
                if (item == null) {
                    return convertView;
                }
                // A missing date, sender or text is shown as an empty string, so a reused row
                // never keeps the value of the item it showed before.
                dateText.setText(item.getCreationDate() != null
                        ? Formatters.DATETIME_CLIENT_DD_MM_YYYY_HH_MM.get().format(item.getCreationDate()) : "");
                fromText.setText(item.getFrom() != null ? item.getFrom() : "");
                messageText.setText(item.getMessage() != null ? item.getMessage() : "");

                // A read announcement has a process date. Read ones use the "done" colours, as
                // bought periods do, and unread ones are marked and bold.
                boolean read = item.isProcessed();
                newMark.setVisibility(read ? View.GONE : View.VISIBLE);
                messageText.setTypeface(read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
                dateText.setTextColor(getResources().getColor(read ? R.color.t42_primary_yellow_done : R.color.t42_primary_yellow));
                fromText.setTextColor(getResources().getColor(read ? R.color.t42_primary_yellow_done : R.color.t42_primary_yellow));
                messageText.setTextColor(getResources().getColor(read ? R.color.t42_primary_white_done : R.color.t42_primary_white));
                return convertView;
            }
        });
    }
}
