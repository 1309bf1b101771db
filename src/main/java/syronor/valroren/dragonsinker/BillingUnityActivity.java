/*
 * Hosts the Unity player and adds public methods with simple arguments and results for point
 * billing, ad and news panels, web links, device and locale checks, analytics events and saved
 * integer settings. Billing state is kept in static fields. syronor_point_chk or syronor_point_buy
 * records the starting balance and whether an item is already owned. The library callback sets
 * syronor_dialog_mode to success or failure. The game polls syronor_point_dialog, which clears
 * those end states once read, and then reads the gain with user_syronor_point_add_get. Calls that
 * go through mBilling do nothing, or return 0 or false, until syronor_billing_create or
 * syronor_kakin_init has built it. Lifecycle callbacks keep the screen full-screen, rebuild the ad
 * helper, and hide ads while paused.
 */
package syronor.valroren.dragonsinker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashSet;
import java.util.Locale;

import jp.syronor.billing.SyronorBilling;
import jp.syronor.sendmail.SendMail;

/**
 * Extends Unity's player activity, so the game view comes from the parent and this class only adds
 * the methods below.
 */
public class BillingUnityActivity extends com.unity3d.player.UnityPlayerActivity{
	// URL ジャンプ関連
    public String web_url;
    /**
     * Read by jump_web_page2: when it is not empty and opening web_url fails, it is copied into
     * web_url and opened instead.
     */
    public String web_err_url;
    
    // 起動済みフラグ
	static int create_flg = 0;
    
	/**
	 * Static, like the tracker, so both survive across instances; analytics_send does nothing until
	 * analytics_create has set it to 1.
	 */
	static int ana_create_flg = 0;
	
	// 本クラスのインスタンス
	public BillingUnityActivity myact; 

	Handler handler = new Handler();

	// タグ表示用
	private static final String TAG = "BillingUnityActivity";
	/**
	 * Set by analytics_create and returned by getTracker; analytics_send reads it only while
	 * ana_create_flg is 1.
	 */
	private static Tracker tracker;
	
	// 言語及び言語コード
	private String la;
	
	// ポイント表示用
	// ダイアログ状態保持値;
	public static int syronor_dialog_mode = 0;
	/**
	 * Dialog states. syronor_kakin_mode reuses the PointChk (1) and PointBuy (2) values to remember
	 * which flow started billing.
	 */
	private static final int DlogModeNull = 0;
	private static final int DlogModePointChk = 1;
	private static final int DlogModePointBuy = 2;
	/**
	 * Set by the billing callback; syronor_point_dialog returns 0 for this state and then resets
	 * it to DlogModeNull.
	 */
	private static final int DlogModeBillingSuccess = 3;
	private static final int DlogModeBillingFailed = 4;
	/**
	 * Set by onBillingResume when a point dialog was open; like the success and failure states, it
	 * is cleared on the next poll.
	 */
	private static final int DlogModeBillingResume = 5;

	// 広告表示と課金ライブラリ
	private syronorAdvPop	adv; 
	/**
	 * Built lazily by syronor_billing_create. Every wrapper below checks it for null, so before
	 * that they do nothing and point reads return 0.
	 */
	private SyronorBilling mBilling = null;

	// 課金処理のモード（ポイント確認・ポイント購入）
	public static int syronor_kakin_mode = 0;
	// ポイント購入前に課金アイテムを所持
	public static int non_use_kakin_item_get = 0;
	/**
	 * Balance recorded when a point screen opens, at init, or after user_syronor_point_update.
	 * user_syronor_point_add_get subtracts it from the current balance, so 120 recorded and 170
	 * now gives 50.
	 */
	public static int user_kakin_point_now;
	/**
	 * Last gain computed by user_syronor_point_add_get; reset to 0 whenever a point screen opens
	 * or billing is initialised.
	 */
	public static int user_kakin_point_add;
	
	
	/**
	 * Last position accepted by showNews, kept so onResume can put the news panel back in the same
	 * place. Both start at -1, which showNews rejects.
	 */
	private int news_y;
	private int news_x;

