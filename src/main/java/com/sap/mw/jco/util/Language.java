package com.sap.mw.jco.util;

import java.util.HashMap;
import java.util.Locale;

/**
 *  Maps between SAP internal language keys and ISO 639 language codes.
 */

public abstract class Language {

    /**
     * One map serves both directions. Its keys are the SAP key, the ISO code and three case
     * variants of the ISO code. A later put with the same key replaces the earlier entry.
     */
    static HashMap entries = new HashMap(101);
    protected static class MapEntry {

        String sapLanguage;
        String isoLanguage;
        String description;

        /**
         * isoLanguage must have at least two characters, or charAt(1) throws
         * StringIndexOutOfBoundsException.
         */
        protected MapEntry(String sapLanguage, String isoLanguage, String description) {

            this.sapLanguage = sapLanguage;
            this.isoLanguage = isoLanguage;
            this.description = description;
            Language.entries.put(sapLanguage,this);
            Language.entries.put(isoLanguage,this);

            char firstChar = isoLanguage.charAt(0);
            char secondChar = isoLanguage.charAt(1);

            char firstCharLowerCase = Character.toLowerCase(firstChar);
            char secondCharLowerCase = Character.toLowerCase(secondChar);

            // Together with the uppercase key at the put above, "de", "De" and "dE" all find the
            // "DE" entry. This makes two-letter lookups case-insensitive. For "Z1" the variants
            // collapse into the same key.
            Language.entries.put(new StringBuffer(2).append(firstCharLowerCase).append(secondCharLowerCase).
                                           toString(),this);
            Language.entries.put(new StringBuffer(2).append(firstChar).append(secondCharLowerCase).
                                           toString(),this);
            Language.entries.put(new StringBuffer(2).append(firstCharLowerCase).append(secondChar).
                                           toString(),this);
        }
    }

    static {
      // Runs after entries is initialised because static initialisers run in textual order. Moving
      // this block above the field would cause a NullPointerException.
      new MapEntry("0", "SR", "Serbian" );
      new MapEntry("1", "ZH", "Chinese" );
      new MapEntry("2", "TH", "Thai" );
      new MapEntry("3", "KO", "Korean" );
      new MapEntry("4", "RO", "Romanian" );
      new MapEntry("5", "SL", "Slovenian" );
      new MapEntry("6", "HR", "Croatian" );
      new MapEntry("7", "MS", "Malay" );
      new MapEntry("8", "UK", "Ukrainian" );
      new MapEntry("9", "ET", "Estonian" );
      new MapEntry("A", "AR", "Arabic" );
      new MapEntry("B", "HE", "Hebrew" );
      new MapEntry("C", "CS", "Czech" );
      new MapEntry("D", "DE", "German" );
      new MapEntry("E", "EN", "English" );
      new MapEntry("F", "FR", "French" );
      new MapEntry("G", "EL", "Greek" );
      new MapEntry("H", "HU", "Hungarian" );
      new MapEntry("I", "IT", "Italian" );
      new MapEntry("J", "JA", "Japanese" );
      new MapEntry("K", "DA", "Danish" );
      new MapEntry("L", "PL", "Polish" );
      new MapEntry("M", "ZF", "Chinese trad." );
      new MapEntry("N", "NL", "Dutch" );
      new MapEntry("O", "NO", "Norwegian" );
      new MapEntry("P", "PT", "Portuguese" );
      new MapEntry("Q", "SK", "Slovak" );
      new MapEntry("R", "RU", "Russian" );
      new MapEntry("S", "ES", "Spanish" );
      new MapEntry("T", "TR", "Turkish" );
      new MapEntry("U", "FI", "Finnish" );
      new MapEntry("V", "SV", "Swedish" );
      new MapEntry("W", "BG", "Bulgarian" );
      new MapEntry("X", "LT", "Lithuanian" );
      new MapEntry("Y", "LV", "Latvian" );
      new MapEntry("Z", "Z1", "Reserved for Customer" );
      new MapEntry("a", "AF", "Afrikaans" );
      new MapEntry("b", "IS", "Icelandic" );
      new MapEntry("c", "CA", "Catalan" );
      new MapEntry("d", "SH", "Serbo-Croatian" );
      new MapEntry("i", "ID", "Indonesian" );
    }

    // --- PUBLIC FUNCTIONS ---

    /**
     * Returns the ISO notation for the language
     * If argument is null, or argument.getLanguage() is null, or has a wrong length, <code>null</code> is returned.
     *
     * @param locale Locale Object that has to be mapped
     * @return ISO 639 Language String or <code>null</code>
     */
    public static String getISOLanguage(Locale locale) {
      // test null parameter and locale
      if (locale == null)
          return null;
      String language = locale.getLanguage();
      if (language == null)
          return null;
      // Locale.US keeps case mapping independent of the default locale, for example the Turkish
      // dotless i.
      String isoLanguage = language.toUpperCase(Locale.US);
      // ISO codes can only be 2 letters long
      if (isoLanguage.length()==2) {
        // check for "old" codes that have been replaced, taken from
        // http://www.loc.gov/standards/iso639-2/englangn.html, search in code: old
        // Normally this isn't necessary as the Locale class does this too, but we want to be able to feed
        // mapLanguage(String) with old codes too
        if (isoLanguage.equals("ZH")) {
          // Chinese with country TW or HK maps to "ZF", the "Chinese trad." entry. Any other
          // country, including an empty one, maps to "ZH".
          String country = locale.getCountry();
          if (country != null) {
            country = country.toUpperCase(Locale.US);
            if (country.equals("TW") || country.equals("HK"))
              return "ZF";
          }
          return "ZH";
        }
        else if (isoLanguage.equals("IW"))
            return "HE";
        else if (isoLanguage.equals("IN"))
            return "ID";
        // test if the given parameters are valid
        // i.e. we require chars from the latin-1 range (including 21 - 7f) to do the conversion to sap notation
        char first = isoLanguage.charAt(0);
        char second = isoLanguage.charAt(1);
        // Accepts only characters 0x21 to 0x7F. Any other pair, and any length other than 2,
        // returns null.
        if (0x20<first && first<0x80 && 0x20<second && second<0x80)
          return isoLanguage;
      }
        return null;
    }

