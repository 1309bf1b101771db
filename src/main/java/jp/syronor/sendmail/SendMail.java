/*
 * Builds an ACTION_SENDTO mail intent to the support address with the given subject and body, and
 * starts it from the activity without checking or returning anything.
 */
package jp.syronor.sendmail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Support mail from the game: opens the mail screen to the support address.
 */
public class SendMail {

	public static void otoiawase(Activity activity, String title, String body) {
		Intent it = new Intent();
		it.setAction(Intent.ACTION_SENDTO);
		it.setData(Uri.parse("mailto:support@mail.example"));
		it.putExtra(Intent.EXTRA_SUBJECT, title);
		it.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(it);
	}
}
