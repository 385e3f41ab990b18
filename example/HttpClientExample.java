/*
 * Loads a properties file, sets up pooled HTTP connections from the entries under a given prefix,
 * and sends the same GET three times through one client. Each request gets its own method object,
 * and that object hands its connection back before the next request starts. The calling thread's
 * timing totals are printed at the end, and the manager is released even when a step throws.
 */
import com.quateren.core.httpclient.HttpClient;
import com.quateren.core.httpclient.HttpConnectionManager;
import com.quateren.core.util.PerfCounters;
import com.quateren.core.util.PerfCountersPerThread;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Sends GET &lt;path&gt; a few times through pooled connections to the servers that a properties
 * file names, and prints what came back and the calling thread's counters.
 *
 * Usage: java -cp "target/classes:target/dependency/*" example/HttpClientExample.java
 * &lt;properties file&gt; &lt;prefix&gt; &lt;path&gt;
 */
public class HttpClientExample {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        // The path of the properties file is the first argument; the prefix and the request path
        // are the second and third.
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        HttpConnectionManager manager = new HttpConnectionManager();
        manager.init(properties, args[1]);
        try {
            HttpClient client = new HttpClient(manager);
            for (int i = 1; i <= 3; i++) {
                // A fresh method object per attempt, as each one carries the state of a single
                // request and response.
                GetMethod get = new GetMethod(args[2]);
                try {
                    int status = client.executeMethod(get);
                    System.out.println("GET " + i + ": " + status + " " + get.getResponseBodyAsString());
                } catch (Exception e) {
                    System.out.println("GET " + i + ": " + e);
                } finally {
                    // Gives the connection back to the manager, so the next iteration can take it
                    // from the pool.
                    get.releaseConnection();
                }
            }
            // These are the main thread's totals from all three requests.
            PerfCounters counters = PerfCountersPerThread.getCounters();
            System.out.println("ms to create " + counters.getTmToCreateObj() + ", to get from pool "
                    + counters.getTmToGetObjFromPool() + ", to write " + counters.getTmToWrite() + ", to read "
                    + counters.getTmToRead() + ", to release " + counters.getTmToReleaseObjToPool());
        } finally {
            manager.release();
        }
    }
}
