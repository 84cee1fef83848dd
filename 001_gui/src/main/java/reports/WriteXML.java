package reports;

import clientapp.GPRSTableModel;
import clientapp.MainWindow;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes reports as XML files, with the same columns as the report windows.
 */
public class WriteXML {

    private static String outputFile;

    /**
     * Must be called before each write.
     */
    public static void setOutputFile(String fileName) {
        outputFile = fileName;
    }

    /**
     * One row element per table row, one cell element per column, named by its header.
     */
    public static void writeCommandsReport(int reportType, GeneralTableModel model, List<CommandReportEntry> data)
            throws FileNotFoundException {
        try (PrintWriter pw = open()) {
            pw.println("<report type=\"" + reportType + "\" rows=\"" + data.size() + "\">");
            String[] headers = model.getHeaders();
            for (int r = 0; r < model.getRowCount(); r++) {
                pw.println("  <row>");
                for (int c = 0; c < model.getColumnCount(); c++) {
                    cell(pw, headers[c], String.valueOf(model.getValueAt(r, c)));
                }
                pw.println("  </row>");
            }
            pw.println("</report>");
        }
    }

    /**
     * One row per device, then a total row with the summed time and traffic.
     */
    public static void writeAllConnectionsReport(ArrayList<AllConnectionsReportEntry> data, long allTime, long allTraffic)
            throws FileNotFoundException {
        String[] l = MainWindow.language;
        try (PrintWriter pw = open()) {
            pw.println("<report type=\"connections\">");
            for (AllConnectionsReportEntry e : data) {
                pw.println("  <row>");
                cell(pw, l[22], e.imei);
                cell(pw, l[78], e.description);
                cell(pw, l[389], String.valueOf(e.count));
                cell(pw, l[390], GPRSTableModel.formatTimeLength(e.duration));
                cell(pw, l[391], String.valueOf(e.traffic));
                pw.println("  </row>");
            }
            pw.println("  <total>");
            cell(pw, l[390], GPRSTableModel.formatTimeLength(allTime));
            cell(pw, l[391], String.valueOf(allTraffic));
            pw.println("  </total>");
            pw.println("</report>");
        }
    }

    private static PrintWriter open() throws FileNotFoundException {
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8));
        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        return pw;
    }

    private static void cell(PrintWriter pw, String name, String value) {
        pw.println("    <cell name=\"" + escape(name) + "\">" + escape(value) + "</cell>");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
