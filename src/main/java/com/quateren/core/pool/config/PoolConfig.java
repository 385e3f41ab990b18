package com.quateren.core.pool.config;

import com.quateren.core.exception.ConfigurationException;
import com.quateren.core.pool.ObjectFactory;
import com.quateren.core.util.MapUtils;

import java.net.InetAddress;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that encapsulates the configurable properties of a 
 * pool of objects.
 * 
 * @see ObjectPool
 */
public abstract class PoolConfig extends GenericObjectPool.Config {
    private static Logger logger = LogManager.getLogger(PoolConfig.class);
    /**
     * Possible values for an exhausted action when using pool.
     * Grow the pool when no objects are available.
     */
    public static final String VALUE_WHEN_EXHAUSTED_ACTION_GROW = "GROW";
    
    /**
     * Possible values for an exhausted action when using pool.
     * Block when no objects are available.
     */
    public static final String VALUE_WHEN_EXHAUSTED_ACTION_BLOCK = "BLOCK";

    /**
     * Possible values for an exhausted action when using pool.
     * Fail when no objects are available, raising a NoSuchElementException
     */
    public static final String VALUE_WHEN_EXHAUSTED_ACTION_FAIL = "FAIL";

    /**
     * String that is prefix to all pool config properties.
     */
    public static final String PREFIX_POOL = "pool.";
    
    /**
     * Key for poolConfig property : lifo
     */
    public static final String KEY_LIFO = "lifo";
    
    /**
     * Key for poolConfig property : maxActive
     */    
    public static final String KEY_MAX_ACTIVE = "maxactive";

    /**
     * Key for poolConfig property : maxIdle
     */    
    public static final String KEY_MAX_IDLE = "maxidle";
    
    /**
     * Key for poolConfig property : minIdle
     */    
    public static final String KEY_MIN_IDLE = "minidle";

    /**
     * Key for poolConfig property : maxWaitTimeMillis
     */    
    public static final String KEY_MAX_WAIT_TIME_MILLIS = "maxwaittimemillis";

    /**
     * Key for poolConfig property : numTestsPerEvictionRun
     */    
    public static final String KEY_NUM_TESTS_PER_EVICTION_RUN = "numtestsperevictionrun";
    
    /**
     * Key for poolConfig property : minEvictableIdleTimeMillis
     */    
    public static final String KEY_MIN_EVICTABLE_IDLE_TIME_MILLIS = "minevictableidletimemillis";

    /**
     * Key for poolConfig property : softMinEvictableIdleTimeMillis
     */    
    public static final String KEY_SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS = "softminevictableidletimemillis";
    
    /**
     * Key for poolConfig property : timeBetweenEvictionRunsMillis
     */    
    public static final String KEY_TIME_BETWEEN_EVICTION_RUN_MILLIS = "timebetweenevictionrunsmillis";

    /**
     * Key for poolConfig property : testOnBorrow
     */    
    public static final String KEY_TEST_ON_BORROW = "testonborrow";

    /**
     * Key for poolConfig property : testOnReturn
     */    
    public static final String KEY_TEST_ON_RETURN = "testonreturn";    


    /**
     * Key for poolConfig property : testWhileIdle
     */    
    public static final String KEY_TEST_WHILE_IDLE = "testwhileidle";
    
    /**
     * Key for poolConfig property : whenExhaustedAction
     */    
    public static final String KEY_WHEN_EXHAUSTED_ACTION = "whenexhaustedaction";    

    /**
     * Key for poolConfig property : numPreCreate
     */    
    public static final String KEY_NUM_PRE_CREATE = "numprecreate";

    /**
     * Key for poolConfig property : numConnectFailuresForFailOver
     */    
    public static final String KEY_NUM_CONNECT_FAILURES_FOR_FAILOVER = "numconnectfailurestotriggerfailover";    
    
    /**
     * Default value of lifo  
     *  
     */    
    public static final boolean DEFAULT_VALUE_LIFO = true;

    /**
     * Default value of maxActive  
     *  
     */    
    public static final int DEFAULT_VALUE_MAX_ACTIVE = 64;
    
    /**
     * Default value of maxIdle  
     *  
     */    
    public static final int DEFAULT_VALUE_MAX_IDLE = 16;

    /**
     * Default value of minIdle  
     *  
     */    
    public static final int DEFAULT_VALUE_MIN_IDLE = 0;

    /**
     * Default value of maxWaitTimeMillis  
     *  
     */    
    public static final long DEFAULT_VALUE_MAX_WAIT_TIME_MILLIS = -1;

    /**
     * Default value of minEvictableIdleTimeMillis  
     *  
     */    
    public static final long DEFAULT_VALUE_MIN_EVICTABLE_IDLE_TIME_MILLIS = -1;

    /**
     * Default value of softMinEvictableIdleTimeMillis  
     *  
     */    
    public static final long DEFAULT_VALUE_SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS = -1;

    /**
     * Default value of timeBetweenEvictionRunsMillis  
     *  
     */    
    public static final long DEFAULT_VALUE_TIME_BETWEEN_EVICTION_RUN_MILLIS = -1;
    
