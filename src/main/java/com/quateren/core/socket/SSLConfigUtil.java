package com.quateren.core.socket;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.util.KeyStoreBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Following are the conventions/assumptions for SSL configurations:
 * 
 * PEM : This is used for representing server CA certificate in PEM format.
 *       PEM contents are available as byte array.</br>
 *       
 * PKCS12 : This is used for representing SSL <strong>client certificate and key</strong>
 *       in PKCS12 format. Password for accessing the PKCS12 is also required. 
 *       PKCS12 contents are available as byte array.</br>
 *       
 * <strong>Trust Store </strong> : For establishing SSL connectivity only the server 
 *       CA certificate is required to create the trust store. Thus trust store is 
 *       always created from the contents of CA certificate in PEM format.</br>
 * 
 * <strong>Key Store </strong> : For establishing SSL connectivity only the client 
 *       certificate and private key is required to create the key store. Thus key 
 *       store is always created from the contents of client certificate and private 
 *       key in PKCS12 format. </br></br>
 * 
 */
 
public class SSLConfigUtil {
	
	private static Logger logger = LogManager.getLogger(SSLConfigUtil.class);
	
	/**
	 * Creates SSLSocketFactory from the provided SSLConfig
	 * @param config
	 * @return
	 * @throws ConfigurationException
	 */
	public static SSLSocketFactory getSSLSocketFactory(SSLConfig config) 
	throws ConfigurationException {
		
		// Either factory stays null until built. A null key manager factory means no client key
		// material from this config is handed to the SSLContext.
		KeyManagerFactory keyManagerFactory = null;
		TrustManagerFactory trustManagerFactory = null;
		
		// The key manager is built before the CA check. A bad PKCS12 or wrong password is
		// therefore reported even when the CA certificate is also missing.
		if(config.getClientCertKeyP12() != null)
		{
			keyManagerFactory = getKeyManagerFactory(config.getClientCertKeyP12(), config.getClientCertKeyPassword());
		}
		
		// The server CA certificate is mandatory. Without it no factory is created, even if client
		// key material is present.
		if(config.getServerCACertPEM() != null) {
			trustManagerFactory = getTrustManagerFactory(config.getServerCACertPEM());
			return getSSLSocketFactory(trustManagerFactory, keyManagerFactory);
		} else {
			throw new ConfigurationException("Server CA certificate is not found");
		}
		
	}
	
