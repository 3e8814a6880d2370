package se.elnolia.security.login.creds;

import java.io.InputStream;

/**
 * Used to generate <code>Credentials</code> from different formats using a
 * specified provider. <code>Credentials</code> contain system properties
 * (properties), a private key (privateKey) and trusted certificates
 * (certificates). The private key can be retrieved by calling Credential.getPrivateKey()
 * the certificate chain for the private key can be retreived by calling 
 * Credential.getCertificateChain(). The system properties stored in the Credentials will
 * be returned as a java Property object by calling Credential.getProperties().
 * Trusted root certificates can be optionally provided with the Credentials by calling
 * Credential.getTrustedCertificates().
 * 
 */

public class CredentialsFactory {

    private final CredentialsFactorySpi credFacSpi;

    private final String type;

    /**
     * Creates a factory backed by the given implementation for the given
     * credentials type.
     */
    private CredentialsFactory(CredentialsFactorySpi credFacSpi, String type) {
	this.type = type;
	this.credFacSpi = credFacSpi;
    }

    /**
     * Returns a CredentialsFactory object that converts credentials of the
     * specified type. See <code>Credentials</code> for more information
     * concerning credentials format.
     * 
     * @param type
     *            the name of the requested credentials format: "SAM", "SSU"
     *            or "SLS".
     * 
     * @return the new CredentialsFactory object.
     */
    public final static CredentialsFactory getInstance(String type)
	    throws CredentialsException {

	if (type.equals("SAM")) {
	    return new CredentialsFactory(new EncryptedXMLCredentialsFactory(),
		    type);
	} else if (type.equals("SSU") || type.equals("SLS")) {
	    return new CredentialsFactory(new XMLCredentialsFactory(), type);
	} else {
	    throw new CredentialsException("No such Credentials type: " + type);
	}
    }

    /**
     * Generates <code>Credentials</code> from the input stream provided. The
     * way the data should be parsed depends on which
     * <code>CredentialsFactory</code> created this object.
     * 
     * @param inStream -
     *            the input stream containing the Credentials
     * 
     * @return the credentials.
     */
    public final Credentials generateCredentials(InputStream inStream)
	    throws CredentialsException {
	Credentials credentials = credFacSpi.engineGenerateCredentials(inStream);
	CredentialsValidator.checkValidity(credentials);
	return credentials;
    }

    /**
     * Generates <code>Credentials</code> from the input stream provided.
     * 
     * For SAM credentials the password is used to decrypt the whole
     * credentials data. For the other types it is used to decrypt the
     * private key.
     * 
     * @param inStream
     *            The input stream containing the Credentials
     * @param password
     *            The password to decrypt credentials
     * @return The decrypted credentials
     */
    public final Credentials generateCredentials(InputStream inStream,
	    char[] password) throws CredentialsException {

	Credentials credentials = credFacSpi.engineGenerateCredentials(inStream,
		password);
	CredentialsValidator.checkValidity(credentials);
	return credentials;
    }
}
