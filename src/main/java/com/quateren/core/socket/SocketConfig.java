package com.quateren.core.socket;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.util.CommonUtils;
import com.quateren.core.util.MapUtils;

import java.net.InetSocketAddress;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds socket configuration parameters.
 * 
 */
public class SocketConfig {
	
	private static Logger logger = LogManager.getLogger(SocketConfig.class);
	
	//Config variables
	private int 					connectionTimeout;
	private int 					readTimeout;
	private InetSocketAddress		socketAddress;
	private String					uri;
	private SSLConfig				sslConfig;
	/**
	 * Left package-private; parse also assigns it on the instance parse is called on.
	 */
	SocketFactory					socketFactory;
	private boolean					isSecure		=	false;
	private boolean					isKeepAlive		=	false;
	private SSLSocketFactory		sslSocketFactory;
	
	//Possible transport values
	public static final String		VALUE_TRANSPORT_TCP			= "tcp";
	public static final String		VALUE_TRANSPORT_SSL			= "ssl";
	
	//Property key values
	public static final String		PREFIX_SOCKET					= "socket.";
	public static final String		KEY_HOST						= "host";
	public static final String		KEY_PORT						= "port";
	public static final String		KEY_URI							= "uri";
	public static final String		KEY_TRANSPORT					= "transport";
	public static final String		KEY_CONNECTION_TIMEOUT			= "connectiontimeout";
	public static final String		KEY_READ_TIMEOUT				= "readtimeout";
	public static final String		KEY_LINGER						= "linger";
	public static final String		KEY_RECV_BUFFER					= "recvbuffer";
	public static final String		KEY_SEND_BUFFER					= "sendbuffer";
	public static final String		KEY_STALE_CONNECTION_CHECK		= "staleconnectioncheck";
	public static final String		KEY_TCP_NO_DELAY				= "tcpnodelay";
	
	/**
	 * Filled only by parse. getConfigKey, getSocketAddress and getURL all read these two fields.
	 */
	public String HOST_NAME;
	public int PORT_NUMBER;
	
	/**
	 * A port of -1 is the "not set" marker, and parse rejects it. Any other int, including 0,
	 * passes that check.
	 */
	public int 	DEFAULT_VALUE_CONNECTION_TIMEOUT			= 10000;
	public int 	DEFAULT_VALUE_READ_TIMEOUT					= 30000;
	public String 	DEFAULT_VALUE_HOST							= "";
	public int 	DEFAULT_VALUE_PORT							= -1;
	public String	DEFAULT_VALUE_TRANSPORT						= VALUE_TRANSPORT_TCP;
	public String	DEFAULT_VALUE_URI							= "/";
	
	/**
	 * Holds the SSL defaults. parse and setDefaults pass it the socket prefix, so SSL keys are
	 * read as, for example, "socket.servercacertpem" and the "tls." prefix never applies from
	 * here.
	 */
	private SSLConfig			sslConfigForParse = new SSLConfig();
	
	//constants for HTTP/HTTPS
	public static final String		VALUE_HTTP							= "http";
	public static final String		VALUE_HTTPS							= "https";
	
	private boolean connectWhileCreate = true;
	
	/**Poor Man Getter for Connect While Create.
	 * @return
	 */
	public boolean isConnectWhileCreate() {
		return connectWhileCreate;
	}
	
	/**
	 * Poor Man's Setter for Connect While Create
	 * @param connectWhileCreate
	 */
	public void setConnectWhileCreate(boolean connectWhileCreate) {
		this.connectWhileCreate = connectWhileCreate;
	}
	
	private String poolID;