	/**
	 * Creates SSLSocketFactory from the provided TrustManagerFactory and KeyManagerFactory
	 * @param trustManagerFactory
	 * @param keyManagerFactory
	 * @return
	 * @throws ConfigurationException
	 */
	public static SSLSocketFactory getSSLSocketFactory(TrustManagerFactory trustManagerFactory, 
			KeyManagerFactory keyManagerFactory) throws ConfigurationException {
		
		// The protocol is fixed here and is not read from configuration.
		String sslProtocol = "TLSv1.2";
		// errorMessage is reassigned as the steps progress, so each catch reports the stage that
		// failed.
		String errorMessage = ("Error instantiating SSLContext using protocol:" + sslProtocol);
		try {
			
			SSLContext sslContext = SSLContext.getInstance(sslProtocol);
			logger.info("Instantiated SSLContext using protocol:" + sslProtocol);
			
			// trustManagerFactory must be non-null here. The null third argument makes SSLContext
			// use its default SecureRandom.
			if(keyManagerFactory != null)
			{
				sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
			}
			else
			{
				sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
			}
			logger.info("Initialized SSLContext");
			
			SSLSocketFactory factory = sslContext.getSocketFactory();
			logger.info("SSLSocketFactory configured");
			return factory;
			
		} catch (NoSuchAlgorithmException e) {				
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (KeyManagementException e) {
			errorMessage = "Error initializing SSLContext";
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		}
	}
	
	/**
	 * Creates KeyManagerFactory from the provided PKCS12 contents and passphrase
	 * @param p12ByteArray
	 * @param p12Password
	 * @return
	 * @throws ConfigurationException
	 */
	public static KeyManagerFactory getKeyManagerFactory(byte[] p12ByteArray, String p12Password)
	throws ConfigurationException {
		
		// p12Password must not be null. The same chars both open the PKCS12 and recover the
		// private key, so the store and key passwords must match.
		char[] p12PassphraseChars = p12Password.toCharArray();
		KeyStore keyManagerKeyStore = getKeyStoreFromP12(p12ByteArray, p12PassphraseChars);
		KeyManagerFactory keyManagerFactory = null;
		
		String errorMessage = "Error instantiating KeyManagerFactory";
		try {
			keyManagerFactory = KeyManagerFactory.getInstance(SSLConfig.DEFAULT_KEY_STORE_ALGO);
			logger.info("Instantiated KeyManagerFactory using algorithm:" + SSLConfig.DEFAULT_KEY_STORE_ALGO);
			
			// The message is updated before init so a failure names the init step rather than
			// getInstance.
			errorMessage = "Error initializing KeyManagerFactory using KeyStore: " + SSLConfig.DEFAULT_KEY_STORE_ALGO;
			keyManagerFactory.init(keyManagerKeyStore, p12PassphraseChars);
			logger.info("Initialized KeyManagerFactory using KeyStore: " + SSLConfig.DEFAULT_KEY_STORE_ALGO);
			return keyManagerFactory;
		}
		catch (NoSuchAlgorithmException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (KeyStoreException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (UnrecoverableKeyException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		}
	}
	
	/**
	 * Loads KeyStore from PKCS12 contents and password.
	 * @param p12ByteArray
	 * @param p12PassphraseChars
	 * @return
	 * @throws ConfigurationException
	 */
	private static KeyStore getKeyStoreFromP12(
			byte[] p12ByteArray, char[] p12PassphraseChars)
			throws ConfigurationException {

		KeyStore keyStore = null;

		String errorMessage = "Error instantiating KeyStore of type: "
				+ SSLConfig.PKCS12_KEY_STORE_TYPE;

		ByteArrayInputStream stream = new ByteArrayInputStream(p12ByteArray);

		try {
			keyStore = KeyStore.getInstance(SSLConfig.PKCS12_KEY_STORE_TYPE);
			logger.info("Instantiated KeyStore of type: "
					+ SSLConfig.PKCS12_KEY_STORE_TYPE);

			errorMessage = "Error loading KeyStore of type: "
					+ SSLConfig.PKCS12_KEY_STORE_TYPE;
			// A wrong PKCS12 password usually surfaces from load as an IOException, which is why
			// that catch appends a password hint.
			keyStore.load(stream, p12PassphraseChars);
			return keyStore;

		} catch (KeyStoreException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (IOException e) {
			errorMessage += ", may be because of invalid password.";
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (NoSuchAlgorithmException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (CertificateException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		}
	}
	
	/**
	 * Loads KeyStore from server CA certificate.
	 * @param serverCACertPEM
	 * @return
	 * @throws ConfigurationException
	 */
	private static KeyStore getTrustStore(byte[] serverCACertPEM)
			throws ConfigurationException {

		// The trust store uses the platform default KeyStore type, unlike the key store, which is
		// always PKCS12.
		KeyStore keyStore = null;

		String errorMessage = ("Error instantiating KeyStore of type:" + SSLConfig.DEFAULT_KEY_STORE_TYPE);
		try {
			keyStore = KeyStore.getInstance(SSLConfig.DEFAULT_KEY_STORE_TYPE);
			logger.info("Instantiated KeyStore of type:" + SSLConfig.DEFAULT_KEY_STORE_TYPE);

			errorMessage = ("Error loading KeyStore of type " + SSLConfig.DEFAULT_KEY_STORE_TYPE);
			// The PEM bytes are turned into a loadable keystore stream by KeyStoreBuilder. A null
			// stream means nothing usable was produced, and it fails as a ConfigurationException.
			KeyStoreBuilder ks = new KeyStoreBuilder();
			ks.addFromCertificatePEM(serverCACertPEM);
			InputStream keyStoreStream = ks.getInputStream();
			if(keyStoreStream == null)
			{
				logger.error(errorMessage);			
				throw new ConfigurationException(errorMessage);
			}
			// A null password loads the store without an integrity check.
			keyStore.load(keyStoreStream, null);
			logger.info("Loaded KeyStore of type " + SSLConfig.DEFAULT_KEY_STORE_TYPE + " from URL:");

			return keyStore;

		} catch (KeyStoreException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (IOException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (NoSuchAlgorithmException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		} catch (CertificateException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException(errorMessage, e);
		}
	}	
	
	/**
	 * Creates TrustManagerFactory from the provided server CA certificate
	 * @param serverCACertPEM
	 * @return
	 * @throws ConfigurationException
	 */
	public static TrustManagerFactory getTrustManagerFactory(byte[] serverCACertPEM)
	throws ConfigurationException {
		
		// The trust store is built first, so PEM problems fail before any TrustManagerFactory is
		// created.
		KeyStore trustManagerKeyStore = getTrustStore(serverCACertPEM);
		TrustManagerFactory trustManagerFactory = null;
		
		String errorMessage = ("Error instantiating TrustManagerFactory using algorithm:" + SSLConfig.DEFAULT_TRUST_STORE_ALGO);
		try {
			trustManagerFactory = TrustManagerFactory.getInstance(SSLConfig.DEFAULT_TRUST_STORE_ALGO);
			logger.info("Instantiated TrustManagerFactory using algorithm:" + SSLConfig.DEFAULT_TRUST_STORE_ALGO);
			
			errorMessage = "Error initializing TrustManagerFactory using KeyStore";
			trustManagerFactory.init(trustManagerKeyStore);
			logger.info("Trust manager initialized");
			return trustManagerFactory;
		} catch (NoSuchAlgorithmException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException (errorMessage, e);
		} catch (KeyStoreException e) {
			logger.error(errorMessage, e);
			throw new ConfigurationException (errorMessage, e);
		}	
	}
		
	
}
