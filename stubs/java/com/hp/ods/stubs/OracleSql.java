/*
 * Stand-in for the Oracle database: rewrites the Oracle SQL that H2 lacks into H2 SQL before H2
 * sees it. Hierarchical queries (START WITH ... CONNECT BY) read the walks that walk() computes
 * before the statement runs, and calls of the PL/SQL package pm_delta_pkg_new become calls of its
 * stand-in in OracleFunctions.
 */
package com.hp.ods.stubs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    private static final Pattern WALK = Pattern.compile("ORA_WALK = '([^']*)'");

    /** The walks of the hierarchical queries; each connection has its own. */
    static final String WALKS = "CREATE LOCAL TEMPORARY TABLE ORA_CONNECT_BY (ORA_WALK VARCHAR(1000), ORA_START BIGINT, ORA_ROWID BIGINT, ORA_LEVEL INT)";

    public static String rewrite(String sql) {
        sql = PM_DELTA_CALL.matcher(sql).replaceAll("{call pm_delta_pkg_new.run_process('$1')}");
        String masked;
        Matcher m;
        while( (m = CONNECT_BY.matcher(masked = mask(sql))).find() ) {
            sql = connectBy(sql, masked, m.start());
        }
        return sql;
    }

    /**
     * Rewrites the hierarchical query whose CONNECT BY starts at c. Of
     * SELECT cols FROM table [alias] [WHERE w] START WITH s CONNECT BY PRIOR a = b [AND LEVEL <= n]
     * (the two clauses in either order, PRIOR on either side) the part after the table becomes
     * WHERE [(w) AND] alias._ROWID_ IN (SELECT ORA_ROWID FROM ORA_CONNECT_BY WHERE
     * ORA_WALK = 'table a b' AND ORA_START IN (SELECT alias._ROWID_ FROM table alias WHERE s)
     * AND ORA_LEVEL <= n): the rows that the walks from the rows that match s reach, the start rows
     * at level 1. The walks are a table that walk() fills before the statement runs: H2 2.2
     * evaluates a recursive CTE or a table function again for each row of an enclosing IN, and
     * loses the bind markers inside a recursive CTE when others come before it.
     */
    private static String connectBy(String sql, String masked, int c) {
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

        String table = sql.substring(from + 4, where).trim();
        String[] t = table.split("\\s+");
        String alias = column(t[t.length - 1]);
        String w = where < first ? sql.substring(where + 5, first).trim() : null;
        String start = "ORA_START IN (SELECT " + alias + "._ROWID_ FROM " + table + " WHERE "
                + (s < c ? sql.substring(end(START_WITH, sql, s), c) : sql.substring(end(START_WITH, sql, s), stop)).trim() + ")";
        String connect = s < c ? sql.substring(end(CONNECT_BY, sql, c), stop) : sql.substring(end(CONNECT_BY, sql, c), s);

        // the PRIOR terms make the walk, the others (LEVEL) filter its rows
        List<String> prior = new ArrayList<String>();
        List<String> next = new ArrayList<String>();
        List<String> filter = new ArrayList<String>();
        for( String term : connect.trim().split("(?i)\\s+AND\\s+") ) {
            Matcher m = PRIOR.matcher(term);
            if( m.find() ) {
                String[] side = term.split("=");
                boolean left = side[0].matches("(?is)\\s*PRIOR\\s.*");
                prior.add(column(m.group(1)));
                next.add(column(side[left ? 1 : 0]));
            } else {
                filter.add(LEVEL.matcher(term.trim()).replaceAll("ORA_LEVEL"));
            }
        }
        // the bind markers keep the order of the clauses
        filter.add(s < c ? 0 : filter.size(), start);

        return sql.substring(0, where)
                + " WHERE " + (w == null ? "" : "(" + w + ") AND ") + alias + "._ROWID_ IN (SELECT ORA_ROWID FROM ORA_CONNECT_BY WHERE ORA_WALK = '"
                + t[0] + " " + String.join(",", prior) + " " + String.join(",", next) + "' AND " + String.join(" AND ", filter) + ") "
                + sql.substring(stop);
    }

    private static String column(String name) {
        name = name.trim();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Fills the walks the statement reads from ORA_CONNECT_BY, this session's temporary table:
     * from each row of the table, level 1, to the rows whose next columns equal the prior
     * columns of the row before, level 2, and so on.
     */
    static void walk(Connection con, String sql) throws SQLException {
        Set<String> walks = new HashSet<String>();
        Matcher m = WALK.matcher(sql);
        while( m.find() ) {
            walks.add(m.group(1));
        }
        for( String key : walks ) {
            String[] walk = key.split(" ");
            PreparedStatement delete = con.prepareStatement("DELETE FROM ORA_CONNECT_BY WHERE ORA_WALK = ?");
            delete.setString(1, key);
            delete.executeUpdate();
            delete.close();

            Map<Long, List<Object>> priors = new HashMap<Long, List<Object>>();
            Map<List<Object>, List<Long>> rows = new HashMap<List<Object>, List<Long>>();
            int n = walk[1].split(",").length;
            Statement s = con.createStatement();
            ResultSet rs = s.executeQuery("SELECT _ROWID_, " + walk[1] + ", " + walk[2] + " FROM " + walk[0]);
            while( rs.next() ) {
                List<Object> prior = new ArrayList<Object>();
                List<Object> next = new ArrayList<Object>();
                for( int i = 0; i < n; i++ ) {
                    prior.add(rs.getObject(2 + i));
                    next.add(rs.getObject(2 + n + i));
                }
                priors.put(rs.getLong(1), prior);
                // NULL equals nothing
                if( !next.contains(null) ) {
                    rows.computeIfAbsent(next, k -> new ArrayList<Long>()).add(rs.getLong(1));
                }
            }
            s.close();

            PreparedStatement insert = con.prepareStatement("INSERT INTO ORA_CONNECT_BY VALUES (?, ?, ?, ?)");
            insert.setString(1, key);
            for( Long row : priors.keySet() ) {
                insert.setLong(2, row);
                walk(insert, priors, rows, row, 1);
            }
            insert.executeBatch();
            insert.close();
        }
    }

    private static void walk(PreparedStatement insert, Map<Long, List<Object>> priors, Map<List<Object>, List<Long>> rows, Long row, int level) throws SQLException {
        insert.setLong(3, row);
        insert.setInt(4, level);
        insert.addBatch();
        for( Long next : rows.getOrDefault(priors.get(row), Collections.<Long>emptyList()) ) {
            walk(insert, priors, rows, next, level + 1);
        }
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
