package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;

import java.io.BufferedInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Common SSL setup functions used by servers.
 */
final class SSLSetup {

	//  sessions

	/**
	 * Counter of created SSL engines.
	 */
	static int createdEngineCount = 0;

	//  ciphers

	/**
	 * Counter of closed SSL engines.
	 */
	static int closedEngineCount = 0;


	/**
	 * This class cannot be instantiated.
	 */
	private SSLSetup() {
	}

	/**
	 * Create managers that provide the mechanism to manage SSL identifications.
	 *
	 * @param keyStore the key store with certificates and private keys
	 * @param password the password to the key store
	 *
	 * @return an array of key managers that provide the mechanism to manage
	 *         SSL identifications.
	 *
	 * @throws Exception if there is an error creating the manager
	 */
	private static KeyManager[] createKeyManagers(KeyStore keyStore, char[] password) throws Exception {
		// This is the JDK default, which can be set with the ssl.KeyManagerFactory.algorithm
		// security property.
		String algorithm = KeyManagerFactory.getDefaultAlgorithm();

		Message.print(
				SSLSetup.class.getSimpleName(),
				"Default key factory algorithm '"
						+ algorithm + "'");

		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
				algorithm);

		// The store password also recovers the private keys, so key entries must be protected by
		// that same password.
		keyManagerFactory.init(keyStore, password);

		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

		Message.print(
				SSLSetup.class.getSimpleName(),
				"Listing key managers:");

		for (int index = 0; index < keyManagers.length; ++index) {
			Message.print(
					SSLSetup.class.getSimpleName(),
					"Key manager " + index
							+ " : '"
							+  keyManagers[index].getClass().getName() + "'");
		}

