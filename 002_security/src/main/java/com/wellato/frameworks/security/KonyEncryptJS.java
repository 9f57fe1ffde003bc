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

/**
 * Entry point for copy and encrypt asset js script
 * 
 */

public class KonyEncryptJS
{
    //////////////////////////// DEFAULT CONFIGURATIONS BEGIN //////////////////////////
    static String privateKeyPath = "private_key.pem"; //relative to arg0
    /**
     * main prefixes both key paths with arg0 on every call, so a second call in the same JVM would
     * prefix them twice.
     */
    static String pubKeyPath = "public_key.dat"; //relative to arg0

    //replaced by arg1
    static String assetsPath = "assets"; 
    //replaced by <assetsPath>/js
    static String jsDirPath = "plainfiles"; 
    //Kony currently does not use this folder
    static String encjsDirPath = "encryptedfiles"; 
    
    /**
     * These defaults are static and overwritten by main, so one run's arguments stay in them
     * afterwards.
     */
    static String appName = "appName";
    // Encrypted files overwrite the plain files in place
    final static boolean replaceWithEncryptedFiles = true; 
    // Extensions of the files to encrypt
    static String[] fileFilterList = {"mp3","js","kfm","kam"};
    
    //////////////////////////// DEFAULT CONFIGURATIONS END //////////////////////////
    
    /**
     * Entry point for copy & encrypt js files
     * @args[0] - Base dir for private_key.pem, public_key.dat
     * @args[1] - assets path
     * @args[2] - app name
     * @args[3] - (optional) filehash. Only encrypts the hash-named file in the assets path
     */
    public static void main(String[] args)
    {
        // 0. Register Bouncy castle security provider
        Security.addProvider(new BouncyCastleProvider());
        
        // 1. Read command line arguments & perform sanity checks 
        if (args.length < 3) {
            System.out.println("Enter all mandatory arguments");
            return;
        }
        if (args[0] != null) {
            // Paths are joined with "/", so arg0 should not end with a separator.
            privateKeyPath = args[0] + "/" +privateKeyPath;
            pubKeyPath = args[0] + "/" +pubKeyPath;
        }
        else {
            System.out.println("arg0 cannot be null");
            return;
        }
        if (args[1] != null) {
            assetsPath = args[1];
        }
        else {
            System.out.println("arg1 cannot be null");
            return;
        }
        
        if (args[2] != null) {
            appName = args[2];
        }
        else {
            System.out.println("arg2 cannot be null");
            return;
        }
        // The plain-file directory is always derived from arg1, so the jsDirPath default is never
        // used.
        jsDirPath = assetsPath + "/js";
        
        // Filehash mode reuses the "sk" file in the working directory, so a full run must have
        // written it first.
        if (args.length > 3 && args[3] != null && args[3].equals("filehash")) {
            // The file name is the sum of the char codes of appName + "echash", the same naming
            // rule used for the esk and ecpub files below.
            String fileNameToWrite = KonyEncryptUtil.getIntHash(appName + "echash") + "";
            encryptFileForProtectedMode(assetsPath, fileNameToWrite);
            return;
        }
        
        // 2. Read Private key
        String prKey = null; 
        try {
            prKey = KonyFileUtil.getFileContentAsString(privateKeyPath);
        }
        catch (IOException e1) {
            System.out.println("Reading privatekey failed from path = " + privateKeyPath);
            e1.printStackTrace();
        }
        // If reading failed, prKey is still null here and getPrivateKey throws a RuntimeException,
        // which stops the run.
        PrivateKey privKey = KonyEncryptUtil.getPrivateKey(prKey);
        
        // 3. Generate 128-bit symmetric key
        byte[] randomBytes = new byte[32];
        SecureRandom sr;
        try {
            sr = SecureRandom.getInstance("SHA1PRNG");
            sr.nextBytes(randomBytes);
        } 
        catch (NoSuchAlgorithmException e) {
            System.out.println("SHA1PRNG algorithm does not exist");
            e.printStackTrace();
            return;
        } 
        // The HMAC is keyed by the 32 random bytes over the PEM text, so each run gives a new key;
        // HMACSHA256 yields 32 bytes.
        byte[] hmac = KonyEncryptUtil.createHmacHash(randomBytes, prKey, "HMACSHA256");
        if (hmac == null) {
            System.out.println("Symmetric key generation failed");
            return;
        }
        byte[] sk = new byte[16];
        // Only the first 16 of the 32 HMAC bytes are kept, which gives an AES-128 key.
        System.arraycopy(hmac, 0, sk, 0, 16);
        // The key is written relative to the working directory; encryptFileForProtectedMode reads
        // it back from there.
        KonyFileUtil.writeByteArrayToFile("sk", sk);
        
        // 4. Create AES key
        String IV = "ABCDEFGHIJKLMNOP";
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            SecretKeySpec eKey = new SecretKeySpec(sk, "AES");
            // The IV is the 16 bytes of a fixed ASCII string, matching the AES block size.
            cipher.init(Cipher.ENCRYPT_MODE, eKey, new IvParameterSpec(IV.getBytes()));
        } 
        catch (Exception e) {
            System.out.println("Exception creating AES key ");
            e.printStackTrace();
            return;
        }
        // 5. Encrypt files in plain js dir
        File[] encFilesList = KonyFileUtil.getFilteredFilesInEntireDirAsList(jsDirPath, fileFilterList);
        if (encFilesList == null) {
            System.out.println("No files found to Encrypt in Path = " + jsDirPath);
            return;
        }
        // doFinal resets the cipher to its initialised state, so each file is encrypted on its own
        // with the same key and IV.
        for (File f : encFilesList) {
            byte[] plainData = KonyFileUtil.getFileContentAsByteArray(f);
            byte[] encbytes = null;
            try {
                encbytes = cipher.doFinal(plainData);
            } 
            catch (IllegalBlockSizeException | BadPaddingException e) {
                System.out.println("Failed to encrypt file contents." + "File name = " + f.getPath());
                e.printStackTrace();
                continue;
            }
            // Each file is overwritten in place with its ciphertext.
            KonyFileUtil.writeByteArrayToFile(f, encbytes);
        }
        
