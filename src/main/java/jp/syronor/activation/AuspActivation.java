/*
 * Checks a license and subscription through ALMLClient before letting the app continue. onCreate
 * first consults a one-minute success record in SharedPreferences. Only when that record is
 * missing or stale does it bind the client, clear its cache and request authorization. The result
 * arrives in mAlmlCallback, which can record success with saveKDDIPref and hand off via returnTo,
 * show a toast and finish, open an intent, or show a dialog whose OK button ends the process.
 * onDestroy unbinds any client that onCreate created.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.kddi.market.alml.lib.ALMLClient;

import java.util.Map;

/**
 * au one marketアクティベーション実行activity
 */
public class AuspActivation extends Activity {
    //認証時のシード値
    private static final String SEED = "SYRONOR";
    // 認証有効期間
    private static final int CACHE_TIME = 2592000;
    //サーバーBindエラー処理定数
    private static final int NOT_BIND = 123;
    //再起動要求ダイアログ定数
    private static final int PLEASE_RESTART = 125;

    /**
     * Created only when the stored success record is not valid; otherwise it stays null, which
     * onDestroy checks before unbinding.
     */
    private ALMLClient mAlmlClient;
    /**
     * Assigned at the very start of onCreate, before authorizeLicense registers the callback, so
     * Runnables posted from the callback always find a Handler bound to the thread that ran
     * onCreate.
     */
    private Handler handler;
    private static final String TAG = "AuspActivation";

