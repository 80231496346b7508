package com.sap.mw.jco.util;

/*
 *      Environment defines the execution environment of the JCO runtime libraries.
 *    Possible environments are:
 *    - The SAP JavaVM Core Engine (JTS)
 *    - An SAP J2EE Client or Server
 *    - Eclipse Plugin
 *    - Standalone environment
 */
public abstract class Environment  {

  private static boolean sapVMC   = false;
  private static boolean sapVM_DW = false;
  private static boolean sapVM_DWJ = false;
  private static boolean sapJ2EE  = false;
  private static boolean standalone = false;
  private static boolean eclipse = false;

  static {
    //first check if we are running within the JTS
    try {
      // Loaded by reflection so this class still loads outside the SAP VM. Any Throwable, such as
      // a missing class, method or field or a failed cast, counts as "not in the SAP VM".
      Class systemInfo = Class.forName("com.sap.vmc.core.SystemInfo");
      int engineType = ((Integer)systemInfo.getMethod("getEngineType", (Class[])null).invoke(null, (Object[])null)).intValue();
      sapVM_DW = (engineType == systemInfo.getDeclaredField("TYPE_DW").getInt(null));
      sapVM_DWJ = (engineType == systemInfo.getDeclaredField("TYPE_DWJ").getInt(null));
      int liteType = systemInfo.getDeclaredField("TYPE_LITE").getInt(null);
      // A LITE engine makes inSAPVM() true while inJTS() stays false.
      sapVMC = sapVM_DW || sapVM_DWJ || (engineType == liteType);
    }
    catch (Throwable t) {
      // A field lookup can fail after sapVM_DW was already set, so all three flags are cleared
      // again.
      sapVM_DW = false;
      sapVM_DWJ = false;
      sapVMC = false;
    }
    // now check if we are running within a J2EE environment
    try {
      // classForName turns a missing class into NoClassDefFoundError, which the Throwable catch
      // below also handles.
      String systemName = (String)classForName("com.sap.bc.proj.jstartup.JStartupFramework")
          .getMethod("getParam", new Class[] {classForName("java.lang.String")}).invoke(null, new Object[]{"SAPSYSTEMNAME"});
      // A null or empty SAPSYSTEMNAME is treated as not running in J2EE.
      sapJ2EE = (systemName!=null && systemName.length()>0);
    }
    catch (Throwable t) {
      sapJ2EE = false;
    }
    // if not within any of the supported environments, we assume standalone
    standalone = !sapVMC && !sapJ2EE;

    // second: check if we are running in eclipse
    eclipse = false;
    // Eclipse is only probed when standalone, so inEclipsePlugin() is always false inside the SAP
    // VM or J2EE.
    if(standalone) {
      // walk up to the root class loader and check for a plugin class loader
      // to find out if we run in eclipse
      ClassLoader cl = classForName("com.sap.mw.jco.util.Environment").getClassLoader();
      while (cl != null && !eclipse) {
        try {
          if (cl.getClass().getName().startsWith("org.eclipse.osgi")) eclipse = true;
        }
        catch (Throwable t) {}
        finally {
          // Done in finally so the walk keeps going even if the name check throws. It stops at the
          // bootstrap loader (null) or at the first match.
          cl = cl.getParent();
        }
      }
    }
  }

  public final static boolean inSAPVM () { return sapVMC; }

  public final static boolean inJTS () { return (sapVM_DW || sapVM_DWJ); }

  public final static boolean inDW () { return sapVM_DW; }

  public final static boolean inDWJ () { return sapVM_DWJ; }

  public final static boolean inSAPJ2EE () { return sapJ2EE; }

  public final static boolean inStandalone () { return standalone; }

  public final static boolean inEclipsePlugin () { return eclipse; }

  /**
   * Converts the checked ClassNotFoundException into an Error, so callers such as the static
   * initializer need no try block.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
