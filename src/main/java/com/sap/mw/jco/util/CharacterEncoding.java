/*
 * Translates Java character encoding names into the names used in XML encoding declarations, such
 * as "windows-1252" or "Shift_JIS", through one static lookup table shared by all callers. The
 * table is built on demand: mapJavaToXMLEncoding finds it null on its first call, has
 * initJavaToXMLEncoding fill it, and then reads from it. All keys are stored in lowercase, and the
 * lookup lowercases its argument, so "Cp1252" and "cp1252" find the same entry. A name with no
 * entry yields null rather than an exception, so callers must handle a null result.
 */
package com.sap.mw.jco.util;

import java.util.Hashtable;
import java.util.Locale;

/**
 *  Provides a mapping of Java character encoding names to XML encoding names.
 */
public class CharacterEncoding {

	/**
	 *  Hash table that maps Java character encoding names to XML encoding
	 *  names.
	 */
	protected static Hashtable m_JavaToXMLEncoding = null;

	/**
	 *  Protected Constructor of the CharacterEncoding class.
	 */
	protected CharacterEncoding() {}

	/**
	 *  Inits the java to XML encoding.
	 */
	protected static void initJavaToXMLEncoding() {
		// Assigns a fresh table before any put, so calling this method again discards the old
		// table and rebuilds it. 201 is only the initial capacity; Hashtable grows if more entries
		// are added, and a repeated key overwrites the earlier value.
		CharacterEncoding.m_JavaToXMLEncoding = new Hashtable(201);
		// MIME charsets
		CharacterEncoding.m_JavaToXMLEncoding.put("ascii", "US-ASCII");
		// Where the XML name only differs in case, the entry just restores the canonical spelling,
		// e.g. "utf-8" gives "UTF-8".
		CharacterEncoding.m_JavaToXMLEncoding.put("utf-16", "UTF-16");
		CharacterEncoding.m_JavaToXMLEncoding.put("utf-8", "UTF-8");
		// Java charsets
		CharacterEncoding.m_JavaToXMLEncoding.put("utf16", "UTF-16");
		CharacterEncoding.m_JavaToXMLEncoding.put("utf8", "UTF-8");
		// The generic, big-endian, little-endian and unknown-order Unicode names all map to plain
		// "UTF-16", the form that carries a byte order mark.
		CharacterEncoding.m_JavaToXMLEncoding.put("unicode", "UTF-16");
		CharacterEncoding.m_JavaToXMLEncoding.put("unicodebig", "UTF-16");
		// Only the two "unmarked" names, which have no byte order mark, map to the explicit
		// "UTF-16BE" and "UTF-16LE".
		CharacterEncoding.m_JavaToXMLEncoding.put("unicodebigunmarked", "UTF-16BE");
		CharacterEncoding.m_JavaToXMLEncoding.put("unicodelittle", "UTF-16");
		CharacterEncoding.m_JavaToXMLEncoding.put("unicodelittleunmarked", "UTF-16LE");
		CharacterEncoding.m_JavaToXMLEncoding.put("unicodeunknown", "UTF-16");

		// Java names with an underscore and no dash map to the dashed ISO names, e.g. "iso8859_5"
		// gives "ISO-8859-5".
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_1", "ISO-8859-1");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_2", "ISO-8859-2");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_3", "ISO-8859-3");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_4", "ISO-8859-4");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_5", "ISO-8859-5");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_6", "ISO-8859-6");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_7", "ISO-8859-7");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_8", "ISO-8859-8");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_9", "ISO-8859-9");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_10", "ISO-8859-10");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_13", "ISO-8859-13");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_14", "ISO-8859-14");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_15", "ISO-8859-15");
		// Several Java names share one XML name here and below, so the mapping cannot be reversed
		// to recover a single Java name.
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_15_fdis", "ISO-8859-15");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_16", "ISO-8859-16");

		CharacterEncoding.m_JavaToXMLEncoding.put("big5", "Big5");
		// The HKSCS variant keeps its own XML name, while "big5_solaris" falls back to plain
		// "Big5".
		CharacterEncoding.m_JavaToXMLEncoding.put("big5_hkscs", "Big5-HKSCS");
		CharacterEncoding.m_JavaToXMLEncoding.put("big5_solaris", "Big5");

		// "euc_cn" is the one EUC key whose XML name does not contain "EUC"; it maps to "GB2312".
		CharacterEncoding.m_JavaToXMLEncoding.put("euc_cn", "GB2312");
		CharacterEncoding.m_JavaToXMLEncoding.put("euc_jp", "EUC-JP");
		// Platform-specific EUC-JP variants collapse to the plain "EUC-JP".
		CharacterEncoding.m_JavaToXMLEncoding.put("euc_jp_solaris", "EUC-JP");
		CharacterEncoding.m_JavaToXMLEncoding.put("euc_jp_linux", "EUC-JP");
		CharacterEncoding.m_JavaToXMLEncoding.put("euc_kr", "EUC-KR");

		CharacterEncoding.m_JavaToXMLEncoding.put("gb18030", "GB18030");

		CharacterEncoding.m_JavaToXMLEncoding.put("gbk", "GBK");

		CharacterEncoding.m_JavaToXMLEncoding.put("iso2022cn", "ISO-2022-CN");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso2022jp", "ISO-2022-JP");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso2022kr", "ISO-2022-KR");

		CharacterEncoding.m_JavaToXMLEncoding.put("jis0201", "JIS_X0201");

		CharacterEncoding.m_JavaToXMLEncoding.put("koi8_r", "KOI8-R");

		// Three different Java names all map to "Shift_JIS".
		CharacterEncoding.m_JavaToXMLEncoding.put("ms932", "Shift_JIS");
		CharacterEncoding.m_JavaToXMLEncoding.put("pck", "Shift_JIS");
		CharacterEncoding.m_JavaToXMLEncoding.put("sjis", "Shift_JIS");

		CharacterEncoding.m_JavaToXMLEncoding.put("tis620", "TIS-620");

		// Windows code pages map by number, e.g. "cp1250" gives "windows-1250".
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1250", "windows-1250");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1251", "windows-1251");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1252", "windows-1252");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1253", "windows-1253");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1254", "windows-1254");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1255", "windows-1255");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1256", "windows-1256");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1257", "windows-1257");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1258", "windows-1258");

		// These IBM code pages map to "IBM" plus the same digits, keeping any leading zero, e.g.
		// "cp037" gives "IBM037".
		CharacterEncoding.m_JavaToXMLEncoding.put("cp037", "IBM037");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp038", "IBM038");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp273", "IBM273");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp274", "IBM274");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp275", "IBM275");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp277", "IBM277");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp278", "IBM278");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp280", "IBM280");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp281", "IBM281");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp284", "IBM284");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp285", "IBM285");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp290", "IBM290");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp297", "IBM297");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp420", "IBM420");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp423", "IBM423");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp424", "IBM424");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp437", "IBM437");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp500", "IBM500");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp775", "IBM775");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp850", "IBM850");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp851", "IBM851");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp852", "IBM852");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp855", "IBM855");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp857", "IBM857");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp860", "IBM860");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp861", "IBM861");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp862", "IBM862");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp863", "IBM863");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp864", "IBM864");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp865", "IBM865");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp866", "IBM866");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp868", "IBM868");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp869", "IBM869");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp870", "IBM870");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp871", "IBM871");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp880", "IBM880");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp891", "IBM891");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp903", "IBM903");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp904", "IBM904");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp905", "IBM905");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp918", "IBM918");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1026", "IBM1026");

		// These IBM code pages get an "x-" prefix instead, and a trailing letter is uppercased,
		// e.g. "cp942c" gives "x-IBM942C".
		CharacterEncoding.m_JavaToXMLEncoding.put("cp737", "x-IBM737");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp838", "x-IBM838");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp856", "x-IBM856");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp874", "x-IBM874");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp875", "x-IBM875");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp921", "x-IBM921");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp922", "x-IBM922");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp930", "x-IBM930");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp933", "x-IBM933");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp935", "x-IBM935");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp937", "x-IBM937");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp939", "x-IBM939");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp942", "x-IBM942");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp942c", "x-IBM942C");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp943", "x-IBM943");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp943c", "x-IBM943C");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp948", "x-IBM948");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp949", "x-IBM949");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp949c", "x-IBM949C");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp950", "x-IBM950");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp964", "x-IBM964");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp970", "x-IBM970");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1006", "x-IBM1006");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1025", "x-IBM1025");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1097", "x-IBM1097");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1098", "x-IBM1098");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1112", "x-IBM1112");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1122", "x-IBM1122");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1123", "x-IBM1123");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1124", "x-IBM1124");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1381", "x-IBM1381");
		CharacterEncoding.m_JavaToXMLEncoding.put("cp1383", "x-IBM1383");
		// The five-digit page follows the same "x-IBM" pattern as the shorter ones above.
		CharacterEncoding.m_JavaToXMLEncoding.put("cp33722", "x-IBM33722");

		// "euc_tw" gets the "x-" prefix, unlike the other EUC entries above.
		CharacterEncoding.m_JavaToXMLEncoding.put("euc_tw", "x-EUC-TW");

		CharacterEncoding.m_JavaToXMLEncoding.put("iscii91", "x-ISCII91");

		// Only parts 11 and 12 of the ISO-8859 family carry the "x-" prefix; every other part maps
		// without it.
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_11", "x-ISO-8859-11");
		CharacterEncoding.m_JavaToXMLEncoding.put("iso8859_12", "x-ISO-8859-12");

		// Both Johab names map to the single "x-Johab".
		CharacterEncoding.m_JavaToXMLEncoding.put("johab", "x-Johab");
		CharacterEncoding.m_JavaToXMLEncoding.put("ms1361", "x-Johab");

		// The "ms" names with numbers other than 932 and 1361 map to "x-windows-" plus the same
		// digits, e.g. "ms949" gives "x-windows-949".
		CharacterEncoding.m_JavaToXMLEncoding.put("ms950", "x-windows-950");
		CharacterEncoding.m_JavaToXMLEncoding.put("ms874", "x-windows-874");
		CharacterEncoding.m_JavaToXMLEncoding.put("ms949", "x-windows-949");
	}

	/**
	 *  Returns the XML encoding name for the corresponding Java encoding name.
	 *
	 *@param  encoding  Java canonical encoding name.
	 *@return           XML encoding name.
	 */
	public static synchronized String mapJavaToXMLEncoding(String encoding) {
		// The method is synchronized on the class, so two threads making the first call through
		// this method cannot both see null and build the table in parallel.
		if ( CharacterEncoding.m_JavaToXMLEncoding == null ) {
			CharacterEncoding.initJavaToXMLEncoding();
		}
		// Lowercasing with Locale.ENGLISH keeps the key independent of the default locale; under a
		// Turkish default the letter "I" in a name like "ISCII91" would otherwise become a dotless
		// i and miss its entry. Example: "UTF8" becomes "utf8" and returns "UTF-8", while an
		// unlisted name returns null. A null argument throws NullPointerException from toLowerCase
		// before the table is read.
		return (String)CharacterEncoding.m_JavaToXMLEncoding.get(encoding.toLowerCase(Locale.ENGLISH));
	}

}
