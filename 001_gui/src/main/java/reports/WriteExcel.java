/*
 * Writes report data to a single-sheet Excel workbook with the JXL library. Each public write
 * method creates the workbook at the path given to setOutputFile, puts localized captions in row 0
 * through createLabel, fills data rows from row 1 with a report-specific content method, autosizes
 * columns, then writes and closes the file. createLabel also rebuilds the shared cell formats that
 * addCaption, addLabel and addNumber use, so it must run before any data cell is added. Header
 * order in each write method must match the column indexes its content method uses.
 */
package reports;

import channelserver.Device;

import clientapp.GPRSTableModel;
import clientapp.MainWindow;
import clientapp.RemoteReportTableModel;

import enums.StandardError;

import gui.DeliveryPanel;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import utils.Logger;

//Класс для записи отчета в Excel файл
public class WriteExcel
{
    /**
     * Cell formats shared by the add helpers: timesBold for captions, times for data cells. Both
     * are replaced on every createLabel call and stay unset until the first one.
     */
    private WritableCellFormat timesBold;
    private WritableCellFormat times;

    // Имя файла для записи
    private String inputFile;

    /**
     * Same formatter object as RemoteReportTableModel.df. It is used for every formatted date
     * column except the current report's last-visit column.
     */
    private static final DateFormat dt = RemoteReportTableModel.df;

    /**
     * Must be called before any write method, because createWorkbook builds its File from this
     * path and new File throws on null.
     */
    public void setOutputFile(String fileName)
    {
        this.inputFile = fileName;
    }

    /**
     * Writes the table model's headers as captions and every cell below them. close runs in
     * finally so the file is released even when a write throws.
     */
    public void writeCommandReport(GeneralTableModel tableModel)
            throws IOException, WriteException
    {
        // Создание файла Excel
        WritableWorkbook workbook = createWorkbook();
        WritableSheet excelSheet = workbook.getSheet(0);
        try
        {

        createLabel(excelSheet, tableModel.getHeaders());
        createCommandReportContent(excelSheet, tableModel);

        workbook.write();
        }
        finally
        {
            workbook.close();
        }
    }

    /**
     * Creates the workbook file with the default locale and one sheet, named by language[86], at
     * index 0. Every caller then fetches that sheet with getSheet(0).
     */
    private WritableWorkbook createWorkbook()
            throws IOException
    {
        //Создание книги
        File file = new File(inputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(Locale.getDefault());
        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);

        // Создаем лист с названием и индексом 0
        workbook.createSheet(MainWindow.language[86], 0);

        return workbook;
    }

    //Запись отчета о девайсах
    public void writeDevicesReport(ArrayList<DevicesReportEntry> vec)
            throws IOException, WriteException
    {
        //Как и в прошлом методе - создаем, устанавливаем название
        // и создаем содержимое
        WritableWorkbook workbook = createWorkbook();
        WritableSheet excelSheet = workbook.getSheet(0);

        // Eleven captions, in the column order createDevicesReportContent writes. The regex
        // replaces each tag with a space, so "<html>A<br>B" becomes " A B".
        String[] headers = new String[11];
        headers[0] = MainWindow.language[75].replaceAll("\\<[^>]*>", " ");
        headers[1] = MainWindow.language[76].replaceAll("\\<[^>]*>", " ");
        headers[2] = MainWindow.language[77].replaceAll("\\<[^>]*>", " ");
        headers[3] = MainWindow.language[78].replaceAll("\\<[^>]*>", " ");
        headers[4] = MainWindow.language[188].replaceAll("\\<[^>]*>", " ");
        headers[5] = MainWindow.language[79].replaceAll("\\<[^>]*>", " ");
        headers[6] = MainWindow.language[80].replaceAll("\\<[^>]*>", " ");
        headers[7] = MainWindow.language[101].replaceAll("\\<[^>]*>", " ");
        headers[8] = MainWindow.language[102].replaceAll("\\<[^>]*>", " ");
        headers[9] = MainWindow.language[95].replaceAll("\\<[^>]*>", " ");
        headers[10] = MainWindow.language[128].replaceAll("\\<[^>]*>", " ");
        createLabel(excelSheet, headers);
        createDevicesReportContent(excelSheet, vec);

        workbook.write();
        workbook.close();
    }

