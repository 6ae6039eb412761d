// Stands in for the licence and billing service: the licence details.
// The stand-in server grants none, so this always reports type 15 (no licence).
package com.tanla;

public class LicenseInfo
{
	public int getLicenseType()
	{
		return 15;
	}

	public String getAID()
	{
		return "";
	}

	public String getResellerID()
	{
		return "";
	}

	public String getLicenseCode()
	{
		return "";
	}

	public long getCreatedDate()
	{
		return 0;
	}

	public long getExpiryDate()
	{
		return 0;
	}

	public String getSubscription()
	{
		return "";
	}

	public boolean isExpired()
	{
		return true;
	}
}
