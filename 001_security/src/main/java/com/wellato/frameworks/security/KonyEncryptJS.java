/*
 * Command-line tool with three modes chosen by the first argument. Mode 1 derives a 128-bit AES
 * key from a PEM private key and writes it both raw and RSA-encrypted. Mode 2 AES-CBC encrypts one
 * file or the .js/.zip files of a directory, and mode 3 decrypts one file. main parses the
 * arguments into the static fields that every mode reads, and hands key parsing and hashing to
 * KonyEncryptUtil and file I/O to KonyFileUtil. The Bouncy Castle provider is registered first
 * because both AES modes request "BC" by name.
 */
package com.wellato.frameworks.security;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KonyEncryptJS {
	static String privateKeyPath = "private_key.pem";
	static String aeskey = "aes.key";

	static String jsDirPath = "plainfiles";
	static String encjsDirPath = "encryptedfiles";
	/**
	 * When true, mode 2 overwrites each input file in place; main never sets it, so output goes to
	 * encjsDirPath.
	 */
	static boolean replaceWithEncryptedFiles = false;

	static int mode = 1;

	static String[] fileFilterList = {"zip","js"};

	protected final static char[] hexArray = "0123456789abcdef".toCharArray();
	/**
	 * Each byte becomes two lowercase hex characters, high nibble first, so the output is always
	 * twice the input length; byte 0xAB (-85) masks to 171, 171>>>4 is 10 giving 'a' and 171&0x0F
	 * is 11 giving 'b'.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static void printhelp(){
		System.out.println("arg[0] mode 1:generate random AES KEY. mode:2 encrypt's the given files.\n"
							+" arg[1] in mode 1: customer private key path, mode2 : customer AES key path\n"
							+" arg[2] plainfiles folder path  \n"
							+" arg[3] encryptedfiles if not specified then its same as arg[2]");

	}
	public static void main(String[] args) {
		Security.addProvider(new BouncyCastleProvider());
		if(args.length<3){
			System.out.println("Enter all mandatory arguments");
			printhelp();return;
		}

		if(args[0]==null){printhelp();return;}
		mode = Integer.parseInt(args[0]);
		if(args[1]==null){printhelp();return;}
		//the same argument is used as the private key path (mode 1) or the AES key path (modes 2 and 3).
		aeskey=args[1];
		privateKeyPath=args[1];
		if(args[2]==null){printhelp();return;}
		jsDirPath=args[2];
		// With only three arguments, output goes back into the input path, so in mode 3 the
		// decrypted bytes overwrite the encrypted file.
		if(args.length < 4 || args[3]==null)encjsDirPath=jsDirPath; else encjsDirPath = args[3];

		if(mode==1){
			//generate single symmetric key.
				//generate double encrypted key.
				String privatekey = null;
				try {
						privatekey = KonyFileUtil.getFileContentAsString(privateKeyPath);
				} catch (IOException e) {
					System.out.println("Reading privatekey failed from path = "+ privateKeyPath);
					e.printStackTrace();
				} 
				PrivateKey privatekeyObj = KonyEncryptUtil.getPrivateKey(privatekey);
				//Data for HMAC
				byte[] keyData = new byte[32];
				try {
					SecureRandom instance = SecureRandom.getInstance("SHA1PRNG");
					instance.nextBytes(keyData);
				} catch (NoSuchAlgorithmException e) {
					System.out.println("SHA1PRNG algorithm does not exist");
					e.printStackTrace();
					return;
				}
				// The 32 random bytes key an HMAC-SHA256 over the PEM text, so the derived secret
				// differs on every run even for the same private key; null means the MAC could not
				// be computed.
				byte[] hmacHashValue = KonyEncryptUtil.createHmacHash(keyData,privatekey,"HMACSHA256");
				if(hmacHashValue == null) {System.out.println("Symmetric key generation failed");return;} 
				//only 16 bytes required =>128bits 
				byte[] aeshmacHash = new byte[16];
				// HMAC-SHA256 yields 32 bytes; keeping the first 16 gives a 128-bit AES key,
				// written raw as "sk" in the output directory.
				System.arraycopy(hmacHashValue, 0, aeshmacHash, 0, 16);
				KonyFileUtil.writeByteArrayToFile(encjsDirPath+File.separator+"sk", aeshmacHash);

				byte[] encryptedKeyValue = new byte[256];
				try {
					// The 16-byte key is well under the PKCS#1 limit of modulus length minus 11
					// bytes; the result, as long as the modulus, is written as "esk".
					encryptedKeyValue = KonyEncryptUtil.encryptWithPriKey(aeshmacHash,privatekeyObj);
				} catch (Exception e) {
					System.out.println("PrivateKey Encryption Failed to generate Double encrypted Symmetric key");
					e.printStackTrace();
					return;
				}
				KonyFileUtil.writeByteArrayToFile(encjsDirPath+File.separator+"esk", encryptedKeyValue);
		}else if(mode ==2){

			byte[] aesKeyBytes = KonyFileUtil.getFileContentAsByteArray(aeskey);
			// getBytes of this 16-character string gives the 16-byte IV that CBC needs; mode 3
			// builds the same IV, so both must agree.
			String encryptionIV="0000000000000000";

			Cipher encCipher = null;

			try {
				encCipher= Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				encCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKeyBytes, "AES"),new IvParameterSpec(encryptionIV.getBytes()));
			} catch (Exception e1) {
				System.out.println("Exception creating AES key ");
				e1.printStackTrace();
				return;
			}

			File jsDir=new File(jsDirPath);
			if(jsDir.isDirectory()){
				//filter list of files in directory. with only JS and ZIP extensions.
				File[] jsFiles= KonyFileUtil.getFilteredFilesAsList(jsDirPath, fileFilterList);

				if(jsFiles==null){System.out.println("No files found to Encrypt in Path = "+ jsDirPath);return;}
				// One cipher serves every file because doFinal resets it to its initialized state,
				// so each file is encrypted independently with the same key and IV.
				for(File js : jsFiles){
					byte[] fileContents= KonyFileUtil.getFileContentAsByteArray(js);
					byte[] encFileContents = null;
					try {
						encFileContents= encCipher.doFinal(fileContents);
					} catch (Exception e) {
						System.out.println("Failed to encrypt file contents.File name = "+js.getPath());
						e.printStackTrace();
						continue;//skip this file and continue with the remaining files.
					}
					if(replaceWithEncryptedFiles){// overwrite the the same files with their encrypted data.
						// Directory output is stored as hex text, doubling its size, unlike the
						// single-file branch, which writes raw ciphertext.
						KonyFileUtil.writeByteArrayToFile(js, bytesToHex(encFileContents).getBytes());
					}else {
						// The output path must already be an existing directory; otherwise each
						// file is skipped with a message.
						if(new File(encjsDirPath).isDirectory()){
							String encFilePath = encjsDirPath + File.separator + js.getName();
							KonyFileUtil.createDir(encjsDirPath);
							KonyFileUtil.writeByteArrayToFile(encFilePath, bytesToHex(encFileContents).getBytes());
						}else{//encjsDirPath must be a directory when encrypting a directory
							System.out.println("error expexting a Directory but found file ");
						}
					}
				}
			}
			else if(jsDir.isFile()){// allow to encrypt only single file and still refer as DIR
				byte[] fileContents= KonyFileUtil.getFileContentAsByteArray(jsDir);
				byte[] encFileContents = null;
				try {
					encFileContents= encCipher.doFinal(fileContents);
				} catch (Exception e) {
					System.out.println("Failed to encrypt file contents.File name = "+jsDir.getPath());
					e.printStackTrace();
					return;
				}
				if(replaceWithEncryptedFiles){
					KonyFileUtil.writeByteArrayToFile(jsDir, encFileContents);
				}else {
					if(new File(encjsDirPath).isDirectory()){
						String encFilePath = encjsDirPath+File.separator+jsDir.getName();
						KonyFileUtil.createDir(encjsDirPath);
						KonyFileUtil.writeByteArrayToFile(encFilePath, encFileContents);
					}else {// if encjsDirPath is not Dir (must be filename) and jsDir is a file.
						// When the output path is not an existing directory, it is taken as the
						// target file name.
						KonyFileUtil.writeByteArrayToFile(encjsDirPath, encFileContents);
					}
				}
			}
		}else if(mode==3){

			byte[] aesKeyBytes = KonyFileUtil.getFileContentAsByteArray(aeskey);
			String encryptionIV="0000000000000000";

			Cipher decCipher = null;

			try {
				decCipher= Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				decCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKeyBytes, "AES"),new IvParameterSpec(encryptionIV.getBytes()));
			} catch (Exception e1) {
				System.out.println("Exception creating AES key ");
				e1.printStackTrace();
				return;
			}

			// Decryption expects raw ciphertext, such as the single-file output of mode 2; hex
			// text from the directory branch would need decoding first.
			byte[] fileContents= KonyFileUtil.getFileContentAsByteArray(jsDirPath);
			byte[] decFileContent=null;
			try {
				decFileContent = decCipher.doFinal(fileContents);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return;
			}
			KonyFileUtil.writeByteArrayToFile(encjsDirPath, decFileContent);
		}else{
			System.out.println("error : mode can only be 1 or 2");
			printhelp();
			return;
		}


	}
}
