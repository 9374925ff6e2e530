/*
 * Starts the application: building the singleton creates the CafAdapter subscription and then
 * opens the summary window, and shutdown stops the adapter and exits the JVM.
 */
package com.cisco.caf.examples.cop;

public class CopXmcpMain {
  private static CopXmcpMain _instance = null;

  public static CopXmcpMain getInstance() {
    if (_instance == null) {
      _instance = new CopXmcpMain();
    }
    return _instance;
  }

  public static void main(String[] args) {
    getInstance();

  }

  public CopXmcpMain() {
    CafAdapter.getInstance();
    new SummaryScreen();
  }
  
  public void shutdown() {
    CafAdapter.getInstance().shutdown();
    System.exit(0);
  }
}
