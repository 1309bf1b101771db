// Stand-in for the Yahoo! market licence library (YSecretDeliver): only what the app calls.
// It always refuses: a request ends in NOT_ACTIVATED, never ACTIVATED or SECRET_GETTED.
package jp.co.yahoo.android.ymarket.secretdeliver;

import android.content.Context;

public class YSecretDeliver {

    public enum Status {
        /** Nothing asked yet. */
        NONE,
        /** The app is activated on this device. */
        ACTIVATED,
        /** The app's secret was delivered. */
        SECRET_GETTED,
        /** The market refused: the app is not activated for this user. */
        NOT_ACTIVATED
    }

    private Status status = Status.NONE;

    public YSecretDeliver(Context context) {
    }

    /**
     * Asks the market for this app's licence; the answer is read with getStatus afterwards.
     */
    public void request() {
        status = Status.NOT_ACTIVATED;
    }

    public Status getStatus() {
        return status;
    }
}
