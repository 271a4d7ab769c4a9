// Stand-in for Google Play's billing service, which is not rebuilt here: a catalog that the host
// fills, the purchases it owns until they are consumed, and a purchase screen that answers unpaid.
// Only a test's own call to pay() makes a purchase. No real keys and no Play rules beyond these.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private final Context _context;
	// sku -> SkuDetailsのJSON
	private final Map<String, String> _catalog = new LinkedHashMap<String, String>();
	// sku -> { 購入データ, 署名, 購入トークン }
	private final Map<String, String[]> _owned = new LinkedHashMap<String, String[]>();

	public BillingServiceStandIn(Context context) {
		_context = context;
	}

	public synchronized void addProduct(String sku, long priceAmountMicros, String currencyCode) {
		_catalog.put(sku, new JSONObject(Map.of("productId", sku, "type", "inapp",
				"price_amount_micros", priceAmountMicros, "price_currency_code", currencyCode)).toString());
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
		// Only inapp is reported supported here, whereas Google Play's version 3 can also report
		// subs as supported.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
			Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (_catalog.containsKey(sku))
				details.add(_catalog.get(sku));
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		if (!_catalog.containsKey(sku))
			return response(4);
		if (_owned.containsKey(sku))
			return response(7);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		// Every owned item comes back in one Bundle, with type and continuation token ignored and
		// no continuation token returned, unlike Google Play, which can page its results.
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : _owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(_owned.keySet()));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> owned : _owned.entrySet()) {
			if (owned.getValue()[2].equals(purchaseToken)) {
				_owned.remove(owned.getKey());
				return 0;
			}
		}
		return 8;
	}

	/**
	 * 購入画面の応答：支払いなし（RESULT_CANCELED, RESPONSE_CODE 1）
	 */
	public Intent purchaseScreen() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	/**
	 * テスト自身の呼出しでのみ支払う：購入画面のIntentの商品を所有し、RESULT_OKの応答を返す
	 */
	public synchronized Intent pay(Intent screen) {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject(Map.of("productId", screen.getStringExtra("productId"),
				"purchaseToken", token, "developerPayload", screen.getStringExtra("developerPayload"),
				"purchaseTime", System.currentTimeMillis(), "purchaseState", 0)).toString();
		// Only a hex hash of the data, whereas Google Play returns a Base64 RSA signature made
		// with the app's key.
		String signature = Integer.toHexString(data.hashCode());
		_owned.put(screen.getStringExtra("productId"), new String[] { data, signature, token });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
