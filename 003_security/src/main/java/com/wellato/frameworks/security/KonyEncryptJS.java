/*
 * A command-line tool whose first argument selects one of three actions. Mode 1 reads a PEM
 * private key and derives a 16-byte key: an HMAC-SHA256 of the key text under a random 32-byte
 * salt. It writes that key as "sk" and its RSA private-key encryption as "esk" into the output
 * folder. Mode 2 AES-CBC encrypts a single file, or every .zip file found recursively under a
 * folder, with a key read from a file; mode 3 decrypts one file to the output path. The static
 * fields hold defaults that main overwrites from the arguments before any mode runs.
 */
package com.wellato.frameworks.security;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A small cli utility that generates a symmetric key from a private key
 * (mode 1), AES-encrypts JS files (mode 2) or decrypts a single file (mode 3).
 * <br>
 * 
 * Running it with fewer than three arguments prints the usage help.
 * 
 ***/
public class KonyEncryptJS {

	static String privateKeyPath = "private_key.pem";
	static String aeskey = "aes.key";
	static String jsDirPath = "plainfiles";
	static String encjsDirPath = "encryptedfiles";
	/**
	 * Read only when mode 2 gets a single file: when true, the input file is overwritten with its
	 * ciphertext instead of a file being written to the output path.
	 */
	static boolean replaceWithEncryptedFiles = false;
	static int mode = 1;
	static String[] fileFilterList = { "zip", "js" };
	/**
	 * Lower-case hex digits indexed by a nibble value from 0 to 15.
	 */
	protected static final char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * return a String for the given byte array
	 * 
	 * @param bytes
	 * @return Hex encoded string for the given byte array
	 */
	public static String bytesToHex(byte[] bytes) {
		// Each byte becomes two characters, high nibble first, so the output is always twice the
		// input length; for example 0x3C gives "3c".
		char[] hexChars = new char[bytes.length * 2];
		for (int offset = 0; offset < bytes.length; offset++) {
			// Masking undoes sign extension so that a negative byte such as -1 becomes 255 ("ff")
			// rather than an out-of-range index.
			int value = bytes[offset] & 0xFF;
			hexChars[offset * 2] = hexArray[value >>> 4];
			hexChars[offset * 2 + 1] = hexArray[value & 0x0F];
		}
		return new String(hexChars);
	}

	public static void printhelp() {
		System.out
				.println("arg[0] mode 1:generate random AES KEY. mode:2 encrypt's the given files.\n arg[1] in mode 1: customer private key path, mode2 : customer AES key path\n arg[2] plainfiles folder path  \n arg[3] encryptedfiles if not specified then its same as arg[2]");
	}

	public static void main(String[] args) {
		// Registers Bouncy Castle so that the "BC" provider name used in modes 2 and 3 resolves.
		Security.addProvider(new BouncyCastleProvider());

		if (args.length < 3) {
			System.out.println("Enter all mandatory arguments");
			printhelp();
			return;
		}

		if (args[0] == null) {
			printhelp();
			return;
		} else {
			// A non-numeric mode throws NumberFormatException and ends the program.
			mode = Integer.parseInt(args[0]);
		}

		if (args[1] == null) {
			printhelp();
			return;
		} else {
			// One argument fills both fields: it is the private key path in mode 1 and the AES key
			// path in modes 2 and 3.
			aeskey = args[1];
			privateKeyPath = args[1];
		}

		if (args[2] == null) {
			printhelp();
			return;
		} else {
			jsDirPath = args[2];
		}

		// The fourth argument is optional; by default output goes to the input path, so mode 3
		// with three arguments writes the plaintext over its input file.
		if (args.length < 4 || args[3] == null) {
			encjsDirPath = jsDirPath;
		} else {
			encjsDirPath = args[3];
		}

		if (mode == 1) {
			PrivateKey privateKey = null;
			String pkfileContent = null;
			try {
				pkfileContent = KonyFileUtil.getFileContentAsString(privateKeyPath);
			} catch (IOException e) {
				System.out.println("Reading privatekey failed from path = " + privateKeyPath);
				e.printStackTrace();
			}
			privateKey = KonyEncryptUtil.getPrivateKey(pkfileContent);

			// generate salt
			byte[] salt = new byte[32];
			SecureRandom sr;
			try {
				sr = SecureRandom.getInstance("SHA1PRNG");
				sr.nextBytes(salt);
			} catch (NoSuchAlgorithmException e) {
				System.out.println("SHA1PRNG algorithm does not exist");
				e.printStackTrace();
				return;
			}

			byte[] hmac = KonyEncryptUtil.createHmacHash(salt, pkfileContent, "HMACSHA256");
			if (hmac == null) {
				System.out.println("Symmetric key generation failed");
				return;
			}

			byte[] symKey = new byte[16];
			// HMAC-SHA256 yields 32 bytes; only the first 16 are kept, which gives an AES-128 key.
			System.arraycopy(hmac, 0, symKey, 0, 16);

			KonyFileUtil.writeByteArrayToFile(encjsDirPath + File.separator + "sk", symKey);

			// encrypt symmetric key with Private Key
			byte[] encryptedSymKey = new byte[256];
			try {
				encryptedSymKey = KonyEncryptUtil.encryptWithPriKey(symKey, privateKey);
			} catch (Exception e) {
				System.out.println("PrivateKey Encryption Failed to generate Double encrypted Symmetric key");
				e.printStackTrace();
				return;
			}

			// write double encrypted key to file
			KonyFileUtil.writeByteArrayToFile(encjsDirPath + File.separator + "esk", encryptedSymKey);
		} else if (mode == 2) {
			byte[] aesKey = KonyFileUtil.getFileContentAsByteArray(aeskey);
			// The IV is the 16 bytes of this digit string, one AES block; mode 3 uses the same
			// string, so it reverses mode 2 when given the same key.
			String iv = "0000000000000000";
			Cipher cipher;
			try {
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");

				// The key file must hold 16, 24 or 32 bytes; otherwise init throws and the mode
				// ends here.
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv.getBytes()));
			} catch (Exception e) {
				System.out.println("Exception creating AES key ");
				e.printStackTrace();
				return;
			}

