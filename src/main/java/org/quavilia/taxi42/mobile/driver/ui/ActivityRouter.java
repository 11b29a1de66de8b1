/*
 * Decides from a DriverState which screen the driver should be on and builds the Intent to switch
 * there. It also checks whether a given activity fits a state. ensureNewActivityIntent wraps the
 * internal decision and adds the state's message as an extra; a null result means the current
 * activity may stay. Cases are tested in a fixed order: login when the driver cannot work, then
 * accepting an order, then being on an order.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Intent;

import org.quavilia.taxi42.mobile.driver.DriverState;

public class ActivityRouter {

    private Intent internalEnsureNewActivityIntent(CommonActivity context,
                                                   DriverState state) {
        // A null or non-working state routes to login unless the current screen is
        // AcceptOrderActivity; with a null state on that screen, control falls through to return
        // null.
        if ((state == null || !state.canWork())
                && !(context instanceof AcceptOrderActivity)) {
            Intent newIntent = new Intent(context, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK wipes the existing back stack, so login becomes the task's
            // only activity and Back cannot return to a work screen.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return newIntent;
        } else if (state != null) {
            if (state.isAcceptingOrder()
                    && !(context instanceof AcceptOrderActivity)) {
                // TakeOrderActivity is accepted as a valid screen while on an order, so it is not
                // redirected to OrderActivity.
                return new Intent(context, AcceptOrderActivity.class);
            } else if (state.isOnOrder() && !(context instanceof OrderActivity)
                    && !(context instanceof TakeOrderActivity)) {
                return new Intent(context, OrderActivity.class);
            }
        }

        return null;
    }

    public Intent ensureNewActivityIntent(CommonActivity context,
                                          DriverState state) {
        Intent intent = internalEnsureNewActivityIntent(context, state);

        // The message is attached only when a switch is needed; a null or whitespace-only message
        // is dropped.
        if (intent != null && state != null && state.getMessage() != null
                && !state.getMessage().trim().isEmpty()) {
            intent.putExtra("org.quavilia.taxi42.driver.message", state.getMessage());
        }

        return intent;
    }

    /**
     * Returns true when either argument is null. The branches run in order, so accepting-order
     * mismatches are caught before on-order or login ones; for example, a LoginActivity with an
     * accepting state returns false at the second branch.
     */
    boolean isActivityCompatibleWithState(CommonActivity activity,
                                          DriverState state) {

        if (activity != null && state != null) {
            if (activity instanceof AcceptOrderActivity
                    && !state.isAcceptingOrder()) {
                return false;
            } else if (state.isAcceptingOrder()
                    && !(activity instanceof AcceptOrderActivity)) {
                return false;
            } else if (activity instanceof OrderActivity
                    && !state.isOnOrder()) {
                return false;
            } else if (state.isOnOrder()
                    && !(activity instanceof OrderActivity)
                    && !(activity instanceof TakeOrderActivity)) {
                return false;
            } else if (!state.canWork() && !(activity instanceof LoginActivity)) {
                return false;
            }
        }

        return true;
    }

}
