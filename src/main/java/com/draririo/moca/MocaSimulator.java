/*
 * Gives read and step access to a simulated net. Places, variables and tables are looked up by key
 * to get an index, which the value getters then take. Stepping moves by a number of steps, until a
 * time or until a transition, or backwards where withGoBack allows. The scheduler methods list
 * transitions by position.
 */
package com.draririo.moca;

public interface MocaSimulator {

	public int getNbrVar();

	public int getIdxVar(final String key);

	public int getNbrTab();

	public int getIdxTab(final String key);

	/**
	 * In MoKSimulator the key is parsed as a decimal number.
	 */
	public int getIdxPlace(final String key);

	public int getPlaceValue(final int idx);

	public double getVarValue(final int idx) throws MocaException;

	public int getTabSize(final int idx);

	public double getTabValue(final int index, final int idx)
			throws MocaException;

	public boolean isTrValid(final int idx);

	public double getTrFiringTime(final int idx);

	public boolean setTrFiringTime(final int idx, final double ftime);

	public boolean isTrDeterminist(final int idx);

	public int nextInstantaneousTr();

	public boolean withGoBack();

	public void goInitialState() throws MocaException, MocaLoopException;

	public void goForward(final int nbrStep) throws MocaException,	MocaLoopException;

	public void goUntilTime(final double date) throws MocaException, MocaLoopException;

	public void goUntilTransition(final int indx) throws MocaException, MocaLoopException;

	/**
	 * In MoKSimulator this is native; its boolean result is passed straight through.
	 */
	public boolean goBackward(final int nbr);

	public void setOptions(final String options);

	public double getCurrentTime();

	public int getCurrentCycle();

	public int getStackSize();

	public boolean withSheduler();

	public int[] getSheduler();
	
	public int getNextTransInSheduler();
	
	/**
	 * 
	 * @return the number of transitions in the sheduler
	 */
	public int getNbTransInSheduler();

	public int getTransAtInSheduler(int index);
	
}
