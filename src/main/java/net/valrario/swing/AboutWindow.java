/*
 * Keeps one shared About title and text in static fields, which the setters overwrite and
 * showAboutWindow reads when it opens the dialog.
 */
package net.valrario.swing;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class AboutWindow {

	public static String aboutTitle="About...";
	public static String aboutInfo="No info";

	private AboutWindow() {
	}

	public static void setAboutTitle(String s) {
		aboutTitle=s;
	}

	public static void setAboutInfo(String s) {
		aboutInfo=s;
	}

	public static void showAboutWindow(Frame parent) {
		// A null icon makes JOptionPane show its default information icon.
		JOptionPane.showMessageDialog(parent,aboutInfo,
			aboutTitle,JOptionPane.INFORMATION_MESSAGE,null);
	}
}
