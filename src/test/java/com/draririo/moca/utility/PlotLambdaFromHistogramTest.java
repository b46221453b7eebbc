/*
 * Fills the panel's fields, clicks its Compute button and checks the table of death rates it
 * builds from a histogram file.
 */
package com.draririo.moca.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlotLambdaFromHistogramTest {

	/**
	 * Searches nested containers depth first for a button with this text and returns null if there
	 * is none.
	 */
	static JButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton && ((JButton) component).getText().equals(text))
				return (JButton) component;
			if (component instanceof Container) {
				JButton found = button((Container) component, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void computeGivesTheRateOfEachBin(@TempDir Path dir) throws Exception {
		// The HISTO header and the blank line are not counted, which leaves five values; with dt
		// 0.5, the row at time 1.0 counts 1.2, has 9 survivors after 0.5 fell, and gives 1 / 9 /
		// 0.5 = 0.2222...
		Path histogram = Files.writeString(dir.resolve("h.hst"), "HISTO\n0.5\n1.2\n1.7\n\n2.1\n3.9\n");
		PlotLambdaFromHistogram.PlotExprPanel panel = new PlotLambdaFromHistogram.PlotExprPanel(null);
		panel._fileCtrl.setText(histogram.toString());
		panel._populationCtrl.setText("10");
		panel._intervalCtrl.setText("0.5");
		button(panel, "Compute").doClick();
		// dead;survivors;time;rate, rate = dead / survivors / dt
		assertEquals("0;10;0.0;0.0\n1;10;0.5;0.2\n1;9;1.0;0.2222222222222222\n1;8;1.5;0.25\n"
				+ "1;7;2.0;0.2857142857142857\n0;6;2.5;0.0\n0;6;3.0;0.0\n1;6;3.5;0.3333333333333333\n",
				panel._resultCtrl.getText());
	}
}
