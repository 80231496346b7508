package com.sap.mw.jco.util;

import com.sap.mw.jco.JCO;

/**
 * The <dfn>JARM</dfn> class gives access to jARM request monitors.
 */
public class Jarm {

    /**
     * ON means the classpath probe has run and IN_CLASSPATH means it found the library. A state of
     * 0x00 means not yet probed.
     */
    private final static byte ON = 0x01;
    private final static byte IN_CLASSPATH = 0x02;
    private static byte jarm_state = 0x00;

    /**
     * Sets the jARM-State. Should be called once, at the beginning of an application.<br>
     * <strong>Important: if the new state is "<code>1</code>", the jARM libraries must be found in CLASSPATH,
     * otherwise an exception will be thrown.</strong>
     *
     * @param value "1" generate an exception if the jARM classes are not found.
     *              any other non-null value resets the state; null leaves it unchanged.
     * @return The new state
     */
    static public boolean setState(String value) {
        // A null value returns false and leaves jarm_state untouched, even if jARM was already
        // detected.
        if(value==null) return false;
        if("1".equals(value)) {
            // The first call probes the classpath. A missing library raises JCO.Exception with
            // code 155.
            if(!isInClasspath())
                throw new JCO.Exception(155,
                        "JCO_ERROR_JARM_LOAD_ERROR",
                        "jARM library not found in CLASSPATH. Please check CLASSPATH.");
            return true;
        } else {
            // Clears both bits, so getRequestMonitor returns null. The next isInClasspath() call
            // probes again and can set IN_CLASSPATH once more.
            jarm_state = 0x00;
            return false;
        }
    }
    /**
     * Tests, if the class <code>com.sap.util.monitor.jarm.IMonitor</code> can be loaded.
     */
    static public boolean isInClasspath() {
        // The probe runs once and later calls return the cached bit.
        if((jarm_state&ON)==0) {
            // Can the JArm Library be found in Classpath
            try {
                // Only Exception is caught, so an Error raised while loading reaches the caller.
                // The finally block still marks the probe as done.
                Class.forName("com.sap.util.monitor.jarm.IMonitor");
                jarm_state|=IN_CLASSPATH;
            }
            catch (Exception ex) {
            }
            finally {
                jarm_state|=ON;
            }
        }
        return (jarm_state&IN_CLASSPATH)!=0;
    }

    /**
      * Returns a monitor for the specific request.<br>
      * Returns <code>null</code> if jARM isn't used.
      * See com.sap.util.monitor.jarm.TaskMonitor.getRequestMonitor(...) for more information.
      * @see isInClasspath()
      */
    static public Monitor getRequestMonitor(String req_id, String req_name) {
        // Only reads the cached bit and never probes. Until isInClasspath() or setState("1") has
        // found the library, this returns null.
        if((jarm_state&IN_CLASSPATH)!=0) {
            return new Monitor(com.sap.util.monitor.jarm.TaskMonitor
                               .getRequestMonitor(req_id, req_name),
                               req_name);
        } else {
            return null;
        }
    }



    /**
     * The <code>jARM.Monitor</code> manages the virtual component system of a request.<br><br>
     * The component system is built having in mind the order Request(s) are created
     *
     * The monitoring consumes server resources and should only be active for a short period of time.
     * After the request was finished the monitor should get removed, also by calling the endRequest() function.
     */
    public static class Monitor {

        /**
         * Every method delegates to this monitor without a null check.
         */
        private com.sap.util.monitor.jarm.IMonitor monitor;
        private String reqName = null;
        private String currentComponent = null;

        protected Monitor( com.sap.util.monitor.jarm.IMonitor monitor, String reqName) {
            this.reqName = reqName;
            this.monitor = monitor;
        }



        /**
         * Sets a user within the jARM monitoring.<br><br>
         * @param user user name to be indicated in monitoring application
         */
        public void setUser(String user) {
            monitor.setUser(user);
        }

        /**
         * Starts the definition of component which will belong to the current component group.<br>
         *
         * @param name name of the component
         */
        public void startComponent(String name) {
            // Remembered so that endComponent() with no arguments closes this component.
            currentComponent = name;
            monitor.startComponent(name);
        }

        /**
         * Reopens the definition of a component.<br>
         * The action will be associated with the request.
         */
        public void compAction(String actionText, String contextName) {
            monitor.compAction(actionText, contextName);
        }

        /**
         * Reopens the definition of a current request.<br>
         */
        public void compAction(String actionText) {
            // reqName goes in the first argument position, where the two-argument overload passes
            // actionText.
            monitor.compAction(reqName, actionText);
        }

        /**
         * Ends the definition of the component opened before.<br>
         *
         * @param name component name
         */
        public void endComponent(String name) {
            monitor.endComponent(name);
        }

        /**
         * Starts the component associated with the request.
         */
        public void startComponent() {
             // Does not change currentComponent, so a name remembered from startComponent(name)
             // still takes precedence in endComponent().
             monitor.startComponent(reqName);
         }

        /**
         * Ends the definition of the component started before.<br>
         * If a component was opened before, endComponent(name) will be called.
         */
        public void endComponent() {
            // A null value means no named component is open, so the component named after the
            // request is ended.
            if(currentComponent==null)
                monitor.endComponent(reqName);
            else {
                endComponent(currentComponent);
                // Cleared so that a second call ends the request-named component.
                currentComponent=null;
            }
        }

        /**
         * Ends the definition of a request started before.<br>
         *
         */
        public void endRequest() {
            this.monitor.endRequest(reqName);
        }

    }
}
