/*
 * Callback contract that PackageChangedReceiver notifies with a package name.
 */
package com.mo8.andashi.receiver;

public interface AppChangedListener {

	void onAppRemoved(String pkgName);

	void onAppChanged(String pkgName);

	void onAppAdded(String pkgName);

}
