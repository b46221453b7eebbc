/*
 * Provides a Swing row where the user picks a generator type and an initial seed. ExhaustifPanel
 * calls validateInputs before it reads getGeneratorType and getSeed.
 */
package com.draririo.moca.random;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class GeneratorPanel extends JPanel {

	JComboBox<Generator.Type> _ctrlGenerator;
	JValidField _ctrlSeed;

	public GeneratorPanel() {
		super(new GridBagLayout());

		_ctrlGenerator = new JComboBox<Generator.Type>();
		_ctrlGenerator.addItem(Generator.Type.Java);
		_ctrlGenerator.addItem(Generator.Type.MocaHistoric);
		_ctrlGenerator.addItem(Generator.Type.MocaInt31);
		_ctrlGenerator.addItem(Generator.Type.MocaInt48);

		_ctrlSeed = new JValidField(15);
		_ctrlSeed.setText("1234568");

		add(new JLabel("Type"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(_ctrlGenerator, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		add(new JLabel("Initial Seed"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
				GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		add(_ctrlSeed, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 5), 0, 0));
	}

	/**
	 * A missing selection is reported in a message box and focus is moved to the combo box. The
	 * seed text is then validated by its field's own check.
	 */
	public boolean validateInputs() {

		if ( _ctrlGenerator.getSelectedItem() == null ) {
			JOptionPane.showMessageDialog(_ctrlGenerator, "Selectionner un générateur");
			_ctrlGenerator.requestFocus();
			return false;
		}
		if ( ! _ctrlSeed.check() ) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Only the four Generator.Type values are added in the constructor, so the result is one of
	 * them or null.
	 */
	public Generator.Type getGeneratorType() {
		return (Generator.Type) _ctrlGenerator.getSelectedItem();
	}

	
	public long getSeed( ) {
		return _ctrlSeed.getLongValue();
	}
	


}
