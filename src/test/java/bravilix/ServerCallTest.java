package bravilix;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/* Subroutines, objects, conversions, expressions and translation */

public class ServerCallTest
{
	static final String F = "\u00FE";
	static final String V = "\u00FD";

	@ClassRule
	public static StandIn server = new StandIn();

	static bravilix_2 qm;
	static int file;

	@BeforeClass
	public static void Start()
		throws Exception
	{
		qm = server.Connect();
		file = server.MakeFile(qm, "STOCK");
		qm.Write(file, "S1", "bolt" + F + "1250");
		qm.Write(file, "S2", "nut" + F + "75");
		qm.Write(qm.Open("DICT STOCK"), "NAME", "D" + F + "1" + F + "MCU");
		qm.Write(qm.Open("DICT STOCK"), "PRICE", "D" + F + "2" + F + "MD2");
	}

	@Test
	public void testCall()
		throws Exception
	{
		qm.Call("COUNT.RECORDS", "STOCK", "");
		assertEquals("", qm.Error);
		assertEquals("STOCK", qm.GetArg(1));
		assertEquals("2", qm.GetArg(2));
		assertEquals("", qm.GetArg(3));

		qm.Call("NO.SUCH.SUB", "x");
		assertEquals("NO.SUCH.SUB is not in the catalogue", qm.Error);
		qm.Call("COUNT.RECORDS", new String[21]);
		assertEquals("Illegal argument count in call", qm.Error);
		qm.Call("", "x");
		assertEquals("Illegal subroutine name in call", qm.Error);
	}

	@Test
	public void testObjects()
		throws Exception
	{
		int object = qm.CreateObject("PROPERTY.BAG");

		qm.Set(object, "COLOUR", "red");
		assertEquals("red", qm.Get(object, "COLOUR"));
		qm.DestroyObject(object);
		assertEquals("", qm.Error);
		assertEquals("", qm.Get(object, "COLOUR"));
		assertEquals("Object " + object + " is not live", qm.Error);
	}

	@Test
	public void testConversions()
		throws Exception
	{
		assertEquals("123.45", qm.OConv("12345", "MD2"));
		assertEquals("12345", qm.IConv("123.45", "MD2"));
		assertEquals("BOLT", qm.OConv("bolt", "MCU"));
		assertEquals("1.50" + F + "0.07" + V + "", qm.OConvs("150" + F + "7" + V, "MD2"));
		assertEquals("a" + V + "b", qm.IConvs("A" + V + "B", "MCL"));

		assertEquals("", qm.IConv("abc", "MD2"));
		assertEquals(bravilix_2.SV$ERROR, qm.ServerError);
		assertEquals(1, qm.ServerStatus);
		assertEquals("", qm.OConv("1", "XYZ"));
		assertEquals(2, qm.ServerStatus);
	}

	@Test
	public void testEvaluate()
		throws Exception
	{
		String record = "bolt" + F + "1250";

		assertEquals("1250", qm.Evaluate(file, "PRICE", record, "S1"));
		assertEquals("12.50", qm.EvalConv(file, "PRICE", record, "S1"));
		assertEquals("bolt", qm.Evaluate(file, "1", record, "S1"));
		assertEquals("S1", qm.Evaluate(file, "@ID", record, "S1"));
		assertEquals("", qm.Evaluate(file, "WEIGHT", record, "S1"));
		assertEquals(bravilix_2.SV$ERROR, qm.ServerError);
	}

	@Test
	public void testTrans()
		throws Exception
	{
		assertEquals("NUT", qm.Trans("STOCK", "S2", "NAME", "X"));
		assertEquals("0.75", qm.Trans("STOCK", "S2", "PRICE", "X"));
		assertEquals("nut", qm.RTrans("STOCK", "S2", "NAME", "X"));
		assertEquals("75", qm.RTrans("STOCK", "S2", "2", "X"));
		assertEquals("S9", qm.Trans("STOCK", "S9", "NAME", "C"));
		assertEquals("", qm.Trans("STOCK", "S9", "NAME", "X"));
		assertEquals("NUT", qm.Trans("STOCK", "S2", "NAME", ""));
		assertEquals(bravilix_2.SV$OK, qm.ServerError);
	}
}
