/*
 * Keeps one process-wide set of static state (the init Context, the Market, an error list, the
 * callback, a UI Handler and the androidCheck flag) and uses it to start the activation screen for
 * the chosen market and to report whether the app counts as licensed. Call getInstance().init(...)
 * on the UI thread first; later init calls return the same instance unchanged until close clears
 * the state. authorize starts CActivation, GActivation, YActivation or TstoreActivation, and
 * isAuthorized reads the result those classes stored, the YSecretDeliver status or mTstoreCheck. A
 * separately installed debug package whose signature passes Utility.checkSignature can make both
 * methods report the app as licensed. Errors passed to addError go to the callback and into the
 * body of the mail built by sendMail.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.yahoo.android.ymarket.secretdeliver.YSecretDeliver;

/**
 * 各マーケットの認証処理をまとめて管理するクラスです。<br>
 * initで初期化後、authorizeメソッドを呼び出して認証を開始します。
 */
public class SyronorContainer {

	/**
	 * <h1>認証時のコールバックを作成するクラスです。</h1>
	 *
	 * 成功時、失敗時、エラー時に必要な処理をこのクラスを継承して定義できます。<br>
	 * 初期化時に渡されたオブジェクトのメソッドが各種の結果に応じて呼び出されます。
	 */
	public class SyronorCallback {
		/**
		 * 認証に成功した際に実行されます。
		 *
		 * @param context 現在動作中のActivity
		 */
		protected void onSuccess(Activity context) {
		}

		/**
		 * Clears showDebugCheck so the next debug-app check shows its toast again. After init, it
		 * starts a new Activity of the same class as returnTo and finishes the current one. init
		 * sets returnTo to its Context, so that class is used unless setReturnTo changed it later.
		 * Without init, it only sends the task to the back.
		 */
		protected void onSuccessDialog(Activity context) {
			showDebugCheck = false;
			if(SyronorContainer.isInitialized()) {
				Intent i = new Intent(context, SyronorContainer.getReturnTo().getClass());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				context.startActivity(i);
				context.finish();
			} else {
				Log.e("SyronorContainer","呼び出し元のクラスに戻れません。Activityスタックが空になっていないか、またinitされているか確認してください。");
				context.moveTaskToBack(true);
			}
		}

		/**
		 * 認証に失敗した際に呼び出されます。
		 *
		 * @param context 現在動作中のActivity
		 */
		protected void onFailed(Activity context) {
		}

		/**
		 * Resets the debug toast flag and moves the whole task to the back without finishing the
		 * current Activity.
		 */
		protected void onFailedDialog(Activity context) {
			showDebugCheck = false;
			context.moveTaskToBack(true);
		}

		/**
		 * 認証時に何かエラーが発生した場合に呼び出されます。
		 *
		 * @param e 発生したActivationError
		 */
		protected void onError(ActivationError e) {
		}

		protected void onErrorDialog(Activity context) {
		}

		protected void onFatal(Exception e) {
		}
	}

	/**
	 * 認証時のマーケットを指定します。<br>
	 * Autoの場合、パッケージ名に"teikoku"が含まれる場合はCActivation、それ以外の場合はGActivationが起動します。
	 */
	public enum Market {
		/**
		 * Both alternates between the CActivation and GActivation screens, driven by androidCheck.
		 * Disabled makes authorize do nothing and isAuthorized return true. Ausp is refused by
		 * authorize but still checked by isAuthorized.
		 */
		Android, Syronor, Auto, Disabled, Both, Yahoo, Ausp, Tstore
	};

	private static SyronorContainer instance = null;

