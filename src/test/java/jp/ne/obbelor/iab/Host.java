package jp.ne.obbelor.iab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import appserver.AppServerStandIn;
import com.android.vending.billing.BillingServiceStandIn;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the calling app and Android's part, for the example and the tests: the app's server
 * replacement, the billing stand-in bound as the Play app, IabActivity run from the started intent,
 * and the purchase screen's answer delivered back to it.
 */
class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final AppServerStandIn server = new AppServerStandIn();
	final BillingServiceStandIn billing;
	IabActivity activity;
	Intent buyIntent;

	/** billing: the Play app's service, or null when none is installed */
	Host(BillingServiceStandIn billing) throws IOException {
		this.billing = billing;
		if (billing != null) {
			billing.addProduct("gem", 980000, "JPY");
			billing.addProduct("coin", 120000000, "JPY");
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
					.setPackage("com.android.vending");
			ResolveInfo info = new ResolveInfo();
			info.serviceInfo = new ServiceInfo();
			info.serviceInfo.packageName = "com.android.vending";
			info.serviceInfo.name = "InAppBillingService";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "InAppBillingService"), billing);
		}
		setUp();
	}

	Host() throws IOException {
		this(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
	}

	void setUp() {
		IabManager iab = IabManager.commonInstance();
		iab.initialize(app, "IabHost");
		iab.setUrls(server.url("conf"), server.url("create"), server.url("delete"));
		iab.onResume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page asks for a purchase of productId: IabActivity runs until the purchase screen or its end. */
	IabActivity launch(String productId) {
		ShadowAlertDialog.reset();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		IabManager.commonInstance().launchPurchaseFlow(caller, productId);
		activity = Robolectric.buildActivity(IabActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		waitFor(() -> (buyIntent = shadowOf(app).getNextStartedActivity()) != null || settled());
		return activity;
	}

	/** Delivers the purchase screen's answer and waits for the activity's end or its error dialog. */
	void answer(Intent data) {
		int code = data != null && data.getIntExtra("RESPONSE_CODE", -1) == 0 ? Activity.RESULT_OK
				: Activity.RESULT_CANCELED;
		shadowOf(activity).receiveResult(buyIntent, code, data);
		waitFor(this::settled);
	}

	boolean settled() {
		return activity.isFinishing() || errorDialog() != null;
	}

	AlertDialog errorDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
	}

	/** Waits until the server has answered a request to path. */
	void awaitRequest(String path) {
		waitFor(() -> server.log().stream().anyMatch(line -> line.startsWith(path)));
	}

	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	void close() {
		IabManager.commonInstance().onDestroy();
		server.stop();
	}
}
