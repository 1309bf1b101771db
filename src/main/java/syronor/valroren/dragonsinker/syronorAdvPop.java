/*
 * Shows a popup at the bottom of the activity that holds a WebView of remote pages, or a small
 * animated icon when collapsed, and decides what to show from an HTTP version check. The
 * constructor loads saved settings, measures the visible window and, if a network is connected,
 * starts an AsyncTask that sends app, device and screen data as query parameters. The reply either
 * rebuilds the popup with a new version, height and page ("UPDATE") or reuses the stored ones
 * ("OK"). Calls to adv_view made while the reply is pending are stored and replayed when it
 * arrives. openFlag is saved across runs and chooses the expanded or collapsed form. freeAdvView
 * stops the task, destroys the WebView and recycles the icon bitmaps.
 */
package syronor.valroren.dragonsinker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class syronorAdvPop {
// 定数宣言
	private final int WC				= ViewGroup.LayoutParams.WRAP_CONTENT;		// WC_FINALの定義
	private final int FP				= ViewGroup.LayoutParams.FILL_PARENT;		// FP_FINALの定義
	/**
	 * Keys in the private "SYRONOR_ADVER" preferences. Version, height and page are written only
	 * after a valid UPDATE reply; the open state is written on every toggle.
	 */
	private static final String KEY		= "ADV_VER_KEY";							// バージョンキー
	private final String syronor_ver_chack= "http://www.games-publisher.example/ad/get_ver.php?";	// バージョン確認URL
	private final String syronor_web_url= "http://www.games-publisher.example/ad/";					// ベースURL
	private static final String KEY2	= "HIGHT_VER_KEY";							// Web表示高さ
	private static final String KEY3	= "HTML_NAME_KEY";							// 表示htmlページ名
	private static final String KEY4	= "OPEN_FLAG";								// 画面展開状況
// メンバ変数宣言
	public int webHight			= 0;					// Web表示高さ
	private String pac_name		= "";					// パッケージ名
	private Activity _this;								// アクティビティの参照
	private syronor_advUpdata advup;						// 非同期タスク設定
	/**
	 * True when the popup may be shown. It is cleared while a check is pending, so adv_view only
	 * records the request.
	 */
	private boolean newsChack;							// 情報表示許可
	/**
	 * Set when adv_view is called during a pending check; the reply handler reads it, shows the
	 * popup, and clears it.
	 */
	private boolean viewFlag;							// 情報表示フラグ
	private RelativeLayout advReLayout;					// メインレイアウト
	private ImageView imgclosebtn;						// クローズボタン
	private ProgressBar pbar;							// Webページ進捗度
	private LinearLayout pbarLayout;					// Webページ進捗度レイアウト
	private WebViewClient wvc;							// Webクライアント
	private WebChromeClient wcc;						// Webクロームクライアント
	private WebView set_web;							// Webビュー
	private RelativeLayout popLayout;					// ポップアップ用メインレイアウト
	private PopupWindow popView;						// ポップアップ
	private SharedPreferences pref;						// アプリ設定
	private SharedPreferences.Editor editor;				// アプリ設定保存オブジェクト
	private String adv_ver		= "";					// バージョン情報
	private String _la;									// 言語情報
	private String dev_name		= "";					// 端末名
	private int disply_x;								// 表示領域幅
	private int disply_y;								// 表示領域高さ
	private int news_x;									// アイコン表示位置(x座標)
	private int news_y;									// アイコン表示位置(y座標)
	/**
	 * When true, adv_view places the icon at 0,0 and ignores the coordinates it was given.
	 */
	private boolean defaultflag;						// 表示位置デフォルト設定フラグ
	private String access_html	= "";					// アクセスページ
	private animeView newsButton;						// 情報表示ボタン
	/**
	 * Saved under KEY4 and true on first run, so the expanded panel is the first thing shown.
	 */
	private boolean openFlag;							// オープンフラグ
	private LinearLayout advViewLayout;					// 情報表示最上位レイアウト
// コンストラクタ
	public syronorAdvPop(Activity activity,String la) {
		_this = activity;
		_la = la;
		
		pref = _this.getSharedPreferences("SYRONOR_ADVER", Activity.MODE_PRIVATE);
		editor = pref.edit();

		// Starts true so that, without a network, adv_view is not deferred; popView is still null
		// then, so nothing appears.
		newsChack = true;
		viewFlag  = false;

		adv_ver = pref.getString(KEY, "");
		webHight= pref.getInt(KEY2, 0);
		access_html = pref.getString(KEY3, "");
		openFlag= pref.getBoolean(KEY4, true);

		pac_name = _this.getPackageName();

		news_x = 0;
		news_y = 0;
		defaultflag = true;

		try {
			// The model goes into the query string and is URL-encoded; if encoding fails, dev_name
			// stays "".
			dev_name = URLEncoder.encode(Build.MODEL,"utf-8");
		} catch(UnsupportedEncodingException e1) {}

		// Starts the check at once, so the window must already have a decor view when this runs.
		newAdvChack();

	}
// ポップアップ生成
	@SuppressLint({"InlinedApi", "SetJavaScriptEnabled"})
	private void create_popwindow(boolean anime) {
		// Touching the icon expands it. It dismisses the current popup, saves openFlag as true,
		// swaps visibility, and shows the popup again through adv_view, which then takes the
		// expanded branch.
		newsButton = new animeView(_this){
			@Override
			public void touch() {
				adv_view_off();
				openFlag = true;
				editor.putBoolean(KEY4, true);
				editor.commit();

				newsButton.setVisibility(View.GONE);
				advViewLayout.setVisibility(View.VISIBLE);
				adv_view(news_x, news_y, defaultflag);
			}
		};

		advViewLayout = new LinearLayout(_this);
		advViewLayout.setLayoutParams(new LayoutParams(FP,WC));
		advViewLayout.setOrientation(LinearLayout.VERTICAL);
		advViewLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		advViewLayout.setGravity(Gravity.RIGHT);
		advViewLayout.setVisibility(View.GONE);

		imgclosebtn = new ImageView(_this);
		// Looks up the drawable by name at run time, so the resource must exist in the host
		// package.
		imgclosebtn.setImageResource(_this.getResources().getIdentifier("close_tab", "drawable", _this.getPackageName()));
		imgclosebtn.setLayoutParams(new LayoutParams(webHight / 3 * 2,webHight / 3));
		imgclosebtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Acts only on ACTION_UP. Returning true consumes the whole gesture, so the view
				// also receives the up event.
				if (action == MotionEvent.ACTION_UP) {
					adv_view_off();
					openFlag = false;
					editor.putBoolean(KEY4, false);
					editor.commit();

					advViewLayout.setVisibility(View.GONE);
					newsButton.setVisibility(View.VISIBLE);
					
					// Shows the popup again as the icon, at the position stored by the last
					// adv_view call.
					adv_view(news_x, news_y, defaultflag);
					
				}
				return true;
			}
		});

		advViewLayout.addView(imgclosebtn);

		advReLayout= new RelativeLayout(_this);
		advReLayout.setLayoutParams(new LayoutParams(FP,webHight));
		advReLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
		advReLayout.setGravity(Gravity.CENTER);

		set_web = new WebView(_this);
		set_web.setBackgroundColor(Color.argb(0, 0, 0, 0));
		set_web.setLayoutParams(new LayoutParams(FP,webHight));
		// Pages under the base URL stay in the WebView and show the spinner. Any other URL is
		// stopped and handed to ACTION_VIEW, so it opens outside the app.
		wvc = new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 広告ページ以外は外部ブラウザで開く
				if (url.startsWith(syronor_web_url)){
					if (pbar != null) pbar.setVisibility(View.VISIBLE);
				}else{
					set_web.stopLoading();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					_this.startActivity(i);
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if (pbar != null) pbar.setVisibility(View.GONE);
			}
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (pbar != null) pbar.setVisibility(View.GONE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself, so only onPageStarted
				// decides whether a link leaves the app.
				return false;
			}
		};

		wcc = new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		};
		set_web.getSettings().setJavaScriptEnabled(true);		// javascript有効化
		set_web.getSettings().setUseWideViewPort(true);			// ワイドビューポート有効化
		// Cache is used first, so showing the popup again reuses loaded content; the UPDATE path
		// clears the cache to force fresh pages.
		set_web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);	// キャッシュ設定

		set_web.setVerticalScrollbarOverlay(true);				// スクロールバーをオーバーレイ表示
		set_web.setHorizontalScrollBarEnabled(false);			// 横スクロールバー非表示
		set_web.setWebChromeClient(wcc);						// Web状態対応設定
		set_web.setWebViewClient(wvc);

		// The page name comes from the preferences or from the latest UPDATE reply, appended to
		// the base URL.
		set_web.loadUrl(syronor_web_url + access_html);

		advReLayout.addView(set_web);

		// A transparent layer the same height as the WebView sits on top of it in the same
		// RelativeLayout, so the spinner is centred over the page.
		pbarLayout = new LinearLayout(_this);
		pbarLayout.setLayoutParams(new LayoutParams(FP,webHight));
		pbarLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		pbarLayout.setGravity(Gravity.CENTER);

		pbar = new ProgressBar(_this);
		pbar.setBackgroundColor(Color.argb(0, 0, 0, 0));
		pbar.setLayoutParams(new LayoutParams(WC,WC));

		pbarLayout.addView(pbar);
		advReLayout.addView(pbarLayout);

		advReLayout.setGravity(Gravity.CENTER);
		advViewLayout.addView(advReLayout);

		// The stored open state sets the first visibility. The icon animates only when collapsed
		// and anime is true, which happens only after an UPDATE reply.
		if (openFlag){
			newsButton.setVisibility(View.GONE);
			advViewLayout.setVisibility(View.VISIBLE);
		}else{
			if (anime) newsButton.flagOn();
		}

		int height;

		// The close-tab row above the panel adds a third; for example 300 + 100 = 400.
		height = (webHight / 3) + webHight;

		// ポップアップメインレイアウト
		popLayout = new RelativeLayout(_this);
		popLayout.setLayoutParams(new LayoutParams(FP,height));
		popLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));

		RelativeLayout.LayoutParams news_param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		news_param.setMargins(0, 0, 0, 0);
		popLayout.addView(newsButton,news_param);
		popLayout.addView(advViewLayout);

		// ポップアップ設定
		popView = new PopupWindow(_this.getWindow().getDecorView());
		popView.setBackgroundDrawable(null);
		popView.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popView.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popView.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popView.setContentView(popLayout);

	}