	private static Context target;
	private static Context returnTo;
	private static boolean initialized = false;
	private static Handler handler;
	/**
	 * Null before init and after close, so addError needs an initialized container. getError
	 * guards against null instead.
	 */
	private static ArrayList<ActivationError> errors;
	/**
	 * Becomes true when authorize starts GActivation and false when it starts CActivation.
	 * isAuthorized ignores any stored GActivation result while this is false.
	 */
	private static boolean androidCheck;
	public static SyronorCallback syronorCallback = null;
	public static boolean opened;
	/**
	 * Limits the debug toast to one display. It is set after the first toast and cleared only by
	 * onSuccessDialog, onFailedDialog or close.
	 */
	private static boolean showDebugCheck = false;
	private static final String TAG = "SyronorContainer";

	public static final String KDDI_AUTH_ENABLED = "KDDI_AUTH_ENABLED";
	public static final String OTHER_AUTH_ENABLED = "OTHER_AUTH_ENABLED";
	private static final String SYRONOR_AUTH_ENABLED = "SYRONOR_AUTH_ENABLED";
	private static final String GOOGLE_AUTH_ENABLED = "GOOGLE_AUTH_ENABLED";
	private static final String YAHOO_AUTH_ENABLED = "YAHOO_AUTH_ENABLED";

	/**
	 * isAuthorized treats a null deliver as not authorized for Market.Yahoo.
	 */
	YSecretDeliver yahooSecretDeliver = null;

	/**
	 * Returned unchanged by isAuthorized when the market is Tstore.
	 */
	public boolean mTstoreCheck = false;//Tstore専用認証フラグ

	/* デバッグ用アプリによる認証結果 */
	boolean licensed = false;

	private static Market marketType;

	private SyronorContainer() {
	}

	/**
	 * コールバックを指定して初期化します。UIスレッドから呼び出してください。
	 *
	 * @param c              初期化に使うContext
	 * @param type           認証に使うマーケット
	 * @param akemcoCallback_ 認証後の処理を定義したコールバック
	 * @return SyronorContainerのインスタンス
	 */
	public synchronized SyronorContainer init(Context c, Market type,
			SyronorCallback akemcoCallback_) {
		// The callback is replaced before the initialized check, so this overload swaps the
		// callback even when init has already run.
		syronorCallback = akemcoCallback_;
		return init(c, type);
	}

	public synchronized SyronorContainer init(Context c, Market type) {
		// Once initialized, a new Context or Market is ignored until close runs.
		if (initialized) {
			return getInstance();
		}
		if (!Thread.currentThread()
				.equals(c.getMainLooper().getThread())) {
			throw new RuntimeException(
					"initメソッドはUIThreadからしか呼べません！onCreateなどUIのスレッドから呼ぶようにして、AsyncTaskやOpenGLのスレッドからは呼ばないでください！called from wrong thread exception.");
		}
		target = c;
		returnTo = c;
		initialized = true;
		marketType = type;
		errors = new ArrayList<ActivationError>();
		androidCheck = false;
		opened = false;
		if (syronorCallback == null) {
			syronorCallback = new SyronorCallback();
		}
		// Handler() binds to the looper of the calling thread. Because of the thread check above,
		// this is the UI looper, and checkDebugApp relies on it to show its toast on the UI
		// thread.
		handler = new Handler();
		SyronorContainer k = getInstance();
		return k;
	}

	/**
	 * Creates the instance lazily whether or not init has run, which is why init can be reached
	 * through getInstance().
	 */
	public static synchronized SyronorContainer getInstance() {
		if (instance == null) {
			instance = new SyronorContainer();
		}
		return instance;
	}

	/**
	 * マーケットに応じた認証画面を起動します。
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void authorize() {
		/* デバッグ用アプリで認証済みとされた場合、または認証無効の場合は何もしない */
		if (checkDebugApp()||marketType==Market.Disabled) {
			return;
		}

		// checkDebugApp runs before this check and returns false while target is null. An
		// uninitialized call therefore reaches this exception, unless a Disabled marketType is
		// still set from a previous init.
		if (!initialized) {
			throw new IllegalStateException(
					"Initialize this class with init method.");
		}

		@SuppressWarnings("rawtypes")
		Class tmp;

