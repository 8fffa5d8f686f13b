package com.rensatec.cc.lss;

/*
 * Esta enumeración define las acciones posibles del LSS
 */
public enum LSSAction {

	/**
	 * INVALID is set by processMessage when the action is missing, not a string, or unknown.
	 */
	VERSION, STOP, REPOSITORY, SIGN, SIGNAVG, INVALID, PING

}
