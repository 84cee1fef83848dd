/*
 * Builds a per-user writable folder for the application and, the first time it is created, fills
 * it with subfolders and with data moved over from the working directory. The folder sits under
 * ALLUSERSPROFILE on Windows and under /etc elsewhere. getDispatcherAppDir is the entry point. It
 * creates the folder only when it is missing, then runs createWritableStructure before
 * importWritableElements, so the copy targets exist before anything is copied. The win flag is
 * also read by other classes for font choices.
 */
package clientapp;

import enums.StandardError;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

import utils.Logger;

/**
 * Class responsible for storing all path files used in application.
 */
public class Writables {

    /**
     * Evaluated once at class load: any os.name that contains "WIN" in upper case counts as
     * Windows.
     */
    public static final boolean win = System.getProperty("os.name").toUpperCase().contains("WIN");
    
    public static String getDispatcherAppDirPath(){
        String dispatcherDirPath = win ? System.getenv("ALLUSERSPROFILE") : String.valueOf(File.separatorChar).concat("etc");
        // The path always ends with a separator, so callers can append names like "acc" directly,
        // e.g. /etc/<app folder>/<user name>/acc.
        return dispatcherDirPath.concat(String.valueOf(File.separatorChar)).concat("iRZ_Dispatcher_4").concat(String.valueOf(File.separatorChar)).concat(System.getProperty("user.name")).concat(String.valueOf(File.separatorChar));
    }
    
    public static String getDispatcherAppDir(){
        String dispatcherDirPath = getDispatcherAppDirPath();
        File dispatcherDir = new File(dispatcherDirPath);
        // Creation and import run only when the folder did not exist. An existing folder is
        // returned as it is, even if its subfolders are missing.
        if(!dispatcherDir.exists()){
            dispatcherDir.mkdirs();
            createWritableStructure();
            importWritableElements();
        }
        return dispatcherDirPath;
    }
    
    private static void createWritableStructure(){
        String path = getDispatcherAppDirPath();
        Arrays.stream(new String[]{"acc", "lang", "pass", "serv", "temp"})
                .map(x -> new File(path + x)).forEach(x -> {
                    // mkdir, not mkdirs, is enough here because the parent folder was just
                    // created.
                    if(!x.exists()) x.mkdir();
                });
    }
    
    /**
     * Relative sources resolve against the working directory. Each source is copied first and
     * deleted only after the copy succeeds.
     */
    protected static void importWritableElements(){
        try {
            String path = getDispatcherAppDirPath();
            File acc = new File("acc");
            if(acc.exists()){
                FileUtils.copyDirectory(acc, new File(path + "acc"));
                FileUtils.deleteQuietly(acc);
            }
            File lang = new File("lang" + File.separatorChar + "selected.ini");
            if(lang.exists()){
                FileUtils.copyFile(lang, new File(path + "lang" + File.separatorChar + "selected.ini"));
                FileUtils.deleteQuietly(lang);
            }
            File pass = new File("pass");
            if(pass.exists()){
                FileUtils.copyDirectory(pass, new File(path + "pass"));
                FileUtils.deleteQuietly(pass);
            }
            File serv = new File("serv");
            if(serv.exists()){
                FileUtils.copyDirectory(serv, new File(path + "serv"));
                // The serv folder itself is left in place; only these two files are removed after
                // copying.
                FileUtils.deleteQuietly(new File("serv" + File.separatorChar + "serverclient.ini"));
                FileUtils.deleteQuietly(new File("serv" + File.separatorChar + "lastuser.ini"));
            }
            // The marker file is created only if every step above succeeded. Any IOException skips
            // it and is logged instead.
            new File(path + "imported.ini").createNewFile();
        } catch (IOException e) {
            Logger.log(StandardError.SYSTEM, e);
        }
    } 
}
