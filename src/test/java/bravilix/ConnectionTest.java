package bravilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.ClassRule;
import org.junit.Test;

/* Connections, accounts, session values, packages */

public class ConnectionTest
{
	@ClassRule
	public static StandIn plain = new StandIn();

	@ClassRule
	public static StandIn secure = new StandIn("-encrypt", "-ecs");

	@Test
	public void testConnectPlain()
		throws Exception
	{
		bravilix_2 qm = plain.Connect();

		assertTrue(qm.Connected());
		assertEquals("3.4-14" + (char)0xFD + "3.4-14", qm.Revision());
		assertFalse(qm.IsECS());
		assertEquals("DEMO", qm.GetVar("@WHO"));
		qm.Disconnect();
		assertFalse(qm.Connected());
	}

	@Test
	public void testConnectEncryptedWithECSTwice()
		throws Exception
	{
		bravilix_2 qm = secure.Connect();
		int file;
		int object;

		assertTrue(qm.IsECS());
		file = secure.MakeFile(qm, "UTF");
		qm.Write(file, "euro", "\u20AC 5");
		assertEquals("\u20AC 5", qm.Read(file, "euro"));
		object = qm.CreateObject("BAG");
		qm.Set(object, "CITY", "Z\u00FCrich", "x");
		assertEquals("Z\u00FCrich", qm.Get(object, "CITY"));
		qm.Disconnect();

		qm.ConnectionType = bravilix_2.CON$MUST_ENCR;
		assertTrue(qm.Error, qm.Connect("localhost", secure.Port, "demo", "secret", "OTHER"));
		assertEquals("OTHER", qm.GetVar("@WHO"));
		qm.Disconnect();
	}

	@Test(timeout = 10000)
	public void testLoginRefused()
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();
		ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

		assertFalse(qm.Connect("localhost", secure.Port, "demo", "wrong", "DEMO"));
		assertEquals("Invalid user name or password", qm.Error);
		assertFalse(qm.Connect("localhost", plain.Port, "demo", "secret", "NONE"));
		assertEquals("Account NONE does not exist", qm.Error);
		assertFalse(qm.Connect("", plain.Port, "demo", "secret", "DEMO"));
		assertEquals("Invalid host name", qm.Error);
		assertFalse(qm.Connect("localhost", plain.Port, "", "secret", "DEMO"));
		assertEquals("Invalid user name", qm.Error);
		new Thread(() -> { try { cut.accept().close(); } catch (Exception ex) {} }).start();
		assertThrows(EOFException.class, () -> qm.Connect("localhost", cut.getLocalPort(), "demo", "secret", "DEMO"));
		cut.close();
		qm.ConnectionType = bravilix_2.CON$MUST_ENCR;
		assertFalse(qm.Connect("localhost", plain.Port, "demo", "secret", "DEMO"));
		assertEquals("Server does not offer encrypted login", qm.Error);
		assertFalse(qm.Connected());
	}

	@Test
	public void testPool()
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();

		assertTrue(qm.Error, qm.ConnectPool("localhost", secure.Port, "demo", "secret", "OTHER", "svc"));
		assertEquals("OTHER", qm.GetVar("@WHO"));
		qm.PoolIdle();
		assertFalse(qm.Connected());
		assertTrue(qm.Error, qm.ConnectPool("localhost", plain.Port, "demo", "secret", "DEMO", "svc"));
		assertEquals("DEMO", qm.GetVar("@WHO"));
		qm.PoolIdle();
	}

	@Test
	public void testConnectLocal()
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();

		assertTrue(qm.Error, qm.ConnectLocal(new File(plain.Root, "DEMO").getPath()));
		assertTrue(qm.IsECS());
		assertEquals("DEMO", qm.GetVar("@WHO"));
		assertEquals(System.getProperty("user.name"), qm.GetVar("@LOGNAME"));
		qm.Disconnect();

		qm.ConnectionType = bravilix_2.CON$NO_ECS;
		assertTrue(qm.Error, qm.ConnectLocal(new File(plain.Root, "OTHER").getPath()));
		assertFalse(qm.IsECS());
		assertEquals("OTHER", qm.GetVar("@WHO"));
		qm.Disconnect();

		assertFalse(qm.ConnectLocal(new File(plain.Root, "NONE").getPath()));
		assertFalse(qm.Connected());
	}

	@Test
	public void testLogto()
		throws Exception
	{
		bravilix_2 qm = plain.Connect();

		assertTrue(qm.Logto("OTHER"));
		assertEquals("OTHER", qm.GetVar("@WHO"));
		assertFalse(qm.Logto("NONE"));
		assertEquals("Account NONE does not exist", qm.Error);
		assertEquals("OTHER", qm.GetVar("@WHO"));
		qm.Disconnect();
	}

	@Test
	public void testSessionValues()
		throws Exception
	{
		bravilix_2 first = plain.Connect();
		bravilix_2 second = plain.Connect();

		assertEquals(first.System(18), first.GetVar("@USERNO"));
		assertEquals(Integer.parseInt(first.System(18)) + 1, Integer.parseInt(second.System(18)));
		assertEquals("demo", first.GetVar("@LOGNAME"));
		assertEquals(new File(plain.Root, "DEMO").getCanonicalPath(), first.GetVar("@PATH"));
		assertEquals("", first.GetVar("@NOSUCH"));
		assertEquals(bravilix_2.SV$ERROR, first.ServerError);
		assertEquals("", first.System(9999));
		assertEquals(bravilix_2.SV$ERROR, first.ServerError);
		first.Disconnect();
		second.Disconnect();
	}

	@Test
	public void testPackagesRefused()
		throws Exception
	{
		bravilix_2 qm = plain.Connect();

		assertEquals(0, qm.EnterPackage("ACCOUNTS"));
		assertEquals("Package ACCOUNTS is not licensed", qm.Error);
		assertEquals(0, qm.ExitPackage("ACCOUNTS"));
		assertEquals(bravilix_2.SV$ON_ERROR, qm.ServerError);
		qm.Disconnect();
	}

	@Test
	public void testCallsWithoutConnection()
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();

		assertEquals("", qm.GetVar("@WHO"));
		assertEquals("A server function has been attempted when no connection has been established", qm.Error);
		assertEquals("3.4-14", qm.Revision());
		assertFalse(qm.Logto("DEMO"));
	}
}
