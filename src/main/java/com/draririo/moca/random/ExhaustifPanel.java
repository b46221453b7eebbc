/*
 * Provides the Swing panel that runs an exhaustive seed test and follows its progress. Run calls
 * launch, which checks the generator panel and the three count fields. It then builds and
 * initialises a generator, configures an ExhaustifTester with this panel as its trace listener,
 * and starts the tester on its own thread. Finally it blocks the screen behind a modal dialog. The
 * tester thread calls back into this panel to report loop timing and progress, to poll for a stop
 * request, to record a seed reuse, and at the end to show any message and close the dialog.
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
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public class ExhaustifPanel extends JPanel implements ExhaustifTester.TraceListener {

	/**
	 * Source of the generator type and initial seed; launch reads it only after validateInputs
	 * succeeds.
	 */
	GeneratorPanel _generator;

	JValidField _ctrlBatchSize, _ctrlBatchNumber, _ctrlLoopNumber;
	JLabel _ctrlStepNumber;
	JButton _ctrlRun;

	public ExhaustifPanel(GeneratorPanel generator) {
		super(new GridBagLayout());

		_generator = generator;

		_ctrlLoopNumber = new JValidField(3);
		_ctrlLoopNumber.setText("50");

		_ctrlBatchNumber = new JValidField(3);
		_ctrlBatchNumber.setText("20");

		_ctrlBatchSize = new JValidLongField(10);
		_ctrlBatchSize.setText("100 000 000");

		_ctrlStepNumber = new JLabel("100 000 000 000");

		int idx = 0;
		add(new JLabel("Nbr Boucle"), new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(_ctrlLoopNumber, new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		add(new JLabel("Nbr Lot"), new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(_ctrlBatchNumber, new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		add(new JLabel("Taille Lot"), new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(_ctrlBatchSize, new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		add(new JLabel(" "), new GridBagConstraints(idx++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		add(_ctrlRun = new JButton("Run"), new GridBagConstraints(idx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		_ctrlRun.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				launch();
			}
		});

	}

	/**
	 * Progress and trace view shown inside the modal dialog, reused across runs; its stop request
	 * is polled from the tester thread.
	 */
	RunnableCtrlPanel _ctrlRunnable = new RunnableCtrlPanel();
	JDialog _dlgRunnable;
	
	/**
	 * period between two follow
	 */
	long _followPeriod;

	// Heure de début du test et de la boucle en cours.
	long _initTime, _loopTime;
	/**
	 * Message shown when the run ends: the last reuse report, or an exception message, which
	 * overrides it.
	 */
	String _msgFinish;

	public void launch() {

		if (!_generator.validateInputs()) {
			return;
		}

		if (!_ctrlLoopNumber.check()) {
			return;
		}

		if (!_ctrlBatchNumber.check()) {
			return;
		}

		if (!_ctrlBatchSize.check()) {
			return;
		}

		int nbrLoop = (int) _ctrlLoopNumber.getLongValue();
		int nbrBatch = (int) _ctrlBatchNumber.getLongValue();
		int sizBatch = (int) _ctrlBatchSize.getLongValue();
		
		// On créé le tester coordinnant la vérification des seed
		_msgFinish = null;
		// The progress range is 100 steps per loop, matching stop, which reports idxBoucle * 100 +
		// percent; with the default 50 loops the range is 0 to 5000, and loop 3 at 40 percent
		// shows 340.
		_ctrlRunnable.defineProgress(0, nbrLoop * 100);
		Generator random = GeneratorFactory.create(_generator.getGeneratorType());
		// The Generator contract requires initialise before the first seed is drawn.
		random.initialise();
		
		ExhaustifTester tester = new ExhaustifTester(random);
		tester.setInitSeed(_generator.getSeed());
		tester.setBoucle(nbrLoop).setLotNbr(nbrBatch).setLotSize(sizBatch);
		tester.addTraceListener(this);

		// On créé la dialog de suivi de l'action.
		_dlgRunnable = new JDialog(SwingUtilities.getWindowAncestor(this), "Verify seeds", Dialog.ModalityType.APPLICATION_MODAL);
		// Closing by the window button is ignored, so only finish can hide the dialog.
		_dlgRunnable.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		_dlgRunnable.getContentPane().add(_ctrlRunnable);
		_dlgRunnable.pack();
		_dlgRunnable.setLocationRelativeTo(this);
		
		// On lance le tout
		_initTime = System.currentTimeMillis();

		// dans un nouveau thread
		new Thread(tester).start();
		
		// et on bloque l'écran en attendant la fin.
		_dlgRunnable.setVisible(true);
	}

	@Override
	public void beginBoucle(int idx) {
		// Runs on the tester thread; endBoucle subtracts this time to trace the loop's duration in
		// milliseconds.
		_loopTime = System.currentTimeMillis();
	}

	@Override
	public void endBoucle(int idx) {
		_ctrlRunnable.addTrace("End of batch " + idx + " : " + (System.currentTimeMillis() - _loopTime) + "\n");
	}

	@Override
	public boolean stop(int idxBoucle, int percent) {

		// Called from the tester thread; returning true makes the tester stop, and its run then
		// reports finish.
		_ctrlRunnable.progress(idxBoucle * 100 + percent);
		System.out.println(idxBoucle + " ; " + percent);

		return _ctrlRunnable.isCallStop();
	}

	@Override
	public void displayReuse(long seed, long idx) {
		// Kept so that finish can show it once the test ends.
		_msgFinish = "Conflict for seed=" + seed + " at idx=" + idx;
	}

	@Override
	public void finish(boolean result, Exception exc) {

		if (exc != null) {
			_msgFinish = exc.getMessage();
		}

		if (_msgFinish != null && !_msgFinish.isEmpty()) {
			// finish runs on the tester thread, so the message box is queued on the Swing event
			// thread.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {

					JOptionPane.showMessageDialog(ExhaustifPanel.this, _msgFinish);

				}
			});
		}

		// On ferme la dialog
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {

				// Hiding the dialog lets the blocked setVisible call in launch return.
				_dlgRunnable.setVisible(false);
				_dlgRunnable.dispose();

			}
		});

	}

}
