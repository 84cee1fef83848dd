/*
 * Static helpers that set up a JFileChooser to pick files only, filtered by extension; the three
 * named modes all delegate to setFileChooserMode.
 */
package utils;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The class that provides some common utils
 */
public class CommonUtils {
    public static void setFileChooserAtmSettingsMode(JFileChooser fileChooser) {
        setFileChooserMode(fileChooser, "ATM settings", "atm2");

    }

    public static void setFileChooserExcelMode(JFileChooser fileChooser) {
        setFileChooserMode(fileChooser, "Excel", "xls");
    }

    public static void setFileChooserXmlMode(JFileChooser fileChooser) {
        setFileChooserMode(fileChooser, "Xml format", "xml");
    }

    public static void setFileChooserMode(JFileChooser fileChooser, String description, String... extensions) {
        // Removes any filters added earlier, leaving the accept-all filter. setFileFilter then
        // adds the new extension filter and selects it.
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(new FileNameExtensionFilter(description, extensions));
    }
}
