/*
 * Stand-in for the WebLogic server that hosts ODS: boots Payara Embedded on localhost, adds the
 * data source and JMS resources (stubs/glassfish-resources.xml), creates the sign-in users of the
 * file realm (stubs/users.properties), sets weblogic.Name and appserver.home.dir for the code that
 * reads them, deploys target/ods.war and, run as a program, serves until stopped.
 */
package com.hp.ods.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.embeddable.CommandResult;
import org.glassfish.embeddable.GlassFish;
import org.glassfish.embeddable.GlassFishException;
import org.glassfish.embeddable.GlassFishProperties;
import org.glassfish.embeddable.GlassFishRuntime;

import fish.payara.nucleus.phonehome.PhoneHomeCore;

public class Launcher {
    static Log log = LogFactory.getLog(Launcher.class);
    private static final String CONFIG = "embedded-glassfish-config.configs.config.server-config.";
    private static GlassFish glassfish = null;

    /**
     * Boots the server and deploys the application once per JVM; later calls return the running
     * server.
     */
    public static synchronized GlassFish start() throws GlassFishException, IOException {
        if( glassfish != null ) {
            return glassfish;
        }
        File home = new File(System.getProperty("appserver.home.dir", "target/server")).getAbsoluteFile();
        System.setProperty("appserver.home.dir", home.getPath());
        System.setProperty("weblogic.Name", System.getProperty("weblogic.Name", "ods1"));
        System.setProperty("ods.db.dir", new File(System.getProperty("ods.db.dir", "target/db")).getAbsolutePath());
        home.mkdirs();
        new File(System.getProperty("java.io.tmpdir")).mkdirs();

        // As on WebLogic, a web service that marks methods with @WebMethod exposes only those.
        System.setProperty("com.sun.xml.ws.legacyWebMethod", "true");
        PhoneHomeCore.setOverrideEnabled(false);
        GlassFishProperties props = new GlassFishProperties();
        props.setPort("http-listener", Integer.getInteger("ods.http.port", 8080));
        props.setProperty(CONFIG + "hazelcast-config-specific-configuration.enabled", "false");
        props.setProperty(CONFIG + "iiop-service.iiop-listener.orb-listener-1.enabled", "true");
        props.setProperty(CONFIG + "iiop-service.iiop-listener.orb-listener-1.address", "127.0.0.1");
        props.setProperty(CONFIG + "security-service.activate-default-principal-to-role-mapping", "true");
        glassfish = GlassFishRuntime.bootstrap().newGlassFish(props);
        glassfish.start();

        run("add-resources", new File("stubs/glassfish-resources.xml").getAbsolutePath());
        Properties users = new Properties();
        InputStream in = new FileInputStream("stubs/users.properties");
        try {
            users.load(in);
        } finally {
            in.close();
        }
        for( String user : users.stringPropertyNames() ) {
            // password, then the groups, which map to the roles of the same name
            String[] v = users.getProperty(user).trim().split("\\s+");
            File pw = new File(home, "pw.txt");
            FileWriter w = new FileWriter(pw);
            w.write("AS_ADMIN_USERPASSWORD=" + v[0] + "\n");
            w.close();
            run("create-file-user", "--groups", v[1], "--passwordfile", pw.getPath(), user);
            pw.delete();
        }
        if( glassfish.getDeployer().deploy(new File("target/ods.war"), "--name=ods", "--contextroot=ods", "--force=true") == null ) {
            throw new GlassFishException("Deployment of target/ods.war failed");
        }
        return glassfish;
    }

    private static void run(String command, String... args) throws GlassFishException {
        CommandResult r = glassfish.getCommandRunner().run(command, args);
        if( r.getExitStatus() == CommandResult.ExitStatus.FAILURE ) {
            throw new GlassFishException(command + ": " + r.getOutput(), r.getFailureCause());
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        // As WebLogic does on shutdown, Ctrl-C stops the application before the JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    glassfish.stop();
                } catch( GlassFishException e ) {
                    log.error("Stopping the server failed", e);
                }
            }
        });
        log.info("ODS is running; stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
