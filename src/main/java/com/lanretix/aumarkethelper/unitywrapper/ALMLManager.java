/*
 * Wraps an ALMLClient in one shared instance that tracks whether it is bound, turns numeric result
 * codes into readable names, and checks receipt signatures against an embedded RSA public key. The
 * constructor builds mPublicKey from PUBLIC_KEY first and then creates the client. setContext must
 * be called before exeBind, because bind is given whatever context is stored. The bound flag
 * changes only through exeBind and exeUnbind, and every signature check reuses the key built once
 * at construction.
 */
package com.lanretix.aumarkethelper.unitywrapper;

import android.content.Context;
import android.util.Log;

import com.lanretix.market.alml.lib.ALMLClient;
import com.lanretix.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * ALMLManager.<br>
 * ALMLに関するAPIをラップします。
 * 
 */
public class ALMLManager {

	/**
	 * Created when the class loads, so getInstance normally returns it without taking the lock.
	 */
	private static ALMLManager ins = new ALMLManager();

	/**
	 * Base64 text of an X.509-encoded RSA public key, decoded by createPublicKey in the
	 * constructor.
	 */
	final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsDSW4d8n9uhDwgcsnP6oMv3cJhHXW1hvRW0smLNz3a+Sy8G1f2mxQx/ndcubrVs3+NNh7Cu/OGqtMDciKA3GLxXc0AEsOv2oDJstYgDJeqqsLEZfEfMUk7y4MWv4ysqS8UaEXH0zPKMN54cG3lfyXBAAp5Bvv2FdvwnUJ8ZJJ0fb42msoh0lOUGsjSu0IAMx43kAngDDA5PmtrjHNley7bdohYG+U1m80YtmB++oa0fwRpp8+DPrcxXc9qNOAGucr/Fjc7vszdIDgq/u1aU+PpQf6+llioxjsb8CfVZLhcQuFe02pJxGJMuvdSdsxUvKuoXnMIuGNwY73C3lLXJkyQIDAQAB";

	/**
	 * Left null when the key text could not be parsed; checkSignatureReceipt passes it straight to
	 * Cipher.init.
	 */
	private PublicKey mPublicKey;

	/**
	 * アプリケーションコンテキスト。
	 */
	private Context mContext;

	/**
	 * ALMLクライアント。
	 */
	private ALMLClient mALMLClient;

	// BINDの状態を保持
	private boolean mIsBinded;

	private ALMLManager() {
		createPublicKey(PUBLIC_KEY);

		mALMLClient = new ALMLClient();
		mIsBinded = false;
	}

	/**
	 * ALMLManagerインスタンスを取得します。
	 */
	public static ALMLManager getInstance() {

		if (ins == null) {
			synchronized (ALMLManager.class) {
				if (ins == null) {
					ins = new ALMLManager();
				}
			}
		}
		return ins;

	}

	/**
	 * ALMLクライアントを返します。
	 */
	public ALMLClient getALMLClient() {
		return mALMLClient;
	}

	/**
	 * コンテキストを設定します。（必須）
	 * 
	 * @param ctx
	 * @see {@link Context}
	 */
	public void setContext(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Bind処理。結果コードを返します。
	 */
	public int exeBind() {
		// Unbinding first keeps a repeated call from binding again while mIsBinded is still set.
		if (mIsBinded) {
			this.exeUnbind();
		}
		String strDebugLog = "";
		// mContext must already have been set through setContext.
		int result = mALMLClient.bind(mContext);

		switch (result) {
		case -99: {
			strDebugLog = "ALML_APPLICATION_ERROR(" + result + ")";
			break;
		}
		case -2: {
			strDebugLog = "ALML_PERMISSION_ERROR(" + result + ")";
			break;
		}
		case -1: {
			strDebugLog = "ALML_MARKET_APP_NOTHING(" + result + ")";
			break;
		}
		case 0: {

			// Only a zero result marks the client as bound, so after a failed bind exeUnbind does
			// nothing.
			mIsBinded = true;

			break;
		}
		default: {
			strDebugLog = "unknown result(" + result + ")";
			break;
		}

		}

		// Success leaves strDebugLog empty, so only failures and unknown codes are logged, and
		// only in debug builds; for example, a result of -2 logs ALML_PERMISSION_ERROR(-2).
		if (BuildConfig.DEBUG && strDebugLog.length() > 0) {

			Log.v("", strDebugLog);
		}
		return result;
	}

	/**
	 * Unbind処理。
	 */
	public void exeUnbind() {
		// The guard makes extra calls harmless and keeps unbind from reaching the client when bind
		// never succeeded.
		if (mIsBinded) {
			mALMLClient.unbind();
			mIsBinded = false;
		}
	}

	public void createPublicKey(String base64key) {
		// The decoded bytes are read as an X.509 SubjectPublicKeyInfo for an RSA key.
		byte[] publicKey = Base64.decode(base64key, 2);

		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(publicKey);
			PublicKey pubKey = keyFactory.generatePublic(encodedKeySpec);

			mPublicKey = pubKey;
			return;
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeySpecException e) {
		}

		// Reached only when the algorithm or key spec was rejected; the exception is dropped and
		// the key cleared.
		mPublicKey = null;
	}

