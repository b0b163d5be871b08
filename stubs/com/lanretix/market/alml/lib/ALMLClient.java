package com.lanretix.market.alml.lib;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the au Market billing client library (no registry serves it).
 * It answers each call through the callback it is given, unpaid unless a
 * test has set a purchase with setPurchase.
 */
public class ALMLClient {

	public interface IItemReceiptCallback {
		void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);

		void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);

		void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);

		void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo);
	}

	// ALML_ITEM_BUY_CANCEL, ALML_ITEM_STATUS_INVALID, ALML_APPLICATION_ERROR
	private static final int BUY_CANCEL = -20;
	private static final int STATUS_INVALID = -25;
	private static final int APPLICATION_ERROR = -99;

	// the one purchase; only a test sets it
	private static String sReceipt;
	private static String sSignature;

	public static void setPurchase(String receipt, String signature) {
		sReceipt = receipt;
		sSignature = signature;
	}

	public int bind(Context context) {
		return context == null ? APPLICATION_ERROR : 0;
	}

	public void unbind() {
	}

	public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemData,
			String developerPayload, String useDevicePayment) {
		if (sReceipt == null) {
			callback.onIssueReceiptResult(BUY_CANCEL, null, null, null);
		} else {
			callback.onIssueReceiptResult(0, sReceipt, sSignature, null);
		}
	}

	public void confirmReceipt(String packageName, IItemReceiptCallback callback, String receipt,
			String developerPayload, String useDevicePayment, int itemCount) {
		if (sReceipt == null) {
			callback.onConfirmReceiptResult(STATUS_INVALID, null, null, null);
		} else {
			callback.onConfirmReceiptResult(0, sReceipt, sSignature, null);
		}
	}

	public void invalidateItem(String packageName, IItemReceiptCallback callback, String receipt,
			String developerPayload, String useDevicePayment) {
		if (sReceipt == null) {
			callback.onInvalidateItemResult(STATUS_INVALID, null);
		} else {
			setPurchase(null, null);
			callback.onInvalidateItemResult(0, null);
		}
	}
}
