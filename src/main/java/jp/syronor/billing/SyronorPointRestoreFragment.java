/*
 * Shows a dialog with a text field for a restore code and sends the entered text to a rescue
 * endpoint through HttpUtil.getAsync. The positive button calls sendRestoreCode, whose callback
 * maps the response body to one of three one-button message dialogs. The negative button only
 * dismisses.
 */
package jp.syronor.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.regex.Pattern;

public class SyronorPointRestoreFragment extends DialogFragment {

	public static final String RESCUE_URL = "http://restore.example/link/ios/point_rescue.php";
	public static final String RESCUE_URL_TEST = "http://restore.example/link/ios/point_rescue_test.php";
	/**
	 * When true, sendRestoreCode uses RESCUE_URL_TEST instead of RESCUE_URL.
	 */
	private boolean isDebug = false;

	/**
	 * Always throws, so it never returns an instance.
	 */
	private static SyronorPointRestoreFragment dialog() {
		throw new RuntimeException("\u7e3a\uff7e\u7e3a\ufffd\u8373\uff6d\u9704\uff6b\u87b3\u6eaf\uff63\ufffd\u7e3a\u52b1\u203b\u7e3a\uff6a\u7e3a\ufffd\u7e5d\uff73\u7e67\uff74");
	}

	private void sendRestoreCode(final String text_input_txt, final FragmentActivity act) {
		String url = RESCUE_URL;
		if (isDebug) {
			url = RESCUE_URL_TEST;
		}

		// The query carries the entered text, the app's package name and the OS release string.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("rand_txt", text_input_txt);
		params.put("p_name", getActivity().getPackageName());
		params.put("os", Build.VERSION.RELEASE);
		HttpUtil.getAsync(getActivity(), new HttpUtil.HttpCallback() {
			@Override
			public void callback(HttpUtil.HttpResult result) {
				String body = result.body;
				// Checks run in order: "err" first, then exactly "0", then an all-digit body. An
				// empty body also matches, since the pattern allows zero digits, and any other
				// body shows nothing.
				Pattern p = Pattern.compile("^[0-9]*$");
				if ("err".equals(body)) {
					SyronorDialogFragment.showDialog(0, "\u7e67\uff68\u7e5d\uff69\u7e5d\uff7c\u7e3a\u6a8e\u5331\u9015\u6e98\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6", act);
				} else if ("0".equals(body)) {
					SyronorDialogFragment.showDialog(0, "\u8815\uff69\u8708\ufffd\u873f\uff6f\u95ad\uff7d\u7e3a\uff6a\u7e5d\u6634\u3046\u7e5d\uff73\u7e5d\u533b\ufffd\uff6f\u7e3a\u3085\uff4a\u7e3a\uff7e\u7e3a\u5e19\uff53", act);
				} else if (p.matcher(body).find()) {
					SyronorDialogFragment.showDialog(0, "\u7e67\u5243\uff7b\u5005\uff78\u5f31\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6", act);
				}
			}
		}, url, null, params);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("\u96c9\uff7c\u8708\uff65\u7e3a\uff6e\u9052\uff7a\u96b1\ufffd/\u8815\uff69\u8708\ufffd");
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View view = inflater.inflate(R.layout.kb_point_restore, null);
		builder.setView(view);

		final TextView textInput = (TextView)view.findViewById(R.id.kb_point_restore_input);
		if (textInput != null) {
			// The input starts with a fixed string; whatever text it holds when the positive
			// button is pressed is sent as is.
			textInput.setText("\u8708\uff65\u8709\ufffd");
		}

		builder.setPositiveButton("\u9a3e\u223d\uff7f\uff61", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends the field's current text with no trimming or check.
				sendRestoreCode(textInput.getText().toString(), getActivity());
			}
		});
		builder.setNegativeButton("\u8b0c\uff7b\u7e67\ufffd", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		return builder.create();
	}
}
