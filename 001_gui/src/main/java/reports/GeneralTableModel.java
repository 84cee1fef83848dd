package reports;

/**
 * A report table that the Excel and XML writers can export as shown.
 */
public interface GeneralTableModel {
    String[] getHeaders();

    int getRowCount();

    int getColumnCount();

    Object getValueAt(int row, int column);
}
