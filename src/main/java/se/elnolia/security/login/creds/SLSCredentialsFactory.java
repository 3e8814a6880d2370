/*
 * Reads credentials from a Java object stream that holds three serialized objects in a fixed
 * order: a Properties object, a Vector of encoded X.509 certificates and a UserCredentials object.
 * Each object is type-checked and its contents are copied into a new Credentials. Stream and
 * class-loading failures are rethrown as CredentialsParsingException. Asking for
 * password-protected SLS data always fails.
 */
package se.elnolia.security.login.creds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Properties;
import java.util.Vector;

import se.elnolia.security.login.Log;
import se.elnolia.security.sls.UserCredentials;

/**
 * The SLSCredentialsFactory can handle credentials on the SLS file format,
 * which consists of serialized Java objects. Encrypted SLS credentials are
 * not supported.
 *
 */
class SLSCredentialsFactory extends CredentialsFactorySpi {

	private static Log logger = Log.getInstance();

	public Credentials engineGenerateCredentials(InputStream inStream) throws CredentialsException {

		Credentials creds = new Credentials();

		try {
			// Closing oin at the end also closes the caller's inStream, but that close is reached
			// only when all three reads succeed.
			ObjectInputStream oin = new ObjectInputStream(inStream);
			// Read body
			setSystemParameter(creds, oin.readObject());
			setTrustedCertificates(creds, oin.readObject());
			setUserCredentials(creds, oin.readObject());
			oin.close();

			return creds;

		} catch(IOException e) {

			throw new CredentialsParsingException("Could not parse data", e);
		} catch(ClassNotFoundException e) {

			throw new CredentialsParsingException("Unkown data type", e);
		}
	}

	public Credentials engineGenerateCredentials(InputStream inStream, char[] password) throws CredentialsException {
		throw new CredentialsParsingException("Encrypted SLS credentials not supported");
	}

	/* The system properties in SLS file are given as serialized java.util.Properties object */
	private void setSystemParameter(Credentials creds, Object sp) throws CredentialsException {

		if(!(sp instanceof Properties)) {
			throw new CredentialsParsingException("Unkown System Property format :" + sp.getClass().getName());
		}

		creds.setProperties((Properties)sp);
	}

	private void setTrustedCertificates(Credentials creds, Object tc) throws CredentialsException {

		if(!(tc instanceof Vector)) {
			throw new CredentialsParsingException("Unkown Trusted Certificates format : " + tc.getClass().getName());
		}

		Vector certList = (Vector)tc;

		// The array is sized from the Vector, so an empty Vector gives a zero-length array, not
		// null.
		Certificate[] certificates = new Certificate[ certList.size() ];
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");

			for(int i = 0 ; i < certificates.length; i++) {

				Object cert = certList.elementAt(i);

				// Each element must be a raw byte array holding one encoded certificate. Any other
				// type stops parsing.
				if(!(cert instanceof byte [])) {
					throw new CredentialsException("Unkown certificate format" + cert.getClass().getName());
				}

				ByteArrayInputStream bais = new ByteArrayInputStream((byte [])cert);
				// A CertificateException from any single element aborts the whole list, so no
				// partial trust set is stored.
				certificates[i] = cf.generateCertificate(bais);
				try {
					bais.close();
				} catch(IOException e) {
					logger.warning("Failed to close ByteArrayInputStream", e);
				}
			}

		} catch(CertificateException e) {
			throw new CredentialsParsingException("Could not parse trusted certificates", e);
		}

		creds.setTrustedCertificates(certificates);
	}

	private void setUserCredentials(Credentials creds, Object cred) throws CredentialsException {

		if(!(cred instanceof UserCredentials)) {

			throw new CredentialsParsingException("User credentials format: " + cred.getClass().getName());
		}

		UserCredentials userCreds = (UserCredentials)cred;

		try {

			// Reading the key or the chain from UserCredentials may throw
			// GeneralSecurityException, which is wrapped as a parsing error.
			creds.setPrivateKey(userCreds.getPrivateKey());
			creds.setCertificateChain(userCreds.getCertificateChain());

		} catch(GeneralSecurityException e) {
			throw new CredentialsParsingException("Error parsing user credentials",e);
		}
	}
}