    /**
     * Returns the the ISO notation
     *
     * If the given language string is unknown, <code>null</code> is returned
     * This function tries it's best to map a SAP Language or ISO 639 Language Code to a ISO 639 Code
     *
     * @param   sapLanguage language string to be mapped to the corresponding ISO 639 Language Code
     * @return  java.lang.String String object with the ISO 639 Language Code
     *          return <code>null</code> if the given SAP Code is unknown
     * @see     com.sap.mw.jco.util.Language#getSAPLanguage(java.lang.String)
     */
    public static String getISOLanguage(String sapLanguage) {
      String isoLanguage = null;
      if (sapLanguage == null || sapLanguage.length() ==0 || sapLanguage.length() >2)
          return null;
      // A hit can come from the SAP key or from any ISO case variant, and it returns the table's
      // uppercase ISO code.
      Object helpObject = entries.get(sapLanguage);
      if (helpObject !=null)
        isoLanguage = ((MapEntry)helpObject).isoLanguage;
      else {
        if (sapLanguage.length() == 1) {
          char lang = sapLanguage.charAt(0);
          if ('\uac60'<lang && lang<'\ud000') {
            // one-character keys encode two characters of the 96-character table starting at ' '
            lang = (char)(lang - '\uac00');
            char first = Character.toUpperCase((char)(' '+lang/96));
            char second = Character.toUpperCase((char)(' '+lang%96));
            // A blank second character falls through, and the method returns null.
            if (second != ' ')
              return (new String(new char[]{first, second}));
          }
        }
        else {
          // Any two printable-ASCII characters are returned uppercased even when they are not in
          // the table.
          char first = Character.toUpperCase(sapLanguage.charAt(0));
          char second = Character.toUpperCase(sapLanguage.charAt(1));
          // test if characters are contained in standard 95 table
          if (' '<first && first<'\u0080' && ' '<second && second<'\u0080' )
            return (new String(new char[]{first, second}));
        }
      }
      return isoLanguage;
    }

    /**
     * Returns the SAP internal language String, corresponding to the given locale
     * If the given locale object or its getLanguage method is <code>null</code> <code>null</code> is returned
     * If the given locale object has a language string of an invalid length, <code>null</code> is retuned
     *
     * @param locale Locale Object that has to be mapped
     * @return java.lang.String String Object with the SAP internal language code
     *         or <code>null</code>
     * @see com.sap.mw.jco.util.Language#getSAPLanguage(java.lang.String)
     */
    public static String getSAPLanguage(Locale locale) {
        // A null or invalid locale gives a null ISO code, so the result is null.
        return getSAPLanguage(getISOLanguage(locale));
    }

    /**
     * Returns the SAP internal language key
     *
     * If a SAP internal language key is given, the same string is returned
     * If a ISO code is given, the SAP internal language key is returned
     * If a locale string is given, the SAP internal language key is returned
     * If the given language string is unknown, <code>null</code> us returned
     * This function tries it's best to map a SAP Language or ISO 639 Language Code to a SAP internal Language Key
     *
     * @param   language java.lang.String String object with the Language of which the SAP internal language key has to bes calculated
     * @return  java.lang.String String Object with the SAP internal language code
     *          or <code>null</code>if the given language code is unknown
     * @see     com.sap.mw.jco.util.Language#getSAPLanguage(java.util.Locale)
     */
    public static String getSAPLanguage(String language) {
      String sapLanguage = null;
      // test null parameter
      if (language == null || language.length() == 0 || language.length() >2)
          return null;
      // try look up in map
      Object helpObject = entries.get(language);
      if (helpObject !=null)
        sapLanguage = ((MapEntry)helpObject).sapLanguage;
      else {
        if (language.length() == 1) {
          char lang = language.charAt(0);
          if ('\uac60' < lang  && lang <'\ud000') {
            lang = (char)(lang - '\uac00');
            char first = Character.toUpperCase((char)(' '+lang/96));
            char second = Character.toUpperCase((char)(' '+lang%96));
            // check if there is a one byte mapping in the table
            if (second != ' ') {
              // A pair found in the table yields its native key, so the encoded form of "de"
              // becomes "D". Otherwise the uppercased pair is encoded again.
              helpObject = entries.get(new String(new char[]{first, second}));
              if (helpObject !=null)
                sapLanguage = ((MapEntry)helpObject).sapLanguage;
              else
                sapLanguage = String.valueOf((char)(96*(first - ' ')+(second - ' ')+'\uac00'));
            }
            // Returns null when the decoded second character is blank. A single character outside
            // the range that is not in the table reaches the final return as null.
            return sapLanguage;
          }
        }
        else {
          char first = Character.toUpperCase(language.charAt(0));
          char second = Character.toUpperCase(language.charAt(1));
          // test if characters are contained in standard 95 table
          if (' '<first && first<'\u0080' && ' '<second && second<'\u0080' )
            sapLanguage = String.valueOf((char)(96*(first - ' ')+(second - ' ')+'\uac00'));
            // Runs whether or not the range test passed. When the test failed, sapLanguage is
            // still null.
            return sapLanguage;
        }
      }
      return sapLanguage;
    }

}


// ----------- Ende class Language
