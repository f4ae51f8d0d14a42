/*
 * Keeps one integer, the highest level, as decimal text in record 1 of an RMS store; it is loaded
 * on construction and rewritten on every set.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class HighestLevelStore {
    public int highestLevel;

	public HighestLevelStore() {
		loadHighestLevel();
	}
	public void setHighestLevel(int h) {
		highestLevel = h;
		saveHighestLevel();
	}

	private void loadHighestLevel()
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore("babyfred_level", false);

			highestLevel = Integer.parseInt(new String( rs.getRecord(1) ));
			System.out.println("read: highest_level = "+highestLevel);
		}
		catch (Exception e)
		{
			// Missing store or unparsable text leaves -1.
			highestLevel = -1;
		}
		finally
		{
			try
			{
				// rs stays null if opening failed; that exception is ignored here.
				rs.closeRecordStore();
			} catch (Exception e) {}
		}
	}

	private void saveHighestLevel()
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore("babyfred_level", true);

			byte[] buf2 = String.valueOf(highestLevel).getBytes();
			// Next ID 1 means record 1 doesn't exist yet, so add creates it.
			if (rs.getNextRecordID() == 1)
			{
				rs.addRecord(buf2, 0, buf2.length);
			}
			else
			{
				rs.setRecord(1, buf2, 0, buf2.length);
			}

			System.out.println("write: highest_level = "+ highestLevel);
		}
		catch (Exception e)
		{

		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			} catch (Exception e) {}
		}
	}
}
