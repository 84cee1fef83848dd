/*
 * showDialog clears the cancel flag, shows the dialog and returns the string last passed to
 * setResult; it waits for the user only when the dialog is modal.
 */
package ui;

import javax.swing.JDialog;

public class InputDialog extends JDialog {
	/**
	 * 保存模态对话框返回的字符串
	 */
	private String result = "";
	/**
	 * 表示是否取消操作
	 */
	private boolean cancel = false;

	public String showDialog() {
		cancel = false;
		setVisible(true);
		return result;
	}

	public void setResult(String res) {
		result = res;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean getCancel() {
		return cancel;
	}
}
