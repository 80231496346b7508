package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerThreadStarter;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.jco.util.ObjectList;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * JCoServer interface implementation.
 */
public class DefaultServer implements JCoServer {

    /**
     * Bootstrap instance.
     */
    static final JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();
    static enum ConfigurationState {
        /**
         * The configuration is neither changed nor removed.
         */
        VALID,
        /**
         * If a new configuration with the same server name appears.
         */
        CHANGED,
        /**
         * If the configuration has been removed.
         */
        DELETED
    }
    private ConfigurationState configurationState = ConfigurationState.VALID;
    /**
     * Middleware interface.
     */
    private JCoMiddleware middleware = jcoRuntime.getMiddlewareInstance();
    private JCoMiddleware.ServerGroup mwServerGroup = middleware.getListenerGroupInterface();
    private DefaultServerManager serverManager;
    private RepositoryBox<JCoRepository> repositoryBox;
    private JCoServerThreadStarter runnableStarter;
    private JCoServerTIDHandler tidHandler;
    private JCoServerUnitIDHandler unitIDHandler;
    private JCoServerSecurityHandler securityHandler;
    private JCoServerCallHandlerFactory callHandlerFactory;
    private List<DefaultServerWorker> listeners = new ArrayList<DefaultServerWorker>(); // current server threads
    private int minWorkerCount = 0; // how many server threads are at min
    private int maxWorkerCount = 0; // how many server threads are at max
    /**
     * Decremented when a worker is marked stopping. It can be smaller than listeners.size() until
     * those workers have removed themselves.
     */
    private int currentWorkerCount = 0; // how many server threads are currently started
    private int currentRequestsInProcess = 0; // how many requests are currently in process
    private int connectionCount = 0; // actual connection count
    private List<ServerConnection> connections = new ArrayList<ServerConnection>();
    /**
     * Server name.
     */
    private String name;
    /**
     * Connection attributes.
     */
    protected String connParams;
    /**
     * Server properties.
     */
    private Properties properties;
    /**
     * Server startup delay in seconds.
     */
    private int startupDelay;
    /**
     * Maximal server startup delay in seconds.
     */
    private int maxStartupDelay = -255;
    private long lastRegisterTime = 0; // last time tried to check the number of server connections in milliseconds
    /**
     * Requests queue
     */
    private RequestQueue requestQueue = new RequestQueue();
    private DefaultServerWorker controller;
    private JCoServerState state = JCoServerState.STOPPED;
    private DefaultThroughput throughput = null;
    private ServerMonitor monitor = null;
    private ObjectList<JCoServerExceptionListener> serverExceptionListeners = new ObjectList<JCoServerExceptionListener>();
    private ObjectList<JCoServerErrorListener> serverErrorListeners = new ObjectList<JCoServerErrorListener>();
    private ObjectList<JCoServerStateChangedListener> serverStateChangedListeners = new ObjectList<JCoServerStateChangedListener>();

