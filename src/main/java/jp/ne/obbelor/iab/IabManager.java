/*
 * Wraps the in-app billing service in one process-wide object and links it to an app backend over
 * HTTP POST. A caller runs initialize and setUrls, then onResume binds the service. Once the
 * connection reports billing supported, setup is marked done and a background thread fetches owned
 * purchases, posts each to the confirmation URL and consumes it when the reply starts with YES.
 * Purchase flows are handed to IabActivity, and developer payloads are created and deleted on the
 * backend. State lives in instance fields shared by the UI thread, binder callbacks and worker
 * threads; onDestroy clears it and marks the instance disposed.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class IabManager {
	/**
	 * Drawn once per process in 1..9999 (nextInt(9999) yields 0..9998, plus one), so the value
	 * changes between launches; result handling must compare against this field, not a literal.
	 */
	public static final int REQUEST_CODE = new Random().nextInt(9999) + 1;
	public static final int RESPONSE_RESULT_OK = 0;
	/**
	 * Returned by the response-code helpers when RESPONSE_CODE is absent or is neither Integer nor
	 * Long.
	 */
	public static final int RESPONSE_RESULT_BAD = -1;
	public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final String SCHEME_KEYWORD_INAPP = "iab-inapp:";

	/**
	 * GetDevPayload時の実行結果
	 */
	public interface OnCreateDevPayloadResultListener {
		/**
		 * GetDevPayloadの処理時の実行結果
		 * @param result Developer Payload
		 */
		public void onCreateDevPayloadResult(String result);
	}

	/**
	 * Created eagerly; with the private constructor, commonInstance is the only way to reach an
	 * instance.
	 */
	private static IabManager _instance = new IabManager();

	private Context _context;
	private IInAppBillingService _service;
	private ServiceConnection _serviceConn;
	private String _userAgent;
	private String _sessionId;
	private String _confUrl;
	private String _createUrl;
	private String _deleteUrl;
	private String _errorMessage;

	/**
	 * _setupDone turns true only after the bound service answers isBillingSupported with OK;
	 * _disposed is set by onDestroy, cleared by initialize, and stops both onResume and a late
	 * onServiceConnected.
	 */
	private boolean _setupDone;
	private boolean _disposed;

	public static IabManager commonInstance() {
		return _instance;
	}

	private IabManager() {
	}

	public boolean isDisposed() {
		return _disposed;
	}

	public boolean isSetupDone() {
		return _setupDone;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * インスタンスの初期化を行う。最初に呼出すこと。
	 *
	 * @param context
	 *            コンテキスト
	 * @param userAgent
	 *            User-Agent文字列
	 */
	public void initialize(Context context, String userAgent) {
		// Resets the disposed flag, session id and error message but keeps the URLs, so calling it
		// again after onDestroy lets the next onResume bind anew.
		_context = context;
		_userAgent = userAgent;
		_disposed = false;
		_sessionId = "";
		_errorMessage = "";
	}

	/**
	 * 支払い確認用のURLを指定する
	 *
	 * @param confUrl
	 *            確認用URL
	 * @param createUrl
	 *            発行用URL
	 * @param deleteUrl
	 *            削除用URL
	 */
	public void setUrls(String confUrl, String createUrl, String deleteUrl) {
		_confUrl = confUrl;
		_createUrl = createUrl;
		_deleteUrl = deleteUrl;
	}

	/**
	 * アプリ再開時に呼出すこと
	 */
	public void onResume() {
		// Nothing is bound after onDestroy, and no new binding is made once setup has succeeded.
		if (_disposed)
			return;
		if (_setupDone) // Iab Setup済み
			return;

		startService();
	}

	/**
	 * アプリ終了時に呼出すこと
	 */
	public void onDestroy() {
		// Unbinding needs both the context and the connection, so it runs before they are nulled.
		if (_serviceConn != null && _context != null)
			_context.unbindService(_serviceConn);
		_setupDone = false;
		_disposed = true;
		_context = null;
		_serviceConn = null;
		_service = null;
	}

	/**
	 * 処理成否判定のHelperメソッド
	 *
	 * @param bundle
	 *            起動結果からセットされたオブジェクト
	 * @return 処理結果
	 */
	public int getResponseCodeFromBundle(Bundle bundle) {
		// Accepts RESPONSE_CODE as Integer or Long; a Long is narrowed by cast, so 7L gives 7
		// (ITEM_ALREADY_OWNED). A missing key or any other type gives RESPONSE_RESULT_BAD.
		Object code = bundle.get("RESPONSE_CODE");

		int result = RESPONSE_RESULT_BAD;
		if (code instanceof Integer) {
			result = ((Integer) code).intValue();
		} else if (code instanceof Long) {
			result = (int) ((Long) code).longValue();
		}

		return result;
	}

	/**
	 * 起動結果からレスポンスコードを取得する
	 *
	 * @param data
	 *            起動結果
	 * @return レスポンスコード
	 */
	public int getResponseCodeFromIntent(Intent data) {
		// Same conversion as getResponseCodeFromBundle, read from the intent's extras, which the
		// intent is expected to carry.
		Object code = data.getExtras().get("RESPONSE_CODE");

		int result = RESPONSE_RESULT_BAD;
		if (code instanceof Integer) {
			result = ((Integer) code).intValue();
		} else if (code instanceof Long) {
			result = (int) ((Long) code).longValue();
		}

		return result;
	}

	/**
	 * 決済起動準備を行う
	 *
	 * @param sku
	 *            プロダクトID
	 * @return 起動準備に必要なオブジェクト
	 */
	public Bundle getBuyIntent(String sku, String developerPayload) {
		Bundle buyIntent = null;
		try {
			// Billing API version 3, item type inapp; a RemoteException leaves buyIntent null, so
			// callers must check the Bundle before reading from it.
			buyIntent = _service.getBuyIntent(3, _context.getPackageName(),
					sku, "inapp", developerPayload);
		} catch (RemoteException e) {
		}
		return buyIntent;
	}

	/**
	 * 購入済みアイテムを消費する
	 *
	 * @param purchaseToken
	 *            購入トークン
	 */
	public void consumePurchase(String purchaseToken) {
		try {
			// Returns nothing and ignores RemoteException; the service's result code for the
			// consumption is not read.
			_service.consumePurchase(3, _context.getPackageName(), purchaseToken);
		} catch (RemoteException e) {
		}
	}

	/**
	 * プロダクト情報のリストを取得する
	 *
	 * @param itemType
	 *            アイテム種別（inapp:消費型, subs:サブスクプリ型)
	 * @return プロダクト情報のリスト
	 */
	public ArrayList<IabPurchase> getPurchases(String itemType) {
		// Items accumulate across pages; a remote failure or a null service returns whatever was
		// gathered so far.
		ArrayList<IabPurchase> result = new ArrayList<IabPurchase>();

		String continueToken = null;
		// Pages by continuation token: the first call passes null, and the loop repeats while the
		// service returns a non-empty INAPP_CONTINUATION_TOKEN.
		do {
			Bundle bundle = null;
			try {
				bundle = _service.getPurchases(3, _context.getPackageName(),
						itemType, continueToken);
			} catch (RemoteException e) {
				return result;
			} catch (NullPointerException e) {
				return result;
			}

			// A non-OK code or any missing list key ends paging but keeps items from earlier
			// pages.
			if (getResponseCodeFromBundle(bundle) != RESPONSE_RESULT_OK) {
				break;
			}

			if (!bundle.containsKey("INAPP_PURCHASE_ITEM_LIST")
					|| !bundle.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !bundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				break;
			}

			ArrayList<String> purchaseDataList = bundle
					.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = bundle
					.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// Data and signature lists are paired by index; an entry whose JSON fails to parse or
			// whose purchase token is empty is skipped.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				try {
					IabPurchase purchase = new IabPurchase(purchaseData,
							signature);
					if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
						continue;
					}
					result.add(purchase);
				} catch (JSONException e) {
				}
			}

			continueToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));

		return result;
	}

	/**
	 * Queries a single SKU and returns the parsed entry whose sku equals the argument, or null.
	 */
	public SkuDetails getSkuDetails(String sku, String itemType) {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(sku);

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		Bundle skuDetails = null;
		try {
			skuDetails = _service.getSkuDetails(3, _context.getPackageName(),
					itemType, querySkus);
		} catch (RemoteException e) {
		} catch (NullPointerException e) {
		}

		// Bundle.getInt returns 0 for a missing key, and 0 equals RESPONSE_RESULT_OK, so only a
		// present non-zero code or a failed call returns null here.
		if (skuDetails == null
				|| skuDetails.getInt("RESPONSE_CODE") != RESPONSE_RESULT_OK) {
			return null;
		}

		SkuDetails result = null;

		for (String thisResponse : skuDetails
				.getStringArrayList("DETAILS_LIST")) {
			try {
				SkuDetails det = new SkuDetails(thisResponse);
				if (sku.equals(det.getSku())) {
					result = det;
					break;
				}
			} catch (JSONException e) {
			}
		}

		return result;
	}

	/**
	 * サービス接続処理を自分自身に閉じるためのもの。当メソッドから一連の処理を下層に渡す。
	 */
	private void startService() {
		_serviceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				_service = null;
			}

			// Called on the main thread after bindService succeeds; returns early if onDestroy ran
			// in the meantime.
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (_disposed) {
					return;
				}

				_service = IInAppBillingService.Stub.asInterface(service);

				try {
					String packageName = _context.getPackageName();
					int response = _service.isBillingSupported(3, packageName,
							"inapp");
					// Only an OK answer for inapp marks setup done and starts the
					// confirm-and-consume pass; any other code leaves setup undone and sets no
					// error message.
					if (response == RESPONSE_RESULT_OK) {
						_setupDone = true;
						consumeToPoint();
					}
				} catch (RemoteException e) {
					_errorMessage = e.getMessage();
				}
			}
		};

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package limits binding to the store app's billing service; if none
		// resolves, nothing is bound and setup stays false.
		serviceIntent.setPackage("com.android.vending");
		if (!_context.getPackageManager().queryIntentServices(serviceIntent, 0)
				.isEmpty()) {
			_context.bindService(serviceIntent, _serviceConn,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * サーバ接続時のAppenCookie作成用
	 */
	public void setSessionId(String cookie) {
		// Keeps the first P=<alphanumerics> match, e.g. "a=1; P=abc9; b=2" stores "P=abc9"; a
		// cookie with no match leaves the previous value in place.
		Pattern pattern = Pattern.compile("P=[a-zA-Z0-9]+");
		Matcher m = pattern.matcher(cookie);
		if (m.find()) {
			_sessionId = m.group();
		}
	}

	/**
	 * サーバにパラメタをPOSTする
	 *
	 * @param urlString
	 *            リクエスト先URLの文字列
	 * @param params
	 *            リクエストのパラメタ文字列
	 * @param respHandler
	 *            応答Handler
	 * @return 応答Handlerの結果がtrueなら1、falseなら0。エラーの場合はマイナス値が返る。
	 */
	public int connectToBackend(String urlString, String params,
			ResponseHandler<Boolean> respHandler) {

		// 内部で持っているCookieをparamsに追加する
		if (!TextUtils.isEmpty(_sessionId)) {
			// E.g. params "a=1" with session "P=x" becomes "a=1&P=x"; empty params become just
			// "P=x".
			if (TextUtils.isEmpty(params)) {
				params = _sessionId;
			} else {
				params += "&" + _sessionId;
			}
		}

		// parasをペア毎に分ける。
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// Each piece is split at its first "=", so a value may itself contain "="; values are raw
		// here and get URL-encoded once by UrlEncodedFormEntity.
		for (String param : params.split("&")) {
			int position = param.indexOf("=");
			String key = param.substring(0, position);
			String value = param.substring(position + 1);
			postParams.add(new BasicNameValuePair(key, value));
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();

		boolean result = false;
		try {
			HttpPost httpPost = new HttpPost(urlString);
			httpPost.addHeader("User-Agent", _userAgent);

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams,
					"UTF-8");
			httpPost.setEntity(entity);

			// respHandler reads the response while the connection is open and its Boolean becomes
			// 1 or 0; failures map to -1 (encoding), -2 (protocol) or -3 (other I/O), with
			// ClientProtocolException caught first because it is a subclass of IOException.
			result = httpClient.execute(httpPost, respHandler);
		} catch (UnsupportedEncodingException e) {
			return -1;
		} catch (ClientProtocolException e) {
			return -2;
		} catch (IOException e) {
			return -3;
		}

		httpClient.getConnectionManager().shutdown();

		return result ? 1 : 0;
	}

	/**
	 * 支払い開始
	 *
	 * @param activity
	 *            親Activity
	 * @param productId
	 *            プロダクトID
	 */
	public void launchPurchaseFlow(Activity activity, String productId) {

		// 決済起動Activityへ処理を渡す
		Intent intent = new Intent(_context, IabActivity.class);

		// IabActivity receives product, confirmation URL and item type through these extras; its
		// result returns to activity under REQUEST_CODE.
		intent.putExtra("productId", productId);
		intent.putExtra("confUrl", _confUrl);
		intent.putExtra("type", "inapp");

		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * 決済→消費を連続して行う
	 */
	private void consumeToPoint() {
		// 別スレッドで実行する
		Runnable task = new Runnable() {
			// Runs on its own thread because getPurchases and connectToBackend make blocking
			// binder and network calls; purchases are handled one after another.
			public void run() {
				ArrayList<IabPurchase> purchases = getPurchases("inapp");
				for (final IabPurchase purchase : purchases) {
					// Sent as purchase=<json>&signature=<sig>; connectToBackend splits this at "&"
					// and each pair at its first "=".
					StringBuilder params = new StringBuilder();
					params.append("purchase=");
					params.append(purchase.getOriginalJson());
					params.append("&signature=");
					params.append(purchase.getSignature());

					ResponseHandler<Boolean> handler = new ResponseHandler<Boolean>() {
						@Override
						public Boolean handleResponse(HttpResponse response)
								throws ClientProtocolException, IOException {
							try {
								String responseString = EntityUtils.toString(
										response.getEntity(), "UTF-8");
								// Only a body beginning with YES triggers consumption; the handler
								// returns true either way, so connectToBackend reports 1 for every
								// completed exchange.
								if (responseString.startsWith("YES")) {
									consumePurchase(purchase.getPurchaseToken());
								}
							} catch (ClientProtocolException e) {
								throw e;
							} catch (IOException e) {
								throw e;
							}
							return true;
						}
					};

					Log.d("IAB", _confUrl);
					connectToBackend(_confUrl, params.toString(), handler);
				}
			}
		};
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Developer Payloadの作成を行う
	 *
	 * @param productId
	 *            プロダクトID
	 * @param payLoadListener
	 *            結果受け取り用リスナ
	 */
	public void createDevPayload(final String productId,
			final OnCreateDevPayloadResultListener payLoadListener) {

		// doInBackground runs on a worker thread and onPostExecute on the main thread, so the
		// listener is called on the UI thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("product_id", productId));
				// The session pair is split at its first "=" here instead of going through
				// connectToBackend, e.g. "P=abc" becomes name P, value abc; a pair with nothing
				// before "=" is left out.
				if (!TextUtils.isEmpty(_sessionId)) {
					int pos = _sessionId.indexOf("=");
					if (pos > 0) {
						postParams.add(new BasicNameValuePair(_sessionId
								.substring(0, pos), _sessionId
								.substring(pos + 1)));
					}
				}

				ResponseHandler<String> handler = new ResponseHandler<String>() {
					@Override
					public String handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						int statusCode = response.getStatusLine()
								.getStatusCode();
						String result = null;
						// Any status other than 200 yields null, as do the exceptions caught
						// below, so the listener receives null on failure.
						if (statusCode == HttpStatus.SC_OK) {
							result = EntityUtils.toString(response.getEntity(),
									"UTF-8");
						}
						return result;
					}
				};

				DefaultHttpClient httpClient = new DefaultHttpClient();

				String result = null;
				try {
					HttpPost httpPost = new HttpPost(_createUrl);
					httpPost.addHeader("User-Agent", _userAgent);

					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							postParams, "UTF-8");
					httpPost.setEntity(entity);

					result = httpClient.execute(httpPost, handler);
				} catch (UnsupportedEncodingException e) {
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}

				// Releases the client's connections on the normal path and after each caught
				// exception.
				httpClient.getConnectionManager().shutdown();

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				payLoadListener.onCreateDevPayloadResult(result);
			}

		};

		task.execute();
	}

	/**
	 * Developer Payloadの削除を行う
	 *
	 * @param devPayload
	 *            payload
	 */
	public void deleteDevPayload(final String devPayload) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The payload is concatenated raw; connectToBackend splits it at its first "=",
				// appends the session pair and encodes the values.
				String params = "dev_payload=" + devPayload;

				ResponseHandler<Boolean> handler = new ResponseHandler<Boolean>() {
					@Override
					public Boolean handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						int statusCode = response.getStatusLine()
								.getStatusCode();
						return statusCode == HttpStatus.SC_OK;
					}
				};
				// The return code is not used, so no caller learns whether the delete reached the
				// backend.
				connectToBackend(_deleteUrl, params, handler);
			}
		};
		Thread thread = new Thread(task);
		thread.start();
	}
}
