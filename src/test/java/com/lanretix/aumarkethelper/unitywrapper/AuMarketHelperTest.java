/*
 * Checks the JSON results AuMarketHelper sends for bind, issue, confirm and invalidate, read back
 * from log entries tagged "Unity". Purchase state lives in ALMLClient's static fields, so setUp
 * clears it and each test starts with nothing bought. sign creates a new RSA key pair and
 * registers its public key with the ALMLManager singleton. As a result, a receipt passes only with
 * the signature from the most recent sign call, and only if that signature was made over that same
 * receipt text.
 */
package com.lanretix.aumarkethelper.unitywrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanretix.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AuMarketHelperTest {

	/**
	 * The receipt appears escaped inside the logged JSON, as the expected strings show.
	 */
	private static final String RECEIPT = "{\"itemId\":\"item001\"}";

	private AuMarketHelper mHelper;

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Static fields keep their values between tests, so the purchase is reset here.
		ALMLClient.setPurchase(null, null);
		mHelper = new AuMarketHelper();
		// "Market" prefixes every expected message.
		mHelper.Init("Market");
	}

	/** Signs the receipt as the market does, with a key pair of the test's own. */
	private String sign(String receipt) throws Exception {
		// Each call makes a fresh 2048-bit key, which makes signing slow and replaces any key
		// registered earlier.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		// The public key is passed as Base64 of its standard encoded form.
		ALMLManager.getInstance().createPublicKey(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		byte[] md5 = MessageDigest.getInstance("MD5").digest(receipt.getBytes());
		// Yields 32 lowercase hex digits. BigInteger drops leading zero bytes, so a digest
		// starting 0x00 would print 30 digits without the zero padding from %032x.
		String hash = String.format("%032x", new BigInteger(1, md5));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
		// Encrypting the hex text with the private key using PKCS#1 padding produces a signature
		// that only the matching public key can decrypt.
		return Base64.getEncoder().encodeToString(cipher.doFinal(hash.getBytes()));
	}

	private static List<ShadowLog.LogItem> unity() {
		return ShadowLog.getLogsForTag("Unity");
	}

	private static String lastUnity() {
		List<ShadowLog.LogItem> logs = unity();
		// Throws if nothing has been logged under "Unity".
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void bindSendsResultCode() {
		mHelper.Bind();
		// Bind with a real context yields code 0; ALMLClient returns -99 only for a null context.
		assertEquals("Market CallbackBind {\"resultCode\":0}", lastUnity());
	}

	@Test
	public void issueReceiptChecksSignature() throws Exception {
		mHelper.issueReceipt("item001");
		// With no purchase, the callback gets -20, and the null receipt and signature are sent as
		// empty strings.
		assertEquals("Market CallbackIssueReceipt {\"resultCode\":-20,\"receipt\":\"\",\"signature\":\"\"}", lastUnity());

		String signature = sign(RECEIPT);
		ALMLClient.setPurchase(RECEIPT, signature);
		mHelper.issueReceipt("item001");
		assertEquals("Market CallbackIssueReceipt {\"resultCode\":0,\"receipt\":\"{\\\"itemId\\\":\\\"item001\\\"}\",\"signature\":\""
				+ signature + "\"}", lastUnity());

		// Signing a different receipt registers a new key and signs a different hash, so RECEIPT
		// fails to verify and the result is -99.
		ALMLClient.setPurchase(RECEIPT, sign("{\"itemId\":\"item002\"}"));
		mHelper.issueReceipt("item001");
		assertTrue(lastUnity().startsWith("Market CallbackIssueReceipt {\"resultCode\":-99,"));

		int sent = unity().size();
		// A null item id sends nothing, so the count of logged messages stays the same.
		mHelper.issueReceipt(null);
		assertEquals(sent, unity().size());
	}

	@Test
	public void confirmReceiptSendsVerifiedReceipt() throws Exception {
		ALMLClient.setPurchase(RECEIPT, sign(RECEIPT));
		mHelper.confirmReceipt("item001");
		assertTrue(lastUnity().startsWith("Market CallbackConfirmReceipt {\"resultCode\":0,\"receipt\":\"{\\\"itemId"));
	}

	@Test
	public void invalidateItemDropsPurchase() {
		// Invalidation never checks the signature, so any text works here.
		ALMLClient.setPurchase(RECEIPT, "signature");
		mHelper.invalidateItem("item001");
		assertEquals("Market CallbackInvalidateItem {\"resultCode\":0}", lastUnity());
		// The first invalidation cleared the purchase, so the second returns -25.
		mHelper.invalidateItem("item001");
		assertEquals("Market CallbackInvalidateItem {\"resultCode\":-25}", lastUnity());
	}

	@Test
	public void resultMsgNamesCodes() {
		ALMLManager manager = ALMLManager.getInstance();
		// Known codes print as NAME(code), and unknown codes print as "unknown result(code)".
		assertEquals("ALML_ITEM_BUY_CANCEL(-20)", manager.getResultMsg(-20));
		assertEquals("unknown result(7)", manager.getResultMsg(7));
	}
}
