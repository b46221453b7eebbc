package com.draririo.moca;

/**
 * Helper for a syntax-only check. The lookup callbacks return fixed placeholders instead of data
 * from a net, so code can be verified with no simulation loaded.
 */
public class MoK12HelpVerifySyntax implements MoK12HlpVerifyCode {

	String _code;

	int _target;

	public MoK12HelpVerifySyntax() {
		_code = "";
		// Defaults to checking a list of expressions; call setTarget before verifying any other
		// kind of code.
		_target = MoK12HlpVerifyCode.TargetExprs;
	}

	/* (non-Javadoc)
	 * @see com.draririo.moca.MoK12HlpEvaluateCode#findVariable(java.lang.String)
	 */
	public String findVariable(String name) {
		// Every name resolves to the same definition, so a variable name never makes the check
		// fail.
		return "F";
	}

	/* (non-Javadoc)
	 * @see com.draririo.moca.MoK12HlpEvaluateCode#getCode()
	 */
	public String getCode() {
		return _code;
	}

	/**
	 * @param code
	 *            the _code to set
	 */
	public void setCode(String code) {
		_code = code;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draririo.moca.MoK12HlpVerifyCode#getTarget()
	 */
	public int getTarget() {
		return _target;
	}

	/**
	 * @param target
	 *            the _target to set
	 */
	public void setTarget(int target) {
		_target = target;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draririo.moca.MoK12HlpVerifyCode#getVerify()
	 */
	public int getVerify() {
		// Always reports VerifySyntax, whatever target is set.
		return MoK12HlpVerifyCode.VerifySyntax;
	}

	/* (non-Javadoc)
	 * @see com.draririo.moca.MoK12HlpEvaluateCode#findPlace(int)
	 */
	public int findPlace(int numPlace) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.draririo.moca.MoK12HlpEvaluateCode#findTab(int)
	 */
	public String findTab(int index) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.draririo.moca.MoK12HlpEvaluateCode#findTab(java.lang.String)
	 */
	public String findTab(String name) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draririo.moca.MoK12HlpEvaluateCode#getMissionTime()
	 */
	public double getMissionTime() {
		return 100.0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draririo.moca.MoK12HlpEvaluateCode#printMsgDebug(java.lang.String)
	 */
	public void printMsgDebug(String msg) {
		System.err.println(msg);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.draririo.moca.MoK12HlpEvaluateCode#getTabAt(java.lang.String, int, int)
	 */
	public double getTabAt(String indexT, int l, int c) {
		return Double.NaN;
	}

	/* (non-Javadoc)
	 * @see com.draririo.moca.MoK12HlpEvaluateCode#findFct(java.lang.String)
	 */
	public String findFct(String name) {
		return null;
	}

}
