package data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the encryption key of an HLS playlist, as its #EXT-X-KEY tags give it.
 */
public class HlsDecryptor {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private String baseUrl;
    private String password;
    private String method;
    private String keyUrl;
    private String iv;

    public HlsDecryptor(String baseUrl, String password) {
        this.baseUrl = baseUrl;
        this.password = password;
    }

    /**
     * Reads METHOD, URI and IV of an #EXT-X-KEY line. A relative URI is resolved against baseUrl.
     */
    public void parseKey(String line) {
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2).replace("\"", "");
            switch (matcher.group(1)) {
                case "METHOD":
                    method = value;
                    break;
                case "URI":
                    keyUrl = value.startsWith("http") ? value : baseUrl + value;
                    break;
                case "IV":
                    iv = value;
                    break;
            }
        }
    }
}
