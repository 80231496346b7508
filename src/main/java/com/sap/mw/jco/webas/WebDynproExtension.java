package com.sap.mw.jco.webas;

import com.sap.mw.jco.JCO;

import java.util.Properties;

/**
*  Extra methods for the WebDynpro framework.
*/
public class WebDynproExtension {


    /**
    *  Creates a new pool with the default JCO pool manager.<br>
    *  Similar to JCO.addClientPool, but validates the language and falls back to an empty language if necessary.
    *
    *  @param        name the name of a client connection pool to be created
    *  @param        maxConnectionCount the number of maximum opened connections per pool
    *  @param        properties the properties describing the connection
    *  @param        languages the languages to use (first language that works will be used)
    *  @return       a JCO.Pool object
    *  @exception JCO.Exception <br>
    *                If an exception condition of any kind was reported by the JCO runtime.<br>
    */
public static JCO.Pool addClientPool(String name, int maxConnectionCount,
                                     Properties properties, String[] languages) {
    return addClientPool(JCO.getClientPoolManager(), name, maxConnectionCount,
                           properties, languages);
}

    /**
    *  Creates a new pool with the given pool manager.<br>
    *  Similar to JCO.addClientPool, but validates the language and falls back to an empty language if necessary.
    *
    */
public static JCO.Pool addClientPool(JCO.PoolManager manager, String name,
                                     int maxConnectionCount, Properties properties,
                                     String[] languages) {

    boolean tryEmptyLanguage = true;

    // Determine the language given in the properties; the empty fallback is only
    // tried if the given language is not already empty.
    String lang = properties.getProperty("jco.client.lang");
    if (lang == null) {
        lang = properties.getProperty("LANG");
    }
    if (lang == null) {
        lang = properties.getProperty("lang");
    }
    if (lang == null) {
        lang = "";
    }
    // A missing or empty language counts as the empty one, so the first attempt already covers the
    // empty fallback.
    if (lang.equals("")) {
        tryEmptyLanguage = false;
    }

    int traceLevel = JCO.getTraceLevel();
    if (traceLevel > 0) {
        // For example, {"DE","EN"} is traced as {DE,EN}, a null vector as null, a zero-length one
        // as {empty}.
        StringBuffer langVector = new StringBuffer();
        if (languages == null) {
            langVector.append("null");
        } else {
            if (languages.length == 0) {
                langVector.append("{empty}");
            } else {
                langVector.append("{");
                for (int i = 0; i < languages.length; i++) {
                    if (i > 0) {
                        langVector.append(",");
                    }
                    langVector.append(languages[i]);
                }
                langVector.append("}");
            }
        }

        String msg = "[WD JCO API] WebDynproExtension.addClientPool(" +
                     manager.getName() + ", " + name + ") with lang '" +
                     lang + "' and languages vector " + langVector.toString();
        if (traceLevel > 0) {
            JCO.fireTrace(1, msg);
        }
    }

    try {  // use the language set in the properties
        return addClientPool(manager, name, maxConnectionCount, properties);
    } catch (JCO.Exception ex) {
        // 103: logon failure
        if (ex.getGroup() != 103) {
            // Only logon failures lead to retries; any other error reaches the caller at once.
            throw ex;
        }
        JCO.Exception firstEx = ex;
        // Retries work on a copy, so the caller's properties keep their own language whatever is
        // tried below.
        Properties retryProperties = (Properties)properties.clone();
        // use the languages set in the languages vector
        if (languages != null) {
            for (int i = 0; i < languages.length; i++) {
                retryProperties.setProperty("jco.client.lang", languages[i]);
                // An empty entry in the vector has then been tried already, so the final empty
                // fallback is skipped.
                if (tryEmptyLanguage) {
                    if (languages[i].equals("")) {
                        tryEmptyLanguage = false;
                    }
                }
                try {
                    return addClientPool(manager, name, maxConnectionCount, retryProperties);
                } catch (JCO.Exception ex2) {
                    if (ex2.getGroup() != 103) {
                        throw ex2;
                    }
                }
            }
        }
        // use the empty language as the last one to try
        if (tryEmptyLanguage) {
            retryProperties.setProperty("jco.client.lang", "");
            try {
                return addClientPool(manager, name, maxConnectionCount, retryProperties);
            } catch (JCO.Exception ex2) {
                if (ex2.getGroup() != 103) {
                    throw ex2;
                }
            }
        }

        // When every retry fails with a logon error, the caller gets the error of the first
        // attempt with its own language, not the last retry's.
        throw firstEx;
    }
}

private static JCO.Pool addClientPool(JCO.PoolManager manager, String name,
                                      int     maxConnectionCount    ,
                                      Properties properties  ) {
    manager.addClientPool(name, maxConnectionCount, properties);

    try {
        // Fetching one client checks that these properties can actually open a connection; a pool
        // that cannot deliver one is removed again.
        JCO.Client sampleClient = manager.getClient(name);
        try {
            manager.releaseClient(sampleClient);
        } catch (JCO.Exception ex) {
            if (JCO.getTraceLevel() > 0) {
                String msg = "[WD JCO API] Warning: WebDynproExtension.addClientPool(" +
                             manager.getName() + ", " + name + ") in releaseClient throws " +
                             ex.toString();
                if (JCO.getTraceLevel() > 0) {
                    JCO.fireTrace(1, msg);
                }
            }
        }
    } catch (JCO.Exception ex) {
        if (JCO.getTraceLevel() > 0) {
            String msg = "[WD JCO API] Warning: WebDynproExtension.addClientPool(" +
                         manager.getName() + ", " + name + ") throws " +
                         ex.toString();
            if (JCO.getTraceLevel() > 0) {
                JCO.fireTrace(1, msg);
            }
        }
        // A failed attempt leaves no pool under this name, so the next language can be tried with
        // the same name.
        manager.removeClientPool(name);
        throw ex;
    }

    // get the created pool
    return manager.getPool(name);
}

}
