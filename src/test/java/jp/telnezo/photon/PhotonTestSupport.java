package jp.telnezo.photon;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.action.ActionDispatcher;
import jp.telnezo.photon.dto.ActionDto;

/**
 * Tests run on their own database on the PostgreSQL of this machine, loaded from db/*.sql as the README loads it.
 */
public abstract class PhotonTestSupport {

    /** JDBC URL of the server without the database name (surefire sets it; the default is this machine) */
    private static final String BASE = System.getProperty("photon.test.jdbc.base", "jdbc:postgresql://localhost:5432/");

    /**
     * The runtime name is usually "pid@host"; keeping the leading digits gives each JVM its own
     * database, so "12345@box" gives photon_test_12345.
     */
    protected static final String DB = "photon_test_" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("\\D.*", "");

    static {
        // This connects to the "postgres" database because a database cannot be dropped or created
        // over a connection to itself.
        try (Connection c = DriverManager.getConnection(BASE + "postgres", "postgres", ""); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DB);
            st.execute("CREATE DATABASE " + DB);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get("db"), "*.sql")) {
            dir.forEach(files::add);
            // Scripts run in file name order, so the name decides which one loads first.
            Collections.sort(files);
            for (Path file : files) {
                // Each file goes to a single execute call, so one file may hold several
                // semicolon-separated statements.
                sql(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        System.setProperty("photon.jdbc.url", BASE + DB);
        System.setProperty("photon.jdbc.user", "postgres");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Connection c = DriverManager.getConnection(BASE + "postgres", "postgres", ""); Statement st = c.createStatement()) {
                // WITH (FORCE) ends sessions still open on the database. A failure is ignored
                // because the next run's static block drops the database before creating it.
                st.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            } catch (SQLException ex) {
                // left for the next run's DROP
            }
        }));
    }

    /** runs SQL on the test database (several statements may be given at once) */
    protected static void sql(String sql) {
        // Every call opens its own connection in auto-commit mode, so each call's changes are
        // committed when it returns.
        try (Connection c = DriverManager.getConnection(BASE + DB, "postgres", ""); Statement st = c.createStatement()) {
            st.execute(sql);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** first column of the first row of a query */
    protected static Object value(String query) {
        try (Connection c = DriverManager.getConnection(BASE + DB, "postgres", ""); Statement st = c.createStatement();
             java.sql.ResultSet rs = st.executeQuery(query)) {
            // A query with no rows gives null.
            return rs.next() ? rs.getObject(1) : null;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** inserts an action of tenant 1; modules and output params are JSON (single quotes are written as ') */
    protected static void action(String appId, String actionId, String urlPattern, String modulesJson, String outputModuleId, String outputParamsJson) {
        // Only the two JSON arguments have single quotes doubled; the other arguments go into the
        // SQL as given and must hold no quote.
        sql(String.format("INSERT INTO action (tenant_id, app_id, action_id, url_pattern, modules, output_module_id, output_module_params) "
                + "VALUES ('1', '%s', '%s', '%s', '%s', '%s', '%s')", appId, actionId, urlPattern,
                modulesJson.replace("'", "''"), outputModuleId, outputParamsJson.replace("'", "''")));
    }

    /** request parameters as the web request gives them: name, value, name, value ... */
    protected static Map<String, Object> params(String... nameValues) {
        Map<String, Object> params = new HashMap<>();
        // Arguments must come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], new String[]{nameValues[i + 1]});
        }
        return params;
    }

    /** dispatches a request URL as GeneralAction does */
    protected static ActionDto request(String url, Map<String, Object> params) throws Exception {
        return ActionDispatcher.getInstance().dispatch("http://localhost:8080" + url, (javax.servlet.http.HttpServletRequest) null, null, null, params, null, null);
    }
}
