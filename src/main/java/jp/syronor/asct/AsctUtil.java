/*
 * Shows a remote web page in a WebView panel over an activity, but only after a background GET
 * gets a status below 400 from the same address. checkAndShowWebview sets showWeb and runs an
 * AsyncTask that shows a progress dialog while it probes. On success it calls showWebview; on
 * failure it clears showWeb, calls onCloseWebview and shows an offline dialog. removeWebview tears
 * the panel down and calls the same hook. The probe runs off the UI thread, so view and dialog
 * changes go through runOnUiThread on the Activity held in a WeakReference.
 */
package jp.syronor.asct;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.syronor.billing.R;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsctUtil {
    private static final String ASCT_URL = "http://www.publisher.example/asct/asct.html";

    private LinearLayout ll;
    private Button closeButton;
    private WebView webView;
    /**
     * Set at the start of checkAndShowWebview and cleared on teardown or a failed probe. It stops
     * a second panel or probe from starting while one is active.
     */
    private boolean showWeb = false;
    private ProgressDialog pd;

    /**
     * Held weakly so this helper does not keep the activity alive; context() returns null once the
     * activity has been collected.
     */
    private WeakReference<Activity> context;

    private AsctUtil() {}

    public AsctUtil(Activity context) {
        this.context = new WeakReference<Activity>(context);
    }

    /**
     * Empty hook that a subclass can override. It is called after removeWebview tears down the
     * panel, and on a failed probe, where it runs on the background thread.
     */
    public void onCloseWebview() {}

    /**
     * Does nothing unless the panel is showing. It hides the views, takes the layout off the screen
     * and destroys the WebView, so a later show adds a fresh layout.
     */
    public void removeWebview() {
        if (showWeb) {
            showWeb = false;
            if (webView != null) {
                webView.setVisibility(View.GONE);
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
            }
            if (closeButton != null) closeButton.setVisibility(View.GONE);
            if( ll!=null ) ll.setVisibility(View.GONE);
            if (ll != null && ll.getParent() != null) ((ViewGroup) ll.getParent()).removeView(ll);
            if (webView != null) webView.destroy();

            onCloseWebview();
        }
    }

    /**
     * With a rootView, the layout is added to that view with no close button. With null, it is
     * laid over the whole activity content and a close button is added on top.
     */
    private void showWebview(final ViewGroup rootView) {
        context().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll = new LinearLayout(context());
                ll.setBackgroundColor(Color.BLACK);
                if (rootView != null) {
                    rootView.addView(ll);
                } else {
                    context().addContentView(ll, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                }
                ll.setOrientation(LinearLayout.VERTICAL);

                if ( rootView == null) {
                    closeButton = new Button(context());
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeWebview();
                        }
                    });
                    closeButton.setText(R.string.kb_close);
                    ll.addView(closeButton,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                // Back closes the panel, and D-pad up or down scrolls one page. The key is still
                // passed to the WebView afterwards.
                webView = new WebView(context()) {
                    @Override
                    public boolean onKeyUp(int keyCode, KeyEvent event) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                removeWebview();
                                break;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                pageUp(false);
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                pageDown(false);
                                break;
                        }
                        return super.onKeyUp(keyCode, event);
                    }
                };
                ll.addView(webView);

                webView.loadUrl(ASCT_URL);
                webView.setFocusable(true);
                webView.requestFocus();
            }
        });
    }

    /**
     * Does nothing while a panel or probe is active, so repeated calls start only one request.
     */
    public void checkAndShowWebview(final ViewGroup rootView) {
        if (!showWeb) {
            showWeb = true;

            AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    showProgress(context().getString(R.string.kb_connecting));
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the UI thread after doInBackground, whatever the outcome, so the
                    // progress dialog is always dismissed.
                    removeProgress();
                    super.onPostExecute(result);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(ASCT_URL);
                    try {
                        // The probe fetches the page once, and the WebView loads it again
                        // afterwards.
                        if (httpclient.execute(httpget).getStatusLine().getStatusCode() >= 400) {
                            onCloseWebview();
                            showWeb = false;
                            showDialog(context().getString(R.string.kb_offline));
                        } else {
                            showWebview(rootView);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        onCloseWebview();
                        showWeb = false;
                        showDialog(context().getString(R.string.kb_offline));
                    } catch (IOException e) {
                        e.printStackTrace();
                        onCloseWebview();
                        showWeb = false;
                        showDialog(context().getString(R.string.kb_offline));
                    } catch (Exception e) {
                        e.printStackTrace();
                        onCloseWebview();
                        showWeb = false;
                        showDialog(context().getString(R.string.kb_offline));
                    } finally {
                        // Releases the probe's connections whether or not the request succeeded.
                        httpclient.getConnectionManager().shutdown();
                    }
                    return null;
                }
            };
            at.execute();
        }
    }

    /**
     * Dismisses any earlier dialog first, so at most one progress dialog shows. The user cannot
     * cancel it.
     */
    public void showProgress(final String message) {
        context().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd != null) pd.dismiss();
                pd = new ProgressDialog(context());
                pd.setMessage(message);
                pd.setCancelable(false);
                pd.show();
            }
        });
    }

    public void removeProgress() {
        context().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( pd!=null ) pd.dismiss();
                pd = null;
            }
        });
    }

    /**
     * Can be called from the background probe; only create and show run on the UI thread.
     */
    public void showDialog(final String message) {
        final AlertDialog.Builder ab = new AlertDialog.Builder(context());
        ab.setMessage(message);
        ab.setTitle("");
        ab.setPositiveButton("OK", null);

        context().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ab.create().show();
            }
        });
    }

    /**
     * True when an active network exists and is connected. It is static and does not depend on any
     * AsctUtil instance.
     */
    public static boolean reachable(Context context) {
        boolean reachable = false;

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = conMgr.getActiveNetworkInfo();
        if (ni != null) {
            reachable = conMgr.getActiveNetworkInfo().isConnected();
        }
        return reachable;
    }

    private Activity context() {
        return context.get();
    }
}
