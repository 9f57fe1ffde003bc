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

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KonyEncryptJSTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String pem(Object key) throws Exception {
		StringWriter out = new StringWriter();
		JcaPEMWriter writer = new JcaPEMWriter(out);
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
	String sk() throws Exception {
		return write("sk", "0123456789abcdef").getPath();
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
		assertEquals(pair.getPublic(), KonyEncryptUtil.getPublicKey(privatePem));

		// a PKCS#8 key, and OUT without a trailing separator
		write("pkcs8.pem", pem(new JcaPKCS8Generator(pair.getPrivate(), null)));
		tmp.newFolder("out8");
		run("1", path("pkcs8.pem"), "x", path("out8"));
		assertArrayEquals(read("out8/sk"), KonyEncryptUtil.decrypt(read("out8/esk"), pair.getPublic()));
	}

	@Test
	public void mode2OnAFolderReplacesEachJsZipWithItsEncryptedJs() throws Exception {
		String sk = sk();
		write("apps/a.js.zip", "var a;");
		write("apps/sub/b.js.zip", "var b;");
		write("apps/c.zip", "zip");
		tmp.newFolder("enc");

		run("2", sk, path("apps"), path("enc"));

		assertEquals("var a;", new String(decryptAes(read("sk"), read("apps/a.js"))));
		assertEquals("var b;", new String(decryptAes(read("sk"), read("apps/sub/b.js"))));
		assertFalse(new File(tmp.getRoot(), "apps/a.js.zip").exists());
		assertFalse(new File(tmp.getRoot(), "apps/sub/b.js.zip").exists());
		assertArrayEquals(read("apps/a.js"), read("enc/a.js"));
		assertArrayEquals(read("apps/sub/b.js"), read("enc/b.js"));
		assertEquals("zip", new String(decryptAes(read("sk"), read("apps/c.zip"))));
	}

	@Test
	public void mode2OnOneFileWritesToAFileOrIntoAFolder() throws Exception {
		String sk = sk();
		write("a.js", "alert(1);");
		tmp.newFolder("enc");

		run("2", sk, path("a.js"), path("a.enc"));
		run("2", sk, path("a.js"), path("enc"));

		assertEquals("alert(1);", new String(decryptAes(read("sk"), read("a.enc"))));
		assertArrayEquals(read("a.enc"), read("enc/a.js"));
	}

	@Test
	public void mode3DecryptsToTheOriginalBytes() throws Exception {
		String sk = sk();
		byte[] original = { 0, 1, 2, (byte) 0xff, 'j', 's' };
		Files.write(new File(tmp.getRoot(), "a.js").toPath(), original);

		run("2", sk, path("a.js"), path("a.enc"));
		run("3", sk, path("a.enc"), path("a.dec"));

		assertArrayEquals(original, read("a.dec"));

		// without OUT the output goes to IN
		run("3", sk, path("a.enc"));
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
		KonyEncryptUtil.getPublicKey("not a key");
	}
}
