package com.fenvovo.authenticatorplus.crypto;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Raw RSA with the Android keystore key pair of an alias, as the engine under an OAEP encoding:
 * the public key encrypts, the private key decrypts. Block sizes are those of a raw RSA engine
 * (input one byte shorter than the modulus when encrypting, output one byte shorter when
 * decrypting).
 */
public class Crypto implements AsymmetricBlockCipher {

    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    private final int modulusBytes;
    private Cipher cipher;
    private boolean forEncryption;

    /**
     * Loads the key pair stored under keyAlias. Both callers pass false as the second argument; no
     * behaviour depends on it.
     */
    public Crypto(String keyAlias, boolean unused) throws CryptoException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new CryptoException("No key pair under " + keyAlias);
            }
            privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
            modulusBytes = (((RSAPublicKey) publicKey).getModulus().bitLength() + 7) / 8;
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoException(e.toString());
        }
    }

    @Override
    public void init(boolean forEncryption, CipherParameters params) {
        this.forEncryption = forEncryption;
        try {
            cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            if (forEncryption) {
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getInputBlockSize() {
        return forEncryption ? modulusBytes - 1 : modulusBytes;
    }

    @Override
    public int getOutputBlockSize() {
        return forEncryption ? modulusBytes : modulusBytes - 1;
    }

    @Override
    public byte[] processBlock(byte[] in, int inOff, int len) throws InvalidCipherTextException {
        if (len > modulusBytes) {
            throw new InvalidCipherTextException("input too large for RSA cipher");
        }
        // The block is a big-endian number: left-pad it to the modulus length.
        byte[] block = new byte[modulusBytes];
        System.arraycopy(in, inOff, block, modulusBytes - len, len);
        byte[] out;
        try {
            out = cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new InvalidCipherTextException(e.toString());
        }
        int size = getOutputBlockSize();
        return out.length > size ? Arrays.copyOfRange(out, out.length - size, out.length) : out;
    }

    public static class CryptoException extends Exception {
        public CryptoException(String message) {
            super(message);
        }
    }
}
