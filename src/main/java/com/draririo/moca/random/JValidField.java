package com.draririo.moca.random;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Description : Champ vérifiant que les valeurs entrées sont correctes.
 */
public class JValidField extends JTextField
{
    /**
     * Constructeur
     * @param col : nombre de colonnes
     */
    public JValidField(int col)
    {
        super(col);
    }
    /**
     * Valide la valeur saisi
     * @param txt : valeur saisie
     * @return : la valeur est valide ou non ?
     */
    public boolean checkValue(String txt)
    {
        // Entier
        long value = -1;
        // Long.parseLong rejects spaces, signs other than '-' or '+', non-digits and values beyond
        // the long range; value then stays at -1, so the input is refused.
        try { value = Long.parseLong(txt); }
        catch(NumberFormatException e) {}
        // Zero and negative values are refused, so only integers of 1 and above pass.
        if(value <= 0)
            return false;
        return true;
    }
    /**
     * Renvoie la valeur exacte saisi
     */
    public long getLongValue()
    {
        String txt = getText();
        // Empty, unparsable or non-positive text all fall back to 1, so callers always get a value
        // of at least 1.
        if(txt.isEmpty())
            return 1;
        try 
        { 
        	long value = Long.parseLong(txt); 
        	if(value <= 0)
        		return 1;
        	return value;
        }
        catch(NumberFormatException e) { }
    	return 1;
    }
    /**
     * Définie le message
     */
    public String getMessage()
    {
    	return "Saisissez une valeur valide (entier superieur à zéro)";
    }
    /**
     * Verifie que la valeur saisi est valide
     * @return si la valeur saisi est valide ?
     */
    public boolean check()
    {
        String txt = getText();
        if(txt == null || txt.isEmpty())
        {
            JOptionPane.showMessageDialog(this, getMessage());
            requestFocus();
            return false;
        }
        if(!checkValue(txt))
        {
            JOptionPane.showMessageDialog(this,getMessage());
            requestFocus();
            return false;
        }
        return true;
    }
}
