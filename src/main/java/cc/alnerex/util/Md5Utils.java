/*
 * Computes the lowercase hex MD5 of a string's UTF-8 bytes or of a file's contents. Each thread
 * gets its own MessageDigest from a ThreadLocal, because a digest holds state between update and
 * digest. digest() resets that state, so the same instance is reused for the next call on that
 * thread.
 */
package cc.alnerex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * initialValue runs on a thread's first get and builds the digest; on a platform without MD5,
     * that get throws.
     */
    private static ThreadLocal<MessageDigest> digestHolder = new ThreadLocal() {

        protected MessageDigest createDigest() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                throw new RuntimeException("device not support MD5");
            }
        }

        @Override
        protected Object initialValue() {
            return createDigest();
        }

    };

    public static String md5Hex(String data) {
        try {
            MessageDigest digest = digestHolder.get();
            byte[] bt = digest.digest(data.getBytes("UTF-8"));
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < bt.length; ++i) {
                int thisByte = 0xff & bt[i];
                // Pads bytes below 0x10 so every byte gives two characters and the result is
                // always 32 long; 0x0a becomes "0a".
                if (thisByte < 0x10) {
                    buffer.append('0');
                }
                buffer.append(Integer.toHexString(thisByte));
            }
            return buffer.toString();
        } catch(UnsupportedEncodingException uex) {
            uex.printStackTrace();
            throw new RuntimeException("Huh, UTF-8 should be supported", uex);
        }
    }

    public static String fileMd5(String path) throws IOException {
        byte[] digest = digestFile(path);
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so 0x0a
            // becomes "10a" and then "0a".
            builder.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        }

        return builder.toString();
    }

    private static byte[] digestFile(String path) throws IOException {
        InputStream stream = new FileInputStream(path);
        byte[] bytes = new byte[1024];

        MessageDigest digest = digestHolder.get();
        try {
            int count;
            do {
                count = stream.read(bytes);
                // Only positive counts are fed to the digest; -1 marks end of file and ends the
                // loop.
                if (count > 0) {
                    digest.update(bytes, 0, count);
                }
            } while (count != -1);

            return digest.digest();
        } catch (IOException e) {
            // The reset drops partial data, so this thread's digest starts clean on its next use.
            digest.reset();
            throw e;
        } finally {
            stream.close();
        }
    }
}
