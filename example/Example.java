/* Example: the library's one short example. It connects to a QM server (here the stand-in in
 * stubs/), opens the file CUSTOMERS, writes two records, reads them back, prints them and
 * disconnects; a step that fails prints the client's Error.
 *
 * Run: java -cp target/classes example/Example.java HOST PORT USER PASSWORD ACCOUNT
 */

import bravilix.bravilix_2;

public class Example
{
	public static void main(String[] args)
		throws Exception
	{
		bravilix_2 qm = new bravilix_2();
		String record;
		int file;

		if (!qm.Connect(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]))
		{
			System.out.println("Connect failed: " + qm.Error);
			return;
		}

		file = qm.Open("CUSTOMERS");

		if (file == 0)
		{
			System.out.println("Open of CUSTOMERS failed: " + qm.Error);
			qm.Disconnect();
			return;
		}

		qm.Write(file, "1", "Ann Smith" + (char)0xFE + "London");
		qm.Write(file, "2", "Bob Jones" + (char)0xFE + "Paris");

		for (String id : new String[] {"1", "2"})
		{
			record = qm.Read(file, id);

			if (qm.ServerError != 0)
				System.out.println("Read of " + id + " failed: " + qm.Error);
			else
				System.out.println(id + ": " + qm.Extract(record, 1, 0, 0) + ", " + qm.Extract(record, 2, 0, 0));
		}

		qm.Close(file);
		qm.Disconnect();
	}
}
