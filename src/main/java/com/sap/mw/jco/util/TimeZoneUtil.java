/*
 * Translates between SAP time zone codes and Java time zone IDs using two lookup tables built once
 * when the class is initialised. Each MapEntry pairs one SAP code with an array of Java IDs. As it
 * is constructed, it registers itself under the SAP code in one map and under every Java ID in the
 * other, so the static initializer only has to construct entries in order. The SAP-to-Java lookups
 * return the first Java ID of an entry, optionally turned into a TimeZone. The Java-to-SAP lookups
 * accept an ID string or a TimeZone and return the code of whichever entry last claimed that ID.
 * Every lookup returns null for a null or unknown input rather than throwing.
 */
package com.sap.mw.jco.util;

import java.util.HashMap;
import java.util.TimeZone;

/**
 * The TimeZoneUtil class provides static methods to convert
 * SAP defined string representations of time zones to
 * java {@link java.util.TimeZone} objects and vice versa.
 */
public abstract class TimeZoneUtil
{
	/**
	 * Keyed by SAP code and holding the MapEntry for it. It is a raw HashMap, so lookups cast the
	 * value back to MapEntry. At the default load factor of 0.75, the capacity of 128 holds 96
	 * keys before resizing, and the static initializer registers 92 codes.
	 */
	static HashMap sapToJavaMap = new HashMap(128);
	/**
	 * Keyed by every Java ID listed in any entry, each pointing to the entry that registered it
	 * last. Many Java IDs therefore share one MapEntry and one SAP code; for example, Europe/Paris
	 * and Europe/Berlin both resolve to CET. The capacity of 1024 allows 768 keys at the default
	 * load factor.
	 */
	static HashMap javaToSapMap = new HashMap(1024);

	/**
	 * Holds one SAP code and its Java IDs. The first Java ID is the one returned for the SAP code;
	 * the rest are only accepted as aliases when converting back to SAP.
	 */
	protected static class MapEntry
	{
		/**
		 * SAP representation of a timezone ID
		 */
		String sapTimeZoneID;

		/**
		 * An array of one or more java timezone IDs for the SAP timezone ID
		 */
		String[] javaTimeZoneID;

		/**
		 * Creates a MapEntry to store the sapTimeZoneID to javaTimeZoneID mapping.
		 * @param sapTimeZoneID
		 * @param javaTimeZoneID
		 */
		protected MapEntry(String sapTimeZoneID, String[] javaTimeZoneID)
		{
			this.sapTimeZoneID = sapTimeZoneID;
			this.javaTimeZoneID = javaTimeZoneID;
			// Registering here means constructing an entry is all it takes to add a mapping, and
			// the maps keep the entry reachable afterwards. A later entry with the same SAP code
			// would replace this one in sapToJavaMap.
			sapToJavaMap.put(sapTimeZoneID, this);

			// Each Java ID points back to this entry. Because put overwrites, an ID claimed by an
			// earlier entry passes to the later one. The array must not be null, since its length
			// is read here. An empty array registers the SAP code with no Java IDs, which
			// getJavaTimeZoneID then reports as null.
			for (int i = 0; i < javaTimeZoneID.length; i++)
			{
				javaToSapMap.put(javaTimeZoneID[i], this);
			}

		}

	}