    /**
     * Default value of testOnBorrow  
     *  
     */    
    public static final boolean DEFAULT_VALUE_TEST_ON_BORROW = false;

    /**
     * Default value of testOnReturn  
     *  
     */    
    public static final boolean DEFAULT_VALUE_TEST_ON_RETURN = false;

    /**
     * Default value of testWhileIdle  
     *  
     */    
    public static final boolean DEFAULT_VALUE_TEST_WHILE_IDLE = false;    

    /**
     * Default value of whenExhaustedAction  
     *  
     */    
    public static final String DEFAULT_VALUE_WHEN_EXHAUSTED_ACTION = VALUE_WHEN_EXHAUSTED_ACTION_BLOCK;

    /**
     * Default value of numPreCreate  
     *  
     */    
    public static final int DEFAULT_VALUE_PRE_CREATE = 0;  

    /**
     * Default value of numConnectFailuresForFailOver  
     *  
     */    
    public static final int DEFAULT_VALUE_CONNECT_FAILURES_FOR_FAILOVER = 1;
    
    /**
     * Number of connections that should be precreated.
     */    
    public int numPreCreate = DEFAULT_VALUE_PRE_CREATE;

    /**
     * Number of connections that fail successively after which the failover decision is taken
     */
    public int numConnFailsForFailOver = DEFAULT_VALUE_CONNECT_FAILURES_FOR_FAILOVER;
    

    // Retrieve some useful strings for debugging support
    private static String sdkDID;                                      
    private static String sdkHostName;
    private static String sdkHostIP;
    private static String sdkPath;

    static {
        // Placeholders stay in place if a lookup fails. Each lookup has its own catch, so one
        // failure does not skip the others.
        sdkDID = "";
        sdkHostName = "[Unable to Resolve]";
        sdkHostIP = "[Unable to Resolve]";
        sdkPath = "[Unable to Find]";
        
        // Retrieve DID, HostName, HostIP, ClassPath
        try { sdkDID = RandomStringUtils.randomAlphanumeric(4); } catch ( Throwable t ) { }
        try { sdkHostName =  InetAddress.getLocalHost().getHostName(); } catch ( Throwable t ) { }                
        try { sdkHostIP =  InetAddress.getLocalHost().getHostAddress(); } catch ( Throwable t ) { }                
        // getResource returns null when the resource is not found. The resulting exception is
        // caught and the placeholder is kept.
        try { sdkPath = PoolConfig.class.getResource("/com/quateren/core/pool/config/PoolConfig.class").getPath();           
        } catch(Throwable t) { }
    }
    
	public abstract ObjectFactory createPoolableObjectFactory();
	
	protected PoolConfig() { }
	
    /**
     * A null prefix becomes "pool." and a null suffix becomes "". For example, suffix ".2" reads
     * "pool.maxactive.2". Keys are the lower-case constants above, and each missing key falls back
     * to the default passed alongside it.
     */
    public void init(Map propertyMap, String prefix, String suffix) throws ConfigurationException {

        if(prefix == null) {
            prefix = PREFIX_POOL;
        }
        
        if(suffix == null) {
            suffix = "";
        }
        
        this.maxActive = MapUtils.getInt(propertyMap, prefix + KEY_MAX_ACTIVE + suffix, DEFAULT_VALUE_MAX_ACTIVE);
        
        // Ensures that MaxActive is greater than Zero
        if (this.maxActive <= 0) {
            throw new ConfigurationException(0, "MaxActive should be greater than 0");
        }

        this.maxIdle = MapUtils.getInt(propertyMap, prefix + KEY_MAX_IDLE + suffix, DEFAULT_VALUE_MAX_IDLE);
        this.minIdle = MapUtils.getInt(propertyMap, prefix + KEY_MIN_IDLE + suffix, DEFAULT_VALUE_MIN_IDLE);

        // In commons-pool, a negative maxWait means a BLOCK pool waits without limit.
        this.maxWait = MapUtils.getLong(propertyMap, prefix + KEY_MAX_WAIT_TIME_MILLIS + suffix, DEFAULT_VALUE_MAX_WAIT_TIME_MILLIS);
        // The default is maxActive, so each eviction run can test every object. For example,
        // maxActive 64 gives 64 tests per run.
        this.numTestsPerEvictionRun = MapUtils.getInt(propertyMap, prefix + KEY_NUM_TESTS_PER_EVICTION_RUN + suffix, this.maxActive);

        // In commons-pool, a non-positive idle time disables that kind of eviction, and a
        // non-positive time between runs starts no evictor. This makes the -1 defaults mean no
        // eviction.
        this.minEvictableIdleTimeMillis = MapUtils.getLong(propertyMap, prefix + KEY_MIN_EVICTABLE_IDLE_TIME_MILLIS + suffix, DEFAULT_VALUE_MIN_EVICTABLE_IDLE_TIME_MILLIS);
        this.softMinEvictableIdleTimeMillis = MapUtils.getLong(propertyMap, prefix + KEY_SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS + suffix, DEFAULT_VALUE_SOFT_MIN_EVICTABLE_IDLE_TIME_MILLIS);
        this.timeBetweenEvictionRunsMillis = MapUtils.getLong(propertyMap, prefix + KEY_TIME_BETWEEN_EVICTION_RUN_MILLIS + suffix, DEFAULT_VALUE_TIME_BETWEEN_EVICTION_RUN_MILLIS);

        this.testOnBorrow = MapUtils.getBoolean(propertyMap, prefix + KEY_TEST_ON_BORROW + suffix, DEFAULT_VALUE_TEST_ON_BORROW);
        this.testOnReturn = MapUtils.getBoolean(propertyMap, prefix + KEY_TEST_ON_RETURN + suffix, DEFAULT_VALUE_TEST_ON_RETURN);
        this.testWhileIdle = MapUtils.getBoolean(propertyMap, prefix + KEY_TEST_WHILE_IDLE + suffix, DEFAULT_VALUE_TEST_WHILE_IDLE);

        String whenExhaustActionStr = MapUtils.getString(propertyMap, prefix + KEY_WHEN_EXHAUSTED_ACTION + suffix, DEFAULT_VALUE_WHEN_EXHAUSTED_ACTION);        
        // The value may be a name or a digit, as handled by setWhenExhaustedAction.
        setWhenExhaustedAction(whenExhaustActionStr);    

        numPreCreate = MapUtils.getInt(propertyMap, prefix + KEY_NUM_PRE_CREATE + suffix, DEFAULT_VALUE_PRE_CREATE);
        
        // No range check is applied to this value or to numPreCreate.
        numConnFailsForFailOver = MapUtils.getInt(propertyMap, prefix + KEY_NUM_CONNECT_FAILURES_FOR_FAILOVER + suffix, DEFAULT_VALUE_CONNECT_FAILURES_FOR_FAILOVER);
        
    }
    
