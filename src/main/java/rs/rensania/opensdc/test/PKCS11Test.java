/*
 * Manual check that a PKCS#11 token can be opened as a Java KeyStore and asked for a certificate
 * by alias.
 */
package rs.rensania.opensdc.test;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;

public class PKCS11Test {

	public static void main(String[] args) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, NoSuchProviderException {

		// The provider is configured from pkcs.cfg, resolved against the working directory; a
		// failure here propagates out of main rather than being caught below.
		Security.addProvider(Security.getProvider("SunPKCS11").configure("pkcs.cfg"));
		
		KeyStore cc = null;

		try {
			cc = KeyStore.getInstance("pkcs11");
			cc.load(null, null);
			
			cc.getCertificate("CITIZEN AUTHENTICATION CERTIFICATE");

		} catch (Exception ex) {

			// Errors while loading the store or reading the entry are only printed.
			ex.printStackTrace();

		}

	}

}
