package com.wellato.frameworks.security;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.openssl.PEMWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KonyEncryptJSTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String pem(Object key) throws Exception {
		StringWriter out = new StringWriter();
		PEMWriter writer = new PEMWriter(out);
		writer.writeObject(key);
		writer.close();
		return out.toString();
	}

	static String run(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			KonyEncryptJS.main(args);
		} finally {
			System.setOut(stdout);
		}
		return buf.toString();
	}

	static byte[] decryptAes(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("0000000000000000".getBytes()));
		return cipher.doFinal(data);
	}

	File write(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	byte[] read(String name) throws Exception {
		return Files.readAllBytes(new File(tmp.getRoot(), name).toPath());
	}

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/** Writes a 16-byte key to sk, as mode 1 does. */
	File sk() throws Exception {
		File sk = new File(tmp.getRoot(), "sk");
		Files.write(sk.toPath(), "0123456789abcdef".getBytes());
		return sk;
	}

	@Test
	public void mode1WritesSkAndEskThatThePublicKeyTurnsBack() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		String privatePem = pem(pair.getPrivate());
		assertTrue(privatePem.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
		write("private_key.pem", privatePem);
		tmp.newFolder("out");

		run("1", path("private_key.pem"), "x", path("out") + File.separator);

		byte[] sk = read("out/sk");
		assertEquals(16, sk.length);
		assertArrayEquals(sk, KonyEncryptUtil.decrypt(read("out/esk"), KonyEncryptUtil.getPublicKey(pem(pair.getPublic()))));
	}

	@Test
	public void mode2OnAFolderWritesHexCiphertextOfJsAndZipFiles() throws Exception {
		File sk = sk();
		write("plain/a.js", "var a = 1;");
		write("plain/b.zip", "zip");
		write("plain/c.txt", "text");
		tmp.newFolder("enc");

		run("2", sk.getPath(), path("plain"), path("enc") + File.separator);

		HexFormat hex = HexFormat.of();
		assertEquals("var a = 1;", new String(decryptAes(read("sk"), hex.parseHex(new String(read("enc/a.js"))))));
		assertEquals("zip", new String(decryptAes(read("sk"), hex.parseHex(new String(read("enc/b.zip"))))));
		assertFalse(new File(tmp.getRoot(), "enc/c.txt").exists());
		assertEquals("text", new String(read("plain/c.txt")));

		tmp.newFolder("enc2");
		run("2", sk.getPath(), path("plain"), path("enc2"));
		assertArrayEquals(read("enc/a.js"), read("enc2/a.js"));

		String out = run("2", sk.getPath(), path("plain"), path("missing") + File.separator);
		assertTrue(out.contains("error expexting a Directory but found file"));
	}

	@Test
	public void mode2OnOneFileWritesToAFileOrIntoAFolder() throws Exception {
		File sk = sk();
		write("a.js", "alert(1);");
		tmp.newFolder("enc");

		run("2", sk.getPath(), path("a.js"), path("a.enc"));
		run("2", sk.getPath(), path("a.js"), path("enc"));

		assertEquals("alert(1);", new String(decryptAes(read("sk"), read("a.enc"))));
		assertArrayEquals(read("a.enc"), read("enc/a.js"));
	}

	@Test
	public void mode3DecryptsToTheOriginalBytes() throws Exception {
		File sk = sk();
		byte[] original = { 0, 1, 2, (byte) 0xff, 'j', 's' };
		Files.write(new File(tmp.getRoot(), "a.js").toPath(), original);

		run("2", sk.getPath(), path("a.js"), path("a.enc"));
		run("3", sk.getPath(), path("a.enc"), path("a.dec"));

		assertArrayEquals(original, read("a.dec"));

		// without OUT the output goes to IN
		run("3", sk.getPath(), path("a.enc"));
		assertArrayEquals(original, read("a.enc"));
	}

	@Test
	public void missingArgumentsAndUnknownModePrintTheHelp() {
		String out = run("1", "key");
		assertTrue(out.startsWith("Enter all mandatory arguments"));
		assertTrue(out.contains("arg[0] mode 1"));

		out = run("7", "key", "in", "out");
		assertTrue(out.startsWith("error : mode can only be 1 or 2"));
		assertTrue(out.contains("arg[0] mode 1"));
	}

	@Test(expected = RuntimeException.class)
	public void textWithoutAKeyIsRefused() {
		KonyEncryptUtil.getPrivateKey("not a key");
	}
}
