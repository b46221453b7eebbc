package com.draririo.moca.random;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Description : Panneau de contrôle pour les tirages aléatoires. Lance les mesures, 
 *   crée les générateurs et affiche les mesures en deux dimensions
 */
public class PlotCtrlPanel extends JPanel
{
    /** Panneau des paramètres */ 
    GeneratorPanel _generator;
    /** Affichage des points */
    PlotDisplayPanel _ctrlDisplay;
    /** Nombre de points à tirer */
    JValidField _ctrlNbrPoint;
    /** Lance le tirage */
    JButton _ctrlRun;


    /** 
     * Constructeur
     */
    public PlotCtrlPanel(GeneratorPanel generator)
    {
        super(new GridBagLayout());
        _generator = generator;
        // Composant de l'interface
        _ctrlDisplay = new PlotDisplayPanel();
        _ctrlNbrPoint = new JValidLongField(15);
        _ctrlNbrPoint.setText("10 000");
        int idx = 0;
        add(new JLabel("Nbr Point"),        new GridBagConstraints(1,idx++,1,1,0,0,GridBagConstraints.NORTH,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
        add(_ctrlNbrPoint,                  new GridBagConstraints(1,idx++,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
        // This empty label carries weightx 1, so the control column keeps some horizontal weight.
        add(new JLabel(" "),                new GridBagConstraints(1,idx++,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
        add(_ctrlRun       = new JButton("Run"), new GridBagConstraints(1,idx++,1,1,0,0,GridBagConstraints.SOUTH,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
        // Affichage
        add(_ctrlDisplay,                   new GridBagConstraints(0,0,1,idx,1,1,GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));
        // Ajoute les évenements
        _ctrlRun.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { launch(); } });
    }
    /**
     * Lance le tirage
     */
    public void launch()
    {
        // Controle les données d'entrée
        if(!_generator.validateInputs())
            return;
        if(!_ctrlNbrPoint.check())
            return;
        // Initialise le générateur
        Generator random = GeneratorFactory.create(_generator.getGeneratorType());
        random.initialise();
        // Called with the panel's seed and a count of 0 before any draw; the return value is
        // ignored, so only its effect on the generator matters.
        random.nextSeed(_generator.getSeed(),0);
        // Rafraichit l'affichage
        _ctrlDisplay.fill((int)_ctrlNbrPoint.getLongValue(), random);
        _ctrlDisplay.repaint();
    }
}