// 現在の最新広告オープン状態外部取得
	public boolean reOpenFlag() {
		return openFlag;
	}
// 広告状態確認
	public void newAdvChack() {
		// スクリーン高さ・スクリーン幅取得
		View decor = _this.getWindow().getDecorView();

		// The visible frame leaves out system bars. Its width and height are sent to the server as
		// y and t.
		Rect rect = new Rect();
		decor.getWindowVisibleDisplayFrame(rect);
		disply_x = rect.right - rect.left;
		disply_y = rect.bottom - rect.top;

		ConnectivityManager cm = (ConnectivityManager)_this.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// With no connected network no request is made, and the flags and popup stay as they were.
		if (nInfo != null){
			if (nInfo.isConnected()){
				newsChack = false;
				httpStart();
			}
		}

	}
// 広告表示
	public void adv_view() {
		// Shows the icon at the top-left corner.
		adv_view(0, 0, true);
	}
// 広告表示
	public void adv_view(int x,int y) {
		// Uses the given coordinates as the icon's window position.
		adv_view(x,y,false);
	}
	public void adv_view(int x,int y, boolean defaule) {
		// The position is stored even when the show is deferred, so the reply handler uses the
		// same place.
		defaultflag = defaule;
		news_x = x;
		news_y = y;
		if (newsChack){
			// popView is null until a reply of UPDATE, or of OK with a stored version, has built
			// it.
			if (popView != null){
				if (defaultflag){
					news_x = 0;
					news_y = 0;
				}
				// Expanded: full width, anchored to the bottom, page reloaded. Collapsed:
				// wrap-size window at x,y, since NO_GRAVITY makes them absolute window
				// coordinates.
				if (openFlag){
					newsButton.setVisibility(View.GONE);
					advViewLayout.setVisibility(View.VISIBLE);
					popView.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					popView.showAtLocation(_this.getWindow().getDecorView(),Gravity.BOTTOM, 0, 0);
					set_web.loadUrl(syronor_web_url + access_html);
				}else{
					newsButton.setVisibility(View.VISIBLE);
					advViewLayout.setVisibility(View.GONE);
					popView.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, news_x, news_y);
				}
			}
		}else{
			viewFlag = true;
		}
	}
