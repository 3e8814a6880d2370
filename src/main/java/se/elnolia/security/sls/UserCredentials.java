/*
 * Holds SSO credentials in serializable form: the private key is kept as its encoded bytes plus
 * its algorithm name, and the user, SLS and root certificates as the encoded bytes passed in. Each
 * getter decodes these bytes again, so every call builds new key or certificate objects and may
 * throw a parsing exception.
 */
package se.elnolia.security.sls;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * This class holds user credentials given by SLS as a result of a SSO.
 */
public class UserCredentials implements Serializable {
  
  /**
   * getPrivateKey decodes these bytes as PKCS#8, so the round trip works only when the key's
   * getEncoded output is in that format.
   */
  byte[] privateKey;
  byte[] userCertificate;
  byte[] slsCertificate;
  byte[] rootCertificate;
  /**
   * Algorithm name of the key, such as "RSA", used to pick the KeyFactory that rebuilds it.
   */
  String keyAlgorithm;
  
  /**
   * Constructor for this class holding the given credentails.
   */
  public UserCredentials(PrivateKey privateKey, byte[] certificate,
      byte[] slsCertificate, byte[] rootCertificate) {
    // Store the private key as encoded bytes
    keyAlgorithm = privateKey.getAlgorithm(); 
    this.privateKey = privateKey.getEncoded();
    // Store certificates as bytes
    userCertificate = certificate;
    // The arrays are stored by reference, not copied, so later changes by the caller show up in
    // the getters.
    this.slsCertificate = slsCertificate;
    this.rootCertificate = rootCertificate;
  }
  
  /**
   * Returns the user certificate.
   */
  public X509Certificate getCertificate() throws CertificateException
  {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    InputStream inStream = new ByteArrayInputStream(userCertificate);
    // The cast holds because the factory was created for X.509.
    X509Certificate ret = (X509Certificate)cf.generateCertificate(inStream);
    
    return ret;
  }

  /**
   * Returns the SLS certificate.
   */
  public X509Certificate getSLSCertificate() throws CertificateException {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    InputStream inStream = new ByteArrayInputStream(slsCertificate);
    X509Certificate ret = (X509Certificate)cf.generateCertificate(inStream);
    
    return ret;
  }
  
  /**
   * Returns the Root certificate.
   */
  public X509Certificate getRootCertificate() throws CertificateException {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    InputStream inStream = new ByteArrayInputStream(rootCertificate);
    X509Certificate ret = (X509Certificate)cf.generateCertificate(inStream);
    
    return ret;
  }

  /**
   * Returns the private key.
   */
  public PrivateKey getPrivateKey() throws NoSuchAlgorithmException,
      InvalidKeySpecException {
    // Throws NoSuchAlgorithmException if no installed provider supports keyAlgorithm.
    KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
    return keyFactory.generatePrivate(keySpec);
  }

  /**
   * Returns a certificate chain containing all certificates.
   */
  public X509Certificate[] getCertificateChain() throws CertificateException
  {
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // Order runs from the user certificate through the SLS certificate to the root; all three must
    // parse or the whole call throws.
    X509Certificate[] chain  = new X509Certificate[3];
    chain[0] = (X509Certificate)cf.generateCertificate(
        new ByteArrayInputStream(userCertificate));
    chain[1] = (X509Certificate)cf.generateCertificate(
        new ByteArrayInputStream(slsCertificate));
    chain[2] = (X509Certificate)cf.generateCertificate(
        new ByteArrayInputStream(rootCertificate));

    return chain;
  }
}
