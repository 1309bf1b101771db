/*
 * Shows an age-selection dialog whose rows come from a JSON reply fetched from a remote server,
 * and stores the monthly point limit of the row the user picks. getAgeCheckJson sends app and
 * device details asynchronously, parses the reply into an AgeCheckObject, passes the server time
 * to SyronorBilling.handleServerTime and hands the object to the caller's callback; the caller
 * then builds the fragment with dialog() before showing it. Tapping a row saves its pLimit; a flag
 * of 0 dismisses the dialog and runs the OK runnable at once, and any other flag opens a
 * confirmation dialog whose answer returns through onPositiveButton or onNegativeButton.
 * Cancelling or declining finishes the hosting activity.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyronorAgeCheckFragment extends android.support.v4.app.DialogFragment implements SyronorDialogFragment.SyronorDialogListener {

	/**
	 * Rows of the list, set by dialog(); the adapter and the click handler both index it by list
	 * position, so it must not change while the dialog is shown.
	 */
	List<AgeCheckLimit> buttonList = new ArrayList<AgeCheckLimit>();
	String ageCheckText = "";
	String ageCheckTitle = "";
	/**
	 * ageCheckOK runs when a flag-0 row is tapped or the confirmation is accepted; ageCheckNG runs
	 * only when the confirmation is declined.
	 */
	Runnable ageCheckOK = null;
	Runnable ageCheckNG = null;

	/**
	 * The test endpoint replaces this one whenever SyronorBilling.getIsDebug returns true.
	 */
	private static final String AGE_CHECK_URL = "https://age-check.example/age_vertificate_sys/avs.php";
	private static final String AGE_CHECK_URL_TEST = "https://age-check.example/age_vertificate_sys_test/avs.php";
	/**
	 * Layout of the "date" field in the reply, parsed by stringToDate with the default locale and
	 * time zone.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.kb_age_check_dialog, null);
		b.setView(v);

		TextView dialogBody = (TextView) v.findViewById(R.id.kb_age_check_dialog_body);
		if (dialogBody != null)
			dialogBody.setText(ageCheckText);
		
		ListView lv = (ListView) v.findViewById(R.id.kb_age_check_dialog_listview);
		AgeCheckListAdapter adapter = new AgeCheckListAdapter();
		lv.setAdapter(adapter);

		// ここから手動でリスト高さ修正
		int totalHeight = lv.getPaddingTop() + lv.getPaddingBottom();

		// Every row is measured up front so the ListView can be sized to show all rows without
		// scrolling inside the dialog. Each row is inflated fresh, given WRAP_CONTENT params when
		// it is a ViewGroup so measuring has params to read, and measured with unspecified size
		// limits.
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, lv);
			if (listItem instanceof ViewGroup)
				listItem.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = lv.getLayoutParams();
		// Dividers sit only between rows: for example three rows of 100px, 10px of padding and a
		// 2px divider give 310 + 2 * 2 = 314.
		params.height = totalHeight + (lv.getDividerHeight() * (adapter.getCount() - 1));
		lv.setLayoutParams(params);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight onto buttonList because the adapter shows rows in
				// list order. The limit is saved before either branch, so it stays stored even if
				// the confirmation is declined afterwards.
				AgeCheckLimit l = buttonList.get(position);
				SyronorBilling.setMonthlyLimit(l.pLimit, getActivity());
				if (l.flag == 0) {
					dismiss();
					ageCheckOK.run();
				} else {
					// The confirmation uses the row's d_* texts, with the HTML of dialogText
					// reduced to plain text; this fragment is passed as the listener, so the
					// answer reaches onPositiveButton or onNegativeButton here.
					SyronorDialogFragment f = SyronorDialogFragment.dialog(SyronorBillingBaseActivity.DIALOG_AGE_CHECK
							, l.dialogTitle, Html.fromHtml(l.dialogText).toString()
							, true, SyronorAgeCheckFragment.this, l.dialogButtonY
							, l.dialogButtonN);

					SyronorDialogFragment.showDialog(f, getActivity());
				}
			}
		});

		return b.create();
	}

	/**
	 * 年齢確認ダイアログを生成します。
	 *
	 * @param activity	このダイアログを使用するアクティビティ
	 * @param obj	getAgeCheckJsonメソッドの返り値
	 * @param ok	ダイアログ上で選択されすぐにポイント課金実行の場合実行されるRunnable
	 * @param ng	ダイアログ上で選択されポイント購入処理を行わない場合実行されるRunnable
	 * @return	年齢確認ダイアログのインスタンス
	 */
	public static SyronorAgeCheckFragment dialog(Activity activity, AgeCheckObject obj, Runnable ok, Runnable ng) {
		// The fragment shares the object's list instance rather than copying it.
		SyronorAgeCheckFragment f = new SyronorAgeCheckFragment();
		f.buttonList = obj.buttonList;
		f.ageCheckText = obj.ageText;
		f.ageCheckTitle = obj.ageTitle;

		f.ageCheckNG = ng;
		f.ageCheckOK = ok;

		return f;
	}

	/**
	 * 年齢確認サーバーに接続をしダイアログの情報を返します。
	 *
	 * @param activity	年齢確認サーバーに接続をするアクティビティ
	 * @param returnList	JSONが返ってきた時に実行するコールバック
	 */
	static public void getAgeCheckJson(final Activity activity, final AgeCheckJsonCallback returnList) {
		Log.d("", "JSON\u7e67\u8c9e\u53d9\u8815\u52b1\uff20\u7e3a\uff6b\u9666\u5f8c\u2033\u7e3a\uff7e\u7e3a\ufffd");
		// Without connectivity no request is made and the callback never fires; only the offline
		// message is shown.
		if (HttpUtil.reachable(activity)) {
			HashMap<String, String> param = new HashMap<String, String>();
			PackageInfo info = null;
			try {
				info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			// Only "ja" and "en" are sent; any other language falls back to "en", so "fr" becomes
			// "en".
			String lang = Locale.getDefault().getLanguage();
			if(!lang.equals("ja") && !lang.equals("en"))
				lang = "en";
			
			// The request carries this package's version name, the OS release, the language, the
			// device model and the package name.
			param.put("app_ver", info.versionName);
			param.put("os", android.os.Build.VERSION.RELEASE);
			param.put("lang", lang);
			param.put("device", android.os.Build.MODEL);
			param.put("p_name", activity.getPackageName());

			String url = AGE_CHECK_URL;
			if (SyronorBilling.getIsDebug(activity))
				url = AGE_CHECK_URL_TEST;

			HttpUtil.getAsync(activity, new HttpUtil.HttpCallback() {

				@Override
				public void callback(HttpUtil.HttpResult result) {
					// A null or unsuccessful result goes straight to jsonError.
					if (result != null && result.result) {

						Log.d("", result.body);
						try {
							JSONTokener json = new JSONTokener(result.body);

							// A body with no value ends here without calling either returnList or
							// jsonError.
							if (json.more()) {
								AgeCheckObject object = new AgeCheckObject();

								JSONObject o = (JSONObject) json.nextValue();

								object.ageTitle = o.getString("age_title");
								object.ageText = o.getString("text");
								// stringToDate yields null for unparsable text, which skips
								// handleServerTime; in debug mode the device clock replaces the
								// server date.
								object.ageDate = stringToDate(o.getString("date"));
								if (SyronorBilling.getIsDebug(activity))
									object.ageDate = new Date();
								if (object.ageDate != null) {
									// handleServerTime resets the monthly point total when the
									// month or year differs from the last stored server time.
									SyronorBilling.handleServerTime(object.ageDate,activity);
								}

								JSONArray button = (JSONArray) o.get("button");

								for (int i = 0; i < button.length(); i++) {
									JSONObject b = (JSONObject) button.get(i);
									AgeCheckLimit limit = new AgeCheckLimit();
									// The flag, age_* and p_limit* fields are required for every
									// row; a missing one throws JSONException, which routes to
									// jsonError. The four d_* fields are read only for flag 1 and
									// stay null otherwise.
									limit.flag = b.getInt("flag");
									limit.ageText = b.getString("age_text");
									limit.ageMin = b.getInt("age_min");
									limit.ageMax = b.getInt("age_max");
									limit.pLimit = b.getInt("p_limit");
									limit.pLimitText = b.getString("p_limit_text");
									if (limit.flag == 1) {
										limit.dialogTitle = b.getString("d_title");
										limit.dialogText = b.getString("d_text");
										limit.dialogButtonY = b.getString("d_button_y");
										limit.dialogButtonN = b.getString("d_button_n");
									}

									object.buttonList.add(limit);
								}

								returnList.callback(object);
								return;
							}

						} catch (JSONException e) {
							jsonError(activity);
							e.printStackTrace();
						}
					} else {
						jsonError(activity);
					}
				}
			}, url, null, param);
		} else {

			// A DialogFragment needs a FragmentActivity, so other hosts get a toast instead.
			if (activity instanceof FragmentActivity == false)
				SyronorDialogFragment.showToast(activity.getString(R.string.kb_offline), activity);
			else {
				SyronorDialogFragment.showDialog(0, activity.getString(R.string.kb_offline), (FragmentActivity) activity);
			}
		}
	}

	/**
	 * JSONの取得に失敗した際に実行され、指定したアクティビティが
	 * SyronorBillingBaseActivityの場合にエラーダイアログを表示させます。
	 * ダイアログのイベントは指定したアクティビティ(SyronorDialogListener)に通知されます。
	 *
	 * @param	activity	呼び出し元のアクティビティ
	 */
	private static void jsonError(final Activity activity) {
		// Only SyronorBillingBaseActivity hosts get an error dialog; for other activities a
		// failure shows nothing.
		if(activity instanceof SyronorBillingBaseActivity == true) {
			SyronorDialogFragment f = SyronorDialogFragment.dialog(SyronorBillingBaseActivity.DIALOG_JSON_ERROR
					, "", activity.getString(R.string.kbt_error_server), false, (SyronorDialogFragment.SyronorDialogListener) activity);
			FragmentTransaction ft = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
			ft.add(f, null);
			// Allowing state loss lets the dialog be added even if the activity has already saved
			// its state before the asynchronous reply arrived.
			ft.commitAllowingStateLoss();
			Log.d("SyronorAgeCheckFragment", "\u7e67\uff75\u7e5d\uff7c\u7e5d\u820c\ufffd\uff7c\u7e3a\u4e5d\uff49\u7e67\uff6c\u7e5d\u221a\u0395\u87f7\uff74\u9ba8\uff62\u86fb\uff76\u9aef\u820c\ufffd\uff6eJSON\u7e67\u8c9e\u53d9\u8815\u52b1\u3012\u7e3a\u962a\u222a\u7e3a\u5e19\uff53\u7e3a\uff67\u7e3a\u52b1\u25c6\u7e32\u3085\u3057\u7e5d\uff7c\u7e5d\u820c\ufffd\uff7c\u7e3a\uff6eJSON\u7e5d\u8f14\u3043\u7e67\uff64\u7e5d\uff6b\u7e3a\uff6e\u96aa\uff6d\u87b3\u58f9\uff52\u9695\u72d7\u5ce9\u7e3a\u52b1\u203b\u7e3a\u4e0a\u25a1\u7e3a\u8f14\uff1e\u7e32\ufffd");
		}
	}

	/**
	 * 文字列をDateに変換します。
	 *
	 * JSONで送られてくるデータの変換に使用します。
	 *
	 * @param date	変換したい日付の文字列 DATE_PATTERN形式
	 * @return	変換したインスタンス
	 */
	private static Date stringToDate(String date) {
		// A new formatter per call keeps calls independent, since SimpleDateFormat holds parse
		// state; a ParseException leaves the result null.
		SimpleDateFormat sd = new SimpleDateFormat(DATE_PATTERN);
		Date date1 = null;
		try {
			date1 = sd.parse(date);
		} catch (ParseException e) {
		}
		return date1;
	}

	/**
	 * Parsed reply; buttonList keeps the order of the JSON "button" array.
	 */
	public static class AgeCheckObject {
		public List<AgeCheckLimit> buttonList = new ArrayList<AgeCheckLimit>();
		public String ageTitle = "";
		public String ageText = "";
		public Date ageDate = null;
	}

	/**
	 * The private constructor still lets the enclosing class create rows, while other classes
	 * cannot.
	 */
	public static class AgeCheckLimit {
		public int flag;	// 0の場合即時実行
		public String ageText;	// 年齢テキスト
		public int ageMin;	// 年齢最小値
		public int ageMax;	// 年齢最大値
		public int pLimit;	// 月間点数限度
		public String pLimitText;	// 月間点数限度額リスト表示用テキスト

		public String dialogTitle;	// 確認ダイアログ表題 flag0の場合null
		public String dialogText;	// 確認ダイアログ本文 flag0の場合null
		public String dialogButtonY;	// 確認ダイアログYes flag0の場合null
		public String dialogButtonN;	// 確認ダイアログNo

		private AgeCheckLimit() {
		}
	}

	/**
	 * Invoked only after a reply parsed without error.
	 */
	public static abstract class AgeCheckJsonCallback {
		public abstract void callback(AgeCheckObject object);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling, such as pressing back, finishes the host activity before the default cancel
		// handling.
		getActivity().finish();
		super.onCancel(dialog);
	}

	@Override
	public void onPositiveButton(int dialogId) {
		// Confirmation accepted: the OK runnable runs, then this dialog closes.
		if (ageCheckOK != null)
			ageCheckOK.run();

		dismiss();
	}

	@Override
	public void onNegativeButton(int dialogId) {
		// Declined: the NG runnable runs, then the host activity finishes and this dialog closes.
		if (ageCheckNG != null)
			ageCheckNG.run();
		getActivity().finish();
		dismiss();
	}

	/**
	 * Reads the enclosing fragment's buttonList directly; getItem returns null, so callers look
	 * rows up in buttonList by position.
	 */
	private class AgeCheckListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return buttonList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A recycled view is reused when given; the height pass in onCreateDialog always
			// passes null, so each measured row is newly inflated.
			if (v == null) {
				LayoutInflater inf = (LayoutInflater) SyronorAgeCheckFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inf.inflate(R.layout.kb_age_check_row, null);
			}

			// Both row texts are HTML and are rendered through Html.fromHtml.
			if (buttonList.size() > 0) {

				AgeCheckLimit limit = buttonList.get(position);

				TextView v1 = (TextView) v.findViewById(R.id.textView1);
				if (v1 != null)
					v1.setText(Html.fromHtml(limit.ageText));
				
				TextView v2 = (TextView) v.findViewById(R.id.textView2);
				if (v2 != null)
					v2.setText(Html.fromHtml(limit.pLimitText));
			}

			return v;
		}
	}
}