        // 6. Encrypt symmetric key with private key
        byte[] esk = new byte[256];
        try {
            esk = KonyEncryptUtil.encryptWithPriKey(sk, privKey);
        } 
        catch (Exception e) {
            System.out.println("PrivateKey Encryption Failed to generate encrypted Symmetric key");
            e.printStackTrace();
            return;
        }
        // 7. Copy encrypted sk, public key files to assets location
        KonyFileUtil.createDir(assetsPath);
        
        // Example: an appName "a" gives the sum of the chars of "aesk". The reader side must use
        // the same rule to find this file.
        Integer eskHash = KonyEncryptUtil.getIntHash(appName + "esk");
        KonyFileUtil.writeByteArrayToFile(assetsPath + "/" + eskHash.toString(), esk);
        
        Integer ecpubHash = KonyEncryptUtil.getIntHash(appName + "ecpub");
        // The public key is copied unchanged under a name derived from appName + "ecpub".
        KonyFileUtil.copyFile(pubKeyPath, assetsPath + "/" + ecpubHash.toString());
        
        System.out.println("Done!");
    }

    /**
     * Encrypt given file only for protected mode 
     * @param assetsDirectory
     * @param fileNameToWrite
     */
    private static void encryptFileForProtectedMode(String assetsDirectory, String fileNameToWrite) {
        // 0. Register Bouncy castle security provider
        Security.addProvider(new BouncyCastleProvider());
        
        // 1. Read SK from file
        byte[] sk = KonyFileUtil.getFileContentAsByteArray(new File("sk"));
        
        // 2. Create AES key
        String IV = "ABCDEFGHIJKLMNOP";
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            SecretKeySpec eKey = new SecretKeySpec(sk, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, eKey, new IvParameterSpec(IV.getBytes()));
        } 
        catch (Exception e) {
            System.out.println("Exception creating AES key ");
            e.printStackTrace();
            return;
        }
        // The file is read and rewritten in place under assetsDirectory.
        File f = new File(assetsDirectory + File.separator + fileNameToWrite);
        byte[] plainData = KonyFileUtil.getFileContentAsByteArray(f);
        byte[] encbytes = null;
        try {
            encbytes = cipher.doFinal(plainData);
        } 
        catch (IllegalBlockSizeException | BadPaddingException e) {
            System.out.println("Failed to encrypt file contents." + "File name = " + f.getPath());
            e.printStackTrace();
        }
        // If encryption failed, encbytes is still null when it is passed here.
        KonyFileUtil.writeByteArrayToFile(f, encbytes);
    }

}
