package com.sap.mw.jco;

/**
 * The template of a function module: its import, export and table parameters,
 * with every structure and table they use. A <code>JCO.Function</code> is created from it.
 */
public interface IFunctionTemplate {
}
