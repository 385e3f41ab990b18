/*
 * Reads TLS settings from a property map: the server CA certificate in PEM form, the client
 * certificate and key as a PKCS12 bundle, and that bundle's password. Each key is built as prefix
 * + key name + suffix, so a null prefix and suffix give keys such as "tls.servercacertpem".
 * setDefaults records values on this instance, and later parse calls use them as fallbacks. parse
 * fills a new instance and leaves this one unchanged. Inline bytes take precedence; a file path is
 * read only when no bytes were found.
 */
package com.quateren.core.socket;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.util.CommonUtils;
import com.quateren.core.util.MapUtils;

import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSLConfig {

	private static Logger logger = LogManager.getLogger(SSLConfig.class);
	
	//Default values
	public static final String				DEFAULT_KEY_STORE_ALGO				= KeyManagerFactory.getDefaultAlgorithm();
	/**
	 * These values are resolved from the JVM's security settings when the class loads, and
	 * SSLConfigUtil uses them to build its key and trust managers.
	 */
	public static final String				DEFAULT_TRUST_STORE_ALGO			= TrustManagerFactory.getDefaultAlgorithm();
	public static final String				DEFAULT_KEY_STORE_TYPE				= KeyStore.getDefaultType();
	public static final String				PKCS12_KEY_STORE_TYPE				= "PKCS12";
	
	//Config variables
	private String							serverCACertPEMPath;
	private String							clientCertKeyP12Path;
	/**
	 * This holds inline PEM bytes. If it is still null once the map has been read, parse replaces
	 * it with the contents of the file at serverCACertPEMPath.
	 */
	private byte[]							serverCACertPEM;
	private byte[]							clientCertKeyP12;
	private String							clientCertKeyPassword;
	/**
	 * parse and setDefaults substitute this prefix when they are given a null prefix.
	 */
	public static final String				PREFIX_SSL							= "tls.";
	
	//Property key values
	public static final String				KEY_SERVER_CA_CERT_PEM_PATH			= "servercacertpempath";
	public static final String				KEY_CLIENT_CERT_KEY_P12_PATH		= "clientcertkeyp12path";
	public static final String				KEY_SERVER_CA_CERT_PEM				= "servercacertpem";
	public static final String				KEY_CLIENT_CERT_KEY_P12				= "clientcertkeyp12";
	public static final String				KEY_CLIENT_CERT_KEY_PASSWORD		= "clientcertkeypassword";
	
	/**
	 * These fallbacks are per-instance, not static. setDefaults overwrites them, and parse passes
	 * them to MapUtils for any key missing from the map.
	 */
	public String							DEFAULT_VALUE_SERVER_CA_CERT_PEM_PATH	= "";
	public String							DEFAULT_VALUE_CLIENT_CERT_KEY_P12_PATH	= "";
	/**
	 * A null default means a missing key leaves the bytes null, and that null is what sends parse
	 * to the file-path branch.
	 */
	public byte[]							DEFAULT_VALUE_SERVER_CA_CERT_PEM		= null;
	public byte[]							DEFAULT_VALUE_CLIENT_CERT_KEY_P12		= null;
	public String							DEFAULT_VALUE_CLIENT_CERT_KEY_PASSWORD	= "";
	
	/**
	 * Constructor
	 */
	public SSLConfig() {
	}
	
	/**
	 * Parse properties map and initialize SSLConfig object from the parameters
	 * @param propertyMap
	 * @param prefix
	 * @param suffix
	 * @return
	 * @throws ConfigurationException
	 */
	public SSLConfig parse(Map propertyMap, String prefix, String suffix) throws ConfigurationException{
		
		if(prefix == null)
		{
			prefix = PREFIX_SSL;
		}
		if(suffix == null)
		{
			suffix = "";
		}
		
		// The parsed values go into a fresh object, so this instance serves only as a holder of
		// defaults.
		SSLConfig sslConfig = new SSLConfig();
		
		//Initialize config parameters
		sslConfig.setServerCACertPEMPath(MapUtils.getString(propertyMap, prefix + KEY_SERVER_CA_CERT_PEM_PATH 
									+ suffix, DEFAULT_VALUE_SERVER_CA_CERT_PEM_PATH));
		sslConfig.setClientCertKeyP12Path(MapUtils.getString(propertyMap, prefix 
									+ KEY_CLIENT_CERT_KEY_P12_PATH + suffix, DEFAULT_VALUE_CLIENT_CERT_KEY_P12_PATH));
		sslConfig.setServerCACertPEM(MapUtils.getByteArray(propertyMap, prefix + KEY_SERVER_CA_CERT_PEM 
									+ suffix, DEFAULT_VALUE_SERVER_CA_CERT_PEM));
		sslConfig.setClientCertKeyP12(MapUtils.getByteArray(propertyMap, prefix + KEY_CLIENT_CERT_KEY_P12 
									+ suffix, DEFAULT_VALUE_CLIENT_CERT_KEY_P12));
		// The password defaults to an empty string, not null, which SSLConfigUtil needs because it
		// calls toCharArray on it without a check.
		sslConfig.setClientCertKeyPassword(MapUtils.getString(propertyMap, prefix 
									+ KEY_CLIENT_CERT_KEY_PASSWORD + suffix, DEFAULT_VALUE_CLIENT_CERT_KEY_PASSWORD));
		//If sslConfig.clientCertKeyP12 is null then use "from file mechanism"
		if(sslConfig.getClientCertKeyP12() == null) {
			// This is reached only when neither the map nor the defaults supplied bytes. The path
			// is read even when it is the empty default, and whatever comes back is stored as the
			// bytes.
			sslConfig.setClientCertKeyP12(CommonUtils.getDataFromFile(sslConfig.getClientCertKeyP12Path()));
		}
		
		// If this still yields null, SSLConfigUtil.getSSLSocketFactory throws a
		// ConfigurationException, because a CA certificate is required.
		if(sslConfig.getServerCACertPEM() == null) {
			sslConfig.setServerCACertPEM(CommonUtils.getDataFromFile(sslConfig.getServerCACertPEMPath()));
		}
		
		return sslConfig;
	}
	
	/**
	 * Each default falls back to its current value, so repeated calls build up in layers: a key
	 * that is absent from a later map keeps the value an earlier call set.
	 */
	public void setDefaults(Map propertyMap, String prefix, String suffix) throws ConfigurationException{
		if(prefix == null)
		{
			prefix = PREFIX_SSL;
		}
		if(suffix == null)
		{
			suffix = "";
		}
		
		DEFAULT_VALUE_SERVER_CA_CERT_PEM_PATH = MapUtils.getString(propertyMap, prefix + KEY_SERVER_CA_CERT_PEM_PATH 
				+ suffix, DEFAULT_VALUE_SERVER_CA_CERT_PEM_PATH);
		DEFAULT_VALUE_CLIENT_CERT_KEY_P12_PATH = MapUtils.getString(propertyMap, prefix + KEY_CLIENT_CERT_KEY_P12_PATH
								+ suffix, DEFAULT_VALUE_CLIENT_CERT_KEY_P12_PATH);
		DEFAULT_VALUE_SERVER_CA_CERT_PEM = MapUtils.getByteArray(propertyMap, prefix + KEY_SERVER_CA_CERT_PEM 
							+ suffix, DEFAULT_VALUE_SERVER_CA_CERT_PEM);
		DEFAULT_VALUE_CLIENT_CERT_KEY_P12 = MapUtils.getByteArray(propertyMap, prefix + KEY_CLIENT_CERT_KEY_P12 
							+ suffix, DEFAULT_VALUE_CLIENT_CERT_KEY_P12);
		DEFAULT_VALUE_CLIENT_CERT_KEY_PASSWORD = MapUtils.getString(propertyMap, prefix + KEY_CLIENT_CERT_KEY_PASSWORD 
							+ suffix, DEFAULT_VALUE_CLIENT_CERT_KEY_PASSWORD);
	}

	public String getServerCACertPEMPath() {
		return serverCACertPEMPath;
	}
	public void setServerCACertPEMPath(String serverCACertPEMPath) {
		this.serverCACertPEMPath = serverCACertPEMPath;
	}
	public String getClientCertKeyP12Path() {
		return clientCertKeyP12Path;
	}
	public void setClientCertKeyP12Path(String clientCertKeyP12Path) {
		this.clientCertKeyP12Path = clientCertKeyP12Path;
	}
	public byte[] getServerCACertPEM() {
		return serverCACertPEM;
	}
	public void setServerCACertPEM(byte[] serverCACertPEM) {
		this.serverCACertPEM = serverCACertPEM;
	}
	public byte[] getClientCertKeyP12() {
		return clientCertKeyP12;
	}
	public void setClientCertKeyP12(byte[] clientCertKeyP12) {
		this.clientCertKeyP12 = clientCertKeyP12;
	}
	public String getClientCertKeyPassword() {
		return clientCertKeyPassword;
	}
	public void setClientCertKeyPassword(String clientCertKeyPassword) {
		this.clientCertKeyPassword = clientCertKeyPassword;
	}
	
	/**
	 * Only paths and certificate bytes are logged, through CommonUtils.getDisplayString; the
	 * password is never written to the log.
	 */
	public void dump() {
	
		logger.info("   ServerCACertPEMPath............ : " + CommonUtils.getDisplayString(serverCACertPEMPath));
		logger.info("   ClientCertKeyP12Path........... : " + CommonUtils.getDisplayString(clientCertKeyP12Path));
		logger.info("   ServerCACertPEM................ : " + CommonUtils.getDisplayString(serverCACertPEM));
		logger.info("   ClientCertKeyP12............... : " + CommonUtils.getDisplayString(clientCertKeyP12));
		
	}

}