    /**
     * When checkKDDIPref returns true, nothing else happens here: there is no bind, no callback
     * and no returnTo call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        handler = new Handler();

        /*
         * 認証結果が有効な場合は都度認証はスキップする
         * 認証結果の有効期限は SharedPreferences に保存
         */
        if (!checkKDDIPref(getApplicationContext())) {
            // aLML認証インスタンスの作成
            mAlmlClient = new ALMLClient();

            // サーバーに接続
            int errorNo = mAlmlClient.bind(this);
            // 0 means bound. -1 and -2 differ only in the log message; every nonzero code, those
            // two included, shows the same NOT_BIND dialog, whose OK exits the process.
            if (errorNo == 0) {
                Log.v(TAG, "bind成功、コード＝" + errorNo);
                //キャッシュをクリアします。
                mAlmlClient.clearCache(this);

                // The cache is cleared first, so this call always goes to the market rather than
                // reusing an earlier answer. The literal "SYRONOR" has the same value as SEED, and
                // CACHE_TIME is 30 days in seconds (30 × 86400 = 2,592,000).
                Toast.makeText(this, "認証を行います", Toast.LENGTH_LONG).show();

                //ライセンス認証を行います。
                //第1引数はアプリのパッケージ名、第2引数は認証結果のコールバック、
                //第3引数は認証キャッシュ有効期限（秒）、第4引数はシード値
                mAlmlClient.authorizeLicense(getPackageName(), mAlmlCallback, CACHE_TIME, "SYRONOR");
            } else if (-1 == errorNo) {
                Log.e(TAG, "マーケットアプリがインストールされていません　bind失敗、コード＝" + errorNo);
                showDialog(NOT_BIND);
            } else if (-2 == errorNo) {
                Log.e(TAG, "パーミッションが設定されていません　bind失敗、コード＝" + errorNo);
                showDialog(NOT_BIND);
            } else {
                Log.e(TAG, "bind失敗、コード＝" + errorNo);
                showDialog(NOT_BIND);
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * ライセンス認証結果
     */
    private final ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback() {
        @Override
        public void onAuthorizeLicenseResult(int result, String licenseKey, String signature,
                                             Map<String, Object> info) {

            // UI work below is wrapped in handler.post so it runs on the Handler's thread.
            // finish() and returnTo() are called directly on the thread that delivers this result.
            Log.d("AuspActivation", "ライセンス認証結果　コード＝" + result);
                /*
                 * エラーハンドリング
                 */
            try {
                /*
                 * 認証結果の判定
                 * ライセンス認証結果の処理はUIスレッドで実行されるようにします。
                 */
                if(0 != result) {
                    // キャッシュを破棄
                    mAlmlClient.clearCache(AuspActivation.this);
                }

                // Dialog outcomes (-99, -98, -7, -3, -2, -1, and 1 for success without membership)
                // end the process from the OK button. Toast outcomes (-40, -9, -8, -6, -4 and any
                // unlisted code) post a message and then finish at once. -93 opens an intent
                // supplied by the client, and -5 posts both a toast and a dialog.
                switch (result) {
                    // 不明なエラー
                    case -99:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                showDialog(-99);
                            }
                        });
                        break;
                    /*
                     * マーケットアプリに接続できませんでした
                     */
                    case -98:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                showDialog(-98);
                            }
                        });
                        break;
                    /*
                     * au IDの設定が無効です
                     */
                    case -93:
                        handler.post(new Runnable() {
                            public void run() {
                                // アラートダイアログの生成
                                // OKで結果情報のintentを起動する
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AuspActivation.this);
                                dialogBuilder.setTitle("認証失敗");
                                dialogBuilder.setCancelable(false);
                                dialogBuilder.setMessage("au IDの設定が無効になっています。続けるにはau IDを有効にして下さい");
                                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The intent is read from the info map under the key
                                        // "intent"; OK starts it and then finishes this activity.
                                        Intent i = (Intent) info.get("intent");
                                        startActivity(i);
                                        finish();
                                    }
                                });
                                dialogBuilder.show();
                            }
                        });

                        break;

                    /*
                     * idもしくはパスワードの設定が未完了です
                     */
                    case -40:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                Toast.makeText(AuspActivation.this, "au IDとパスワードの設定を行って下さい", Toast.LENGTH_LONG).show();
                            }
                        });
                        // finish() is called right away rather than inside the posted Runnable, so
                        // finishing does not wait for the toast to appear.
                        finish();
                        break;

                    /*
                     * idもしくはpassが間違えてるよ
                     */
                    case -9:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                Toast.makeText(AuspActivation.this, "au IDとパスワードを確認してください", Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                        break;

                    /*
                     * 不明な入力値エラーが発生しました
                     */
                    case -8:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                Toast.makeText(AuspActivation.this, "アプリで不明な入力値エラーが発生しました", Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                        break;

                    /*
                     * 認証に失敗した回数が多すぎます
                     * ダイアログからアプリ終了
                     */
                    case -7:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                showDialog(-7);
                            }
                        });
                        break;

                    /*
                     * au Marketアプリのアップデートが必要です
                     */
                    case -6:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                Toast.makeText(AuspActivation.this, "au Marketアプリのアップデートが必要です", Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                        break;

                    /*
                     * 現在au Marketアプリがアップデート中です
                     */
                    case -5:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                Toast.makeText(AuspActivation.this, "au Marketアプリが現在アップデート中です", Toast.LENGTH_LONG).show();
                                showDialog(-5);
                            }
                        });
                        break;

                    /*
                     * 認証に失敗しました。au IDとパスワードを確認してください
                     * ここも終了
                     */
                    case -4:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                Toast.makeText(AuspActivation.this, "認証に失敗しました。au IDとパスワードを確認してください", Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                        break;

                    /*
                     * KDDIのサーバーがメンテナンス中です。
                     */
                    case -3:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                showDialog(-3);
                            }
                        });
                        break;

                    /*
                     * KDDIのサーバーと通信できませんでした。
                     */
                    case -2:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                showDialog(-2);
                            }
                        });
                        break;

                    /*
                     * 通信に失敗しました
                     */
                    case -1:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                showDialog(-1);
                            }
                        });
                        break;

                    /*
                     * 成功
                     */
                    case 0:
                        // 成功の判定
                        int apassStatus = 0;
                        // When info is null, apassStatus stays 0 and the code shows dialog 1. When
                        // info has no "apassStatus" entry, unboxing the null Integer throws, and
                        // the catch block reports an unexpected exception and finishes.
                        if (info != null) {
                            apassStatus = (Integer) info.get("apassStatus");
                        }

                        // Only a status of exactly 1 counts as membership. The success record is
                        // written before returnTo hands control on, so a relaunch within the next
                        // minute skips binding.
                        if (1 == apassStatus) {
                            /*
                             * 成功し、かつスマートパス加入済みの場合の処理
                             * 都度認証用SPに新しい日時を保存する
                             */
                            saveKDDIPref(getApplicationContext());
                            Log.d("AuspActivation", "スマートパス加入済み");
                            //アクティベーションが完了しているので復帰
                            returnTo();
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    showDialog(1);
                                }
                            });
                        }
                        break;

                    default:
                        handler.post(new Runnable() {
                            public void run() {
                                // 表示
                                Toast.makeText(AuspActivation.this, "認証で不明なエラーが発生しました", Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                        break;
                }

            } catch (Exception e) {
                // Only exceptions raised while choosing and posting the outcome land here. The
                // posted Runnables run later on the Handler's thread, so exceptions inside them
                // are not caught by this block.
                e.printStackTrace();
                //想定外例外は未完了扱い
                handler.post(new Runnable() {
                    public void run() {
                        // 表示
                        Toast.makeText(AuspActivation.this, "認証で不明な例外が発生しました", Toast.LENGTH_LONG).show();
                    }
                });
                finish();
            }
        }
    };


    /**
     * OnDestroy
     */
    @Override
    protected void onDestroy() {
        // The client is non-null whenever onCreate attempted a bind, whether the bind succeeded or
        // not.
        if (mAlmlClient != null) {
            //bind解除
            mAlmlClient.unbind();
        }

        super.onDestroy();
    }

    /**
     * 復帰
     */
    private void returnTo() {
        //成功を通知して復帰
        SyronorContainer.syronorCallback.onSuccessDialog(this);
    }

    /**
     * 認証の都度保存用
     */
    public static void saveKDDIPref(Context cont) {
        // データ保存
        SharedPreferences pref = cont.getSharedPreferences("KDDI_AUTH", MODE_PRIVATE);
        // The expiry is stored as an absolute time in milliseconds. For example, saving at T =
        // 1,000,000 ms stores 1,060,000, which checkKDDIPref accepts only during the following
        // 60,000 ms.
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("KDDI_AUTH_OK", true);
        //有効期限は1分
        edit.putLong("KDDI_AUTH_EXPIRED", (System.currentTimeMillis() + 1000 * 60));
        // commit writes synchronously, so a check made immediately afterwards sees the new values.
        edit.commit();
    }

    /**
     * 認証有効チェック
     */
    public static boolean checkKDDIPref(Context cont) {
        // A missing preferences file or key reads as false and 0, so a first run is never treated
        // as valid.
        boolean flag = false;

        // データ読み込み
        SharedPreferences pref = cont.getSharedPreferences("KDDI_AUTH", MODE_PRIVATE);
        //まず判定フラグ
        boolean alreadyAuth = pref.getBoolean("KDDI_AUTH_OK", false);
        //有効期限
        long authExpired = pref.getLong("KDDI_AUTH_EXPIRED", 0);
        //フラグがたってなかったら無効
        if (alreadyAuth) {
            //有効期限までの残り時間
            Log.d(TAG, "認証タイムアウトまで" + (authExpired - System.currentTimeMillis()));
            //期限内かつ保存から1分以内なら有効
            if (System.currentTimeMillis() < authExpired && System.currentTimeMillis() > (authExpired - 1000 * 60)) {
                // Traced with a stored expiry of 1,060,000: now = 1,030,000 passes both bounds;
                // now = 1,061,000 fails the first bound; now = 995,000, earlier than the save time
                // of 1,000,000, fails the second, so a clock set backward also invalidates the
                // record.
                flag = true;
            }
        }
        return flag;
    }

    /**
     * アラート表示
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        //メッセージ
        String message = "";

        // The Activity's managed-dialog mechanism calls this only the first time an id is shown
        // and reuses that dialog for later showDialog calls with the same id. An id with no case
        // here still gets a dialog, with an empty message.
        switch (id) {
            // 不明なエラー
            case -99:
                message = "不明なエラーが発生しました、端末の再起動などを試してください。";
                break;

            // マーケットアプリに接続できませんでした
            case -98:
                message = "au Marketアプリに接続できませんでした。もう一度お試し下さい。";
                break;

            // idもしくはパスワードが間違ってるよ
            case -9:
                message = "認証に失敗しました。au IDとパスワードを確認してください。";
                break;

            // 不明なエラー
            case -8:
                message = "不明なエラーが発生しました、しばらくお待ちください。";
                break;

            // 認証に失敗した回数が多すぎます
            case -7:
                message = "認証に失敗した回数が多すぎます、しばらくお待ちください。";
                break;

            // 現在au Marketアプリがアップデート中です
            case -5:
                message = "現在au Marketアプリがアップデート中です。しばらくお待ちください。";
                break;

            // 認証に失敗しました。au IDとパスワードを確認してください
            case -4:
                message = "認証に失敗しました。au IDとパスワードを確認してください。";
                break;

            // KDDIのサーバーがメンテナンス中です。
            case -3:
                message = "KDDIのサーバーがメンテナンス中です。しばらくお待ちください。";
                break;

            // KDDIのサーバーと通信できませんでした。
            case -2:
                message = "KDDIのサーバーと通信できませんでした。しばらくお待ちください。";
                break;

            // 通信に失敗しました。通信環境を確認してお試しください。
            case -1:
                message = "通信に失敗しました。通信環境を確認してお試しください。";
                break;

            // au スマートパスの入会状態が確認できませんでした。
            case 1:
                message = "au スマートパスの入会状態が確認できませんでした。";
                break;

            // サービスをbindできませんでした。
            case NOT_BIND:
                message = "サービスをbindできませんでした。au Marketアプリを確認してもう一度お試しください。";
                break;

            // au IDが確認できませんでした。
            case PLEASE_RESTART:
                message = "au IDが確認できませんでした。ボタンを押してアプリを終了し、アプリを再起動してください。";
                break;

        }

        // アラートダイアログの生成
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("認証失敗");
        // Because the dialog cannot be cancelled, back cannot dismiss it and OK is the only way
        // out.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(message);

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // System.exit ends the whole process, not just this activity, so every dialog
                // built here terminates the app when OK is pressed.
                System.exit(0);
            }
        });

        // ダイアログの作成
        AlertDialog dialog = dialogBuilder.create();
        return dialog;
    }
}
