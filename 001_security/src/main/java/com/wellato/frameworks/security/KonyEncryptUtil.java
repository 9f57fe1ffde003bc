/*
 * Key and hash helpers for the encryption tool: PEM text is parsed into RSA keys, RSA runs with
 * PKCS#1 padding, and the digest and HMAC helpers return null instead of throwing.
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

public class KonyEncryptUtil {
	/**
	 * The NONE mode name is resolved by Bouncy Castle, so that provider must be registered before
	 * encryptWithPriKey or decrypt runs, as the key parsers and main do.
	 */
	private final static String ALGORITHM = "RSA/NONE/PKCS1Padding";
	public static PublicKey getPublicKey(String keyStr) {
		// Registering again is harmless: addProvider returns -1 and changes nothing when a
		// provider of that name is already installed.
		Security.addProvider(new BouncyCastleProvider());
		PEMReader reader = null;
		try {
			reader = new PEMReader(new StringReader(keyStr));
			Object publicKey = reader.readObject();
			if (publicKey instanceof PublicKey){
				return (PublicKey) publicKey;
			}else if(publicKey instanceof KeyPair){
				return ((KeyPair)publicKey).getPublic();
			}else {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally{
			closePemReader(reader);
		}
	}

	public static PrivateKey getPrivateKey(String keyStr) {
		Security.addProvider(new BouncyCastleProvider());
		PEMReader reader = null;
		try {
			reader = new PEMReader(new StringReader(keyStr));
			// A PEM private key often reads back as a KeyPair, so both shapes are accepted;
			// anything else, including a null read, becomes a RuntimeException.
			Object privateKey = reader.readObject();
			if (privateKey instanceof PrivateKey){
				return (PrivateKey) privateKey;
			}else if(privateKey instanceof KeyPair){
				return ((KeyPair)privateKey).getPrivate();
			}else{
				throw new Exception();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally{
			closePemReader(reader);
		}
	}

	private static final void closePemReader(PEMReader pemReader){
		if(pemReader != null){
			try {
				pemReader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static byte[] encryptWithPriKey(byte[] text, PrivateKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(text);
	}

	/**
	 * Reverses encryptWithPriKey using the matching public key.
	 */
	public static byte[] decrypt(byte[] text, PublicKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(text);
	}

	public static byte[] createHash(byte[] seed, String algorithm) {
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance(algorithm);
			digester.update(seed);
			return digester.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static byte[] createHmacHash(byte[] key,String text,String algorithm){
		SecretKeySpec signingKey = new SecretKeySpec(key, algorithm);

		Mac mac=null;
		try {
			mac = Mac.getInstance(algorithm);
			mac.init(signingKey);
			// The string is converted with the platform default charset; any failure, such as an
			// unknown algorithm name, is printed and yields null.
			return mac.doFinal(text.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
