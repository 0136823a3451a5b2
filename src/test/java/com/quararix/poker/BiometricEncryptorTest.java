/*
 * Runs BiometricEncryptor against an AndroidKeyStoreProvider that is installed as a security
 * provider before each test and removed after it, with Robolectric's BiometricPrompt and
 * BiometricManager shadows answering for the user. Each call reports to an Answer, and the test
 * waits on it with await before reading its fields. The tests cover a full encrypt and decrypt
 * round trip, a cancelled prompt, removing the key twice, running with no keystore, and the
 * strong-biometrics check.
 */
package com.quararix.poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import com.quararix.poker.stubs.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BiometricEncryptorTest extends AppTestBase {
	
	/**
	 * Installed in startWithKeystore and removed by name in removeKeystore, so no test leaves it
	 * in place for the next one.
	 */
	private final AndroidKeyStoreProvider keystore = new AndroidKeyStoreProvider();
	private MainActivity activity;
	
	/** The one answer a callback gives, on whatever thread it comes. */
	private static class Answer implements BiometricEncryptor.EncryptCallback,
			BiometricEncryptor.DecryptCallback, BiometricEncryptor.ClearCallback {
		/**
		 * Success and error both count it down, so await returns after whichever comes first.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Stays false on error, because only the no-argument onSuccess sets it.
		 */
		boolean success;
		byte[] data, iv;
		int moduleCode, errorCode;
		
		/**
		 * The success overloads chain down to onSuccess(), so every kind of success sets success
		 * and counts down once.
		 */
		@Override public void onSuccess(byte[] encrypted, byte[] iv) { this.iv = iv; onSuccess(encrypted); }
		@Override public void onSuccess(byte[] decrypted) { data = decrypted; onSuccess(); }
		@Override public void onSuccess() { success = true; done.countDown(); }
		@Override public void onError(int moduleCode, int errorCode, CharSequence errString) {
			this.moduleCode = moduleCode;
			this.errorCode = errorCode;
			done.countDown();
		}
		
		Answer await() throws InterruptedException {
			// Fails the test if no answer comes within 5 seconds, rather than hanging on a
			// callback that never fires.
			assertTrue(done.await(5, TimeUnit.SECONDS));
			return this;
		}
	}
	
	@Before
	public void startWithKeystore() {
		Security.addProvider(keystore);
		activity = launch(null).get();
	}
	
	@After
	public void removeKeystore() {
		Security.removeProvider(keystore.getName());
	}
	
	@Test
	public void encryptsAfterThePromptAndDecryptsBack() throws Exception {
		byte[] clear = "session-token-42".getBytes(StandardCharsets.UTF_8);
		Answer encrypted = new Answer();
		// encrypt shows a prompt first; the answer comes only after the shadow authenticates it
		// below.
		BiometricEncryptor.encrypt(activity, clear, encrypted);
		BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
		// The title, subtitle and cancel text are expected to be exactly these string keys.
		assertEquals("common-string.confirm-biometry.title", prompt.getTitle());
		assertEquals("common-string.confirm-biometry.encryption-subtitle", prompt.getSubtitle());
		assertEquals("common-string.cancel", prompt.getNegativeButtonText());
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		encrypted.await();
		assertTrue(encrypted.success);
		// A 16-byte IV comes back with the ciphertext and is passed to decrypt below.
		assertEquals(16, encrypted.iv.length);
		// This only checks that the plain text does not appear in the output; it says nothing
		// about the cipher itself.
		assertFalse(new String(encrypted.data, StandardCharsets.UTF_8).contains("session-token-42"));
		
		Answer decrypted = new Answer();
		BiometricEncryptor.decrypt(activity, encrypted.data, encrypted.iv, decrypted);
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		// Round trip: the same key, the IV and a second prompt give back the original bytes.
		assertArrayEquals(clear, decrypted.await().data);
	}
	
	@Test
	public void aPromptErrorIsReportedWithItsCode() throws Exception {
		Answer answer = new Answer();
		BiometricEncryptor.encrypt(activity, new byte[] {1, 2, 3}, answer);
		// A user cancel is reported through onError, not as a success.
		ShadowBiometricPrompt.authenticateCurrentSessionWithError(
				BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
		answer.await();
		assertFalse(answer.success);
		// The prompt's own error code is passed through unchanged, with ERR_COMMON as the module
		// code.
		assertEquals(BiometricEncryptor.ERR_COMMON, answer.moduleCode);
		assertEquals(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, answer.errorCode);
	}
	
	@Test
	public void removingTheKeySucceedsAlsoWhenItIsGone() throws Exception {
		// Encrypting without answering the prompt is already enough to create the key under
		// TOKEN_KEY_AES.
		BiometricEncryptor.encrypt(activity, new byte[] {1}, new Answer());
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		// load(null) opens the provider's store without an input stream.
		ks.load(null);
		assertTrue(ks.containsAlias("TOKEN_KEY_AES"));
		
		assertTrue(removeKey().success);
		assertFalse(ks.containsAlias("TOKEN_KEY_AES"));
		// A second removal, with the key already gone, still succeeds.
		assertTrue(removeKey().success);
	}
	
	private Answer removeKey() throws InterruptedException {
		Answer answer = new Answer();
		BiometricEncryptor.removeBiometricSupport(activity, answer);
		return answer.await();
	}
	
	@Test
	public void withoutAKeystoreEncryptAndRemoveReportTheirErrorCodes() throws Exception {
		// removeKeystore still runs after this; Security.removeProvider does nothing for a name
		// that is not installed.
		Security.removeProvider(keystore.getName());
		Answer encrypted = new Answer();
		BiometricEncryptor.encrypt(activity, new byte[] {1}, encrypted);
		encrypted.await();
		assertEquals(BiometricEncryptor.ERR_COMMON, encrypted.moduleCode);
		// With no keystore, encrypt answers without any prompt being authenticated, and its error
		// code is one below ERR_COMMON.
		assertEquals(BiometricEncryptor.ERR_COMMON - 1, encrypted.errorCode);
		
		Answer removed = removeKey();
		assertFalse(removed.success);
		// Removal reports its failure with module code -10.
		assertEquals(-10, removed.moduleCode);
	}
	
	@Test
	public void strongBiometricsFollowTheBiometricManager() {
		ShadowBiometricManager manager =
				Shadow.extract(activity.getSystemService(BiometricManager.class));
		// setCanAuthenticate sets what the shadow BiometricManager answers, and the check follows
		// it both ways.
		manager.setCanAuthenticate(true);
		assertTrue(BiometricEncryptor.isBiometricStrongAvailable(activity));
		manager.setCanAuthenticate(false);
		assertFalse(BiometricEncryptor.isBiometricStrongAvailable(activity));
	}
}
