/*
 * Shows the plot of a PlotDisplayPanel next to a vertical slider that picks how many points to
 * draw from a fixed list. Each slider change builds a generator from the shared GeneratorPanel and
 * refills the plot, so the points come from the chosen type and seed.
 */
package com.draririo.moca.random;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Description: Panneau d'affichage de nombres aléatoire en deux dimensions. Permet de visualiser
 *   leur dispersion sur [0..1]  
 */
public class PlotSliderPanel extends JPanel
{
    /** Panneau des paramètres */ 
    GeneratorPanel _generator;
    /** Slider définissant le nombre de points */
    JSlider _ctrlSlider;
    /** Affichage des points */
    PlotDisplayPanel _ctrlDisplay;
    /** Valeurs possibles */
    int[] _values = {10, 25, 50, 75, 100, 250, 500, 750, 1000, 2500, 5000, 7500, 10000, 25000, 50000, 75000, 100000, 250000, 500000, 750000, 1000000};
      

    /** 
     * Constructeur
     */
    public PlotSliderPanel(GeneratorPanel generator)
    {
        super(new GridBagLayout());
        _generator = generator;
        // Composant de l'interface
        _ctrlDisplay = new PlotDisplayPanel();
        // The slider runs over indexes into _values, not over counts: 0 to 20, starting at 3,
        // which picks 75 points.
        _ctrlSlider = new JSlider(JSlider.VERTICAL, 0, _values.length-1, 3);
        _ctrlSlider.setSnapToTicks(true);
        _ctrlSlider.setPaintTicks(true);
        _ctrlSlider.setMajorTickSpacing(2);
        _ctrlSlider.setMinorTickSpacing(1);
        // Labels each index with its count, so the ticks read 10 to 1000000 rather than 0 to 20.
        @SuppressWarnings("unchecked") Hashtable labelTable = new Hashtable();
        for(int i = 0; i < _values.length; i++)
            labelTable.put(i, new JLabel(Integer.toString(_values[i]))); 
        _ctrlSlider.setLabelTable(labelTable);
        _ctrlSlider.setPaintLabels(true);
        // Ajout des composants
        _ctrlSlider.addChangeListener(new ChangeListener() 
            {
                public void stateChanged(ChangeEvent e) 
                {
                    int index = _ctrlSlider.getValue();
                    // Controle les données d'entrée
                    if(!_generator.validateInputs())
                        return;
                    // Initialise le générateur
                    Generator random = GeneratorFactory.create(_generator.getGeneratorType());
                    random.initialise();
                    // Each change starts the generator again from the panel's seed rather than
                    // continuing the previous sequence.
                    random.nextSeed(_generator.getSeed(),0);
                    // Rafraichit l'affichage
                    _ctrlDisplay.fill(_values[index], random);
                    _ctrlDisplay.repaint();  
                }
            });
        int idx = 0;
        add(_ctrlSlider,                    new GridBagConstraints(1,idx++,1,1,0,1,GridBagConstraints.NORTH,GridBagConstraints.VERTICAL,new Insets(5,5,5,5),0,0));
        // The plot spans every row in column 0 with both weights 1, so it takes the space the
        // slider leaves.
        add(_ctrlDisplay,                   new GridBagConstraints(0,0,1,idx,1,1,GridBagConstraints.EAST,GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0));
    }
}
