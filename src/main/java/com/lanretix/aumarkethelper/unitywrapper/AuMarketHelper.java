/*
 * Bridges Unity scripts to the market client: Unity calls Init, Bind and the receipt methods, and
 * each result that is sent comes back as a JSON string to the named game object. Init fetches the
 * shared manager and client on the UI thread, so mAlmlMng and mALMLClient stay null until that
 * runnable has run. Receipt and invalidate requests share one callback object, which verifies
 * successful receipts before passing them on.
 */
package com.lanretix.aumarkethelper.unitywrapper;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lanretix.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class AuMarketHelper {

	final String package_name = "com.example.aumarkethelper.seven";
	protected ALMLClient mALMLClient;

	protected ALMLManager mAlmlMng;
	protected static ProgressDialog mProgressDlg;

	private String mGameObject;

	boolean invalidBeforeBuy;

	/**
	 * A successful receipt is forwarded only if its signature verifies; a mismatch or a thrown
	 * exception turns the code into -99 with empty receipt and signature, while non-zero codes
	 * pass through whatever arrived.
	 */
	private ALMLClient.IItemReceiptCallback mItemReceiptCallback = new ALMLClient.IItemReceiptCallback() {

		@Override
		public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo) {
			String sentReceipt = "";
			String sentSignature = "";
			try {

				if (resultCode == 0) {
					// Quotes in the receipt are backslash-escaped so it fits inside a JSON string,
					// so {"id":1} is sent as {\"id\":1}.
					if (mAlmlMng.checkSignatureReceipt(receipt, signature)) {
						// 購入商品レシートの真正性検証に成功(不正な改竄なし)
						sentReceipt = receipt.replaceAll("\"", "\\\\\"");
						sentSignature = signature;
					} else {
						// 購入商品レシートの真正性検証に失敗(不正な改竄の可能性あり)
						resultCode = -99;

					}
				} else {

					if (receipt != null) {
						sentReceipt = receipt.replaceAll("\"", "\\\\\"");
					}
					if (signature != null) {
						sentSignature = signature;
					}
				}
			} catch (Exception e) {
				System.err.println(e);
				resultCode = -99;
			}

			// The payload is built by concatenation, for example
			// {"resultCode":0,"receipt":"...","signature":"..."}, and goes to
			// CallbackConfirmReceipt.
			UnityPlayer.UnitySendMessage(

			mGameObject, "CallbackConfirmReceipt",

			"{" + "\"resultCode\":" + resultCode + "," + "\"receipt\":\""
					+ sentReceipt + "\"," + "\"signature\":\"" + sentSignature
					+ "\"" + "}");

		}

		@Override
		public void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo) {

			String sentReceipt = "";
			String sentSignature = "";
			try {

				// Same verification and escaping as the confirm path, but the result goes to
				// CallbackIssueReceipt.
				if (resultCode == 0) {
					if (mAlmlMng.checkSignatureReceipt(receipt, signature)) {
						// 購入商品レシートの真正性検証に成功(不正な改竄なし)
						sentReceipt = receipt.replaceAll("\"", "\\\\\"");
						sentSignature = signature;
					} else {
						// 購入商品レシートの真正性検証に失敗(不正な改竄の可能性あり)
						resultCode = -99;

					}
				} else {

					if (receipt != null) {
						sentReceipt = receipt.replaceAll("\"", "\\\\\"");
					}
					if (signature != null) {
						sentSignature = signature;
					}
				}
			} catch (Exception e) {
				System.err.println(e);
				resultCode = -99;
			}

			UnityPlayer.UnitySendMessage(

			mGameObject, "CallbackIssueReceipt",

			"{" + "\"resultCode\":" + resultCode + "," + "\"receipt\":\""
					+ sentReceipt + "\"," + "\"signature\":\"" + sentSignature
					+ "\"" + "}");

		}

		@Override
		public void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo) {
			// 未使用
		}

		@Override
		public void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo) {
			UnityPlayer.UnitySendMessage(mGameObject, "CallbackInvalidateItem",

			"{" + "\"resultCode\":" + resultCode + "}");

		}
	};

	public AuMarketHelper() {

	}

	public void Init(String gameObject) {
		// A null name returns before the UI-thread setup, so mAlmlMng and mALMLClient stay unset.
		if (gameObject == null) {
			System.err.println("gameObject is null");
			return;
		}
		mGameObject = gameObject;

		final Activity activity = UnityPlayer.currentActivity;
	    activity.runOnUiThread(new Runnable() {
	      public void run() {
	          mAlmlMng = ALMLManager.getInstance();
	  		  mAlmlMng.setContext(activity);
	  		  mALMLClient = mAlmlMng.getALMLClient();
	      }
	    });
		
	}

	public void Bind() {
		// The raw bind code, 0 on success, goes back to Unity unchanged.
		int bindResultCode = mAlmlMng.exeBind();

		UnityPlayer.UnitySendMessage(mGameObject, "CallbackBind",

		"{" + "\"resultCode\":" + bindResultCode + "}");

	}

	public void Unbind() {
		if (mAlmlMng != null)
			mAlmlMng.exeUnbind();

	}

	public void confirmReceipt(String itemId) {

		// Unlike the other requests, a null id is sent as an empty string, and exactly one item is
		// requested.
		String iabpurchasereceipt = itemId == null ? "" : itemId;

		String developerPayload = "";
		String useDevicePayment = "";
		int itemCount = 1;

		mALMLClient.confirmReceipt(package_name,
				mItemReceiptCallback, iabpurchasereceipt,
				developerPayload, useDevicePayment, itemCount);

	}

	/** 購入商品レシート要求を行う。 */
	public void issueReceipt(String itemId) {

		// A null id returns without calling the client, so Unity receives no callback for it.
		if (itemId == null) {
			System.err.println("itemId is null");
			return;
		}

		// 引数
		String itemData = itemId;
		String developerPayload = "";
		String useDevicePayment = "";

		mALMLClient.issueReceipt(package_name,
				mItemReceiptCallback, itemData, developerPayload,
				useDevicePayment);
	}

	/** 購入商品を無効にします。 */
	public void invalidateItem(String itemId) {

		if (itemId == null) {
			System.err.println("itemId is null");
			return;
		}

		String iabpurchasereceipt = itemId;
		String developerPayload = "";
		String useDevicePayment = "";

		mALMLClient.invalidateItem(package_name,
				mItemReceiptCallback, iabpurchasereceipt,
				developerPayload, useDevicePayment);

	}

}
