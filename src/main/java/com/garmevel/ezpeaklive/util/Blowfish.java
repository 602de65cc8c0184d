package com.garmevel.ezpeaklive.util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Standard Blowfish on single 64-bit blocks, done by the platform's "Blowfish/ECB/NoPadding"
 * cipher. A block is given as two 32-bit halves: L is its first four bytes read big-endian, R the
 * last four. The result of the latest encrypt or decrypt is left in ctx.resultL / ctx.resultR.
 */
public class Blowfish {
    /** Holds the halves of the block the latest encrypt or decrypt produced. */
    public static class Context {
        public int resultL;
        public int resultR;
    }

    public final Context ctx = new Context();

    private Cipher _encryptor;
    private Cipher _decryptor;

    public Blowfish() {}

    /** Sets the key (4 to 56 bytes); must be called before encrypt or decrypt. */
    public void init(byte[] key) {
        try {
            SecretKeySpec spec = new SecretKeySpec(key, "Blowfish");
            _encryptor = Cipher.getInstance("Blowfish/ECB/NoPadding");
            _encryptor.init(Cipher.ENCRYPT_MODE, spec);
            _decryptor = Cipher.getInstance("Blowfish/ECB/NoPadding");
            _decryptor.init(Cipher.DECRYPT_MODE, spec);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Blowfish key rejected", e);
        }
    }

    public void encrypt(int L, int R) {
        run(_encryptor, L, R);
    }

    public void decrypt(int L, int R) {
        run(_decryptor, L, R);
    }

    private void run(Cipher cipher, int L, int R) {
        if (cipher == null) {
            throw new IllegalStateException("Blowfish.init was not called");
        }
        byte[] block = ByteBuffer.allocate(8).putInt(L).putInt(R).array();
        try {
            ByteBuffer out = ByteBuffer.wrap(cipher.doFinal(block));
            ctx.resultL = out.getInt();
            ctx.resultR = out.getInt();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Blowfish block failed", e);
        }
    }
}
