package jp.ne.obbelor.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import appserver.AppServerStandIn;
import com.android.vending.billing.BillingServiceStandIn;

import java.io.IOException;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IabTest {
	private Host host;

	@After
	public void tearDown() {
		host.close();
	}

	private List<String> owned() {
		return host.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	/**
	 * Each log line starts with the request path, so a prefix such as "/delete" selects that
	 * endpoint's requests in the order they were answered.
	 */
	private List<String> requests(String path) {
		return host.server.log().stream().filter(line -> line.startsWith(path)).collect(Collectors.toList());
	}

	private void assertLoads(IabActivity activity, String productId) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(host.server.url("items/" + productId), shadowOf(activity).getResultIntent().getStringExtra("loadUrl"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // プログレスダイアログが閉じている
	}

	/**
	 * The title holds the numeric code after a fixed prefix and the message holds the text;
	 * errorDialog() ignores progress dialogs and hidden ones, so this fails when no error dialog
	 * is showing.
	 */
	private void assertDialog(int errorCode, String message) {
		AlertDialog dialog = host.errorDialog();
		assertEquals("エラーコード:" + errorCode, shadowOf(dialog).getTitle());
		assertEquals(message, shadowOf(dialog).getMessage());
	}

	@Test
	public void setupBindsPlayBilling() throws IOException {
		// Host's constructor runs setUp, which idles the main looper so the service binding and
		// billing check finish before the assertion.
		host = new Host();
		assertTrue(IabManager.commonInstance().isSetupDone());
	}

	@Test
	public void setupRedeemsOwnedPurchases() throws IOException {
		host = new Host();
		host.launch("gem");
		host.billing.pay(host.buyIntent); // 支払い済みだが、結果がアプリに届かなかった
		IabManager.commonInstance().onDestroy();
		host.setUp();
		// waitFor returns silently after ten seconds, so the condition is asserted again on the
		// next line.
		host.waitFor(() -> owned().isEmpty());
		assertTrue(owned().isEmpty());
		// The server answers YES only for a payload it issued for the same product and session,
		// and only once.
		assertTrue(requests("/conf").get(0).contains("-> 200 YES|"));
	}

	@Test
	public void purchaseConfirmedYesIsConsumedTrackedAndLoadsPage() throws IOException {
		host = new Host();
		IabActivity activity = host.launch("gem");
		host.answer(host.billing.pay(host.buyIntent));
		assertLoads(activity, "gem");
		assertTrue(owned().isEmpty());
		List<String> events = ShadowLog.getLogsForTag("AppsFlyer").stream().map(item -> item.msg)
				.collect(Collectors.toList());
		assertEquals("Payment {af_success=1}", events.get(0));
		assertTrue(events.get(1), events.get(1).startsWith("af_purchase {")
				&& events.get(1).contains("af_revenue=0.98") && events.get(1).contains("af_currency=JPY")
				&& events.get(1).contains("af_content_id=gem"));
	}

	@Test
	public void purchaseConfirmedNoLoadsPageWithoutConsuming() throws IOException {
		host = new Host();
		IabActivity activity = host.launch("gem");
		// The payload was stored with the session from Host's setup, so conf finds a different P
		// and answers NO: the page still loads but gem stays owned.
		IabManager.commonInstance().setSessionId("P=other"); // Payload発行後にセッションが変わった
		host.answer(host.billing.pay(host.buyIntent));
		assertLoads(activity, "gem");
		assertEquals(List.of("gem"), owned());
	}

	@Test
	public void ownedItemIsConfirmedConsumedAndLoadsPage() throws IOException {
		host = new Host();
		host.launch("gem");
		host.billing.pay(host.buyIntent);
		// The first launch was paid but never answered, so this launch's getBuyIntent reports the
		// item already owned (7) and the flow must confirm and consume the owned purchase instead
		// of erroring.
		IabActivity activity = host.launch("gem");
		host.awaitRequest("/delete");
		assertLoads(activity, "gem");
		assertTrue(owned().isEmpty());
		// Status 200 with an empty body means the server found and removed the payload issued for
		// this session; an unknown payload would give 404.
		assertTrue(requests("/delete").get(0).endsWith("-> 200 "));
	}

	@Test
	public void cancelDeletesPayloadWithoutDialog() throws IOException {
		host = new Host();
		IabActivity activity = host.launch("gem");
		// RESPONSE_CODE 1 makes Host deliver RESULT_CANCELED; a user cancel must delete the issued
		// payload without any dialog.
		host.answer(host.billing.purchaseScreen());
		host.awaitRequest("/delete");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(host.errorDialog());
		assertTrue(requests("/delete").get(0).endsWith("-> 200 "));
	}

	@Test
	public void errorDialogOkFinishesCanceled() throws IOException {
		host = new Host();
		// "nothing" is not in the catalog, so getBuyIntent answers with code 4, which the message
		// shows in parentheses.
		IabActivity activity = host.launch("nothing");
		assertDialog(1002, "購入フローを開始できません(4)");
		assertFalse(activity.isFinishing());
		host.errorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's dismissal and finish are posted to the main looper, so it is idled before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void sessionTokenReachesServer() throws IOException {
		host = new Host();
		// The session string holds several name=value pairs; only the P pair must reach the
		// server.
		IabManager.commonInstance().setSessionId("a=1; P=abc123; b=2");
		IabActivity activity = host.launch("gem");
		host.answer(host.billing.pay(host.buyIntent));
		assertLoads(activity, "gem");
		host.launch("coin");
		host.answer(host.billing.purchaseScreen());
		host.awaitRequest("/delete");
		List<String> log = host.server.log();
		// Four requests in all: create and conf for gem, then create and delete for the cancelled
		// coin purchase.
		assertEquals(4, log.size());
		for (String line : log)
			assertTrue(line, line.contains("P=abc123"));
		assertTrue(requests("/conf").get(0).contains("-> 200 YES|"));
		assertTrue(requests("/delete").get(0).endsWith("-> 200 "));
	}

	@Test
	public void onDestroyUnbindsAndInitializeSetsUpAgain() throws IOException {
		host = new Host();
		IabManager iab = IabManager.commonInstance();
		iab.onDestroy();
		// onDestroy must unbind exactly one connection, and onResume alone must not set up again;
		// only initialize in setUp does.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertTrue(iab.isDisposed());
		iab.onResume();
		assertFalse(iab.isSetupDone());
		host.setUp();
		assertFalse(iab.isDisposed());
		assertTrue(iab.isSetupDone());
	}

	private void assertSetupError(String remoteMessage, int errorCode, String message) throws IOException {
		// isBillingSupported always throws, so setup fails and the failure shows only when a
		// purchase is launched.
		host = new Host(new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				throw new RemoteException(remoteMessage);
			}
		});
		host.launch("gem");
		assertDialog(errorCode, message);
		// Closed here because setupErrors builds another Host after each call.
		host.close();
	}

	@Test
	public void setupErrors() throws IOException {
		assertSetupError("down", 1004, "アプリ内課金サービスに接続できませんでした。(down)");
		// A RemoteException without a message yields 1005, the same result as when no billing
		// service is installed at all.
		assertSetupError(null, 1005, "アプリ内課金サービスが有効ではありません。GooglePlayのバージョンアップをお試し下さい。");
		host = new Host(null);
		host.launch("gem");
		assertDialog(1005, "アプリ内課金サービスが有効ではありません。GooglePlayのバージョンアップをお試し下さい。");
	}

	@Test
	public void payloadAndOwnedItemErrors() throws IOException {
		host = new Host();
		// An empty product ID makes the server's create answer NG, shown as 3001.
		host.launch("");
		assertDialog(3001, "Payloadの生成に失敗しました");
		host.close();
		// getBuyIntent always reports the item already owned while getPurchases lists nothing, so
		// the owned purchase cannot be found: the new payload is deleted and 4001 shown.
		host = new Host(new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				Bundle owned = new Bundle();
				owned.putInt("RESPONSE_CODE", 7);
				return owned;
			}
		});
		host.launch("gem");
		host.awaitRequest("/delete");
		assertDialog(4001, "購入済みアイテムが見つかりません");
	}

	private void assertServerError(Function<AppServerStandIn, String> confUrl, int errorCode, String message)
			throws IOException {
		host = new Host();
		// Only the conf URL changes, so create still succeeds and payment goes through; the
		// failure appears when the purchase is confirmed.
		IabManager.commonInstance().setUrls(confUrl.apply(host.server), host.server.url("create"),
				host.server.url("delete"));
		host.launch("gem");
		host.answer(host.billing.pay(host.buyIntent));
		assertDialog(errorCode, message);
	}

	@Test
	public void serverErrors() throws IOException {
		AppServerStandIn gone = new AppServerStandIn();
		String goneUrl = gone.url("conf");
		// Stopping this server leaves its port with nothing listening, so the connection itself
		// fails.
		gone.stop();
		assertServerError(server -> goneUrl, 2010, "サーバー接続に失敗しました(-3)");
		host.close();
		assertServerError(server -> server.url("missing"), 2002, "サーバー接続に失敗しました(404)");
		host.close();
		// createはpurchaseを知らず、NGを返す
		assertServerError(server -> server.url("create"), 2001, "サーバー接続に失敗しました");
	}

	@Test
	public void purchaseResultErrors() throws IOException {
		host = new Host();
		// Copied into unreadable with its RESPONSE_CODE; Host.answer turns null into
		// RESULT_CANCELED and both intents into RESULT_OK.
		Intent noData = new Intent().putExtra("RESPONSE_CODE", 0);
		Intent unreadable = new Intent(noData).putExtra("INAPP_PURCHASE_DATA", "{").putExtra("INAPP_DATA_SIGNATURE", "x");
		Intent[] answers = { null, noData, unreadable };
		// The same Host serves each round; answer i must show 9001 + i: no data at all, no
		// purchase data, then data that is not JSON.
		for (int i = 0; i < answers.length; i++) {
			host.launch("gem");
			host.answer(answers[i]);
			assertDialog(9001 + i, "予期せぬエラーが発生しました");
		}
	}
}
