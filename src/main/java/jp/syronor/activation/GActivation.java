/*
 * Checks the app's Google Play licence and caches a positive answer in syronorPref for a week.
 * onCreate starts the LicenseChecker with a StrictPolicy, and the checker answers through
 * mLicenseCheckerCallback, whose branches move their work onto the UI thread through handler.
 * allow stores an encoded flag, expiry, IMEI and IMSI, then calls the success callbacks. dontAllow
 * clears the cache and applicationError keeps it; both go through refused for the error, the
 * failure callback and the buy/quit dialog. checkPreference is the static read side and
 * removePreference the clear side.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

/**
 * Google Play activation activity (Market.Android).
 */
public class GActivation extends Activity {
    // The app's Google Play licensing public key (Base64) goes here.
    private static final String BASE64_PUBLIC_KEY = "";
    // A saved Google Play result stays valid for 7 days.
    private static final long VALID_TIME = 1000L * 60 * 60 * 24 * 7;
    private static final String TAG = "GActivation";

    /**
     * Kept so that onDestroy can call the checker's own onDestroy.
     */
    private LicenseChecker mChecker;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the UI thread: the checker may answer on another thread, and the results
        // are posted through this handler.
        handler = new Handler();

        // StrictPolicy allows only on a licensed answer from the server, which is why allow writes
        // its own week-long record.
        mChecker = new LicenseChecker(this, new StrictPolicy(), BASE64_PUBLIC_KEY);
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    /**
     * Google Play licence result
     */
    private final LicenseCheckerCallback mLicenseCheckerCallback = new LicenseCheckerCallback() {
        @Override
        public void allow(int reason) {
            Log.d(TAG, "licensed, reason=" + reason);
            handler.post(new Runnable() {
                public void run() {
                    Context cont = GActivation.this;
                    SharedPreferences.Editor edit = cont.getSharedPreferences("syronorPref", MODE_PRIVATE).edit();
                    // The flag is stored as the encoded text TRUE rather than as a boolean;
                    // checkPreference decodes it and compares it with "TRUE".
                    edit.putString("GOOGLE_ACTIVATION_IS_OK", Utility.encode("TRUE"));
                    // The expiry is an absolute time: a record saved at t holds until t +
                    // 604,800,000 ms, which is 7 × 24 × 60 × 60 × 1000.
                    edit.putString("GOOGLE_EXPIRES", Utility.encode(String.valueOf(System.currentTimeMillis() + VALID_TIME)));
                    // IMEI and IMSI tie the record to this device and SIM; checkPreference fails
                    // later if either differs.
                    edit.putString("GOOGLE_IMEI", Utility.encode(Utility.getIMEI(cont)));
                    edit.putString("GOOGLE_IMSI", Utility.encode(Utility.getIMSI(cont)));
                    edit.commit();

                    SyronorContainer.syronorCallback.onSuccess(GActivation.this);
                    SyronorContainer.syronorCallback.onSuccessDialog(GActivation.this);
                }
            });
        }

        @Override
        public void dontAllow(int reason) {
            Log.e(TAG, "not licensed, reason=" + reason);
            // Only a definite refusal clears the cache; applicationError below leaves a
            // still-valid record in place.
            removePreference(GActivation.this);
            refused("GOOGLE_NOT_LICENSED", "reason=" + reason);
        }

        @Override
        public void applicationError(int errorCode) {
            Log.e(TAG, "licence check error, code=" + errorCode);
            // The error code goes into the info text, so sendMail reports which error the checker
            // gave.
            refused("GOOGLE_APPLICATION_ERROR", "errorCode=" + errorCode);
        }
    };

    /**
     * Records the error and shows the unlicensed dialog on the UI thread.
     */
    private void refused(final String code, final String info) {
        // Posted because dontAllow and applicationError run on whatever thread the checker uses,
        // and the dialog and callbacks need the UI thread.
        handler.post(new Runnable() {
            public void run() {
                SyronorContainer.addError(new ActivationError(code, info));
                SyronorContainer.syronorCallback.onFailed(GActivation.this);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GActivation.this);
                dialogBuilder.setTitle(R.string.ka_failed);
                dialogBuilder.setCancelable(false);
                dialogBuilder.setMessage(R.string.ka_unlicensed_dialog_body);
                // Buy opens this app's page in the store.
                dialogBuilder.setPositiveButton(R.string.ka_buy_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // getPackageName is called on this activity, so the store page opened is
                        // always this app's own.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(i);
                        // The screen closes after opening the store without calling
                        // onFailedDialog.
                        finish();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.ka_quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SyronorContainer.syronorCallback.onFailedDialog(GActivation.this);
                    }
                });
                dialogBuilder.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // mChecker is set in onCreate, which always runs before onDestroy, so it is not null here.
        mChecker.onDestroy();
        super.onDestroy();
    }

    /**
     * True only when a saved Google Play result is OK, not expired, and was saved on this device
     * with the SIM that is in it now.
     */
    public static boolean checkPreference(Context cont) {
        SharedPreferences pref = cont.getSharedPreferences("syronorPref", MODE_PRIVATE);
        // A missing flag falls back to the encoded "FALSE", so decoding always gets a value and an
        // absent record returns false.
        if (!"TRUE".equals(Utility.decode(pref.getString("GOOGLE_ACTIVATION_IS_OK", Utility.encode("FALSE"))))) {
            return false;
        }
        // A missing expiry defaults to the encoded "0", which the next test treats as long past.
        long expires = Long.parseLong(Utility.decode(pref.getString("GOOGLE_EXPIRES", Utility.encode("0"))));
        // A time equal to expires still counts as valid; only a time strictly later fails.
        if (System.currentTimeMillis() > expires) {
            return false;
        }
        // The IMSI may be null on a device without a SIM, so both are compared null-safely.
        return TextUtils.equals(Utility.decode(pref.getString("GOOGLE_IMEI", null)), Utility.getIMEI(cont))
                && TextUtils.equals(Utility.decode(pref.getString("GOOGLE_IMSI", null)), Utility.getIMSI(cont));
    }

    /**
     * Drops the saved Google Play result.
     */
    public static void removePreference(Context cont) {
        SharedPreferences.Editor edit = cont.getSharedPreferences("syronorPref", MODE_PRIVATE).edit();
        edit.remove("GOOGLE_ACTIVATION_IS_OK");
        edit.remove("GOOGLE_EXPIRES");
        edit.remove("GOOGLE_IMEI");
        edit.remove("GOOGLE_IMSI");
        edit.commit();
    }
}