	/**
	 * Runs once at class initialization, before any static method executes, so both maps are full
	 * before the first lookup. Order matters wherever a Java ID is repeated across entries,
	 * because the later constructor call takes over that ID in javaToSapMap.
	 */
	static
	{
		// Following the tz database convention, the Etc/GMT IDs carry the opposite sign to the SAP
		// code, so UTC-12 lists Etc/GMT+12. The GMT-hh:mm form listed first keeps the SAP sign and
		// is what getJavaTimeZoneID returns.
		new MapEntry("UTC-12",new String[] {"GMT-12:00","Etc/GMT+12"});
		new MapEntry("UTC-11",new String[] {"GMT-11:00","Etc/GMT+11","MIT","Pacific/Apia","Pacific/Midway","Pacific/Niue","Pacific/Pago_Pago","Pacific/Samoa","US/Samoa"});
		new MapEntry("UTC-10",new String[] {"GMT-10:00","Etc/GMT+10","HST","Pacific/Fakaofo","Pacific/Honolulu","Pacific/Johnston","Pacific/Rarotonga","Pacific/Tahiti","SystemV/HST10","US/Hawaii"});
		new MapEntry("UTC-9",new String[] {"GMT-09:00","Etc/GMT+9","Pacific/Gambier","SystemV/YST9"});
		new MapEntry("UTC-8",new String[] {"GMT-08:00","Etc/GMT+8","Pacific/Pitcairn","SystemV/PST8"});
		new MapEntry("UTC-7",new String[] {"GMT-07:00","Etc/GMT+7","America/Dawson_Creek","America/Hermosillo","America/Phoenix","MST","PNT","SystemV/MST7","US/Arizona"});
		new MapEntry("UTC-6",new String[] {"GMT-06:00","Etc/GMT+6","America/Belize","America/Costa_Rica","America/El_Salvador","America/Guatemala","America/Managua","America/Regina","America/Swift_Current","America/Tegucigalpa","Canada/East-Saskatchewan","Canada/Saskatchewan","Pacific/Galapagos","SystemV/CST6"});
		new MapEntry("UTC-5",new String[] {"GMT-05:00","Etc/GMT+5","America/Bogota","America/Cayman","America/Coral_Harbour","America/Eirunepe","America/Guayaquil","America/Jamaica","America/Lima","America/Panama","America/Porto_Acre","America/Rio_Branco","Brazil/Acre","EST","Jamaica","SystemV/EST5"});
		new MapEntry("UTC-4",new String[] {"GMT-04:00","Etc/GMT+4","America/Anguilla","America/Antigua","America/Aruba","America/Barbados","America/Boa_Vista","America/Caracas","America/Curacao","America/Dominica","America/Grenada","America/Guadeloupe","America/Guyana","America/La_Paz","America/Manaus","America/Martinique","America/Montserrat","America/Port_of_Spain","America/Porto_Velho","America/Puerto_Rico","America/Santo_Domingo","America/St_Kitts","America/St_Lucia","America/St_Thomas","America/St_Vincent","America/Tortola","America/Virgin","Brazil/West","PRT","SystemV/AST4"});
		new MapEntry("UTC-3",new String[] {"GMT-03:00","Etc/GMT+3","AGT","America/Araguaina","America/Argentina/Buenos_Aires","America/Argentina/Catamarca","America/Argentina/ComodRivadavia","America/Argentina/Cordoba","America/Argentina/Jujuy","America/Argentina/La_Rioja","America/Argentina/Mendoza","America/Argentina/Rio_Gallegos","America/Argentina/San_Juan","America/Argentina/Tucuman","America/Argentina/Ushuaia","America/Bahia","America/Belem","America/Buenos_Aires","America/Catamarca","America/Cayenne","America/Cordoba","America/Fortaleza","America/Jujuy","America/Maceio","America/Mendoza","America/Montevideo","America/Paramaribo","America/Recife","America/Rosario","Antarctica/Rothera"});
		new MapEntry("UTC-2",new String[] {"GMT-02:00","Etc/GMT+2","America/Noronha","Atlantic/South_Georgia","Brazil/DeNoronha"});
		new MapEntry("UTC-1",new String[] {"GMT-01:00","Etc/GMT+1","Atlantic/Cape_Verde"});
		// GMT is listed first, so getJavaTimeZoneID("UTC") returns "GMT", while both "UTC" and
		// "GMT" as Java IDs convert back to UTC.
		new MapEntry("UTC",new String[] {"GMT","Etc/GMT","Etc/GMT+0","Etc/GMT-0","Etc/UTC","Etc/Greenwich","Etc/Zulu","Etc/Universal","UTC","Africa/Abidjan","Africa/Accra","Africa/Bamako","Africa/Banjul","Africa/Bissau","Africa/Casablanca","Africa/Conakry","Africa/Dakar","Africa/El_Aaiun","Africa/Freetown","Africa/Lome","Africa/Monrovia","Africa/Nouakchott","Africa/Ouagadougou","Africa/Sao_Tome","Africa/Timbuktu","America/Danmarkshavn","Atlantic/Reykjavik","Atlantic/St_Helena","Etc/GMT0","Etc/UCT","GMT0","Greenwich","Iceland","UCT","Universal","Zulu"});
		new MapEntry("UTC+1",new String[] {"GMT+01:00","Etc/GMT-1"});
		new MapEntry("WAT",new String[] {"Africa/Algiers","Africa/Bangui","Africa/Brazzaville","Africa/Douala","Africa/Kinshasa","Africa/Lagos","Africa/Libreville","Africa/Luanda","Africa/Malabo","Africa/Ndjamena","Africa/Niamey","Africa/Porto-Novo"});
		new MapEntry("UTC+2",new String[] {"GMT+02:00","Etc/GMT-2","Africa/Blantyre","Africa/Bujumbura","Africa/Gaborone","Africa/Harare","Africa/Johannesburg","Africa/Kigali","Africa/Lubumbashi","Africa/Lusaka","Africa/Maputo","Africa/Maseru","Africa/Mbabane","Africa/Tripoli","CAT","Libya"});
		// CAT also appears in the UTC+2 array above, but this later entry takes it over, so
		// getSAPTimeZoneID("CAT") returns "CAT" while "Africa/Harare" still returns "UTC+2".
		new MapEntry("CAT",new String[] {"CAT"});
		new MapEntry("UTC+3",new String[] {"GMT+03:00","Etc/GMT-3","Africa/Addis_Ababa","Africa/Asmera","Africa/Dar_es_Salaam","Africa/Djibouti","Africa/Kampala","Africa/Khartoum","Africa/Mogadishu","Africa/Nairobi","Antarctica/Syowa","Asia/Aden","Asia/Bahrain","Asia/Kuwait","Asia/Qatar","Asia/Riyadh","EAT","Indian/Antananarivo","Indian/Comoro","Indian/Mayotte"});
		new MapEntry("UTC+4",new String[] {"GMT+04:00","Etc/GMT-4","Asia/Dubai","Asia/Muscat","Asia/Tbilisi","Indian/Mahe","Indian/Mauritius","Indian/Reunion"});
		new MapEntry("UTC+5",new String[] {"GMT+05:00","Etc/GMT-5","Asia/Aqtau","Asia/Aqtobe","Asia/Ashgabat","Asia/Ashkhabad","Asia/Dushanbe","Asia/Karachi","Asia/Oral","Asia/Samarkand","Asia/Tashkent","Indian/Kerguelen","Indian/Maldives","PLT"});
		// This code pairs with the half-hour offset GMT+05:30, listed first, so converting it to
		// Java and back returns the same code.
		new MapEntry("UTC+53",new String[] {"GMT+05:30","Asia/Calcutta","Asia/Colombo"});
		new MapEntry("INDIA",new String[] {"IST"});
		new MapEntry("NEPAL",new String[] {"Asia/Katmandu"});
		new MapEntry("UTC+6",new String[] {"GMT+06:00","Etc/GMT-6","Antarctica/Mawson","Antarctica/Vostok","Asia/Almaty","Asia/Bishkek","Asia/Dacca","Asia/Dhaka","Asia/Qyzylorda","Asia/Thimbu","Asia/Thimphu","BST","Indian/Chagos"});
		new MapEntry("UTC+63",new String[] {"GMT+06:30","Asia/Rangoon","Indian/Cocos"});
		new MapEntry("UTC+7",new String[] {"GMT+07:00","Etc/GMT-7","Antarctica/Davis","Asia/Bangkok","Asia/Jakarta","Asia/Phnom_Penh","Asia/Pontianak","Asia/Saigon","Asia/Vientiane","Indian/Christmas","VST"});
		new MapEntry("UTC+8",new String[] {"GMT+08:00","Etc/GMT-8","Antarctica/Casey","Asia/Brunei","Asia/Chongqing","Asia/Chungking","Asia/Harbin","Asia/Hong_Kong","Asia/Kashgar","Asia/Kuala_Lumpur","Asia/Kuching","Asia/Macao","Asia/Macau","Asia/Makassar","Asia/Manila","Asia/Shanghai","Asia/Singapore","Asia/Taipei","Asia/Ujung_Pandang","Asia/Urumqi","CTT","Hongkong","PRC","Singapore"});
		new MapEntry("AUSWA",new String[] {"Australia/West","Australia/Perth"});
		new MapEntry("UTC+9",new String[] {"GMT+09:00","Etc/GMT-9","Asia/Dili","Asia/Jayapura","Asia/Pyongyang","Asia/Seoul","JST","Pacific/Palau","ROK"});
		new MapEntry("JAPAN",new String[] {"Japan","Asia/Tokyo"});
		new MapEntry("UTC+10",new String[] {"GMT+10:00","Etc/GMT-10","Antarctica/DumontDUrville","Australia/Brisbane","Australia/Lindeman","Pacific/Guam","Pacific/Port_Moresby","Pacific/Saipan","Pacific/Truk","Pacific/Yap"});
		new MapEntry("AUSQLD",new String[] {"Australia/Queensland"});
		new MapEntry("UTC+11",new String[] {"GMT+11:00","Etc/GMT-11","Pacific/Efate","Pacific/Guadalcanal","Pacific/Kosrae","Pacific/Noumea","Pacific/Ponape","SST"});
		new MapEntry("NORFLK",new String[] {"Pacific/Norfolk"});
		new MapEntry("UTC+12",new String[] {"GMT+12:00","Etc/GMT-12","Kwajalein","Pacific/Fiji","Pacific/Funafuti","Pacific/Kwajalein","Pacific/Majuro","Pacific/Nauru","Pacific/Tarawa","Pacific/Wake","Pacific/Wallis"});
		new MapEntry("UTC+13",new String[] {"GMT+13:00","Etc/GMT-13","Pacific/Enderbury","Pacific/Tongatapu"});
		new MapEntry("UTC+14",new String[] {"GMT+14:00","Etc/GMT-14","Pacific/Kiritimati"});
		new MapEntry("AUSNT",new String[] {"ACT","Australia/Darwin","Australia/North"});
		new MapEntry("AFGHAN",new String[] {"Asia/Kabul"});
		new MapEntry("IRAN",new String[] {"Asia/Tehran","Iran"});
		new MapEntry("ALAW",new String[] {"America/Adak","America/Atka"});
		new MapEntry("HAW",new String[] {"US/Aleutian"});
		new MapEntry("ALA",new String[] {"AST","America/Anchorage","America/Juneau","America/Nome","America/Yakutat","SystemV/YST9YDT","US/Alaska"});
		new MapEntry("PST",new String[] {"PST","America/Dawson","America/Ensenada","America/Los_Angeles","America/Tijuana","America/Vancouver","America/Whitehorse","Canada/Pacific","Canada/Yukon","Mexico/BajaNorte","PST8PDT","SystemV/PST8PDT","US/Pacific","US/Pacific-New"});
		new MapEntry("MST",new String[] {"America/Boise","America/Cambridge_Bay","America/Chihuahua","America/Denver","America/Edmonton","America/Inuvik","America/Mazatlan","America/Shiprock","America/Yellowknife","Canada/Mountain","MST7MDT","Mexico/BajaSur","Navajo","SystemV/MST7MDT","US/Mountain"});
		new MapEntry("CHILEE",new String[] {"Chile/EasterIsland","Pacific/Easter"});
		new MapEntry("CST",new String[] {"CST","America/Cancun","America/Chicago","America/Indiana/Knox","America/Indiana/Vincennes","America/Knox_IN","America/Menominee","America/Merida","America/Mexico_City","America/Monterrey","America/North_Dakota/Center","America/North_Dakota/New_Salem","America/Rainy_River","America/Rankin_Inlet","America/Winnipeg","CST6CDT","Canada/Central","Mexico/General","SystemV/CST6CDT","US/Central","US/Indiana-Starke"});
		// The SAP code EST maps only to America/New_York, but the Java ID "EST" belongs to the
		// UTC-5 entry. Converting the Java ID "EST" to SAP and back therefore yields "GMT-05:00",
		// not "EST".
		new MapEntry("EST",new String[] {"America/New_York"});
		new MapEntry("ESTNO",new String[] {"America/Indianapolis","America/Indiana/Indianapolis"});
		new MapEntry("EST_",new String[] {"America/Detroit","America/Fort_Wayne","America/Grand_Turk","America/Havana","America/Indiana/Marengo","America/Indiana/Vevay","America/Indiana/Petersburg","America/Iqaluit","America/Kentucky/Louisville","America/Kentucky/Monticello","America/Louisville","America/Montreal","America/Nassau","America/Nipigon","America/Pangnirtung","America/Port-au-Prince","America/Thunder_Bay","America/Toronto","Canada/Eastern","Cuba","EST5EDT","IET","SystemV/EST5EDT","US/East-Indiana","US/Eastern","US/Michigan"});
		new MapEntry("AST",new String[] {"America/Glace_Bay","America/Goose_Bay","America/Halifax","America/Moncton","America/Thule","Canada/Atlantic","SystemV/AST4ADT"});
		new MapEntry("GSTW",new String[] {"Atlantic/Bermuda"});
		new MapEntry("FLKND",new String[] {"Atlantic/Stanley"});
		new MapEntry("BRZLAN",new String[] {"America/Asuncion","America/Campo_Grande","America/Cuiaba","America/Santiago","Antarctica/Palmer"});
		new MapEntry("CHILE",new String[] {"Chile/Continental"});
		new MapEntry("NST",new String[] {"America/St_Johns"});
		new MapEntry("NFDL",new String[] {"Canada/Newfoundland","CNT"});
		new MapEntry("GST",new String[] {"America/Godthab"});
		new MapEntry("PIERRE",new String[] {"America/Miquelon"});
		new MapEntry("BRAZIL",new String[] {"BET","America/Sao_Paulo"});
		new MapEntry("BRZLEA",new String[] {"Brazil/East"});
		new MapEntry("GSTE",new String[] {"America/Scoresbysund"});
		new MapEntry("AZOREAN",new String[] {"Atlantic/Azores"});
		new MapEntry("GMTUK",new String[] {"Europe/Belfast","GB-Eire"});
		new MapEntry("WET",new String[] {"WET","Atlantic/Canary","Atlantic/Faeroe","Atlantic/Madeira","Eire","Europe/Dublin","Europe/Lisbon","Portugal"});
		new MapEntry("UK",new String[] {"Europe/London","GB"});
		new MapEntry("CET",new String[] {"CET","Africa/Ceuta","Africa/Tunis","Arctic/Longyearbyen","Atlantic/Jan_Mayen","ECT","Europe/Amsterdam","Europe/Andorra","Europe/Belgrade","Europe/Berlin","Europe/Bratislava","Europe/Brussels","Europe/Budapest","Europe/Copenhagen","Europe/Gibraltar","Europe/Ljubljana","Europe/Luxembourg","Europe/Madrid","Europe/Malta","Europe/Monaco","Europe/Oslo","Europe/Paris","Europe/Prague","Europe/Rome","Europe/San_Marino","Europe/Sarajevo","Europe/Skopje","Europe/Stockholm","Europe/Tirane","Europe/Vaduz","Europe/Vatican","Europe/Vienna","Europe/Warsaw","Europe/Zagreb","Europe/Zurich","MET","Poland"});
		new MapEntry("EGYPT",new String[] {"Africa/Cairo","Egypt"});
		new MapEntry("LBANON",new String[] {"Asia/Beirut"});
		new MapEntry("SYRIA",new String[] {"Asia/Damascus"});
		// Asia/Tel_Aviv is listed twice. The second put stores the same entry again and changes
		// nothing. It is also the ID that getJavaTimeZoneID returns for ISRAEL.
		new MapEntry("ISRAEL",new String[] {"Asia/Tel_Aviv","Asia/Tel_Aviv","Israel","Asia/Jerusalem"});
		new MapEntry("JORDAN",new String[] {"Asia/Amman"});
		new MapEntry("EET",new String[] {"EET","ART","Asia/Istanbul","Asia/Nicosia","Europe/Athens","Europe/Bucharest","Europe/Chisinau","Europe/Helsinki","Europe/Istanbul","Europe/Kaliningrad","Europe/Kiev","Europe/Mariehamn","Europe/Minsk","Europe/Nicosia","Europe/Riga","Europe/Simferopol","Europe/Sofia","Europe/Tallinn","Europe/Tiraspol","Europe/Uzhgorod","Europe/Vilnius","Europe/Zaporozhye","Turkey"});
		new MapEntry("IRAQ",new String[] {"Asia/Baghdad"});
		new MapEntry("RUS03",new String[] {"Europe/Moscow","W-SU"});
		new MapEntry("RUS04",new String[] {"Asia/Baku","Asia/Yerevan","Europe/Samara","NET"});
		new MapEntry("RUS05",new String[] {"Asia/Yekaterinburg"});
		new MapEntry("RUS06",new String[] {"Asia/Novosibirsk","Asia/Omsk"});
		new MapEntry("RUS07",new String[] {"Asia/Hovd","Asia/Krasnoyarsk"});
		new MapEntry("RUS08",new String[] {"Asia/Irkutsk","Asia/Ulaanbaatar","Asia/Ulan_Bator"});
		new MapEntry("RUS09",new String[] {"Asia/Choibalsan","Asia/Yakutsk"});
		new MapEntry("AUSSA",new String[] {"Australia/Adelaide","Australia/Broken_Hill","Australia/South","Australia/Yancowinna"});
		new MapEntry("AUSACT",new String[] {"AET","Australia/ACT","Australia/Canberra","Australia/Currie","Australia/Hobart","Australia/Melbourne","Australia/Sydney"});
		new MapEntry("AUSNSW",new String[] {"Australia/NSW"});
		new MapEntry("AUSTAS",new String[] {"Australia/Tasmania"});
		new MapEntry("AUSVIC",new String[] {"Australia/Victoria"});
		new MapEntry("RUS10",new String[] {"Asia/Sakhalin","Asia/Vladivostok"});
		new MapEntry("AUSLHI",new String[] {"Australia/LHI","Australia/Lord_Howe"});
		new MapEntry("RUS11",new String[] {"Asia/Magadan"});
		new MapEntry("RUS12",new String[] {"Asia/Anadyr","Asia/Kamchatka"});
		// The Java ID "NST" points here, while the SAP code NST is a separate entry for
		// America/St_Johns. The two maps are independent, so one string can be a key in both with
		// unrelated meanings, as MST, PST, CST and AST also are.
		new MapEntry("NZST",new String[] {"NST","Antarctica/McMurdo","Antarctica/South_Pole","NZ","Pacific/Auckland"});
		new MapEntry("NZCHA",new String[] {"NZ-CHAT","Pacific/Chatham"});

	}

