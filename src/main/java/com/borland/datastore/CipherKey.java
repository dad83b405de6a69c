package com.borland.datastore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key that encrypts the blocks of an encrypted database and its log. Each block is encrypted
 * as a stream under a counter that starts from the block's number, so any length can be handled
 * in place.
 */
class CipherKey {
  private final SecretKeySpec key;

  CipherKey(char[] password) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(new String(password).getBytes(StandardCharsets.UTF_8));
      key = new SecretKeySpec(digest, 0, 16, "AES");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Encrypts length bytes of src into dst; iv is a 16 byte scratch buffer for the block's counter.
   */
  final void encrypt(int block, byte[] iv, int ivOffset, byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
    crypt(Cipher.ENCRYPT_MODE, block, iv, ivOffset, src, srcOffset, dst, dstOffset, length);
  }

  final void decrypt(int block, byte[] iv, int ivOffset, byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
    crypt(Cipher.DECRYPT_MODE, block, iv, ivOffset, src, srcOffset, dst, dstOffset, length);
  }

  private void crypt(int mode, int block, byte[] iv, int ivOffset, byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
    for (int i = 0; i < 16; i++) {
      iv[ivOffset + i] = 0;
    }
    Packer.packInt(iv, ivOffset, block);
    try {
      Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
      cipher.init(mode, key, new IvParameterSpec(iv, ivOffset, 16));
      cipher.doFinal(src, srcOffset, length, dst, dstOffset);
    } catch (GeneralSecurityException e) {
      DataStoreException.raiseDbError(e.getMessage());
    }
  }
}
