package jp.ne.obbelor.iab;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calling app's part: a page asks for a URL (-Durl=...), and a purchase URL starts the purchase
 * flow. Run it with: mvn -B -q test -Dtest=PurchaseExample -Durl=iab-inapp:gem
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {
	@Test
	public void run() throws Exception {
		String url = System.getProperty("url", IabManager.SCHEME_KEYWORD_INAPP + "gem");
		if (!url.startsWith(IabManager.SCHEME_KEYWORD_INAPP)) {
			System.out.println(url + " is no purchase URL: nothing started");
			return;
		}
		Host host = new Host();
		try {
			IabActivity activity = host.launch(url.substring(IabManager.SCHEME_KEYWORD_INAPP.length()));
			if (host.buyIntent != null) {
				System.out.println("purchase screen: unpaid (RESULT_CANCELED, RESPONSE_CODE 1)");
				host.answer(host.billing.purchaseScreen());
				host.awaitRequest("/delete");
			}
			AlertDialog dialog = host.errorDialog();
			if (dialog != null) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
			} else {
				int code = shadowOf(activity).getResultCode();
				System.out.println(code == IabActivity.RESULT_OK ? "RESULT_OK loadUrl="
						+ shadowOf(activity).getResultIntent().getStringExtra("loadUrl") : "RESULT_CANCELED");
			}
		} finally {
			host.close();
		}
	}
}
