/*
 * The generator and the store share only the static keys map. A key generated under an alias is
 * therefore seen by every Store instance, and generating the same alias again replaces it.
 */
package com.quararix.poker.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's hardware keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and stores the new key under its alias. The keys are plain software keys;
 * the cipher comes from the sandbox's own providers. Register with Security.addProvider.
 */
public class AndroidKeyStoreProvider extends Provider {
	
	static final Map<String, Key> keys = new ConcurrentHashMap<>();
	
	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}
	
	public static class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
		@Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
		@Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
		@Override public int engineSize() { return keys.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public void engineStore(OutputStream stream, char[] password) { }
		@Override public void engineLoad(InputStream stream, char[] password) { }
	}
	
	public static class AesGenerator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;
		
		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec))
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
			spec = (KeyGenParameterSpec) params;
		}
		
		@Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
		@Override protected void engineInit(int keysize, SecureRandom random) { engineInit(random); }
		
		@Override
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
			new SecureRandom().nextBytes(bytes);
			// This key exposes its bytes through getEncoded, unlike a key from the real Android
			// keystore, whose getEncoded returns null.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			keys.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}
}