	/**
	 * Returns a java.util.TimeZone object for a SAP defined time zone string representation.
	 * If no TimeZone object could be found (ie the ID is invalid), null will be returned.
	 * @param timeZoneId The SAP defined time zone id string
	 * @return the corresponding java.util.TimeZone object
	 */
	public static java.util.TimeZone getTimeZone(String timeZoneId)
	{
		// A null or unmapped code stops here as null before TimeZone is consulted.
		String javaTimeZoneID = getJavaTimeZoneID(timeZoneId);
		if (javaTimeZoneID != null)
		{
			// TimeZone.getTimeZone falls back to GMT for an ID the runtime does not recognise. A
			// mapped code whose first Java ID the JVM lacks therefore returns the GMT zone rather
			// than null.
			return java.util.TimeZone.getTimeZone(javaTimeZoneID);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns a Java defined time zone string representation for a SAP defined one.
	 * If no match could be found null will be returned.
	 * @param timeZoneId The SAP defined time zone id string
	 * @return The java timezone id string
	 */
	public static String getJavaTimeZoneID(String timeZoneId)
	{
		// HashMap accepts get(null), and it would return null anyway since no entry has a null
		// key, so this only shortcuts the lookup.
		if (timeZoneId == null)
		{
			return null;
		}
		// Keys are matched with String.equals, so codes are case-sensitive: "CET" is found but
		// "cet" is not.
		MapEntry me = (MapEntry)sapToJavaMap.get(timeZoneId);
		if ((me!= null) && (me.javaTimeZoneID != null) && (me.javaTimeZoneID.length > 0))
		{
			// Only the first array element is returned; for example, "UTC-5" gives "GMT-05:00" and
			// "JAPAN" gives "Japan". The aliases after it are never produced in this direction.
			return me.javaTimeZoneID[0]; // return the first in the list
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns a SAP defined time zone string representation for a Java defined one.
	 * If no match could be found null will be returned.
	 * @param timeZoneId The java defined time zone id string
	 * @return The SAP defined time zone id id string
	 */
	public static String getSAPTimeZoneID(String timeZoneId)
	{
		if (timeZoneId == null)
		{
			return null;
		}
		// Any listed alias finds its entry, so "US/Pacific", "America/Los_Angeles" and "PST" all
		// return PST, and the match is exact.
		MapEntry me = (MapEntry)javaToSapMap.get(timeZoneId);
		if (me != null)
		{
			return me.sapTimeZoneID;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns a SAP defined time zone string representation for a Java defined one.
	 * If no match could be found null will be returned.
	 * @param timeZone The java defined java.util.TimeZone object
	 * @return The SAP defined time zone id id string
	 */
	public static String getSAPTimeZoneID(java.util.TimeZone timeZone)
	{
		if (timeZone != null)
		{
			// Only the zone's ID is used, not its offset or daylight rules. A zone from
			// TimeZone.getTimeZone("GMT+5") converts through its normalized ID "GMT+05:00" to
			// UTC+5, while a zone with an ID absent from the table yields null.
			return getSAPTimeZoneID(timeZone.getID());
		}
		else
		{
			return null;
		}
	}

}
