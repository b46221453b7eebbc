package com.draririo.moca.random;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Description : Contenu du dialogue de suivi d'un traitement : barre d'avancement, trace et bouton
 *   Stop. progress et addTrace sont appelés depuis le thread du traitement.
 */
@SuppressWarnings("serial")
public class RunnableCtrlPanel extends JPanel
{
    JProgressBar _ctrlProgress = new JProgressBar();
    JTextArea _ctrlTrace = new JTextArea(10, 40);
    JButton _ctrlStop = new JButton("Stop");
    volatile boolean _callStop;

    public RunnableCtrlPanel()
    {
        super(new BorderLayout(5, 5));
        _ctrlTrace.setEditable(false);
        add(_ctrlProgress, BorderLayout.NORTH);
        add(new JScrollPane(_ctrlTrace), BorderLayout.CENTER);
        add(_ctrlStop, BorderLayout.SOUTH);
        _ctrlStop.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { _callStop = true; } });
    }
    /**
     * Définie l'intervalle d'avancement et démarre un nouveau suivi
     */
    public void defineProgress(int min, int max)
    {
        _ctrlProgress.setMinimum(min);
        _ctrlProgress.setMaximum(max);
        _ctrlProgress.setValue(min);
        _ctrlTrace.setText("");
        _callStop = false;
    }
    public void progress(final int value)
    {
        EventQueue.invokeLater(new Runnable() { public void run() { _ctrlProgress.setValue(value); } });
    }
    public void addTrace(final String text)
    {
        EventQueue.invokeLater(new Runnable() { public void run() { _ctrlTrace.append(text); } });
    }
    /**
     * Indique si l'arrêt a été demandé depuis le dernier defineProgress
     */
    public boolean isCallStop()
    {
        return _callStop;
    }
}
