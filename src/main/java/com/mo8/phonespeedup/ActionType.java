/*
 * Enumerates four action kinds, with no behavior attached.
 */
package com.mo8.phonespeedup;

public enum ActionType {
	Uninstall, SysUninstall, Remove, Recycle
}
