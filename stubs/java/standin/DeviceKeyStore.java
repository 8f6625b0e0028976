// Stand-in for the device's keystore, installed by what plays the device (the start program and tests),
// never by the app's classes: provider "AndroidKeyStore" with KeyStore.AndroidKeyStore, KeyGenerator.AES
// (KeyGenParameterSpec) and Cipher AES/CBC/PKCS7Padding taking only its own keys (getEncoded() null, as on
// a device, so other providers refuse them). A key requiring user authentication finishes one operation
// per userAuthenticated() (the fingerprint sensor's match) made after the cipher's init.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceKeyStore extends Provider {

    /**
     * Keys live only in this static map, so they are shared by every instance and lost when the
     * process ends, whereas a device keystore keeps its keys across app restarts.
     */
    private static final Map<String, DeviceKey> KEYS = new ConcurrentHashMap<>();
    private static volatile int authentications;

    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in for the device's keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbc.class.getName());
    }

    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
    }

    public static void userAuthenticated() {
        authentications++;
    }

    static final class DeviceKey implements SecretKey {
        final byte[] bytes; final boolean authRequired;
        DeviceKey(byte[] bytes, boolean authRequired) { this.bytes = bytes; this.authRequired = authRequired; }
        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * This stub always gives null here; on a device the keystore reports when an existing
         * entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * This stub quietly does nothing here, unlike AndroidKeyStore, which throws
         * UnsupportedOperationException because it cannot be written to a stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * This stub accepts any stream, unlike AndroidKeyStore, which throws
         * IllegalArgumentException when the stream is not null.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected SecretKey engineGenerateKey() {
            // A spec without a key size gives a 256-bit key in this stub; the device keystore's
            // AES generator defaults to 128 bits.
            byte[] bytes = new byte[(spec.getKeySize() == -1 ? 256 : spec.getKeySize()) / 8];
            random.nextBytes(bytes);
            // Only the user-authentication flag is taken from the spec, so its purposes, block
            // modes, paddings and validity duration are not enforced here, as they are on a
            // device.
            DeviceKey key = new DeviceKey(bytes, spec.isUserAuthenticationRequired());
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /** Real AES/CBC (the JDK's) with the key bytes kept inside. */
    public static final class AesCbc extends CipherSpi {
        private final Cipher aes;
        private DeviceKey key;
        private int seenAuthentications;
        public AesCbc() throws Exception { aes = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE"); }
        private SecretKeySpec raw(Key key) throws InvalidKeyException {
            if (!(key instanceof DeviceKey)) throw new InvalidKeyException("not a key of this keystore");
            this.key = (DeviceKey) key;
            seenAuthentications = authentications;
            return new SecretKeySpec(this.key.bytes, "AES");
        }
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int inputLen) { return aes.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return aes.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return aes.getParameters(); }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException { aes.init(opmode, raw(key), random); }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException { aes.init(opmode, raw(key), params, random); }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException { aes.init(opmode, raw(key), params, random); }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return aes.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException { return aes.update(input, offset, len, output, outOffset); }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException { return authenticated().doFinal(input, offset, len); }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws IllegalBlockSizeException, ShortBufferException, BadPaddingException { return authenticated().doFinal(input, offset, len, output, outOffset); }
        private Cipher authenticated() throws IllegalBlockSizeException {
            // Any userAuthenticated() call after init unlocks the next final step here, whatever
            // key or operation it was meant for, and a validity duration in the spec is ignored.
            if (key.authRequired && authentications == seenAuthentications) throw new IllegalBlockSizeException("Key user not authenticated");
            seenAuthentications = authentications;
            return aes;
        }
    }
}
