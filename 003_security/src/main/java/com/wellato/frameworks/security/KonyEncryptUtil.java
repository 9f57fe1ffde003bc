/*
 * Static helpers that load RSA keys from PEM text with Bouncy Castle, run RSA PKCS#1 v1.5
 * operations, and compute message digests and HMACs. Each key parser reads one PEM object, accepts
 * several object types, converts them through JcaPEMKeyConverter, and rethrows any failure as an
 * unchecked RuntimeException after closing the parser. The digest and HMAC helpers print the error
 * and return null instead of throwing, so callers must check for null.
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

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Public Helper Util for the encryption tooling.
 * <p>
 * Parses PEM keys, performs RSA operations with them and computes digests
 * and HMACs.
 * </p>
 * 
 **/
public class KonyEncryptUtil {

	/**
	 * RSA transformation used for the private/public key operations.
	 */
	private static final String ALGORITHM = "RSA/NONE/PKCS1Padding";

	/**
	 * Parses a PEM encoded public key or key pair and returns the public key.
	 * 
	 * @param keyString
	 *            PEM content
	 * 
	 */
	public static PublicKey getPublicKey(String keyString) {

		// Security.addProvider returns -1 and changes nothing when the provider is already
		// installed, so calling this on every parse adds no duplicates.
		Security.addProvider(new BouncyCastleProvider());
		PEMParser pemParser = null;

		try {
			pemParser = new PEMParser(new StringReader(keyString));
			// Only the first PEM object is read; readObject returns null when there is none, which
			// falls through to the failing branch.
			Object keyObj = pemParser.readObject();

			if (keyObj instanceof PublicKey) {
				return (PublicKey) keyObj;
			} else if (keyObj instanceof KeyPair) {
				return ((KeyPair) keyObj).getPublic();
			} else if (keyObj instanceof SubjectPublicKeyInfo) {
				return new JcaPEMKeyConverter().setProvider("BC").getPublicKey((SubjectPublicKeyInfo) keyObj);
			} else if (keyObj instanceof PEMKeyPair) {
				return new JcaPEMKeyConverter().setProvider("BC").getKeyPair((PEMKeyPair) keyObj).getPublic();
			} else {
				// The bare exception is caught just below and wrapped, so an unrecognized object
				// reaches callers as a RuntimeException.
				throw new Exception();
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closePemParser(pemParser);
		}
	}

	/**
	 * Parses a PEM encoded private key or key pair and returns the private key.
	 * 
	 * @param keyString
	 *            PEM content
	 * @return the private key
	 */
	public static PrivateKey getPrivateKey(String keyString) {
		Security.addProvider(new BouncyCastleProvider());
		PEMParser pemParser = null;

		try {
			pemParser = new PEMParser(new StringReader(keyString));
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
			Object keyObj = pemParser.readObject();

			if (keyObj instanceof PrivateKey) {
				return (PrivateKey) keyObj;
			} else if (keyObj instanceof KeyPair) {
				return ((KeyPair) keyObj).getPrivate();
			} else if (keyObj instanceof PEMKeyPair) {
				// A PEMKeyPair comes from a traditional RSA key block, and a PrivateKeyInfo comes
				// from an unencrypted PKCS#8 block.
				return converter.getKeyPair((PEMKeyPair) keyObj).getPrivate();
			} else if (keyObj instanceof PrivateKeyInfo) {
				return converter.getPrivateKey((PrivateKeyInfo) keyObj);
			} else {
				throw new Exception();
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closePemParser(pemParser);
		}

	}

	private static final void closePemParser(PEMParser pemParser) {
		if (pemParser != null) {
			try {
				pemParser.close();
			} catch (IOException e) {
				// When this happens inside a finally block, the exception thrown here replaces the
				// key or exception the caller would otherwise have received.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Encrypts the text using private Key.
	 * 
	 * @return the encrypted bytes
	 */
	public static byte[] encryptWithPriKey(byte[] text, PrivateKey pk) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// PKCS#1 v1.5 padding limits the input to the modulus length minus 11 bytes, for example
		// 245 bytes for a 2048-bit key; the 16-byte symmetric key fits easily.
		cipher.init(Cipher.ENCRYPT_MODE, pk);

		return cipher.doFinal(text);
	}

	public static byte[] decrypt(byte[] text, PublicKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// Decrypting with the matching public key reverses encryptWithPriKey.
		cipher.init(Cipher.DECRYPT_MODE, key);

		return cipher.doFinal(text);
	}

	public static byte[] createHash(byte[] contentBytes, String hashingAlgorithm) {

		MessageDigest md;

		try {
			md = MessageDigest.getInstance(hashingAlgorithm);
			md.update(contentBytes);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] createHmacHash(byte[] keyBytes, String contentString, String hashingAlgorithm) {

		// The same string names both the key and the Mac algorithm; "HMACSHA256" yields 32 bytes.
		// An empty key array makes SecretKeySpec throw before the try block, so that exception
		// reaches the caller.
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, hashingAlgorithm);
		Mac mac = null;

		try {
			mac = Mac.getInstance(hashingAlgorithm);
			mac.init(signingKey);
			// The content is encoded with the platform default charset, so non-ASCII text may give
			// different MACs on platforms with different defaults.
			return mac.doFinal(contentString.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
