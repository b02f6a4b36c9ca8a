package data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the encryption key of an HLS playlist, as its #EXT-X-KEY tags give it, and decrypts its
 * AES-128 segments.
 */
public class HlsDecryptor {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private String baseUrl;
    private String password;
    private String method;
    private String keyUrl;
    private String iv;
    private byte[] key;
    // The media sequence number of the next segment, counted from 0.
    private int sequence;

    public HlsDecryptor(String baseUrl, String password) {
        this.baseUrl = baseUrl;
        this.password = password;
    }

    /**
     * Reads METHOD, URI and IV of an #EXT-X-KEY line. A relative URI is resolved against baseUrl.
     */
    public void parseKey(String line) {
        iv = null;
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2).replace("\"", "");
            switch (matcher.group(1)) {
                case "METHOD":
                    method = value;
                    break;
                case "URI":
                    keyUrl = value.startsWith("http") ? value : baseUrl + value;
                    key = null;
                    break;
                case "IV":
                    iv = value;
                    break;
            }
        }
    }

    /**
     * Takes the segments in playlist order. With METHOD=AES-128 the stream is decrypted by the
     * key that URI names, and by IV or else the segment's sequence number; otherwise it is
     * returned as it is.
     */
    public InputStream decrypt(InputStream input) throws IOException {
        int segment = sequence++;
        if (!"AES-128".equals(method)) {
            return input;
        }
        if (key == null) {
            byte[] keyBytes = new byte[16];
            try (DataInputStream keyInput = new DataInputStream(new URL(keyUrl).openStream())) {
                keyInput.readFully(keyBytes);
            }
            key = keyBytes;
        }
        byte[] ivBytes = new byte[16];
        if (iv != null) {
            byte[] value = new BigInteger(iv.substring(2), 16).toByteArray();
            int length = Math.min(value.length, 16);
            System.arraycopy(value, value.length - length, ivBytes, 16 - length, length);
        } else {
            ByteBuffer.wrap(ivBytes).putLong(8, segment);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivBytes));
            return new CipherInputStream(input, cipher);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
