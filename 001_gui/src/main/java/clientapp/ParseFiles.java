/*
 * Stores and loads the client's settings as small line-based text files. Most live in a "serv"
 * folder under Writables.getDispatcherAppDirPath() and per-device service passwords in "pass",
 * while SMS tables and license text are read from "sms" and "license" relative to the working
 * directory. Each remember or set method overwrites its whole file, and most getters read the
 * first line back, falling back to a default and logging when the file cannot be read. Several
 * getters and setters also copy the value into the static fields below, so other code can read it
 * without touching disk. Server accounts are kept in clients.ini as six-line records; getClients
 * reverses them so the most recently appended record is first, and getClientSetting and the
 * account getters read that record.
 */
package clientapp;

import enums.StandardError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

import utils.Logger;
import utils.PasswordUtils;

public class ParseFiles {

    /**
     * Cached copies of settings: sIndication is set by getIndication, sEset by getExtraSet and
     * rememberActual, actuals by getActual and sIndicationTimer by getIndicationTimer; until those
     * run they hold the defaults shown here.
     */
    static boolean sIndication = false;
    static String sEset = "1";
    static boolean actuals = false;
    static int sIndicationTimer = 10;

    /**
     * Returns the trimmed lines of columns.ini in file order, or an empty list when the file
     * cannot be opened, and also refreshes sIndication and sIndicationTimer.
     */
    public static ArrayList<String> getColumnsShown()
    {
        ArrayList<String> list = new ArrayList<>();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream
                    (Writables.getDispatcherAppDirPath() + "serv"+File.separatorChar+"columns.ini"), StandardCharsets.UTF_8));
        } catch (FileNotFoundException ex) {
            Logger.log(StandardError.FILE, ex);
        }
        String c = null;
        // When opening failed, br is null, so c stays null and the loop exits after a single pass.
        do {

            try {
                if(br!=null)c = br.readLine();
                if(c!=null)list.add(c.trim());
            } catch (IOException ex) {
                Logger.log(StandardError.FILE, ex);
            }
        }while(c!=null);
        if(br!=null)try { br.close(); } catch (IOException ex) { Logger.log(StandardError.FILE, ex); }
        // getIndicationTimer may create indication_timer.ini holding 10 if it is missing.
        getIndication();
        getIndicationTimer();
        return list;
    }

    /**
     * Writes one entry per line, the layout getColumnsShown reads back, replacing any earlier
     * file.
     */
    public static void rememberColumnsShow(ArrayList<String> list )
    {
        String fileName = Writables.getDispatcherAppDirPath()+"serv"+File.separatorChar+"columns.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter
                (new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            for (String aList : list) {
                pw.println(aList);
            }
        } catch(IOException e) {
            Logger.log(StandardError.FILE, e);
        }
    }

    /**
     * Toggles logging and saves the toggled state for initLogging to read on the next start.
     */
    protected static void rememberLoggers()
    {
        try (OutputStream os = new FileOutputStream(Writables.getDispatcherAppDirPath()
                + "serv" + File.separatorChar + "loggers.ini");
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            // Both this line and the next read isNeed() before it changes, so the file records the
            // new state: with logging on, "0" is written and logging is switched off; with logging
            // off, "1" is written and it is switched on.
            pw.println(!Logger.isNeed() ? "1" : "0");

        	Logger.setNeed(!Logger.isNeed());

        } catch (IOException ex) {
            Logger.log(StandardError.FILE, ex);
        }

    }

    /**
     * Saves the flag as "1" or "0" for getGpioStateNotification, which treats only "1" as enabled.
     */
    protected static void rememberGpioStateNotification(boolean enabled)
    {
        try (OutputStream os = new FileOutputStream(Writables.getDispatcherAppDirPath()
                + "serv" + File.separatorChar + "gpio.ini");
             PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            if (enabled) {
                pw.println("1");
            }
            else {
                pw.println("0");
            }

        } catch (IOException ex) {
            Logger.log(StandardError.FILE, ex);
        }

    }

    /**
     * Applies the saved logging flag to Logger at startup, creating loggers.ini when absent, and
     * makes sure a logs folder exists; the return value is the flag that was applied.
     */
    protected static boolean initLogging()
    {
        String loggersFileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "loggers.ini";
        File loggersFile = new File(loggersFileName);
        // On first run the file is seeded with "1", so logging starts enabled.
        if (!loggersFile.exists()) {
            try {
                loggersFile.createNewFile();
                FileWriter fw = new FileWriter(loggersFile);
                fw.write("1");
                fw.close();
            }
            catch (IOException e) {
                Logger.log(StandardError.FILE, e);
            }
        }

        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(loggersFileName), StandardCharsets.UTF_8))) {
            // Any first line other than "0", after trimming, or none, enables logging.
            String first = br.readLine();
            boolean need = first == null || !first.trim().equals("0");
        	Logger.setNeed(need);

        	// create logging dir if not exists
			String logDirPath = System.getProperty("user.dir") + File.separatorChar + "logs" + File.separatorChar;
			// The logs folder is resolved against the process working directory, not the
			// dispatcher directory, and mkdir creates only that last level.
			File logDir = new File(logDirPath);
			if (!logDir.exists()) {
				logDir.mkdir();
			}
			
            return need;
        }
        catch (IOException | NumberFormatException ex) {
            // If reading fails, Logger's flag is left as it was, but the method still reports
            // logging as enabled.
            Logger.log(StandardError.FILE, ex);
            return true;
        }
    }

    /**
     * Writes the six fields one per line in the same order as a clients.ini record (server, ip,
     * port, name, pass, time); errors opening the file propagate to the caller.
     */
    protected static void rememberClientSettings(String server, String ip, String port, String name, String pass, int time) throws IOException
    {
        String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "default_client.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),StandardCharsets.UTF_8)))
        {
            pw.println(server);
            pw.println(ip);
            pw.println(port);
            pw.println(name);
            pw.println(pass);
            pw.println(time);
        }
    }

    /**
     * Writes status as "1" or "0" to actualset.ini, then day to extraset.ini and into sEset; if
     * opening the first file throws, the second is not written and sEset keeps its old value.
     */
    protected static void rememberActual(boolean status, String day) throws IOException
    {
        String st;
        String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "actualset.ini";
        if(status)st = "1";
        else st="0";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),StandardCharsets.UTF_8)))
        {
            pw.println(st);
        }
        String fileName2 = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "extraset.ini";
        try(PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName2),StandardCharsets.UTF_8)))
        {
            pw.println(day);
            sEset = day;
        }
    }

    /**
     * Writes status as "1" or "0" to indication.ini and time verbatim to indication_timer.ini
     * without updating the cached fields; a time that is not an integer makes getIndicationTimer
     * fall back to 10.
     */
    protected static void rememberIndication(boolean status, String time) throws IOException
    {
        String st;
        String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "indication.ini";
        if(status)st = "1";
        else st="0";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),StandardCharsets.UTF_8)))
        {
            pw.println(st);
        }
        String fileName2 = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "indication_timer.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName2),StandardCharsets.UTF_8)))
        {
            pw.println(time);
        }
    }

    /**
     * Saves the account as the current one: default_client.ini is overwritten, any clients.ini
     * record with the same server name is dropped and the new record is appended. Because
     * getClients returns the file reversed and rememberClients writes that reversed list back, the
     * new record comes first on the next read, while the others flip order on each save: file A,B
     * is read as [B,A], saved with C as B,A,C, then read as [C,A,B]. With no clients.ini, the
     * default record is written out too unless its server name matches.
     */
    protected static void rememberServerAccount(String ip, String port, String name, String pass, String server, int time) throws Exception
    {
        rememberClientSettings(server, ip, port, name, pass, time);
        List<String[]> l = getClients();
        l.removeIf(xs -> xs[0].equals(server));
        l.add(new String[] {server, ip, port, name, pass, String.valueOf(time)});
        rememberClients(l);
    }

    /**
     * Drops every record whose server name matches and rewrites the file, with the same order flip
     * as rememberServerAccount; if nothing remains, getClients returns the default record again.
     */
    protected static void removeClient(String server)
    {
        List<String[]> l = getClients();
        l.removeIf(xs -> xs[0].equals(server));
        rememberClients(l);
    }

    /**
     * Flattens each record to one field per line with no separator, so getClients splits the file
     * back correctly only if every record has exactly six fields; unlike the other files this one
     * uses the platform default charset, matching how getClients reads it.
     */
    protected static void rememberClients(List<String[]> l)
    {
        String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "clients.ini";
        try(PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName))))
        {
            for(String[] xs : l)
            {
                for(String x : xs)
                {
                    pw.println(x);
                }
            }
        }
        catch(IOException e)
        {
            Logger.log(StandardError.SYSTEM, e);
        }
    }

    /**
     * Decrypts field 4 of the current record; any failure, including a decryption error, returns
     * defPwd instead.
     */
    protected static String getServerAccountPass()
    {
        String defPwd = "5492";
        try {
            return PasswordUtils.decrypt(getClientSetting(4));
        }
        catch (Exception e) {
            Logger.log("Error creating serv.ini file; set default server account password", e);
            return defPwd;
        }
    }

    /**
     * Returns field 3 of the current record, or defLogin if reading it throws.
     */
    protected static String getServerAccountLogin()
    {
        String defLogin = "admin";
        try {
            return getClientSetting(3);
        }
        catch (Exception e) {
            Logger.log("Error creating serv.ini file; set default server account login", e);
            return defLogin;
        }
    }

    /**
     * Writes one line per flag, "+" for true and "-" for false, in argument order; getSearch reads
     * back exactly twelve.
     */
    protected static void rememberSearchSettings(boolean... settings)
    {
        try {
            String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "search.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                for (boolean set : settings) {
                    if (set) {
                        pw.println("+");
                    } else {
                        pw.println("-");
                    }
                }
            }
        } catch (IOException ex) {
            Logger.log(StandardError.FILE, ex);
        }
    }

    public static boolean[] getSearch()
    {
        boolean[] res = {true, true, true, true, true, true, true, true, true, true, true, true};

        try {
            String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "search.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                // res is replaced only once the file has opened, so a missing file keeps the
                // all-true defaults. A file with fewer than twelve lines ends in a
                // NullPointerException, keeping the lines read so far and leaving the rest false:
                // "+", "-", "+" gives true, false, true and nine false.
                res = new boolean[12];
                for (int i = 0; i < res.length; i++) {
                    res[i] = br.readLine().trim().equals("+");
                }
            } catch (NullPointerException exx) {
                Logger.log(StandardError.FILE, exx);
            }
        } catch (IOException ex) {
            Logger.log(StandardError.FILE, ex);
        }

        return res;
    }

    /**
     * getClients never returns an empty list, so index 0 always exists; setting must be 0 to 5.
     */
    protected static String getClientSetting(int setting)
    {
        return getClients().get(0)[setting];
    }

    protected static List<String[]> getClients()
    {
        String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "clients.ini";
        File file = new File(fileName);
        List<String[]> l = new ArrayList<>();
        // Default record used when the file is missing, unreadable or holds no complete record;
        // its password is stored encrypted when encryption succeeds, matching what
        // getServerAccountPass decrypts.
        String[] def = {"My iRZ Collector", "127.0.0.1", "5010", "admin", "5492", "3"};
        try {
            def[4] = PasswordUtils.encrypt("5492");
        }
        catch(Exception e) { }
        if(file.exists())
        {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                // Reads six-line records while the reader reports input ready; a record cut short
                // by end of file throws NullPointerException from readDataFromFile, which drops
                // that record but keeps earlier ones.
                while(br.ready())
                {
                    String[] s = new String[6];
                    readDataFromFile(s, br);
                    l.add(s);
                }
            }
            catch (IOException e) {
                Logger.log(StandardError.SYSTEM, e);
                // A read error discards everything already read, so the default record is used.
                l.clear();
            }
            catch(NullPointerException e) { }
        }
        if(l.isEmpty()) l.add(def);
        // Reversed so the last record in the file is at index 0.
        Collections.reverse(l);
        return l;
    }

    /**
     * Fills s from the start of a UTF-8 file; a file shorter than s.length leaves the remaining
     * entries unchanged, and the NullPointerException is logged.
     */
    private static void readDataFromFile(String[] s, String fileName) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            readDataFromFile(s, br);
        } catch (NullPointerException | IOException exx) {
            Logger.log(StandardError.FILE, exx);
        }
    }

    /**
     * Fills s with the next s.length lines, trimmed; at end of file the NullPointerException from
     * trim is not caught here and reaches the caller, while an IOException is logged and leaves
     * the rest of s unchanged.
     */
    private static void readDataFromFile(String[] s, BufferedReader br) {
        try {
            for (int i = 0; i < s.length; i++) {
                s[i] = br.readLine().trim();
            }
        } catch (IOException exx) {
            Logger.log(StandardError.FILE, exx);
        }
    }

    /**
     * Returns the trimmed first line of extraset.ini and caches it in sEset; on a read error both
     * become "1".
     */
    public static String getExtraSet()
    {
        try {
            String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "extraset.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String s = br.readLine().trim();
            sEset = s;
            return s;
            }
        }
        catch(IOException ex)
        {
            Logger.log(StandardError.FILE, ex);
            sEset = "1";
            return "1";
        }
    }

    /**
     * True only when the trimmed first line is exactly "1"; the result is cached in actuals, which
     * a read error leaves untouched.
     */
    public static boolean getActual()
    {
        try {
            String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "actualset.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String s = br.readLine().trim();
            actuals = "1".equals(s);
            return "1".equals(s);
            }
        }
        catch(IOException ex)
        {
            Logger.log(StandardError.FILE, ex);
            return false;
        }
    }

    /**
     * Same "1"-only rule as getActual, cached in sIndication, which a read error resets to false.
     */
    public static boolean getIndication()
    {
        try {
            String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "indication.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String s = br.readLine().trim();
            if("1".equals(s))
            {
                sIndication = true;
                return true;
            }
            else
            {
                sIndication = false;
                return false;
            }
            }

        }
        catch(IOException ex)
        {
            Logger.log(StandardError.FILE, ex);
            sIndication = false;
            return false;
        }
    }

    /**
     * Returns the timer from indication_timer.ini, creating the file with "10" when missing and
     * caching the parsed value in sIndicationTimer.
     */
    protected static int getIndicationTimer()
    {
        try {
            String s = null;
            String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "indication_timer.ini";
            File indicationTimerFile = new File(fileName);
            if (!indicationTimerFile.exists()) {
                try {
                    indicationTimerFile.createNewFile();
                    FileWriter fw = new FileWriter(indicationTimerFile);
                    fw.write("10");
                    fw.close();
                }
                catch (IOException e) {
                    Logger.log(StandardError.FILE, e);
                }
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                s = br.readLine().trim();
            }
            catch (NullPointerException ex) {
                // An empty file is rewritten with "10", but s stays null, so this call returns the
                // previously cached sIndicationTimer rather than 10.
                FileWriter fw = new FileWriter(indicationTimerFile);
                fw.write("10");
                fw.close();
            }
            if (s != null) {
                sIndicationTimer = Integer.parseInt(s);
            }
            return sIndicationTimer;

        }
        catch(IOException | NumberFormatException ex)
        {
            Logger.log(StandardError.FILE, ex);
            // Text that is not an integer, such as "abc", resets the timer to 10.
            sIndicationTimer = 10;
            return 10;
        }
    }

    /**
     * Creates gpio.ini with "0" when missing, so notifications default to off; only "1" enables
     * them.
     */
    public static boolean getGpioStateNotification() {
        try {
            String fileName = Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "gpio.ini";
            File gpioFile = new File(fileName);
            if (!gpioFile.exists()) {
                try {
                    gpioFile.createNewFile();
                    FileWriter fw = new FileWriter(gpioFile);
                    fw.write("0");
                    fw.close();
                } catch (IOException e) {
                    Logger.log(StandardError.FILE, e);
                }
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String s = br.readLine().trim();
            return "1".equals(s);
            }
        }
        catch(IOException ex)
        {
            Logger.log(StandardError.FILE, ex);
            return false;
        }
    }

    /**
     * Stores the same encrypted password in one pass/<imei>.ini file per IMEI; a failure for one
     * IMEI is logged and the rest are still written.
     */
    public static void rememberServicePass(String[] imeis, String pass)
    {
        for (String imei : imeis) {
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream
                    (Writables.getDispatcherAppDirPath() + "pass" + File.separatorChar + imei + ".ini"),StandardCharsets.UTF_8))) {

                String securePassword = PasswordUtils.encrypt(pass);
                pw.println(securePassword);
            }
            catch (Exception e) {
                Logger.log(StandardError.FILE, e);
            }
        }
    }

    /**
     * deleteQuietly ignores missing files and deletion errors.
     */
    public static void deleteServicePass(String[] imeis)
    {
        for (String imei : imeis) {
            FileUtils.deleteQuietly(new File(Writables.getDispatcherAppDirPath() + "pass" + File.separatorChar + imei + ".ini"));
        }
    }

    /**
     * Returns an array parallel to imeis; an entry stays null when its file is absent (silently)
     * or cannot be read or decrypted (logged).
     */
    public static String[] getServicePass(String[] imeis)
    {
        String[] pass = new String[imeis.length];
        for (int i = 0; i < imeis.length; i++) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream
                    (Writables.getDispatcherAppDirPath() + "pass" + File.separatorChar + imeis[i] + ".ini"),StandardCharsets.UTF_8))) {
                String encryptedPassword = br.readLine().trim();
                pass[i] = PasswordUtils.decrypt(encryptedPassword);
            }
            catch (FileNotFoundException e) { }
            catch (Exception e) {
                Logger.log(StandardError.FILE, e);
            }
        }
        return pass;
    }

    /**
     * Builds a map from bracketed code, brackets included such as "[A]", to three strings: the
     * text after "]" in sms/<fileName>, then a type and a hint from the translation file. Every
     * line of the first file must contain "[" and "]", and a repeated code replaces the earlier
     * entry.
     */
    protected static HashMap<String, String[]> getListOfAtmSms(String fileName, boolean oldDevice) throws IOException {
        HashMap<String, String[]> result = new HashMap<>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream("sms" + File.separatorChar + fileName), StandardCharsets.UTF_8))) {
            String s;
            while ((s = br.readLine()) != null) {
                s = s.trim();
                String code = s.substring(s.indexOf("["), s.indexOf("]") + 1);
                code = code.trim();
                result.put(code, new String[3]);
                result.get(code)[0] = s.substring(s.indexOf("]") + 1);
            }
        }

        String translatePath = "sms" + File.separatorChar + "русский.ini";					// default Russian language

        // oldDevice selects <lang>.ini and otherwise <lang>New.ini; if that file is absent, the
        // default path above is kept.
        if (new File("sms" + File.separatorChar + MainWindow.selectedLang  + (oldDevice ? "" : "New") + ".ini").exists()) {
            translatePath = "sms" + File.separatorChar + MainWindow.selectedLang  + (oldDevice ? "" : "New") + ".ini";
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(translatePath), StandardCharsets.UTF_8))) {
            String s;
            StringBuilder ss = new StringBuilder();
            String temp;
            String begin = "";
            // Groups translation lines into blocks: a line with "[" starts a block and is followed
            // by "%%%", and later lines without "[" are appended with "!!!". When the next "["
            // line arrives, it is held in begin while the current block is parsed, then seeds the
            // next block; end of file parses the last block and stops.
            while (true) {
                if (!begin.isEmpty()) {
                    ss.append(begin).append("%%%");
                    begin = "";
                }
                temp = br.readLine();
                if (temp != null) {
                    if (ss.length() > 0 && !temp.contains("[")) {
                        ss.append(temp).append("!!!");
                        continue;
                    } else if (ss.length() > 0) {
                        begin = temp;
                    } else {
                        ss.append(temp).append("%%%");
                        continue;
                    }
                }

                s = ss.toString().replaceAll("!!!", "<br>");

                String code = s.substring(s.indexOf("["), s.indexOf("]") + 1);
                String type = s.substring(s.indexOf("]") + 1, s.indexOf("%%%"));
                // Trace: "[A]Alarm", "line one", "line two" become "[A]Alarm%%%line one<br>line
                // two<br>", giving code "[A]", type "Alarm" and hint "line one<br>line two", since
                // dropping the last four characters removes the trailing <br>. Each code must
                // already be in result from the first file.
                String hint = s.substring(s.indexOf("%%%") + 3, s.length() - 4);
                result.get(code)[1] = type;
                result.get(code)[2] = hint;

                ss = new StringBuilder();
                if (temp == null) break;
            }
            return result;
        }
    }

    /**
     * True until license.ini exists in the serv folder.
     */
    public static boolean askLicense()
    {
        return !new File((Writables.getDispatcherAppDirPath() + "serv" + File.separatorChar + "license.ini")).exists();
    }

    public static void licenseAsked()
    {
        try {
            // createNewFile leaves an existing file as it is, so repeated calls change nothing.
            new File(Writables.getDispatcherAppDir() + "serv" + File.separatorChar + "license.ini").createNewFile();
        }
        catch(IOException e) {
            Logger.log(StandardError.FILE, e);
        }
    }

    /**
     * Reads the whole license/<lang>.ini in one read sized by available(), decoded with the
     * platform default charset; returns "" if it cannot be read.
     */
    public static String getLicenseText()
    {
        String fileName =    "license" + File.separatorChar + MainWindow.selectedLang + ".ini";
        String result = "";
        try (InputStream is = new FileInputStream(fileName)) {
            byte[] b = new byte[is.available()];
            is.read(b);
            result = new String(b, Charset.defaultCharset());
        }
        catch (IOException e) {
            Logger.log(StandardError.FILE, e);
        }
        return result;
    }

    /**
     * Resolved once, when the class loads.
     */
    private static final String pidFileName = Writables.getDispatcherAppDirPath() + File.separatorChar + "temp" + File.separatorChar + "dispatcher.pid";

    /**
     * Returns the whole pid file as text, or "" when the file does not exist.
     */
    public static String getPid() {
        String result = "";
        try (InputStream is = new FileInputStream(pidFileName)) {
            byte[] b = new byte[is.available()];
            is.read(b);
            result = new String(b, Charset.defaultCharset());
        }
        catch (FileNotFoundException e) { }
        catch (IOException e) {
            Logger.log(StandardError.FILE, e);
        }
        return result;
    }

    public static void setPid(String pid) {
        try (OutputStream os = new FileOutputStream(pidFileName)) {
            // Keeps only the text before the first "@": "1234@host" is written as "1234".
            os.write(pid.split("@")[0].getBytes());
        }
        catch (IOException e) {
            Logger.log(StandardError.FILE, e);
        }
    }
}
