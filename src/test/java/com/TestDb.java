package com;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The MariaDB the database tests use: 127.0.0.1, port -Ddb.port (3306), root with no password.
 * The tray's own jobs pass the password to the clients after -p, so they run as a test account
 * that has one.
 */
public class TestDb {
    public static final String HOST = "127.0.0.1";
    public static final String PORT = String.valueOf(Integer.getInteger("db.port", 3306));
    public static final String USER = "irztray";
    public static final String PASSWORD = "irz5492";

    public static Connection root() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT
                + "/?user=root&password=&allowMultiQueries=true&serverTimezone=UTC&useSSL=false");
    }

    /** Runs an SQL file of src/test/resources/db as root; it may hold several statements. */
    public static void load(String name) throws Exception {
        try (Connection cn = root(); Statement st = cn.createStatement()) {
            st.execute(new String(TestDb.class.getResourceAsStream("/db/" + name).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Drops the v4 database and makes it anew from the schema the programs use. */
    public static void freshV4() throws Exception {
        try (Connection cn = root(); Statement st = cn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS irzserver4");
            for (String line : Files.readAllLines(Path.of("src/DB/mydb.sql"))) {
                st.execute(line);
            }
        }
    }

    public static void testAccount() throws SQLException {
        try (Connection cn = root(); Statement st = cn.createStatement()) {
            st.execute("CREATE USER IF NOT EXISTS " + USER + "@'127.0.0.1' IDENTIFIED BY '" + PASSWORD + "'");
            st.execute("GRANT ALL ON *.* TO " + USER + "@'127.0.0.1'");
        }
    }

    /** The first column of every row of a query, as text. */
    public static List<String> column(String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection cn = root(); ResultSet rs = cn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    public static long count(String table) throws SQLException {
        return Long.parseLong(column("SELECT COUNT(*) FROM " + table).get(0));
    }

    /** Feeds an SQL script to Debian's mysql client, as the README does with a migrator's script. */
    public static void mysql(String database, File script) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("mysql", "-h" + HOST, "--port=" + PORT, "-uroot", database)
                .redirectInput(script).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(out);
        }
    }
}
