/*
 * Runs the Syronor server activation. onCreate checks the ACTIVATION extra, builds a query from
 * the IMEI, IMSI and package name, and fetches it on a worker thread; result then runs on the UI
 * thread through the handler. A good answer stores the flag, the encoded IMEI and IMSI, and the ID
 * in the syronorPref file, which checkPreference, removePreference and getSyronorID later read or
 * clear. Every outcome is reported through SyronorContainer.syronorCallback. Failures are also
 * queued with addError before the mail/quit dialog is shown.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Syronor activation activity (Market.Syronor). Started with the extra ACTIVATION=GO.
 */
public class CActivation extends Activity {
    private static final String ACTIVATION_URL = "http://activation.example/syronor/activation.php";
    private static final String TAG = "CActivation";

    /**
     * Created in onCreate on the UI thread, so runnables posted from the worker thread run result
     * there.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        // A start with no extra also fails this test, since getStringExtra gives null and equals
        // is then false; the screen closes before any request is sent.
        if (!"GO".equals(getIntent().getStringExtra("ACTIVATION"))) {
            finish();
            return;
        }

        // Each value goes through urlEncode, so a missing IMSI becomes an empty imsi= parameter
        // rather than the text null.
        final String url = ACTIVATION_URL
                + "?imei=" + urlEncode(Utility.getIMEI(this))
                + "&imsi=" + urlEncode(Utility.getIMSI(this))
                + "&p_name=" + urlEncode(getPackageName());

        // The request runs off the UI thread; its answer is handled on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                final String res = Utility.getData(url);
                handler.post(new Runnable() {
                    public void run() {
                        result(res);
                    }
                });
            }
        }).start();
    }

    /**
     * Server answer: "OK,<syronorId>", "NG,<reason>", or null/"" when there was no answer.
     */
    private void result(String res) {
        Log.d(TAG, "activation answer=" + res);
        // The ID is everything after the first three characters: for "OK,12345", substring(3)
        // gives "12345"; an answer of "OK," alone stores "".
        if (res != null && res.startsWith("OK,")) {
            SharedPreferences.Editor edit = getSharedPreferences("syronorPref", MODE_PRIVATE).edit();
            edit.putBoolean("SYRONOR_ACTIVATION_IS_OK", true);
            // IMEI and IMSI are written through Utility.encode and read back through
            // Utility.decode in checkPreference, so the two calls must stay paired.
            edit.putString("SYRONOR_IMEI", Utility.encode(Utility.getIMEI(this)));
            edit.putString("SYRONOR_IMSI", Utility.encode(Utility.getIMSI(this)));
            edit.putString("SYRONOR_ID", res.substring(3));
            // commit writes synchronously, so the flag is saved before the success callbacks run.
            edit.commit();

            SyronorContainer.syronorCallback.onSuccess(this);
            SyronorContainer.syronorCallback.onSuccessDialog(this);
        } else if (res != null && res.startsWith("NG")) {
            SyronorContainer.addError(new ActivationError("SYRONOR_NOT_PURCHASED", res));
            SyronorContainer.syronorCallback.onFailed(this);
            showFailedDialog(R.string.ka_not_purchased);
        } else {
            // String.valueOf turns a null answer into the text "null", so the recorded info is
            // never null.
            SyronorContainer.addError(new ActivationError("SYRONOR_SERVER_FAILURE", String.valueOf(res)));
            SyronorContainer.syronorCallback.onFailed(this);
            showFailedDialog(R.string.ka_server_failure);
        }
    }

    /**
     * message is a string resource ID; it is final so the mail button can rebuild the same dialog.
     */
    private void showFailedDialog(final int message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.ka_failed);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.ka_mail_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SyronorContainer.sendMail();
                // Shown again so that quitting stays possible after the mail screen.
                showFailedDialog(message);
            }
        });
        dialogBuilder.setNegativeButton(R.string.ka_quit_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Quit only hands the activity to the callback; this screen does not finish itself
                // here.
                SyronorContainer.syronorCallback.onFailedDialog(CActivation.this);
            }
        });
        dialogBuilder.show();
    }

    /**
     * A null value (no SIM) is sent as empty.
     */
    private static String urlEncode(String s) {
        // Null gives "", so the query never carries the word null.
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 on every platform, so this fallback to the raw text is not
            // expected to run.
            return s;
        }
    }

    /**
     * True when a Syronor activation was saved on this device with the SIM that is in it now.
     */
    public static boolean checkPreference(Context cont) {
        SharedPreferences pref = cont.getSharedPreferences("syronorPref", MODE_PRIVATE);
        // Without the flag, the saved IMEI and IMSI are not read, so a cleared or never-activated
        // device returns false at once.
        if (!pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false)) {
            return false;
        }
        // The IMSI may be null on a device without a SIM, so both are compared null-safely.
        return TextUtils.equals(Utility.decode(pref.getString("SYRONOR_IMEI", null)), Utility.getIMEI(cont))
                && TextUtils.equals(Utility.decode(pref.getString("SYRONOR_IMSI", null)), Utility.getIMSI(cont));
    }

    /**
     * Drops the saved Syronor activation.
     */
    public static void removePreference(Context cont) {
        SharedPreferences.Editor edit = cont.getSharedPreferences("syronorPref", MODE_PRIVATE).edit();
        edit.remove("SYRONOR_ACTIVATION_IS_OK");
        edit.remove("SYRONOR_IMEI");
        edit.remove("SYRONOR_IMSI");
        edit.remove("SYRONOR_ID");
        edit.commit();
    }

    /**
     * The saved Syronor ID, or "" when none is saved.
     */
    public static String getSyronorID(Context cont) {
        // Unlike checkPreference, this does not look at the flag or the SIM; it returns whatever
        // ID the last successful answer stored.
        return cont.getSharedPreferences("syronorPref", MODE_PRIVATE).getString("SYRONOR_ID", "");
    }
}
