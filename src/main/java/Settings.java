/*
 * Caches named byte values in a Hashtable, filled once from the record store when the class loads,
 * and writes a name back only through save or saveAll. Defaults are set before load, so a stored
 * record replaces its default while unsaved names keep theirs. recordIds ties each loaded or saved
 * name to its record, so a later save overwrites that record instead of adding another.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Named values kept in one RecordStore, one record per name: the name, then the value's bytes.
 * An int is stored as four bytes. "sg" is -1 until a career is saved.
 */
public final class Settings
{
	private static String storeName = "settings";
	private static Hashtable values = new Hashtable();
	private static Hashtable recordIds = new Hashtable();

	static
	{
		setInt("sg", -1);
		setInt("sgac", 0);
		setInt("sgc", 0);
		setInt("ul", 0);
		setInt("sound", 1);
		setInt("vibra", 1);
		setInt("lang", 0);
		load();
	}

	private static void load()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			// Record ids start at 1; an id whose record was deleted makes getRecord throw, and the
			// inner catch skips it.
			for (int id = 1; id < store.getNextRecordID(); id++)
			{
				try
				{
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
					String name = in.readUTF();
					// Everything after the UTF name is the value, so its length is the number of
					// bytes left.
					byte[] value = new byte[in.available()];
					in.readFully(value);
					values.put(name, value);
					recordIds.put(name, new Integer(id));
				}
				catch (Exception e)
				{
				}
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static int getInt(String name)
	{
		byte[] b = getBytes(name);
		if (b == null || b.length < 4)
			return 0;
		// Big-endian: the top byte keeps its sign and the others are masked, so bytes FF FF FF FF
		// read back as -1.
		return (b[0] << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static void setInt(String name, int value)
	{
		setBytes(name, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	public static byte[] getBytes(String name)
	{
		return (byte[]) values.get(name);
	}

	public static void setBytes(String name, byte[] value)
	{
		values.put(name, value);
	}

	public static void save(String name)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.write(getBytes(name));
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			Integer id = (Integer) recordIds.get(name);
			if (id == null)
				recordIds.put(name, new Integer(store.addRecord(record, 0, record.length)));
			else
				store.setRecord(id.intValue(), record, 0, record.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static void saveAll()
	{
		for (Enumeration names = values.keys(); names.hasMoreElements();)
			save((String) names.nextElement());
	}
}
