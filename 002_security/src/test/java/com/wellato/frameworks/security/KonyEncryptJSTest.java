package com.wellato.frameworks.security;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.openssl.PEMWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KonyEncryptJSTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String pem(Object key) throws Exception
    {
        StringWriter out = new StringWriter();
        PEMWriter writer = new PEMWriter(out);
        writer.writeObject(key);
        writer.close();
        return out.toString();
    }

    /** Runs main as a new process would: the key paths start unprefixed. */
    static String run(String... args)
    {
        KonyEncryptJS.privateKeyPath = "private_key.pem";
        KonyEncryptJS.pubKeyPath = "public_key.dat";
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            KonyEncryptJS.main(args);
        }
        finally {
            System.setOut(stdout);
        }
        return buf.toString();
    }

    static byte[] decryptAes(byte[] key, byte[] data) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("ABCDEFGHIJKLMNOP".getBytes()));
        return cipher.doFinal(data);
    }

    File write(String name, byte[] content) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    byte[] read(String name) throws Exception
    {
        return Files.readAllBytes(new File(tmp.getRoot(), name).toPath());
    }

    @Test
    public void fullRunEncryptsScriptsAndWritesEskAndPublicKey() throws Exception
    {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        write("keys/private_key.pem", pem(pair.getPrivate()).getBytes());
        byte[] pub = { 1, 2, 3, 0, 4 };
        write("keys/public_key.dat", pub);
        write("assets/js/a.js", "a();".getBytes());
        write("assets/js/sub/b.mp3", "mp3".getBytes());
        write("assets/js/c.kfm", "kfm".getBytes());
        write("assets/js/sub/d.kam", "kam".getBytes());
        write("assets/js/e.txt", "txt".getBytes());
        String assets = new File(tmp.getRoot(), "assets").getPath();

        String out = run(new File(tmp.getRoot(), "keys").getPath(), assets, "app");

        assertEquals("Done!", out.trim());
        byte[] sk = Files.readAllBytes(new File("sk").toPath());
        assertEquals(16, sk.length);
        assertEquals("a();", new String(decryptAes(sk, read("assets/js/a.js"))));
        assertEquals("mp3", new String(decryptAes(sk, read("assets/js/sub/b.mp3"))));
        assertEquals("kfm", new String(decryptAes(sk, read("assets/js/c.kfm"))));
        assertEquals("kam", new String(decryptAes(sk, read("assets/js/sub/d.kam"))));
        assertEquals("txt", new String(read("assets/js/e.txt")));
        byte[] esk = read("assets/" + KonyEncryptUtil.getIntHash("appesk"));
        assertArrayEquals(sk, KonyEncryptUtil.decryptWithPubKey(esk, KonyEncryptUtil.getPublicKey(pem(pair.getPublic()))));
        assertArrayEquals(pub, read("assets/" + KonyEncryptUtil.getIntHash("appecpub")));
    }

    @Test
    public void filehashEncryptsTheHashNamedFileWithTheWorkingFolderSk() throws Exception
    {
        byte[] sk = "fedcba9876543210".getBytes();
        Files.write(new File("sk").toPath(), sk);
        String name = "assets/" + KonyEncryptUtil.getIntHash("appechash");
        write(name, "hashes".getBytes());

        run("keys", new File(tmp.getRoot(), "assets").getPath(), "app", "filehash");

        assertEquals("hashes", new String(decryptAes(sk, read(name))));
    }

    @Test
    public void missingArgumentsAreReported()
    {
        assertEquals("Enter all mandatory arguments", run("keys", "assets").trim());
    }

    @Test(expected = RuntimeException.class)
    public void textWithoutAKeyIsRefused()
    {
        KonyEncryptUtil.getPrivateKey("not a key");
    }
}