		return keyManagers;
	}

	/**
	 * Create an SSL context based on a keystore on the filesystem.
	 *
	 * @param keystorePath path to a JKS, JCEKS or PKCS12 (.p12/.pfx) keystore file
	 *
	 * @return the SSL context containing the information read from the keystore
	 *
	 * @throws Exception if there is an error creating the SSL context
	 */
	static SSLContext createSSLContext(String keystorePath) throws Exception {
		Message.print(
				SSLSetup.class.getSimpleName(),
				"Reading keystore '"
						+  keystorePath + "'");

		char[] password = null;

		// The password is read from the keystore path with its extension replaced by pwd.
		String pwdFile = FileSystem.replaceExtension(keystorePath, "pwd");
		ArrayList<String> pwdLines = null;

		// Read the password

		if (FileSystem.exists(pwdFile)) {
			pwdLines = FileSystem.readWholeTextFile(pwdFile);
		}

		if (pwdLines == null) {
			password = null;
		}
		else {
			Message.print(
					SSLSetup.class.getSimpleName(),
					"Read password file, "
							+ pwdLines.size() + " lines");

	        // An empty password file is treated like a missing one. Only the first line is used,
	        // decoded by StringEncoder.
	        if (pwdLines.size() <= 0) {
				password = null;
			}
			else {
	            String pwdString = StringEncoder.decode(pwdLines.get(0));
	            password = pwdString.toCharArray();
			}
		}

	    if (password == null) {
	    	// Fall back to the built-in default password
			char[] tmpPwd = "CHANGE_ME".toCharArray();
			password = tmpPwd;
		}

		KeyStore keyStore = null;

		// The keystore type follows the file suffix. endsWith is case-sensitive, so a name ending
		// in .JKS is rejected.
		if (keystorePath.endsWith(".jks"))  {
			keyStore = KeyStore.getInstance("JKS");
		}
		else if (keystorePath.endsWith(".jceks")) {
			keyStore = KeyStore.getInstance("JCEKS");
		}
		else if (keystorePath.endsWith(".p12") || keystorePath.endsWith(".pfx")) {
			keyStore = KeyStore.getInstance("PKCS12");
		}
		else {
			throw new RuntimeException(SSLSetup.class.getSimpleName() +
					" : Invalid keystore filename '"
					+ keystorePath + "'");
		}

		BufferedInputStream keyStoreInput = new BufferedInputStream(
				FileSystem.openInputStream(keystorePath));

		try {
			// KeyStore.load fails with an IOException when the password does not match.
			keyStore.load(keyStoreInput, password);
		}
		finally {
			keyStoreInput.close();
		}

		Message.print(
				SSLSetup.class.getSimpleName(),
				"Read keystore with "
						+ keyStore.size() + " entries");

		// See if there is an SSL protocol specified in the settings

		String sslProtocol =
				Settings.get(
						"ssl.setup.protocol",
						"TLS");

		Message.print(
				SSLSetup.class.getSimpleName(),
				"Using SSL protocol '"
						+ sslProtocol + "'");

		// The protocol name comes from ssl.setup.protocol, with TLS as the default; an unknown
		// name makes getInstance throw.
		SSLContext sslContext = SSLContext.getInstance(sslProtocol);

		KeyManager[] keyManagers = createKeyManagers(keyStore, password);

		Message.print(
				SSLSetup.class.getSimpleName(),
				"Not using trust managers");

		// Null trust managers and a null random source select the provider's defaults.
		sslContext.init(keyManagers, null, null);

		return sslContext;
	}

	//  ciphers

	/**
	 * Remove the ciphers that are disabled in the settings
	 * (ssl.disable.cipher.&lt;name&gt; set to true).
	 *
	 * @param ciphers the list of current ciphers
	 * @param id the id of the request that is being modified
	 * @param debugLevel the level of detail desired in debugging
	 *
	 * @return an array of cipher names to use, or null if left unchanged.
	 */
	private static String[] filterCiphers(String[] ciphers, int id, int debugLevel) {
		// Returns null when nothing was dropped, so the caller leaves the engine as it is. If
		// every suite is disabled, the result is an empty array.
		ArrayList<String> cipherList = new ArrayList<String>();
		boolean disabledSeen = false;

		for (String cipher : ciphers) {
			// Only the value true, in any case, disables a suite, e.g.
			// ssl.disable.cipher.TLS_AES_128_GCM_SHA256=true.
			boolean disabled = Settings.get("ssl.disable.cipher." + cipher, "false").equalsIgnoreCase("true");

			if (!disabled) {
				cipherList.add(cipher);
			}
			else {
				// Dropped suites are reported only at debug level 3 or below.
				if (debugLevel <= 3) {
					Message.print(
							SSLSetup.class.getSimpleName(),
							"Dropped disabled SSL cipher '"
									+  cipher + "' on connection " + id );
				}
			}

			if (disabled) {
				disabledSeen = true;
			}
		}

		String[] out = disabledSeen ? cipherList.toArray(new String[0]) : null;

		return out;
	}

	/**
	 * Set the protocols and ciphers to use, based on the server
	 * configuration.
	 *
	 * @param engine the SSL engine to process
	 * @param id the id of the request that is being modified
	 * @param debugLevel the level of detail desired in debugging
	 */
	static void configureEngine(SSLEngine engine, int id, int debugLevel) {
		String[] protocols = engine.getEnabledProtocols();

		{
			//  filter out protocols disabled in the settings

			ArrayList<String> protocolList = new ArrayList<String>();
			boolean disabledSeen = false;

			for (String protocol : protocols) {
				// Same rule as for ciphers, e.g. ssl.disable.protocol.TLSv1=true drops TLSv1.
				boolean disabled = Settings.get("ssl.disable.protocol." + protocol, "false").equalsIgnoreCase("true");

				if (!disabled) {
					protocolList.add(protocol);
				}
				else {
					if (debugLevel <= 3) {
						Message.print(
								SSLSetup.class.getSimpleName(),
								"Dropped disabled SSL protocol '"
										+ protocol + "' on connection " + id);
					}
				}

				if (disabled) {
					disabledSeen = true;
				}
			}

			String[] out = disabledSeen ? protocolList.toArray(new String[0]) : null;

			protocols = out;
		}

		// Null means no protocol was disabled, and the engine keeps its defaults.
		if (protocols != null) {
			engine.setEnabledProtocols(protocols);
		}

		// The suites are read after the protocols are set, from the engine's enabled list at that
		// point.
		String[] ciphers = filterCiphers(engine.getEnabledCipherSuites(), id, debugLevel);

		if (ciphers != null) {
			engine.setEnabledCipherSuites(ciphers);
		}
	}

	/**
	 * Retrieve a list of the session ids.
	 *
	 * @param context the SSL context
	 *
	 * @return a list of the session ids.
	 */
	static ArrayList<byte[]> getSessions(SSLContext context) {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		// Only the server-side session ids of this context are listed.
		Enumeration<byte[]> enumeration = context.getServerSessionContext().getIds();

		while (enumeration.hasMoreElements()) {
			list.add(enumeration.nextElement());
		}

		return list;
	}

	/**
	 * Determine whether two byte arrays have the same values.
	 *
	 * @param left one of the byte arrays for comparison
	 * @param right the other byte array for comparison
	 *
	 * @return <code>true</code> if left and right have the same values,
	 *         <code>false</code> if they are different or either is null
	 */
	static boolean sameBytes(byte[] left, byte[] right) {
		//  handle null values

		if (left == null) {
			// Two nulls compare unequal here, unlike Arrays.equals.
			return false;
		}

		if (right == null) {
			return false;
		}

		//  handle values of different lengths

		if (left.length != right.length) {
			return false;
		}

		//  both are not null and same length, now compare data

		for (int index = 0; index < left.length; ++index) {
			if (left[index] != right[index]) {
				return false;
			}
		}

		//  the values are the same at this point

		return true;
	}

}