// 広告表示終了
	public void adv_view_off() {
		adv_view_off(false);
	}
	/**
	 * When chack is true, both children are hidden but the window stays shown; otherwise the
	 * window is dismissed. Nothing happens if the popup is not showing.
	 */
	public void adv_view_off(boolean chack) {
		if (popView != null){
			if (popView.isShowing()){
				if (chack){
					advViewLayout.setVisibility(View.GONE);
					newsButton.setVisibility(View.GONE);
				}else{
					popView.dismiss();
				}
			}
		}
	}

// 広告表示関連終了
	public void freeAdvView() {
		// The task is stopped first, so a late reply cannot rebuild views while they are being
		// released.
		if (advup != null){
			advup.httpClient_stop();
			advup = null;
		}
		if (set_web != null){
			set_web.destroy();
			set_web = null;
		}
		if (imgclosebtn != null){
			cleanupView(imgclosebtn);
			imgclosebtn = null;
		}
		if (pbar != null){
			pbar = null;
		}
		if (pbarLayout != null){
			cleanupView(pbarLayout);
			pbarLayout = null;
		}
		if (newsButton != null){
			// Stops the animation handler and recycles the frame bitmaps before the view's
			// drawables are cleared.
			newsButton.free();
			cleanupView(newsButton);
			newsButton = null;
		}
		if (advViewLayout != null){
			cleanupView(advViewLayout);
			advViewLayout = null;
		}
		if (popLayout != null){
			cleanupView(popLayout);
			popLayout = null;
		}
		if (popView != null){
			if (popView.isShowing()){
				popView.setBackgroundDrawable(null);
				popView.dismiss();
			}
			popView = null;
		}
		// Asks for a collection after the last references to the views and bitmaps are dropped.
		System.gc();
	}
