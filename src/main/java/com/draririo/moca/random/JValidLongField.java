package com.draririo.moca.random;

/**
 * Champ des grands nombres, saisis avec des espaces entre les groupes de chiffres ("100 000 000").
 * Les espaces sont ignorés à la lecture.
 */
@SuppressWarnings("serial")
public class JValidLongField extends JValidField
{
    public JValidLongField(int col)
    {
        super(col);
    }
    @Override
    public boolean checkValue(String txt)
    {
        return super.checkValue(txt.replace(" ", ""));
    }
    @Override
    public long getLongValue()
    {
        String txt = getText().replace(" ", "");
        // Same fallback as JValidField: a refused value gives 1.
        return super.checkValue(txt) ? Long.parseLong(txt) : 1;
    }
}
