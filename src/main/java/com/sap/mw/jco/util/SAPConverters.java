/*
 * Maps an encoding name to a cached converter object for each direction, bytes to chars and chars
 * to bytes. Each lookup first reads its Hashtable without the outer lock, then on a miss locks
 * that table, reads again, and only then builds and stores a converter, so concurrent first calls
 * for one name end up sharing a single instance. The name is lowercased and matched against SAP
 * numeric codepage names, UTF and Unicode spellings, ascii and ebcdic; anything unmatched is
 * handed unchanged to the non-Unicode converter. Loading the class reads the JCO properties and
 * then runs native initialization.
 */
package com.sap.mw.jco.util;

import com.sap.mw.jco.JCO;

import java.util.Hashtable;

public class SAPConverters
{
    //
    // Hashtables
    //

    private static Hashtable m_SAPByteToCharConverters = new Hashtable(11);
    /**
     * Both tables are keyed by the name exactly as the caller passed it, not by the lowercased
     * form, so "UTF-8" and "utf-8" each get their own cached converter even though both resolve to
     * the same kind. The capacity of 11 is only a sizing hint.
     */
    private static Hashtable m_SAPCharToByteConverters = new Hashtable(11);


    //
    // Constructor
    //

    static {
        // Make sure JCO properties are read before the native initialization
        JCO.getProperties();

        // The int result of the native call is not checked here.
        nativeInitialize();
    }

    /**
     * Protected and empty; in the code shown, the class is used only through its static methods.
     */
    protected SAPConverters()
    {
    }


    //
    // Native method
    //

    protected static native int nativeInitialize();


    //
    // Public static methods
    //

