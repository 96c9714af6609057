// Stand-in for the platform's encrypter: the data's reversible Base64 encoding of values.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypter {

    public String decode(String encrypted) {
        return encrypted == null ? null : new String(Base64.getDecoder().decode(encrypted.trim()), StandardCharsets.UTF_8);
    }
}
