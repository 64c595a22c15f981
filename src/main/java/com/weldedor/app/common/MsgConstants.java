/*
 * String constants for message types and a system tag prefix.
 */
package com.weldedor.app.common;

public class MsgConstants {

	public static final String TYPE_RECEIPT = "rec";
	public static final String SYSTEM_TAG = "system:";
	public static final String TYPE_F2F_PAY_SCANED = "f2f_pay_scaned";
}
