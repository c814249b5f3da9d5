package bravilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/* Sequential and block file I/O */

public class SequentialTest
{
	@ClassRule
	public static StandIn server = new StandIn();

	static bravilix_2 qm;

	@BeforeClass
	public static void Start()
		throws Exception
	{
		qm = server.Connect();
		new File(server.Root, "DEMO/SEQ").mkdir();
	}

	@Test
	public void testSequentialFile()
		throws Exception
	{
		int file = qm.OpenSeq("SEQ", "lines.txt", 0);

		assertTrue(file > 0);
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		qm.WriteSeq(file, "one");
		qm.WriteSeq(file, "two");
		qm.WriteSeq(file, "three");
		qm.Close(file);
		assertEquals("one\ntwo\nthree\n", new String(Files.readAllBytes(new File(server.Root, "DEMO/SEQ/lines.txt").toPath())));

		file = qm.OpenSeq("SEQ", "lines.txt", 0);
		assertEquals(bravilix_2.SV$OK, qm.ServerError);
		assertEquals("one", qm.ReadSeq(file));
		assertEquals("two", qm.ReadSeq(file));
		assertEquals("three", qm.ReadSeq(file));
		assertEquals("", qm.ReadSeq(file));
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		qm.Close(file);
	}

	@Test
	public void testSeekAndWeof()
		throws Exception
	{
		int file = qm.OpenSeq(new File(server.Root, "DEMO/SEQ").getPath(), "seek.txt", 0);

		qm.WriteSeq(file, "alpha");
		qm.WriteSeq(file, "beta");
		qm.Seek(file, 0, 0);
		assertEquals("alpha", qm.ReadSeq(file));
		qm.Seek(file, -5, 2);
		assertEquals("beta", qm.ReadSeq(file));
		qm.Seek(file, 3, 0);
		qm.WeofSeq(file);
		qm.Seek(file, 0, 0);
		assertEquals("alp", qm.ReadSeq(file));
		assertEquals("", qm.ReadSeq(file));
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		qm.Close(file);
	}

	@Test
	public void testBlocks()
		throws Exception
	{
		int file = qm.OpenSeq("SEQ", "data.bin", 0);
		byte[] block = {0, 1, (byte)0xFE, 10, 127};

		qm.WriteBlk(file, block);
		qm.Seek(file, 0, 0);
		assertArrayEquals(block, qm.ReadBlk(file, 100));
		assertEquals(0, qm.ReadBlk(file, 100).length);
		assertEquals(bravilix_2.SV$ELSE, qm.ServerError);
		qm.Close(file);
	}
}
