package bravilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;

import org.junit.ClassRule;
import org.junit.Test;

/* Select lists, alternate key indices, commands */

public class ListTest
{
	static final String F = "\u00FE";

	@ClassRule
	public static StandIn server = new StandIn();

	@Test
	public void testSelectLists()
		throws Exception
	{
		bravilix_2 qm = server.Connect();
		int file = server.MakeFile(qm, "PEOPLE");

		qm.Write(file, "B", "");
		qm.Write(file, "A", "");
		qm.Write(file, "C", "");
		qm.Select(file, 0);
		assertEquals("3", qm.System(11));
		assertEquals("A", qm.ReadNext(0));
		assertEquals("B" + F + "C", qm.ReadList(0));
		assertEquals("", qm.ReadList(0));
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		qm.Select(file, 2);
		assertEquals("A", qm.ReadNext(2));
		assertEquals("B", qm.ReadNext(2));
		assertEquals("C", qm.ReadNext(2));
		assertEquals("", qm.ReadNext(2));
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		qm.Select(file, 3);
		qm.ClearSelect(3);
		assertEquals("", qm.ReadNext(3));
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		qm.Disconnect();
	}

	@Test
	public void testPartialSelect()
		throws Exception
	{
		bravilix_2 qm = server.Connect();
		int file = server.MakeFile(qm, "MANY");
		TreeSet<String> seen = new TreeSet<>();
		String chunk;
		int i;

		for (i = 0; i < 150; i++) qm.Write(file, "K" + i, "");

		chunk = qm.SelectPartial(file, 1);
		assertEquals(100, qm.Dcount(chunk, F));
		while (chunk.length() > 0)
		{
			for (String id : chunk.split(F)) assertTrue(seen.add(id));
			chunk = qm.NextPartial(1);
		}
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		assertEquals(150, seen.size());
		qm.Disconnect();
	}

	@Test
	public void testIndices()
		throws Exception
	{
		bravilix_2 qm = server.Connect();
		int file;
		int dict;

		assertEquals("Created file CITIES", qm.Execute("CREATE.FILE CITIES"));
		file = qm.Open("CITIES");
		dict = qm.Open("DICT CITIES");
		qm.Write(dict, "COUNTRY", "D" + F + "2" + F + "MCU");
		assertEquals("Index COUNTRY created", qm.Execute("CREATE.INDEX CITIES COUNTRY"));
		qm.Write(file, "Paris", "2.1" + F + "fr");
		qm.Write(file, "Lyon", "0.5" + F + "fr");
		qm.Write(file, "Rome", "2.8" + F + "it");
		qm.Write(file, "Oslo", "0.7" + F + "no");

		assertEquals("COUNTRY", qm.Indices(file, ""));
		assertEquals("D" + F + "2" + F + "MCU", qm.Indices(file, "COUNTRY"));
		assertEquals("", qm.Indices(file, "POPULATION"));
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);

		qm.SelectIndex(file, "COUNTRY", "fr", 1);
		assertEquals("Lyon" + F + "Paris", qm.ReadList(1));

		qm.SetLeft(file, "COUNTRY");
		assertEquals("fr", qm.SelectRight(file, "COUNTRY", 2));
		assertEquals("Lyon" + F + "Paris", qm.ReadList(2));
		assertEquals("it", qm.SelectRight(file, "COUNTRY", 2));
		assertEquals("no", qm.SelectRight(file, "COUNTRY", 2));
		assertEquals("Oslo", qm.ReadList(2));
		assertEquals("", qm.SelectRight(file, "COUNTRY", 2));
		assertEquals(1, qm.ServerStatus);

		qm.SetRight(file, "COUNTRY");
		assertEquals("no", qm.SelectLeft(file, "COUNTRY", 2));
		assertEquals("it", qm.SelectLeft(file, "COUNTRY", 2));
		assertEquals("Rome", qm.ReadNext(2));
		assertEquals("fr", qm.SelectLeft(file, "COUNTRY", 2));
		assertEquals("", qm.SelectLeft(file, "COUNTRY", 2));
		assertEquals(1, qm.ServerStatus);
		assertEquals("", qm.ReadNext(2));
		qm.Disconnect();
	}

	@Test
	public void testCommands()
		throws Exception
	{
		bravilix_2 qm = server.Connect();
		int file = server.MakeFile(qm, "ORDERS");

		qm.Write(file, "1", "");
		qm.Write(file, "2", "");
		assertEquals("2 record(s) counted.", qm.Execute("COUNT ORDERS"));
		assertEquals("Verb FROB is not known to the stand-in", qm.Execute("FROB"));

		assertEquals("File name: ", qm.Execute("COUNT"));
		assertEquals(bravilix_2.SV$PROMPT, qm.ServerError);
		assertEquals("", qm.Execute("COUNT ORDERS"));
		assertEquals("A new server function has been attempted while executing a server command", qm.Error);
		assertEquals("File name: ", qm.Respond(""));
		assertEquals("2 record(s) counted.", qm.Respond("ORDERS"));
		assertEquals(bravilix_2.SV$OK, qm.ServerError);

		assertEquals("File name: ", qm.Execute("COUNT"));
		qm.EndCommand();
		assertEquals("", qm.Error);
		assertEquals("2 record(s) counted.", qm.Execute("COUNT ORDERS"));
		qm.EndCommand();
		assertEquals("Cannot send a response or end a command when not executing a server command", qm.Error);
		qm.Disconnect();
	}
}