    public void writeCurrentReport(List<Device> devices)
            throws IOException, WriteException
    {
        // Создание файла Excel
        WritableWorkbook workbook = createWorkbook();
        WritableSheet excelSheet = workbook.getSheet(0);
        try
        {

        int i = 0;
        // isTerm is also passed to createCurrentReportContent, so data columns after column 3
        // shift by one exactly as the captions do (21 instead of 20).
        boolean isTerm = MainWindow.serverSettings.isTerminal();

        // В режиме терминала добавляется столбец GPIO
        String[] headers = new String[isTerm ? 21 : 20];
        headers[i++] = MainWindow.language[22].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[206].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[80].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[26].replaceAll("\\<[^>]*>", " ");
        if (isTerm)
        {
            headers[i++] = MainWindow.language[461].replaceAll("\\<[^>]*>", " ");
        }
        // The numero sign is appended before tags are stripped.
        headers[i++] = MainWindow.language[253].concat(", \u2116").replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[256].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[95].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[128].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[270].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[271].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[98].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[101].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[102].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[209].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[188].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[258].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[418].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[301].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[400].replaceAll("\\<[^>]*>", " ");
        // The last caption is written without incrementing, so i ends at headers.length - 1 and
        // the array is filled exactly.
        headers[i] = MainWindow.language[455].replaceAll("\\<[^>]*>", " ");

        createLabel(excelSheet, headers);
        createCurrentReportContent(excelSheet, devices, isTerm);

        workbook.write();
        }
        finally
        {
            workbook.close();
        }
    }

    public void writeGPRSReport(ArrayList<GPRSReportEntry> vec,
            long allTime, long allTraffic) throws IOException, WriteException
    {
        // Создание файла Excel
        WritableWorkbook workbook = createWorkbook();
        WritableSheet excelSheet = workbook.getSheet(0);

        String[] headers = new String[9];
        // fillGPRSHeaders writes the first eight slots; the ninth heads the duration column.
        fillGPRSHeaders(headers);
        headers[8] = MainWindow.language[387];

        createLabel(excelSheet, headers);
        createGPRSReportContent(excelSheet, vec, allTime, allTraffic);

        workbook.write();
        workbook.close();
    }

    /**
     * Public so other code can reuse the first eight GPRS captions; the array must have at least
     * eight slots. These captions, like the ninth in writeGPRSReport, are used without tag
     * stripping.
     */
    public static void fillGPRSHeaders(String[] headers)
    {
        headers[0] = MainWindow.language[116];
        headers[1] = MainWindow.language[160];
        headers[2] = MainWindow.language[117];
        headers[3] = MainWindow.language[131];
        headers[4] = MainWindow.language[95];
        headers[5] = MainWindow.language[128];
        headers[6] = MainWindow.language[118];
        headers[7] = MainWindow.language[134];
    }

    public void writeRemoteReport(LinkedList<RemoteReportEntry> list,
            String column2name) throws IOException, WriteException
    {
        // Создание файла Excel
        WritableWorkbook workbook = createWorkbook();
        WritableSheet excelSheet = workbook.getSheet(0);

        String[] headers = new String[4];
        headers[0] = MainWindow.language[75];
        // The second column's caption comes from the caller, while the content below it is always
        // the entry's IMEI.
        headers[1] = column2name;
        headers[2] = MainWindow.language[78];
        headers[3] = MainWindow.language[191];

        createLabel(excelSheet, headers);
        createRemoteReportContent(excelSheet, list);

        workbook.write();
        workbook.close();
    }

    //Создание описательной части
    private void createLabel(WritableSheet sheet, String[] headers)
            throws WriteException
    {
        // Создаем шрифт
        WritableFont times10pt = new WritableFont(WritableFont.TIMES, 11);
        // Задаем формат ячеек
        times = new WritableCellFormat(times10pt);
        // Data cells use 11-point Times, wrapped, with a thin border all round; captions below use
        // 13-point bold with a medium border.
        times.setWrap(true);
        times.setBorder(Border.ALL, BorderLineStyle.THIN);

        WritableFont times12ptBold = new WritableFont(WritableFont.TIMES, 13,
                WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE);
        timesBold = new WritableCellFormat(times12ptBold);
        timesBold.setWrap(true);
        timesBold.setBorder(Border.ALL, BorderLineStyle.MEDIUM);

        CellView cv = new CellView();
        cv.setFormat(times);
        cv.setFormat(timesBold);
        cv.setAutosize(true);

        // Caption i goes to column i of row 0, so data rows start at row 1.
        for (int i = 0; i < headers.length; i++)
        {
            addCaption(sheet, i, headers[i]);
        }
    }