	/**
	 * Parse properties map and initialize SocketConfig object from the parameters
	 * @param propertyMap
	 * @param prefix
	 * @param suffix
	 * @return
	 * @throws ConfigurationException
	 */
	public SocketConfig parse(Map propertyMap, String prefix, String suffix)
	throws ConfigurationException{
		
		// Keys are prefix + name + suffix. For example, a null prefix with suffix "1" reads
		// "socket.host1".
		if (prefix==null)
		{
			prefix=PREFIX_SOCKET;
		}
		
		if(suffix==null)
		{
			suffix = "";
		}
		
		
		// The pool ID is the resolved prefix. It is stored both on this instance and on the
		// returned object.
		poolID = prefix;
		
		//New object created for config parameters
		SocketConfig sockConfig = new SocketConfig();
		sockConfig.poolID = poolID;
		
		//Initialize config parameters
		sockConfig.setConnectionTimeout(MapUtils.getInt(propertyMap, prefix + KEY_CONNECTION_TIMEOUT + suffix, DEFAULT_VALUE_CONNECTION_TIMEOUT));
		sockConfig.setReadTimeout(MapUtils.getInt(propertyMap, prefix + KEY_READ_TIMEOUT + suffix, DEFAULT_VALUE_READ_TIMEOUT));
		
		String hostName = MapUtils.getString(propertyMap,prefix + KEY_HOST + suffix, DEFAULT_VALUE_HOST);
		
		// Host and port are validated against the defaults too, so a default from setDefaults can
		// satisfy these checks.
		if (hostName.length() == 0) {
			throw new ConfigurationException("Invalid host value, host cannot be empty");
		} else if (MapUtils.getInt(propertyMap, prefix + KEY_PORT + suffix, DEFAULT_VALUE_PORT) == -1) {
			throw new ConfigurationException("Invalid port value, port cannot be empty");
		}
		
		sockConfig.HOST_NAME = hostName;
		sockConfig.PORT_NUMBER = MapUtils.getInt(propertyMap, prefix + KEY_PORT + suffix, DEFAULT_VALUE_PORT);
		sockConfig.setUri(MapUtils.getString(propertyMap, prefix + KEY_URI + suffix, DEFAULT_VALUE_URI));
		
		String transport = MapUtils.getString(propertyMap, prefix + KEY_TRANSPORT + suffix, DEFAULT_VALUE_TRANSPORT);
		
		// Only "tcp" or "ssl" is accepted, ignoring case. Anything else fails parsing.
		if(VALUE_TRANSPORT_TCP.equalsIgnoreCase(transport)) {
			sockConfig.setSecure(false);
		} else if(VALUE_TRANSPORT_SSL.equalsIgnoreCase(transport)) {
			sockConfig.setSecure(true);
			// The SSL config and SSLSocketFactory are built during parse, so a missing CA
			// certificate or a bad PKCS12 makes parse throw.
			sockConfig.setSslConfig(sslConfigForParse.parse(propertyMap, prefix, suffix));
			sockConfig.setSslSocketFactory(SSLConfigUtil.getSSLSocketFactory(sockConfig.getSslConfig()));
		} else {
			throw new ConfigurationException("Transport should be either of (tcp/tls)");
		}
		
		//Create a new socket factory for the parsed config
		socketFactory = new SocketFactory();
		socketFactory.init(sockConfig);
		
		sockConfig.setSocketFactory(socketFactory);
				
		return sockConfig;
	}
	
	/**
	 * Found keys replace the defaults used by later parse calls on this instance. The same map is
	 * forwarded to the SSL defaults.
	 */
	public void setDefaults(Map propertyMap, String prefix, String suffix)
			throws ConfigurationException {

		if (prefix==null)
		{
			prefix=PREFIX_SOCKET;
		}
		
		if(suffix==null)
		{
			suffix = "";
		}

		// Initialize config parameters
		DEFAULT_VALUE_CONNECTION_TIMEOUT = MapUtils.getInt(propertyMap, prefix + KEY_CONNECTION_TIMEOUT + suffix, DEFAULT_VALUE_CONNECTION_TIMEOUT);
		DEFAULT_VALUE_READ_TIMEOUT = MapUtils.getInt(propertyMap, prefix + KEY_READ_TIMEOUT + suffix, DEFAULT_VALUE_READ_TIMEOUT);
		DEFAULT_VALUE_HOST = MapUtils.getString(propertyMap, prefix + KEY_HOST + suffix, DEFAULT_VALUE_HOST);
		DEFAULT_VALUE_PORT = MapUtils.getInt(propertyMap, prefix + KEY_PORT + suffix, DEFAULT_VALUE_PORT);
		DEFAULT_VALUE_URI = MapUtils.getString(propertyMap, prefix + KEY_URI + suffix, DEFAULT_VALUE_URI);
		DEFAULT_VALUE_TRANSPORT = MapUtils.getString(propertyMap, prefix
						+ KEY_TRANSPORT + suffix, DEFAULT_VALUE_TRANSPORT);
		
		sslConfigForParse.setDefaults(propertyMap, prefix, suffix);
	}
	
