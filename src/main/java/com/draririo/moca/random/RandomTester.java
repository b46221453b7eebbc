package com.draririo.moca.random;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Description : Fenêtre de test des générateurs aléatoires : les paramètres du générateur et un
 *   onglet par test, tous construits sur ces mêmes paramètres.
 */
public class RandomTester
{
    public static void main(String[] args)
    {
        JFrame frame = new JFrame("Random generator tester");
        GeneratorPanel generator = new GeneratorPanel();
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Plot", new PlotCtrlPanel(generator));
        tabs.addTab("Slider", new PlotSliderPanel(generator));
        tabs.addTab("Period", new PeriodPanel(generator));
        tabs.addTab("Exhaustif", new ExhaustifPanel(generator));
        frame.getContentPane().add(generator, BorderLayout.NORTH);
        frame.getContentPane().add(tabs, BorderLayout.CENTER);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
