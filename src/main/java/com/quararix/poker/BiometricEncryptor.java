/*
 * Encrypts and decrypts byte arrays with an AES key kept in the Android keystore, where the key
 * needs user authentication before each use. encrypt and decrypt check the API level, then create
 * an Api28Flow that sets up a cipher from the shared key alias, shows a BiometricPrompt bound to
 * that cipher, and runs doFinal inside the success callback. Results and errors reach the caller
 * only through the callback interfaces, as a module code (an ERR_* value or -10) plus an error
 * code. removeBiometricSupport deletes the same alias, so the next encrypt generates a new key and
 * earlier ciphertext can no longer be decrypted.
 */
package com.quararix.poker;

import static com.quararix.poker.JavaToCppCalls.qsNls;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class BiometricEncryptor {

    // Коды ошибок, отличных от системных BiometricPrompt
    public static final int ERR_COMMON             = -1;
    /**
     * Reported when the keystore says the key is permanently invalidated; by then the key has
     * already been deleted, so the next call creates a new one and older ciphertext cannot be
     * decrypted.
     */
    public static final int ERR_KEY_INVALIDATED    = -20;

    /* ---------------- Public callback interfaces ------------- */

    public interface EncryptCallback {
        /** Завершение шифрования */
        void onSuccess(byte[] encrypted, byte[] iv);

        /** Ошибка (moduleCode — ERR_* выше, errorCode — коды BiometricPrompt или внутренние) */
        void onError(int moduleCode, int errorCode, CharSequence errString);
    }

    /**
     * Receives the plaintext, or an error that uses the same code scheme as EncryptCallback.
     */
    public interface DecryptCallback {
        void onSuccess(byte[] decrypted);
        void onError(int moduleCode, int errorCode, CharSequence errString);
    }

    /**
     * Used by removeBiometricSupport, whose onError receives module code -10 and error code 0 when
     * any keystore step throws.
     */
    public interface ClearCallback {
        void onSuccess();
        void onError(int moduleCode, int errorCode, CharSequence message);
    }

    /* -------------------- Clear Biometric support ----------- */

    public static void removeBiometricSupport(Activity activity, ClearCallback callback) {
        // Deletes the alias only if it exists, so calling this when no key is stored still reports
        // success.
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            if (ks.containsAlias(Api28Flow.KEY_NAME)) {
                ks.deleteEntry(Api28Flow.KEY_NAME);
            }

            callback.onSuccess();
        } catch (Exception e) {
            // Module code -10 is not one of the ERR_* constants, so callers must check for it
            // separately.
            callback.onError(-10, 0, "Keystore error: " + e.getMessage());
        }
    }

    /* -------------------- Public entry-points ------------- */

    public static boolean isBiometricStrongAvailable(Activity activity) {
        // BiometricManager only exists from API 29, so older devices report that strong biometrics
        // are not available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        BiometricManager bm = activity.getSystemService(BiometricManager.class);
        // From API 30 the check asks for strong biometrics by authenticator type; on API 29 only
        // the overload without parameters exists.
        int allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                : bm.canAuthenticate();

        // Any other status, such as no hardware or nothing enrolled, yields false.
        return allowed == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static void encrypt(Activity activity,
                               byte[] clearBytes,
                               EncryptCallback callback) {
        // BiometricPrompt with a CryptoObject needs API 28; older devices get an immediate,
        // synchronous error with ERR_COMMON as both codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            new Api28Flow(activity).encrypt(clearBytes, callback);
        } else {
            callback.onError(ERR_COMMON,
                    ERR_COMMON,
                    "Biometrics not supported on this Android version");
        }
    }

    public static void decrypt(Activity activity,
                               byte[] cipherBytes,
                               byte[] iv,
                               DecryptCallback callback) {
        // Same API gate as encrypt; below 28 the callback runs synchronously with ERR_COMMON
        // twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            new Api28Flow(activity).decrypt(cipherBytes, iv, callback);
        } else {
            callback.onError(ERR_COMMON,
                    ERR_COMMON,
                    "Biometrics not supported on this Android version");
        }
    }

    /* --------------------- Internal: API ≥ 28 -------------- */

    private static final class Api28Flow {

        /**
         * removeBiometricSupport and deleteKeySilently delete this same entry, and getOrCreateKey
         * generates it again when it is missing.
         */
        private static final String KEY_NAME       = "TOKEN_KEY_AES";
        /**
         * Must match the CBC block mode and PKCS7 padding the key is generated with, or cipher
         * init fails.
         */
        private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

        private final Activity activity;
        /**
         * Prompt results and the cancel button are delivered on this background thread, not the UI
         * thread. Callers that touch UI must switch threads themselves. All flows share it, so no
         * call leaves a thread of its own behind.
         */
        private static final Executor executor = Executors.newSingleThreadExecutor();

        Api28Flow(Activity activity) {
              this.activity = activity;
        }

        /* ---- encrypt ---- */
        void encrypt(final byte[] clearBytes,
                     final EncryptCallback cb) {

            // The cipher is set up before any prompt, so a bad or invalidated key is reported
            // without showing UI.
            final Cipher cipher;
            try {
                cipher = initCipherEncrypt();
            } catch (KeyPermanentlyInvalidatedException e) {
                // initCipherEncrypt has already deleted the key by the time this exception arrives
                // here.
                cb.onError(ERR_KEY_INVALIDATED, 0, "Cipher init error: " + e.getMessage());
                return;
            } catch (Exception e) {
                // Any other init failure reports errorCode ERR_COMMON - 1, which is -2.
                cb.onError(ERR_COMMON, ERR_COMMON - 1, "Cipher init error: " + e.getMessage());
                return;
            }

            // The CryptoObject ties the prompt to this cipher, so the keystore lets the cipher use
            // the key only after the user authenticates; the subtitle text comes from qsNls.
            buildPrompt(qsNls("common-string.confirm-biometry.encryption-subtitle"),
                        cb::onError)
                    .authenticate(new BiometricPrompt.CryptoObject(cipher),
                            new CancellationSignal(),
                            executor,
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                                    try {
                                        // Runs on the executor thread after authentication; the IV
                                        // is the one the keystore picked at init, and the caller
                                        // must store it with the ciphertext to decrypt later.
                                        byte[] enc = cipher.doFinal(clearBytes);
                                        cb.onSuccess(enc, cipher.getIV());
                                    } catch (Exception e) {
                                        // ERR_COMMON - 2, which is -3, marks a failure that
                                        // happened after authentication succeeded.
                                        cb.onError(ERR_COMMON,ERR_COMMON - 2, "Encrypt failed: " + e.getMessage());
                                    }
                                }
                                @Override
                                public void onAuthenticationError(int code, CharSequence s) {
                                    // The system BiometricPrompt error code is passed through
                                    // unchanged as errorCode.
                                    cb.onError(ERR_COMMON, code, s);
                                }
                            });
        }

        /* ---- decrypt ---- */
        void decrypt(final byte[] cipherBytes,
                     final byte[] iv,
                     final DecryptCallback cb) {

            final Cipher cipher;
            try {
                // The IV must be the one encrypt returned; a null IV makes IvParameterSpec throw,
                // which is caught below and reported as -2.
                cipher = initCipherDecrypt(iv);
            } catch (KeyPermanentlyInvalidatedException e) {
                cb.onError(ERR_KEY_INVALIDATED, 0, "Cipher init error: " + e.getMessage());
                return;
            } catch (Exception e) {
                cb.onError(ERR_COMMON, ERR_COMMON - 1, "Cipher init error: " + e.getMessage());
                return;
            }

            buildPrompt(qsNls("common-string.confirm-biometry.decryption-subtitle"),
                        cb::onError)
                    .authenticate(new BiometricPrompt.CryptoObject(cipher),
                            new CancellationSignal(),
                            executor,
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                                    try {
                                        // A wrong key or damaged ciphertext usually fails on
                                        // padding here and is reported as errorCode -3.
                                        byte[] clear = cipher.doFinal(cipherBytes);
                                        cb.onSuccess(clear);
                                    } catch (Exception e) {
                                        cb.onError(ERR_COMMON,ERR_COMMON - 2, "Decrypt failed: " + e.getMessage());
                                    }
                                }
                                @Override
                                public void onAuthenticationError(int code, CharSequence s) {
                                    cb.onError(ERR_COMMON, code, s);
                                }
                            });
        }

        /* ---- helpers ---- */

        private BiometricPrompt buildPrompt(String subtitle,
                                            ErrorConsumer consumer) {

            // Title and button text come from qsNls keys; the builder needs a negative button, and
            // pressing it calls the consumer with BIOMETRIC_ERROR_USER_CANCELED on the shared
            // executor instead of going through onAuthenticationError.
            return new BiometricPrompt.Builder(activity)
                    .setTitle(qsNls("common-string.confirm-biometry.title"))
                    .setSubtitle(subtitle)
                    .setNegativeButton(qsNls("common-string.cancel"),
                            executor,
                            (d, w) -> consumer.accept(ERR_COMMON,BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"))
                    .build();
        }

        /** Создаём Cipher и сразу инициализируем.  Если ключ уничтожен —
         *  он удаляется и бросается {@link KeyPermanentlyInvalidatedException}. */
        private Cipher initCipherEncrypt() throws Exception {
            // Creates the key on first use, so the first encrypt also generates it.
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } catch (KeyPermanentlyInvalidatedException e) {
                // Deletes the dead key before rethrowing, so the next call generates a usable key
                // instead of failing the same way.
                deleteKeySilently();
                throw e;
            }
            return cipher;
        }

        private Cipher initCipherDecrypt(byte[] iv) throws Exception {
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            } catch (KeyPermanentlyInvalidatedException e) {
                deleteKeySilently();
                throw e;
            }
            return cipher;
        }

        /**
         * Loads the AndroidKeyStore and, if the alias is absent, generates an AES key that needs
         * user authentication for each use and stays valid when new biometrics are enrolled.
         */
        private SecretKey getOrCreateKey() throws Exception {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Because decrypt also comes here, a decrypt after the key was removed creates a new
            // key, and doFinal then cannot recover the old plaintext.
            if (!ks.containsAlias(KEY_NAME)) {
                KeyGenerator kg = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                        KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(false)
                        .build();
                kg.init(spec);
                kg.generateKey();
            }
            // Keystore entries have no password, hence the null.
            return (SecretKey) ks.getKey(KEY_NAME, null);
        }

        /**
         * Swallows every error, since it runs only just before the invalidation exception is
         * rethrown.
         */
        private static void deleteKeySilently() {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                if (ks.containsAlias(KEY_NAME)) {
                    ks.deleteEntry(KEY_NAME);
                }
            } catch (Exception ignored) { }
        }
    }

    /* ------------------------------ Tiny helper -------------- */

    /** Функциональный интерфейс для коллбэков ошибок */
    @FunctionalInterface
    private interface ErrorConsumer {
        /**
         * Has the same shape as the onError methods of the callbacks, so cb::onError can be passed
         * to buildPrompt.
         */
        void accept(int moduleCode, int errorCode, CharSequence errString);
    }
}
