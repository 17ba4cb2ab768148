// Stand-in for the phone's key store: a JCA provider named "AndroidKeyStore", which Robolectric
// lacks. Its AES key generator takes a KeyGenParameterSpec and keeps each generated key under the
// spec's alias in memory, replacing an older one, as the phone does; its KeyStore reads and deletes
// those keys. The host (the example and the tests) installs it with Security.addProvider.
package stubs.androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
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

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The phone's key store outlives any one KeyStore object. */
    private static final Map<String, SecretKey> sKeys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the phone's key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec mSpec;
        private SecureRandom mRandom = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            mSpec = (KeyGenParameterSpec) params;
            if (random != null) {
                mRandom = random;
            }
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (mSpec == null) {
                throw new IllegalStateException("Not initialized");
            }
            // Only the spec's size and alias are used; Android also enforces its purposes, block
            // modes and padding.
            byte[] bytes = new byte[(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 128) / 8];
            mRandom.nextBytes(bytes);
            // The key bytes are readable through getEncoded here; Android's key store keys return
            // null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            sKeys.put(mSpec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The key store is not written out");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = sKeys.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return sKeys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return sKeys.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            sKeys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(sKeys.keySet());
        }

        @Override
        public int engineSize() {
            return sKeys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return sKeys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // Importing a key fails here; Android imports one given to setEntry with a
            // KeyProtection.
            throw new KeyStoreException("Keys are generated inside the key store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are generated inside the key store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("This key store holds secret keys only");
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Android gives the key's creation date; this stub always gives null.
            return null;
        }
    }
}
