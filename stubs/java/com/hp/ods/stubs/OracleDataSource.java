/*
 * Stand-in for the Oracle database: the data source of the ODS3 connection pool. It hands the work
 * to an H2 file database in Oracle mode, creates the schema (ods-schema.sql) and the routines of
 * OracleFunctions in a new database, passes all SQL through OracleSql, and returns numbers read
 * with ResultSet.getObject as BigDecimal, as Oracle's driver does.
 */
package com.hp.ods.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleDataSource implements DataSource {
    static Log log = LogFactory.getLog(OracleDataSource.class);

    /** The methods whose first argument, a String, is SQL. */
    private static final Set<String> SQL_METHODS = new HashSet<String>(Arrays.asList(
            "prepareStatement", "prepareCall", "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch"));

    private static final Pattern MVIEW = Pattern.compile("(?is)\\s*CREATE\\s+MATERIALIZED\\s+VIEW\\s+(\\S+)\\s.*?\\bAS\\s+(SELECT\\b.*)");

    private String databaseDir = "target/db";
    private PrintWriter logWriter;

    public void setDatabaseDir(String databaseDir) {
        this.databaseDir = databaseDir;
    }

    public Connection getConnection() throws SQLException {
        File dir = new File(databaseDir).getAbsoluteFile();
        Connection con;
        synchronized( OracleDataSource.class ) {
            boolean create = !new File(dir, "ods.mv.db").exists();
            con = DriverManager.getConnection("jdbc:h2:file:" + dir + "/ods;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", "sa", "");
            if( create ) {
                create(con);
            }
        }
        Statement s = con.createStatement();
        s.execute(OracleSql.WALKS);
        s.close();
        return (Connection) wrap(con, Connection.class, null);
    }

    /**
     * Binds the routines and runs ods-schema.sql: statements that end with ';' at the end of a
     * line, comment lines that start with "--". H2 2.2 cannot open a database again that holds a
     * materialized view, so each one becomes a table and a view of its defining query, from which
     * OracleFunctions.refresh fills the table.
     */
    private void create(Connection con) throws SQLException {
        log.info("Creating the database in " + databaseDir);
        Statement s = con.createStatement();
        try {
            for( String sql : OracleFunctions.ALIASES ) {
                s.execute(sql);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    OracleDataSource.class.getClassLoader().getResourceAsStream("ods-schema.sql"), StandardCharsets.UTF_8));
            StringBuilder sql = new StringBuilder();
            for( String line = in.readLine(); line != null; line = in.readLine() ) {
                if( line.trim().startsWith("--") ) {
                    continue;
                }
                sql.append(line).append('\n');
                if( line.trim().endsWith(";") ) {
                    String statement = sql.substring(0, sql.lastIndexOf(";"));
                    Matcher m = MVIEW.matcher(statement);
                    if( m.matches() ) {
                        s.execute("CREATE VIEW " + m.group(1) + "_QUERY AS " + m.group(2));
                        s.execute("CREATE TABLE " + m.group(1) + " AS SELECT * FROM " + m.group(1) + "_QUERY");
                    } else {
                        s.execute(statement);
                    }
                    sql.setLength(0);
                }
            }
            in.close();
        } catch( IOException e ) {
            throw new SQLException("Cannot read ods-schema.sql", e);
        } finally {
            s.close();
        }
    }

    /** The pool's user and password are not used: the database has one user. */
    public Connection getConnection(String user, String password) throws SQLException {
        return getConnection();
    }

    /** What the metadata tells of the database: Oracle 11.2, so that OpenJPA detects its Oracle dictionary. */
    private static final Map<String, Object> ORACLE = new HashMap<String, Object>();
    static {
        ORACLE.put("getDatabaseProductName", "Oracle");
        ORACLE.put("getDatabaseProductVersion", "Oracle Database 11g Release 11.2.0.4.0");
        ORACLE.put("getDriverName", "Oracle JDBC driver");
        ORACLE.put("getDriverMajorVersion", 11);
        ORACLE.put("getDriverMinorVersion", 2);
        ORACLE.put("getDatabaseMajorVersion", 11);
        ORACLE.put("getDatabaseMinorVersion", 2);
    }

    private static Object wrap(Object target, Class<?> type, String sql) {
        return Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class<?>[] { type }, new Handler(target, sql));
    }

    /**
     * Rewrites the SQL, fills the walks of hierarchical queries before they run, wraps statements
     * and result sets, and turns getObject's numbers into BigDecimal.
     */
    private static class Handler implements InvocationHandler {
        private Object target;
        /** The SQL of a prepared statement */
        private String sql;

        Handler(Object target, String sql) {
            this.target = target;
            this.sql = sql;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if( method.getName().equals("equals") ) {
                return proxy == args[0];
            }
            if( target instanceof DatabaseMetaData && ORACLE.containsKey(method.getName()) ) {
                return ORACLE.get(method.getName());
            }
            String sql = this.sql;
            if( args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(method.getName()) ) {
                sql = OracleSql.rewrite((String) args[0]);
                args[0] = sql;
            }
            if( method.getName().startsWith("execute") && sql != null ) {
                OracleSql.walk(((Statement) target).getConnection(), sql);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch( InvocationTargetException e ) {
                throw e.getCause();
            }
            Class<?> type = method.getReturnType();
            if( result != null && (type == Statement.class || type == PreparedStatement.class || type == CallableStatement.class || type == ResultSet.class
                    || type == DatabaseMetaData.class) ) {
                return wrap(result, type, type == PreparedStatement.class || type == CallableStatement.class ? sql : null);
            }
            if( target instanceof ResultSet && method.getName().equals("getObject") && args.length == 1
                    && result instanceof Number && !(result instanceof BigDecimal) ) {
                return new BigDecimal(result.toString());
            }
            return result;
        }
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) {
        logWriter = out;
    }

    public void setLoginTimeout(int seconds) {
    }

    public int getLoginTimeout() {
        return 0;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("Not a wrapper");
    }

    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }
}
