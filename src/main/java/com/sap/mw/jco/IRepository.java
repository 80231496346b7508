package com.sap.mw.jco;

/**
 * A repository of function interfaces and structure definitions, from which
 * the function templates are taken that <code>JCO.Function</code> objects are created with.
 */
public interface IRepository {

  /**
   * Returns the template of the named function, or <code>null</code> if the
   * repository does not know the function.
   */
  IFunctionTemplate getFunctionTemplate(String functionName);

  /** Adds the definition of a structure (or table line) to the cache of the repository. */
  void addStructureDefinitionToCache(JCO.MetaData structure);

  /** Adds the interface of a function to the cache of the repository. */
  void addFunctionInterfaceToCache(JCO.MetaData function);
}
