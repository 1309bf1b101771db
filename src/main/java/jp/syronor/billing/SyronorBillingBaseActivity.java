/*
 * Runs an in-app item shop on top of a shared SyronorBilling instance. onCreate checks
 * connectivity, loads item definitions from resources, filters them by the ITEM_ID intent extra,
 * and then either shows an age check or goes straight to initializeMarket. initializeMarket picks
 * an observer for the Amazon, Google Play or Syronor market, and that observer calls back into
 * showBillingList, onSuccess, onFailed, onCancelled and handleBillingError. With no ITEM_ID the
 * activity restores purchases and closes; otherwise it lists affordable items plus one trailing
 * row that opens an AsctUtil web view. One progress dialog with a timeout, and dialog fragments
 * answered through onPositiveButton and onNegativeButton, tie the steps together.
 */
package jp.syronor.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.syronor.asct.AsctUtil;

/**
 * KEMCO課金モジュールのActivityクラスの共通処理を担うクラス.
 * 個別のActivityクラスがこのActivityを継承
 */
public class SyronorBillingBaseActivity extends ActionBarActivity implements
		SyronorDialogFragment.SyronorDialogListener {

	private static final String TAG = "SyronorBillingBaseActivity";
	/**
	 * Milliseconds before an open progress dialog is dismissed and replaced by a timeout error
	 * dialog; 60000 is one minute.
	 */
	private static final int TIMEOUT = 60000;

	/**
	 * Dialog ids given to SyronorDialogFragment and handed back to onPositiveButton and
	 * onNegativeButton, where DIALOG_PURCHASE, DIALOG_FAILED, DIALOG_JSON_ERROR and DIALOG_SUCCESS
	 * each select a follow-up action.
	 */
	protected static final int DIALOG_PURCHASE = 1;
	protected static final int DIALOG_ALERT = 2;
	protected static final int DIALOG_FAILED = 3;
	protected static final int DIALOG_AGE_CHECK = 4;
	protected static final int DIALOG_JSON_ERROR = 5;
	protected static final int DIALOG_SUCCESS = 6;

	/**
	 * PURCHASE shows the item list; UPDATE is chosen when the intent carries no ITEM_ID, runs a
	 * restore and closes on success or failure.
	 */
	protected enum Mode {
		PURCHASE, UPDATE
	};

	/** skuアイテムパラメータリスト */
	protected ArrayList<SyronorSku> skuList = new ArrayList<SyronorSku>();
	/** ItemAdapter */
	protected SkuRowAdapter adapter;

	/** 月額制限フラグ */
	protected boolean monthlyLimit = false;

	/** skuListとViewリスト位置対応 */
	private final HashMap<Integer, Integer> skuPosition = new HashMap<Integer, Integer>();

	protected String className;
	protected int market;

	/** タイムアウト処理用ハンドラ */
	private Handler handler;
	/**
	 * The progress dialog currently shown, or null; showProgress replaces it and removeProgress
	 * dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * Timeout runnable posted on handler for the current progress dialog; it is removed whenever
	 * the dialog is replaced or removed, so a replaced dialog's timeout does not fire.
	 */
	private Runnable cancelTask;

	private Mode mode = Mode.PURCHASE;
	/**
	 * Item picked in confirmPurchase, kept until onPositiveButton starts billing for it.
	 */
	private String billingItemCode;

	/** AsctUtilインスタンス. */
	private AsctUtil asct = null;

	/* ポイントのユニット */
	protected String pointUnit = "";
	protected String pointUnitFront = "";

	/* ISyronorBillingObserver インターフェイスインスタンス */
	protected ISyronorBillingObserver mSyronorObserver;

	/**
	 * Shared billing state read here for the market and for the current and maximum point balance.
	 */
	protected SyronorBilling mBilling;

	/**
	 * onCreate処理. メイン画面の設定、処理を目的とする
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate\u7e3a\uff6e\u8b5b\ufffd\u86fb\u6634\ufffd\uff6e\u9a5b\uff68\u86fb\ufffd");

		// The theme has to be set before super.onCreate so the AppCompat toolbar layout inflates
		// with it.
		setTheme(R.style.SyronorBillingAppCompatTheme);
		super.onCreate(savedInstanceState);

		// -1 means no orientation was configured, so the system default is kept.
		if (SyronorBilling.getOrientation() != -1) {
			setRequestedOrientation(SyronorBilling.getOrientation());
		}
		setContentView(R.layout.kb_base_activity);

		// Binds the Designer-defined toolbar to the Activity
		Toolbar toolbar = (Toolbar) findViewById(R.id.kb_tool_bar);
		setSupportActionBar(toolbar);
		// Make sure to enable the Home option
		// (this will be used for the up indicator)
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Log.d(TAG, "onCreate\u7e3a\uff67\u9015\uff7b\u9af1\uff62\u9015\u6ed3\ufffd\u5343\uff75\u3086\uff7a\ufffd");

		// Created on the UI thread, so the timeout runnables posted to it run there.
		handler = new Handler();
		// The spinner stays up until showBillingList, a result callback or the timeout removes it.
		showProgress(getString(R.string.kb_connecting));

		// ベースとなる課金クラスインスタンス生成
		mBilling = new SyronorBilling(getApplicationContext());

		// When offline, nothing else is set up and mSyronorObserver stays null.
		if (!HttpUtil.reachable(this)) {
			removeProgress();
			// failed=true makes this a DIALOG_FAILED dialog, whose negative button closes the
			// activity.
			showErrorDialog(getString(R.string.kb_offline), true, "CONNECTION");
		} else {

			// SKUリスト取得
			skuList = loadSyronorSku(this);

			// SKU設定読み込み
			loadSkuSettings();

			// Intent取得
			Intent it = getIntent();
			// Intent処理
			handleIntentExtra(it);

			// マーケット
			market = mBilling.getMarket();

			// The title shows the point balance when it is above zero, else the default shop
			// title.
			setNavbarTitle();

			// 月額制限かつPURCHASE
			if (monthlyLimit && mode == Mode.PURCHASE) {
				// Market setup is deferred: the age-check dialog's confirm runnable reshows the
				// spinner and calls initializeMarket.
				showAgeCheckDialog();
			} else {
				// 商品初期化
				initializeMarket();
			}

			Log.d(TAG, "onCreate\u7e3a\uff6e\u8b5b\ufffd\u8815\u5f8c\ufffd\uff6e\u9a5b\uff68\u86fb\ufffd");
		}
	}

	/**
	 * viewを閉じる.
	 */
	protected void close() {
		// With the web view open, back or home only closes the web view and keeps the activity; a
		// second close finishes it.
		if (asct != null) {
			asct.removeWebview();
			asct = null;
		} else {
			Log.d(TAG, "KemcoBilling\u90a8\u3086\uff7a\ufffd");
			finish();
		}
		// Refreshes the title so it drops the web-view label.
		setNavbarTitle();
	}

	/**
	 * Intentから渡された文字列を処理する.
	 *
	 * @param it
	 *            Intent
	 */
	private void handleIntentExtra(Intent it) {

		Log.d(TAG, "Intent\u7e3a\uff6e\u8703\uff66\u9005\ufffd");

		// クラス名設定
		className = it.getStringExtra("CLASS_NAME");

		// アイテムショップ表示
		String[] itemId = it.getStringArrayExtra("ITEM_ID");

		// アイテムID表示制限無し
		if (itemId == null) {
			// No item filter means restore mode: showBillingList will call startRestore instead of
			// building a list.
			mode = Mode.UPDATE;
		} else {
			// Items not named in ITEM_ID are marked unavailable and drop out of the list. This
			// must run after loadSyronorSku, which replaces skuList.
			List<String> set = Arrays.asList(itemId);
			for (SyronorSku sku : skuList) {
				if (!set.contains(sku.itemCode)) {
					sku.isAvailable = false;
				}
			}
		}
	}

	/**
	 * 商品を初期化.
	 */
	protected void initializeMarket() {

		// Read again because this also runs later from the age-check callback.
		market = mBilling.getMarket();

		// Amazonはここでオブザーバー登録
		if (market == SyronorBilling.MARKET_AMAZON) {
			mSyronorObserver = new AmazonBillingObserver(this);
			// Registers the observer as the Amazon purchasing listener before asking for user
			// data, so the response reaches that observer.
			PurchasingService.registerListener(getApplicationContext(),
				(PurchasingListener) mSyronorObserver);
			PurchasingService.getUserData();
		} else if (market == SyronorBilling.MARKET_GOOGLE_PLAY) {
			mSyronorObserver = new GplayBillingObserver(this);
		} else if (market == SyronorBilling.MARKET_SYRONOR) {
			mSyronorObserver = new TeikokuBillingObserver(this);
		}

		// An unmatched market leaves the observer null; no billing starts and the spinner from
		// onCreate ends only through its timeout.
		if (mSyronorObserver != null) {
			mSyronorObserver.initializeBilling();
		}
	}

	/**
	 * 購入画面Showルーチン.
	 */
	protected void showBillingList() {
		Log.d(TAG, "\u7e67\uff62\u7e67\uff64\u7e5d\ufffd\u7e5d\ufffd\u7e5d\uff6a\u7e67\uff79\u7e5d\u533b\uff52\u873f\u9580\uff7e\u52b1\u3012\u7e3a\u962a\u222a\u7e3a\u52b1\u25c6\u7e3a\uff6e\u7e3a\uff67\u8373\ufffd\u9695\uff67\u7e67\u5b9a\uff61\uff68\u9049\uff7a\u7e3a\u52b1\u222a\u7e3a\ufffd");
		// Called once the observer is ready, so the connecting spinner ends here.
		removeProgress();

		if (mode == Mode.UPDATE) {
			// No list in restore mode; the result comes through onSuccess or onFailed, and both
			// close the activity in UPDATE mode.
			mSyronorObserver.startRestore();
		} else {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The list layout is inflated into kb_main, so kb_listview1 exists only from here on.
			inflater.inflate(R.layout.kb_list_view,
					(ViewGroup) findViewById(R.id.kb_main));

			adapter = new SkuRowAdapter();
			ListView listView = (ListView) findViewById(R.id.kb_listview1);
			listView.requestFocus();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Positions below skuPosition.size() are item rows mapped back to skuList
					// indices, and the position equal to the size is the extra web-view row from
					// getCount. Example: items a, b, c with b unavailable give skuPosition {0→0,
					// 1→2}, so position 1 buys c and position 2 opens the web view.
					if (position < skuPosition.size()) {

						SyronorSku sku = skuList.get(skuPosition.get(position));
						// Availability is checked again at click time, since the balance may have
						// changed after the row was drawn.
						if (checkAvailableItem(sku)) {
							confirmPurchase(sku.itemCode);
						} else {
							String str = reasonAvailabilityByString(new ArrayList<SyronorSku>(
									Arrays.asList(sku)));
							showErrorDialog(str, true, "NA");
						}
					} else if (position == skuPosition.size()) {
						// asct表示
						if (asct == null) {
							// When the web view closes, asct is cleared and the title restored on
							// the UI thread, so a later click on the row can open it again.
							asct = new AsctUtil(SyronorBillingBaseActivity.this) {
								@Override
								public void onCloseWebview() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											asct = null;
											setNavbarTitle();
										}
									});
									super.onCloseWebview();
								}
							};
							// The title switches to the web-view label as soon as asct is set.
							setNavbarTitle();

							// Any exception while showing the web view is swallowed; asct stays
							// set until close or onCloseWebview clears it.
							try {
								ViewGroup v = (ViewGroup) findViewById(R.id.kb_main);
								if (v != null) {
									asct.checkAndShowWebview(v);
								}
							} catch (Exception e) {
							}
						}
					}
				}
			});

		}
	}
	
	/**
	 * 年齢確認ダイアログ
	 */
	protected void showAgeCheckDialog(){
		// Fetches the age-check data asynchronously; the callback ends the spinner and adds the
		// dialog fragment.
		SyronorAgeCheckFragment.getAgeCheckJson(this,new SyronorAgeCheckFragment.AgeCheckJsonCallback(){
			@Override
			public void callback(SyronorAgeCheckFragment.AgeCheckObject obj) {

				removeProgress();

				// This runnable is what resumes setup after the check: it reshows the spinner and
				// initializes the market.
				SyronorAgeCheckFragment f = SyronorAgeCheckFragment.dialog(SyronorBillingBaseActivity.this, obj, new Runnable(){
					@Override
					public void run() {
						showProgress(getString(R.string.kb_connecting));
						initializeMarket();
					}
				}, null);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(f, null);
				// commitAllowingStateLoss lets the dialog be added even if the callback arrives
				// after the activity saved its state.
				ft.commitAllowingStateLoss();
			}
		});
	}
	

	/**
	 * 購入確認をする.
	 *
	 * @param itemCode
	 *            アイテム
	 */
	protected void confirmPurchase(String itemCode) {

		// Stored so onPositiveButton knows which item to bill once the user confirms.
		billingItemCode = itemCode;

		// Amazon starts billing at once; other markets first show the DIALOG_PURCHASE
		// confirmation and start billing in onPositiveButton.
		if (market == SyronorBilling.MARKET_AMAZON) {
			showProgress(getString(R.string.kb_connecting));
			mSyronorObserver.startBilling(billingItemCode);
		} else {

			// 購入確認
			SyronorDialogFragment f = SyronorDialogFragment.dialog(
					DIALOG_PURCHASE,
					"",
					getString(R.string.kb_purchase_confirm),
					true,
					this);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(f, null);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * SKUアイテムの情報を返す.
	 *
	 * @param itemCode
	 *            SKU
	 * @return SyronorSkuItem 見つからなければnull
	 */
	public SyronorSku getSkuItem(String itemCode) {
		// Linear scan by code; itemCode must not be null, and if codes repeat the first match
		// wins.
		SyronorSku sku;
		for (Iterator<SyronorSku> iterator = skuList.iterator();iterator.hasNext();) {
			sku = iterator.next();
			if (itemCode.equals(sku.itemCode)) {
				return sku;
			}
		}
		return null;
	}

	/**
	 * 購入成功時の処理
	 *
	 * @param text
	 *            メッセージ
	 */
	public void onSuccess(String text) {
		// Ends the spinner, tells the static callback if one is set, and refreshes the point title
		// before any close.
		removeProgress();

		if (SyronorBilling.callback != null) {
			SyronorBilling.callback.onBillingSuccess(text);
		}

		setNavbarTitle();

		Log.d(TAG, "onSuccess");

		if (mode == Mode.UPDATE) {
			close();
		}

		// adapter exists only in PURCHASE mode; rebuilding drops items the new balance no longer
		// allows.
		if (adapter != null) {
			adapter.rebuild();
		}
	}

	/**
	 * 購入失敗時の処理
	 *
	 * @param text
	 *            テキスト
	 */
	public void onFailed(String text) {
		Log.d(TAG, "onFailed");
		removeProgress();

		if (SyronorBilling.callback != null) {
			SyronorBilling.callback.onBillingFailed(text);
		}

		// A failed restore closes the activity; a failed purchase leaves the list open.
		if (mode == Mode.UPDATE) {
			close();
		}
	}

	/**
	 * 購入キャンセル時の処理
	 * @param text テキスト
	 */
	public void onCancelled(String text) {
		Log.d(TAG, "onCancelled");
		// Cancelling only ends the spinner: no callback is told and the list stays open.
		removeProgress();
	}

	/**
	 * 課金エラーのダイアログを出力する.
	 *
	 * @param err_code
	 *            エラーコード文字列
	 */
	protected void handleBillingError(String err_code) {

		// Null codes are ignored. Each known code maps to a string resource and a short tag;
		// NOTPAY shows a success dialog, user cancellation shows nothing, and any other code is
		// embedded in the unknown-error text.
		if (err_code != null) {
			boolean toast = false;

			// エラー
			if (err_code.equals("NOTACCESS")) {
				showErrorDialog(getString(R.string.kbt_error_not_access),
						true, "NA");
			}
			// タイムアウト
			else if (err_code.equals("TIMEOUT")) {
				showErrorDialog(getString(R.string.kbt_error_time_out_to),
						true, "TO");
			}
			// アクセスエラー
			else if (err_code.equals("ACCESSERROR")) {
				showErrorDialog(getString(R.string.kbt_error_access_error),
						true, "AE");
			}
			// サスペンション
			else if (err_code.equals("SUSPENSION")) {
				showErrorDialog(getString(R.string.kbt_error_suspension), true,
						"SUSPENTION");
			}
			// エラー1-3
			else if (err_code.matches("ERR1|ERR2|ERR3")) {
				showErrorDialog(getString(R.string.kbt_error_err), true, "ERR");
			}
			// 購入処理で「未サポート」時
			else if (err_code.matches("BILLINGERROR_NOTSUPPORTED")) {
				showErrorDialog(getString(R.string.kbt_error_not_supported),
						true, "BENS");
			}
			// 購入処理で「サービスが利用不可」時
			else if (err_code.matches("BILLINGERROR_RESULT_SERVICE_UNAVAILABLE")) {
				showErrorDialog(
						getString(R.string.kbt_error_service_unavailable),
						true, "BRSU");
			}
			// 購入処理で「課金が利用不可」時
			else if (err_code.matches("BILLINGERROR_RESULT_BILLING_UNAVAILABLE")) {
				showErrorDialog(
						getString(R.string.kbt_error_billing_unavailable),
						true, "BRBU");
			}
			// 購入処理で「商品が利用不可」時
			else if (err_code.matches("BILLINGERROR_RESULT_ITEM_UNAVAILABLE")) {
				showErrorDialog(
						getString(R.string.kbt_error_item_unavailable),
						true, "BRIU");
			}
			// 購入処理で「開発エラー」時
			else if (err_code.matches("BILLINGERROR_RESULT_DEVELOPER_ERROR")) {
				showErrorDialog(
						getString(R.string.kbt_error_developer_error), true,
						"BRDE");
			}
			// 購入処理で「サーバエラー」時
			else if (err_code.matches("BILLINGERRORNOT_SERVER")) {
				showErrorDialog(getString(R.string.kbt_error_server), true,
						"BS");
			}
			// 購入処理で「リザルトエラー」時
			else if (err_code.matches("BILLINGERROR_RESULT_ERROR")) {
				showErrorDialog(getString(R.string.kbt_error_result_error),
						true, "BRE");
			}
			// 購入処理で非requestの状態からのエラー時
			else if (err_code.matches("BILLINGERROR_NOTREPUEST")) {
				showErrorDialog(getString(R.string.kbt_error_bn), true, "BN");
			}
			// 購入処理で「すでにアイテム購入済み」時
			else if (err_code.matches("BILLINGERROR_ITEM_ALREADY_OWNED")) {
				showErrorDialog(getString(R.string.kbt_error_item_already_owned), true, "BIAO");
			}
			// 購入処理で「アイテムを所有していない」時
			else if (err_code.matches("BILLINGERROR_ITEM_NOT_OWNED")) {
				showErrorDialog(getString(R.string.kbt_error_item_not_owned), true, "BINO");
			}
			// 購入処理でVerificationに失敗したとき。
			else if (err_code.matches("BILLINGERROR_VERIFICATION_FAILED")) {
				showErrorDialog(getString(R.string.kbt_error_verification_failed), true, "BVF");
			}

			// 更新なし時
			else if (err_code.matches("NOTPAY")) {
				// NOTPAY opens DIALOG_SUCCESS, whose negative button runs onSuccess with an empty
				// message.
				showSuccessDialog(getString(R.string.kb_purchase_no_update), "NP");
			}
			// 購入キャンセル時
			else if (err_code.matches("BILLINGERROR_USER_CANCELED")) {
			}
			// その他のエラー時
			else if (err_code != null) {
				showErrorDialog(getString(R.string.kb_unknown_error_1) + "\n"
						+ err_code + "\n"
						+ getString(R.string.kb_unknown_error_2), true,
						err_code);
			}

			if (err_code != null) {
				Log.e("Purchase", err_code);
			}

			if (toast) {
				onFailed(err_code);
			}
		}
	}

	/**
	 * failed=false gives DIALOG_ALERT, which onNegativeButton ignores, so the activity stays open.
	 */
	public void showDialog(String message) {
		showErrorDialog(message, false, "");
	}

	/**
	 * failed selects DIALOG_FAILED, whose negative button closes the activity, or DIALOG_ALERT,
	 * which has no follow-up.
	 */
	public void showErrorDialog(String message, boolean failed, String errorCode) {

		SyronorDialogFragment f = SyronorDialogFragment.dialog(
				failed ? DIALOG_FAILED : DIALOG_ALERT,
				"",
				message,
				false,
				this);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(f, null);
		ft.commitAllowingStateLoss();
	}

	private void showSuccessDialog(String message, String errorCode) {

		SyronorDialogFragment f = SyronorDialogFragment.dialog(
				DIALOG_SUCCESS,
				"",
				message,
				false,
				this);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(f, null);
		ft.commitAllowingStateLoss();
	}

	public void showToast(final String message) {
		// Posted to the UI thread, so observer callbacks can call this from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SyronorBillingBaseActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showProgress(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The previous dialog is dismissed so at most one spinner shows, and each call
				// restarts the timeout.
				if (pd != null) {
					pd.dismiss();
				}
				pd = new ProgressDialog(SyronorBillingBaseActivity.this);
				pd.setMessage(message);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable: the user waits until removeProgress or the timeout.
				pd.setCancelable(false);
				pd.show();

				if (cancelTask != null) {
					handler.removeCallbacks(cancelTask);
					cancelTask = null;
				}

				cancelTask = new Runnable() {
					@Override
					public void run() {
						// After TIMEOUT ms the spinner closes and a failed dialog appears, whose
						// negative button closes the activity.
						if (pd.isShowing())
							pd.dismiss();

						showErrorDialog(getString(R.string.kb_timeout),
								true, "TO");
					}
				};
				handler.postDelayed(cancelTask, TIMEOUT);
			}
		});
	}

	public void removeProgress() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (pd != null) {
					pd.dismiss();
				}
				// Reset so the next showProgress starts without a previous dialog.
				pd = null;
			}
		});

		// Cancelling the timeout stops a finished request from later raising the timeout dialog.
		if (cancelTask != null) {
			handler.removeCallbacks(cancelTask);
			cancelTask = null;
		}
	}

	/**
	 * SyronorSKUの設定リストを取得.
	 *
	 * @param c
	 *            コンテキスト
	 * @return SyronorSKUのArrayList
	 */
	public static ArrayList<SyronorSku> loadSyronorSku(Context c) {

		// Builds one SyronorSku per kb_item_code entry; names, details and icons may be shorter
		// arrays, but kb_item_point needs at least as many entries.
		Resources r = c.getResources();

		String[] itemCode = r.getStringArray(R.array.kb_item_code);
		String[] itemName = r.getStringArray(R.array.kb_item_name);
		String[] itemDetail = r.getStringArray(R.array.kb_item_detail);
		r.getStringArray(R.array.kb_item_price);
		int[] itemPoint = r.getIntArray(R.array.kb_item_point);
		TypedArray itemIcon = r.obtainTypedArray(R.array.kb_item_icon);

		ArrayList<SyronorSku> list = new ArrayList<SyronorSku>();
		for (int i = 0;i < itemCode.length;i++) {
			SyronorSku sku = new SyronorSku();
			sku.itemCode = itemCode[i];
			// A missing name or detail entry throws, is caught, and leaves that field unset.
			try {
				sku.title = itemName[i];
			} catch (Exception e) {
			}
			try {
				sku.itemDetail = itemDetail[i];
			} catch (Exception e) {
			}
			sku.point = itemPoint[i];
			try {
				// Items past the end of the icon array get no icon, so their row hides the icon
				// view.
				if (itemIcon.length() > i) {
					sku.iconImage = itemIcon.getDrawable(i);
				}
			} catch (Exception e) {
			}
			list.add(sku);
		}

		return list;
	}

	/**
	 * SKUの追加設定をロードする.
	 */
	protected void loadSkuSettings() {
		Resources r = getResources();
		// Each setting is optional; a missing resource throws and the field keeps its initial
		// value.
		try {
			monthlyLimit = r.getBoolean(R.bool.kb_monthly_limit);
		} catch (Exception e) {
		}
		try {
			pointUnit = r.getString(R.string.kb_point_unit);
		} catch (Exception e) {
		}
		try {
			pointUnitFront = r.getString(R.string.kb_point_unit_front);
		} catch (Exception e) {
		}
	}

	/**
	 * アイテムの購入可否判定.
	 *
	 * @param sku
	 *            アイテムパラメータ
	 * @return boolean >true:購入可 false:購入不可
	 */
	public boolean checkAvailableItem(SyronorSku sku) {

		// Rejects, in order, an item filtered out by ITEM_ID, one that would push the balance over
		// the maximum, one over the monthly limit, and a zero-point item already entitled.
		// Example: balance 900, maximum 1000, item 200 gives 1100 > 1000, so it is rejected.
		boolean r = true;
		Context c = getApplicationContext();

		if (!sku.isAvailable) {
			r = false;
		} else if (sku.point + mBilling.getPoint() > mBilling.getMaxPoint()) {
			r = false;
		} else if ((sku.point + SyronorBilling.getMonthlyPoint(c) > SyronorBilling.getMonthlyLimit(c)) && (SyronorBilling.getMonthlyLimit(c) > 0)) {
			r = false;
		} else if (sku.point == 0 && SyronorBilling.getEntitledItem(this).contains(sku.itemCode)) {
			r = false;
		}

		return r;
	}

	/**
	 * 購入不可理由を文字列で返す.
	 *
	 * @param sku
	 *            アイテムパラメータ
	 * @return String
	 */
	public String reasonAvailabilityByString(ArrayList<SyronorSku> sku) {

		// null checks the whole list, used when no row at all is available.
		if (sku == null) {
			sku = skuList;
		}

		// エラー表示
		int reason = reasonAvailItemList(sku);

		String str = getString(R.string.kb_no_item);

		// reasonAvailItemList returns a single code, so at most one branch replaces the default
		// no-item text.
		if (reason == SyronorSku.SKU_NOT_AVAILABLE_OVER_LIMIT) {
			str = getString(R.string.kb_not_available_limit);
		}
		if (reason == SyronorSku.SKU_NOT_AVAILABLE_OVER_POINT) {
			str = getString(R.string.kb_not_available_point);
		}
		if (reason == SyronorSku.SKU_NOT_AVAILABLE_ALREADY_OWNED) {
			// Singular text for one clicked item, plural text for a check of several items.
			if (sku.size() == 1) {
				str = getString(R.string.kb_not_available_already);
			} else if (sku.size() > 1) {
				str = getString(R.string.kb_no_item_already);
			}
		}
		if (reason == SyronorSku.SKU_NOT_AVAILABLE_INVALID){
			str = getString(R.string.kb_not_available_invalid);
		}

		return str;
	}

	/**
	 * skuItemの購入できない理由を返す.<br>
	 *
	 * @param checkSku
	 *            アイテムパラメータ
	 * @return int 0:購入可能,3:回数上限,2:ポイント上限,4:アイテム購入済み,5:無効なアイテム
	 */
	public int reasonAvailItemList(ArrayList<SyronorSku> checkSku) {

		// Only isValid items count. invalid stays true if none is valid, and already stays true
		// unless a valid item has points. Priority is monthly limit, point cap, invalid, already
		// owned, else 0. Example: one valid zero-point item within limits returns
		// SKU_NOT_AVAILABLE_ALREADY_OWNED.
		boolean pointOver = false, limitOver = false;
		boolean invalid = true;
		boolean already = true;

		if (checkSku == null) {
			checkSku = skuList;
		}

		for (SyronorSku sku : checkSku) {
			if (sku.isValid) {
				invalid = false;
				if (sku.point + mBilling.getPoint() > mBilling.getMaxPoint()) {
					pointOver = true;
				}
				if ((sku.point + SyronorBilling.getMonthlyPoint(this) > SyronorBilling.getMonthlyLimit(this))
						&& (SyronorBilling.getMonthlyLimit(this) > 0)) {
					limitOver = true;
				}
				if (sku.point > 0) already = false;
			}
		}
		return limitOver ? SyronorSku.SKU_NOT_AVAILABLE_OVER_LIMIT
				: pointOver ? SyronorSku.SKU_NOT_AVAILABLE_OVER_POINT
				: invalid ? SyronorSku.SKU_NOT_AVAILABLE_INVALID
				: already ? SyronorSku.SKU_NOT_AVAILABLE_ALREADY_OWNED : 0;
	}

	/**
	 * Priority is the web-view label, then the point balance, then the default title. Example:
	 * balance 300 gives pointUnitFront + "300" + pointUnit.
	 */
	private void setNavbarTitle() {
		Toolbar v = (Toolbar) findViewById(R.id.kb_tool_bar);
		if (v != null) {

			// メニュー項目を設定
			String str = getString(R.string.kb_purchase_item);

			// ポイント表示
			if (mBilling.getPoint() > 0) {
				str = pointUnitFront + mBilling.getPoint() + pointUnit;
			}

			// ASCT処理中の表示
			if (asct != null) {
				str = getString(R.string.kb_asct);
			}

			getSupportActionBar().setTitle(str);
		}
	}

	/*****************************************************************************************
	 ** ステート処理
	 *****************************************************************************************/

	/**
	 * Override処理.
	 *
	 * @param requestCode
	 *            リクエスト
	 * @param resultCode
	 *            結果
	 * @param data
	 *            データ
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		 // Every activity result is passed to the observer before the base class sees it.
		 mSyronorObserver.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Override処理.
	 */
	@Override
	protected void onPause() {
		// Removing the spinner also cancels its timeout, so no error dialog appears while the
		// activity is paused.
		removeProgress();
		super.onPause();
	}

	/**
	 * Override処理.
	 */
	@Override
	protected void onResume() {
		// Null when offline, before the age check is passed, or for an unmatched market.
		if (mSyronorObserver != null) {
			mSyronorObserver.onResume();
		}
		super.onResume();
	}

	/**
	 * Override処理.
	 *
	 * @param intent
	 *            インテント
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent now returns the new intent, but extras are read only in onCreate, so the list
		// is not filtered again.
		setIntent(intent);
	}

	/**
	 * Override処理.
	 *
	 * @param keyCode
	 *            キーコード
	 * @param event
	 *            イベント
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed to close, so an open web view closes before the activity
		// finishes.
		final boolean result = (keyCode == KeyEvent.KEYCODE_BACK) ? true
				: super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
		}

		return result;
	}

	/**
	 * Override処理.
	 *
	 * @param item
	 *            メニューアイテム
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The toolbar up button behaves like back.
		case android.R.id.home:
			close();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * アダプタクラス.
	 */
	protected class SkuRowAdapter extends BaseAdapter {

		/**
		 * コンストラクタ.
		 */
		public SkuRowAdapter() {

			// Fills skuPosition so that list row j maps to skuList index i, for available items
			// only.
			int j = 0;
			for (int i = 0;i < skuList.size();i++) {
				if (checkAvailableItem(skuList.get(i))) {
					skuPosition.put(j++, i);
				}
			}
		}

		/**
		 * 構築
		 */
		protected void rebuild() {
			// Cleared first so rows for items that became unavailable are dropped.
			skuPosition.clear();

			int j = 0;
			for (int i = 0;i < skuList.size();i++) {
				if (checkAvailableItem(skuList.get(i))) {
					skuPosition.put(j++, i);
				}
			}

			notifyDataSetChanged();
		}

		/**
		 * Override処理.取得項目数
		 */
		@Override
		public int getCount() {
			// One extra row for the web-view entry after all item rows.
			return skuPosition.size() + 1;
		}

		/**
		 * Override処理.項目
		 */
		@Override
		public Object getItem(int position) {
			// Takes a skuList index, not a list position; getView passes
			// skuPosition.get(position).
			return position < skuList.size() ? skuList.get(position) : null;
		}

		/**
		 * Override処理.アイテムID
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Override処理.View取得
		 */
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {

			// Recomputed on each draw so the rows follow the current balance.
			int j = 0;
			for (int i = 0; i < skuList.size(); i++) {
				if (checkAvailableItem(skuList.get(i))) {
					skuPosition.put(j++, i);
				}
			}

			// With no available item, a failed dialog explains why, and dismissing it closes the
			// activity.
			if (skuPosition.size() == 0) {
				String str = reasonAvailabilityByString(null);
				showErrorDialog(str, true, "");
			}

			if (position < skuPosition.size()) {

				SyronorSku sku = (SyronorSku) getItem(skuPosition.get(position));
				View v = contentView;
				boolean flag = false;

				// A recycled view is reused only if it is an item row whose icon visibility
				// already fits this item. Web-view rows lack textview2, and an icon once hidden is
				// never shown again, so mismatches are inflated fresh.
				if (v == null) {
					flag = true;
				} else if (null == v.findViewById(R.id.kb_sku_row_textview2)) {
					flag = true;
				} else if ((v.findViewById(R.id.kb_sku_row_icon)
						.getVisibility() == View.GONE) && (sku.iconImage != null)) {
					flag = true;
				} else if ((v.findViewById(R.id.kb_sku_row_icon)
						.getVisibility() == View.VISIBLE) && (sku.iconImage == null)) {
					flag = true;
				}

				if (flag) {
					LayoutInflater inflater = (LayoutInflater) SyronorBillingBaseActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.kb_sku_row, null);
				}

				if (sku != null) {
					TextView textView1 = (TextView) v
							.findViewById(R.id.kb_sku_row_textview1);
					TextView textView2 = (TextView) v
							.findViewById(R.id.kb_sku_row_textview2);
					TextView textView3 = (TextView) v
							.findViewById(R.id.kb_sku_row_textview3);
					ImageView icon = (ImageView) v
							.findViewById(R.id.kb_sku_row_icon);

					if (textView1 != null) {
						textView1.setText(sku.title);
					}
					if (textView2 != null) {
						// Price text precedence is store string, then decimal price, then whole
						// price. Example: 1.5 prints as 1.5, and 120.0 prints as 120.
						if (sku.priceString != null && !"".equals(sku.priceString)) {
							textView2.setText(sku.priceString);
						} else if (Math.ceil(sku.price) != Math.floor(sku.price)) {
							textView2.setText(getString(R.string.kb_front_currency)
									+ sku.price
									+ getString(R.string.kb_back_currency));
						} else {
							textView2.setText(getString(R.string.kb_front_currency)
									+ (int) sku.price
									+ getString(R.string.kb_back_currency));
						}
					}
					if (textView3 != null) {
						// Detail text comes first; otherwise zero-point items show the shop title
						// and point items show their point string or a built point label.
						if (sku.itemDetail != null) {
							textView3.setText(sku.itemDetail);
						} else if (sku.point <= 0) {
							textView3.setText(getString(R.string.kb_purchase_item));
						} else {
							if (sku.pointString != null && !"".equals(sku.pointString)) {
								textView3.setText(sku.pointString);
							} else {
								textView3.setText(getString(R.string.kb_front_point)
										+ sku.point
										+ getString(R.string.kb_back_point));
							}
						}
					}
					if (icon != null) {
						if (sku.iconImage != null) {
							icon.setImageDrawable(sku.iconImage);
						} else {
							icon.setVisibility(View.GONE);
						}
					}
				}

				return v;
			} else {
				// Trailing web-view row: a view is reused only if it is not an item row.
				View v = contentView;
				boolean flag = false;

				if (v == null) {
					flag = true;
				} else if (null != v.findViewById(R.id.kb_sku_row_textview2)) {
					flag = true;
				}

				if (flag) {
					LayoutInflater inflater = (LayoutInflater) SyronorBillingBaseActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.kb_asct_row, null);
				}

				return v;
			}
		}
	}

	@Override
	public void onPositiveButton(int dialogId) {
		if (dialogId == DIALOG_PURCHASE) {
			// Connectivity is checked again, since time may have passed since the list was shown.
			if(HttpUtil.reachable(this.getApplicationContext())) {
				showProgress(getString(R.string.kb_connecting));
				mSyronorObserver.startBilling(billingItemCode);
			} else {
				// When offline, a plain dialog with id 0 is shown, and neither button handler acts
				// on that id.
				SyronorDialogFragment.showDialog(
						0,
						getString(R.string.kb_offline),
						SyronorBillingBaseActivity.this);
			}
		}
	}

	@Override
	public void onNegativeButton(int dialogId) {
		// DIALOG_FAILED goes through close, so an open web view closes first; DIALOG_JSON_ERROR
		// finishes directly; DIALOG_SUCCESS runs onSuccess with an empty message.
		if (dialogId == DIALOG_FAILED) {
			close();
		}
		if (dialogId == DIALOG_JSON_ERROR) {
			finish();
		}
		if (dialogId == DIALOG_SUCCESS) {
			onSuccess("");
		}
	}

}
