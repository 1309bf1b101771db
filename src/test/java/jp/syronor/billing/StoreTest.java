/*
 * Robolectric tests of the purchase flow. The game activity asks for billing, and the store screen
 * is built from the intent that call started. An age band is picked, items are listed and bought,
 * and the results reach the game's points and BillingUnityActivity.syronor_dialog_mode.
 * PlayBilling and PublisherServer answer for the markets. setUp resets them,
 * SyronorBilling.callback and the static create_flg, so no state carries from one test into the
 * next. The helpers find the newest dialog, wait for a message, press buttons and drain the main
 * looper so posted work runs.
 */
package jp.syronor.billing;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syronor.valroren.dragonsinker.TestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.android.vending.billing.PlayBilling;

import jp.syronor.stub.PublisherServer;
import syronor.valroren.dragonsinker.AppTestRunner;
import syronor.valroren.dragonsinker.BillingUnityActivity;

@RunWith(AppTestRunner.class)
public class StoreTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tearDown can destroy the game and a test can pause and resume the store screen to
	 * trigger the payment check.
	 */
	private ActivityController<BillingUnityActivity> game;
	private ActivityController<SyronorBillingBaseActivity> store;

	@AfterClass
	public static void stopServers() {
		PublisherServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		// Started here, not in @BeforeClass: https fails when the server starts before Robolectric
		// installs its security provider (the first class of a run).
		PublisherServer.start();
		PlayBilling.clear();
		SyronorBilling.callback = null;
		// create_flg is a private static field, so it is opened by reflection and set with a null
		// receiver.
		java.lang.reflect.Field f = BillingUnityActivity.class.getDeclaredField("create_flg");
		f.setAccessible(true);
		f.setInt(null, 0);
	}

	@After
	public void tearDown() {
		if (game != null) {
			game.destroy();
		}
	}

	/** The game, ready for billing, with the given market saved (0 = from the package name). */
	private BillingUnityActivity game(int market) {
		game = Robolectric.buildActivity(BillingUnityActivity.class).setup();
		// Billing is set up on the game before the market is saved.
		game.get().syronor_kakin_init();
		new SyronorBilling(game.get()).setMarket(market);
		return game.get();
	}

	/** Builds the store screen from the intent the last billing call started. */
	private SyronorBillingBaseActivity open() {
		// getNextStartedActivity consumes the intent, so every open needs a fresh billing call
		// before it.
		store = Robolectric.buildActivity(SyronorBillingBaseActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		return store.get();
	}

	private SyronorBillingBaseActivity store(String... codes) {
		// Asks for the codes straight from the application context, without going through the
		// game.
		new SyronorBilling(app).requestBilling(codes);
		return open();
	}

	private SyronorBillingBaseActivity offline() {
		// A null active network makes the store screen take the offline path.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		return store("point_100");
	}

	private static ListView ageList() {
		Dialog d = ShadowDialog.getLatestDialog();
		// null while no dialog exists yet, so waitFor keeps polling.
		return d == null ? null : (ListView) d.findViewById(R.id.kb_age_check_dialog_listview);
	}

	private static void band(int i) throws Exception {
		assertTrue(waitFor(() -> ageList() != null));
		// Position and id are both the band index: 0 is the youngest band, 1 is 16 to 19, 2 is no
		// limit.
		ageList().performItemClick(null, i, i);
		idle();
	}

	private static ListView list(SyronorBillingBaseActivity s) throws Exception {
		assertTrue(waitFor(() -> s.findViewById(R.id.kb_listview1) != null));
		return (ListView) s.findViewById(R.id.kb_listview1);
	}

	private static String text(ListView lv, int row, int id) {
		View v = lv.getAdapter().getView(row, null, lv);
		// id 0 means the row view itself is the TextView, as with the last row.
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}

	/** The last dialog shown, unless it is a progress spinner or closed. */
	private static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded by name. A closed dialog
		// also gives null.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	private static String message() {
		AlertDialog d = dialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static void shows(String m) throws Exception {
		// waitFor's result is ignored, so on a timeout assertEquals reports the message actually
		// shown.
		waitFor(() -> m.equals(message()));
		assertEquals(m, message());
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row and accepts the purchase confirmation. */
	private void buy(ListView lv, int row) throws Exception {
		lv.performItemClick(null, row, row);
		shows(app.getString(R.string.kb_purchase_confirm));
		press(BUTTON_POSITIVE);
	}

	@Test
	public void gameBuysPointsOnTheStoreScreen() throws Exception {
		// Band 1 leaves five rows: four items and the last row with the kb_asct label.
		BillingUnityActivity g = game(0);
		g.syronor_point_buy();
		SyronorBillingBaseActivity s = open();
		band(1); // 16 to 19: at most 1200 points a month
		ListView lv = list(s);
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals("500 points", text(lv, 1, R.id.kb_sku_row_textview1));
		assertEquals("¥480", text(lv, 1, R.id.kb_sku_row_textview2));
		assertEquals("Adds 500 points.", text(lv, 1, R.id.kb_sku_row_textview3));
		assertEquals(app.getString(R.string.kb_asct), text(lv, 4, 0));
		assertEquals("Buy items", s.getSupportActionBar().getTitle());
		buy(lv, 0);
		// With no purchase set in PlayBilling, the buy adds nothing and the game's dialog mode
		// becomes 2.
		assertEquals(0, g.syronor_point_get());
		assertEquals(2, BillingUnityActivity.syronor_dialog_mode);
		PlayBilling.setPurchase("point_100");
		buy(lv, 0);
		// 100 bought, plus kb_item_add_point for the owned code
		assertEquals(200, g.syronor_point_get());
		assertEquals(3, BillingUnityActivity.syronor_dialog_mode);
		// The monthly total counts only the 100 bought, not the added points.
		assertEquals(100, SyronorBilling.getMonthlyPoint(app));
		assertEquals("200pt", s.getSupportActionBar().getTitle());
		// point_1200 now goes over the monthly limit and leaves the list
		assertEquals(4, lv.getAdapter().getCount());
	}

	@Test
	public void gameRestoresPurchasesAndTheScreenCloses() throws Exception {
		BillingUnityActivity g = game(0);
		// With nothing bought, a "no update" dialog appears, and its negative button closes the
		// screen.
		g.syronor_point_chk();
		SyronorBillingBaseActivity s = open();
		shows(app.getString(R.string.kb_purchase_no_update));
		press(BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
		assertEquals(3, BillingUnityActivity.syronor_dialog_mode);
		PlayBilling.setPurchase("unlock_all");
		g.syronor_point_chk();
		// With unlock_all owned, the screen closes by itself. The 100 points come from
		// kb_item_add_point, which the first test shows as 200 − 100 = 100.
		assertTrue(open().isFinishing());
		assertTrue(g.syronor_buy_item_chk("unlock_all"));
		assertEquals(100, g.syronor_point_get());
	}

	@Test
	public void offlineScreenSaysSoAndCloses() throws Exception {
		SyronorBillingBaseActivity s = offline();
		shows(app.getString(R.string.kb_offline));
		press(BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
	}

	private static SyronorSku sku(int point, boolean valid) {
		// The code is "c" plus the points, and isValid is set directly.
		SyronorSku s = new SyronorSku("c" + point, "", point);
		s.isValid = valid;
		return s;
	}

	@Test
	public void unavailableItemsAndTheirReasons() {
		SyronorBillingBaseActivity s = offline();
		// Points 900 of a 1000 cap, with 950 of a 1000 monthly limit used and c0 owned. fits
		// passes because 950 + 50 = 1000 and 900 + 50 = 950. overLimit fails because 950 + 60 =
		// 1010.
		new SyronorBilling(app).setPoint(900);
		new SyronorBilling(app).setMaxPoint(1000);
		SyronorBilling.setMonthlyLimit(1000, app);
		SyronorBilling.setMonthlyPoint(950, app);
		SyronorBilling.appendEntitledItem(new String[] {"c0"}, app);
		SyronorSku fits = sku(50, true), overLimit = sku(60, true), over = sku(200, true), owned = sku(0, true);
		assertTrue(s.checkAvailableItem(fits));
		assertTrue(s.checkAvailableItem(new SyronorSku("free", "", 0)));
		assertFalse(s.checkAvailableItem(overLimit));
		assertFalse(s.checkAvailableItem(owned));
		// An item marked unavailable is refused even when its numbers fit.
		fits.isAvailable = false;
		assertFalse(s.checkAvailableItem(fits));
		// ranked: monthly limit, points cap, no valid item, all owned
		assertEquals(3, reason(s, over, fits));
		// over hits both limits, since 1100 > 1000 and 1150 > 1000. fits is now unavailable, so
		// the monthly limit gives code 3.
		assertEquals(app.getString(R.string.kb_not_available_limit), why(s, overLimit));
		// A limit of 0 means no monthly limit. overLimit then fits, since 900 + 60 = 960, while
		// over still breaks the cap and gives code 2.
		SyronorBilling.setMonthlyLimit(0, app);
		assertTrue(s.checkAvailableItem(overLimit));
		assertFalse(s.checkAvailableItem(over));
		assertEquals(2, reason(s, over, sku(10, false)));
		assertEquals(app.getString(R.string.kb_not_available_point), why(s, over));
		// Only invalid items, or none at all, give 5. Owned plus invalid gives 4. A list with an
		// available item gives 0.
		assertEquals(5, reason(s, sku(10, false), sku(0, false)));
		assertEquals(5, reason(s));
		assertEquals(app.getString(R.string.kb_not_available_invalid), why(s, sku(10, false)));
		assertEquals(4, reason(s, owned, sku(0, false)));
		assertEquals(app.getString(R.string.kb_not_available_already), why(s, owned));
		// One owned item and a list of only owned items get different strings.
		assertEquals(app.getString(R.string.kb_no_item_already), why(s, owned, owned));
		assertEquals(0, reason(s, owned, overLimit));
		assertEquals(app.getString(R.string.kb_no_item), why(s, overLimit));
	}

	private static int reason(SyronorBillingBaseActivity s, SyronorSku... l) {
		return s.reasonAvailItemList(new ArrayList<SyronorSku>(Arrays.asList(l)));
	}

	private static String why(SyronorBillingBaseActivity s, SyronorSku... l) {
		return s.reasonAvailabilityByString(new ArrayList<SyronorSku>(Arrays.asList(l)));
	}

	@Test
	public void billingErrorCodesShowTheirDialogs() throws Exception {
		SyronorBillingBaseActivity s = offline();
		// Each code and the string its dialog must show. NOTPAY shares the "no update" text.
		Object[][] cases = {{"NOTACCESS", R.string.kbt_error_not_access}, {"ERR2", R.string.kbt_error_err},
				{"SUSPENSION", R.string.kbt_error_suspension},
				{"BILLINGERROR_RESULT_BILLING_UNAVAILABLE", R.string.kbt_error_billing_unavailable},
				{"BILLINGERROR_ITEM_ALREADY_OWNED", R.string.kbt_error_item_already_owned},
				{"NOTPAY", R.string.kb_purchase_no_update}};
		for (Object[] c : cases) {
			s.handleBillingError((String) c[0]);
			shows(app.getString((Integer) c[1]));
		}
		// An unknown code is placed inside a generic message. A user cancel shows no dialog at
		// all.
		s.handleBillingError("X9");
		shows("An error occurred.\nX9\nPlease try again later.");
		int n = ShadowDialog.getShownDialogs().size();
		s.handleBillingError("BILLINGERROR_USER_CANCELED");
		idle();
		assertEquals(n, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void progressTimesOutAfterSixtySeconds() throws Exception {
		SyronorBillingBaseActivity s = offline();
		// removeProgress also cancels the timeout, so 61 seconds pass without a message. A
		// progress left showing turns into kb_timeout.
		s.showProgress("wait");
		s.removeProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(null, message());
		s.showProgress("wait");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		shows(app.getString(R.string.kb_timeout));
	}

	@Test
	public void syronorStoreSellsAtItsPricesAndDeliversWhatWasPaid() throws Exception {
		BillingUnityActivity g = game(SyronorBilling.MARKET_SYRONOR);
		g.syronor_point_buy();
		SyronorBillingBaseActivity s = open();
		band(2); // 20 or over: no monthly limit
		ListView lv = list(s);
		assertEquals("¥480", text(lv, 1, R.id.kb_sku_row_textview2));
		buy(lv, 0);
		// Buying in this market opens the payment page in the browser with the item code.
		Uri pay = shadowOf(app).getNextStartedActivity().getData();
		assertEquals("/billing/pay.php", pay.getPath());
		assertEquals("point_100", pay.getQueryParameter("item"));
		// Resuming the screen runs the payment check. Nothing is paid yet, so the "no update"
		// dialog shows.
		store.pause().resume();
		shows(app.getString(R.string.kb_purchase_no_update));
		// Payments are recorded under the pid from the page's URL, so the next check finds them.
		PublisherServer.markPaid(pay.getQueryParameter("pid"), "point_100");
		PublisherServer.markPaid(pay.getQueryParameter("pid"), "unlock_all");
		store.pause().resume();
		// The check runs asynchronously, so the test waits until the game's dialog mode reaches 3.
		assertTrue(waitFor(() -> BillingUnityActivity.syronor_dialog_mode == 3));
		// 100 paid, plus kb_item_add_point for each of the two owned codes
		assertEquals(300, g.syronor_point_get());
		assertEquals(100, SyronorBilling.getMonthlyPoint(app));
		assertTrue(g.syronor_buy_item_chk("unlock_all"));
		assertEquals(4, lv.getAdapter().getCount());
	}

	@Test
	public void googlePlayGivesPricesAndRefusesCodesItDoesNotKnow() throws Exception {
		SyronorBillingBaseActivity s = store("point_1200", "gone");
		SyronorSku gone = new SyronorSku("gone", "Gone", 10);
		// The unknown code "gone" is also added to the list by hand, making three rows. Google
		// Play's answer marks it invalid, and buying it shows kbt_error_item_unavailable.
		s.skuList.add(gone);
		band(2);
		ListView lv = list(s);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("¥1,000", text(lv, 0, R.id.kb_sku_row_textview2));
		assertFalse(gone.isValid);
		buy(lv, 1);
		shows(app.getString(R.string.kbt_error_item_unavailable));
	}

	@Test
	public void amazonWithoutTheAppstoreTellsTheGameItFailed() throws Exception {
		BillingUnityActivity g = game(SyronorBilling.MARKET_AMAZON);
		g.syronor_point_buy();
		open();
		band(2);
		String m = app.getString(R.string.kbt_error_service_unavailable);
		// Two waits in a row give the error dialog twice the time to appear. The game's dialog
		// mode becomes 4.
		assertTrue(waitFor(() -> m.equals(message())) || waitFor(() -> m.equals(message())));
		assertEquals(4, BillingUnityActivity.syronor_dialog_mode);
		// On a device with the Appstore, its answers come through the SDK's receiver.
		Intent notify = new Intent("com.amazon.inapp.purchasing.NOTIFY").setPackage(app.getPackageName());
		// The manifest routes the NOTIFY broadcast to the SDK's ResponseReceiver.
		assertEquals("com.amazon.device.iap.ResponseReceiver",
				app.getPackageManager().queryBroadcastReceivers(notify, 0).get(0).activityInfo.name);
	}

	@Test
	public void ageCheckListsTheBandsAndConfirmsTheYoungest() throws Exception {
		SyronorBillingBaseActivity s = store("point_100", "point_500", "point_1200", "unlock_all");
		assertTrue(waitFor(() -> ageList() != null));
		ListView bands = ageList();
		assertEquals(3, bands.getAdapter().getCount());
		assertEquals("16 to 19", text(bands, 1, R.id.textView1));
		assertEquals("No limit", text(bands, 2, R.id.textView2));
		band(0);
		// The youngest band sets a monthly limit of 500 and asks for consent. Yes shows the list;
		// no closes the screen.
		assertEquals(500, SyronorBilling.getMonthlyLimit(app));
		shows("Do you have the consent of a parent or guardian?");
		press(BUTTON_POSITIVE);
		assertEquals(4, list(s).getAdapter().getCount());
		s = store("point_100");
		band(0);
		shows("Do you have the consent of a parent or guardian?");
		press(BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
	}

	@Test
	public void asctRowOpensTheWebPanelOrSaysOffline() throws Exception {
		SyronorBillingBaseActivity s = store("point_500");
		band(2);
		ListView lv = list(s);
		// With the server stopped, the row shows the offline dialog. The server is restarted even
		// if that check fails, so later steps can reach it.
		try {
			PublisherServer.stop();
			lv.performItemClick(null, 1, 1);
			shows(app.getString(R.string.kb_offline));
		} finally {
			PublisherServer.start();
		}
		lv.performItemClick(null, 1, 1);
		ViewGroup main = (ViewGroup) s.findViewById(R.id.kb_main);
		assertTrue(waitFor(() -> web(main) != null));
		WebView web = web(main);
		// The panel fills the area under the toolbar, over the list.
		View panel = (View) web.getParent();
		assertTrue(waitFor(() -> panel.getHeight() > 0));
		assertEquals(lv.getTop(), panel.getTop());
		assertEquals(lv.getHeight(), panel.getHeight());
		assertEquals("http://www.publisher.example/asct/asct.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(app.getString(R.string.kb_asct), s.getSupportActionBar().getTitle());
		// The page gets a released key as a key-up.
		ArrayList<String> keys = new ArrayList<String>();
		// A proxy provider whose delegate records method names shows that onKeyUp reaches the
		// page. The real provider is put back before the assert.
		Object page = Proxy.newProxyInstance(WebView.class.getClassLoader(),
				new Class<?>[] {WebViewProvider.ViewDelegate.class}, (p, m, a) -> keys.add(m.getName()));
		Object provider = ReflectionHelpers.getField(web, "mProvider");
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(),
				new Class<?>[] {WebViewProvider.class}, (p, m, a) -> page));
		web.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ReflectionHelpers.setField(web, "mProvider", provider);
		assertEquals(Arrays.asList("onKeyUp"), keys);
		// The first back hides the panel and restores the title. The second back closes the
		// screen.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		idle();
		assertEquals(View.GONE, web.getVisibility());
		assertEquals("Buy items", s.getSupportActionBar().getTitle());
		assertFalse(s.isFinishing());
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(s.isFinishing());
	}

	private static WebView web(ViewGroup main) {
		// null until the panel is added, so waitFor can poll for it.
		View v = main.getChildAt(main.getChildCount() - 1);
		v = v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : null;
		return v instanceof WebView ? (WebView) v : null;
	}

	@Test
	public void pointRescueShowsTheServersAnswer() throws Exception {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		try {
			PublisherServer.stop();
			rescue(a, "RESCUE500");
			// With the server stopped, no answer dialog appears after a second.
			Thread.sleep(1000);
			idle();
			assertEquals(null, message());
		} finally {
			PublisherServer.start();
		}
		rescue(a, "RESCUE500");
		// Each code shows the answer text the server gives for it.
		shows("\u7e67\u5243\uff7b\u5005\uff78\u5f31\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6");
		rescue(a, "USED0000");
		shows("\u8815\uff69\u8708\ufffd\u873f\uff6f\u95ad\uff7d\u7e3a\uff6a\u7e5d\u6634\u3046\u7e5d\uff73\u7e5d\u533b\ufffd\uff6f\u7e3a\u3085\uff4a\u7e3a\uff7e\u7e3a\u5e19\uff53");
		rescue(a, "NOSUCHCODE");
		shows("\u7e67\uff68\u7e5d\uff69\u7e5d\uff7c\u7e3a\u6a8e\u5331\u9015\u6e98\uff20\u7e3a\uff7e\u7e3a\u52b1\u25c6");
	}

	private static void rescue(FragmentActivity a, String code) {
		// Shows the restore dialog, drains the looper so it exists, types the code and presses OK.
		new SyronorPointRestoreFragment().show(a.getSupportFragmentManager(), null);
		idle();
		((TextView) dialog().findViewById(R.id.kb_point_restore_input)).setText(code);
		press(BUTTON_POSITIVE);
	}
}
