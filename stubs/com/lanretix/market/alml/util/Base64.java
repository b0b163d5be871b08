package com.lanretix.market.alml.util;

/**
 * Replacement for the au Market client library's Base64: hands on to
 * android.util.Base64, whose flags are the same (2 is NO_WRAP).
 */
public class Base64 {

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}
}