	/**
	 * auマーケットAPIのレスポンスコードを表す文字列を返します。
	 */
	public String getResultMsg(int result) {

		// result値により処理を分岐
		String strDebugLog = "";

		// Each known code yields its name followed by the code in parentheses, so -4 gives
		// ALML_AUTH_ERROR(-4), while a code with no case, such as -7, gives unknown result(-7); -1
		// and -2 have different names here than in exeBind.
		switch (result) {
		// 共通
		case -1: {
			strDebugLog = "ALML_CONNECT_ERROR(" + result + ")";
			break;
		}

		case -2: {
			strDebugLog = "ALML_SERVER_ERROR(" + result + ")";
			break;
		}

		case -3: {
			strDebugLog = "ALML_SERVER_MAINTENANCE(" + result + ")";
			break;
		}

		case -4: {
			strDebugLog = "ALML_AUTH_ERROR(" + result + ")";
			break;

		}

		case -5: {
			strDebugLog = "ALML_UPDATING(" + result + ")";
			break;
		}

		case -6: {
			strDebugLog = "ALML_NEED_VERSION_UP(" + result + ")";
			break;
		}

		case -8: {
			strDebugLog = "ALML_INPUT_ERROR(" + result + ")";
			break;
		}

		case -99: {
			strDebugLog = "ALML_APPLICATION_ERROR(" + result + ")";
			break;
		}

		// アプリ追加
		case -21: {
			strDebugLog = "ALML_ALREADY_BOUGHT(" + result + ")";
			break;
		}

		case -28: {
			strDebugLog = "ALML_ITEM_MISMATCH_COUNT(" + result + ")";
			break;
		}

		case -24: {
			strDebugLog = "ALML_ITEM_NOT_REGISTERED(" + result + ")";
			break;
		}

		case -22: {
			strDebugLog = "ALML_ITEM_USE_CANCEL(" + result + ")";
			break;
		}

		case -25: {
			strDebugLog = "ALML_ITEM_STATUS_INVALID(" + result + ")";
			break;
		}

		case -27: {
			strDebugLog = "ALML_ITEM_SETTING_EXCLUDED(" + result + ")";
			break;
		}

		case -26: {
			strDebugLog = "ALML_ITEM_UPDATE_EXCLUDED(" + result + ")";
			break;
		}

		case -23: {
			strDebugLog = "ALML_ITEM_NOT_UPDATE(" + result + ")";
			break;
		}

		case -20: {
			strDebugLog = "ALML_ITEM_BUY_CANCEL(" + result + ")";
			break;
		}

		case -98: {
			strDebugLog = "ALML_MARKET_APP_DISCONNECT(" + result + ")";
			break;
		}

		default: {
			strDebugLog = "unknown result(" + result + ")";
			break;
		}
		}

		return strDebugLog;
	}

	/**
	 * Returns true only when the RSA-decrypted signature, read as text, equals the lowercase hex
	 * MD5 of the receipt; any failure in getting the cipher, initialising it with mPublicKey,
	 * decrypting or getting the digest is rethrown to the caller rather than turned into false.
	 */
	public boolean checkSignatureReceipt(String receipt,
			String signature) throws Exception {

		boolean bRet = false;

		//
		// 1) 購入商品レシートの署名データ＋公開鍵によりデジタル署名を検証
		//
		// 1-1) 購入商品レシートの署名データ（Base64文字列）をバイナリ化
		byte[] signature_byte = Base64.decode(signature, 2);

		// 1-2) バイナリ化した購入商品レシートの署名データを公開鍵にて再度復号化
		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		} catch (NoSuchAlgorithmException e) {

			throw e;

		} catch (NoSuchPaddingException e) {

			throw e;

		}
		try {

			cipher.init(Cipher.DECRYPT_MODE, mPublicKey);
		} catch (InvalidKeyException e) {

			throw e;

		}
		/** 復号化 */
		byte[] result = null;

		try {

			// A signature of the wrong length or with bad padding throws here instead of giving a
			// mismatch.
			result = cipher.doFinal(signature_byte);

		} catch (IllegalBlockSizeException e) {

			throw e;

		} catch (BadPaddingException e) {

			throw e;

		}

		// 後に使用する変数を定義
		MessageDigest md;
		String hash;

		// 1-3) 復号化した購入商品レシートの署名データを文字列化（＝ハッシュ値）
		hash = new String(result);

		//
		// 2) 購入商品レシート（引数receiptの値）からハッシュ値を作る
		//
		try {
			// receipt.getBytes below uses the platform default charset, so for non-ASCII receipts
			// the digest depends on that charset.
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {

			throw e;
		}

		// 2-1) 購入商品レシートをMessageDigestに設定
		md.update(receipt.getBytes());
		// 2-2) MessageDigestで、購入商品レシートのダイジェストを取得
		byte[] md5bytes = md.digest();

		// 2-3) byte配列を16進数表記に変換（＝文字列)
		StringBuffer sb = new StringBuffer();
		// Each byte is masked to 0..255 and written as two hex digits, with a zero added below 16,
		// so 0x0A gives 0a and 0xAB gives ab; the 16-byte digest becomes 32 characters.
		for (int i = 0; i < md5bytes.length; i++) {
			if ((md5bytes[i] & 0xFF) < 16) {
				sb.append("0" + Integer.toHexString((md5bytes[i] & 0xFF)));
			} else {
				sb.append(Integer.toHexString((md5bytes[i] & 0xFF)));
			}
		}
		String buf = sb.toString();

		//
		// 3) 1)で復号化した署名データ（＝ハッシュ値）と2)で引数から作ったハッシュ値が
		// 一致している場合は真正性が担保されたことになる。
		//
		bRet = buf.equals(hash);
		return bRet;
	}
}
