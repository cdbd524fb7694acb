/*
 * Replacement for the QM adapter library's encryption of the passwords saved in the config
 * file: AES under a key this class holds, the result marked so that AesEncryptUtil recognises
 * it.
 */
package com.ibm.rqm.adapter.library.connection;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts saved passwords.
 */
public class AdapterEncryption {

	private static final AdapterEncryption theInstance = new AdapterEncryption();

	private static final SecretKeySpec KEY = new SecretKeySpec("TestConductorKey".getBytes(StandardCharsets.US_ASCII), "AES");

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final SecureRandom itsRandom = new SecureRandom();

	/** Returns the encryption. */
	public static AdapterEncryption getInstance() {
		return theInstance;
	}

	/** Encrypts a text; the result starts with the marker. */
	public String encrypt(String text) {
		try {
			byte[] iv = new byte[16];
			itsRandom.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
			return AesEncryptUtil.MARKER + java.util.Base64.getEncoder().encodeToString(all);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES is not available", e);
		}
	}

	/**
	 * Decrypts a text that encrypt gave.
	 * 
	 * @throws IllegalArgumentException when the text was not encrypted under this key
	 */
	public String decrypt(String text) {
		try {
			byte[] all = java.util.Base64.getDecoder().decode(text.substring(AesEncryptUtil.MARKER.length()));
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IllegalArgumentException("The text cannot be decrypted: " + e.getMessage(), e);
		}
	}
}
