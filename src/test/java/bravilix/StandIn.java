package bravilix;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/* StandIn: the stand-in QM server (stubs/QmServer.java) as a process of its own, a class rule of the tests */

public class StandIn extends ExternalResource
{
	String[] Options;
	Process process;
	int Port;
	File Root;

	StandIn(String... options)
	{
		Options = options;
	}

	/* before method: -port 0, accounts DEMO and OTHER in a new root, user demo:secret */

	@Override
	protected void before()
		throws IOException
	{
		List<String> cmd = new ArrayList<>();

		Root = Files.createTempDirectory("qm").toFile();
		new File(Root, "DEMO").mkdir();
		new File(Root, "OTHER").mkdir();

		cmd.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/QmServer.java",
			"-port", "0", "-root", Root.getPath(), "-user", "demo:secret"));
		cmd.addAll(Arrays.asList(Options));

		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Port = Integer.parseInt(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
	}

	/* Connect method: a new client signed in to DEMO */

	bravilix_2 Connect()
		throws IOException
	{
		bravilix_2 qm = new bravilix_2();

		assertTrue(qm.Error, qm.Connect("localhost", Port, "demo", "secret", "DEMO"));
		return qm;
	}

	/* MakeFile method: a file of DEMO with its dictionary, opened by the client */

	int MakeFile(bravilix_2 qm, String name)
	{
		new File(Root, "DEMO/" + name).mkdir();
		new File(Root, "DEMO/" + name + ".DIC").mkdir();
		return qm.Open(name);
	}

	@Override
	protected void after()
	{
		process.destroy();
	}
}
