/*
 * Stand-in for the Oracle database: the server-side routines the code calls, bound into H2 by
 * CREATE ALIAS (see OracleDataSource): Oracle Text CONTAINS and SCORE, DBMS_MVIEW.REFRESH and the
 * PL/SQL package PM_DELTA_PKG_NEW.
 */
package com.hp.ods.stubs;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OracleFunctions {

    /** The statements that bind the routines; run once when the database is created. */
    static final String[] ALIASES = {
        "CREATE ALIAS CONTAINS FOR 'com.hp.ods.stubs.OracleFunctions.contains'",
        "CREATE ALIAS SCORE FOR 'com.hp.ods.stubs.OracleFunctions.score'",
        "CREATE SCHEMA DBMS_MVIEW",
        "CREATE ALIAS DBMS_MVIEW.REFRESH FOR 'com.hp.ods.stubs.OracleFunctions.refresh'",
        "CREATE SCHEMA PM_DELTA_PKG_NEW",
        "CREATE ALIAS PM_DELTA_PKG_NEW.RUN_PROCESS FOR 'com.hp.ods.stubs.OracleFunctions.runProcess'",
        "CREATE ALIAS PM_DELTA_PKG_NEW.SF_LASTPROCESSSTATUS FOR 'com.hp.ods.stubs.OracleFunctions.lastProcessStatus'"
    };

    /** The score of the row CONTAINS looked at last, by label; H2 reads SCORE of a row right after. */
    private static ThreadLocal<Map<Integer, Integer>> scores = ThreadLocal.withInitial(HashMap::new);

    private static volatile String lastStatus;

    public static int contains(String text, String query) {
        return relevance(text, query);
    }

    public static int contains(String text, String query, int label) {
        int score = relevance(text, query);
        scores.get().put(label, score);
        return score;
    }

    public static int score(int label) {
        Integer score = scores.get().get(label);
        return score == null ? 0 : score;
    }

    /**
     * The words of the query as a phrase, case-insensitive, % matching any letters within a word.
     * Everything but letters, digits and % separates words, so quoted operator words are plain
     * words and escaped - and _ separate words as Oracle Text's lexer does. The score grows with
     * the number of matches in the text, whatever its length, as Oracle Text's inverse frequency
     * score does within one query: 10 a match, at most 100, 0 for none.
     */
    static int relevance(String text, String query) {
        if( text == null || query == null ) {
            return 0;
        }
        String[] phrase = words(query, "[^\\p{L}\\p{N}%]+");
        String[] words = words(text, "[^\\p{L}\\p{N}]+");
        if( phrase.length == 0 ) {
            return 0;
        }
        int count = 0;
        for( int i = 0; i + phrase.length <= words.length; i++ ) {
            int j = 0;
            while( j < phrase.length && words[i + j].matches(phrase[j].replace("%", ".*")) ) {
                j++;
            }
            if( j == phrase.length ) {
                count++;
            }
        }
        return Math.min(100, 10 * count);
    }

    private static String[] words(String s, String separators) {
        s = s.toLowerCase(Locale.ROOT).replaceAll(separators, " ").trim();
        return s.isEmpty() ? new String[0] : s.split(" ");
    }

    /**
     * dbms_mview.refresh(list): refills each materialized view of the comma-separated list from
     * the view of its defining query (see OracleDataSource).
     */
    public static void refresh(Connection con, String list) throws SQLException {
        Statement s = con.createStatement();
        try {
            for( String name : list.split(",") ) {
                String mview = name.trim().toUpperCase(Locale.ROOT).replace("\"", "\"\"");
                s.execute("DELETE FROM \"" + mview + "\"");
                s.execute("INSERT INTO \"" + mview + "\" SELECT * FROM \"" + mview + "_QUERY\"");
            }
        } finally {
            s.close();
        }
    }

    /** pm_delta_pkg_new.&lt;process&gt;: OracleSql turns the call into this one; only the run is recorded. */
    public static void runProcess(String process) {
        lastStatus = process + " OK " + new Timestamp(System.currentTimeMillis());
    }

    /** pm_delta_pkg_new.sf_lastProcessStatus(): the last run, or null before the first one. */
    public static String lastProcessStatus() {
        return lastStatus;
    }
}
