package com.cisco.cpm.util;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Fix for the weak SecureRandom seeding of Android 4.1 to 4.3 (SDK 16 to 18): seeds OpenSSL's
 * PRNG with bytes from /dev/urandom through the platform's NativeCrypto. Later releases need
 * nothing.
 */
public final class PRNGFixes {
	private static final int SEED_LENGTH = 1024;

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		try {
			byte[] seed = new byte[SEED_LENGTH];
			DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom"));
			try {
				in.readFully(seed);
			} finally {
				in.close();
			}
			Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, seed);
			nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
					.invoke(null, "/dev/urandom", SEED_LENGTH);
		} catch (Exception e) {
			throw new SecurityException("Failed to seed OpenSSL PRNG", e);
		}
	}
}
