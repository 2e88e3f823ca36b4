/*
 * Decodes a bit-field of enabled application modules. Each has* method tests one power-of-two bit
 * of a long, so one value can enable several modules at once.
 */
package com.taldavel.mobile.datamodel;

public class AppModule {

	/**
	 * Every mask is a distinct single bit from 1 to 64. For example, a value of 5 enables expenses
	 * (1) and productivity (4) but not equipment (2).
	 */
	private static final long maskExpenses = 1;
	private static final long maskEquipment = 2;
	private static final long maskProductivity = 4;
	private static final long maskCrumbing = 8;
	private static final long maskBudgets = 16;
	private static final long maskMaterials = 32;
	private static final long maskSchedule = 64;
	
	public static boolean hasExpenses(long appModule) {
		return (appModule & maskExpenses) != 0;
	}
	
	@Deprecated
	public static boolean hasEquipment(long appModule) {
		return (appModule & maskEquipment) != 0;
	}

	public static boolean hasProductivity(long appModule) {
		return (appModule & maskProductivity) != 0;
	}
	
	public static boolean hasCrumbing(long appModule) {
		return (appModule & maskCrumbing) != 0;
	}
	
	public static boolean hasBudgets(long appModule) {
		return (appModule & maskBudgets) != 0;
	}
	
	public static boolean hasMaterials(long appModule) {
		return (appModule & maskMaterials) != 0;
	}
	
	public static boolean hasSchedule(long appModule) {
		return (appModule & maskSchedule) != 0;
	}

}
