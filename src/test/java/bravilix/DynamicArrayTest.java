package bravilix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* Dynamic arrays, computed in the client alone */

public class DynamicArrayTest
{
	static final String F = "\u00FE";
	static final String V = "\u00FD";
	static final String S = "\u00FC";

	String rec = "a" + F + "b1" + V + "b2" + F + "c";

	@Test
	public void testDynamicArrays()
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();

		assertEquals("b2", qm.Extract(rec, 2, 2, 0));
		assertEquals("a" + F + "b1" + V + "x" + F + "c", qm.Replace(rec, 2, 2, 0, "x"));
		assertEquals("a" + F + "n" + F + "b1" + V + "b2" + F + "c", qm.Ins(rec, 2, 0, 0, "n"));
		assertEquals("a" + F + "c", qm.Del(rec, 2, 0, 0));
		assertEquals(2, qm.Locate("b2", rec, 2, 1, 0, ""));
		assertEquals(3, qm.Dcount(rec, F));
		assertEquals("b.c", qm.Field("a.b.c", '.', 2, 2));
		assertEquals("x.x.a", qm.Change("a.a.a", "a", "x", 2, 1));
	}

	@Test
	public void testFieldNumbersOutOfRange()
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();

		assertEquals("", qm.Extract(rec, 5, 0, 0));
		assertEquals("", qm.Extract(rec, 2, 3, 0));
		assertEquals(rec + F + F + "e", qm.Replace(rec, 5, 0, 0, "e"));
		assertEquals(rec + F + "n", qm.Ins(rec, 4, 0, 0, "n"));
		assertEquals(rec, qm.Del(rec, 5, 0, 0));
		assertEquals("", qm.Field("a.b", '.', 3, 1));
		assertEquals(0, qm.Dcount("", F));
	}

	@Test
	public void testAppendWithMinusOne()
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();

		assertEquals(rec + F + "n", qm.Replace(rec, -1, 0, 0, "n"));
		assertEquals("a" + F + "b1" + V + "b2" + V + "n" + F + "c", qm.Replace(rec, 2, -1, 0, "n"));
		assertEquals("a" + F + "b1" + V + "b2" + S + "n" + F + "c", qm.Replace(rec, 2, 2, -1, "n"));
	}

	@Test
	public void testLocate()
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();
		String subvalues = "a" + S + "b" + S + "c";

		assertEquals(-2, qm.Locate("c", "b" + V + "d", 1, 1, 0, "AL"));
		assertEquals(-2, qm.Locate("c", "d" + V + "b", 1, 1, 0, "DL"));
		assertEquals(-2, qm.Locate("5", "2" + V + "10", 1, 1, 0, "AR"));
		assertEquals(-3, qm.Locate("5", "2" + V + "10", 1, 1, 0, "AL"));
		assertEquals(2, qm.Locate("b", subvalues, 1, 1, 2, ""));
		assertEquals(3, qm.Locate("c", subvalues, 1, 1, 2, ""));
		assertEquals(-4, qm.Locate("a", subvalues, 1, 1, 2, ""));
	}

	@Test
	public void testChangeStartAndCount()
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();

		assertEquals("a.x.x.a", qm.Change("a.a.a.a", "a", "x", 2, 2));
		assertEquals("a.a.x.x", qm.Change("a.a.a.a", "a", "x", 0, 3));
		assertEquals("a.a", qm.Change("a.a", "z", "x", 0, 1));
	}
}
