package se.elnolia.security.login.creds;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Properties;

import se.elnolia.security.login.codec.CodecException;
import se.elnolia.security.login.codec.CodecFactory;

/**
 * 
 * Wrapper for the different credentials types. Stores system properties,
 * private key, certificate chain and trusted root certificates needed to
 * identify a user. The credentials can be in SAM, SLS or SSU format.
 * 
 */
public class Credentials {

    private Properties properties;

    private Certificate[] trustedCertificates;

    private PrivateKey privateKey;

    private Certificate[] certificateChain;

    void setProperties(Properties theProperties) {
        this.properties = theProperties;
    }

    void setTrustedCertificates(Certificate[] aTrustedCertificates) {
        this.trustedCertificates = aTrustedCertificates;
    }

    void setPrivateKey(PrivateKey aPrivateKey) {
        this.privateKey = aPrivateKey;
    }

    void setCertificateChain(Certificate[] aCertificateChain) {
        this.certificateChain = aCertificateChain;
    }

    public Properties getProperties() {
        return this.properties;
    }  

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public Certificate[] getCertificateChain() {
        return this.certificateChain;
    }
    
    public Certificate[] getTrustedCertificates() {
    	return this.trustedCertificates;
    }

	public byte[] getEncoded() throws CredentialsEncodingException {
		// Without a password the private key is written unencrypted.
		return getEncoded(null);
	}

	/**
	 * Encodes the credentials as a byte array.
	 *
	 * @param password the password used to encrypt the private key, or
	 * <code>null</code> to leave it unencrypted
	 * @return The credentials encoded as a UTF-8 XML document
	 */
	public byte[] getEncoded(char[] password) throws CredentialsEncodingException {

		StringBuffer om = new StringBuffer();

		om.append("<?xml ");
		om.append("version=\"1.0\" ");
		om.append("encoding=\"UTF-8\" ");
		om.append("standalone=\"yes\"?>\n");

		om.append("<slscredentials>\n");

		try {
			CodecFactory pkcs8 = CodecFactory.getInstance("PKCS#8");

			// write private key
			om.append("\n<privatekey>\n");

			if(password != null) {
				byte [] key = pkcs8.encodeAndEncrypt(getPrivateKey(), password);
				// The encoded key bytes are read as UTF-8 text and placed inside the element
				// without escaping.
				om.append(new String(key, "UTF-8"));
			} else {
				byte [] key = pkcs8.encode(getPrivateKey());
				om.append(new String(key, "UTF-8"));
			}
			
			om.append("\n</privatekey>\n");

			// write certificate chain
			om.append("\n<certificatechain>\n");

			Certificate [] chain = getCertificateChain();
			CodecFactory x509 = CodecFactory.getInstance("X509");

			// The certificate chain has to be set before encoding. Unlike trusted certificates and
			// properties, a null chain is not skipped.
			for(int i = 0; i < chain.length; i++) {
				om.append("<certificate>\n");
				om.append(x509.encodeAsString(chain[i]));
				om.append("\n</certificate>\n");
			}

			om.append("</certificatechain>\n");
			
			om.append("\n<trustedcertificates>\n");

			Certificate [] trusted = getTrustedCertificates();

			// Null trusted certificates give an empty trustedcertificates element.
			if(trusted != null) {
				for(int i = 0; i < trusted.length; i++) {
					om.append("<certificate>\n");
					om.append(x509.encodeAsString(trusted[i]));
					om.append("\n</certificate>\n");
				}
			}

			om.append("</trustedcertificates>\n");

			om.append("\n<properties>\n");

			Properties p = getProperties();

			if(p != null) {

				// propertyNames also lists keys from the defaults, so default values are written
				// as ordinary properties.
				for(Enumeration e = p.propertyNames(); e.hasMoreElements(); ) {
					om.append("<property name=\"");
					String name = (String)e.nextElement();
					om.append(escape(name));
					om.append("\" value=\"");
					// A value that is not a String is written as an empty string.
					om.append(escape(p.getProperty(name, "")));
					om.append("\" />\n");
				}
			}

			om.append("</properties>\n");

			om.append("</slscredentials>\n");

			return om.toString().getBytes("UTF-8");
		} catch (CodecException e) {
			throw new CredentialsEncodingException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new CredentialsEncodingException(e);
		}
	}

	/**
	 * Escapes the characters that have a meaning in an XML attribute value.
	 *
	 * @param text the text to escape
	 * @return the text with &amp;, &lt;, &gt; and &quot; as entity references
	 */
	private static String escape(String text) {
		// The ampersand must be replaced first; otherwise the entities added later would be
		// escaped again, e.g. "<" would become "&amp;lt;" instead of "&lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Convenience method to compare two credentials.  Two credentials are
	 * considered equal if their encoded forms are identical.
	 *
	 * @param o the Object to compare with this Credentials
	 * @return <code>true</code> if the Object is equal to this Credentials;
	 * <code>false</code> otherwise
	 */
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (!(o instanceof Credentials))
			return false;

		try {

			// compare the encoded forms
			byte [] myEnc = getEncoded();
			// Both sides are encoded again on every call, and the private key is part of the
			// comparison.
			byte [] thatEnc = (((Credentials)o).getEncoded());

			if(myEnc.length != thatEnc.length)
				return false;

			for(int i = 0; i < myEnc.length; i++)
				if(myEnc[i] != thatEnc[i])
					return false;

			return true;
		} catch(CredentialsException e) {
			// An encoding failure makes any two distinct objects unequal, even if both fail the
			// same way.
			return false;
		}
	}

	/**
	 * Convenience method to generate a hashcode for this credentials.
	 *
	 * @return a int containing the hash code
	 */
	public int hashCode()
	{
		int ret = 0;
		try
		{
			// The hash is built from the same unencrypted encoding as equals, so equal credentials
			// get equal hashes. If encoding fails the hash is 0. For bytes {60, 63, 120} the sum
			// is 63*1 + 120*2 = 303. Bytes are signed and the sum wraps on overflow.
			byte[] b = getEncoded();
			// the first byte is left out of the sum
			for (int i = 1; i < b.length; i++)
				ret += b[i]*i;
		}
		catch (CredentialsException e)
		{

		}
		return ret;
	}
}
