/*
 * Stand-in for the Oracle database: rewrites the Oracle SQL that H2 lacks into H2 SQL before H2
 * sees it. Hierarchical queries (START WITH ... CONNECT BY) become recursive CTEs, and calls of
 * the PL/SQL package pm_delta_pkg_new become calls of its stand-in in OracleFunctions.
 */
package com.hp.ods.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleSql {

    private static final Pattern PM_DELTA_CALL = Pattern.compile("(?i)\\{\\s*call\\s+pm_delta_pkg_new\\s*\\.\\s*(\\w+)\\s*(\\(\\s*\\))?\\s*\\}");
    private static final Pattern CONNECT_BY = Pattern.compile("(?i)\\bCONNECT\\s+BY\\b");
    private static final Pattern START_WITH = Pattern.compile("(?i)\\bSTART\\s+WITH\\b");
    private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\b");
    private static final Pattern WHERE = Pattern.compile("(?i)\\bWHERE\\b");
    private static final Pattern SET_OPERATOR = Pattern.compile("(?i)\\b(UNION(\\s+ALL)?|INTERSECT|MINUS|EXCEPT)\\b");
    private static final Pattern CLAUSE_END = Pattern.compile("(?i)\\b(GROUP\\s+BY|ORDER\\s+BY|UNION|INTERSECT|MINUS|EXCEPT)\\b");
    private static final Pattern PRIOR = Pattern.compile("(?i)\\bPRIOR\\s+([\\w.]+)");
    private static final Pattern LEVEL = Pattern.compile("(?i)(?<![\\w.])LEVEL\\b");

    public static String rewrite(String sql) {
        sql = PM_DELTA_CALL.matcher(sql).replaceAll("{call pm_delta_pkg_new.run_process('$1')}");
        int n = 0;
        String masked;
        Matcher m;
        while( (m = CONNECT_BY.matcher(masked = mask(sql))).find() ) {
            sql = connectBy(sql, masked, m.start(), ++n);
        }
        return sql;
    }

    /**
     * Rewrites the hierarchical query whose CONNECT BY starts at c. Of
     * SELECT cols FROM table [alias] [WHERE w] START WITH s CONNECT BY [PRIOR] c [AND LEVEL <= n]
     * (the two clauses in either order) the part after the table becomes
     * WHERE [(w) AND] alias._ROWID_ IN (WITH RECURSIVE ORA_Hn ...). The CTE walks from every row
     * of the table along c, with PRIOR read from the row before, and keeps the walks from the rows
     * that match s (level 1) up to level n. H2 2.2 loses the bind markers inside a recursive CTE
     * when others come before it, so s and n stay outside the recursion.
     */
    private static String connectBy(String sql, String masked, int c, int n) {
        int[] depth = new int[masked.length() + 1];
        for( int i = 0; i < masked.length(); i++ ) {
            char ch = masked.charAt(i);
            depth[i + 1] = depth[i] + (ch == '(' ? 1 : ch == ')' ? -1 : 0);
        }
        // the query level that holds CONNECT BY: up to the parentheses around it, then between
        // the set operators around it
        int d = depth[c];
        int begin = c;
        while( begin > 0 && depth[begin - 1] >= d ) {
            begin--;
        }
        int end = c;
        while( end < masked.length() && depth[end + 1] >= d ) {
            end++;
        }
        for( int i = find(SET_OPERATOR, masked, depth, begin, c); i < c; i = find(SET_OPERATOR, masked, depth, begin, c) ) {
            begin = i + 1;
        }
        int stop = find(CLAUSE_END, masked, depth, c, end);
        int s = find(START_WITH, masked, depth, begin, stop);
        int first = Math.min(s, c);
        int from = find(FROM, masked, depth, begin, first);
        int where = find(WHERE, masked, depth, from, first);

        // H2 finds _ROWID_ of a materialized view only through an alias: the table's own name if
        // it has none
        String table = sql.substring(from + 4, where).trim();
        String[] t = table.split("\\s+");
        String alias = t[t.length - 1];
        if( t.length == 1 ) {
            alias = table.substring(table.lastIndexOf('.') + 1);
            table = table + " " + alias;
        }
        String w = where < first ? sql.substring(where + 5, first).trim() : null;
        String start = "ORA_START IN (SELECT " + alias + "._ROWID_ FROM " + table + " WHERE "
                + (s < c ? sql.substring(end(START_WITH, sql, s), c) : sql.substring(end(START_WITH, sql, s), stop)).trim() + ")";
        String connect = s < c ? sql.substring(end(CONNECT_BY, sql, c), stop) : sql.substring(end(CONNECT_BY, sql, c), s);

        // PRIOR reads columns of the row before, which the CTE carries along; the LEVEL terms
        // filter its rows, which keeps the start rows and what a pruning walk reaches
        List<String> prior = new ArrayList<String>();
        StringBuilder walk = new StringBuilder();
        StringBuilder level = new StringBuilder();
        for( String term : connect.trim().split("(?i)\\s+AND\\s+") ) {
            if( LEVEL.matcher(term).find() ) {
                level.append(" AND ").append(LEVEL.matcher(term).replaceAll("ORA_LEVEL"));
                continue;
            }
            StringBuffer b = new StringBuffer();
            Matcher m = PRIOR.matcher(term);
            while( m.find() ) {
                if( !prior.contains(m.group(1)) ) {
                    prior.add(m.group(1));
                }
                m.appendReplacement(b, "ORA_PRIOR.ORA_P" + prior.indexOf(m.group(1)));
            }
            m.appendTail(b);
            walk.append(walk.length() == 0 ? "" : " AND ").append(b);
        }
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for( int i = 0; i < prior.size(); i++ ) {
            columns.append(", ORA_P").append(i);
            values.append(", ").append(prior.get(i));
        }
        // the bind markers stay in the order of the clauses
        String filter = start + level;
        if( c < s && level.length() > 0 ) {
            filter = level.substring(5) + " AND " + start;
        }

        String h = "ORA_H" + n;
        return sql.substring(0, from) + "FROM " + table
                + " WHERE " + (w == null ? "" : "(" + w + ") AND ") + alias + "._ROWID_ IN (WITH RECURSIVE "
                + h + "(ORA_START, ORA_ROWID, ORA_LEVEL" + columns + ") AS ("
                + "SELECT " + alias + "._ROWID_, " + alias + "._ROWID_, 1" + values + " FROM " + table
                + " UNION ALL SELECT ORA_PRIOR.ORA_START, " + alias + "._ROWID_, ORA_PRIOR.ORA_LEVEL + 1" + values
                + " FROM " + h + " ORA_PRIOR, " + table + " WHERE " + walk
                + ") SELECT ORA_ROWID FROM " + h + " WHERE " + filter + ") "
                + sql.substring(stop);
    }

    /** The first match at the query level of from, before to; to if there is none. */
    private static int find(Pattern p, String masked, int[] depth, int from, int to) {
        Matcher m = p.matcher(masked).region(from, to);
        while( m.find() ) {
            if( depth[m.start()] == depth[from] ) {
                return m.start();
            }
        }
        return to;
    }

    private static int end(Pattern p, String sql, int at) {
        Matcher m = p.matcher(sql);
        m.find(at);
        return m.end();
    }

    /** The SQL with the insides of string literals and quoted names blanked out. */
    private static String mask(String sql) {
        StringBuilder b = new StringBuilder(sql);
        char quote = 0;
        for( int i = 0; i < b.length(); i++ ) {
            char ch = b.charAt(i);
            if( quote != 0 ) {
                if( ch == quote ) {
                    quote = 0;
                } else {
                    b.setCharAt(i, ' ');
                }
            } else if( ch == '\'' || ch == '"' ) {
                quote = ch;
            }
        }
        return b.toString();
    }
}
