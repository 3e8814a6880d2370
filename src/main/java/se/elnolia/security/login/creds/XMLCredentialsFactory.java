package se.elnolia.security.login.creds;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Generates credentials from unencrypted XML data. If a password is given,
 * it is used to decrypt the private key contained in the data.
 *
 */

class XMLCredentialsFactory extends CredentialsFactorySpi {

	public Credentials engineGenerateCredentials(InputStream inStream) throws CredentialsException {
		return engineGenerateCredentials(inStream, null);
	}

	public Credentials engineGenerateCredentials(InputStream inStream, char[] password) throws CredentialsException {
		try {
			Credentials creds = new Credentials();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(inStream, new XMLCredentialsHandler(creds, password));
			return creds;
		} catch(SAXException ex) {
			throw new CredentialsException("Failed to generate credentials", ex);
		} catch(IOException ex) {
			throw new CredentialsException("Failed to generate credentials", ex);
		} catch(ParserConfigurationException ex) {
			throw new CredentialsException("Failed to generate credentials", ex);
		}
	}
}