    /*
     * Method to set when Exhausted Action
     */
    public void setWhenExhaustedAction(String exhaustActionStr) {

        // Names match case-insensitively. The digits "0", "1" and "2" match the commons-pool codes
        // for FAIL, BLOCK and GROW. Anything else, including null or " 2", falls back to BLOCK.
        if (VALUE_WHEN_EXHAUSTED_ACTION_FAIL.equalsIgnoreCase(exhaustActionStr) || "0".equals(exhaustActionStr)) {
            this.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
        } else if (VALUE_WHEN_EXHAUSTED_ACTION_BLOCK.equalsIgnoreCase(exhaustActionStr) || "1".equals(exhaustActionStr)) {
            this.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        } else if (VALUE_WHEN_EXHAUSTED_ACTION_GROW.equalsIgnoreCase(exhaustActionStr) || "2".equals(exhaustActionStr)) {
            this.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_GROW;
        }  else {
            this.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        }
 
    }
    /**
     * Dumps the pool config values in log for debugging purposes
     *
     */
    public void dump() {
        logger.info("  SDKDID.......................... : " + sdkDID);
        logger.info("  SDKHostName..................... : " + sdkHostName);
        logger.info("  SDKHostIP....................... : " + sdkHostIP);
        logger.info("  SDKPath......................... : " + sdkPath);
        logger.info("  MaxActive....................... : " + this.maxActive);
        logger.info("  MaxIdle......................... : " + this.maxIdle);        
        logger.info("  MaxWaitTimeMillis............... : " + this.maxWait);
        logger.info("  MinEvictableIdleTimeMillis...... : " + this.minEvictableIdleTimeMillis);
        logger.info("  TimeBetweenEvictionRunsMillis... : " + this.timeBetweenEvictionRunsMillis);    
        logger.info("  NumPreCreate.................... : " + this.numPreCreate);
        logger.info("  ConnectFailuresToTriggerFailover : " + this.numConnFailsForFailOver);        
        logger.info("  MinIdle........................ : " + this.minIdle);
        // This logs the numeric commons-pool code, not the name.
        logger.info("  WhenExhaustedAction............ : " + this.whenExhaustedAction);        
        logger.info("  TestOnBorrow................... : " + this.testOnBorrow);
        logger.info("  TestOnReturn................... : " + this.testOnReturn);
        logger.info("  TestWhileIdle.................. : " + this.testWhileIdle);
        logger.info("  NumTestsPerEvictionRun......... : " + this.numTestsPerEvictionRun);        
        logger.info("  SoftMinEvictableIdleTimeMillis. : " + this.softMinEvictableIdleTimeMillis);
        
    }
    
    /**
     * Subclasses supply the key that identifies this pool's target.
     */
    public abstract String getConfigKey();

    /**
     * @return Returns the sdkDID.
     */
    public static String getSdkDID() {
        return sdkDID;
    }
    
    /**
     * @return Returns the sdkHostName.
     */
    public static String getSdkHostName() {
        return sdkHostName;
    }
    
    /**
     * @return Returns the sdkHostIP.
     */
    public static String getSdkHostIP() {
        return sdkHostIP;
    }
    
    /**
     * @return Returns the sdkPath.
     */
    public static String getSdkPath() {
        return sdkPath;
    }
    
}
