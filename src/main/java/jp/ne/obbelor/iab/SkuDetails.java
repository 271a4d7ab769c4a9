/*
 * Reads one product's SKU, its price in millionths of a unit and its currency code from the JSON
 * once in the constructor; absent fields give an empty string or 0, and malformed JSON throws
 * JSONException.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロダクト情報（DETAILS_LISTのJSON）
 */
public class SkuDetails {
	private String _sku;
	private long _priceAmountMicros;
	private String _priceCurrencyCode;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		_sku = o.optString("productId");
		_priceAmountMicros = o.optLong("price_amount_micros");
		_priceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() {
		return _sku;
	}

	public long getPriceAmountMicros() {
		return _priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return _priceCurrencyCode;
	}
}
