/*
 * Lets the user set a maximum period and run a PeriodFinder on a worker thread for the generator
 * type and seed chosen in the shared GeneratorPanel. launch checks the inputs, builds the
 * generator and the finder, and starts the thread. It then opens a modal dialog holding the
 * progress control. The panel is the finder's Follower: the worker polls stop to update progress
 * and decide whether to end, and finish reports the result and closes the dialog through the event
 * queue.
 */
package com.draririo.moca.random;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Description : Panneau de recherche de période. Affiche le panneau de contrôle, lance le thread.
 */
public class PeriodPanel extends JPanel implements PeriodFinder.Follower
{
    /** Panneau des paramètres */ 
    GeneratorPanel _generator;
    /** Période maximal à atteindre */
    JValidField _ctrlMaxPeriod;
    /** Lance la récherche */
    JButton _ctrlRun;


    
    /** 
     * Constructeur
     */
    public PeriodPanel(GeneratorPanel generator)
    {
        super(new GridBagLayout());
        _generator = generator;
        // Composant de l'interface
        _ctrlMaxPeriod = new JValidLongField(15);
        _ctrlMaxPeriod.setText("100 000 000");
        int idx = 0;
        add(new JLabel("Période max"),       new GridBagConstraints(idx++,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
        add(_ctrlMaxPeriod,                  new GridBagConstraints(idx++,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
        // Only this spacer has weightx 1, so it takes the spare width and pushes Run to the right
        // edge.
        add(new JLabel(" "),                 new GridBagConstraints(idx++,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
        add(_ctrlRun       = new JButton("Run"),  new GridBagConstraints(idx++,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
        // Ajoute les évenements
        _ctrlRun.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { launch(); } });
    }      
    /**
     * Contrôle de l'exécution de la recherche
     */
    RunnableCtrlPanel _ctrlRunnable = new RunnableCtrlPanel();
    JDialog _dlgRunnable;
    /**
     * Written in launch before the thread starts, so the worker sees it when stop and finish read
     * it.
     */
    long _followPeriod;
    long _initTime;
    /**
     * Lance la recherche
     */
    public void launch()
    {
        // Controle les données d'entrée
        if(!_generator.validateInputs())
            return;
        if(!_ctrlMaxPeriod.check())
            return;
        _followPeriod = _ctrlMaxPeriod.getLongValue();
        // Initialise la récherche
        int step = (int)(_followPeriod / 1000);
        // The step is a thousandth of the maximum, at least 1. For a maximum of 100 000 000 it is
        // 100 000, so stop is called every 100 000 seeds and period / 1000 reaches 100 000 at the
        // maximum.
        if(step == 0)
            step = 1;
        _ctrlRunnable.defineProgress(0, step);
        Generator random = GeneratorFactory.create(_generator.getGeneratorType());
        random.initialise();
        PeriodFinder finder = new PeriodFinder(random, this);
        // The finder counts steps until nextSeed gives back this seed.
        finder.setInitSeed(_generator.getSeed());
        finder.setTraceEach(step);
        // Lance la recherche le panneau de controle
        _dlgRunnable = new JDialog(SwingUtilities.getWindowAncestor(this), "Find period", Dialog.ModalityType.APPLICATION_MODAL);
        // The close button does nothing, so the dialog closes only through finish.
        _dlgRunnable.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        _dlgRunnable.getContentPane().add(_ctrlRunnable);
        _dlgRunnable.pack();
        _dlgRunnable.setLocationRelativeTo(this);
        _initTime = System.currentTimeMillis();
        // The thread is started first because setVisible(true) on a modal dialog blocks this
        // thread until the dialog is hidden.
        new Thread(finder).start();
        _dlgRunnable.setVisible(true);
    }
    /**
     * Recurrant en cours
     */
    @Override
    public boolean stop(long period)
    {
        int step = (int)(period / 1000);
        _ctrlRunnable.progress(step);
        // stop only runs on multiples of step, so a maximum of 100 000 500 with step 100 000 ends
        // the search at 100 100 000.
        return _ctrlRunnable.isCallStop()
            || period >= _followPeriod;
    }
    /**
     * Recurrance finie
     */
    @Override
    public void finish(final long period)
    {
        // This runs on the worker thread from the finder's finally block, after a found cycle, a
        // true stop or an exception.
        System.out.println("Fin de la recherche d'une période pour le générateur " + _generator.getGeneratorType() + " avec la graine " + _generator.getSeed());
        System.out.println("     Temps de recherche : " + (System.currentTimeMillis() - _initTime));
        // A period below the maximum is reported as found, unless the user stopped the search;
        // otherwise stop() ended the search at the limit or on the user's request.
        if(_followPeriod > period && !_ctrlRunnable.isCallStop())
        {
            System.err.println("     Une période a été trouvée : " + period);
            // Swing components must be used on the event dispatch thread, not on this worker
            // thread.
            EventQueue.invokeLater(new Runnable() 
                {
                    @Override 
                    public void run() 
                    { 
                        JOptionPane.showMessageDialog(PeriodPanel.this, "La graine a été retrouvée à la période : " + period); 
                    } 
                });
        }
        else
            System.out.println("     La période est supérieur à " + period);
        EventQueue.invokeLater(new Runnable() 
            { 
                @Override 
                public void run() 
                { 
                    // Stoppe le controle
                    _dlgRunnable.setVisible(false);
                    // Hiding the dialog lets setVisible(true) in launch return. The next launch
                    // builds a new dialog around the same control panel.
                    _dlgRunnable.dispose();
                } 
            });
    }
}