		String pName = target.getPackageName();
		// The CActivation branch is tested first. Example: with Both and androidCheck false, the
		// second branch starts GActivation and sets androidCheck to true; the next authorize call
		// takes this branch and sets it back to false. With Auto, a package name containing
		// "teikoku" lands here.
		if (marketType == Market.Syronor
				|| (marketType == Market.Auto && pName
				.contains("teikoku"))
				|| (marketType == Market.Both && androidCheck)) {

			// Dropping earlier errors means sendMail reports only errors added since this attempt
			// began. The Yahoo and Tstore branches keep the old list.
			clearError();
			androidCheck = false;

			tmp = CActivation.class;
			Intent it = new Intent(target, tmp);
			it.putExtra("ACTIVATION", "GO");
			it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.startActivity(it);

		} else if (marketType == Market.Android
				|| (marketType == Market.Auto && !pName
				.contains("teikoku"))
				|| (marketType == Market.Both && !androidCheck)) {
			clearError();
			androidCheck = true;

			tmp = GActivation.class;
			Intent it = new Intent(target, tmp);
						it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.startActivity(it);

		} else if (marketType == Market.Yahoo) {

			/*
			 * Yahooアプリの場合
			 */
			tmp = YActivation.class;
			Intent it = new Intent(target, tmp);
			it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.startActivity(it);

		} else if (marketType == Market.Ausp) {
			// Ausp is refused here, although isAuthorized still answers for it from
			// AuspActivation.
			throw new RuntimeException("スマートパス認証はAuspActivationに分離されました。このパッケージでは利用できません。");
		} else if (marketType == Market.Tstore) {

			/*
			 * T-storeの場合
			 */
			tmp = TstoreActivation.class;
			Intent it = new Intent(target, tmp);
						it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.startActivity(it);

		}
	}

	/**
	 * 認証の状態を返します。
	 *
	 * @return 認証に成功していればtrue,していなければfalseを返す
	 */
	public boolean isAuthorized() {
		// Any exception is caught and yields false. For example, a null target before init throws
		// NullPointerException at getPackageName.
		try {
			final String pName = target.getPackageName();

			/* 認証無効、またはデバッグ用アプリで認証済みとされた場合 */
			if (marketType==Market.Disabled||checkDebugApp()) {
				return true;
			}

			if (marketType == Market.Android
					|| (marketType == Market.Auto && !pName
					.contains("teikoku"))) {
				// A stored GActivation result counts only after authorize has started GActivation
				// during this initialization.
				if (androidCheck) {
					return GActivation
							.checkPreference(target);
				} else {
					return false;
				}
			} else if (marketType == Market.Syronor
					|| (marketType == Market.Auto && pName
					.contains("teikoku"))) {
				return CActivation.checkPreference(target);
			} else if (marketType == Market.Both) {
				// Example: androidCheck false, stored GActivation true and CActivation false gives
				// false | false, so the result is false.
				boolean ret = false;
				boolean ret_android = false;
				boolean ret_syronor = false;
				ret_android = GActivation
						.checkPreference(target);
				// With Both, a stored Google result counts only while androidCheck is true, that
				// is, after the Google screen was last started and before the next Syronor attempt.
				ret_android = androidCheck ? ret_android : false;
				ret_syronor = CActivation.checkPreference(target);

				ret = (ret_android | ret_syronor);
				return ret;
			} else if (marketType == Market.Yahoo) {

				if (yahooSecretDeliver == null) {
					return false;
				}

				// Only the ACTIVATED and SECRET_GETTED statuses count as authorized.
				switch (yahooSecretDeliver.getStatus()) {
					case ACTIVATED:
						return true;
					case SECRET_GETTED:
						return true;
					default:
						return false;
				}

			} else if (marketType == Market.Ausp) {
				return AuspActivation
						.checkKDDIPref(target);
			} else if (marketType == Market.Tstore) {
				return mTstoreCheck;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/* デバッグ用アプリの設定を読み、このマーケットの認証を無効にするかを返す */
	private boolean checkDebugApp() {
		// Returns true only when the debug package exists, its context passes
		// Utility.checkSignature, and the flag for the resolved market is false. It updates
		// licensed as a side effect.
		if (target == null) {
			Log.d(TAG, "デバッグアプリのチェック中targetがnullです");
			return false;
		}
		Context c2 = null;
		try {
			c2 = target.createPackageContext(
					"jp.syronor.activation.debug",
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			if (Utility.isDebug(target))
				Log.d(TAG, "デバッグ用アプリがインストールされていません");
			return false;
		}
		// A failed signature check falls through to return false, so the debug flags are never
		// read.
		if (!Utility.checkSignature(c2)) {
			if (Utility.isDebug(target))
				Log.d("SyronorContiner", "デバッグアプリの署名が違います");
		} else {
			if (Utility.isDebug(target))
				Log.d("SyronorContiner", "デバッグアプリの署名は正しいです");
			SharedPreferences check = c2.getSharedPreferences("SyronorDebug",
					Context.MODE_WORLD_READABLE);
			// Every flag defaults to true, so a missing key keeps normal authorization. Example
			// for Both: syronor false and google true gives (false | true) == false, which is
			// false.
			boolean syronor = check.getBoolean(SYRONOR_AUTH_ENABLED, true);
			boolean google = check.getBoolean(GOOGLE_AUTH_ENABLED, true);
			boolean yahoo = check.getBoolean(YAHOO_AUTH_ENABLED, true);
			boolean kddi = check.getBoolean(KDDI_AUTH_ENABLED, true);
			boolean other = check.getBoolean(OTHER_AUTH_ENABLED, true);
			// checkMarket() has already resolved Auto to Android or Syronor. Disabled matches no
			// branch, so licensed keeps its previous value.
			if (checkMarket() == Market.Android) {
				licensed = google == false;
			} else if (checkMarket() == Market.Syronor) {
				licensed = syronor == false;
			} else if (checkMarket() == Market.Both) {
				// With Both, both the Syronor and the Google flags must be false.
				licensed = (syronor | google) == false;
			} else if (checkMarket() == Market.Yahoo) {
				licensed = yahoo == false;
			} else if (checkMarket() == Market.Ausp) {
				licensed = kddi == false;
			} else if (checkMarket() == Market.Tstore) {
				licensed = other == false;
			}
			// The toast reads licensed when the Runnable runs, not when it is posted.
			handler.post(new Runnable() {
				@Override
				public void run() {
					String license = licensed ? "LISENCED" : "normal";
					if (!showDebugCheck) {
						Toast.makeText(target,
								"デバッグ用アプリに接続します("
										+ checkMarket().toString() + ":"
										+ license + ")", Toast.LENGTH_SHORT)
								.show();
					}
					showDebugCheck = true;
				}
			});
			return licensed;
		}
		return false;
	}

	/**
	 * Resolves Auto by package name: one containing "teikoku" becomes Syronor, any other becomes
	 * Android. Every other value maps to itself.
	 */
	private Market checkMarket() {
		final String pName = target.getPackageName();
		if (marketType == Market.Android
				|| (marketType == Market.Auto && !pName
						.contains("teikoku"))) { // GooglePlay
			return Market.Android;
		} else if (marketType == Market.Syronor
				|| (marketType == Market.Auto && pName
						.contains("teikoku"))) {
			return Market.Syronor;
		} else if (marketType == Market.Disabled) {
			return Market.Disabled;
		} else if (marketType == Market.Both) {
			return Market.Both;
		} else if (marketType == Market.Yahoo) {
			return Market.Yahoo;
		} else if (marketType == Market.Ausp) {
			return Market.Ausp;
		} else if (marketType == Market.Tstore) {
			return Market.Tstore;
		} else {
			return Market.Disabled;
		}
	}

	/**
	 * 端末情報とエラー内容を本文に入れたお問い合わせメールの作成画面を開きます。
	 */
	protected static void sendMail() {
		// Any exception while building the body, such as a null errors list before init, stops the
		// remaining lines and appends its text instead, so the mail screen still opens.
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(target.getString(R.string.ka_mailbody));
			if (target != null) {
				sb.append("App:" + target.getPackageName() + "\n");
			}
			sb.append("Brand:" + Build.BRAND + "\n");
			sb.append("Device:" + Build.MODEL + "\n");
			sb.append("OS:" + Build.VERSION.RELEASE + "\n");
			sb.append("Time:"
					+ Utility.timeToString(target, System.currentTimeMillis())
					+ "\n");
			sb.append("Language:" + Locale.getDefault() + "\n");
			sb.append("Init:" + marketType + "\n");

			if (target != null) {
				PackageManager pm = target.getPackageManager();
				// Guarded because getInstallerPackageName exists only from API level 5.
				if (Build.VERSION.SDK_INT >= 5)
					sb.append("Market:" + pm.getInstallerPackageName(target.getPackageName())
							+ "\n");
				// These lines appear only when the Utility check returns true. Their value text is
				// fixed.
				if (Utility.hasSuperUser(target))
					sb.append("SuperUser:Unknown\n");
				if (Utility.checkSignature(target))
					sb.append("Signature:Unknown\n");
			}

			sb.append("\n");
			sb.append("3G:" + Utility.get3G(target) + "\n");
			sb.append("wifi:" + Utility.getWifi(target) + "\n");
			for (ActivationError e : errors) {
				sb.append(e.code + ":\"" + e.info + "\"\n");
			}
		} catch (Exception e) {
			sb.append(e.toString());
		}
		// ACTION_SENDTO with a mailto URI offers only mail apps. FLAG_ACTIVITY_NEW_TASK is needed
		// because getTarget returns an application Context, not an Activity.
		Intent it = new Intent();
		it.setAction(Intent.ACTION_SENDTO);
		it.setData(Uri.parse("mailto:support@mail.example"));
		it.putExtra(Intent.EXTRA_SUBJECT,
				target.getString(R.string.ka_mailtitle));
		it.putExtra(Intent.EXTRA_TEXT, sb.toString());
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getTarget().startActivity(it);
	}

	/**
	 * 保存されている認証データの内容を表示するダイアログを作成します。<br>
	 * 端末IDを含むので、動作チェック用にのみ利用してください。
	 *
	 * @param savedata 認証データを読み出すContext
	 * @param show     ダイアログを表示するActivity
	 */
	public static AlertDialog showPreference(final Context savedata,
			final Activity show) {
		AlertDialog ret = null;
		if (!isInitialized()) {
			throw new IllegalStateException("initialize SyronorContainer first.");
		}
		try {
			SharedPreferences pref = savedata.getSharedPreferences("syronorPref",
					Context.MODE_PRIVATE);
			ArrayList<String> item = new ArrayList<String>();
			// The GOOGLE_ keys store Utility.encode'd strings, so each default is encoded too and
			// decodes back to itself. The SYRONOR_ACTIVATION_IS_OK and SYRONOR_ID values are read
			// as they are stored.
			long lEpoch = Long
					.parseLong(Utility.decode(pref.getString("GOOGLE_EXPIRES",
							Utility.encode(String.valueOf(Long.MAX_VALUE)))));
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(lEpoch);
			DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(savedata);
			dateFormat.setCalendar(calendar);
			item.add("Android:"
					+ Utility.decode(pref.getString("GOOGLE_ACTIVATION_IS_OK",
							Utility.encode("FALSE"))));
			item.add("SYRONOR:" + pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false));
			item.add("IMEI(Android):"
					+ Utility.decode(pref.getString("GOOGLE_IMEI",
							Utility.encode("--------"))));
			item.add("IMSI(Android):"
					+ Utility.decode(pref.getString("GOOGLE_IMSI",
							Utility.encode("--------"))));
			item.add("IMEI(au/docomo):"
					+ Utility.decode(pref.getString("SYRONOR_IMEI",
							Utility.encode("--------"))));
			item.add("IMSI(au/docomo):"
					+ Utility.decode(pref.getString("SYRONOR_IMSI",
							Utility.encode("--------"))));
			item.add("SyronorID:" + pref.getString("SYRONOR_ID", "---------"));

			ret = new AlertDialog.Builder(show).setTitle("Validation Complete!!")
					.setItems(item.toArray(new String[0]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Finishes the init Context only if it was an Activity.
							if (SyronorContainer.target instanceof Activity) {
								((Activity) SyronorContainer.target).finish();
							}
						}
					}).setNeutralButton("再認証", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears both stored results and the in-memory state before
							// authorizing again. With Both, androidCheck false makes GActivation
							// start first.
							GActivation.removePreference(savedata);
							CActivation.removePreference(savedata);
							errors = new ArrayList<ActivationError>();
							androidCheck = false;
							opened = false;
							if(SyronorContainer.isInitialized()) {
								SyronorContainer.getInstance().authorize();
							}
						}
					}).setNegativeButton("消去", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only deletes the stored results. androidCheck and the error list
							// stay as they are, and no new authorization starts.
							GActivation.removePreference(savedata);
							CActivation.removePreference(savedata);
						}
					}).create();
		} catch (RuntimeException e) {
			// On a RuntimeException, such as a decoded expiry that is not a number, the method
			// returns null.
			Log.e("show pref", e.toString());
		}
		return ret;
	}

	/**
	 * The callback sees the error before it is stored.
	 */
	public static void addError(ActivationError e) {
		if (syronorCallback != null) {
			syronorCallback.onError(e);
		}
		errors.add(e);
	}

	/**
	 * Returns the live list itself, so callers see later additions. A new empty list is returned
	 * only while errors is null.
	 */
	public static final ArrayList<ActivationError> getError() {
		return errors == null ? new ArrayList<ActivationError>() : errors;
	}

	public static void clearError() {
		// Replaces the list rather than clearing it, so a list obtained earlier from getError
		// keeps its old entries.
		errors = new ArrayList<ActivationError>();
	}

	public static String getSyronorID() {
		return CActivation.getSyronorID(target);
	}

	public static String getSyronorID(Context cont) {
		return CActivation.getSyronorID(cont);
	}

	static long lastContactTime = 0;

	public long getLastContactTime() {
		return lastContactTime;
	}

	/**
	 * ライブラリの状態を破棄します。<br>
	 * 再度利用するときはinitを呼び出してください。
	 */
	public synchronized static void close() {
		// Nulling instance makes the next getInstance build a new object, which resets licensed,
		// mTstoreCheck and yahooSecretDeliver. marketType is not reset, so getMarketType still
		// returns the last value.
		instance = null;
		target = null;
		returnTo = null;
		initialized = false;
		androidCheck = false;
		errors = null;
		opened = false;
		syronorCallback = null;
		handler = null;
		showDebugCheck = false;
		lastContactTime = 0;
	}

	/**
	 * 初期化時に渡されたContextのApplicationContextを返します。
	 */
	public static Context getTarget() {
		// Throws NullPointerException before init or after close, because target is null then.
		return target.getApplicationContext();
	}

	/**
	 * 認証成功時の戻り先Activityを変更します。
	 *
	 * @param ret 認証後に制御が戻されるActivity
	 */
	public static void setReturnTo(Activity ret) {
		// init overwrites returnTo with its Context, so call this after init. onSuccessDialog uses
		// only the Activity's class.
		returnTo = ret;
	}

	private static Context getReturnTo() {
		return returnTo;
	}

	/**
	 * 初期化時に指定したマーケットの種類を返します。
	 *
	 * @return Market Type
	 */
	public static Market getMarketType() {
		return marketType;
	}

	/**
	 * このライブラリが初期化済みかどうかを返します。
	 */
	public static boolean isInitialized() {
		return initialized;
	}

}
