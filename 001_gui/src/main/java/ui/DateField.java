package ui;

import gui.ComponentInitialise;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A date typed as dd.MM.yyyy or picked from a month calendar opened by the calendar button.
 */
public class DateField extends JPanel implements ComponentInitialise {

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy");
    private final JTextField field = new JTextField();
    private final CalendarButton button = new CalendarButton();
    private final JPopupMenu popup = new JPopupMenu();
    private final Calendar shown = Calendar.getInstance();

    public DateField(Date date) {
        setLayout(new BorderLayout());
        setOpaque(false);
        initTextField(field, FORMAT.format(date));
        add(field, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
        button.addActionListener(e -> {
            shown.setTime(getDate());
            fillPopup();
            popup.show(this, 0, getHeight());
        });
    }

    /**
     * The start of the day typed; today when the text is not a date.
     */
    public Date getDate() {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(FORMAT.parse(field.getText().trim()));
        } catch (ParseException e) {
            c.setTime(new Date());
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public void setDate(Date date) {
        field.setText(FORMAT.format(date));
    }

    private void fillPopup() {
        popup.removeAll();
        JPanel head = new JPanel(new BorderLayout());
        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        prev.addActionListener(e -> moveMonth(-1));
        next.addActionListener(e -> moveMonth(1));
        head.add(prev, BorderLayout.WEST);
        head.add(new JLabel(new SimpleDateFormat("MM.yyyy").format(shown.getTime()), SwingConstants.CENTER), BorderLayout.CENTER);
        head.add(next, BorderLayout.EAST);
        JPanel days = new JPanel(new GridLayout(0, 7));
        days.setBackground(Color.WHITE);
        Calendar c = (Calendar) shown.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        int blanks = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int i = 0; i < blanks; i++) {
            days.add(new JLabel());
        }
        for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            JButton day = new JButton(String.valueOf(d));
            day.setMargin(new java.awt.Insets(1, 1, 1, 1));
            int dayOfMonth = d;
            day.addActionListener(e -> {
                Calendar picked = (Calendar) shown.clone();
                picked.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setDate(picked.getTime());
                popup.setVisible(false);
            });
            days.add(day);
        }
        JPanel content = new JPanel(new BorderLayout());
        content.add(head, BorderLayout.NORTH);
        content.add(days, BorderLayout.CENTER);
        popup.add(content);
        popup.pack();
    }

    private void moveMonth(int delta) {
        shown.add(Calendar.MONTH, delta);
        fillPopup();
        popup.pack();
        popup.revalidate();
        popup.repaint();
    }
}
