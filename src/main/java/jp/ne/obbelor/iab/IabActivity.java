/*
 * Runs one Google Play in-app purchase and returns its outcome to the caller through setResult.
 * onCreate reads productId, confUrl and type from the intent extras and asks IabManager for a
 * developer payload. onCreateDevPayloadResult then either launches the Play purchase screen or, if
 * the item is already owned, starts launchOwnedItemConsumeFlow. A completed purchase goes to
 * buyComplete, which posts it to the backend on a worker thread and hands results back through a
 * Handler. Success finishes with RESULT_OK and a "loadUrl" extra, and every failure shows a coded
 * error dialog whose OK button finishes with RESULT_CANCELED.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.appsflyer.AppsFlyerLib;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * IabManager.createDevPayload receives this activity as its listener, so the purchase flow
 * continues in onCreateDevPayloadResult.
 */
public class IabActivity extends Activity implements
		IabManager.OnCreateDevPayloadResultListener {

	// 本Activityでは、各処理結果のコードも兼用してダイアログに表示させるようにしています
	// 1001 ～　：　フロントエンドで発生したエラー
	// 2001 ～　：　サーバ接続時に発生したエラー
	// 3001 ～　：　Payload処理時に発生したエラー
	// 4001 ～　：　Activityにて発生したエラー
	// 9001 ～　：　予期せぬエラー

	// リクエストコード（IAB用）
	private static final int REQUEST_CODE = new Random().nextInt(9999) + 1;

	// パラメータ
	private String _productId;
	/**
	 * Backend address that connectToBackend posts the purchase JSON and signature to, in both the
	 * new-purchase and already-owned flows.
	 */
	private String _confUrl;
	/**
	 * Purchase type passed to getPurchases and getSkuDetails; in the owned-item flow only "inapp"
	 * purchases are consumed.
	 */
	private String _type;
	/**
	 * Set from the "OK" payload result; its stored file is deleted on cancel or when the item is
	 * already owned.
	 */
	private String _devPayload;

	// プログレスダイアログ
	private ProgressDialog _progressDialog;

	// Activityの終了戻り値
	private int _resultCode;
	/**
	 * Stays null on cancel and error; on success it carries the server-supplied "loadUrl" extra.
	 */
	private Intent _resultData;

	/**
	 * Sets the stored result on every exit path. If no path assigned _resultCode, it keeps its
	 * default 0, which equals RESULT_CANCELED.
	 */
	@Override
	// アクティビティの戻りをカスタマイズ
	public void finish() {
		setResult(_resultCode, _resultData);
		super.finish();
	}

	// エラーダイアログの表示
	private void showErrorDialog(int errorCode, String message) {
		// プログレスダイアログを消去
		_progressDialog.dismiss();
		// エラーダイアログ
		DialogInterface.OnClickListener clk = new DialogInterface.OnClickListener() {
			// The dialog cannot be cancelled and key events are swallowed, so this button is the
			// only way out after an error.
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_resultCode = Activity.RESULT_CANCELED;
				_resultData = null;
				IabActivity.this.finish();
			}
		};
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle("エラーコード:" + errorCode);
		ad.setMessage(message);
		ad.setPositiveButton("OK", clk);
		ad.setCancelable(false);
		ad.show();
	}

	@Override
	public void onCreateDevPayloadResult(String result) {
		// A successful result starts with "OK", and the payload starts at the fourth character, so
		// "OK|abc" yields "abc".
		if (!TextUtils.isEmpty(result) && result.startsWith("OK")) {
			_devPayload = result.substring(3);
			Bundle buyIntentBundle = null;
			int responseCode = IabManager.RESPONSE_RESULT_BAD;
			// 購入フローを開始
			buyIntentBundle = IabManager.commonInstance().getBuyIntent(
					_productId, _devPayload);

			// 購入フロー呼出エラーチェック
			if (buyIntentBundle == null) {
				// 購入フロー起動エラー（購入フロー呼出エラー１）
				showErrorDialog(1001, "購入フローを開始できません");
				// Returns with the error dialog still showing; its OK button finishes the
				// activity.
				return;
			}

			// ResponseCode取得
			responseCode = IabManager.commonInstance().getResponseCodeFromBundle(
					buyIntentBundle);

			// OK launches the purchase screen, ITEM_ALREADY_OWNED moves to the consume flow, and
			// any other code shows error 1002 with that code.
			switch (responseCode) {
			// ＜ResponseCode::OK＞
			case IabManager.RESPONSE_RESULT_OK:
				// BuyIntent取得
				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");
				// The progress dialog is dismissed only after the Play screen has been launched.
				// On SendIntentException, showErrorDialog dismisses it instead.
				try {
					// 購入フローを開始
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							REQUEST_CODE, new Intent(), 0, 0, 0);
					_progressDialog.dismiss();
				} catch (IntentSender.SendIntentException e) {
					// 購入フロー起動エラー（購入フロー呼出エラー３）
					showErrorDialog(1003, "購入フローを開始できません");
				}
				break;
			// ＜ResponseCode::ERROR_ITEM_ALREADY_OWNED＞
			case IabManager.RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				//devPayloadファイルを削除
				IabManager.commonInstance().deleteDevPayload(_devPayload);
				// 消費・購入フローへ進む
				launchOwnedItemConsumeFlow(_productId);
				// The payload file has already been deleted, because the owned purchase is resent
				// to the server as it stands.
				break;
			// ＜その他ResponseCode＞
			default:
				// 購入フロー起動エラー（購入フロー呼出エラー２）
				showErrorDialog(1002, "購入フローを開始できません(" + responseCode + ")");
				break;
			}
		} else {
			// Payloadの生成に失敗しました
			showErrorDialog(3001, "Payloadの生成に失敗しました");
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Plain white view as the whole content; all user feedback comes from the dialogs.
		setContentView(new View(getApplicationContext()) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				canvas.drawColor(Color.WHITE);
			}
		});

		// Must be created before any path below runs, because showErrorDialog always dismisses it.
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage("Connecting...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();

		// パラメータを取得
		_productId = this.getIntent().getExtras().getString("productId");
		_confUrl = this.getIntent().getExtras().getString("confUrl");
		_type = this.getIntent().getExtras().getString("type");

		// IabManager にサービス有効判定を依頼
		IabManager iab = IabManager.commonInstance();
		// The payload is requested only once IabManager is set up and not disposed. Otherwise
		// error 1004 is shown if IabManager holds a message, else 1005.
		if (!iab.isDisposed() && iab.isSetupDone()) {
			//devPayloadを作成
			IabManager.commonInstance().createDevPayload(_productId, this);
		} else {
			// IabManager がエラーメッセージを保持している場合
			if (!TextUtils.isEmpty(iab.getErrorMessage())) {
				// アプリ内課金サービスが無効
				showErrorDialog(1004, "アプリ内課金サービスに接続できませんでした。("
						+ iab.getErrorMessage() + ")");
			} else {
				// IabHelper が無効
				showErrorDialog(1005, "アプリ内課金サービスが有効ではありません。"
						+ "GooglePlayのバージョンアップをお試し下さい。");
			}
			return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code go to the default handling.
		if (requestCode == REQUEST_CODE) {
			IabManager iab = IabManager.commonInstance();
			// IabHelper が有効の場合
			if (!iab.isDisposed() && iab.isSetupDone()) {
				// A null intent carries no response code to check, so it is treated as unexpected
				// error 9001.
				if (data == null) {
					// 購入不可エラー
					showErrorDialog(9001, "予期せぬエラーが発生しました");
					return;
				}

				int responseCode = IabManager.RESPONSE_RESULT_BAD;
				String purchaseData = null;
				String dataSignature = null;

				// The response code is checked before resultCode. A RESULT_OK with a non-OK
				// response code shows 9004, and RESULT_CANCELED ends quietly.
				responseCode = iab.getResponseCodeFromIntent(data);
				purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				// ＜ResponseCode::OK＞
				if (responseCode == IabManager.RESPONSE_RESULT_OK) {
					// 購入
					if (purchaseData == null || dataSignature == null) {
						// 購入不可エラー
						showErrorDialog(9002, "予期せぬエラーが発生しました");
						return;
					} else {
						// Receiptの生成とサーバ側処理の完了
						try {
							// The constructor parses purchaseData as JSON. A JSONException gives
							// error 9003.
							IabPurchase purchase = new IabPurchase(purchaseData,
									dataSignature);
							// 購入処理
							buyComplete(purchase);
							// プログレスのみ表示
							_progressDialog.show();
						} catch (JSONException e) {
							// 購入不可エラー
							showErrorDialog(9003, "予期せぬエラーが発生しました");
						}
					}
				} else if (resultCode == Activity.RESULT_OK) {
					// 購入
					showErrorDialog(9004, "予期せぬエラーが発生しました("
							+ responseCode + ")");
				} else if (resultCode == Activity.RESULT_CANCELED) {
					// キャンセル
					//devPayloadファイルを削除
					if (!TextUtils.isEmpty(_devPayload)) {
						// Deletes the payload only if one was created before the purchase screen
						// opened.
						IabManager.commonInstance().deleteDevPayload(_devPayload);
					}
					// Cancellation finishes without a dialog and returns RESULT_CANCELED with no
					// data.
					_resultCode = Activity.RESULT_CANCELED;
					_resultData = null;
					IabActivity.this.finish();
				} else {
					// 購入不可エラー
					showErrorDialog(9005, "予期せぬエラーが発生しました");
				}
			}
			// IabHelper が有効ではない場合
			else {
				// アプリ内課金サービスが無効
				showErrorDialog(1006, "アプリ内課金サービスが有効ではありません");
				return;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 購入処理
	private void buyComplete(final IabPurchase purchase) {
		// The Handler binds to the thread that calls this method (the UI thread when reached from
		// onActivityResult), so every posted Runnable runs there.
		final Handler handler = new Handler();
		Runnable r = new Runnable() {
			// Runs on the thread started at the end of buyComplete, so the network call stays off
			// the UI thread.
			public void run() {
				// IAB情報を取得
				String originalJson = purchase.getOriginalJson();
				// The request body is "purchase=<original JSON>&signature=<signature>".
				String signature = purchase.getSignature();

				// POST通信リクエストに送るデータを生成
				String postData = "purchase=" + originalJson + "&signature="
						+ signature;

				// レスポンス処理ハンドラ
				ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
					// Returns true for any HTTP 200, whatever the body says. The UI outcome is
					// decided only by the Runnables posted below.
					@Override
					public Boolean handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						// 通信成功・失敗フラグ
						boolean result = false;

						try {
							// ＜HTTPステータスコード＞
							int statusCode = response.getStatusLine()
									.getStatusCode();
							// 通信成功時
							if (statusCode == HttpStatus.SC_OK) {
								result = true;

								// レスポンスデータ取得
								String responseData = EntityUtils.toString(
										response.getEntity(), "UTF-8");

								// レスポンスデータ確認用ログ
								Log.d("IAB", responseData);

								// 検証結果の処理
								// 検証OK
								boolean isVerified = responseData
										.startsWith("YES");
								// The purchase is consumed on this worker thread, and only when
								// the body starts with "YES". Both "YES" and "NO" bodies go on to
								// the success path below.
								if (isVerified) {
									// 消費通信
									IabManager.commonInstance().consumePurchase(
											purchase.getPurchaseToken());
								}

								// サーバ処理に問題無い場合
								if (isVerified | responseData.startsWith("NO")) {
									// UIスレッドで処理結果を返す
									handler.post(new Runnable() {
										// Looks up SKU details for the product and type to report
										// the purchase to AppsFlyer. This happens for both "YES"
										// and "NO" bodies.
										@Override
										public void run() {
											// AppsFlyerトラッキング実装([af_purchase]イベント)
											SkuDetails skuDetails = IabManager
													.commonInstance()
													.getSkuDetails(_productId,
															_type);
											String contentId = skuDetails
													.getSku();
											// Converts micro-units to a price, for example 990000
											// / 1000000 = 0.99 or 120000000 / 1000000 = 120.
											// Division by a power of ten always terminates, so
											// BigDecimal.divide does not throw here.
											float revenue = new BigDecimal(
													skuDetails
															.getPriceAmountMicros())
													.divide(new BigDecimal(
															"1000000"))
													.stripTrailingZeros()
													.floatValue();
											String currency = skuDetails
													.getPriceCurrencyCode();

											// Two events are sent: "Payment" with af_success 1,
											// then "af_purchase" with revenue, SKU id and
											// currency.
											Map<String, Object> params = new HashMap<String, Object>();
											// 課金成功イベント
											params.put("af_success",
													1); // パラメータなどで成功 失敗のフラグ
											AppsFlyerLib
													.getInstance()
													.trackEvent(
															getApplicationContext(),
															"Payment", params);

											Map<String, Object> eventValues = new HashMap<String, Object>();
											// 課金イベント
											eventValues
													.put("af_revenue",
															revenue); // 総額
											eventValues
													.put("af_content_id",
															contentId); // 商品コード
											eventValues
													.put("af_currency",
															currency); // 通貨コード
											AppsFlyerLib
													.getInstance()
													.trackEvent(
															getApplicationContext(),
															"af_purchase",
															eventValues);

											// The body is expected as "<YES|NO>|<url>". For
											// "NO|page", res[1] is "page", which becomes the
											// loadUrl extra.
											String[] res = responseData
													.split("\\|");

											// 処理結果を格納
											_resultData = new Intent();
											_resultData.putExtra("loadUrl",
													res[1]);
											_resultCode = Activity.RESULT_OK;
											_progressDialog.dismiss();
											// finish() sets RESULT_OK with the intent built above.
											IabActivity.this.finish();
										}
									});
								}
								// サーバ処理NGの場合
								else {
									// A 200 response whose body starts with neither "YES" nor "NO"
									// is shown as error 2001.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// サーバ接続に失敗しました
											showErrorDialog(2001, "サーバー接続に失敗しました");
										}
									});
								}
							}
							// 通信失敗時
							else {
								// Any status other than 200 is shown as error 2002 with the status
								// code.
								handler.post(new Runnable() {
									@Override
									public void run() {
										// サーバ接続に失敗しました
										showErrorDialog(2002, "サーバー接続に失敗しました("
												+ statusCode + ")");
									}
								});
							}
						} catch (ClientProtocolException e) {
							// Exceptions are rethrown unchanged, so result is never returned in
							// that case.
							throw e;
						} catch (IOException e) {
							throw e;
						}

						return result;
					}
				};

				// Negative return values are shown as error 2010 with that value. Non-negative
				// values post nothing here, because the response handler has already decided the
				// UI outcome.
				int result = IabManager.commonInstance().connectToBackend(
						_confUrl, postData, responseHandler);
				if (result < 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// サーバ接続に失敗しました
							showErrorDialog(2010, "サーバー接続に失敗しました("
									+ result + ")");
						}
					});
				}
			} // END:public void run()
		}; // END:Runnable r
		// 処理　実行
		new Thread(r).start();
	}

	// 対象商品の消費処理
	private void launchOwnedItemConsumeFlow(final String productId) {
		// プログレス表示
		_progressDialog.show();
		// Posts from the worker thread run on the looper of the thread that called this method.
		final Handler handler = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				// Only the first purchase of _type whose product id matches is sent to the server.
				// The return after it prevents the 4001 "not found" error below.
				for (final IabPurchase purchase : IabManager.commonInstance().getPurchases(_type)) {
					if (productId.equals(purchase.getProductId())) 
					{
						// IAB情報を取得
						String originalJson = purchase.getOriginalJson();
						String signature = purchase.getSignature();

						// POST通信リクエストに送るデータを生成
						String postData = "purchase=" + originalJson
								+ "&signature=" + signature;

						// レスポンス処理ハンドラ
						ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
															@Override
															public Boolean handleResponse(
																	HttpResponse response)
																	throws ClientProtocolException,
																	IOException {
																// 通信成功・失敗フラグ
																boolean result = false;

																try {
																	// ＜HTTPステータスコード＞
																	int statusCode = response
																			.getStatusLine()
																			.getStatusCode();
																	// 通信成功時
																	if (statusCode == HttpStatus.SC_OK) {
																		result = true;

																		// レスポンスデータ取得
																		String responseData = EntityUtils
																				.toString(
																						response.getEntity(),
																						"UTF-8");

																		// 検証結果の処理
																		// 検証OK
																		boolean isVerified = responseData
																				.startsWith("YES");
																		// Only "inapp" purchases are consumed after a "YES"
																		// body; other types are sent to the server but never
																		// consumed.
																		if ("inapp"
																				.equals(_type)) {
																			if (isVerified) {
																				// 消費通信
																				IabManager
																						.commonInstance()
																						.consumePurchase(
																								purchase.getPurchaseToken());
																			}
																		}

																		// サーバ処理に問題無い場合
																		if (isVerified
																				| responseData
																						.startsWith("NO")) {
																			// UIスレッドで処理結果を返す
																			handler.post(new Runnable() {
																				@Override
																				public void run() {
																					// Unlike buyComplete, no AppsFlyer events are sent.
																					// The second '|'-separated field becomes loadUrl.
																					String[] res = responseData
																							.split("\\|");
																					Log.d("IAB", res[1]);
																					_resultData = new Intent();
																					_resultData
																							.putExtra(
																									"loadUrl",
																									res[1]);
																					_resultCode = Activity.RESULT_OK;
																					_progressDialog.dismiss();
																					IabActivity.this.finish();
																				}
																			});
																		}
																		// サーバ処理NGの場合
																		else {
																			// A 200 response whose body starts with neither
																			// "YES" nor "NO" gives error 2003; a non-200 status
																			// gives 2004.
																			handler.post(new Runnable() {
																				@Override
																				public void run() {
																					// サーバ接続に失敗しました
																					showErrorDialog(
																							2003,
																							"サーバー接続に失敗しました");
																				}
																			});
																		}
																	}
																	// 通信失敗時
																	else {
																		handler.post(new Runnable() {
																			@Override
																			public void run() {
																				// サーバ接続に失敗しました
																				showErrorDialog(
																						2004,
																						"サーバー接続に失敗しました("
																								+ statusCode
																								+ ")");
																			}
																		});
																	}
																} catch (ClientProtocolException e) {
																	throw e;
																} catch (IOException e) {
																	throw e;
																}

																return result;
															}
														};

						int result = IabManager.commonInstance()
								.connectToBackend(_confUrl, postData,
										responseHandler);
						// A negative connectToBackend result is shown as error 2011 with that
						// value.
						if (result < 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// サーバ接続に失敗しました
									showErrorDialog(2011, "サーバー接続に失敗しました("
											+ result + ")");
								}
							});
						}

						return;
					}

				} // END:for (IabPurchase purchase : purchases)

				// Reached only when no owned purchase matched productId.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 購入済みアイテムが見つからなかったのでエラー
						showErrorDialog(4001, "購入済みアイテムが見つかりません");
					}
				});
			}
		};
		// 処理　実行
		new Thread(r).start();
	}

	// 端末のキーイベントを無視
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes every key event, including Back, so the activity can only close through the
		// finish paths above.
		return true;
	};

	// タッチイベントを無視
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes touches on the activity itself while the flow is running.
		return true;
	};
}
