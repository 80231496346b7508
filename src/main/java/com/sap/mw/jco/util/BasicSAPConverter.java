package com.sap.mw.jco.util;

/**
 *  Base class for the character conversion between unicode strings on the java side
 *  and byte arrays on the SAP side.
 */
public abstract class BasicSAPConverter {

	/**
	 *  Unknown codepage.
	 */
	protected final static int CODEPAGE_UNKNOWN = 0;
	/**
	 *  ASCII based codepage.
	 */
	protected final static int CODEPAGE_ASCII = 1;
	/**
	 *  EBCDIC based codepage.
	 */
	protected final static int CODEPAGE_EBCDIC = 2;
	/**
	 *  Unicode based codepage.
	 */
	protected final static int CODEPAGE_UNICODE = 3;
	/**
	 *  Name of the character encoding.
	 */
	protected String charEncoding = null;
	/**
	 *  Type of codepage based on CODEPAGE_ constants.
	 */
	protected byte codepageType = BasicSAPConverter.CODEPAGE_UNKNOWN;
	/**
	 *  Conversion mode used for conversion between Java {@link java.lang.String Strings}
	 *  and SAP byte arrays.
	 */
	protected int mode = 0;

	/**
	 *  Constructs a Converter object. A four-digit numeric encoding is
	 *  prefixed with "SAP".
	 *
	 *@param  charEncoding            Name of the character encoding
	 */
	protected BasicSAPConverter(String charEncoding) {
		// charEncoding must not be null, since length() is called on it. Only a four-character
		// name that parses as an int gets the prefix: "1100" becomes "SAP1100", while "utf8" is
		// kept as given.
		this.charEncoding = charEncoding;
		if ( charEncoding.length() == 4 ) {
			try {
				// The parsed value is discarded; parseInt only decides whether the prefix is
				// added. A NumberFormatException leaves the name unchanged.
				Integer.parseInt(charEncoding);
				this.charEncoding = new StringBuffer()
					.append("SAP")
					.append(charEncoding)
					.toString();
			}
			catch ( NumberFormatException e ) {}
		}
	}

	/**
	 *  Gets the characterEncoding attribute of the BasicSAPConverter object.
	 *
	 *@return    The characterEncoding value
	 */
	public String getCharacterEncoding() {
		return charEncoding;
	}

	/**
	 *  Sets the mode attribute of the BasicSAPConverter object.
	 *
	 *@param  mode  The new mode value.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 *  Returns a string representation of the object.
	 *
	 *@return    A string representation of the object.
	 */
	public String toString() {
		return new StringBuffer()
			.append(getClass().getName())
			.append(": ")
			.append(getCharacterEncoding())
			.toString();
	}

}
