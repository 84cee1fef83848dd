package clientapp;

import static clientapp.ClientSession.await;
import static clientapp.ClientSession.button;
import static clientapp.ClientSession.login;
import static clientapp.ClientSession.onEdt;
import static clientapp.ClientSession.online;
import static clientapp.ClientSession.report;
import static clientapp.ClientSession.rows;
import static clientapp.ClientSession.server;
import static clientapp.ClientSession.showing;
import static clientapp.ClientSession.takeMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static utils.ServerFixture.update;

import device.DeviceStub;

import gui.CommandsReportDialog;
import gui.DeliveryPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import service.ServiceMessage;

import ui.InvalidBorder;

import utils.ServerFixture;

/**
 * The monitoring tab (a terminal-mode server) and the delivery settings tab against the real
 * channel server: what the client saves is what the server reads, uses and gives back; the
 * warning reports follow the rules saved; GPIO changes come from a device stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTabsTest {
    private static final String A = "350000000000801";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static DeviceStub a;

    @BeforeClass
    public static void start() throws Exception {
        ClientSession.startAccepted("1\n");
        a = online(A, true, "ATM");
        // an operator without the right to change the monitoring settings, and one with it
        String copy = "INSERT INTO users SELECT ?, password, access, enc_com, mod_modem_set, update_set, add_delete_modem,"
                + " mod_modem_des, firm_upgrade, ? FROM users WHERE name='admin'";
        update(copy, "viewer", 0);
        update(copy, "operator", 1);
        login("admin", "5492", 1);
        await(() -> MainWindow.jTabbedPane1.indexOfComponent(MainWindow.mw.servDelTab) >= 0);
        onEdt(() -> MainWindow.jTabbedPane1.setSelectedComponent(MainWindow.mw.servDelTab));
    }

    @AfterClass
    public static void stop() throws Exception {
        ClientSession.stop();
    }

    /** A private field of the monitoring panel (static) or of the main window. */
    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws Exception {
        Field f;
        try {
            f = DeliveryPanel.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            f = MainWindow.class.getDeclaredField(name);
        }
        f.setAccessible(true);
        return (T) f.get(MainWindow.mw);
    }

    private static void text(String name, String value) throws Exception {
        JTextField f = field(name);
        onEdt(() -> f.setText(value));
    }

    private static void check(String name) throws Exception {
        AbstractButton b = field(name);
        onEdt(() -> {
            if (!b.isSelected()) {
                b.doClick();
            }
        });
    }

    /** A key pressed in the main window. */
    private static void key(int code) throws Exception {
        onEdt(() -> MainWindow.mw.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(code, 0))
                .actionPerformed(new ActionEvent(MainWindow.mw, 0, "")));
    }

    /** The field has the red outline of a bad value. */
    private static boolean marked(String name) throws Exception {
        return ((CompoundBorder) ((JComponent) field(name)).getBorder()).getOutsideBorder() instanceof InvalidBorder;
    }

    private static List<String> serverFile(String name) throws Exception {
        return Files.readAllLines(ServerFixture.CONFIG.resolve(name), StandardCharsets.UTF_8);
    }

    private static final List<String> SAVED = List.of("1", "Насос", "Дверь", "", "1=1", "2=0", "3=3", "30", "10",
            "+79110000001", "+", "08:30-17:00", "a@b.ru", "+", "09:00-18:00", "");

    @Test
    public void a_monitoringSettingsSavedWithEnterAreWhatTheServerReadsAndUses() throws Exception {
        text("gpioDescription1", "Насос");
        text("gpioDescription2", "Дверь");
        check("warnState1Button1");
        check("warnState0Button2");
        check("warnState2Button3");
        check("warnIfTime");
        text("secondsField", "30");
        check("autoGpio");
        onEdt(() -> {
            try {
                ((javax.swing.JSlider) field("slider1")).setValue(10);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        check("smsSendBox");
        text("delPhoneField", "+79110000001");
        check("delTimeCheck");
        text("delSinceHField", "08");
        text("delSinceMField", "30");
        text("delTillHField", "17");
        text("delTillMField", "00");
        check("mailSendBox");
        text("mailField", "a@b.ru");
        check("delTimeCheck2");
        text("delMailSinceHField", "09");
        text("delMailSinceMField", "00");
        text("delMailTillHField", "18");
        text("delMailTillMField", "00");
        key(KeyEvent.VK_ENTER);
        await(() -> serverFile("warning.ini").equals(SAVED));
        await(() -> DeliveryPanel.delSetSavedLabel.isVisible());
        try (ServerFixture.Client c = server.client()) {
            c.login("operator", "5492");
            String settings = c.askText(ServiceMessage.getServerSettings());
            assertTrue(settings, settings.contains("terminal###true") && settings.contains("gpioRules###0=1,1=0,2=3"));
        }
    }

    @Test
    public void b_warningReportsShowTheChangesTheRulesMakeWarnings() throws Exception {
        a.gpioChange(1, 1);
        Thread.sleep(300);
        a.gpioChange(1, 0);
        await(() -> ServerFixture.one("SELECT COUNT(*) FROM commands WHERE imei=? AND command_id=8", A).equals("2"));
        Date from = new Date(System.currentTimeMillis() - DAY);
        report(11, from, new Date(), null);
        CommandsReportDialog all = await(() -> showing(CommandsReportDialog.class));
        List<List<String>> rows = rows(all.commandsTable.getModel());
        assertEquals(1, rows.size());
        assertEquals(List.of(A, MainWindow.language[349] + "1", "Насос"),
                List.of(rows.get(0).get(0), rows.get(0).get(3), rows.get(0).get(4)));
        onEdt(all::dispose);
        report(12, from, new Date(), A);
        CommandsReportDialog one = await(() -> showing(CommandsReportDialog.class));
        assertEquals(List.of(List.of(rows.get(0).get(2), MainWindow.language[349] + "1", "Насос")),
                rows(one.commandsTable.getModel()));
        onEdt(one::dispose);
    }

    @Test
    public void c_escapeReloadsTheSavedSettings() throws Exception {
        text("gpioDescription1", "другое");
        text("delSinceHField", "11");
        key(KeyEvent.VK_ESCAPE);
        JTextField name = field("gpioDescription1");
        await(() -> name.getText().equals("Насос"));
        assertEquals("08", ((JTextField) field("delSinceHField")).getText());
        assertEquals("18", ((JTextField) field("delMailTillHField")).getText());
        assertTrue(((AbstractButton) field("smsSendBox")).isSelected());
        assertTrue(((AbstractButton) field("warnState2Button3")).isSelected());
        assertEquals("10", ((JTextField) field("autoTime")).getText());
    }

    @Test
    public void d_badTimesPhonesAndMailsAreMarkedAndNothingIsSent() throws Exception {
        text("delSinceHField", "25");
        text("delPhoneField", "+7911");
        text("mailField", "a@b");
        key(KeyEvent.VK_ENTER);
        for (String name : List.of("delSinceHField", "delSinceMField", "delPhoneField", "mailField")) {
            assertTrue(name, marked(name));
        }
        assertFalse(marked("delTillHField"));
        text("secondsField", "0");
        key(KeyEvent.VK_ENTER);
        assertEquals(MainWindow.language[53], takeMessage());
        Thread.sleep(500);
        assertEquals(SAVED, serverFile("warning.ini"));
        key(KeyEvent.VK_ESCAPE);
        JTextField phone = field("delPhoneField");
        await(() -> phone.getText().equals("+79110000001"));
    }

    @Test
    public void e_deliverySettingsAreSavedLoadedAndShownAsSaved() throws Exception {
        onEdt(() -> MainWindow.jTabbedPane1.setSelectedComponent(MainWindow.mw.servSetTab));
        check("smsDelCheck");
        text("smsNumbersField", "+79110000001, +79110000002");
        text("smsWindowField", "08:00-20:00");
        check("mailDelCheck");
        text("mailsField", "ops@example.ru");
        text("waitField", "15");
        onEdt(() -> button(MainWindow.mw.servSetTab, MainWindow.language[202]).doClick());
        await(() -> MainWindow.delSetSavedLabel.isVisible());
        assertEquals(List.of("+", "+79110000001,+79110000002", "08:00-20:00", "+", "ops@example.ru", "", "-", "15", ""),
                serverFile("delivery.ini"));
        text("smsNumbersField", "");
        text("waitField", "");
        HostConnection.getDeliverySet(true);
        JTextField wait = field("waitField");
        await(() -> wait.getText().equals("15"));
        assertEquals("+79110000001,+79110000002", ((JTextField) field("smsNumbersField")).getText());
        assertTrue(((AbstractButton) field("mailDelCheck")).isSelected());
        assertFalse(((AbstractButton) field("onlineCheck")).isSelected());
    }

    @Test
    public void f_aUserWithoutTheRightSeesTheSettingsButCannotChangeThem() throws Exception {
        onEdt(() -> button(MainWindow.mw, MainWindow.language[42]).doClick());
        await(() -> MainWindow.isLoginShowing() && HostConnection.sender == null);
        login("viewer", "5492", 1);
        onEdt(() -> MainWindow.jTabbedPane1.setSelectedComponent(MainWindow.mw.servDelTab));
        JTextField name = field("gpioDescription1");
        await(() -> name.getText().equals("Насос") && !name.isEnabled());
        assertFalse(DeliveryPanel.saveDelSetBut.isEnabled());
        onEdt(() -> name.setText("чужое"));
        key(KeyEvent.VK_ENTER);
        Thread.sleep(500);
        assertEquals(SAVED, serverFile("warning.ini"));
        assertFalse(((JLabel) DeliveryPanel.delSetSavedLabel).isVisible());
    }
}
