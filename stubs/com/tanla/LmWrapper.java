// Stands in for the licence and billing service. The licence server always
// refuses (no licence, status 2) and billing always answers unpaid (status 4, 6).
package com.tanla;

import com.tanla.db.DBStore;

public class LmWrapper
{
	private LicenseManagerIntf listener;

	public LmWrapper(String vendorKey, String productCode, String appName, LicenseManagerIntf listener)
	{
		this.listener = listener;
	}

	public boolean startLM()
	{
		listener._notifyStatus(2);
		return false;
	}

	public LicenseInfo getLicenseInfo()
	{
		return new LicenseInfo();
	}

	public PurchaseItem[] getPurchaseOptions()
	{
		return new PurchaseItem[] { new PurchaseItem("Full License"), new PurchaseItem("Trial License") };
	}

	public void purchase(PurchaseItem item)
	{
		listener._notifyStatus(4);
	}

	public void payServiceFee(int contentId, String contentName)
	{
		listener._notifyStatus(6);
	}

	public void setAppSpecificData(String data)
	{
		new DBStore("appdata").setRecord(data);
	}
}