// 非同期通信スレッド開始
	private void httpStart() {
	// Any earlier task is stopped, so only one reply is ever handled.
	if (advup != null){
		advup.httpClient_stop();
		advup = null;
	}
	advup = new syronor_advUpdata(){
		@Override
		public void updataOK(String code) {
			// The reply is comma-separated. For an UPDATE it needs at least four fields with a
			// numeric third; for example "UPDATE,5,300,top.html" gives version "5", height 300 and
			// page "top.html".
			if (code != null){
				String[] dat;
				if (code.indexOf("UPDATE") != -1){
					dat = code.split(",",0);
					// At most nine digits keeps parseInt inside int range, since 999999999 is
					// below 2147483647.
					if (dat.length > 3 && dat[2].matches("[0-9]{1,9}")){
						adv_ver = dat[1];
						webHight = Integer.parseInt(dat[2]);
						access_html = dat[3];

						editor.putString(KEY, adv_ver);
						editor.putInt(KEY2, webHight);
						editor.putString(KEY3, access_html);
						editor.commit();
						
						// set_web is the WebView of the previous popup, if any. Clearing its cache
						// makes the rebuilt view fetch fresh pages.
						if (set_web != null) set_web.clearCache(true);
						newsChack = true;
						create_popwindow(true);
					}
				}else if (code.indexOf("OK") != -1){
					if (!adv_ver.equals("")){
						newsChack = true;
						create_popwindow(false);
					}
				}
			}
			// Replays a deferred adv_view with the same two branches, but only if the window is
			// not already showing.
			if (viewFlag){
				if (newsChack){
					viewFlag = false;
					if (!popView.isShowing()){
						if (openFlag){
							popView.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							popView.showAtLocation(_this.getWindow().getDecorView(),Gravity.BOTTOM, 0, 0);
							set_web.loadUrl(syronor_web_url + access_html);
						}else{
							popView.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, news_x, news_y);
						}
					}
				}
			}
		}
	};
	// execute runs doInBackground on a worker thread, and the reply arrives in onPostExecute.
	if (advup != null){
		advup.execute("start");
	}
	}
