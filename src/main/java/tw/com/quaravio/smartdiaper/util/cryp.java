/*
 * Decrypts a Base64-encoded firmware file into a plain output file. decryptZip reads and decodes
 * the input, splits it into an IV and cipher text, and builds the key from the hex string that
 * productinfohelp.firmwarePassword() returns. The algorithm and transformation names are passed
 * through extractText before the Cipher uses them. The result is the number of decrypted bytes
 * written, or 0 when reading, decoding, decrypting or writing fails.
 */
package tw.com.quaravio.smartdiaper.util;

import android.util.Base64;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class cryp {
    // Rotates ASCII letters by 13 places; other characters are kept.
    public static String extractText(String message) {
        StringBuilder translatedMessage = new StringBuilder();
        for (int i = 0; i < message.length(); i++) {
            char step2letter = message.charAt(i);
            // Example: "Ab1" becomes "No1". Applying the method twice gives back the original
            // text.
            if ((step2letter >= 'a' && step2letter <= 'm') || (step2letter >= 'A' && step2letter <= 'M')) {
                step2letter += 13;
            }
            else if ((step2letter >= 'n' && step2letter <= 'z') || (step2letter >= 'N' && step2letter <= 'Z')) {
                step2letter -= 13;
            }
            translatedMessage.append(step2letter);
        }
        return translatedMessage.toString();
    }

    /**
     * in and out are file paths. out is opened, and overwritten, only after decryption succeeds.
     */
    public static int decryptZip(String in, String out) {

        FileInputStream fileInputStream = null;
        byte[] saltiv = null;
        byte[] sc = null;

        try {
            fileInputStream = new FileInputStream(
                    new File(in));
            try {
                // Prints the largest AES key length the runtime allows, for diagnostics only. A
                // missing algorithm is printed and ignored.
                System.out.println(Cipher.getMaxAllowedKeyLength("AES"));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Base64 file content: bytes 12..27 are the IV, the rest is the cipher text.
            byte[] fi = Base64.decode(ByteStreams.toByteArray(fileInputStream), Base64.DEFAULT);
            // The first 12 decoded bytes are skipped. A 60-byte decoded file gives 16 IV bytes and
            // 32 cipher bytes.
            saltiv = Arrays.copyOfRange(fi, 12, 28);
            sc = Arrays.copyOfRange(fi, 28, fi.length);
            // When the input is exactly 28 bytes, sc is empty, and indexing its last byte throws
            // the IndexOutOfBoundsException caught below.
            Log.e("tag", "decryptZip: last char" + sc[sc.length - 1]);
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
            // unreadable, not Base64, or 28 bytes or fewer: nothing to decrypt
            e.printStackTrace();
            // Clearing sc makes the check below skip decryption, even if the IV was already
            // copied.
            sc = null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saltiv != null && sc != null) {

            // The firmware password is a hex string; turn it into key bytes.
            List<Byte> pwList = new ArrayList<>();
            String pwStr = new productinfohelp().firmwarePassword();
            // Reads two hex digits at a time, so "0a1b" gives 0x0A and 0x1B. byteValue keeps the
            // low 8 bits, so "ff" becomes -1. The string must have even length, or substring
            // throws on the last digit.
            for (int i = 0; i < pwStr.length(); i += 2) {
                Integer decode = Integer.decode("0x" + pwStr.substring(i, i + 2));
                pwList.add(decode.byteValue());
            }
            byte[] nor = Bytes.toArray(pwList);


            IvParameterSpec iv = new IvParameterSpec(saltiv);
            // The key length follows from the password: 32 hex digits give a 16-byte key.
            SecretKeySpec skeySpec = new SecretKeySpec(nor, extractText("NRF"));

            byte[] decrypted = null;


            final Cipher decryptCipher;
            try {
                // Any GeneralSecurityException, such as a key of unsupported size, leaves
                // decrypted null, so 0 is returned.
                decryptCipher = Cipher.getInstance(extractText("NRF/POP/AbCnqqvat"));
                decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                decrypted = decryptCipher.doFinal(sc);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }

            if (decrypted != null) {
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(
                            new File(out));
                    outputStream.write(decrypted);
                } catch (IOException e) {
                    e.printStackTrace();
                    decrypted = new byte[0];   // not written: the length returned below is 0
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                            // The length is returned only after the stream closes. If close
                            // throws, control falls through to the final return.
                            Log.d("", "returning length: " + decrypted.length);
                            return decrypted.length;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                return 0;
            }
        } else {
            Log.e("", "Zip:  Find data in firmware file failed!");
            return 0;
        }

        // Reached when the output file could not be opened or its close failed.
        return 0;
    }
}
