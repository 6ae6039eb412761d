// Stands in for the licence and billing service: one purchase option.
package com.tanla;

public class PurchaseItem
{
	private String name;

	public PurchaseItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
