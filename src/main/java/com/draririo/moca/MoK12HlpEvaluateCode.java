package com.draririo.moca;

/**
 * Callbacks the native evaluator uses to read the code and to resolve the names, places, tables
 * and functions it refers to. One helper object is passed per evaluateCode or verifyCode call.
 */
public interface MoK12HlpEvaluateCode {

	/**
	 * Returns the code to process
	 */
	public String getCode();

	public void printMsgDebug(String msg);

	/**
	 * Call back to get a variable definition from its name
	 * 
	 * @param indexT
	 */
	public String findVariable(String indexT);

	/**
	 * Call back to get a internal id from external index
	 * 
	 * @param index
	 */
	public int findPlace(int index);

	/**
	 * Call back to get a table id from external index
	 * 
	 * @param index
	 */
	public String findTab(int index);

	/**
	 * Call back to get a table id from external name
	 * 
	 * @param name
	 */
	public String findTab(String name);

	/**
	 * Call back to get a table value
	 * 
	 * @param idxT
	 *            String
	 * @param l
	 *            int
	 * @param c
	 *            int
	 * @return double
	 */
	public double getTabAt(String idxT, int l, int c);

	/**
	 * Call back to get a function definition from its name
	 * 
	 * @param name
	 */
	public String findFct(String name);

	/**
	 * Return mission time
	 */
	public double getMissionTime();

}
