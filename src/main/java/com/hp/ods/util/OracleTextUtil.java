/*
 * Rewrites free search text into an Oracle Text query. Each reserved operator word is wrapped in
 * double quotes so it is searched literally; then whitespace is normalised, * becomes %, and - and
 * _ get a backslash. The keyword table is built once and shared by all calls.
 */
package com.hp.ods.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleTextUtil {

	static Log log = LogFactory.getLog(OracleTextUtil.class);

	/**
	 * Each pattern uses \b, so a keyword inside a longer word (NT in NTG, OR in ORDER) is left
	 * alone.
	 */
	static Map<String, Pattern> keywords = new HashMap<String, Pattern>() {
		private static final long serialVersionUID = 1L;

		{
			// ORACLE Text keywords
			int flags = Pattern.CASE_INSENSITIVE;
			put("ABOUT", Pattern.compile("\\bABOUT\\b", flags));
			put("ACCUM", Pattern.compile("\\bACCUM\\b", flags));
			put("AND", Pattern.compile("\\bAND\\b", flags));
			put("BT", Pattern.compile("\\bBT\\b", flags));
			put("BTG", Pattern.compile("\\bBTG\\b", flags));
			put("BTP", Pattern.compile("\\bBTP\\b", flags));
			put("BTI", Pattern.compile("\\bBTI\\b", flags));
			put("EQUIV", Pattern.compile("\\bEQUIV\\b", flags));
			put("FUZZY", Pattern.compile("\\bFUZZY\\b", flags));
			put("HASPATH", Pattern.compile("\\bHASPATH\\b", flags));
			put("INPATH", Pattern.compile("\\bINPATH\\b", flags));
			put("NEAR", Pattern.compile("\\bNEAR\\b", flags));
			put("NOT", Pattern.compile("\\bNOT\\b", flags));
			put("NT", Pattern.compile("\\bNT\\b", flags));
			put("NTG", Pattern.compile("\\bNTG\\b", flags));
			put("NTP", Pattern.compile("\\bNTP\\b", flags));
			put("NTT", Pattern.compile("\\bNTT\\b", flags));
			put("OR", Pattern.compile("\\bOR\\b", flags));
			put("PT", Pattern.compile("\\bPT\\b", flags));
			put("RT", Pattern.compile("\\bRT\\b", flags));
			put("SEQ", Pattern.compile("\\bSEQ\\b", flags));
			put("SYN", Pattern.compile("\\bSYN\\b", flags));
			put("TR", Pattern.compile("\\bTR\\b", flags));
			put("TRSYN", Pattern.compile("\\bTRSYN\\b", flags));
			put("TT", Pattern.compile("\\bTT\\b", flags));
			put("WITHIN", Pattern.compile("\\bWITHIN\\b", flags));
		}
	};

	public static String enhancePMSearchStr(String searchStr) {

		log.debug("enhancePMSearchStr(): str: " + searchStr);

		// Null and empty input come back unchanged.
		if (searchStr == null || searchStr.length() == 0) {
			return searchStr;
		}

		// quote all Oracle keywords in the string
		for (String key : keywords.keySet()) {
			Pattern pattern = keywords.get(key);
			Matcher matcher = pattern.matcher(searchStr);
			// Replaces each keyword with the upper-case key padded by spaces, so printer and scan
			// becomes printer  "AND"  scan. HashMap order does not matter because the keywords are
			// distinct whole words.
			searchStr = matcher.replaceAll(" \"" + key + "\" ");
		}

		// Trim and collapse remove the quoting padding; the later steps turn a-b_* into a\-b\_%,
		// leaving the new % unescaped.
		searchStr = searchStr.trim();

		// collapse runs of whitespace into single spaces
		searchStr = searchStr.replaceAll("\\s+", " ");

		// replace the WildcardChars: in ODS: * -> in Oracle: %
		searchStr = searchStr.replaceAll("\\*", "%");

		// escape the MinusChar
		searchStr = searchStr.replaceAll("\\-", "\\\\-");

		// escape the UnderscoreChar
		searchStr = searchStr.replaceAll("\\_", "\\\\_");

		log.debug("enhancePMSearchStr(): str after: " + searchStr);

		return searchStr;
	}

}
