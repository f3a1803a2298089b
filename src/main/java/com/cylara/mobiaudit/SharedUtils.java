/*
 * Holds the main activity class, taken from MobiAuditSettings when this class loads.
 */
package com.cylara.mobiaudit;

/** Values shared by the services that reopen the app. */
public class SharedUtils {
	public static Class<MobiAudit> MAIN_ACTIVITY_CLASS = MobiAuditSettings.MAIN_ACTIVITY_CLASS;
}
