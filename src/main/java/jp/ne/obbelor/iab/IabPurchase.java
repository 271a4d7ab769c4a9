/*
 * Holds one purchase: the raw JSON and its signature are kept as given, and productId and
 * purchaseToken are read once in the constructor, which throws JSONException for text that is not
 * a JSON object; absent fields become empty strings.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報（INAPP_PURCHASE_DATAのJSONと署名）
 */
public class IabPurchase {
	private String _originalJson;
	private String _signature;
	private String _productId;
	private String _purchaseToken;

	public IabPurchase(String purchaseData, String signature)
			throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		_originalJson = purchaseData;
		_signature = signature;
		_productId = json.optString("productId");
		_purchaseToken = json.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}

	public String getProductId() {
		return _productId;
	}

	public String getPurchaseToken() {
		return _purchaseToken;
	}
}
