/*
 * Fills a Credentials object from SAX events as elements close. startDocument creates the X509
 * codec that certificate elements need, so it must run before any endElement. startElement opens a
 * collection for a container element or a text buffer for a leaf element, and characters appends
 * text only while that buffer exists. endElement decodes the buffered text and stores the result.
 * A certificate element goes to whichever list is currently open; the chain is checked first.
 */
package se.elnolia.security.login.creds;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.elnolia.security.login.Log;
import se.elnolia.security.login.codec.CodecException;
import se.elnolia.security.login.codec.CodecFactory;

/**
 * SAX handler that fills a credentials object from XML data containing
 * a private key, a certificate chain, trusted certificates and properties.
 *
 */
class XMLCredentialsHandler extends DefaultHandler {

	private static Log logger = Log.getInstance();

	private final Credentials credentials;

	private Properties properties;

	private List certChain;

	private Set trustedCertificates;

	private StringBuffer buffer;

	private CodecFactory x509;

	/**
	 * A null passwd means the private key text is decoded as plain PKCS#8; otherwise it is
	 * decrypted with this password.
	 */
	private final char[] passwd;

	XMLCredentialsHandler(Credentials credentials, char[] passwd) {
		this.credentials = credentials;
		this.passwd = passwd;
	}

	public void startDocument() throws SAXException {

		try {
			x509 = CodecFactory.getInstance("X509");
		} catch(CodecException e) {
			throw new SAXException("Failed to initialize parser", e);
		}
	}

	public void endDocument() {
		x509 = null;
	}

	public void startElement(String uri, String lName, String name, Attributes attrs) {
		logger.debug("Start of element " + name );
		if(name.equals("certificatechain")) {
			// The chain uses a Vector, which keeps document order. Trusted certificates use a
			// HashSet, so duplicates collapse and order is lost.
			certChain = new Vector();
		} else if(name.equals("trustedcertificates")) {
			trustedCertificates = new HashSet();
		} else if(name.equals("certificate") || name.equals("privatekey")) {
			buffer = new StringBuffer();
		} else if(name.equals("properties")) {
			properties = new Properties();
		} else if(attrs != null) {
			parseAttributes(attrs);
		}
	}

	public void endElement(String uri, String lName, String name) throws SAXException {
		logger.debug("End of element " + name );

		if (name.equals("certificatechain")) {
			X509Certificate[] chain = new X509Certificate[certChain.size()];
			certChain.toArray(chain);
			credentials.setCertificateChain(chain);
			String subjectName = null;
			// Takes the first certificate whose subject name can be read. An exception only moves
			// the loop on to the next certificate.
			for (int i = 0; i < chain.length; i++) {
				try {
					subjectName = chain[i].getSubjectDN().getName();
					break;
				} catch (Exception e) {
					// ignore
				}
			}

			String userNamePart = "";
			if(subjectName!=null) {
				// For example, "CN=alice, O=Org" splits into "CN=alice" and "O=Org". The first
				// trimmed token starting with CN yields "alice", and the loop then stops.
				StringTokenizer st = new StringTokenizer(subjectName, ",");
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					if (!token.startsWith("CN")) {
						continue;
					}
					int pos = token.indexOf("=");
					if (pos != -1) {
						if (!userNamePart.equals("")) {
							userNamePart = userNamePart + ",";
						}
						userNamePart = userNamePart + token.substring(pos+1);
					}
					break;
				}
				
				if(!userNamePart.equals("")) {
					// This sets a JVM-wide system property, so the value is visible to all code in
					// the process. It is set only when a CN value was found.
					System.setProperty("ssu.user.name", userNamePart);
				}
			}
			// Nulling certChain leaves chain mode, so later certificate elements go to the trusted
			// set instead.
			certChain.clear();
			certChain = null;
		}

		if(name.equals("trustedcertificates")) {
			X509Certificate[] trusted = new X509Certificate[trustedCertificates.size()];
			trustedCertificates.toArray(trusted);
			credentials.setTrustedCertificates(trusted);
			trustedCertificates.clear();
			trustedCertificates = null;
		}

		try {

			if(name.equals("certificate") && certChain != null) {

				X509Certificate x509Certificate = (X509Certificate)x509.decode(buffer.toString());
				certChain.add(x509Certificate);
				buffer = null;

			} else if(name.equals("certificate") && trustedCertificates != null) {
				
				X509Certificate x509Certificate = (X509Certificate)x509.decode(buffer.toString());
				trustedCertificates.add(x509Certificate);
				buffer = null;

			} else if(name.equals("privatekey")) {

				CodecFactory pkcs8 = CodecFactory.getInstance("PKCS#8");

				if(passwd != null) {
					credentials.setPrivateKey((PrivateKey)pkcs8.decodeAndDecrypt(buffer.toString(), passwd));
				} else {
					credentials.setPrivateKey((PrivateKey)pkcs8.decode(buffer.toString()));
				}

				buffer = null;

			}

		} catch(CodecException e) {
			throw new SAXException("Failed to parse data", e);
		}

		if (name.equals("properties")) {
			credentials.setProperties(properties);
		}
	}

	/**
	 * SAX may split one element's text across several calls, so the text is appended rather than
	 * replaced.
	 */
	public void characters(char[] ch, int start, int length) {
		if (buffer != null) {
			buffer.append(ch, start, length);
		}
	}

	private void parseAttributes(Attributes attr) {
		for(int i = 0; i < attr.getLength(); i++) {
			String name = attr.getQName(i);
			String value = attr.getValue(i);
			// The name attribute is kept in buffer until the value attribute stores the pair, so
			// name must come before value in the attribute list.
			if ("name".equals(name)) {
				buffer = new StringBuffer(value);
			}
			if ("value".equals(name)) {
				properties.setProperty(buffer.toString(), value);
				buffer = null;
			}
		}
	}
}
