/*
 * Stand-in for the Single Logon Server (SLS), which can't be had here: an
 * HTTPS server on this machine that answers the form-encoded POSTs of
 * SLSProxy (action, usr, pwd). It checks the user against a users file and
 * hands out credentials that it signs itself: a new key pair and a
 * certificate CN=<user> signed by its SLS certificate, which its self-signed
 * root signs. Not the real SLS: no LDAP, no account locking, no password
 * expiry.
 */
package sls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The SLS stand-in. Start it with {@link #main(String[])}, or in a test with
 * the constructor and {@link #stop()}.
 */
public class SlsStandIn {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final SecureRandom random = new SecureRandom();

    private final Properties users = new Properties();

    private final Properties systemParameters = new Properties();

    private final KeyPair rootKeys = newKeyPair();

    private final X509Certificate rootCertificate;

    private final KeyPair slsKeys = newKeyPair();

    private final X509Certificate slsCertificate;

    private final HttpsServer server;

    /**
     * Makes the certificates and starts serving.
     * @param port the HTTPS port on this machine, 0 for any free one
     * @param usersFile a properties file, one line a user: name=password
     * @param parametersFile a properties file of the system parameters handed out
     */
    public SlsStandIn(int port, File usersFile, File parametersFile) throws Exception {
        load(users, usersFile);
        load(systemParameters, parametersFile);
        rootCertificate = certificate("CN=SLS Stand-in Root", rootKeys.getPublic(), "CN=SLS Stand-in Root", rootKeys.getPrivate(), true);
        slsCertificate = certificate("CN=SLS Stand-in", slsKeys.getPublic(), "CN=SLS Stand-in Root", rootKeys.getPrivate(), true);
        KeyPair tlsKeys = newKeyPair();
        X509Certificate tlsCertificate = certificate("CN=localhost", tlsKeys.getPublic(), "CN=SLS Stand-in Root", rootKeys.getPrivate(), false);

        char[] keyStorePassword = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", tlsKeys.getPrivate(), keyStorePassword, new Certificate[] { tlsCertificate, rootCertificate });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, keyStorePassword);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @return the port that it serves on
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stops serving.
     */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            String user = form.get("usr");
            String password = form.get("pwd");
            String action = form.get("action");
            if (user == null || password == null || !password.equals(users.getProperty(user))) {
                body = message("authentication failed");
            } else if ("getNetworkModeCredentials2".equals(action)) {
                body = (new String(message("ok"), StandardCharsets.UTF_8) + credentialsXml(user)).getBytes(StandardCharsets.UTF_8);
            } else if ("getStandAloneModeCredentials".equals(action)) {
                body = samPbe(credentialsXml(user), password.toCharArray());
            } else {
                body = message("unknown action " + action);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = message("internal error");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] message(String status) {
        return ("<responsemessage>" + status + "</responsemessage>").getBytes(StandardCharsets.UTF_8);
    }

    /** The credentials XML, in the layout of Credentials.getEncoded(null). */
    private String credentialsXml(String user) throws Exception {
        KeyPair keys = newKeyPair();
        X509Certificate userCertificate = certificate("CN=" + user + ",O=Elnolia", keys.getPublic(), "CN=SLS Stand-in", slsKeys.getPrivate(), false);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<slscredentials>\n");
        xml.append("\n<privatekey>\n").append(pem(new JcaPKCS8Generator(keys.getPrivate(), null))).append("</privatekey>\n");
        xml.append("\n<certificatechain>\n");
        for (X509Certificate certificate : new X509Certificate[] { userCertificate, slsCertificate, rootCertificate }) {
            xml.append("<certificate>\n").append(pem(certificate)).append("</certificate>\n");
        }
        xml.append("</certificatechain>\n\n<trustedcertificates>\n<certificate>\n").append(pem(rootCertificate));
        xml.append("</certificate>\n</trustedcertificates>\n\n<properties>\n");
        for (String name : systemParameters.stringPropertyNames()) {
            xml.append("<property name=\"").append(name).append("\" value=\"").append(systemParameters.getProperty(name)).append("\" />\n");
        }
        return xml.append("</properties>\n</slscredentials>\n").toString();
    }

    /**
     * Encrypts credentials XML to a sam.pbe: a DER EncryptedPrivateKeyInfo whose data is the XML,
     * PBES2 with PBKDF2-HMAC-SHA256 and AES-256-CBC.
     * @param xml the credentials XML
     * @param password the user's password
     * @return the sam.pbe bytes
     */
    public static byte[] samPbe(String xml, char[] password) throws Exception {
        OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
            .setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
            .setIterationCount(10000).setProvider(new BouncyCastleProvider()).build(password);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (OutputStream out = encryptor.getOutputStream(encrypted)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return new EncryptedPrivateKeyInfo(encryptor.getAlgorithmIdentifier(), encrypted.toByteArray()).getEncoded();
    }

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
            new BigInteger(64, random), new Date(now - DAY), new Date(now + 30 * DAY), new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /**
     * @return a new RSA key pair of 2048 bits
     */
    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(Object object) throws IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                         URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void load(Properties properties, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    /**
     * Starts the stand-in.
     * @param args [port (8443)] [users file (stubs/sls/users.properties)]
     * [system parameters file (stubs/sls/systemparameters.properties)]
     */
    public static void main(String[] args) throws Exception {
        SlsStandIn sls = new SlsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
            new File(args.length > 1 ? args[1] : "stubs/sls/users.properties"),
            new File(args.length > 2 ? args[2] : "stubs/sls/systemparameters.properties"));
        System.out.println("SLS stand-in listening on https://localhost:" + sls.getPort() + "/");
    }
}
