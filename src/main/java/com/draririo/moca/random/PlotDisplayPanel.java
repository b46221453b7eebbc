/*
 * Draws random points in a square. fill takes x,y pairs from a Generator into two arrays, and
 * paintComponent scales them onto the largest square that fits the panel. The constructor fills
 * the panel once, so painting always has data. Callers refill it and then call repaint.
 */
package com.draririo.moca.random;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Description : Panneau d'affichage de points 2D
 */
public class PlotDisplayPanel extends JPanel
{
    /** Valeurs du graphique */
    double[] _x;
    double[] _y;
    

    /** 
     * Constructeur
     */
    public PlotDisplayPanel()
    {
        Generator generator = GeneratorFactory.create(Generator.Type.Java);
        generator.initialise();
        // A fixed seed makes the default plot the same at each start.
        generator.nextSeed(1234568,0); 
        fill(10000, generator);
    }  
    /** 
     * Définie les valeurs à afficher
     * @param size : taille de la série
     * @param generator : générateur des valeurs à afficher
     */
    public void fill(int size, Generator generator)
    {
        _x = new double[size];
        _y = new double[size];
        for(int i = 0; i < size; i++)
        {
            // x and y are two successive draws, so the plot shows how consecutive values relate.
            _x[i] = generator.nextProba();
            _y[i] = generator.nextProba();
        }
    }
    /**  
     * Définition de l'affichage de l'objet 
     */
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        // Affichage
        g2.setColor(Color.white);
        g2.fillRect(0,0,getWidth(),getHeight());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        paint(g2, getWidth(), getHeight());
    }
    /**
     * Donne la taille souhaité
     */
    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(600,600);
    }
    /** 
     * Affiche la série
     */
    private void paint(Graphics2D g2, double width, double height) 
    {
        double marge = 30;
        double min = Math.min(width, height);
        // Centres the largest square, then insets it by the margin. An 800 x 600 panel gives min
        // 600, a shift of 100 across and a drawn side of 540.
        g2.translate((width - min) / 2, (height - min) / 2);
        g2.translate(marge, marge);
        min -= 2 * marge;
        // Encadrement
        g2.setColor(Color.black);
        g2.draw(new Rectangle2D.Double(0,0,min,min));
        // Série crée
        if(_x.length < 1000)
        {
            // Under 1000 points, each point is a circle whose diameter shrinks as the count grows:
            // 10 points give 10.9 and 999 give 1.01.
            double size = (1100 - _x.length) / 100.0;
            for(int i = 0; i < _x.length; i++)
                g2.draw(new Ellipse2D.Double(_x[i] * min - size / 2, _y[i] *  min - size / 2, size, size));
        }
        else
        {
            // From 1000 points on, a zero-length line marks each point as a single dot.
            for(int i = 0; i < _x.length; i++)
                g2.draw(new Line2D.Double(_x[i] * min, _y[i] *  min, _x[i] * min, _y[i] *  min));
        }
    }
    /** 
     * Test du composant
     */
    public static void main(String[] args)
    {
        JFrame frame = new JFrame("Paint random point");
    
        PlotDisplayPanel panel = new PlotDisplayPanel();
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