	/**
	 * The key is "host:port"; host "a" and port 443 give "a:443". It is empty when no host has
	 * been parsed.
	 */
	public String getConfigKey() {
		if(HOST_NAME == null) {
			return "";
		}
		
		return HOST_NAME + ":" + PORT_NUMBER;
	}

	/**
	 * Gets the connectionTimeout.
	 * @return Returns the connectionTimeout.
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Sets the connectionTimeout.
	 * @param connectionTimeout The connectionTimeout to set.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Gets the readTimeout.
	 * @return Returns the readTimeout.
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Sets the readTimeout.
	 * @param readTimeout The readTimeout to set.
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Gets the socketAddress that was set, else one built from the host name and port.
	 * @return Returns the socketAddress.
	 */
	public InetSocketAddress getSocketAddress() {
		// Without a set address a new one is built on every call. This constructor attempts host
		// name resolution and rejects ports outside 0-65535.
		return socketAddress != null ? socketAddress : new InetSocketAddress(HOST_NAME, PORT_NUMBER);
	}

	/**
	 * Sets the socketAddress.
	 * @param socketAddress The socketAddress to set.
	 */
	public void setSocketAddress(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	/**
	 * Gets the sslConfig.
	 * @return Returns the sslConfig.
	 */
	public SSLConfig getSslConfig() {
		return sslConfig;
	}

	/**
	 * Sets the sslConfig.
	 * @param sslConfig The sslConfig to set.
	 */
	public void setSslConfig(SSLConfig sslConfig) {
		this.sslConfig = sslConfig;
	}

	/**
	 * Gets the socketFactory.
	 * @return Returns the socketFactory.
	 */
	public SocketFactory getSocketFactory() {
		return socketFactory;
	}

	/**
	 * Sets the socketFactory.
	 * @param socketFactory The socketFactory to set.
	 */
	public void setSocketFactory(SocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	/**
	 * Gets the sslSocketFactory.
	 * @return Returns the sslSocketFactory.
	 */
	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}

	/**
	 * Sets the sslSocketFactory.
	 * @param sslSocketFactory The sslSocketFactory to set.
	 */
	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	/**
	 * Gets the isSecure.
	 * @return Returns the isSecure.
	 */
	public boolean isSecure() {
		return isSecure;
	}

	/**
	 * Sets the isSecure.
	 * @param isSecure The isSecure to set.
	 */
	public void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}

	/**
	 * Gets the uri.
	 * @return Returns the uri.
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Sets the uri.
	 * @param uri The uri to set.
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getURL() {
		if(isSecure) 
			return "https://" + HOST_NAME + ":" + PORT_NUMBER + getUri();
		else
			return "http://" + HOST_NAME + ":" + PORT_NUMBER + getUri();
	}
	
	public void dump() {
		logger.info("PoolID......................... : " + poolID);
		
		// Host and port are logged only when a host is set and the port is positive.
		if (HOST_NAME!=null && PORT_NUMBER>0)
		{
			logger.info("Host........................... : " + HOST_NAME);
			logger.info("Port........................... : " + PORT_NUMBER);
		}
		
		logger.debug("URI............................ : " + CommonUtils.getDisplayString(uri));
		logger.info("ConnectionTimeout.............. : " + connectionTimeout);
		logger.info("ReadTimeout.................... : " + readTimeout);
		
		if(!isSecure) 
			logger.info("Transport...................... : " + VALUE_TRANSPORT_TCP);
		else {
			logger.info("Transport...................... : " + VALUE_TRANSPORT_SSL);
			// parse sets sslConfig whenever it sets isSecure to true.
			sslConfig.dump();		
		}
	}

	/**
	 * Gets the isKeepAlive.
	 * @return Returns the isKeepAlive.
	 */
	public boolean isKeepAlive() {
		return isKeepAlive;
	}

	/**
	 * Sets the isKeepAlive.
	 * @param isKeepAlive The isKeepAlive to set.
	 */
	public void setKeepAlive(boolean isKeepAlive) {
		this.isKeepAlive = isKeepAlive;
	}

}
