package de.torrono.backup;

import de.torrono.backup.shared.settings.Server;
import de.torrono.core.crypt.GDICryptUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.firebirdsql.management.FBManager;
import org.testfx.api.FxRobot;

import static org.testfx.matcher.control.LabeledMatchers.hasText;

/**
 * Test data on the local Firebird 3 server (127.0.0.1:3050): the SYSDBA password from Debian's
 * file, a Server entry for it, real databases with the product table GDIDEF, and folders that
 * the server, running as user firebird, may write to.
 */
public final class FirebirdTestSupport {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 3050;
    public static final String USER = "SYSDBA";

    private FirebirdTestSupport() {
    }

    public static String password() {
        try {
            Properties p = new Properties();
            try (var reader = Files.newBufferedReader(Path.of("/etc/firebird/3.0/SYSDBA.password"))) {
                p.load(reader);
            }
            return p.getProperty("ISC_PASSWORD").replace("\"", "").trim();
        } catch (IOException e) {
            throw new IllegalStateException("SYSDBA password not readable: run stubs/firebird/setup.sh", e);
        }
    }

    /** A connection to the local server as the program stores it, password encrypted. */
    public static Server server(int id) throws Exception {
        Server server = new Server();
        server.setId(id);
        server.setName("Lokal");
        server.setHost(HOST);
        server.setPort(PORT);
        server.setUsername(USER);
        server.setPassword(GDICryptUtils.encrypt(password()));
        return server;
    }

    /** A fresh folder (and its parents) that everyone, the Firebird server too, may write to. */
    public static Path writableDir(Path dir) throws IOException {
        Files.createDirectories(dir);
        for (Path p = dir.toAbsolutePath(); p != null && p.startsWith("/tmp/"); p = p.getParent()) {
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxrwxrwx"));
        }
        return dir;
    }

    /** A scratch folder under /tmp, which the Firebird server can reach. */
    public static Path scratchDir(String name) throws IOException {
        Path dir = Path.of("/tmp", "gdi-test-" + name + "-" + System.nanoTime());
        return writableDir(dir);
    }

    /**
     * Creates a real database with the table GDIDEF and its 'VI' row (program type in IND1,
     * version in F1) and one table with a row of data.
     */
    public static void createDatabase(Path file, String programType, String version) throws Exception {
        writableDir(file.getParent());
        try (FBManager manager = new FBManager()) {
            manager.setServer(HOST);
            manager.setPort(PORT);
            manager.start();
            manager.createDatabase(file.toAbsolutePath().toString(), USER, password());
        }
        try (Connection conn = connect(file); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE GDIDEF (SATZART VARCHAR(10), IND1 VARCHAR(20), F1 VARCHAR(40))");
            st.execute("CREATE TABLE KUNDEN (ID INTEGER, NAME VARCHAR(40))");
            conn.commit();
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO GDIDEF VALUES ('VI', ?, ?)")) {
                ps.setString(1, programType);
                ps.setString(2, version);
                ps.executeUpdate();
            }
            st.execute("INSERT INTO KUNDEN VALUES (1, 'Muster GmbH')");
            conn.commit();
        }
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-rw-rw-"));
    }

    public static Connection connect(Path file) throws Exception {
        Connection conn = DriverManager.getConnection(
                "jdbc:firebirdsql://" + HOST + ":" + PORT + "/" + file.toAbsolutePath(), USER, password());
        conn.setAutoCommit(false);
        return conn;
    }

    /** Fills the "Verbindungsinformationen" dialog with the local server and presses Ok. */
    public static void enterLocalServer(FxRobot robot, Window dialog) {
        GridPane grid = robot.from(dialog.getScene().getRoot()).lookup((Node n) -> n instanceof GridPane).query();
        robot.clickOn(field(grid, 3)).write(HOST);
        robot.doubleClickOn(field(grid, 4)).write(String.valueOf(PORT));
        robot.clickOn(field(grid, 5)).write(USER);
        robot.clickOn(field(grid, 6)).write(password());
        robot.clickOn(robot.from(dialog.getScene().getRoot()).lookup(hasText("Ok")).queryButton());
    }

    private static TextField field(GridPane grid, int row) {
        return (TextField) grid.getChildren().stream()
                .filter(n -> Integer.valueOf(row).equals(GridPane.getRowIndex(n)) && Integer.valueOf(1).equals(GridPane.getColumnIndex(n)))
                .findFirst().orElseThrow();
    }
}