    public static SAPByteToCharConverter getSAPByteToCharConverter(String encName)
    {
        // Fast path: Hashtable.get is itself synchronized, so a hit returns without taking the
        // outer lock.
        SAPByteToCharConverter lByteToCharConv = (SAPByteToCharConverter)m_SAPByteToCharConverters.get(encName);

        if (lByteToCharConv == null)
        {
            synchronized(m_SAPByteToCharConverters)
            {
                // Re-read under the lock because another thread may have stored a converter
                // between the first read and acquiring the monitor; without this, two instances
                // could be built and the later put would replace the earlier one.
                lByteToCharConv = (SAPByteToCharConverter)m_SAPByteToCharConverters.get(encName);

                if (lByteToCharConv == null)
                {
                    String tName;

                    if (encName != null)
                    {
                        // Lowercasing makes every comparison below case-insensitive; for example
                        // "SAP4110" becomes "sap4110".
                        tName = encName.toLowerCase();
                        // Any name containing "41" takes only this branch. If it is not one of the
                        // three listed names (for example "4101"), no UTF or Unicode check runs
                        // and it falls through to the generic converter under the caller's name.
                        if (0 <= tName.indexOf("41")) { // SAP standard codepages have numeric patterns like:  41xx
                            if ("4102".equals(tName) || "sap4102".equals(tName))
                            {
                                // Codepage 4102 is decoded by the big-endian converter and 4103
                                // below by the little-endian one. Each converter is given the
                                // canonical SAP name rather than the caller's spelling.
                                lByteToCharConv = new SAPUCBEByteToCharConverter("SAP4102");
                            }
                            else if ("4103".equals(tName) || "sap4103".equals(tName))
                            {
                                lByteToCharConv = new SAPUCLEByteToCharConverter("SAP4103");
                            }
                            else if ("4110".equals(tName) || "sap4110".equals(tName))
                            {
                                lByteToCharConv = new SAPUTF8ByteToCharConverter("SAP4110");
                            }
                        }

                        else { // 3rd party standard codepages have name patterns like: utf-8, unicode, ascii etc
                            if (tName.startsWith("utf")) {
                                if ("utf-8".equals(tName) || "utf8".equals(tName)) {
                                    lByteToCharConv = new SAPUTF8ByteToCharConverter("UTF-8");
                                } else if ("utf-16".equals(tName) || "utf16".equals(tName)) {
                                    // Plain "utf-16" carries no byte order, so the platform order
                                    // is used. sun.cpu.endian is read inside a privileged block so
                                    // the lookup works under a security manager, falling back to
                                    // sun.io.unicode.encoding and then to the string "null".
                                    String s = (String)java.security.AccessController.doPrivileged(
                                        new java.security.PrivilegedAction() {
                                            public Object run()
                                            {
                                                String s1 = System.getProperty("sun.cpu.endian");
                                                if (s1 == null)
                                                    s1 = System.getProperty("sun.io.unicode.encoding", "null");
                                                return s1;
                                            }
                                        }
                                    );
                                    // For example "little" or "UnicodeLittle" selects
                                    // little-endian, while "big" or the default "null" selects
                                    // big-endian.
                                    if (s.toLowerCase().indexOf("little") >= 0) {
                                        lByteToCharConv = new SAPUCLEByteToCharConverter("UTF-16LE");
                                    } else {
                                        lByteToCharConv = new SAPUCBEByteToCharConverter("UTF-16BE");
                                    }
                                } else if (  "utf-16be".equals(tName)
                                          || "utf16be".equals(tName)
                                          || "utf-16 bigendian".equals(tName) ) {
                                    lByteToCharConv = new SAPUCBEByteToCharConverter("UTF-16BE");
                                } else if (  "utf-16le".equals(tName)
                                          || "utf16le".equals(tName)
                                          || "utf-16 littleendian".equals(tName) ) {
                                    lByteToCharConv = new SAPUCLEByteToCharConverter("UTF-16LE");
                                }
                            } else if (tName.startsWith("unicode")) {
                                if ("unicode".equals(tName)) {
                                    // Same platform-order rule as for "utf-16"; only the names
                                    // given to the chosen converters differ.
                                    String s = (String)java.security.AccessController.doPrivileged(
                                        new java.security.PrivilegedAction() {
                                            public Object run()
                                            {
                                                String s1 = System.getProperty("sun.cpu.endian");
                                                if (s1 == null)
                                                    s1 = System.getProperty("sun.io.unicode.encoding", "null");
                                                return s1;
                                            }
                                        }
                                    );
                                    if (s.toLowerCase().indexOf("little") >= 0) {
                                        lByteToCharConv = new SAPUCLEByteToCharConverter("UnicodeLittle");
                                    } else {
                                        lByteToCharConv = new SAPUCBEByteToCharConverter("UnicodeBig");
                                    }
                                } else if (  "unicodebig".equals(tName)
                                          || "unicodebigunmarked".equals(tName) ) {
                                    lByteToCharConv = new SAPUCBEByteToCharConverter("UnicodeBig");
                                } else if (  "unicodelittle".equals(tName)
                                          || "unicodelittleunmarked".equals(tName) ) {
                                    lByteToCharConv = new SAPUCLEByteToCharConverter("UnicodeLittle");
                                }
                            } else if ("ascii".equals(tName) || "6100".equals(tName) || "sap6100".equals(tName))
                                lByteToCharConv = new SAPNUCByteToCharConverter("SAP1100");
                              else if ("ebcdic".equals(tName)) {
                                // "ascii", "6100" and "sap6100" all map to the non-Unicode
                                // converter named SAP1100, and "ebcdic" maps to SAP0120; in both
                                // cases the SAP codepage name is passed, not the caller's.
                                lByteToCharConv = new SAPNUCByteToCharConverter("SAP0120");
                            }
                        }
                    }

                    // As a last resort the codepage name is passed on unchanged.
                    if (lByteToCharConv == null)
                        lByteToCharConv = new SAPNUCByteToCharConverter(encName);

                    // The fallback converter is cached as well, so an unknown name is resolved
                    // only once and later calls return that same object.
                    m_SAPByteToCharConverters.put(encName, lByteToCharConv);
                }
            }
        }
        return lByteToCharConv;
    }


