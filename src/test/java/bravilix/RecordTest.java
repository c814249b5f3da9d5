package bravilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

/* Records, locks, transactions */

public class RecordTest
{
	static final String F = "\u00FE";

	@ClassRule
	public static StandIn server = new StandIn();

	@Test
	public void testRecords()
		throws Exception
	{
		bravilix_2 qm = server.Connect();
		int file = server.MakeFile(qm, "ITEMS");

		qm.Write(file, "A1", "lamp" + F + "12");
		assertEquals("lamp" + F + "12", qm.Read(file, "A1"));
		assertEquals("lamp\n12", new String(Files.readAllBytes(new File(server.Root, "DEMO/ITEMS/A1").toPath()), "ISO-8859-1"));
		assertEquals("1", qm.WriteSeqKey(file, "first"));
		assertEquals("2", qm.WriteSeqKey(file, "second"));
		assertEquals("first", qm.Read(file, "1"));
		qm.Delete(file, "A1");
		assertEquals("", qm.Read(file, "A1"));
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		qm.ClearFile(file);
		assertEquals(0, new File(server.Root, "DEMO/ITEMS").list().length);
		qm.Close(file);
		assertEquals("", qm.Read(file, "1"));
		assertEquals(bravilix_2.SV$ON_ERROR, qm.ServerError);
		assertEquals(0, qm.Open("NOSUCH"));
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		qm.Disconnect();
	}

	@Test
	public void testRecordIds()
		throws Exception
	{
		bravilix_2 qm = server.Connect();
		int file = server.MakeFile(qm, "IDS");
		char[] longId = new char[256];

		Arrays.fill(longId, 'x');
		qm.ServerError = -1;
		qm.Write(file, "", "data");
		assertEquals(bravilix_2.ER$IID, qm.ServerStatus);
		assertEquals(-1, qm.ServerError);
		assertEquals("", qm.Read(file, new String(longId)));
		assertEquals(bravilix_2.ER$IID, qm.ServerStatus);
		qm.Write(file, "../escape", "data");
		assertEquals("Invalid record id ../escape", qm.Error);
		qm.Disconnect();
	}

	@Test
	public void testLocksBetweenUsers()
		throws Exception
	{
		final bravilix_2 first = server.Connect();
		final bravilix_2 second = server.Connect();
		final int file = server.MakeFile(first, "LOCKS");
		final String[] waited = new String[1];
		int file2 = second.Open("LOCKS");
		Thread waiter;

		first.Write(file, "R", "held");
		assertEquals("held", first.Readu(file, "R", false));
		assertEquals("", second.Readu(file, "R", false));
		assertEquals(bravilix_2.SV$LOCKED, second.ServerError);
		assertEquals(first.System(18), String.valueOf(second.ServerStatus));
		second.Readl(file2, "R", false);
		assertEquals(bravilix_2.SV$LOCKED, second.ServerError);
		assertEquals(2, second.RecordLocked(file2, "R"));
		assertEquals(first.System(18), String.valueOf(second.ServerStatus));

		waiter = new Thread(() -> waited[0] = second.Readu(file2, "R", true));
		waiter.start();
		Thread.sleep(300);
		assertTrue(waiter.isAlive());
		first.Release(file, "R");
		waiter.join(10000);
		assertEquals("held", waited[0]);
		assertEquals(2, first.RecordLocked(file, "R"));
		assertEquals(second.System(18), String.valueOf(first.ServerStatus));
		second.Disconnect();
		assertEquals(0, first.RecordLocked(file, "R"));
		first.Disconnect();
	}

	@Test
	public void testWriteReleasesWriteuKeeps()
		throws Exception
	{
		bravilix_2 first = server.Connect();
		bravilix_2 second = server.Connect();
		int file = server.MakeFile(first, "KEEP");
		int file2 = second.Open("KEEP");

		first.Readu(file, "K", false);
		first.Writeu(file, "K", "one");
		assertEquals(2, second.RecordLocked(file2, "K"));
		second.Write(file2, "K", "other");
		assertEquals(bravilix_2.SV$LOCKED, second.ServerError);
		second.Deleteu(file2, "K");
		assertEquals(bravilix_2.SV$LOCKED, second.ServerError);
		first.Write(file, "K", "two");
		assertEquals(0, second.RecordLocked(file2, "K"));
		assertEquals("two", second.Readl(file2, "K", false));
		assertEquals(1, first.RecordLocked(file, "K"));
		assertEquals("", first.Readu(file, "K", false));
		assertEquals(bravilix_2.SV$LOCKED, first.ServerError);
		second.Release(file2, "K");

		first.RecordLock(file, "K", true, false);
		assertEquals(2, second.RecordLocked(file2, "K"));
		first.Deleteu(file, "K");
		assertEquals(2, second.RecordLocked(file2, "K"));
		first.Delete(file, "K");
		assertEquals(0, second.RecordLocked(file2, "K"));
		assertEquals("", second.Read(file2, "K"));

		String key = first.WriteuSeqKey(file, "new");
		assertEquals("1", key);
		assertEquals(2, second.RecordLocked(file2, key));
		assertEquals("2", second.WriteSeqKey(file2, "next"));
		first.Disconnect();
		second.Disconnect();
	}

	@Test
	public void testMarkMapping()
		throws Exception
	{
		bravilix_2 qm = server.Connect();
		int file = server.MakeFile(qm, "TEXT");

		qm.Write(file, "T", "line1\nline2");
		assertEquals("line1" + F + "line2", qm.Read(file, "T"));
		qm.MarkMapping(file, 0);
		assertEquals("line1\nline2", qm.Read(file, "T"));
		qm.Write(file, "M", "a" + F + "b");
		qm.MarkMapping(file, 1);
		assertEquals("a" + F + "b", qm.Read(file, "M"));
		qm.Disconnect();
	}

	@Test
	public void testTransactions()
		throws Exception
	{
		bravilix_2 qm = server.Connect();
		bravilix_2 other = server.Connect();
		int file = server.MakeFile(qm, "TXN");
		int file2 = other.Open("TXN");

		qm.Write(file, "gone", "old");
		qm.Txn(1);
		qm.Write(file, "T", "pending");
		qm.Delete(file, "gone");
		assertEquals("pending", qm.Read(file, "T"));
		assertEquals("", qm.Read(file, "gone"));
		assertEquals("", other.Read(file2, "T"));
		qm.Txn(3);
		assertEquals("", qm.Read(file, "T"));
		assertEquals("old", qm.Read(file, "gone"));

		qm.Txn(1);
		qm.Write(file, "T", "kept");
		qm.Txn(2);
		assertEquals("kept", other.Read(file2, "T"));
		assertEquals("old", other.Read(file2, "gone"));
		qm.Disconnect();
		other.Disconnect();
	}
}
