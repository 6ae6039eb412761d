// Stands in for the licence and billing service: the callbacks
// the licence manager makes on the application.
package com.tanla;

public interface LicenseManagerIntf
{
	void _notifyStatus(int status);

	void _startApp();

	void _destroyApp();

	String[] getEmailInfo();
}