// 非同期通信
	private class syronor_advUpdata extends AsyncTask<String, Integer, Long> {
		HttpClient httpclient;						// HTTP通信用
		public String returnStr = "";			// レスポンスmessage
		@Override
		protected Long doInBackground(String... arg0) {
			httpClient_set();		// 通信設定
			float d = dpGet();
			// Every value except the device name is appended without encoding.
			String url = syronor_ver_chack;
			url += "v=" + adv_ver;
			url += "&pname=" + pac_name;
			url += "&dev=" + dev_name;
			url += "&la=" + _la;
			// The width is sent as y and the height as t.
			url += "&y=" + disply_x;
			url += "&t=" + disply_y;
			url += "&dp=" + d;
			returnStr = getData(url);
			return null;
		}
		@Override
		protected void onPostExecute(Long result) {
			// onPostExecute runs on the UI thread, so updataOK can touch views. The client is shut
			// down before the reply is handled.
			httpClient_stop(); // 終了
			updataOK(returnStr);
		}
		// 受信結果の処理(呼び出し側で上書き)
		public void updataOK(String code) {
		}
		/**
		 * Any old client is released first. Connect and read timeouts are 30 seconds each.
		 */
		public void httpClient_set() {
			httpClient_stop();
			httpclient = new DefaultHttpClient();
			HttpParams params = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
		}
		public void httpClient_stop() {
			if (httpclient != null){
				// Shutting down the connection manager makes a blocked execute fail. cancel(true)
				// then interrupts the task, and a cancelled task does not run onPostExecute.
				httpclient.getConnectionManager().shutdown();
				httpclient = null;
				this.cancel(true);
			}
		}
		public String getData(String url) {
			String sReturn = "";
			HttpClient client = httpclient;		// httpClient_stop may null the field meanwhile
			if (client == null) return sReturn;

			try {
				HttpGet objGet = new HttpGet(url);
				HttpResponse objResponse;
				objResponse = client.execute(objGet);
				// Any status below 400 is accepted. Lines are joined without separators, so a
				// multi-line reply becomes one string; errors leave it "".
				if (objResponse.getStatusLine().getStatusCode() < 400) {
					InputStream objStream = objResponse.getEntity().getContent();
					InputStreamReader objReader = new InputStreamReader(objStream);
					BufferedReader objBuf = new BufferedReader(objReader);
					StringBuilder objJson = new StringBuilder();
					String sLine;
					while ((sLine = objBuf.readLine()) != null) {
						objJson.append(sLine);
					}
					sReturn = objJson.toString();
					objStream.close();
				}
			} catch (IOException | IllegalStateException e) {}	// IllegalStateException: client shut down

			return sReturn;
		}
	}
// dp値取得
	private float dpGet() {
		DisplayMetrics metrics = new DisplayMetrics();
		_this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// scaledDensity includes the user's font scale, not only the screen density.
		return metrics.scaledDensity;
	}
