/*
 * Declares the two extra values a checked snippet must give on top of the evaluation callbacks:
 * which kind of code it is (a Target constant) and which kind of check to run (a Verify constant).
 */
package com.draririo.moca;

public interface MoK12HlpVerifyCode extends MoK12HlpEvaluateCode {

	public static final int TargetExpr = 1;

	public static final int TargetExprs = 2;

	public static final int TargetAffect = 3;

	public static final int TargetAffects = 4;

	public static final int TargetDelay = 5;

	public static final int TargetFire = 6;

	public static final int TargetCode = 7;

	public static final int TargetFctDefine = 100;

	public static final int VerifySyntax = 1;

	public static final int VerifyCoherence = 2;

	public int getTarget();

	public int getVerify();

}
