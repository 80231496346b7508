/*
 * Runs as a periodic job that finalizes idle sessions in a shared map of contexts. Each expired
 * context is removed from the map, has its server connection cleared and its session reference
 * dropped, and is then reset. Once the job is older than the timeout or the map is empty, it
 * releases its references and removes itself from the runner.
 */
package com.sap.conn.jco.rt;

import java.util.Map;

class SessionFinalizer implements AutoJobRunner.AutoJob {
  private AutoJobRunner autoJobRunner;
  long jobCreated = 0;
  long lastExecution = 0;
  Map<String, ? extends Context> contexts;

  SessionFinalizer(AutoJobRunner autoJobRunner, Map<String, ? extends Context> contexts) {
    jobCreated = System.currentTimeMillis();
    this.autoJobRunner = autoJobRunner;
    this.contexts = contexts;
  }

  public void execute() {
    lastExecution = System.currentTimeMillis();
    long sessionTimeout = SessionTimeoutChecker.getTimeout();
    // Looping over an array copy lets entries be removed from the map inside the loop.
    Context[] copy = contexts.values().toArray(new Context[contexts.size()]);
    long now = System.currentTimeMillis();
    // once the job itself has outlived the timeout, every remaining session is finalized
    boolean removeAll = now > jobCreated + sessionTimeout;
    for (int i = 0; i < copy.length; ++i) {
      // For example, with a timeout of 60000 and a lastAccess of 1000, the context expires once
      // now passes 61000.
      if (removeAll || (now > copy[i].lastAccess + sessionTimeout)) {
        try {
          contexts.remove(copy[i].getSessionID());
          copy[i].clearServerConnection();
          copy[i].removeSessionReference();
          copy[i].reset();
        } catch (Throwable th) {
          if (Trace.isOn(Trace.INFO)) {
            Trace
                .fireTrace(
                    8,
                    new StringBuilder().append("[JCoAPI] ").append(th.getClass().getName()).append(
                        " occurred while finalizing session ID: [").append(copy[i].getSessionID()).append("]")
                        .toString(), th);
          }
        }
      }
    }
    // After this block the job holds neither the map nor the runner and is no longer registered.
    if ((removeAll) || (contexts.size() == 0)) {
      contexts = null;
      autoJobRunner.removeJob(this);
      autoJobRunner = null;
    }
  }

  public final long getExecutePeriod() {
    // The interval is read from the checker on each call rather than stored.
    return SessionTimeoutChecker.getTimeoutCheckInterval();
  }

  public final long getLastExecutionTime() {
    return lastExecution;
  }
}