// ビューの解放
	public static final void cleanupView(View view) {
		// ImageButton is tested before ImageView because it is a subclass. Each matched type
		// clears its drawables, then every view clears its background, and ViewGroups repeat this
		// depth-first over their children.
		if (view instanceof android.widget.ImageButton) {
			ImageButton ib = (ImageButton) view;
			ib.setImageDrawable(null);
		} else if (view instanceof android.widget.ImageView) {
			ImageView iv = (ImageView) view;
			iv.setImageDrawable(null);
		} else if (view instanceof android.widget.SeekBar) {
			SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
	}
// 最新のお知らせアニメーションViewクラス
	public class animeView extends ImageView {
		/**
		 * Six animation frames, cycled by the loop handler every 80 ms.
		 */
		private Bitmap[] news_icon = new Bitmap[6];
		public ImageView viewMain = this;
		private boolean animeFlag = false;
		private loop animeLoop;
		private int index = 0;
		public animeView(Context context) {
			super(context);
			// Frame scale follows the panel height. For webHight 300, (600/3)/64 = 3.125 and
			// resize = 0.390625, so a 256-pixel frame becomes 100 pixels.
			float size = ((webHight * 2) / 3) / 64f;	// オリジナルのアイコンを基準
			float resize = 0.125f * size;				// 表示サイズの設定
			// アニメーションの読み込み
			Resources r=context.getResources();
			String pck_name = context.getPackageName();
			news_icon[0] = scaledBitmap(BitmapFactory.decodeResource(r, r.getIdentifier("news_icon_01_1", "drawable", pck_name)), resize);
			news_icon[1] = scaledBitmap(BitmapFactory.decodeResource(r, r.getIdentifier("news_icon_01_2", "drawable", pck_name)), resize);
			news_icon[2] = scaledBitmap(BitmapFactory.decodeResource(r, r.getIdentifier("news_icon_01_3", "drawable", pck_name)), resize);
			news_icon[3] = scaledBitmap(BitmapFactory.decodeResource(r, r.getIdentifier("news_icon_01_4", "drawable", pck_name)), resize);
			news_icon[4] = scaledBitmap(BitmapFactory.decodeResource(r, r.getIdentifier("news_icon_01_5", "drawable", pck_name)), resize);
			news_icon[5] = scaledBitmap(BitmapFactory.decodeResource(r, r.getIdentifier("news_icon_01_6", "drawable", pck_name)), resize);
			setImageBitmap(news_icon[index]);
		}
		/**
		 * Does nothing here; create_popwindow overrides it to expand the popup.
		 */
		public void touch() {}
		public void flagOn() {
			animeFlag = true;
			if (animeLoop == null) animeLoop = new loop();
			animeLoop.sleep(80);
		}
		public void flagOff() {
			animeFlag = false;
			if (animeLoop != null) {
				animeLoop.stop();
				animeLoop = null;
			}
		}
		public void free() {
			animeFlag = false;
			if (animeLoop != null) {
				animeLoop.stop();
				animeLoop = null;
			}
			for (int i = 0; i < news_icon.length; i++) {
				if (news_icon[i] != null) {
					news_icon[i].recycle();
					news_icon[i] = null;
				}
			}
		}
		/**
		 * sleep moves to the next frame only while animeFlag is set, then queues message 0.
		 * handleMessage calls sleep again, so the cycle runs until stop removes the pending
		 * message. Removing before sending keeps at most one message queued.
		 */
		@SuppressLint("HandlerLeak")
		public class loop extends Handler {
			@Override
			public void handleMessage(Message msg) {
				if (this != null) this.sleep(80);
			}
			public void sleep(long delayMills) {
				if (animeFlag) {
					index++;
					if (index >= news_icon.length) index = 0;
					if (news_icon[index] != null) viewMain.setImageBitmap(news_icon[index]);
				}
				viewMain.invalidate();
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), delayMills);
			}
			public void stop() {
				removeMessages(0);
			}
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			// The first press stops the animation for good and then calls touch. Returning true
			// consumes all events.
			if (action == MotionEvent.ACTION_DOWN) {
				if (animeFlag) flagOff();
				touch();
			}
			return true;
		}
		public Bitmap scaledBitmap(Bitmap base, float scaled) {
			// Sizes are truncated to int, so the result can be a pixel smaller than the exact
			// scale.
			int w = (int)(base.getWidth() * scaled);
			int h = (int)(base.getHeight() * scaled);
			return Bitmap.createScaledBitmap(base, w, h, true);
		}
	}
}
