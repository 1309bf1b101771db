/*
 * Tests showNews, which asks PublisherServer in the background and then shows a popup of an icon
 * and a panel holding a close tab and a WebView. The server runs once for the whole class. Each
 * test resets create_flg and the SYRONOR_ADVER preferences so the activity and the news state
 * start fresh. The second test makes the server answer a non-numeric height and expects no popup.
 */
package syronor.valroren.dragonsinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import jp.syronor.stub.PublisherServer;

@RunWith(AppTestRunner.class)
public class NewsPopupTest {

	@BeforeClass
	public static void startServer() throws Exception {
		PublisherServer.start();
	}

	@AfterClass
	public static void stopServer() {
		PublisherServer.stop();
	}

	/**
	 * One event at (1, 1); the icon reacts to ACTION_DOWN and the close tab to ACTION_UP, so each
	 * tap sends only the action its view needs.
	 */
	private static void tap(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	@Test
	public void showNewsShowsTheNewsIconThatOpensTheWebPanel() throws Exception {
		BillingUnityActivity.create_flg = 0;
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("SYRONOR_ADVER", 0);
		pref.edit().putBoolean("OPEN_FLAG", false).commit();
		ActivityController<BillingUnityActivity> c = Robolectric.buildActivity(BillingUnityActivity.class).setup();
		BillingUnityActivity a = c.get();
		a.showNews(10, 20);
		PopupWindow[] p = new PopupWindow[1];
		// The popup appears only after the background request, and the version key is saved by
		// then as 2.
		assertTrue(TestSupport.waitFor(() ->
				(p[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null && p[0].isShowing()));
		assertEquals("2", pref.getString("ADV_VER_KEY", ""));

		// The layout fixes the child order: icon, then panel, whose first child is the close tab
		// and whose second wraps the WebView.
		ViewGroup content = (ViewGroup) p[0].getContentView();
		View icon = content.getChildAt(0);
		ViewGroup panel = (ViewGroup) content.getChildAt(1);
		ImageView closeTab = (ImageView) panel.getChildAt(0);
		WebView web = (WebView) ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(View.GONE, panel.getVisibility());

		// Opening the panel loads the news page and sets OPEN_FLAG. Closing clears the flag and
		// leaves the icon and popup shown.
		tap(icon, MotionEvent.ACTION_DOWN);
		assertTrue(p[0].isShowing());
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(R.drawable.close_tab, shadowOf(closeTab.getDrawable()).getCreatedFromResId());
		assertEquals("http://www.games-publisher.example/ad/news.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(pref.getBoolean("OPEN_FLAG", false));

		tap(closeTab, MotionEvent.ACTION_UP);
		assertFalse(pref.getBoolean("OPEN_FLAG", true));
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertTrue(p[0].isShowing());

		// The popup follows the activity, hidden on pause and shown on resume. After
		// hideEverything, a resume no longer brings it back.
		c.pause();
		assertFalse(p[0].isShowing());
		c.resume();
		assertTrue(p[0].isShowing());
		a.hideEverything();
		assertFalse(p[0].isShowing());
		c.pause().resume();
		assertFalse(p[0].isShowing());
		c.pause().stop().destroy();
	}

	@Test
	public void anUpdateWithABadHeightShowsNoPopup() throws Exception {
		BillingUnityActivity.create_flg = 0;
		RuntimeEnvironment.getApplication().getSharedPreferences("SYRONOR_ADVER", 0).edit().clear().commit();
		// The server answers from its static Properties ad. finally restores 600 so the height
		// does not leak into other tests.
		Properties ad = ReflectionHelpers.getStaticField(PublisherServer.class, "ad");
		ad.setProperty("height", "tall");
		try {
			BillingUnityActivity a = Robolectric.buildActivity(BillingUnityActivity.class).setup().get();
			a.showNews(10, 20);
			// The test waits for the adv object's advup task rather than for the popup, because
			// the expected outcome is that none appears.
			AsyncTask<?, ?, ?> request = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "adv"), "advup");
			assertTrue(TestSupport.waitFor(() -> request.getStatus() == AsyncTask.Status.FINISHED));
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		} finally {
			ad.setProperty("height", "600");
		}
	}
}