	@Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A second instance created while create_flg is 1 finishes at once. onDestroy of the
        // instance that set the flag resets it so a later launch can start again.
        if(create_flg == 0){
        	// Hides the system bars before the game view is shown.
        	this.full_screen_chg();
        	// myact is what onDestroy compares against to decide whether to reset create_flg, and
        	// it is the Context several helpers below use.
        	myact = this;
        	create_flg = 1;
        	// Only the exact Japanese-Japan locale picks ja; any other locale, including Japanese
        	// with no country, picks en for the ad helper. isEnglishMode accepts both Japanese
        	// forms.
        	if (Locale.JAPAN.equals(Locale.getDefault())) {
    			la = "ja";
    		} else {
    			la = "en";
    		}
        	// -1 means no news position has been given yet.
        	news_y = -1;
			news_x = -1;
        } else {
        	// The duplicate leaves myact null, so its own onDestroy does not reset create_flg for
        	// the running instance.
        	this.finish();  // 起動済みなら終わる。
        }
    }
    @Override
    public void onStart(){
    	super.onStart();
    	// Both tracker hooks are empty; analytics work goes through analytics_create and
    	// analytics_send only.
    	EasyTracker_start();
    }
    @Override
    public void onResume(){
    	super.onResume();
    	// Immersive mode can be lost while in the background, so it is applied again on each
    	// resume.
    	this.full_screen_chg();
    	// The ad helper is built on the first resume with the language code chosen in onCreate,
    	// and it is freed in onDestroy.
    	if (adv == null) {
    		adv = new syronorAdvPop(this, la);
    	}
		// Brings back the news panel that onPause hid, unless hideEverything has cleared
		// showingNews in the meantime.
		if (showingNews) {
			showNews(news_x, news_y);
		}
    	// Turns a point dialog that was open across the pause into the resume state, which the
    	// game's next syronor_point_dialog poll reports and clears.
    	onBillingResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Hides ads and news but leaves showingNews set, so onResume shows the news again at the
        // stored position.
        hide();
    }
  
    @Override
    protected void onStop(){
    	super.onStop();
    	EasyTracker_stop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (myact == this) create_flg = 0;
        if (adv != null) {
        	// Releases the ad views; a new instance builds its own helper on its first resume.
        	adv.freeAdvView();
			adv = null;
		}
    }
    
 // Touchイベントの処理
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch-down applies full-screen again in case the bars were revealed.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.full_screen_chg();
				break;
		}
	    return super.onTouchEvent(event);
	}
	
	// ***************************************************************************************************
	// **** 課金処理
	// ***************************************************************************************************
	public void onBillingResume() { 
		// ポイント表示画面を再表示
		if (syronor_dialog_mode == BillingUnityActivity.DlogModePointBuy ||
			syronor_dialog_mode == BillingUnityActivity.DlogModePointChk) {
			// If a point dialog was open when the app was paused, report it as resumed.
			// syronor_point_dialog clears this state after one read.
			syronor_dialog_mode = BillingUnityActivity.DlogModeBillingResume;
		}
	}
	
    // ポイントを利用する課金ライブラリ　初期化
	public void syronor_billing_create() {
		// Only the first call builds the library and registers the callback; later calls keep
		// both.
		if(mBilling == null) {
			mBilling = new SyronorBilling(this,SyronorBilling.MARKET_PACKAGE_AUTO,5000,false,true);
			
			// The callback is set on the library class itself and reaches this activity's
			// resources and point wrappers through the anonymous class.
			SyronorBilling.setCallback(new SyronorBilling.SyronorBillingCallback() {
		        @Override
		        public void onBillingSuccess(String item) {
		        	// Set first, so the game's next poll sees success even when no points are
		        	// added.
		        	syronor_dialog_mode = BillingUnityActivity.DlogModeBillingSuccess;
					
		        	// 以前購入してるアイテムについては、加算しない
					if (syronor_kakin_mode == BillingUnityActivity.DlogModePointBuy ||
						syronor_kakin_mode == BillingUnityActivity.DlogModePointChk) {
						if (non_use_kakin_item_get == 0) { // 購入前に所持アイテム無し
							// Each configured code that is now entitled adds the configured point
							// amount once per success. For example, two entitled codes and an
							// amount of 100 add 200.
							String[] kb_item_code	= getResources().getStringArray(R.array.kb_item_code);
							for(String syronor_item : kb_item_code) {
								if (syronor_buy_item_chk(syronor_item) == true) {
									syronor_point_add(getResources().getInteger(R.integer.kb_item_add_point));
								}
							}
						}
						// Both flags are cleared, so a later success without a new point screen
						// adds nothing.
						non_use_kakin_item_get = 0;
						syronor_kakin_mode = DlogModeNull;
					}
		        }
		            
		        @Override
		        public void onBillingFailed(String item) {
		        	// Leaves syronor_kakin_mode and non_use_kakin_item_get unchanged; the next
		        	// point screen resets them.
		        	syronor_dialog_mode = BillingUnityActivity.DlogModeBillingFailed;
		        }
		    });
			
		}
	}
	
	
	// 購入済みアイテムの復元をリクエストする
	public void syronor_restore_req() {
		if(mBilling != null) {
			mBilling.requestRestore();
		}
		
	}
	
	// 課金処理をコールする
	public void syronor_billing_req() {
		
		if(mBilling != null) {
			// Passes every configured item code to the library in one request.
			String[] kb_item_code	= getResources().getStringArray(R.array.kb_item_code);
			mBilling.requestBilling(kb_item_code);
		}
	}
	// ポイントを減算する
	public void syronor_point_use(int MinusPoint) {
		if(mBilling != null) {
			// Expects a positive amount; user_syronor_point_update negates a negative difference
			// before calling this.
			mBilling.usePoint(MinusPoint);
		}
	}
	
	// ポイントを加算する
	public void syronor_point_add(int PlusPoint) {
		if(mBilling != null) {
			mBilling.appendPoint(PlusPoint);
		}
	}
	
	// 現在のポイントを取得する
	public int syronor_point_get() {
		// Stays 0 when billing is not created, which callers cannot tell apart from an empty
		// balance.
		int now_point = 0;
		if(mBilling != null) {
			now_point = mBilling.getPoint();
		}
		return now_point;
	}
	
	// ポイントの最大値を設定する
	public void syronor_point_max_set(int max_point) {
		if(mBilling != null) {
			mBilling.setMaxPoint(max_point);
		}
	}
	
	// 購入済み（有効な権利あり）のアイテムか判定する
	public boolean syronor_buy_item_chk(String item_code) {
		boolean buy_run = false;
		
		if (mBilling != null) {
		// Returns false whenever mBilling is null, even if items are owned, so call
		// syronor_billing_create first.
		HashSet<String> hs = SyronorBilling.getEntitledItem(this);
			// Linear search of the entitled set; the result is false when the code is absent or
			// the set is empty.
			for(String chk_item: hs) {
				if (chk_item.equals(item_code)) {
					buy_run = true;
					break;
				}
			}
		}
		return buy_run;
	}
	
	// ***************************************************************************************************
	// ****  課金処理の初期化
	// ***************************************************************************************************
	public int syronor_kakin_init() {
		// Clears any stale dialog state first, so a new session polls -1 from
		// syronor_point_dialog.
		syronor_dialog_mode 	= DlogModeNull;
		syronor_billing_create();
		// The balance is read before the library is zeroed, so the return value is the balance
		// held before this call. For example, 300 stored returns 300 and leaves 0 in the library.
		user_kakin_point_now = syronor_point_get();
		if(mBilling != null) {
			// 呼び出し時には、０にしておく。
			mBilling.setPoint(0);
		}
		user_kakin_point_add = 0;
		return user_kakin_point_now;
	}
	// ***************************************************************************************************
	// **** ポイントダイアログ状況 
	// ***************************************************************************************************
	// ダイアログ状態なし：-1
	// それ以外          ：0
	// 課金完了・失敗・再開の状態は、参照後にクリアする。
	// ***************************************************************************************************
	public int syronor_point_dialog() {
		// Returns 0 for an open point screen (modes 1 and 2) and for the three end states. The end
		// states are reset here, so the call after one of them returns -1.
		int dlog_stat = 0;
		switch(syronor_dialog_mode) {
			case DlogModeNull:
				dlog_stat = -1;
				break;
			case DlogModeBillingSuccess:
			case DlogModeBillingFailed:
			case DlogModeBillingResume:
				syronor_dialog_mode = DlogModeNull; 
				break;
			default:
				break;
		}
		return dlog_stat;
	}
	// ***************************************************************************************************
	// ****  ポイント制 　ポイント所持画面の表示
	// ***************************************************************************************************
	public void syronor_point_chk() {
		// Starting balance from which user_syronor_point_add_get later measures the gain.
		user_kakin_point_now = syronor_point_get();
		user_kakin_point_add = 0;
		syronor_dialog_mode = DlogModePointChk;
		syronor_kakin_mode = DlogModePointChk;
		// Reset before the ownership scan, so only the current entitlements decide whether the
		// callback withholds points.
		non_use_kakin_item_get = 0;
		// 所持アイテムの確認
		String[] kb_item_code	= getResources().getStringArray(R.array.kb_item_code);
		for(String syronor_item : kb_item_code) {
			if (syronor_buy_item_chk(syronor_item) == true) {
				// 所持している場合、ポイント加算しない、というフラグを立てる。
				non_use_kakin_item_get = 1;
			}
		}
		// Asks for a restore of owned items rather than starting a purchase as syronor_point_buy
		// does.
		syronor_restore_req();
	}
	
	
	// ***************************************************************************************************
	// ****  ポイント制 　ポイント購入画面の表示　エラー時はダイアログ状態が失敗になる
	// ***************************************************************************************************
	public void syronor_point_buy() {
		user_kakin_point_now = syronor_point_get();
		user_kakin_point_add = 0;
		syronor_dialog_mode = DlogModePointBuy;
		syronor_kakin_mode = DlogModePointBuy;
		non_use_kakin_item_get = 0;
		// 所持アイテムの確認
		String[] kb_item_code	= getResources().getStringArray(R.array.kb_item_code);
		for(String syronor_item : kb_item_code) {
			if (syronor_buy_item_chk(syronor_item) == true) {
				// 所持している場合、ポイント加算しない、というフラグを立てる。
				non_use_kakin_item_get = 1;
			}
		}
		// The outcome arrives later through the callback from syronor_billing_create, which moves
		// syronor_dialog_mode to success or failure.
		syronor_billing_req();
	}

	// 購入したポイント量を取得する
	public int user_syronor_point_add_get() {
		// 開始時のポイントとの差分を加算量とする
		user_kakin_point_add = syronor_point_get() - user_kakin_point_now;
		// For example, a start of 120 and 170 now returns 50. The result is negative if points
		// were used in between.
		return user_kakin_point_add;
	}
	
	// ポイント情報の更新（復旧時等）
	public void user_syronor_point_update(int nowUserPoint) {
		// Moves the library balance to nowUserPoint through an add or a use. For example, a
		// library balance of 80 and a wanted 50 gives -30, so 30 is used; equal values change
		// nothing.
		int newAddPoint 	= nowUserPoint - syronor_point_get();
		if (newAddPoint > 0) {
			syronor_point_add(newAddPoint);
			
		} else if (newAddPoint < 0) {
			// マイナス値を正値にしてから利用する。
			syronor_point_use(newAddPoint * -1);
		}
		// 更新したので、更新後のユーザーポイントを保存
		user_kakin_point_now = syronor_point_get();
	}

	public void sendMail(String title) {
		// Sends an empty body; only the title comes from the caller.
		SendMail.otoiawase(this, title, "");
	}
	
	/**
	 * True while the news panel should be visible; only hideEverything clears it, pausing does
	 * not.
	 */
	private boolean showingNews = false;
	public void showNews(int x, int y) {
		// Negative coordinates are ignored entirely, and the stored position is kept.
		if(x >= 0 && y >= 0)
		{
			news_x = x;
			news_y = y;
			
			if(adv != null)
			{
				// If adv is still null (before the first resume), nothing is shown and showingNews
				// stays as it was.
				showingNews = true;
				// Changes to the ad views are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						adv.adv_view(x, y);
					}
				});
			}
		}
	}
	
	private boolean showingAds = false;
		
	public void hideEverything() {
		// ニュース広告・バナー広告を非表示にする
		showingNews = false;
		showingAds = false;
		hide();
	}
	
	// ニュース広告・バナー広告を非表示にする
	private void hide() {
		if (adv != null) {
		    runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	adv.adv_view_off();
				}
		    });
		}
	}
	
	// URLページを開く処理
	// def_url;  開きたいURL
	// err_url;  上記失敗時に開くURL
	public int jump_web_page2(String def_url,String err_url) {
		web_url = def_url;
		web_err_url = err_url;
		
		// exe_page_dialog returns -1 only when building or starting the view intent throws.
		if(exe_page_dialog() < 0) {  // Webページを開けなかった場合は、エラーページを開く
			// An empty fallback means no second attempt is made.
			if(web_err_url.equals("") == false) {
				web_url = web_err_url;
				exe_page_dialog();
			}
		}
		// Returns 0 whether or not either page opened.
		return 0;
	}

	// web_url のページを開く。失敗時は -1 を返す
	public int exe_page_dialog() {
	    int PageRun = 0;
	    
	    try
	    {
	    	// Any exception here, such as no app being able to handle the link, makes the method
	    	// return -1.
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web_url));
	    	myact.startActivity(intent);
	    }
	    catch( Exception e )
	    {
	    	return -1;
	    }
	    
	    return PageRun;
	}

    // 署名チェック処理用
    static String sec_key00 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0WwajI3C83fulyAqG85PRtWF8L9no6ENsx9iPd"; 
    /**
     * sec_key00, sec_key01, sec_key02_01, sec_key03_01 and sec_key04 are joined in crack_chk as
     * the starting value of myKey.
     */
    static String sec_key01 = "WAq3OCKZoEtESluAv49yTvMEB7NSUQND3h1XneSsNDlyv9rJO41PH2aBydhNytf5NOqINi5Yb+9PZLzjho";
    static String src_key02 = "FAPtvpF0pxtZ60sYzBLsq5ewdqyjVq70V1knHC5YthPpSzhnd9ZL5nj0Ky0XZQr1clQbXd/CnfcLuLFTeu";
    static String sec_key02_01 = "PTcnqZpLc60y9Pq811+ruLzF0zakz/ULPDUvqAKQj9xFXV7hDZfd3gOninLk/6lzxG78verb/Uu+ZHQslB";
    static String sec_key03 = "AFAPtvpF0pxtZ60sYzBLsq5ewdqyjVq70V1knHC5YthPpSzhnd9ZL5nj0Ky0XZQr1clQbXd/CnfcLuLFTeu";
    static String sec_key03_01 = "FAPtvpF0pxtZ60sYzBLsq5ewdqyjVq70V1knHC5YthPpSzhnd9ZL5nj0Ky0XZQr1clQbXd/CnfcLuLFTeu";
    static String sec_key04 = "OoYxmO5/JHdFGqUw1O96k4xEZz3sWU5q3HWkH43cNG9dW12BWNIrM6xcYwIDAQAB";

    static String sec_key00_ = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0WwajI3C83fulyAq";
    static String sec_key01_ = "G85PRtWF8L9no6ENsx9iPdWAq3OCKZoEtESluAv49yTvMEB7NSUQND3h1Xne";
    static String sec_key02_ = "SsNDlyv9rJO41PH2aBydhNytf5NOqINi5Yb+9PZLzjhoPTcnqZpLc60y9Pq8";
    static String sec_key03_ = "11+ruLzF0zakz/ULPDUvqAKQj9xFXV7hDZfd3gOninLk/6lzxG78verb/Uu+";
    static String sec_key04_ = "ZHQslBFAPtvpF0pxtZ60sYzBLsq5ewdqyjVq70V1knHC5YthPpSzhnd9ZL5n";
    static String sec_key05_ = "j0Ky0XZQr1clQbXd/CnfcLuLFTeuOoYxmO5/JHdFGqUw1O96k4xEZz3sWU5q";
    static String sec_key06_ = "3HWkH43cNG9dW12BWNIrM6xcYwIDAQAB";
    
    /**
     * The _1, _2, _3 and _4 groups are joined in that order in crack_chk to form the expected
     * string myKeyOld.
     */
    static String sec_key01_1 = "308202bf30820228a00302010202044b4d2edf300d06092a864886f70d01";
    static String sec_key02_1 = "010505003081a2310b3009060355040613024a5031123010060355040813";
    static String sec_key03_1 = "094869726f7368696d613119301706035504071310486967617368696869";
    static String sec_key04_1 = "726f7368696d61311e301c060355040a13154b6f746f62756b6920536f6c";
    static String sec_key05_1 = "7574696f6e20436f2e311e301c060355040b13154d6f62696c6520427573";
    static String sec_key06_1 = "696e65737320446570742e312430220603550403131b4b6f746f62756b69";
    
    static String sec_key01_2 = "20536f6c7574696f6e20436f2e2c204c74642e3020170d31303031313330";
    static String sec_key02_2 = "32323433315a180f32303634313031363032323433315a3081a2310b3009";
    static String sec_key03_2 = "060355040613024a5031123010060355040813094869726f7368696d6131";
    static String sec_key04_2 = "19301706035504071310486967617368696869726f7368696d61311e301c";
    static String sec_key05_2 = "060355040a13154b6f746f62756b6920536f6c7574696f6e20436f2e311e";
    static String sec_key06_2 = "301c060355040b13154d6f62696c6520427573696e65737320446570742e";
    
    static String sec_key01_3 = "312430220603550403131b4b6f746f62756b6920536f6c7574696f6e2043";
    static String sec_key02_3 = "6f2e2c204c74642e30819f300d06092a864886f70d010101050003818d00";
    static String sec_key03_3 = "30818902818100a4def48d75e36d80c009a17f626eba999fcc70291c5d42";
    static String sec_key04_3 = "454aa4a19fb3c1194555c646702b4911e0f38a8348c2c9517a3ce8353648";
    static String sec_key05_3 = "06140c75ca19083e2407b174f2cb789d3413bbe903ab58d4fd9ce694d1b8";
    static String sec_key06_3 = "5882ac468b59cc0bf5bd6e33f1abe969ddc63947780df2e45b39108151ab";
    
    static String sec_key01_4 = "130f584363327d1aa20580422c88870203010001300d06092a864886f70d";
    static String sec_key02_4 = "0101050500038181001f4dfc65b7cdf24f1964a8539e5e81a81c2503205c";
    static String sec_key03_4 = "257b68a430f2b46d41e8a0f31dcac31cce6535a992a7b3e731298e87e467";
    static String sec_key04_4 = "50cd04413a986a0b0db54c7829fc00b6dbfe85eaf14730a288d81d400fc3";
    static String sec_key05_4 = "133bb2451ba70cb40ce7e8106580e3dd106840b48d2516be055d6aec9244";
    static String sec_key06_4 = "16afaf6eadf057e47d55d37c15428b799e";
    
    // アプリの署名が想定の署名と異なれば 1 を返す
    public int crack_chk() {
    	int ret_code = 0;

	
    	PackageManager pm = myact.getPackageManager();
    	PackageInfo pi;
    	Signature[] sign = null;
    	String myKey = "";
    	String myKeyOld = "";

    	
    	String strKey1 = 
    			sec_key01_1 +
    			sec_key02_1 +
    			sec_key03_1 +
    			sec_key04_1 +
    			sec_key05_1 +
    			sec_key06_1 ;
    	
    	String strKey2 = 
    			sec_key01_2 +
    			sec_key02_2 +
    			sec_key03_2 +
    			sec_key04_2 +
    			sec_key05_2 +
    			sec_key06_2 ;
    	
    	String strKey3 = 
    			sec_key01_3 +
    			sec_key02_3 +
    			sec_key03_3 +
    			sec_key04_3 +
    			sec_key05_3 +
    			sec_key06_3 ;
    	
    	String strKey4 = 
    			sec_key01_4 +
    			sec_key02_4 +
    			sec_key03_4 +
    			sec_key04_4 +
    			sec_key05_4 +
    			sec_key06_4 ;
    	
    	// 署名が取れなかった場合の比較値
    	myKey = 
    			sec_key00 +
    			sec_key01 +
    			sec_key02_01 +
    			sec_key03_01 +
    			sec_key04 ;
    	
    	// 想定の署名
    	myKeyOld = strKey1  + strKey2  + strKey3  + strKey4 ;
    	
        try {
        	// Only the first signature is used. When the array is empty, myKey keeps its pre-built
        	// value and is compared as it is.
        	pi = pm.getPackageInfo(myact.getPackageName(), PackageManager.GET_SIGNATURES);

        	sign = pi.signatures;
        	
        	if( sign.length > 0 )
        	{
	        	// toCharsString encodes the signature bytes as hex text.
	        	myKey = sign[0].toCharsString();
	        }

        } catch (PackageManager.NameNotFoundException e) {
        	// A missing package leaves myKey empty, so the comparison below fails and 1 is
        	// returned.
        	myKey = "";
        }

        if( myKey.equals( myKeyOld ) == false )
        {
        	ret_code = 1;
        }

    	
    	return ret_code;
    }
    
    // 製品名の取得   
    public String model_name_get() {
    	return android.os.Build.MODEL;
    }

    
   // Xperia Playかどうかのチェック
    public int xplay_chk() {
    	int ret_code = 0;
    	
    	String model = this.model_name_get();
    	
    	// The comparison is case-sensitive against Build.MODEL as the device reports it.
    	if(model.startsWith("R800") || model.equals("SO-01D")) {
    		ret_code = 1;
    	}
    	return ret_code;
    }
    
    // ナビゲーションキーが露出しているかどうかのチェック
    public int xplay_key_chk() {
    	int ret_code = 0;
    	// Returns 1 only for NAVIGATIONHIDDEN_NO; the hidden and undefined values both give 0.
    	if(getResources().getConfiguration().navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) {
    		ret_code = 1;
    	}
    	return ret_code;
    }
 
    // 英語モードの取得（日本語設定以外の場合は、英語モードへ）
    public boolean isEnglishMode() {
    	boolean is_eng;

    	// Japanese with or without the JP country counts as Japanese here, unlike the la choice in
    	// onCreate.
    	if (Locale.getDefault().equals(Locale.JAPAN) == true || Locale.getDefault().equals(Locale.JAPANESE) == true) {
        	is_eng = false;
        } else {
        	is_eng = true;
        }
    	return is_eng;
    }  

    // バージョン番号の取得
    public String ver_str_get() {

    	PackageManager aPackageManager = myact.getPackageManager();
    	// Returned unchanged when the package lookup throws.
    	String	aStr = "0.0.0";
    	PackageInfo	aPackageInfo;
    	try {
    		// manifestに記載された、アプリのversionNameが設定される
    		aPackageInfo = aPackageManager.getPackageInfo(myact.getPackageName(), PackageManager.GET_META_DATA);
    		aStr = aPackageInfo.versionName;
    	} catch (Exception e) {
    	}

    	
    	return  aStr;
    }
    
    // ネットワークステータスチェック処理
    public boolean netWorkCheck() {
    	boolean ret;
    	ConnectivityManager manager = (ConnectivityManager)myact.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// With no active network, the method returns false.
    	NetworkInfo ni = manager.getActiveNetworkInfo();
    	if (ni != null) {
    		ret = ni.isConnected();
    	} else {
    		ret = false;
    	}
    	return ret;
    }


	// Easy Tracker用（処理なし）
	void EasyTracker_start() {
	}
	
	void EasyTracker_stop() {
	}
		
	Tracker getTracker() {
		return tracker;
	}
	

	// Google Analytics 利用準備
	public void analytics_create() {
		// The flag and the tracker are static, so the tracker is created once and later instances
		// send through it.
		if (ana_create_flg == 0) {
			ana_create_flg = 1;
			 
			// xmlの設定からトラッカーを作成する。
			GoogleAnalytics ga_ins = GoogleAnalytics.getInstance(myact);
			// The tracker is configured from the analytics XML resource.
			tracker = ga_ins.newTracker(R.xml.analytics);
	        
		}
	}
	// Google Analytics create情報　クリア
	public void analytics_destroy() {
		// Only clears the flag, so sends stop. The tracker object stays, and a later
		// analytics_create builds a new one.
		if (ana_create_flg != 0) {
			ana_create_flg = 0;
			
		}
	}
	// Google Analytics イベント送信
	public void analytics_send (String event_category,String event_action,String event_label,long event_value) {
		// Events sent before analytics_create, or after analytics_destroy, are dropped without
		// error.
		if (ana_create_flg != 0) {
			getTracker().send(new HitBuilders.EventBuilder()
            .setCategory(event_category)
            .setAction(event_action)
            .setLabel(event_label)
            .setValue(event_value).build());
		}
	}

	// 全画面の状態遷移処理
	public void full_screen_chg() {

		// The immersive flags need API 19; older versions keep whatever bars the theme gives.
		if (android.os.Build.VERSION.SDK_INT >= 19)
		{
			final View decor = this.getWindow().getDecorView();
			// ステータスバー・ナビゲーションバーを隠す
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									   View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
									   View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
									   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
									   View.SYSTEM_UI_FLAG_FULLSCREEN |
									   View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

			// バーが表示されたら、再度隠す
			decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// Applies the flags again only when the fullscreen bit was cleared, for
					// example after a swipe reveals the bars.
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
												    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
												    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
												    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
												    View.SYSTEM_UI_FLAG_FULLSCREEN |
												    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					}
				}
			});
		}
	}
	
	// 本体にユーザ独自の情報付き保存
	public void preference_stat_set(String user_key, int val) {
	    // Uses the app's default preferences file; commit writes synchronously and its success
	    // result is ignored.
	    SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor e= sp.edit();

	    e.putInt(user_key, val);
	    e.commit();
	}

	// 本体保存の利用された情報を取り出す
	public int preference_stat_chk(String user_key) {
		int ret_param;
	    SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
	    // Missing keys read as 0, so a stored 0 and no value look the same.
	    ret_param= sp.getInt(user_key, 0);
		return ret_param;
	}
	
}
