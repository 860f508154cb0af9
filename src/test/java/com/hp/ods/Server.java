package com.hp.ods;

import com.hp.ods.stubs.Launcher;
import com.sun.enterprise.security.ee.auth.login.ProgrammaticLogin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Job tests reach the program as its users do: the server is started once per test JVM with the
 * WAR deployed, and beans are looked up by their global names. Each test JVM starts on a new
 * database.
 */
public class Server {
    private static boolean started = false;

    private static synchronized void start() throws Exception {
        if( !started ) {
            Path db = Paths.get(System.getProperty("ods.db.dir"));
            if( Files.exists(db) ) {
                try( Stream<Path> files = Files.walk(db) ) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            Launcher.start();
            started = true;
        }
    }

    public static <T> T bean(String name, Class<T> remote) throws Exception {
        start();
        return remote.cast(new InitialContext().lookup("ods.3.0." + name + "#" + remote.getName()));
    }

    /** Signs the test thread in as a user of stubs/users.properties (password user1pw). */
    public static void login(String user) throws Exception {
        start();
        new ProgrammaticLogin().login(user, user + "1pw", "file", true);
    }

    /** Runs plain SQL through the ODS3 data source; a query answers its rows. */
    public static List<Object[]> sql(String sql, Object... params) throws Exception {
        start();
        DataSource ds = (DataSource) new InitialContext().lookup("ODS3");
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