    /**
     * Constructor
     * @param serverProperties Server properties
     * @throws JCoException if properties are invalid
     */
    protected DefaultServer(Properties serverProperties) throws JCoException {
        // Runs before serverManager is set. In JTS serverManager stays null.
        update(serverProperties);
        if (!Environment.inJTS()) {
            serverManager = (DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance();
        }
    }

    /**
     * Applies the connection count and the max startup delay from the properties.
     * If new properties are passed, they replace the current ones, but the
     * server group key of the old properties is kept.
     *
     * @param serverProperties new server properties or null to keep the current ones.
     */
    final void updateRunning(Properties serverProperties) {
        Properties outdated = null;
        if (serverProperties != null) {
            outdated = properties;
            properties = (Properties) serverProperties.clone();
        }

        String connCountValue = properties.getProperty("jco.server.connection_count");
        if (connCountValue != null) {
            int connCount = Integer.parseInt(connCountValue);
            setConnectionCount(connCount);
        }
        String value = properties.getProperty("jco.server.max_startup_delay");
        if (value != null) {
            try {
                maxStartupDelay = Integer.parseInt(value);
            }
            catch (Exception ex) {
                if (Trace.isOn(Trace.WARNING, true)) {
                    Trace.fireTrace(Trace.WARNING, "[JCoAPI] JCoServer.updateRunning: Value of property jco.server.max_startup_delay not an integer: '" + value + "'");
                }
                maxStartupDelay = -255;
            }
        }
        // The clone brings in the new properties without the group key that was set on the running
        // instance, so the old key is copied back.
        if (outdated != null) properties.setProperty("jco.server.group_key", outdated.getProperty("jco.server.group_key"));
    }

    /**
     * Copy all call back handlers and all listeners from the old server,
     * if such server exists.
     * @param oldServer the same named server from the previous instance of
     *                  JCoServerFactory or null, if such server does not exists.
     */
    protected void updateOnChange(DefaultServer oldServer) throws JCoException {
        if (oldServer != null) {
            // Handlers, thread starter, throughput and listeners carry over. Properties and
            // repositories come from the new configuration.
            callHandlerFactory = oldServer.callHandlerFactory;
            securityHandler = oldServer.securityHandler;
            tidHandler = oldServer.tidHandler;
            unitIDHandler = oldServer.unitIDHandler;
            runnableStarter = oldServer.runnableStarter;
            throughput = oldServer.throughput;
            int size = 0;
            // Each old list is copied under its own lock so concurrent additions or removals do
            // not disturb the copy.
            synchronized (oldServer.serverErrorListeners) {
                size = oldServer.serverErrorListeners.size();
                for (int i = 0; i < size; i++) {
                    serverErrorListeners.add(oldServer.serverErrorListeners.get(i));
                }
            }
            synchronized (oldServer.serverExceptionListeners) {
                size = oldServer.serverExceptionListeners.size();
                for (int i = 0; i < size; i++) {
                    serverExceptionListeners.add(oldServer.serverExceptionListeners.get(i));
                }
            }
            synchronized (oldServer.serverStateChangedListeners) {
                size = oldServer.serverStateChangedListeners.size();
                for (int i = 0; i < size; i++) {
                    serverStateChangedListeners.add(oldServer.serverStateChangedListeners.get(i));
                }
            }
        }
    }

    /**
     * Parses the server properties.
     * 1) Checks all server properties.
     * 2) If a repository destination is defined, takes its repository.
     * 3) Applies the repository mapping rules, each rule maps systems to the
     *    repository of a destination.
     *
     * @param serverProperties new server properties
     * @throws JCoException if server properties contain incorrect settings
     */
    final void update(Properties serverProperties) throws JCoException {
        checkProperties(serverProperties);
        Properties outdated = properties;
        properties = (Properties) serverProperties.clone();
        // Passing null applies connection count and max startup delay from the fresh copy without
        // replacing the properties again.
        updateRunning(null);
        String repositoryDestination = properties.getProperty("jco.server.repository_destination");
        if (repositoryDestination != null) {
            // A destination name that resolves to null is reported as a configuration error.
            JCoDestination rDest = JCoDestinationManager.getDestination(repositoryDestination);
            if (rDest == null) {
                throw new JCoException(101,
                                       "JCO_ERROR_CONFIGURATION",
                                       "Unable to find repository destination " + repositoryDestination);
            }
            try {
                setRepository(rDest.getRepository());
            }
            catch (JCoException e) {
                // The group and key of the cause are kept, only the message changes.
                throw new JCoException(e.getGroup(), e.getKey(), "Unable to get repository", e);
            }
        }
        // Each rule maps every listed system to the repository of its destination. A later rule
        // for the same system replaces the earlier mapping, and the replacement is traced.
        MappingRuleParser rulesParser = MappingRuleParser.parse(properties);
        if (rulesParser != null) {
            while (rulesParser.hasNextRule()) {
                rulesParser.nextRule();
                String destination = rulesParser.getCurrentDestination();
                JCoDestination rDest = JCoDestinationManager.getDestination(destination);
                if (rDest == null) {
                    throw new JCoException(101,
                                           "JCO_ERROR_CONFIGURATION",
                                           "Unable to find repository destination " + destination
                                            + " specified by the repository mapping " + rulesParser.getCurrentRule());
                }
                JCoRepository repository = rDest.getRepository();
                while (rulesParser.hasNextSystem()) {
                    setRepositoryMappingRule(rulesParser.nextSystem(), repository);
                }
            }
        }
        // The group key from the previous properties survives a reconfiguration, as in
        // updateRunning.
        if (outdated != null) properties.setProperty("jco.server.group_key", outdated.getProperty("jco.server.group_key"));
    }

    /**
     * Allows the server key to be set directly and reinitializes the
     * middleware server group with the properties.
     *
     * @param key server key (serial number)
     */
    final void setServerKey(String key) {
        properties.setProperty("jco.server.group_key", key);
        // Changing the key requires reinitializing the middleware server group. connParams holds
        // the result.
        connParams = mwServerGroup.initialize(properties);
    }
    /**
     * Returns server key
     *
     * @return the Server key (serial number)
     */
    public final String getServerKey() {
        return properties.getProperty("jco.server.group_key");
    }

    /**
     * Sets the name of this server.
     *
     * @param serverName name of the server
     *
     * @see #getServerName()
     */
    final void setServerName(String serverName) {
        name = serverName;
    }

    /**
     * Returns the name of this server. If no name was set, the name is
     * taken from the server properties.
     *
     * @return server's name
     */
    public final String getServerName() {
        if (name == null) {
            name = properties.getProperty("jco.server.name");
        }
        return name;
    }

    public String getGatewayHost() {
        return properties.getProperty("jco.server.gwhost");
    }

    public String getGatewayService() {
        return properties.getProperty("jco.server.gwserv");
    }

    public String getMySncName() {
        return properties.getProperty("jco.server.snc_myname");
    }

    public String getProgramID() {
        return properties.getProperty("jco.server.progid");
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getSAPRouterString() {
        return properties.getProperty("jco.server.saprouter");
    }

    public String getSncLibrary() {
        return properties.getProperty("jco.server.snc_lib");
    }

    public boolean getSncMode() {
        // A missing snc_mode counts as "0". Any other value counts as on.
        return !properties.getProperty("jco.server.snc_mode", "0").equals("0");
    }

    public int getSncQOP() {
        // Defaults to 8 when absent. A non-integer value throws NumberFormatException here.
        return Integer.parseInt(properties.getProperty("jco.server.snc_qop", "8"));
    }

    public String getRepositoryDestination() {
        return properties.getProperty("jco.server.repository_destination");
    }

    public int getConnectionCount() {
        return connectionCount;
    }

    public int getCurrentConnectionCount() {
        return connections.size();
    }

    /* JCoServerMonitor getter methods */
    public int getCurrentServerRunnableCount() {
        return listeners.size();
    }
    public int getServeRunnableCount() {
        return getConnectionCount();
    }
    public int getMaxUsedServerRunnableCount() {
        return requestQueue.getMaxWorkingThreadsCount();
    }
    public int getMaxQueuedRequestsCount() {
        return requestQueue.getMaxQueuedRequestsCount();
    }

    /**
     * Returns Middleware interface.
     * @return Middleware interface
     */
    final JCoMiddleware.ServerGroup getMiddlewareInterface() {
        return mwServerGroup;
    }

    /**
     * Returns the queue of the incoming requests.
     * @return the RequestQueue instance
     */
    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Adds current listener to listeners list, called by the server and its runnable.
     * If a listener is the first listener to be added, then registers this server to the server manager.
     *
     * @param listener DefaultServerWorker
     */
    void addListener(DefaultServerWorker listener) {
        synchronized (listeners) {
            // The first worker registers the server with the server manager.
            if (listeners.isEmpty()) {
                DefaultServerManager srvManager = (DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance();
                srvManager.addServer(this);
            }
            listeners.add(listener);
        }
    }

    /**
     * Unbinds the worker from its connection.
     *
     * @param worker DefaultServerWorker
     */
    void releaseListener(DefaultServerWorker worker) {
        worker.conn = null; // listener is no longer bound to the connection
    }

    /**
     * Removes current listener from listeners and destroys it.
     *
     * @param worker DefaultServerWorker
     */
    void removeListener(DefaultServerWorker worker) {
        if (Trace.isOn(Trace.PATH2)) {
            Trace.fireTrace(Trace.PATH2, "[JCoAPI] JCoServer.removeListener in " + Thread.currentThread().getName());
        }
        synchronized (listeners) {
            listeners.remove(worker);
        }
        // The worker is destroyed outside the listeners lock.
        worker.destroy();
    }

    /**
     * Removes current connection from the connections list.
     *
     * @param conn ServerConnection to remove.
     */
    void removeConnection(ServerConnection conn) {
        synchronized (connections) {
            connections.remove(conn);
        }
    }

    /**
     * Release this server. Fails if runnables are still running, otherwise aborts
     * all queued requests and closes all opened connections.
     */
    void destroy() {
        if (Trace.isOn(Trace.INFO)) {
            Trace.fireTrace(Trace.INFO, "[JCoAPI] JCO.Server.destroy group " + getServerKey());
        }
        synchronized (listeners) { // release all server proxies
            // Releasing is refused while any worker is still registered.
            if (listeners.size() > 0) throw new JCoRuntimeException(136,
                                                                    "JCO_ERROR_ILLEGAL_STATE",
                                                                    "jco server can only be released if all workers are stopped ["
                                                                    + listeners.size()
                                                                    + " are still running]");
        }
        synchronized (requestQueue) { //  abort all requests
            while (requestQueue.size() > 0) {
                ServerConnection conn = requestQueue.remove(0);
                if (conn.isValid()) {
                    // The controller worker is reused to send the abort on each queued connection
                    // that is still valid. Exceptions are ignored so the remaining requests are
                    // still aborted.
                    controller.conn = conn;
                    try {
                        controller.abort("Request cannot be dispatched. All listeners are stopped by the application.");
                    }
                    catch (Exception e) { }
                }
            }
            // Wakes any thread still waiting on the queue.
            requestQueue.notifyAll();
        }
        synchronized (connections) { // release all connections
            while (!connections.isEmpty()) {
                ServerConnection conn = connections.remove(connections.size() - 1);
                closeConnection(conn);
            }
        }
    }

    /**
     * Marks the instance as "deleted", i.e. the loaded server configuration
     * was removed.
     */
    void markDeleted() {
        configurationState = ConfigurationState.DELETED;
    }

    /**
     * Marks the instance as "changed", i.e. a new server configuration with the same name
     * appears or the old configuration was just replaced by a new configuration.
     */
    void markChanged() {
        configurationState = ConfigurationState.CHANGED;
    }

    /**
     * Returns true, if the instance was not marked as deleted or as changed.
     * @return true if the configuration is still valid
     */
    public boolean isValid() {
        return configurationState == ConfigurationState.VALID;
    }

    private void setState(JCoServerState newState) {
        // Setting the same state again fires no event.
        if (state == newState) return;
        JCoServerState oldState = state;
        state = newState;
        fireServerStateChangeOccurred(oldState, newState);
    }
    /**
     * Changed under the request queue lock because adjustConnectionCount reads it under the same
     * lock.
     */
    void increaseRequestsInProcess() {
        synchronized (requestQueue) {
            currentRequestsInProcess++;
        }
    }
    void decreaseRequestsInProcess() {
        synchronized (requestQueue) {
            currentRequestsInProcess--;
        }
    }

    /**
     * Adds new error listener.
     *
     * @param listener listener to be informed about errors in this server
     */
    public void addServerErrorListener(JCoServerErrorListener listener) {
        synchronized (serverErrorListeners) {
            serverErrorListeners.add(listener);
        }
    }

    /**
     * Adds new exception listener.
     *
     * @param listener listener to be informed about exceptions in this server
     */
    public void addServerExceptionListener(JCoServerExceptionListener listener) {
        synchronized (serverExceptionListeners) {
            serverExceptionListeners.add(listener);
        }
    }

    /**
     * Adds new state changed listener.
     *
     * @param listener listener to be informed about state changes of this server
     */
    public void addServerStateChangedListener(JCoServerStateChangedListener listener) {
        synchronized (serverStateChangedListeners) {
            serverStateChangedListeners.add(listener);
        }
    }


    /**
     * Removes the error listener
     *
     * @param listener the specified listener is not longer
     *                 observed for error by the server
     */
    public void removeServerErrorListener(JCoServerErrorListener listener) {
        synchronized (serverErrorListeners) {
            serverErrorListeners.remove(listener);
        }
    }

    /**
     * Removes the exception listener.
     *
     * @param listener the specified listener is not longer
     *                 observed for exception by the server
     */
    public void removeServerExceptionListener(JCoServerExceptionListener listener) {
        synchronized (serverExceptionListeners) {
            serverExceptionListeners.remove(listener);
        }
    }

    /**
     * Removes the state changed listener.
     *
     * @param listener the specified listener is not longer
     *                 informed about state changes by the server
     */
    public void removeServerStateChangedListener(JCoServerStateChangedListener listener) {
        synchronized (serverStateChangedListeners) {
            serverStateChangedListeners.remove(listener);
        }
    }

    /**
     * Checks the settings are suitable for connection to SAP backend.
     *
     * @throws JCoException if properties are invalid
     */
    public void check() throws JCoException {
        serverManager.getNumServerConnections(properties);
    }

    /**
     * Checks all server properties.
     * @param serverProperties properties to check
     * @throws JCoException if the parameters are incorrect. The exception key describes an error code.
     */
    static void checkProperties(Properties serverProperties) throws JCoException {
        if (Environment.inJTS()) {
            // In JTS only the connection count is set, to 1, and all other checks are skipped.
            // This modifies the caller's Properties object before it is cloned.
            serverProperties.setProperty("jco.server.connection_count", "1");
        }
        else {
            String value;
            // gateway host (jco.server.gwhost) must be set
            if ((value = serverProperties.getProperty("jco.server.gwhost")) == null || value.trim().length() == 0)
                throw new JCoException(101,
                                       "gateway host (jco.server.gwhost) is " + (value == null ? "null" : "empty"));
            // gateway service (jco.server.gwserv) must be set
            if ((value = serverProperties.getProperty("jco.server.gwserv")) == null || value.trim().length() == 0)
                throw new JCoException(101,
                                       "gateway service (jco.server.gwserv) is " + (value == null ? "null" : "empty"));
            // program ID (jco.server.progid) must be set
            if ((value = serverProperties.getProperty("jco.server.progid")) == null || value.trim().length() == 0)
                throw new JCoException(101, "program ID (jco.server.progid) is " + (value == null ? "null" : "empty"));
            /* check SNC properties */
            // jco.server.snc_mode is optional, so don't throw an exception when it is not set.
            value = serverProperties.getProperty("jco.server.snc_mode");
            // QOP is validated only when snc_mode is exactly "1".
            if ("1".equals(value)) { // if SNC mode = 1 on
                // jco.server.snc_qop is optional, so don't throw an exception when it is not set.
                if ((value = serverProperties.getProperty("jco.server.snc_qop")) != null) {
                    int qop = 0;
                    try {
                        qop = Integer.parseInt(value);
                    }
                    catch (NumberFormatException nfe) {
                        throw new JCoException(101,
                                                                "SNC QOP (jco.server.snc_qop) is not a number [" + value + "]");
                    }
                    // Valid QOP range is 1..9.
                    if (qop < 1 || qop > 9) {
                        throw new JCoException(101,
                                                               "SNC QOP (jco.server.snc_qop) = " + value + " is not in the valid range [1..9]");
                    }
                }
            }
            // if connection count is set we parse it for correctness
            value = serverProperties.getProperty("jco.server.connection_count");
            int count = -1;
            if (value != null) {
                try {
                    count = Integer.parseInt(value);
                }
                catch (NumberFormatException nfe) {
                    throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
                                           "connection count (jco.server.connection_count) is not a number [" + value + "]");
                }
                // Valid connection count range here is 1..99.
                if (count < 1 || count > 99)
                    throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
                                           "invalid connection count (jco.server.connection_count) " + value + ". Valid range is [1..99], recommended value is 2");
            }
            if ((value = serverProperties.getProperty("jco.server.max_startup_delay")) != null) {
                try {
                  int maxDelay = Integer.parseInt(value);
                  // A negative value is turned into a NumberFormatException so that one handler
                  // reports both non-numbers and negatives.
                  if (maxDelay < 0) {
                    throw new NumberFormatException("negative max startup delay is not allowed");
                  }
                } catch (NumberFormatException ex) {
                  throw new JCoException(101,
                      "JCO_ERROR_CONFIGURATION", "Invalid max startup delay [" + value + "]: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Collects every configuration problem before throwing, so one exception reports them all.
     */
    protected void checkRuntimeConfiguration() throws JCoRuntimeException {
        StringBuilder error = new StringBuilder();
        if (callHandlerFactory == null) {
            error.append("call handler factory is null");
        } else if ((!(callHandlerFactory instanceof JCoServerFunctionHandlerFactory))
                && (!(callHandlerFactory instanceof JCoServerRequestHandlerFactory))) {
            error.append("not supported type of handler factory ").append(callHandlerFactory.getClass().getName())
                    .append(" is neither JCoServerFunctionHandlerFactory nor JCoServerRequestHandlerFactory");
        } else if ((callHandlerFactory instanceof JCoServerFunctionHandlerFactory)
                && (callHandlerFactory instanceof JCoServerRequestHandlerFactory)) {
            error.append("not supported type of handler factory ").append(callHandlerFactory.getClass().getName())
                    .append(" implements both JCoServerFunctionHandlerFactory and JCoServerRequestHandlerFactory");
        }
        if (repositoryBox == null) {
            if (error.length() > 0) error.append(", ");
            error.append("repository is not defined");
        }
        // Allowed connection count range is 1..100.
        if (connectionCount <= 0 || connectionCount > 100) {
            if (error.length() > 0) error.append(", ");
            error.append("connection count [").append(connectionCount).append("] is invalid (allowed range is [1..100])");
        }
        if (Trace.isOn(Trace.INFO)) {
            StringBuilder trc = new StringBuilder();
            trc.append("[JCoAPI] JCoServer.start() on ").append(getServerKey()).append(", connection count ").append(connectionCount);
            if (error.length() > 0) {
                trc.append(". Unable to start the server due to wrong configuration:").append(error);
            }
            Trace.fireTrace(Trace.INFO, trc.toString());
        }
        if (error.length() > 0) {
            throw new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION",
                    error.insert(0, "Unable to start the server, because of ").toString());
        }
    }

    /**
     * Starts this server with the minimal number of server runnables.
     */
    public void start() {
        if (Trace.isOn(Trace.INFO, true)) {
            Trace.fireTrace(Trace.INFO, "[JCoAPI] JCoServer.start() on server " + name + " with key [" + getServerKey() + "]");
        }
        // An instance whose configuration was changed or removed cannot start. The caller must get
        // a new instance from the factory.
        if (configurationState != ConfigurationState.VALID) {
            StringBuilder buf = new StringBuilder("Server configuration ").append(name).append(" was ");
            if (configurationState == ConfigurationState.CHANGED) {
                buf.append("changed. Please get an updated instance of the server from the JCoServerFactory.");
            } else {
                buf.append("removed. Check your configuration");
            }
            if (Trace.isOn(Trace.INFO, true)) {
                Trace.fireTrace(Trace.INFO, "[JCoAPI] " + buf.toString());
            }
            throw new JCoRuntimeException(181,
                                          "JCO_ERROR_SERVER_DATA_INVALID",
                                          buf.toString());
        }
        // Start, stop and adjustConnectionCount all lock the request queue, so state changes and
        // worker starts do not interleave.
        synchronized (getRequestQueue()) {
            if (state != JCoServerState.STOPPED)
                throw new JCoRuntimeException(136,
                                              "JCO_ERROR_ILLEGAL_STATE",
                                              "JCo server is currently running. Current server state is " + state.toString());
            checkRuntimeConfiguration();
            if (!Environment.inJTS()) { // check whether a server with "the same" registration parameters already running.
                String serverKey = DefaultServerManager.computeGroupKey(properties);
                // Only one server per group key may run in this process.
                if (serverManager.isAvailable(serverKey)) {
                    throw new JCoRuntimeException(106,
                                                                      "JCO_ERROR_RESOURCE",
                                                                      "a server with the same properties is running " + properties.toString());
                }
                // The controller is created once and reused on later starts.
                if (controller == null) {
                    controller = new DefaultServerWorker(this);
                }
            }
            setState(JCoServerState.STARTED);
            start(minWorkerCount);
        }
    }

    /**
     * Starts first count server runnables.
     *
     * @param count number of server runnables yet to run
     */
    private void start(int count) {
        synchronized (getRequestQueue()) {
            // Stops starting workers early if the server moves to STOPPING or STOPPED.
            for (int i = 0; i < count && state != JCoServerState.STOPPING && state != JCoServerState.STOPPED; i++) {
                DefaultServerWorker worker = createServerWorkerInstance();
                worker.stopping = false;
                // Counter and listener registration come before the thread start, so a failed
                // start can be undone in reverse order.
                currentWorkerCount++;
                addListener(worker);
                try {
                    runnableStarter.start(worker);
                } catch (Exception ex) {
                    // A failing thread starter is reported and the worker is unregistered. Other
                    // workers in the loop are still tried.
                    fireServerExceptionOccurred(null, null, ex);
                    releaseListener(worker);
                    currentWorkerCount--;
                    removeListener(worker);
                } catch (Error e) {
                    fireServerErrorOccurred(null, null, e);
                    releaseListener(worker);
                    currentWorkerCount--;
                    removeListener(worker);
                }
            }
        }
    }

    /**
     * Stops current server.
     */
    public void stop() {
        if (Trace.isOn(Trace.INFO)) {
            Trace.fireTrace(Trace.INFO, "[JCoAPI] JCoServer.stop() on " + getServerKey());
        }
        synchronized (getRequestQueue()) {
            if (state == JCoServerState.STOPPED || state == JCoServerState.STOPPING)
                throw new JCoRuntimeException(136,
                                              "JCO_ERROR_ILLEGAL_STATE",
                                              "JCo server is already stopped or wasn't started");
            synchronized (listeners) {
                // All active workers are marked stopping, and the state becomes STOPPING. STOPPED
                // is set later by releaseAndSetToStopped.
                stop(currentWorkerCount);
            }
            setState(JCoServerState.STOPPING);
        }
    }

    /**
     * Marks up to count server runnables, starting from the end of the listeners list,
     * as stopping and wakes up all waiting runnables.
     *
     * @param count number of listeners in listeners list to be stopped
     */
    private void stop(int count) {
        synchronized (getRequestQueue()) {
            synchronized (listeners) {
                // Walks from the end of the list and skips workers already marked, so count only
                // counts newly stopped workers.
                for (int idx = listeners.size(); --idx >= 0 && count > 0; ) {
                    DefaultServerWorker worker = listeners.get(idx);
                    if (!worker.stopping) {
                        worker.stopping = true;
                        count--;
                        currentWorkerCount--;
                    }
                }
            }
        }
        // Notifies outside the locks. Waiting workers wake up and can see their stopping flag. The
        // free thread count is reset to 0.
        requestQueue.notifyAllListeners();
    }

    /**
     * Sets the number of stateless connections to the backend system and
     * adjusts the maximal and minimal worker thread counts accordingly.
     */
    public void setConnectionCount(int count) {
        // Derives the worker counts. Without worker properties, count 4 gives max 4 and min 4.
        // With worker_thread_count 5 and no min property, max and min are both 5. A min property
        // of 3 then gives min 3.
        if (count < 1 || count > 100) {
            throw new JCoRuntimeException(131,
                                          "JCO_ERROR_ILLEGAL_ARGUMENT",
                                          "only values between 1 and 100 are allowed in JCoServer.setConnectionCount(), passed value " + count);
        }
        if (Trace.isOn(Trace.PATH)) {
            Trace.fireTrace(Trace.PATH, new StringBuilder("[JCoAPI] JCoServer.setConnectionCount(").append(count).append(")").toString());
        }
        connectionCount = count;
        int workerCount = connectionCount;
        String workerCountValue = properties.getProperty("jco.server.worker_thread_count");
        if (workerCountValue != null) {
            workerCount = Integer.parseInt(workerCountValue);
            // Max must be set before min, because setMinWorkerCount rejects values above
            // maxWorkerCount.
            setWorkerCount(workerCount);
        } else {
            if (workerCount > 0) {
                setWorkerCount(workerCount);
            }
        }
        int workerCountMin = workerCount;
        String minWorkerCountValue = properties.getProperty("jco.server.worker_thread_min_count");
        if (minWorkerCountValue != null) {
            workerCountMin = Integer.parseInt(minWorkerCountValue);
            setMinWorkerCount(workerCountMin);
        } else {
            if (workerCountMin > workerCount) {
                workerCountMin = workerCount;
            }
            if (workerCountMin > 0) {
                setMinWorkerCount(workerCountMin);
            }
        }
    }

    public void setWorkerCount(int workerCount) {
        if (workerCount < 1 || workerCount > 100) {
            throw new JCoRuntimeException(131,
                                          "JCO_ERROR_ILLEGAL_ARGUMENT",
                                          "only values between 1 and 100 are allowed for the count of worker threads in JCoServer, passed value " + workerCount);

        }
        if (Trace.isOn(Trace.PATH)) {
            Trace.fireTrace(Trace.PATH, new StringBuilder("[JCoAPI] JCoServer.setWorkerCount(").append(workerCount).append(")").toString());
        }
        maxWorkerCount = workerCount;
        // Lowering the max pulls the min down with it.
        if (minWorkerCount > maxWorkerCount) minWorkerCount = maxWorkerCount;
    }
    
    public void setMinWorkerCount(int minWorkerCount) {
        // The min must lie between 1 and the current max.
        if (minWorkerCount < 1 || minWorkerCount > maxWorkerCount) {
            throw new JCoRuntimeException(131,
                                          "JCO_ERROR_ILLEGAL_ARGUMENT",
                                          "only values between 1 and max worker count ["
                                          + maxWorkerCount
                                          + "] are allowed for the min count of worker threads in JCoServer, passed value " + minWorkerCount);

        }
        if (Trace.isOn(Trace.PATH)) {
            Trace.fireTrace(Trace.PATH, new StringBuilder("[JCoAPI] JCoServer.setMinWorkerCount(").append(minWorkerCount).append(")").toString());
        }
        this.minWorkerCount = minWorkerCount;
    }

    /**
     * Releases the server instance. Only the call is traced.
     */
    public void release() {
        if (Trace.isOn(Trace.INFO)) {
            Trace.fireTrace(Trace.INFO, "[JCoAPI] JCoServer.release on " + getServerKey());
        }
    }


    public int getActualConnectionCount() {
        return connectionCount;
    }


    /**
     * Returns the server properties.
     *
     * @return Current connection properties.
     */
    Properties getProperties() {
        return properties;
    }


    public boolean getTrace() {
        String value = properties.getProperty("jco.server.trace");
        // Only the exact value "1" means trace on.
        return value != null && value.equals("1");
    }


    /**
     * Sets the server trace flag.
     */
    public void setTrace(boolean trace) {
        if (Trace.isOn(Trace.PATH2)) {
            Trace.fireTrace(Trace.PATH2, "[JCoAPI] DefaultServer.setTrace(" + trace + "), current state " + getTrace());
        }
        if (getTrace() == trace) return;
        properties.setProperty("jco.server.trace", (trace ? "1" : "0"));
        // The middleware group is reinitialized only when the flag really changes.
        connParams = mwServerGroup.initialize(properties);
    }


    /**
     * Returns the maximal startup delay in seconds.
     */
    private int getMaxStartupDelay() {
        // -255 means no max startup delay is configured, and the middleware default applies. A
        // non-integer property value also resets to -255.
        if (maxStartupDelay == -255) {
            return middleware.getMaxStartupDelay();
        }
        else {
            return maxStartupDelay;
        }
    }


    /**
     * Adds the connection with an incoming request to the request queue.
     *
     * @param conn connection with an incoming request
     */
    void dispatch(ServerConnection conn) {
        requestQueue.addRequest(conn);
    }

    /**
     * Computes the count of the connections, which should be opened or closed to
     * have <code>getConnectionCount()</code> connections without a session.
     *
     * @return absolute count of the new connections to be opened (positive
     *         values) or closed (negative values). 0 means, no connection to
     *         be opened or closed.
     */
    private int computeConnectionDelta() {
        int delta;
        synchronized (connections) {
            int stateful = 0;
            for (ServerConnection each : connections) {
                if (each.getSessionId() != null) {
                    stateful++;
                }
            }
            // Only connections without a session count toward connectionCount. For example, count
            // 2 with 3 open connections, 2 of them holding a session, gives 2 - (3 - 2) = 1
            // connection to open.
            delta = connectionCount - (connections.size() - stateful);
        }
        return delta;
    }


    /**
     * Adjusts the number of opened connections and server runnables.
     * If the startup delay has passed, connections are opened or closed to
     * reach the configured connection count. Afterwards server runnables are
     * started or stopped depending on the count of requests in process, within
     * the range of <code>minWorkerCount</code> and <code>maxWorkerCount</code>.
     * In state STOPPING the server is released once all runnables are gone.
     */
    void adjustConnectionCount() {
        // While stopping, connections are not adjusted. The only step is checking whether all
        // workers have left.
        if (state == JCoServerState.STOPPING) {
            releaseAndSetToStopped();
            return;
        }
        long now = System.currentTimeMillis(); // check whether new time passed after last registration
        // Connections are adjusted only after startupDelay seconds have passed since the last
        // attempt. With startupDelay 0 this passes on every call once the clock has advanced.
        if (now > lastRegisterTime + startupDelay*1000) {
            try {
                int delta = computeConnectionDelta();
                lastRegisterTime = now;
                if (delta > 0) {
                    openConnections(delta);
                }
                else if (delta < 0) {
                    closeConnections(-delta);
                }
            }
            catch (Exception ex) {
                if (Trace.isOn(Trace.WARNING)) {
                    Trace.fireTrace(Trace.WARNING, "[JCoAPI] exception in adjustConnectionCount", ex);
                }

            }
        }
        synchronized (requestQueue) { // barrier for starting or stoping threads
            // One spare worker beyond the requests in process is the target. For example, 3
            // requests in process and 2 workers give 3 - 2 + 1 = 2 workers to start, limited to
            // maxWorkerCount - currentWorkerCount.
            int niceToHave = currentRequestsInProcess - currentWorkerCount + 1;
            if (niceToHave > 0 ) {
                int couldBeStarted = maxWorkerCount - currentWorkerCount;
                if (couldBeStarted > niceToHave) {
                    start(niceToHave);
                }
                else {
                    start(couldBeStarted);
                }
            }
            else if (niceToHave < 0) {
                // Shrinking never goes below minWorkerCount. For example, 6 workers, 1 request in
                // process and min 3 give niceToHave = -4. Since 6 - 4 = 2 is below 3, only 6 - 3 =
                // 3 workers are stopped.
                if (currentWorkerCount + niceToHave < minWorkerCount) {
                    if (currentWorkerCount > minWorkerCount) {
                        stop(currentWorkerCount - minWorkerCount);
                    }
                }
                else {
                    stop(-niceToHave);
                }
            }
        }
    }



    /**
     * If all server workers have been stopped, releases the server at the
     * server manager and sets the state to STOPPED.
     */
    void releaseAndSetToStopped() {
        synchronized (requestQueue) { // lock the barrier for starting or stoping server runnables
            synchronized (listeners) { // lock the barrier for starting or stoping server runnables
                if (listeners.size() == 0) {
                // Reached only when no worker is left. Otherwise the server stays STOPPING, and a
                // later adjustConnectionCount call retries.
                serverManager.releaseServer(this);
                setState(JCoServerState.STOPPED);
                }
            }
        }
    }

    /**
     * Opens new connections and adds them to the list of connections.
     * Called from the adjust connection count every time, after number of
     * currently open connections falls below the number of to be open connections.
     *
     * @param count number of the new to open connections.
     */
    private void openConnections(int count) {
        ServerConnection conn = null;
        for (int i = 0; i < count; i++) {
            conn = openConnection();
            if (conn.isValid()) {
                synchronized (connections) {
                    connections.add(conn);
                }
                // The first valid connection moves STARTED or DEAD to ALIVE.
                if (state == JCoServerState.STARTED || state == JCoServerState.DEAD) {
                    setState(JCoServerState.ALIVE);
                }
            }
            else if (startupDelay > 0) { // wait for next time
                return;
            }
        }
    }

    /**
     * Closes up to count free connections. Stops as soon as no free connection
     * can be found.
     *
     * @param count number of the connections to be closed.
     */
    private void closeConnections(int count) {
        ServerConnection conn = null;
        for (int i = 0; i < count; ) {
            synchronized (connections) {
                // The free connection is removed from the list before it is disconnected, so no
                // other thread can pick it.
                conn = getFreeConnection(true);
            }
            if (conn != null) {
                synchronized (connections) {
                    closeConnection(conn);
                }
                i++;
            }
            else {
                if (Trace.isOn(Trace.WARNING)) {
                    Trace.fireTrace(Trace.WARNING, "[JCoAPI] Server group: cannot find free handle to disconnect");
                }
                // Busy connections are left open. A later adjustment retries the remaining closes.
                break; // return from for:
            }
        }
    }

    /**
     * Getter for the free connections.
     * @param remove whether the found connection is removed from the connections list
     * @return a free connection or null, if no such connection.
     */
    private ServerConnection getFreeConnection(boolean remove) {
        ServerConnection conn = null;
        for (Iterator<ServerConnection> it = connections.iterator(); it.hasNext();) {
            conn = it.next();
            // A connection is free only if bit 4 of its state is clear, it has no session, and it
            // is not waiting in the request queue.
            if ((conn.state & 4) == 0
                && conn.getSessionId() == null
                && requestQueue.indexOf(conn) == -1) {
                // not currently assigned to the requestQueue
                if (remove) {
                    it.remove();
                }
                return conn;
            }
        }
        return null;
    }


    /**
     * Disconnects the connection and reports a failure to the server exception listeners.
     *
     * @param conn connection to close
     */
    private void closeConnection(ServerConnection conn) {
        try {
            conn.disconnect();
        }
        catch (Exception ex) {
            fireServerExceptionOccurred(null, conn, ex);
        }
    }


    /**
     * Open a new connection, informs all listeners about occurred events.
     */
    private ServerConnection openConnection() {
        // When accept() fails, the created connection object is still returned, so the caller
        // checks isValid().
        String lastErrorMsg = null;
        ServerConnection conn = null;
        try {
            conn = new ServerConnection(this);
            conn.accept();
            // A successful accept resets the backoff so the next adjustment is not delayed.
            startupDelay = 0;
        }
        catch (JCoException e) {
            JCoException ex = e;
            switch (ex.getGroup()) {
            case 101:
                String message = new StringBuffer()
                .append("Server startup failed at ").append(new Date()).append(".").append(JCoRuntime.CRLF)
                .append("This is caused by erroneous server settings. Server will be stopped.").append(JCoRuntime.CRLF)
                .append(ex.getMessage())
                .toString();
                if (Trace.isOn(Trace.WARNING)) {
                    Trace.fireTrace(1, "[JCoAPI] " + message);
                }
                // Group 101 ends the startup. One worker is marked stopping and the server moves
                // to STOPPING. Other workers may still be running.
                stop(1); // note that some other still working server listeners may exists
                ex = new JCoException(ex.getGroup(), ex.getKey(), message);
                fireServerExceptionOccurred(null, conn, ex);
                // Avoids a redundant state event when stopping is already under way.
                if (state != JCoServerState.STOPPED && state != JCoServerState.STOPPING) {
                    setState(JCoServerState.STOPPING);
                }
                break;
            case 129:
                synchronized (connections) {
                    // Backoff after a group 129 failure: 1 second, then doubling, capped by the
                    // max startup delay. With a cap of 60 the delays are 1, 2, 4, 8, 16, 32, 60,
                    // 60. The lock on connections serializes the update of startupDelay.
                    startupDelay = (startupDelay == 0) ? 1 : startupDelay*2;
                    // The effective maximum is resolved on the first backoff and stored, so the
                    // middleware default is read only while no value is set.
                    maxStartupDelay = getMaxStartupDelay();
                    if (startupDelay > maxStartupDelay) startupDelay = maxStartupDelay;
                }
                ex = new JCoException(ex.getGroup(), ex.getKey(),
                      "Server startup failed at " + new Date() + "."
                      + JCoRuntime.CRLF + "This is caused by either a) erroneous server settings, b) the backend system has been shutdown, c) network problems."
                      + ((startupDelay == 0) ? "" : " Will try next startup in " + startupDelay + " seconds.")
                      + JCoRuntime.CRLF
                      + ex.getMessage(), ex);
                fireServerExceptionOccurred(null, conn, ex);
                // Failure to connect moves STARTED or ALIVE to DEAD. The next valid connection
                // brings the server back to ALIVE.
                if (state == JCoServerState.STARTED || state == JCoServerState.ALIVE) {
                    setState(JCoServerState.DEAD);
                }
                break;
            default:
                // Other failures do not back off. The next adjustment retries right away.
                startupDelay = 0;
                fireServerExceptionOccurred(null, conn, ex);
                break;
            }
            lastErrorMsg = new StringBuffer(ex.getKey()).append(": ").append(ex.getMessage()).toString();
        }
        catch (Exception ex) {
            // Unexpected exceptions and errors also clear the backoff.
            startupDelay = 0;
            fireServerExceptionOccurred(null, conn, ex);
            lastErrorMsg = ex.toString();
        }
        catch (Error err) {
            startupDelay = 0;
            fireServerErrorOccurred(null, conn, err);
            lastErrorMsg = err.toString();
        }
        finally {
            if (lastErrorMsg != null && Trace.isOn(Trace.WARNING)) {
                Trace.fireTrace(Trace.WARNING, "[JCoApi] JCoServer open connection failed: " + lastErrorMsg);
            }
        }
        return conn;
    }


    final void processQueuedRequests() {
        requestQueue.processQueuedRequest();
    }


    /**
     * Is true if the server has open connections.
     *
     * @return Returns true if the server has open connections
     */
    boolean isAlive() {
        synchronized (connections) {
            return connections.size() > 0;
        }
    }


    /**
     * Returns current state of this server.
     */
    public JCoServerState getState() {
        return state;
    }

    void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
        ServerConnection[] conns;
        synchronized (connections) {
            // Snapshot under the lock. Per-connection data is gathered outside it.
            conns = new ServerConnection[connections.size()];
            conns = connections.toArray(conns);
        }
        for(int i = 0; i < conns.length; i++) {
            ServerConnection conn =  conns[i];
            MonitoredConnectionData md = conn.getMonitoredData();
            monitoredData.add(md);
        }
    }

    public JCoServerMonitor getMonitor() {
        // The monitor is created lazily, once, under this instance's lock.
        synchronized (this) {
            if (monitor == null) {
                monitor = new ServerMonitor();
            }
        }
        return monitor;
    }

    final class ServerMonitor implements JCoServerMonitor {
        public int getStatelessConnectionCount() {
            return DefaultServer.this.getConnectionCount();
        }
        public int getCurrentConnectionCount() {
            return DefaultServer.this.getCurrentConnectionCount();
        }
        public int getUsedServerThreadCount() {
            return DefaultServer.this.getRequestQueue().getUsedThreadCount();
        }
        public int getServerThreadCount() {
            return DefaultServer.this.getServeRunnableCount();
        }
        public int getCurrentServerThreadCount() {
            return DefaultServer.this.getCurrentServerRunnableCount();
        }
        public int getMaximumUsedServerThreadCount() {
            return DefaultServer.this.getMaxUsedServerRunnableCount();
        }
        public List<? extends JCoConnectionData> getConnectionsData() {
            List<MonitoredConnectionData> monitoredData = new ArrayList<MonitoredConnectionData>();
            DefaultServer.this.getMonitoredData(monitoredData);
            return monitoredData;
        }
        public JCoServerState getState() {
            return DefaultServer.this.getState();
        }
     }

    protected void fireServerExceptionOccurred(DefaultServerWorker worker, ServerConnection conn, Exception exception) {
        // Size is checked without the lock as a shortcut when no listener is registered.
        if (serverExceptionListeners.size() > 0) {
            synchronized (serverExceptionListeners) {
                // "[GENERAL]" stands for events not tied to a connection.
                String connID = (conn != null ? conn.getConnectionId() : "[GENERAL]");
                for (int i = 0; i < serverExceptionListeners.size(); i++) {
                    JCoServerExceptionListener listener = serverExceptionListeners.get(i);
                    JCoServerContext context = null;
                    try {
                        // A failed context lookup does not stop the listener from being notified.
                        // The context is null then.
                        context = (worker != null ? worker.getContext() : null);
                    }
                    catch (IllegalStateException ise) {
                        // ignore if the context is not associated with the thread
                    }
                    catch (Throwable th) {
                        Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".fireServerExceptionOccurred", th);
                    }
                    try {
                        listener.serverExceptionOccurred(this, connID, context, exception);
                    }
                    catch (Throwable th) {
                        Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverExceptionOccurred",th);
                    }
                }
            }
        }
    }

    protected void fireServerErrorOccurred(DefaultServerWorker worker, ServerConnection conn, Error error) {
        if (serverErrorListeners.size() > 0) {
            synchronized (serverErrorListeners) {
                String connID = (conn != null ? conn.getConnectionId() : "[GENERAL]");
                for (int i = 0; i < serverErrorListeners.size(); i++) {
                    JCoServerErrorListener listener = serverErrorListeners.get(i);
                    try {
                        listener.serverErrorOccurred(this, connID, worker != null ? worker.getContext() : null, error);
                    }
                    catch (Throwable th) {
                        Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverErrorOccurred", th);
                    }
                }
            }
        }
    }

    protected void fireServerStateChangeOccurred(JCoServerState oldState, JCoServerState newState) {
        // Listener failures are traced, never thrown to the code that changed the state.
        try {
            if (serverStateChangedListeners.size() > 0) {
                synchronized (serverStateChangedListeners) {
                    for (int i = 0; i < serverStateChangedListeners.size(); i++) {
                        JCoServerStateChangedListener listener = serverStateChangedListeners.get(i);
                        try {
                      listener.serverStateChangeOccurred(this, oldState, newState);
                        }
                        catch (Throwable th) {
                      Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverStateChangeOccurred", th);

                        }
                    }
                }
            }
        }
        catch(Throwable th) {
            Trace.fireTraceCritical("throwable in fireServerStateChangeOccurred", th);
        }
    }

    /**
     * Subclasses can supply their own worker type here.
     */
    protected DefaultServerWorker createServerWorkerInstance() {
        return new DefaultServerWorker(this);
    }

    public JCoServerCallHandlerFactory getCallHandlerFactory() {
        return callHandlerFactory;
    }

    public JCoServerThreadStarter getServerThreadStarter() {
        return runnableStarter;
    }

    public JCoServerSecurityHandler getSecurityHandler() {
        return securityHandler;
    }

    /* ---------- configuration methods ---------- */
    public void setCallHandlerFactory(JCoServerCallHandlerFactory callHandlerFactory) {
        this.callHandlerFactory = callHandlerFactory;
    }

    public void setRepository(JCoRepository repository) {
        // The first plain setRepository creates a single-repository box. On a map box it sets the
        // default entry.
        if (repositoryBox == null) {
            repositoryBox = new RepositoryBox<JCoRepository>(new JCoRepositoryIdProvider());
        }
        repositoryBox.setRepository(repository);
    }

    public void setRepository(String SID, String client, JCoRepository repository) throws JCoRuntimeException {
        // SID must have exactly 3 characters after trimming. A null client maps the SID for all
        // clients.
        if (SID == null) {
            throw new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION", "SID equals null is not allowed in JCoServer.setRepository(SID, client, repository)");
        } else {
            SID = SID.trim();
            if (SID.length() != 3) {
                throw new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION", "Illegal SID "
                                              + " [" + SID + "] is encountered in JCoServer.setRepository(SID, client, repository). "
                                              + "SID should contain exactly 3 letters");
            }
        }
        if (client != null) {
            client = client.trim();
            // Client must be exactly 3 digits after trimming.
            if (client.length() != 3 || !Character.isDigit(client.charAt(0)) || !Character.isDigit(client.charAt(1)) || !Character.isDigit(client.charAt(2))) {
                throw new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION", "Illegal client "
                                              + " [" + client + "] is encountered in JCoServer.setRepository(SID, client, repository). "
                                              + "client should contain exactly 3 numbers");
            }
        }
        String key = SID;
        // Builds the key format that RepositoryMapBox looks up, e.g. "ABC(100)" for SID ABC with
        // client 100, or just "ABC" when client is null.
        if (client != null) key = key + '(' + client + ')';
        setRepositoryMappingRule(key, repository);
    }

    private void setRepositoryMappingRule(String key, JCoRepository repository) {
        if (repositoryBox == null){
            repositoryBox = new RepositoryMapBox<JCoRepository>(new JCoRepositoryIdProvider());
        }
        // The box may be replaced, by a map box on the first key or a plain box when the map
        // collapses, so the field must take the result.
        repositoryBox = repositoryBox.setRepository(key, repository);
    }

    public JCoRepository getRepository() {
        return repositoryBox.getRepository();
    }

    public JCoRepository getRepository(JCoServerContextInfo serverCtx) {
        return repositoryBox.getRepository(serverCtx);
    }

    public void setServerThreadStarter(JCoServerThreadStarter starter) {
        this.runnableStarter = starter;
    }

    public void setSecurityHandler(JCoServerSecurityHandler securityManager) {
        this.securityHandler = securityManager;
    }

    public JCoServerTIDHandler getTIDHandler() {
        return tidHandler;
    }

    public void setTIDHandler(JCoServerTIDHandler tidManager) {
        this.tidHandler = tidManager;
    }

    public JCoServerUnitIDHandler getUnitIDHandler() {
        return unitIDHandler;
    }

    public void setUnitIDHandler(JCoServerUnitIDHandler unitIDHandler) {
        this.unitIDHandler = unitIDHandler;
    }

    public DefaultThroughput getThroughput() {
        return throughput;
    }

    public void removeThroughput() {
        setThroughput(null);
    }

    public void setThroughput(JCoThroughput throughput) {
        try {
            // Only DefaultThroughput instances are accepted. Null removes the throughput.
            this.throughput = (DefaultThroughput) throughput;
        }
        catch(ClassCastException e) {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Illegal instance passed to setThroughput - use JCo.createThroughput()");
        }
        // The new throughput is pushed to all currently open connections.
        synchronized(connections) {
            for (Iterator<ServerConnection> it = connections.iterator(); it.hasNext(); ) {
                it.next().setThroughput(this.throughput);
            }
        }
    }

    class RequestQueue {
        // queue to hold the requests
        private List<ServerConnection> queue = new LinkedList<ServerConnection>();
        /**
         * Decremented by processQueuedRequest and reset by notifyAllListeners, not by addRequest.
         */
        private int currentFreeThreadCount = 0; // how many listeners are waiting for new request
        private int maxQueuedRequests = 0; // how many request in queue maximum
        private int maxUsedThreadCount = 0; // how many listeners are at max in use
        private int usedThreadCount = 0; // how many listeners are currently in use

        int getMaxQueuedRequestsCount() {
            return maxQueuedRequests;
        }
        int getMaxWorkingThreadsCount() {
            return maxUsedThreadCount;
        }
        /**
         * Dispatches the incoming request to a server worker, which waits for an incoming request.
         *
         * @param connRequest current connection from backend system with an incoming request
         */
        void addRequest(ServerConnection connRequest) { // adds a ServerConnection to the queue and wakes up one waiting listener
            synchronized(this) {
                queue.add(connRequest);
                // The peak queue length is tracked only while no worker is waiting.
                if (currentFreeThreadCount <= 0 && queue.size() > maxQueuedRequests) {
                    // no listener is waiting, track the maximal queue length
                    maxQueuedRequests = queue.size();
                }
                // Wakes one waiting worker for the new request.
                notify();
            }
        }

        /**
         * Wake up all listener because the server was stopped.
         */
        void notifyAllListeners() {
            synchronized(this) {
                currentFreeThreadCount = 0;
                notifyAll();
            }
        }

        /**
         * Processes count of the requests in the queue with the minimum free server worker count.
         */
        void processQueuedRequest() { // notify number of request in queue or count of free listener threads, which ever is smaller.
            synchronized(this) {
                // Wakes as many workers as there are queued requests or free workers, whichever is
                // smaller. Each wake-up consumes one free worker.
                for (int i = 0; currentFreeThreadCount > 0 && i < queue.size(); i++) {
                    currentFreeThreadCount--;
                    notify();
                }
            }
        }

        /**
         * This method is used by DefaultServerWorker to process incoming requests.
         *
         * @return a ServerConnection as request or null in case periodical check for new listeners should happen
         */
        ServerConnection getRequest() { //called by each listener
            synchronized(this) {
                ServerConnection connRequestHandle = null;
                if (queue.size() > 0) {
                    connRequestHandle = queue.remove(0);
                    // Counts workers busy with a dequeued request. requestFinished decrements it.
                    // The peak feeds the monitor.
                    usedThreadCount++;
                    if (usedThreadCount > maxUsedThreadCount) {
                        maxUsedThreadCount = usedThreadCount;
                    }
                }
                else {
                    try {
                        // A worker that finds the queue empty counts itself as free, waits, and
                        // returns null after waking. The caller must ask again to take a request.
                        currentFreeThreadCount++;
                        wait();
                    } catch (InterruptedException ex) { // the caller asks again for a request
                    }
                    return null;
                }
                return connRequestHandle;
            }
        }

        ServerConnection remove(int i) {
            ServerConnection connRequestHandle;
            synchronized(this) {
                connRequestHandle = queue.remove(i);
            }
            return connRequestHandle;
        }

        /**
         * Returns the position of the connection in the queue.
         *
         * @param conn current server connection to search.
         * @return position of the connection in the queue or -1, if the connection is not in the queue.
         */
        int indexOf(ServerConnection conn) {
            synchronized(this) {
                return queue.indexOf(conn);
            }
        }

        /**
         * Returns current number of queued connections, which wait for processing an incoming request.
         *
         * @return number of queued connections.
         */
        int size() {
            // Read without the lock. destroy calls it while holding the queue's lock.
            return queue.size();
        }

        /**
         * Called by a server worker after a request was finished. To provide statistic data
         * about used maximal number of concurrent server workers.
         */
        void requestFinished() {
            synchronized(this) {
                usedThreadCount--;
            }
        }

        /**
         * Returns current number of free server worker threads
         *
         * @return Returns current number of free server worker threads.
         */
        int getFreeThreadCount() {
            return currentFreeThreadCount;
        }

        int getUsedThreadCount() {
            return usedThreadCount;
        }
    }

    static class JCoRepositoryIdProvider implements IdProvider<JCoRepository> {
        public String getID(JCoRepository rep) {
            // The repository name identifies repositories in trace messages.
            return rep.getName();
        }
    }

    public interface IdProvider<RepositoryType> {
        String getID(RepositoryType repository);
    }

    /**
     * Holds a single repository. The call context is ignored and every call gets the same
     * repository.
     */
    public static class RepositoryBox<RepositoryType> {
        private RepositoryType r;
        IdProvider<RepositoryType> idProvider;

        public RepositoryBox(IdProvider<RepositoryType> idProvider) {
            this.idProvider = idProvider;
        }
        public void setRepository(RepositoryType repository) {
            r = repository;
        }
        public RepositoryType getRepository(JCoServerContextInfo ctx) {
            return r;
        }
        public RepositoryType getRepository() {
            return r;
        }
        public boolean isEmpty() {
            return r == null;
        }
        /**
         * A plain box turns into a map box. The current repository moves to the default key before
         * the new key is added.
         */
        public RepositoryBox<RepositoryType> setRepository(String key, RepositoryType repository) throws JCoRuntimeException {
            RepositoryBox<RepositoryType> result = new RepositoryMapBox<RepositoryType>(idProvider);
            result.setRepository(null, r);
            result.setRepository(key, repository);
            return result;
        }
    }

    /**
     * Maps "SID", "SID(client)" or the default key to a repository.
     */
    public static class RepositoryMapBox<RepositoryType> extends RepositoryBox<RepositoryType> {
        /**
         * Holds the repository used when no SID or SID(client) key matches. A null key passed to
         * setRepository is stored under this entry.
         */
        private static final String DEFAULT_REPOSITORY = "%%DEFAULT";
        /**
         * Hashtable takes no null keys or values, so null keys are mapped to the default key and
         * null repositories mean removal.
         */
        private Map<String, RepositoryType> map = new Hashtable<String, RepositoryType>();

        public RepositoryMapBox(IdProvider<RepositoryType> idProvider) {
            super(idProvider);
        }
        public void setRepository(RepositoryType repository) {
            setRepository(null, repository);
        }

        public RepositoryBox<RepositoryType> setRepository(String key, RepositoryType repository) throws JCoRuntimeException {
            if (key == null) key = DEFAULT_REPOSITORY;
            if (repository != null) {
                RepositoryType removed = map.put(key, repository);
                if (removed != null) {
                    if (Trace.isOn(Trace.INFO)) {
                        Trace.fireTrace(Trace.INFO, "[JCoAPI] Repository " +  idProvider.getID(removed) + " was replaced by " + idProvider.getID(repository) + " for system " + key, true);
                    }
                }
            } else {
                // Removing a key that has no repository is a configuration error.
                RepositoryType removed = map.remove(key);
                if (removed == null) {
                   throw new JCoRuntimeException(101,
                   "JCO_ERROR_CONFIGURATION",
                   "Unable to remove the repository for the key " + key + ". There is no repository was defined before. " + mapToString());
                }
            }
            // A map holding at most one entry, where that entry is the default, collapses back to
            // a plain RepositoryBox. Callers must use the returned box, not this one.
            if (map.size() < 2 && getRepository() != null) {
                RepositoryBox<RepositoryType> result = new RepositoryBox<RepositoryType>(idProvider);
                result.setRepository(getRepository());
                return result;
            }
            return this;
        }

        public boolean isEmpty() {
            return map.isEmpty();
        }

        /**
         * Only the default entry counts here. SID-specific entries need the context-based lookup.
         */
        public RepositoryType getRepository() {
            RepositoryType result = map.get(DEFAULT_REPOSITORY);
            if (result != null) return result;
            if (Trace.isOn(Trace.WARNING)) {
                Trace.fireTrace(Trace.WARNING, "[JCoAPI] No default repository found. " + mapToString(), true);
            }
            return null;
        }

        public RepositoryType getRepository(JCoServerContextInfo ctx) {
            String sid = ctx.getConnectionAttributes().getSystemID();
            String client = ctx.getConnectionAttributes().getClient();
            // Lookup order: "SID(client)" first, then the bare SID, then the default entry. If
            // none of these match, a configuration exception is thrown.
            RepositoryType result = map.get(sid + '(' + client + ')');
            if (result != null) {
                if (Trace.isOn(Trace.PATH2)) {
                    String callFrom = ctx.getConnectionAttributes().getPartnerHost() + '|' + sid + '|' + client;
                    Trace.fireTrace(Trace.PATH2, "[JCoAPI] Use repository " + idProvider.getID(result) + " matching the SID " + sid + " and client " + client + " for the call from " + callFrom);
                }
                return result;
            }
            result = map.get(sid);
            if (result != null) {
                if (Trace.isOn(Trace.PATH2)) {
                    String callFrom = ctx.getConnectionAttributes().getPartnerHost() + '|' + sid + '|' + client;
                    Trace.fireTrace(Trace.PATH2, "[JCoAPI] Use repository " + idProvider.getID(result) + " matching the SID " + sid + " for the call from " + callFrom);
                }
                return result;
            }
            result = map.get(DEFAULT_REPOSITORY);
            if (result != null) {
                if (Trace.isOn(Trace.PATH2)) {
                    String callFrom = ctx.getConnectionAttributes().getPartnerHost() + '|' + sid + '|' + client;
                    Trace.fireTrace(Trace.PATH2, "[JCoAPI] Use the clobal repository repository " + idProvider.getID(result) + " for the call from " + callFrom);
                }
                return result;
            }
            String callFrom = ctx.getConnectionAttributes().getPartnerHost() + '|' + sid + '|' + client;
            String error = "No repository found for the call from " + callFrom + ". " + mapToString();
            if (Trace.isOn(Trace.WARNING)) {
                Trace.fireTrace(Trace.WARNING, "[JCoAPI] " + error);
            }
            throw new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION", error);
        }

        private String mapToString() {
            String definedReps = "Defined repositories: ";
            boolean first = true;
            for (String key : map.keySet()) {
                if (first) first = false; else definedReps += ",";
                definedReps += "[" + key + "," + idProvider.getID(map.get(key)) + "]";
            }
            return definedReps;
        }

        public String toString() {
            return "Repository box for " + mapToString();
        }
    }

    public static class MappingRuleParser {
        private String currentDestination;
        private String systems;

        /**
         * Accepts either one property "jco.server.repository_map" holding rules separated by ';',
         * or numbered properties "jco.server.repository_map.<n>". Mixing both forms throws.
         * Returns null if no key has the prefix.
         */
        public static MappingRuleParser parse(Properties properties) throws JCoException {
            SortedMap<Integer, String> rules = null;
            boolean oneLineRule = false;
            boolean multiLineRule = false;
            // Properties keys come in no defined order, so rules are collected in a TreeMap sorted
            // by number. The mixing check works whichever form comes first.
            for (Iterator<Object> it = properties.keySet().iterator(); it.hasNext(); ) {
                String key = (String)it.next();
                if (key.startsWith("jco.server.repository_map")) {
                   if (rules == null) {
                       rules = new TreeMap<Integer, String>();
                   }
                   if ("jco.server.repository_map".length()  < key.length()) {
                       if (oneLineRule) {
                           throw new JCoException(101,
                                                  "JCO_ERROR_CONFIGURATION",
                                                  "Combination of repository mapping rules [" + key + "] and ["
                                                  + "jco.server.repository_map" + "] is not allowed");
                       }
                       multiLineRule = true;
                       // A key that continues the prefix without a '.' is rejected, e.g.
                       // "jco.server.repository_mapX".
                       if (key.charAt("jco.server.repository_map".length()) == '.') {
                           String ruleNumber = key.substring("jco.server.repository_map".length() + 1).trim();
                           try {
                               rules.put(Integer.valueOf(ruleNumber), properties.getProperty(key));
                           } catch (NumberFormatException nfe) {
                               throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "Unable to parse the repository rule [" + key + "]", nfe);
                           }
                           continue;
                       } else {
                           throw new JCoException(101,
                                                  "JCO_ERROR_CONFIGURATION",
                                                  "Illegal property key "
                                                  + key
                                                  + ". Expected jco.server.repository_map.<number>.");
                       }
                   } else {
                       if (multiLineRule) {
                           throw new JCoException(101,
                                   "JCO_ERROR_CONFIGURATION",
                                   "Combination of repository mapping rules [" + key + "] and ["
                                   + "jco.server.repository_map" + ".x] is not allowed");
                       }
                       oneLineRule = true;
                       StringTokenizer stoken = new StringTokenizer(properties.getProperty(key), ";");
                       // One-line rules are numbered 1, 2, 3, ... in the order they appear, so the
                       // gap check in nextRule passes for them.
                       int ruleIdx = 1; // start rule indexing at 1
                       while (stoken.hasMoreTokens()) {
                           rules.put(new Integer(ruleIdx), stoken.nextToken());
                           ruleIdx++;
                       }
                   }
                }
            }
            if (rules != null) {
                return new MappingRuleParser(rules);
            }
            return null;
        }

        private SortedMap<Integer, String> rules = null;
        private Iterator<Integer> keyIterator;
        private Integer currentRuleNumber;
        private String currentRule;

        private MappingRuleParser(SortedMap<Integer, String> rules) {
            this.rules = rules;
            this.keyIterator = rules.keySet().iterator();
        }

        public boolean hasNextRule() {
            return keyIterator.hasNext();
        }

        public void nextRule() throws JCoException {
            Integer ruleNumber = keyIterator.next();
            currentRule = rules.get(ruleNumber).trim();
            // Rule numbers must be consecutive. For example, 1, 2, 4 fails with "Missing
            // repository rule with number 3". The first number may be any value.
            if (currentRuleNumber != null && ruleNumber.intValue() - currentRuleNumber.intValue() > 1) {
                throw new JCoException(101,
                                               "JCO_ERROR_CONFIGURATION",
                                               "Missing repository rule with number " + (currentRuleNumber.intValue() + 1) + ".");
            }
            currentRuleNumber = ruleNumber;
            try {
                // A rule must read "systems=destination". Without '=' the indexOf gives -1,
                // substring(0, -1) throws, and the rule is reported as unparsable.
                int i = currentRule.indexOf('=');
                currentDestination = currentRule.substring(i + 1).trim();
                systems = currentRule.substring(0, i).trim();
            } catch(Exception exc) {
                throw new JCoException(101,
                                               "JCO_ERROR_CONFIGURATION",
                                               "Unable to parse the repository rule " + currentRule,
                                               exc);
            }
        }

        public boolean hasNextSystem() {
            return systems != null && systems.length() > 0;
        }
        /**
         * Takes the systems one at a time, split at ','. "ABC, DEF(100)" yields "ABC" and then
         * "DEF(100)". A trailing comma leaves an empty rest, which ends the loop.
         */
        public String nextSystem() {
            String system;
            int i = systems.indexOf(',');
            if (i < 0) {
                system = systems.trim();
                systems = "";
            } else {
                system = systems.substring(0, i).trim();
                systems = systems.substring(i +1);
            }
            return system;
        }
        public String getCurrentDestination() {
            return currentDestination;
        }

        public String getCurrentRule() {
            return currentRule;
        }
    }

}