    //Создание содержательной части отчета по таблице команд
    private void createCommandReportContent(WritableSheet sheet,
            GeneralTableModel tableModel) throws WriteException
    {
        //Хранение кол-ва столбцов и строк
        int columns = tableModel.getColumnCount();
        int rows = tableModel.getRowCount();
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                // A null cell value reaches the sheet as the text "null", since
                // String.valueOf(Object) prints it that way.
                String value = String.valueOf(tableModel.getValueAt(r, c));
                // r + 1 because row 0 holds the captions.
                addLabel(sheet, c, r + 1, value);
            }
        }
        // Every column the model reports is marked for autosizing, including ones with only a
        // caption.
        for (int c = 0; c < columns; c++)
        {
            CellView cell = sheet.getColumnView(c);
            cell.setAutosize(true);
            sheet.setColumnView(c, cell);
        }
    }


    private void createDevicesReportContent(WritableSheet sheet,
            ArrayList<DevicesReportEntry> vec) throws WriteException
    {
        for (int i = 0; i < vec.size(); i++)
        {
            // The stored date goes through serverSettings.localTimeMillis before formatting with
            // dt.
            addLabel(sheet, 0, i + 1, dt.format(new Date(MainWindow.serverSettings
                    .localTimeMillis(vec.get(i).date))));
            // An action code other than ADD, DELETE or EDIT leaves this cell empty.
            String action = "";
            if (vec.get(i).action == DevicesReportEntry.ADD)
            {
                action = MainWindow.language[82];
            }
            else
                if (vec.get(i).action == DevicesReportEntry.DELETE)
                {
                    action = MainWindow.language[83];
                }
                else
                    if (vec.get(i).action == DevicesReportEntry.EDIT)
                    {
                        action = MainWindow.language[84];
                    }
            addLabel(sheet, 1, i + 1, action);
            addLabel(sheet, 2, i + 1, vec.get(i).IMEI);
            addLabel(sheet, 3, i + 1, vec.get(i).description);
            addLabel(sheet, 4, i + 1, vec.get(i).devType);
            // The type label defaults to language[35]; any type other than IPTYPE, i.e. false,
            // switches to language[36].
            String type = MainWindow.language[35];
            if (vec.get(i).type != DevicesReportEntry.IPTYPE)
            {
                type = MainWindow.language[36];
            }
            addLabel(sheet, 5, i + 1, type);
            addLabel(sheet, 6, i + 1, vec.get(i).address);
            addLabel(sheet, 7, i + 1, vec.get(i).phone1);
            // A null second phone becomes a single space rather than an empty cell.
            String phone2 = " ";
            if (vec.get(i).phone2 != null)
            {
                phone2 = vec.get(i).phone2;
            }
            addLabel(sheet, 8, i + 1, phone2);
            addLabel(sheet, 9, i + 1, vec.get(i).firmRev);
            addLabel(sheet, 10, i + 1, vec.get(i).build);
        }
        // All 11 columns are autosized, matching the caption count.
        for (int x = 0; x < 11; x++)
        {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    private void createCurrentReportContent(WritableSheet sheet, List<Device> devices, boolean isTerm)
            throws WriteException
    {
        File image_on = new File("pic" + File.separatorChar + "on.png");
        File image_off = new File("pic" + File.separatorChar + "off.png");
        for (int i = 0; i < devices.size(); i++)
        {
            int j = 0;
            // j advances once per cell, so column positions follow the caption order in
            // writeCurrentReport, including the optional GPIO column.
            addLabel(sheet, j++, i + 1, devices.get(i).getImei());
            addLabel(sheet, j++, i + 1, devices.get(i).getDescription());
            String address;
            // Devices for which isIp() is false show ip and port as "a (7)" for ip "a" and port 7;
            // the others use their address object's text.
            if (!devices.get(i).isIp())
            {
                address = devices.get(i).getIP() + " (" + devices.get(i).getPort() + ")";
            }
            else
            {
                address = devices.get(i).getAddress().toString();
            }
            addLabel(sheet, j++, i + 1, address);
            // Status above zero shows "+"; zero or below shows "-".
            if (devices.get(i).getStatus() > 0)
            {
            	addLabel(sheet, j++, i + 1, "+");
            }            	
            else
            {
            	addLabel(sheet, j++, i + 1, "-");
            }
            
            if (isTerm)
            {
                // Reads GPIO 1, 2 and 3 and turns each rule's decimal text into a code by
                // replacing 0 with G, 1 with A, 2 with NA and 3 with OFF, then joins them, so
                // rules 0, 3 and 1 give "G, OFF, A". The replacements act on every digit of the
                // text, in that order.
                String file = devices.get(i)
                        .getGpio(List.of(Byte.valueOf((byte) 1), Byte.valueOf((byte) 2), Byte.valueOf((byte) 3))).stream()
                        .map(x -> String.valueOf(DeliveryPanel.getGpioRule(x)).replace("0", "G").replace("1", "A")
                                .replace("2", "NA").replace("3", "OFF"))
                        .collect(Collectors.joining(", "));
                addLabel(sheet, j++, i + 1, file);
            }
            // Channel -1 is shown as "NA"; other values as their number text.
            addLabel(sheet, j++, i + 1, devices.get(i).getChannel() == -1 ? "NA"
                        : String.valueOf(devices.get(i).getChannel()));
            // A null server address gives an empty cell.
            addLabel(sheet, j++, i + 1, devices.get(i).getServerAddress() == null ? "" :
            		devices.get(i).getServerAddress());
            // Firmware 3 with revision 12 shows as "3.12".
            addLabel(sheet, j++, i + 1, devices.get(i).getFirmware() + "." + devices.get(i).getRevision());
            addLabel(sheet, j++, i + 1, devices.get(i).getBuild());
            addLabel(sheet, j++, i + 1, devices.get(i).getHardware());
            addLabel(sheet, j++, i + 1, devices.get(i).get_interface());
            // SIM goes in as a numeric cell, not text.
            addNumber(sheet, j++, i + 1, Integer.valueOf(devices.get(i).getSim()));
            String phone1 = devices.get(i).getPhone1();
            if (phone1 == null)
            {
                phone1 = "";
            }
            addLabel(sheet, j++, i + 1, phone1);
            String phone2 = devices.get(i).getPhone2();
            if (phone2 == null)
            {
                phone2 = "";
            }
            addLabel(sheet, j++, i + 1, phone2);
            // The last visit is a numeric timestamp string. A null or non-numeric string makes
            // Long.parseLong throw NumberFormatException, which is logged and leaves the cell
            // empty. The date is printed with Date.toString, not dt.
            Date lastDate = null;
            try
            {
                lastDate = new Date(MainWindow.serverSettings.localTimeMillis(
                        Long.parseLong(devices.get(i).getLastVisit())));
            }
            catch (NumberFormatException ex)
            {
                Logger.log(StandardError.DATA, ex);
            }
            addLabel(sheet, j++, i + 1, lastDate != null ? lastDate.toString() : "");
            String deviceType = devices.get(i).getDevType();
            // With no device type set, the cell falls back to language[189] for TC65 devices and
            // language[190] for the rest.
            if (deviceType.isEmpty())
            {
                if (devices.get(i).isTC65())
                    addLabel(sheet, j++, i + 1, MainWindow.language[189]);
                else
                    addLabel(sheet, j++, i + 1, MainWindow.language[190]);
            }
            else
            {
                addLabel(sheet, j++, i + 1, devices.get(i).getDevType());
            }
            addLabel(sheet, j++, i + 1, devices.get(i).getDelivery() ? "+" : "");
            addLabel(sheet, j++, i + 1, String.valueOf(devices.get(i).getCSQ()));
            addLabel(sheet, j++, i + 1, devices.get(i).getEncapsulation());
            addLabel(sheet, j++, i + 1, devices.get(i).getCallback() ? "+" : "");
            // Blocked wins over blocked-by-me: B, then E, otherwise O.
            addLabel(sheet, j, i + 1, devices.get(i).isBlocked() ? "B" : devices.get(i).isBlockedByMe() ? "E" : "O");
        }
        // Only columns 0 to 13 are autosized; later columns keep the default width.
        for (int x = 0; x < 14; x++)
        {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    //Создание содержательной части о GPRS
    private void createGPRSReportContent(WritableSheet sheet,
            ArrayList<GPRSReportEntry> vec, long allTime, long allTraffic)
            throws WriteException
    {
        for (int i = 0; i < vec.size(); i++)
        {
            // Signal goes through getSignalLabel, so 99 and 0 print the same label.
            addLabel(sheet, 0, i + 1, GPRSReportEntry.getSignalLabel(vec.get(i).signal));
            addLabel(sheet, 1, i + 1, "" + vec.get(i).balance);
            // dt.format receives the long as a Long, which DateFormat accepts as a Number of
            // milliseconds.
            addLabel(sheet, 2, i + 1, dt.format(MainWindow.serverSettings
                    .localTimeMillis(vec.get(i).connected)));
            addNumber(sheet, 3, i + 1, vec.get(i).sim);
            addLabel(sheet, 4, i + 1, vec.get(i).firm + "." + vec.get(i).revision);
            addLabel(sheet, 5, i + 1, vec.get(i).build);
            // A zero disconnect time leaves this cell empty.
            addLabel(sheet, 6, i + 1, (vec.get(i).disconnected == 0) ? ""
                    : dt.format(new Date(MainWindow.serverSettings
                                    .localTimeMillis(vec.get(i).disconnected))));
            addNumber(sheet, 7, i + 1, vec.get(i).traffic);
            // Duration is computed only when both times are nonzero; connected 1000 and
            // disconnected 61000 pass 60000 to formatTimeLength.
            if (vec.get(i).connected != 0 && vec.get(i).disconnected != 0)
            {
                long l = vec.get(i).disconnected - vec.get(i).connected;
                addLabel(sheet, 8, i + 1, GPRSTableModel.formatTimeLength(l));
            }
            else
            {
                addLabel(sheet, 8, i + 1, "");
            }
        }
        // The totals row sits right after the last entry (row 1 when vec is empty), with the
        // caption in column 0, allTraffic in column 7 and formatted allTime in column 8.
        addLabel(sheet, 0, vec.size() + 1, MainWindow.language[388]);
        // allTraffic is a long, so this call boxes it to Long and uses the Long overload of
        // addNumber.
        addNumber(sheet, 7, vec.size() + 1, allTraffic);
        addLabel(sheet, 8, vec.size() + 1, GPRSTableModel.formatTimeLength(allTime));
        // Only columns 0 to 6 are autosized; traffic and duration keep the default width.
        for (int x = 0; x < 7; x++)
        {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    private void createRemoteReportContent(WritableSheet sheet,
            LinkedList<RemoteReportEntry> vec) throws WriteException
    {
        for (int i = 0; i < vec.size(); i++)
        {
            // The entry date is converted to local time and formatted with dt, like the GPRS
            // connect time.
            addLabel(sheet, 0, i + 1, dt.format(MainWindow.serverSettings
                    .localTimeMillis(vec.get(i).date)));
            addLabel(sheet, 1, i + 1, vec.get(i).IMEI);
            addLabel(sheet, 2, i + 1, vec.get(i).description);
            // The result text depends on both entry type and result code.
            addLabel(sheet, 3, i + 1, RemoteReportEntry
                    .getResultLabel(vec.get(i).entryType, vec.get(i).result));
        }
        // All four columns are autosized.
        for (int x = 0; x < 4; x++)
        {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    /**
     * Captions always go to row 0 in the bold format.
     */
    private void addCaption(WritableSheet sheet, int column, String s)
            throws WriteException
    {
        Label label;
        label = new Label(column, 0, s, timesBold);
        sheet.addCell(label);
    }

    /**
     * The Integer is unboxed and widened to double, the type JXL stores for numeric cells.
     */
    private void addNumber(WritableSheet sheet, int column, int row,
            Integer integer) throws WriteException
    {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer, times);
        sheet.addCell(number);
    }

    /**
     * Long values are likewise widened to double for the numeric cell.
     */
    private void addNumber(WritableSheet sheet, int column, int row,
            Long integer) throws WriteException
    {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer, times);
        sheet.addCell(number);
    }

    /**
     * Writes a text cell at the given column and row in the body format; createLabel must have run
     * first so that times is set.
     */
    private void addLabel(WritableSheet sheet, int column, int row, String s)
            throws WriteException
    {
        Label label;
        label = new Label(column, row, s, times);
        sheet.addCell(label);
    }
}