			File inputFile = new File(jsDirPath);
			if (inputFile.isDirectory()) {
				Collection<File> files = FileUtils.listFiles(new File(inputFile.getAbsolutePath()),
						new String[] { "zip" }, true);

				if (files == null) {
					System.out.println("No files found to Encrypt in Path = " + jsDirPath);
					return;
				}

				for (File jsFile : files) {
					byte[] contentArray = KonyFileUtil.getFileContentAsByteArray(jsFile);
					byte[] cipherText = null;
					try {
						// doFinal returns the cipher to its initialized state, so one cipher
						// instance is reused for every file.
						cipherText = cipher.doFinal(contentArray);
					} catch (Exception e) {
						System.out.println("Failed to encrypt file contents.File name = " + jsFile.getPath());
						e.printStackTrace();
						continue;
					}

					// For example, a/b.js.zip is written as a/b.js and the zip is then deleted;
					// any other .zip path stays unchanged, so that file is overwritten in place
					// with its ciphertext.
					KonyFileUtil.writeByteArrayToFile(jsFile.getPath().replace(".js.zip", ".js"), cipherText);
					if (jsFile.getPath().contains(".js.zip")) {
						jsFile.delete();
					}

					File outputDir = new File(encjsDirPath);

					// Copying happens only when the output path is an existing directory.
					if (outputDir.isDirectory()) {
						try {
							FileUtils.copyFileToDirectory(new File(jsFile.getPath().replace(".js.zip", ".js")),
									outputDir, true);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (inputFile.isFile()) {
				byte[] contentArray = KonyFileUtil.getFileContentAsByteArray(inputFile);
				byte[] cipherText = null;
				try {
					cipherText = cipher.doFinal(contentArray);
				} catch (Exception e) {
					System.out.println("Failed to encrypt file contents.File name = " + inputFile.getPath());
					e.printStackTrace();
					return;
				}

				if (replaceWithEncryptedFiles) {
					KonyFileUtil.writeByteArrayToFile(inputFile, cipherText);
				} else {
					// When the output path is an existing directory the file keeps its name inside
					// it; otherwise the output path itself is the target file.
					if (new File(encjsDirPath).isDirectory()) {
						String outputFilePath = encjsDirPath + File.separator + inputFile.getName();
						KonyFileUtil.createDir(encjsDirPath);
						KonyFileUtil.writeByteArrayToFile(outputFilePath, cipherText);
					} else {
						KonyFileUtil.writeByteArrayToFile(encjsDirPath, cipherText);
					}
				}
			}
		} else if (mode == 3) {
			byte[] aesKey = KonyFileUtil.getFileContentAsByteArray(aeskey);
			String iv = "0000000000000000";
			Cipher cipher;
			try {
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");

				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv.getBytes()));
			} catch (Exception e) {
				System.out.println("Exception creating AES key ");
				e.printStackTrace();
				return;
			}

			byte[] contentArray = KonyFileUtil.getFileContentAsByteArray(jsDirPath);
			byte[] plainText = null;
			try {
				// A wrong key or altered data usually surfaces as BadPaddingException; input whose
				// length is not a multiple of 16 gives IllegalBlockSizeException.
				plainText = cipher.doFinal(contentArray);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return;
			}

			KonyFileUtil.writeByteArrayToFile(encjsDirPath, plainText);

		} else {
			System.out.println("error : mode can only be 1 or 2");
			printhelp();
			return;
		}

	}

}
