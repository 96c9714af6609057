// Stand-in for the platform's encrypter factory.
package kd.bos.encrypt;

public final class EncrypterFactory {

    private static final Encrypter ENCRYPTER = new Encrypter();

    private EncrypterFactory() {
    }

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
