package utils;

import gui.ConfigurationFrame;
import gui.DBHelper;
import gui.ErrorDialog;
import gui.InputDialog;

import java.sql.SQLException;

/**
 * Asks for the server administrator's password before the users and database windows open.
 */
public class Auth {
    private static final String ADMIN = "admin";

    /**
     * Shows the modal password dialog; false when it is cancelled ("-1") or the password is not
     * admin's, which errDialog then says.
     */
    public static boolean processAuthorization(InputDialog passDialog, ErrorDialog errDialog) {
        passDialog.superPassField.setText("");
        Visualiser.visibleAtScreenCenter(passDialog);
        String password = new String(passDialog.superPassField.getPassword());
        if (password.equals("-1")) {
            return false;
        }
        try {
            if (DBHelper.checkUser(ADMIN, password)) {
                return true;
            }
        } catch (SQLException e) {
            Logger.log(e);
        }
        errDialog.show(ConfigurationFrame.language[59], ConfigurationFrame.language[22]);
        return false;
    }
}
