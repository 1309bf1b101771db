/*
 * Runs the T-store licence check synchronously in onCreate and reports the result. On OK it sets
 * the container's mTstoreCheck and calls onSuccessDialog. Otherwise it queues a
 * TSTORE_NOT_LICENSED error with the raw result and shows a quit-only dialog whose text depends on
 * that result.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.tstore.license.LicenseCheck;

/**
 * T-store activation activity (Market.Tstore).
 */
public class TstoreActivation extends Activity {
    private static final String TAG = "TstoreActivation";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check returns its result directly inside onCreate, so nothing further happens until it
        // finishes.
        int result = new LicenseCheck(this).check(getPackageName());
        Log.d(TAG, "T-store result=" + result);
        if (result == LicenseCheck.OK) {
            // Unlike the other success paths, onSuccess is not called here; only the flag and the
            // dialog callback mark success.
            SyronorContainer.getInstance().mTstoreCheck = true;
            SyronorContainer.syronorCallback.onSuccessDialog(this);
            return;
        }

        SyronorContainer.addError(new ActivationError("TSTORE_NOT_LICENSED", "result=" + result));

        int message;
        switch (result) {
            case LicenseCheck.AUTH_ERROR:
                message = R.string.ka_tstore_auth_error;
                break;
            case LicenseCheck.NO_INTERNET:
                message = R.string.ka_tstore_no_internet_error;
                break;
            case LicenseCheck.NO_TSTORE:
                message = R.string.ka_tstore_no_tstore_error;
                break;
            // Any other result gets the unknown-error text; its number is still in the recorded
            // error info.
            default:
                message = R.string.ka_tstore_unknown_error;
                break;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.ka_failed);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.ka_quit_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SyronorContainer.syronorCallback.onFailedDialog(TstoreActivation.this);
            }
        });
        dialogBuilder.show();
    }
}
