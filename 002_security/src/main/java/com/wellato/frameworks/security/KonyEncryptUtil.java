/*
 * Turns PEM text into RSA keys with Bouncy Castle's PEMReader, runs RSA encryption and decryption
 * with PKCS#1 padding, and computes digests, HMACs and a character-sum integer. Failures are
 * reported in three ways: the key parsers throw RuntimeException, the RSA methods throw checked
 * exceptions, and the hash methods print the error and return null.
 */
package com.wellato.frameworks.security;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

/* Utility class providing encryption methods
 */
public class KonyEncryptUtil
{
    /**
     * Shared by both RSA methods, so data encrypted with a private key here is decrypted with the
     * matching public key under the same padding.
     */
    private static final String ALGORITHM = "RSA/NONE/PKCS1Padding";
    
    /**
     * Takes PEM formatted pubkey string and returns PublicKey object
     * @param publicKey
     * @return
     */
    public static PublicKey getPublicKey(String publicKey)
    {
        // Registering the provider again when it is already installed has no effect, so it is
        // harmless to call this on every parse.
        Security.addProvider(new BouncyCastleProvider());
        PEMReader pemReader = null;
        try {
            pemReader = new PEMReader(new StringReader(publicKey));
            Object obj = pemReader.readObject();
            // The PEM may hold either a bare public key or a full key pair; for a pair, only its
            // public half is returned.
            if (obj instanceof PublicKey) {
                return (PublicKey) obj;
            }
            else if (obj instanceof KeyPair) {
                return ((KeyPair) obj).getPublic();
            }
            // Reached when the reader yields null or an object of any other type; the catch below
            // wraps it as a RuntimeException.
            throw new Exception();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            closePemReader(pemReader);
        }
    }
    
    /**
     * This method converts a PEM formatted string into a java.security.PrivateKey
     * @param privateKey - PEM formatted string
     * @return PrivateKey
     */
    public static PrivateKey getPrivateKey(String privateKey)
    {
        Security.addProvider(new BouncyCastleProvider());
        PEMReader pemReader = null;
        try {
            pemReader = new PEMReader(new StringReader(privateKey));
            Object obj = pemReader.readObject();
            if (obj instanceof PrivateKey) {
                return (PrivateKey) obj;
            }
            else if (obj instanceof KeyPair) {
                return ((KeyPair) obj).getPrivate();
            }
            throw new Exception();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            closePemReader(pemReader);
        }
    }
    
    /**
     * Because this runs in a finally block, an IOException on close replaces any key being
     * returned or exception already being thrown.
     */
    private static final void closePemReader(PEMReader pemReader)
    {
        if (pemReader != null) {
            try {
                pemReader.close();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static byte[] encryptWithPriKey(byte[] data, PrivateKey pri) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, pri);
        return cipher.doFinal(data);
    }

    public static byte[] decryptWithPubKey(byte[] cipherBytes, PublicKey pub) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, pub);
        return cipher.doFinal(cipherBytes);

    }
    
    /**
     * Adds up the UTF-16 char values, so "ab" gives 97+98 = 195. Strings with the same characters
     * in a different order give the same value, and an empty string gives 0.
     */
    public static int getIntHash(String name) {
        int i = 0;
        int val = 0;
        int len = name.length();
        for(i = 0; i < len ; i++)
        {
          val += name.charAt(i);
        }
        return val;
      }

    public static byte[] createHash(byte[] data, String algorithm) {
        MessageDigest md = null;
        try {
              md = MessageDigest.getInstance(algorithm);
              md.update(data);
              return md.digest();
        }
        catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
           // Callers must check for null, which is returned when the digest algorithm name is
           // unknown.
           return null;
        }
      }

    public static byte[] createHmacHash(byte[] key, String message, String hmacAlgo) {
        SecretKeySpec secret = new SecretKeySpec(key, hmacAlgo);
        Mac mac = null;
        try {
            mac = Mac.getInstance(hmacAlgo);
            mac.init(secret);
            // The message is encoded with the platform default charset, so the same string can
            // yield a different MAC on another platform.
            return mac.doFinal(message.getBytes());
        } 
        catch (Exception e) {
           e.printStackTrace();
           return null;
        }
    }
}
