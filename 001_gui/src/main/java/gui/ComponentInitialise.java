/*
 * Default methods that give Swing components the application's shared look: fonts, colours, sizes,
 * round borders and custom UI delegates. Each picks Arial on Windows and Monospaced elsewhere,
 * usually one or two points smaller off Windows, based on the win flag. Implementing windows call
 * them while building their components. The check-box and radio methods read icons from static
 * MainWindow fields, so those fields must be loaded before these methods are called.
 */
package gui;

import clientapp.MainWindow;

import static clientapp.Writables.win;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ui.ColorArrowUI;
import ui.MySliderUI;
import ui.RoundAreaUI;
import gui.RoundBorder;
import gui.RoundFieldUI;
import ui.RoundPassFieldUI;

public interface ComponentInitialise {

    default void initButton(JButton comp) {
        comp.setBackground(new Color(88, 99, 105));
        comp.setFont(new Font(win ? "Arial" : "Monospaced", Font.BOLD, win ? 12 : 11));
        comp.setForeground(new Color(70, 68, 68));
        comp.setOpaque(false);
        comp.setPreferredSize(new Dimension(120, 23));
        // Compound border: the rounded outline sits outside, and 1 px vertical and 5 px horizontal
        // padding inside keeps the text off the outline.
        comp.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
    }

    default void initCheck(JCheckBox comp, String name) {
        comp.setBackground(new Color(242, 245, 236));
        comp.setFont(new Font(win ? "Arial" : "Monospaced", Font.BOLD, win ? 13 : 11));
        comp.setForeground(new Color(88, 99, 105));
        comp.setText(name);
        comp.setVerticalAlignment(SwingConstants.TOP);
        comp.setIcon(MainWindow.unchecked);
        comp.setSelectedIcon(MainWindow.checked);
        // The disabled icon is loaded from the relative pic folder on each call, unlike the shared
        // checked and unchecked icons.
        comp.setDisabledIcon(new ImageIcon("pic" + File.separatorChar + "uncheckDis.png"));
    }

    default void initStringCombo(JComboBox<String> comp, String[] list) {
        comp.setFont(new Font(win ? "Arial" : "Monospaced", Font.BOLD, win ? 12 : 11));
        comp.setForeground(new Color(88, 99, 105));
        // The combo's model is replaced with a new one built from the given array, so earlier
        // items and the earlier selection are dropped.
        comp.setModel(new DefaultComboBoxModel<>(list));
        comp.setUI(ColorArrowUI.createUI());
        comp.setBorder(new RoundBorder());
    }

    default void initTextField(JTextField comp, String name) {
        comp.setFont(new Font(win ? "Arial" : "Monospaced", Font.PLAIN, win ? 12 : 11));
        comp.setForeground(new Color(88, 99, 105));
        comp.setText(name);
        // JPasswordField extends JTextField, so the instanceof test is what gives password fields
        // their own UI delegate.
        comp.setUI(comp instanceof JPasswordField ? new RoundPassFieldUI() : new RoundFieldUI());
        comp.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
    }

    default void initLabel(JLabel comp, String name) {
        comp.setFont(new Font(win ? "Arial" : "Monospaced", Font.BOLD, win ? 13 : 11));
        // The font is set first. The shared helper then adds colour, text and a fixed 125x14
        // preferred size.
        initNonFontLabel(comp, name);
    }

    default void initHint(JLabel comp, String name) {
        comp.setFont(new Font(win ? "Arial" : "Monospaced", Font.ITALIC, win ? 11 : 10));
        initNonFontLabel(comp, name);
        // Hints keep the shared settings but are top-aligned, so multi-line text starts at the top
        // of the label.
        comp.setVerticalAlignment(SwingConstants.TOP);
    }

    /**
     * Being private and static, this helper can be used only by the default methods above;
     * implementers cannot call or override it.
     */
    private static void initNonFontLabel(JLabel comp, String name) {
        comp.setForeground(new Color(88, 99, 105));
        comp.setText(name);
        comp.setPreferredSize(new Dimension(125, 14));
    }

    default void initRadio(JRadioButton comp, String text) {
        comp.setBackground(new Color(242, 245, 236));
        comp.setFont(new Font(win ? "Arial" : "Monospaced", Font.BOLD, win ? 13 : 11));
        comp.setForeground(new Color(88, 99, 105));
        comp.setText(text);
        comp.setOpaque(false);
        comp.setIcon(MainWindow.radio);
        comp.setSelectedIcon(MainWindow.radioChecked);
    }

    default void initSeparator(JSeparator comp) {
        comp.setBackground(new Color(251, 251, 251));
        comp.setOpaque(true);
        // 3 px high and 500 px wide, so the separator appears as a thin bar across the dialog.
        comp.setPreferredSize(new Dimension(500, 3));
    }

    default void initArea(JTextArea comp) {
        comp.setFont(new Font(win ? "Arial" : "Monospaced", Font.PLAIN, win ? 12 : 11));
        comp.setForeground(new Color(88, 99, 105));
        // 5 rows by 20 columns sets the preferred size. Wrapping by word keeps long text inside
        // that width.
        comp.setRows(5);
        comp.setColumns(20);
        comp.setWrapStyleWord(true);
        comp.setLineWrap(true);
        comp.setUI(new RoundAreaUI());
        comp.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(5, 5, 1, 5)));
    }

    default void initSlider(JSlider slider) {
        // The slider UI is given the slider it paints.
        slider.setUI(new MySliderUI(slider));
        slider.setBackground(new Color(241, 241, 241));
        slider.setForeground(new Color(102, 102, 102));
    }

}