    /**
     * Mirror of getSAPByteToCharConverter for the opposite direction. The same name rules select
     * the matching char-to-byte class, and results go into the separate char-to-byte table, so the
     * two lookups never share an entry.
     */
    public static SAPCharToByteConverter getSAPCharToByteConverter(String encName)
    {
        SAPCharToByteConverter lCharToByteConv = (SAPCharToByteConverter)m_SAPCharToByteConverters.get(encName);

        if (lCharToByteConv == null)
        {
            synchronized(m_SAPCharToByteConverters)
            {
                // Second read under the monitor, for the same reason as in the byte-to-char
                // lookup: it keeps a racing thread's converter from being built twice.
                lCharToByteConv = (SAPCharToByteConverter)m_SAPCharToByteConverters.get(encName);

                if (lCharToByteConv == null)
                {
                    String tName;

                    if (encName != null)
                    {
                        tName = encName.toLowerCase();
                        // Same "41" rule as the byte-to-char lookup: unmatched names containing
                        // "41" skip every check below and reach the fallback.
                        if (0 <= tName.indexOf("41")) { // SAP standard codepages have numeric patterns like:  41xx
                            if ("4102".equals(tName) || "sap4102".equals(tName))
                            {
                                lCharToByteConv = new SAPCharToUCBEByteConverter("SAP4102");
                            }
                            else if ("4103".equals(tName) || "sap4103".equals(tName))
                            {
                                lCharToByteConv = new SAPCharToUCLEByteConverter("SAP4103");
                            }
                            else if ("4110".equals(tName) || "sap4110".equals(tName))
                            {
                                // Both 4110 and the UTF-8 spellings below use the UTF-8 encoder,
                                // named "SAP4110" or "UTF-8" after the branch taken.
                                lCharToByteConv = new SAPCharToUTF8ByteConverter("SAP4110");
                            }
                        }

                        else { // 3rd party standard codepages have name patterns like: utf-8, unicode, ascii etc
                            if (tName.startsWith("utf")) {
                                if ("utf-8".equals(tName) || "utf8".equals(tName)) {
                                    lCharToByteConv = new SAPCharToUTF8ByteConverter("UTF-8");
                                } else if ("utf-16".equals(tName) || "utf16".equals(tName)) {
                                    // Byte order is resolved exactly as in the byte-to-char
                                    // lookup, so a given platform picks the same endianness in
                                    // both directions.
                                    String s = (String)java.security.AccessController.doPrivileged(
                                        new java.security.PrivilegedAction() {
                                            public Object run()
                                            {
                                                String s1 = System.getProperty("sun.cpu.endian");
                                                if (s1 == null)
                                                    s1 = System.getProperty("sun.io.unicode.encoding", "null");
                                                return s1;
                                            }
                                        }
                                    );
                                    if (s.toLowerCase().indexOf("little") >= 0) {
                                        lCharToByteConv = new SAPCharToUCLEByteConverter("UTF-16LE");
                                    } else {
                                        lCharToByteConv = new SAPCharToUCBEByteConverter("UTF-16BE");
                                    }
                                } else if (  "utf-16be".equals(tName)
                                          || "utf16be".equals(tName)
                                          || "utf-16 bigendian".equals(tName) ) {
                                    lCharToByteConv = new SAPCharToUCBEByteConverter("UTF-16BE");
                                } else if (  "utf-16le".equals(tName)
                                          || "utf16le".equals(tName)
                                          || "utf-16 littleendian".equals(tName) ) {
                                    lCharToByteConv = new SAPCharToUCLEByteConverter("UTF-16LE");
                                }
                            } else if (tName.startsWith("unicode")) {
                                if ("unicode".equals(tName)) {
                                    String s = (String)java.security.AccessController.doPrivileged(
                                        new java.security.PrivilegedAction() {
                                            public Object run()
                                            {
                                                String s1 = System.getProperty("sun.cpu.endian");
                                                if (s1 == null)
                                                    s1 = System.getProperty("sun.io.unicode.encoding", "null");
                                                return s1;
                                            }
                                        }
                                    );
                                    if (s.toLowerCase().indexOf("little") >= 0) {
                                        lCharToByteConv = new SAPCharToUCLEByteConverter("UnicodeLittle");
                                    } else {
                                        lCharToByteConv = new SAPCharToUCBEByteConverter("UnicodeBig");
                                    }
                                } else if (  "unicodebig".equals(tName)
                                          || "unicodebigunmarked".equals(tName) ) {
                                    lCharToByteConv = new SAPCharToUCBEByteConverter("UnicodeBig");
                                } else if (  "unicodelittle".equals(tName)
                                          || "unicodelittleunmarked".equals(tName) ) {
                                    lCharToByteConv = new SAPCharToUCLEByteConverter("UnicodeLittle");
                                }
                            } else if ("ascii".equals(tName) || "6100".equals(tName) || "sap6100".equals(tName))
                                lCharToByteConv = new SAPCharToNUCByteConverter("SAP1100");
                              else if ("ebcdic".equals(tName)) {
                                lCharToByteConv = new SAPCharToNUCByteConverter("SAP0120");
                            }
                        }
                    }

                    // As a last resort the codepage name is passed on unchanged.
                    if (lCharToByteConv == null)
                        lCharToByteConv = new SAPCharToNUCByteConverter(encName);

                    // Stored under the original, unlowercased name while the table's monitor is
                    // still held, so no other thread can insert a competing converter for the same
                    // key in between.
                    m_SAPCharToByteConverters.put(encName, lCharToByteConv);
                }
            }
        }
        return lCharToByteConv;
    }


}
