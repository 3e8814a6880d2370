package se.elnolia.security.login.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encodes and decodes the parts of credentials:
 * <ul>
 * <li>"PKCS#8": a private key as PEM text, plain ("PRIVATE KEY") or encrypted
 * with PKCS#5 password-based encryption ("ENCRYPTED PRIVATE KEY").</li>
 * <li>"X509": a certificate as PEM text ("CERTIFICATE").</li>
 * <li>"PKCS#5": a whole password-based encrypted file, such as sam.pbe: the DER
 * encoding of an EncryptedPrivateKeyInfo (RFC 5208) whose encrypted data is
 * the file's content, most often PBES2 with PBKDF2 and AES.</li>
 * </ul>
 */
public class CodecFactory {

    private static final String PBE_ALGORITHM = "PBEWithHmacSHA256AndAES_256";

    private static final int ITERATION_COUNT = 10000;

    private static final String[] KEY_ALGORITHMS = { "RSA", "EC", "DSA" };

    private final String type;

    private CodecFactory(String type) {
        this.type = type;
    }

    /**
     * Returns a codec of the given type.
     * @param type "PKCS#8", "X509" or "PKCS#5"
     * @return the codec
     * @throws CodecException if there is no codec of the type
     */
    public static CodecFactory getInstance(String type) throws CodecException {
        if (type.equals("PKCS#8") || type.equals("X509") || type.equals("PKCS#5")) {
            return new CodecFactory(type);
        }
        throw new CodecException("No such codec: " + type);
    }

    /**
     * Encodes a private key as PKCS#8 PEM text.
     * @param key the private key
     * @return the PEM text as UTF-8 bytes
     */
    public byte[] encode(Key key) throws CodecException {
        checkType("PKCS#8");
        return toPem("PRIVATE KEY", key.getEncoded()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Encodes a private key as encrypted PKCS#8 PEM text.
     * @param key the private key
     * @param password the password to encrypt the key with
     * @return the PEM text as UTF-8 bytes
     */
    public byte[] encodeAndEncrypt(Key key, char[] password) throws CodecException {
        checkType("PKCS#8");
        try {
            return toPem("ENCRYPTED PRIVATE KEY", encrypt(key.getEncoded(), password))
                .getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new CodecException("Failed to encrypt the private key", e);
        } catch (IOException e) {
            throw new CodecException("Failed to encrypt the private key", e);
        }
    }

    /**
     * Encodes a certificate as PEM text.
     * @param certificate the certificate
     * @return the PEM text
     */
    public String encodeAsString(Certificate certificate) throws CodecException {
        checkType("X509");
        try {
            return toPem("CERTIFICATE", certificate.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new CodecException("Failed to encode the certificate", e);
        }
    }

    /**
     * Decodes PEM text: a PrivateKey for "PKCS#8", an X509Certificate for "X509".
     * @param text the PEM text, white space around it allowed
     * @return the decoded object
     */
    public Object decode(String text) throws CodecException {
        if (type.equals("X509")) {
            try {
                return CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.US_ASCII)));
            } catch (GeneralSecurityException e) {
                throw new CodecException("Failed to decode the certificate", e);
            }
        }
        checkType("PKCS#8");
        return toPrivateKey(fromPem("PRIVATE KEY", text));
    }

    /**
     * Decodes and decrypts encrypted PKCS#8 PEM text to a PrivateKey.
     * @param text the PEM text, white space around it allowed
     * @param password the password the key was encrypted with
     * @return the PrivateKey
     * @throws CodecException also when the password is wrong
     */
    public Object decodeAndDecrypt(String text, char[] password) throws CodecException {
        checkType("PKCS#8");
        return toPrivateKey(decrypt(fromPem("ENCRYPTED PRIVATE KEY", text), password));
    }

    /**
     * Decrypts a whole password-based encrypted file.
     * @param data the file's bytes
     * @param password the password the file was encrypted with
     * @return the decrypted bytes
     * @throws CodecException also when the password is wrong
     */
    public Object decodeAndDecrypt(byte[] data, char[] password) throws CodecException {
        checkType("PKCS#5");
        return decrypt(data, password);
    }

    private void checkType(String expected) throws CodecException {
        if (!type.equals(expected)) {
            throw new CodecException("Not supported by the " + type + " codec");
        }
    }

    private static String toPem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n"
            + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
            + "\n-----END " + label + "-----";
    }

    private static byte[] fromPem(String label, String text) throws CodecException {
        String begin = "-----BEGIN " + label + "-----";
        String end = "-----END " + label + "-----";
        int start = text.indexOf(begin);
        int stop = text.indexOf(end);
        if (start < 0 || stop < start) {
            throw new CodecException("No " + label + " found");
        }
        try {
            return Base64.getMimeDecoder().decode(text.substring(start + begin.length(), stop));
        } catch (IllegalArgumentException e) {
            throw new CodecException("Malformed " + label, e);
        }
    }

    private static PrivateKey toPrivateKey(byte[] der) throws CodecException {
        for (int i = 0; i < KEY_ALGORITHMS.length; i++) {
            try {
                return KeyFactory.getInstance(KEY_ALGORITHMS[i]).generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (GeneralSecurityException e) {
                // not a key of this algorithm; try the next one
            }
        }
        throw new CodecException("Not a PKCS#8 private key");
    }

    private static byte[] encrypt(byte[] data, char[] password) throws GeneralSecurityException, IOException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(PBE_ALGORITHM)
            .generateSecret(new PBEKeySpec(password)), new PBEParameterSpec(salt, ITERATION_COUNT));
        byte[] encrypted = cipher.doFinal(data);
        // EncryptedPrivateKeyInfo names the scheme by its object identifier, PBES2
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBES2");
        parameters.init(cipher.getParameters().getEncoded());
        return new EncryptedPrivateKeyInfo(parameters, encrypted).getEncoded();
    }

    private static byte[] decrypt(byte[] der, char[] password) throws CodecException {
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            AlgorithmParameters parameters = info.getAlgParameters();
            // a PBES2 scheme is named by its parameters, such as PBEWithHmacSHA256AndAES_256
            String algorithm = info.getAlgName().equals("PBES2") ? parameters.toString() : info.getAlgName();
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm)
                .generateSecret(new PBEKeySpec(password)), parameters);
            return cipher.doFinal(info.getEncryptedData());
        } catch (GeneralSecurityException e) {
            throw new CodecException("Failed to decrypt; wrong password or corrupt data", e);
        } catch (IOException e) {
            throw new CodecException("Not password-based encrypted data", e);
        }
    }
}
