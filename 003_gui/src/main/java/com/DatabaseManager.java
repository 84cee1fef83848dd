package com;

import com.obvivia.util.Settings;
import com.util.Validation;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports devices into irzserver4 from device settings files: one file (-f path) or every file of
 * a folder (-d path), with -l language -H host -P port -u user -p password. A file names the
 * device by its imei key, or else by its own name (imei.ext); IP, port, description, password,
 * delivery and callback go to devices, phone1 and phone2 to its deviceHistory row.
 */
public class DatabaseManager {

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("-")) {
                opts.put(args[i], args[++i]);
            }
        }
        boolean single = opts.containsKey("-f");
        String path = single ? opts.get("-f") : opts.get("-d");
        if (path == null) {
            throw new IOException("usage: f -f <file> | -d <folder> -l <lang> -H <host> -P <port> -u <user> -p <password>");
        }
        List<File> files = new ArrayList<>();
        File source = new File(path);
        if (single) {
            files.add(source);
        } else {
            File[] list = source.listFiles(File::isFile);
            if (list == null) {
                throw new IOException("Not a folder: " + path);
            }
            files.addAll(List.of(list));
        }
        Class.forName("com.mysql.cj.jdbc.Driver");
        String url = "jdbc:mysql://" + opts.getOrDefault("-H", "127.0.0.1") + ":" + opts.getOrDefault("-P", "3306")
                + "/irzserver4?allowMultiQueries=true&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false";
        try (Connection cn = DriverManager.getConnection(url, opts.getOrDefault("-u", "root"), opts.getOrDefault("-p", ""))) {
            int imported = 0;
            for (File file : files) {
                if (importDevice(cn, file)) {
                    imported++;
                }
            }
            System.out.println("Imported " + imported + " of " + files.size());
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The value of key in the file, else its default, transformed and checked; null when it is
     * missing or does not pass ("null" in the file gives null too).
     */
    private static String value(Settings settings, String key) {
        String raw = settings.getOrDefault(key, settings.getOrDefault(key + "_default", null));
        if (raw == null) {
            return null;
        }
        raw = raw.trim();
        if (Settings.transform.containsKey(key)) {
            raw = Settings.transform.get(key).apply(raw);
        }
        String checked = Validation.validate(key.equals("delivery") || key.equals("callback")
                ? v -> v.equals("0") || Validation.isBoolean(v) : Settings.cols.get(key), raw);
        return checked.isEmpty() || checked.equals("#null") ? null : checked;
    }

    private static boolean importDevice(Connection cn, File file) throws SQLException {
        Settings settings = new Settings(file);
        String name = file.getName();
        String imei = settings.getOrDefault("imei", name.contains(".") ? name.substring(0, name.indexOf('.')) : name).trim();
        if (!Validation.isIMEI(imei)) {
            System.out.println(name + ": no IMEI");
            return false;
        }
        String ip = value(settings, "IP");
        String port = value(settings, "port");
        if (ip == null || port == null) {
            System.out.println(name + ": no valid IP and port");
            return false;
        }
        String description = value(settings, "description");
        String password = value(settings, "password");
        String delivery = value(settings, "delivery");
        String callback = value(settings, "callback");
        try (PreparedStatement ps = cn.prepareStatement("INSERT INTO devices (imei, channel, state, IP, port, description, password, delivery, callback)"
                + " VALUES (?, -1, 0, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE IP=VALUES(IP), port=VALUES(port), description=VALUES(description),"
                + " password=VALUES(password), delivery=VALUES(delivery), callback=VALUES(callback);")) {
            ps.setLong(1, Long.parseLong(imei));
            ps.setString(2, ip);
            ps.setInt(3, Integer.parseInt(port));
            ps.setString(4, description == null ? "" : description);
            ps.setString(5, password);
            ps.setBoolean(6, "1".equals(delivery));
            ps.setBoolean(7, "1".equals(callback));
            ps.executeUpdate();
        }
        Map<String, String> history = new HashMap<>();
        for (String col : Settings.historyCols) {
            String v = value(settings, col);
            history.put(col, v == null ? "" : v);
        }
        try (PreparedStatement ps = cn.prepareStatement("INSERT INTO deviceHistory (date, action, imei, address, phone1, phone2, timetable, otap, firmware, revision, hardware, build, devtype)"
                + " VALUES (?, 0, ?, ?, ?, ?, '', '', 0, 0, '-', '-', '');")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setLong(2, Long.parseLong(imei));
            ps.setString(3, ip + ":" + port);
            ps.setString(4, history.get("phone1"));
            ps.setString(5, history.get("phone2"));
            ps.executeUpdate();
        }
        System.out.println(name + ": " + imei + " imported");
        return true;
    }
}
