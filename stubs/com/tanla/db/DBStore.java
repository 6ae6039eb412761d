// Stands in for the licence and billing service's store: its text records,
// kept in an RMS record store of the same name.
package com.tanla.db;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DBStore
{
	private String name;

	public DBStore(String name)
	{
		this.name = name;
	}

	public void setRecord(String text)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			byte[] b = text.getBytes();
			if (rs.getNumRecords() == 0)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			System.out.println("ERR:" + e.getMessage());
		}
	}

	public String[] getRecords()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			String[] records = new String[rs.getNumRecords()];
			for (int i = 0; i < records.length; i++)
			{
				byte[] b = rs.getRecord(i + 1);
				records[i] = b == null ? "" : new String(b);
			}
			rs.closeRecordStore();
			return records;
		}
		catch (RecordStoreException e)
		{
			return new String[0];
		}
	}
}
