/*
 * Checks credentials before use: a missing private key is rejected, then each certificate must be
 * within its validity dates and be signed by the next certificate's key, the last by its own. The
 * first failure stops the check with an exception.
 */
package se.elnolia.security.login.creds;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import se.elnolia.security.login.Log;

/**
 * Validates credentials: checks that a private key is present and that
 * every certificate in the chain is valid and correctly signed.
 *
 */
public class CredentialsValidator {

    private static Log log = Log.getInstance();
    
    public static void checkValidity(Credentials credentials) throws CredentialsException {

        log.debug("Checking validity of credentials");

	// The check fails at once, before the key or chain is examined, only when both system
	// properties are true.
	if (Boolean.getBoolean("se.elnolia.security.ssu.testing")
		&& Boolean.getBoolean("se.elnolia.security.ssu.invalidcreds")) {
	    throw new CredentialsException("TESTING:Credentials are invalid");
	}
	
        X509Certificate[] certChain = (X509Certificate[])credentials.getCertificateChain();
        PrivateKey privateKey = credentials.getPrivateKey();

        if (privateKey == null) {
            throw new CredentialsException("Credentials did not contain a private key");
        }

        log.debug("Credentials contains a private key with algorithm name " + privateKey.getAlgorithm() + " and format " + privateKey.getFormat());	

        for (int i = 0; i < certChain.length; i++) {

	    try {

		certChain[i].checkValidity();
	
		if(i < certChain.length-1) {
		    // For a chain [leaf, intermediate, root], the leaf is verified with the intermediate's
		    // public key and the intermediate with the root's.
		    certChain[i].verify(certChain[i+1].getPublicKey());
		} else {
		    // the last certificate in the chain is verified as self-signed
		   certChain[i].verify(certChain[i].getPublicKey());
		}
		
	    } catch (CertificateException e) {
		
		// A CertificateException from checkValidity or verify lands here; this catch must come
		// before its superclass GeneralSecurityException.
		log.error("Certificate is not valid " + certChain[i]);
		throw new CredentialsExpiredException("Credentials are not valid", e);
	    
	    } catch(GeneralSecurityException e) {

		// The message lists every subject in the chain, not just the failing one.
		StringBuffer buf = new StringBuffer();
		buf.append("Could not verify signature of certificate " + certChain[i].getSubjectDN() + "\n");
		buf.append("Certificate chain consists of: \n");
	    
		for(int j = 0 ; j < certChain.length; j++) {
		    buf.append(certChain[j].getSubjectDN() + "\n");
		}

		log.error(buf.toString());

		throw new CredentialsException("Failed to verify credentials certificate chain", e);
	    }
        }

        log.debug("Credentials found to be valid");
    }
}
