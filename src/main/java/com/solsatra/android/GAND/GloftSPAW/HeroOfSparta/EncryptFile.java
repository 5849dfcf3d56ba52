/*
 * Stores a byte array in a file as AES ciphertext and reads it back, with the key derived from the
 * filename string itself. The constructor builds one key and two ciphers, one to encrypt and one
 * to decrypt, and every later call reuses them. Each write or read call opens the file afresh,
 * runs one transfer through a cipher stream and closes it, so no stream stays open between calls.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class EncryptFile {
	String mFilename;
	File mFile;
	CipherInputStream mIn;
	CipherOutputStream mOut;
	
	private final String ALGORITHM = "AES";
	SecretKeySpec mKey;
	Cipher mOutCipher, mInCipher;
	
	/**
	 * If key or cipher setup throws, the exception is only printed and the cipher fields stay
	 * null.
	 */
	public EncryptFile(String filename){
		mFilename = filename;
		try{
			// The same filename always gives the same key, so a file decrypts only with an
			// EncryptFile built with the name used to write it.
			mKey = new SecretKeySpec(getRawKey(filename.getBytes()), ALGORITHM);

			mOutCipher = Cipher.getInstance(ALGORITHM);
			mOutCipher.init(Cipher.ENCRYPT_MODE, mKey);

			mInCipher = Cipher.getInstance(ALGORITHM);
			mInCipher.init(Cipher.DECRYPT_MODE, mKey);
		}
		catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	private byte[] getRawKey(byte[] seed) throws Exception {
		// A 128-bit key from the seed alone: a seeded SHA1PRNG gives a new key on every run where
		// the provider ignores the seed, and the file could not be read back.
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
	}	
	
	public void Open(){
		mFile = new File(mFilename);
	}
	
	public void close(){
	}
	
	public void write(byte[] data) throws FileNotFoundException, IOException{
		if (mFile == null)
			Open();
		
		// A new FileOutputStream truncates the file, so the file holds only the data of the latest
		// write.
		FileOutputStream os = new FileOutputStream(mFile);
		mOut = new CipherOutputStream( os, mOutCipher);
		mOut.write(data);
		mOut.flush();
		mOut.close();
	}
	
	public void write(byte[] data, int off, int len) throws FileNotFoundException, IOException{
		if (mFile == null)
			Open();
		FileOutputStream os = new FileOutputStream(mFile);
		mOut = new CipherOutputStream( os, mOutCipher);
		mOut.write(data, off, len);
		mOut.flush();
		mOut.close();		
	}
	
	public int read(byte[] b, int off, int len) throws FileNotFoundException, IOException{
		if (mFile == null)
			Open();
		FileInputStream is = new FileInputStream(mFile);
		mIn = new CipherInputStream(is, mInCipher);		
		// The stream is freshly opened, so each call starts at the beginning of the file; the
		// result is what this single read returned, or -1 at end of stream.
		int res = mIn.read(b, off, len);
		mIn.close();
		return res;
	}
	
	public int read(byte[] b) throws FileNotFoundException, IOException{
		if (mFile == null)
			Open();
		FileInputStream is = new FileInputStream(mFile);
		mIn = new CipherInputStream(is, mInCipher);		
		int res = mIn.read(b);
		mIn.close();		
		return res;
	}

	
}
