/*
 * Starts a Yahoo! market secret-delivery request, stores the deliverer in SyronorContainer, and in
 * the same onCreate maps its status to the success or failure dialog callback.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import jp.co.yahoo.android.ymarket.secretdeliver.YSecretDeliver;

/**
 * Yahoo! market activation activity (Market.Yahoo).
 */
public class YActivation extends Activity {
    private static final String TAG = "YActivation";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in the container, whose isAuthorized reads its status.
        YSecretDeliver deliver = new YSecretDeliver(this);
        SyronorContainer.getInstance().yahooSecretDeliver = deliver;
        deliver.request();

        // The status is read right after request. Only ACTIVATED and SECRET_GETTED count as
        // success, and every other status is recorded by its name.
        YSecretDeliver.Status status = deliver.getStatus();
        Log.d(TAG, "Yahoo status=" + status);
        switch (status) {
            case ACTIVATED:
            case SECRET_GETTED:
                SyronorContainer.syronorCallback.onSuccessDialog(this);
                break;
            default:
                SyronorContainer.addError(new ActivationError("YAHOO_NOT_ACTIVATED", status.toString()));
                SyronorContainer.syronorCallback.onFailedDialog(this);
                break;
        }
    }
}
