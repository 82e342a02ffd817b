/*
 * Dotted log4j logger names: each constant adds one segment to its parent's name, so a child
 * logger sits below its parent in the "pmes" hierarchy.
 */
package com.zalderen.pmes.loggers;

public interface Loggers {

	//Loggers
	public static final String PMES = "pmes";
	public static final String ALL_LOGS = PMES;
	
	/* 1st Level */
	public static final String BESFactoryPort = PMES + ".BESFactoryPort";
	public static final String CM = PMES + ".ConfigManager";
	public static final String JM = PMES + ".JobManager";
	/* 2nd Level */

	public static final String RM = JM + ".ResourceManager";
	public static final String ACC = PMES + ".Accounting";
	public static final String JD = JM + ".JobDispatcher";
	public static final String JS = JM + ".JobScheduler";
	/**
	 * For example, RP expands to "pmes.JobManager.ResourceManager.ResourcesPool".
	 */
	public static final String RP = RM + ".ResourcesPool";
	public static final String RB = RM + ".ResourceBroker";
	
}
