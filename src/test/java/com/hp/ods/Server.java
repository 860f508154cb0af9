package com.hp.ods;

import com.hp.ods.stubs.Launcher;
import com.hp.ods.stubs.OracleDataSource;
import com.sun.enterprise.security.ee.auth.login.ProgrammaticLogin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.glassfish.internal.api.Globals;
import org.glassfish.internal.data.ApplicationRegistry;

/**
 * Job tests reach the program as its users do: the server is started once per test JVM with the
 * WAR deployed, and beans are looked up by their global names. Each test JVM starts on a new
 * database.
 */
public class Server {
    /** Where the one-node daemons run, read when the application starts: here, except IdxEventCleanUp. */
    private static final String[][] DAEMON_NODES = { { "daemon.SessionCleanUp.node", "ods1" },
        { "daemon.ViewCount.node", "ods1" }, { "daemon.IdxEventWatch.node", "ods1" },
        { "daemon.IdxEventCleanUp.node", "ods2" } };
    /** Index events for the first daemon runs: dmn-watch stuck in P for two hours after one retry, dmn-clean up-rev eight days ago. */
    private static final Object[][] DAEMON_EVENTS = { { "dmn-watch", "P", 2 * 60 * 60 * 1000L, 1 },
        { "dmn-clean", "U", 8 * 24 * 60 * 60 * 1000L, 0 } };
    private static boolean started = false;

    private static synchronized void start() throws Exception {
        if( !started ) {
            Path db = Paths.get(System.getProperty("ods.db.dir"));
            if( Files.exists(db) ) {
                try( Stream<Path> files = Files.walk(db) ) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            OracleDataSource ds = new OracleDataSource();
            ds.setDatabaseDir(db.toString());
            for( String[] param : DAEMON_NODES ) {
                run(ds, "insert into APP_PARAM (PARAM_NM, PARAM_VALU_TX) values (?, ?)", (Object[]) param);
            }
            for( Object[] e : DAEMON_EVENTS ) {
                Timestamp ts = new Timestamp(System.currentTimeMillis() - (Long) e[2]);
                run(ds, "insert into INDX_QUE (INDX_QUE_KY, DOC_ID, IS_INDX_FG, LANG_CD, DEST_INDX_NM, INDX_STAT_CD, CRT_TS,"
                        + " LAST_MAINT_TS, INDX_PRTY_NR, RTRY_NR) values (SEQ_INDX_QUE.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        e[0], 1, "en", "dmn_idx", e[1], ts, ts, 0, e[3]);
            }
            Launcher.start();
            started = true;
        }
    }

    /**
     * Looks the bean up with the application's class loader as context class loader, as the
     * application's own lookups run: the stub classes generated for a remote view under one loader
     * are no instances of those generated under another, and once both exist, remote references
     * resolved in the server (@EJB, lookups) fail with a ClassCastException.
     */
    public static <T> T bean(String name, Class<T> remote) throws Exception {
        start();
        Thread t = Thread.currentThread();
        ClassLoader cl = t.getContextClassLoader();
        t.setContextClassLoader(Globals.getDefaultHabitat().getService(ApplicationRegistry.class).get("ods").getAppClassLoader());
        try {
            return remote.cast(new InitialContext().lookup("ods.3.0." + name + "#" + remote.getName()));
        } finally {
            t.setContextClassLoader(cl);
        }
    }

    /** Signs the test thread in as a user of stubs/users.properties (password user1pw). */
    public static void login(String user) throws Exception {
        start();
        new ProgrammaticLogin().login(user, user + "1pw", "file", true);
    }

    /** Runs plain SQL through the ODS3 data source; a query answers its rows. */
    public static List<Object[]> sql(String sql, Object... params) throws Exception {
        start();
        return run((DataSource) new InitialContext().lookup("ODS3"), sql, params);
    }

    private static List<Object[]> run(DataSource ds, String sql, Object... params) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        Connection c = ds.getConnection();
        try {
            PreparedStatement ps = c.prepareStatement(sql);
            for( int i = 0; i < params.length; i++ ) {
                ps.setObject(i + 1, params[i]);
            }
            if( ps.execute() ) {
                ResultSet rs = ps.getResultSet();
                while( rs.next() ) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for( int i = 0; i < row.length; i++ ) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        } finally {
            c.close();
        }
        return rows;
    }
}
