package se.elnolia.security.login.creds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import se.elnolia.security.login.codec.CodecException;
import se.elnolia.security.login.codec.CodecFactory;

/**
 * Generates credentials from XML data that is encrypted as a whole with
 * PKCS#5 password-based encryption. The data is decrypted with the given
 * password and then parsed as unencrypted XML credentials.
 * 
 */

class EncryptedXMLCredentialsFactory extends XMLCredentialsFactory {

    public Credentials engineGenerateCredentials(InputStream inStream,
	    char[] password) throws CredentialsException {

	try {
	    byte[] credentials = readToByteArray(inStream);
	    CodecFactory pbe = CodecFactory.getInstance("PKCS#5");
	    byte[] xmlCredentials = (byte[]) pbe.decodeAndDecrypt(credentials, password);
	    return super.engineGenerateCredentials(new ByteArrayInputStream(xmlCredentials), null);

	} catch (CodecException ex) {
	    throw new CredentialsException("Failed to decrypt credentials", ex);
	} catch (IOException ex) {
	    throw new CredentialsException("Failed to generate credentials", ex);
	}
    }

    private byte[] readToByteArray(InputStream inStream) throws IOException {
	ByteArrayOutputStream outStream = new ByteArrayOutputStream(inStream
		.available());
	byte[] bytes = new byte[1024];
	int num = 0;
	while ((num = inStream.read(bytes)) > 0) {
	    outStream.write(bytes, 0, num);
	}
	return outStream.toByteArray();
    }
}
