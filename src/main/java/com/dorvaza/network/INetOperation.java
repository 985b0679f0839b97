/*
 * Numeric operation codes shared by the network callers; each value is distinct, and UPDATE jumps
 * to 16 after LOGOUT's 9.
 */
package com.dorvaza.network;

public interface INetOperation {
	public static final int GETSID = 1;
	public static final int LOGIN = 2;
	public static final int GETDIROFMODULE = 3;
	public static final int GETCHAOFDIR = 4;
	public static final int GETREALLINK = 5;
	public static final int GETCHANNELGPS = 6;
	public static final int SEARCH=7;
	public static final int REGCODE=8;
	public static final int LOGOUT=9;
	public static final int UPDATE=16;
}
