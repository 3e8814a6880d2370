package se.elnolia.security.login.creds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import se.elnolia.security.login.codec.CodecException;
import se.elnolia.security.login.codec.CodecFactory;
import sls.SlsStandIn;

class CredentialsTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final KeyPair rootKeys = SlsStandIn.newKeyPair();
    private final KeyPair userKeys = SlsStandIn.newKeyPair();
    private final X509Certificate root = certificate("CN=root", rootKeys, rootKeys, 0);
    private final X509Certificate user = certificate("CN=carol,O=Elnolia", userKeys, rootKeys, 0);

    /** A certificate valid from a day before now plus the shift, for a day. */
    private static X509Certificate certificate(String subject, KeyPair subjectKeys, KeyPair issuerKeys, long shift) {
        try {
            long from = System.currentTimeMillis() - DAY + shift;
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=root"), BigInteger.valueOf(from), new Date(from), new Date(from + 2 * DAY),
                new X500Name(subject), subjectKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Credentials credentials(PrivateKey key, X509Certificate... chain) {
        Credentials credentials = new Credentials();
        credentials.setPrivateKey(key);
        credentials.setCertificateChain(chain);
        credentials.setTrustedCertificates(new X509Certificate[] { root });
        Properties properties = new Properties();
        properties.setProperty("se.elnolia.security.sls.domain", "elnolia.se");
        credentials.setProperties(properties);
        return credentials;
    }

    @Test
    void encodedWithPasswordReadsBackAsSsuCredentials() throws Exception {
        Credentials original = credentials(userKeys.getPrivate(), user, root);
        original.getProperties().setProperty("se.elnolia.security.sls.motd", "<b>\"Ops\" & Dev</b>");
        char[] password = "pw".toCharArray();
        byte[] encoded = original.getEncoded(password);
        assertTrue(new String(encoded, StandardCharsets.UTF_8).contains("-----BEGIN ENCRYPTED PRIVATE KEY-----"));

        Credentials read = CredentialsFactory.getInstance("SSU").generateCredentials(new ByteArrayInputStream(encoded), password);
        assertEquals(original, read);
        assertEquals(original.getProperties(), read.getProperties());
        assertEquals("carol", System.getProperty("ssu.user.name"));

        assertThrows(CredentialsException.class, () -> CredentialsFactory.getInstance("SSU")
            .generateCredentials(new ByteArrayInputStream(encoded), "wrong".toCharArray()));
    }

    @Test
    void samPbeReadsBackWithItsPasswordOnly() throws Exception {
        Credentials original = credentials(userKeys.getPrivate(), user, root);
        byte[] sam = SlsStandIn.samPbe(new String(original.getEncoded(), StandardCharsets.UTF_8), "pw".toCharArray());

        Credentials read = CredentialsFactory.getInstance("SAM").generateCredentials(new ByteArrayInputStream(sam), "pw".toCharArray());
        assertEquals(original, read);
        assertThrows(CredentialsException.class, () -> CredentialsFactory.getInstance("SAM")
            .generateCredentials(new ByteArrayInputStream(sam), "wrong".toCharArray()));
        assertThrows(CredentialsException.class, () -> CredentialsFactory.getInstance("PEM"));
    }

    @Test
    void validatorRefusesBrokenChainsAndMissingKey() {
        // signed by a key that is not the next certificate's
        X509Certificate forged = certificate("CN=carol", userKeys, SlsStandIn.newKeyPair(), 0);
        CredentialsException e = assertThrows(CredentialsException.class,
            () -> CredentialsValidator.checkValidity(credentials(userKeys.getPrivate(), forged, root)));
        assertFalse(e instanceof CredentialsExpiredException);
        // valid only from tomorrow on
        X509Certificate notYetValid = certificate("CN=carol", userKeys, rootKeys, 2 * DAY);
        assertThrows(CredentialsExpiredException.class,
            () -> CredentialsValidator.checkValidity(credentials(userKeys.getPrivate(), notYetValid, root)));
        // the last certificate is not self-signed
        assertThrows(CredentialsException.class,
            () -> CredentialsValidator.checkValidity(credentials(userKeys.getPrivate(), user)));
        assertThrows(CredentialsException.class,
            () -> CredentialsValidator.checkValidity(credentials(null, user, root)));
    }

    @Test
    void codecRefusesWrongPasswordAndWrongType() throws Exception {
        CodecFactory pkcs8 = CodecFactory.getInstance("PKCS#8");
        String encrypted = new String(pkcs8.encodeAndEncrypt(userKeys.getPrivate(), "pw".toCharArray()), StandardCharsets.UTF_8);
        assertEquals(userKeys.getPrivate(), pkcs8.decodeAndDecrypt("\n" + encrypted + "\n", "pw".toCharArray()));
        assertThrows(CodecException.class, () -> pkcs8.decodeAndDecrypt(encrypted, "wrong".toCharArray()));
        assertThrows(CodecException.class, () -> pkcs8.decode(encrypted));
        assertThrows(CodecException.class, () -> CodecFactory.getInstance("X509").decodeAndDecrypt(encrypted, "pw".toCharArray()));
        assertThrows(CodecException.class, () -> CodecFactory.getInstance("DER"));
    }
}
