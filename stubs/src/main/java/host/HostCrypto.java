// The host stand-in's crypto: AES-GCM with a key kept in a local key file (target/host-crypto.key, made at the
// first start), protected text written as "{" + base64(iv + cipher text) + "}"; HMAC-SHA256 with the same key.
package host;

import com.adobe.granite.crypto.CryptoException;
import com.adobe.granite.crypto.CryptoSupport;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protected strings from this stub open only with the key file it made or read at start, so other
 * instances and other key files cannot read them.
 */
final class HostCrypto implements CryptoSupport {

    private static final int IV = 12;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    HostCrypto(Path keyFile) throws Exception {
        byte[] bytes;
        if (Files.isRegularFile(keyFile)) {
            bytes = Files.readAllBytes(keyFile);
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            bytes = generator.generateKey().getEncoded();
            Files.createDirectories(keyFile.toAbsolutePath().getParent());
            Files.write(keyFile, bytes);
        }
        key = new SecretKeySpec(bytes, "AES");
    }

    @Override
    public String protect(String plainText) throws CryptoException {
        try {
            byte[] iv = new byte[IV];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV + sealed.length);
            System.arraycopy(sealed, 0, out, IV, sealed.length);
            return "{" + Base64.getEncoder().encodeToString(out) + "}";
        } catch (GeneralSecurityException e) {
            throw new CryptoException("cannot protect", e);
        }
    }

    @Override
    public String unprotect(String cipherText) throws CryptoException {
        if (cipherText == null || !cipherText.startsWith("{") || !cipherText.endsWith("}")) {
            throw new CryptoException("not protected text");
        }
        try {
            byte[] in = Base64.getDecoder().decode(cipherText.substring(1, cipherText.length() - 1));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV));
            return new String(cipher.doFinal(in, IV, in.length - IV), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException("cannot unprotect", e);
        }
    }

    @Override
    public byte[] hmac_sha256(byte[] text) throws CryptoException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
            return mac.doFinal(text);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("cannot hash", e);
        }
    }
}
