/* QmServer: a STAND-IN for the QM multivalue database server, to run and test bravilix_2 here.
 *
 * It is not QM and holds nothing of QM's: it is written from the packets that bravilix_2 sends and
 * the replies that it reads. It keeps real data on disk (an account is a directory, a file is a
 * directory in it, a record is a file named by its id) and does the real work for files, records,
 * locks, transactions, select lists, indices and sequential files. For the parts of QM that are a
 * whole language runtime it does a plain minimum, still computed from the caller's input: three
 * command verbs, one catalogued subroutine, objects that are bags of properties, and the conversion
 * codes MCU, MCL and MDn. Any other request is refused with ON_ERROR.
 *
 * Network mode: java stubs/QmServer.java -port N -root DIR -user NAME:PASSWORD [-encrypt] [-ecs]
 * Local mode:   stubs/qmsys/bin/qm -CLIPORT N -Q   (as bravilix_2.ConnectLocal starts it)
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QmServer
{
	/* Protocol constants, as bravilix_2 holds them */
	static final String LGN_KEY	= "0=0[ormc[f[ncf[3";
	static final String LGN_IV	= "2cm0ryirp3cfhpfc";
	static final String PKT_KEY	= "2u3rr[04[8\u0088=]c[0";
	static final String PKT_IV	= "903h8943ufipc2cn";

	static final int REVISION = (3 << 24) | (4 << 16) | (14 << 8);

	static final char FM = '\u00FE';
	static final char SM = '\u00FC';

	/* Reply codes (ServerError) */
	static final int SV$OK = 0;
	static final int SV$ON_ERROR = 1;
	static final int SV$ELSE = 2;
	static final int SV$ERROR = 3;
	static final int SV$LOCKED = 4;
	static final int SV$PROMPT = 5;

	static final Charset ISO = StandardCharsets.ISO_8859_1;

	/* Process-wide state */
	static File Root = new File(".");
	static HashMap<String, String> Users = new HashMap<>();
	static boolean OfferEncryption = false;
	static boolean OfferECS = false;
	static int UserCount = 0;

	/* Record locks of all sessions: record path, then holder's user number, true for an update lock */
	static final HashMap<String, TreeMap<Integer, Boolean>> Locks = new HashMap<>();

	/* Session state */
	Socket skt;
	boolean Local;
	int UserNo;
	String UserName = "";
	File Account;
	Charset CS = ISO;
	byte[] PacketKey;
	ArrayList<Object> FileVars = new ArrayList<>();
	HashMap<Integer, LinkedList<String>> Lists = new HashMap<>();
	HashMap<String, String> ScanPos = new HashMap<>();
	HashMap<Integer, HashMap<String, String>> Objects = new HashMap<>();
	int ObjectCount = 0;
	LinkedHashMap<File, String> Txn;
	String[] Waiting;

	/* The request being served and its reply */
	byte[] In;
	int Pos;
	ByteArrayOutputStream Out;
	int Code;
	int Status;

	/* Refusal: a reply other than OK, thrown from where it is found */
	static class Refusal extends Exception
	{
		int Code;
		int Status;

		Refusal(int code, int status, String text)
		{
			super(text);
			Code = code;
			Status = status;
		}
	}

	/* An open record file */
	static class QmFile
	{
		File Dir;
		boolean Mapping = true;

		QmFile(File dir)
		{
			Dir = dir;
		}
	}

	/* An open sequential file */
	static class SeqFile
	{
		File Path;
		long Position = 0;

		SeqFile(File path)
		{
			Path = path;
		}
	}

	/* main method */

	public static void main(String[] args)
		throws Exception
	{
		int i;
		int Port = 4243;
		int CliPort = -1;
		String[] pair;

		for (i = 0; i < args.length; i++)
		{
			switch (args[i])
			{
			case "-port": Port = Integer.parseInt(args[++i]); break;
			case "-CLIPORT": CliPort = Integer.parseInt(args[++i]); break;
			case "-root": Root = new File(args[++i]); break;
			case "-encrypt": OfferEncryption = true; break;
			case "-ecs": OfferECS = true; break;
			case "-user":
				pair = args[++i].split(":", 2);
				Users.put(pair[0], pair.length > 1 ? pair[1] : "");
				break;
			}
		}

		if (CliPort >= 0)
		{
			new QmServer(new Socket(InetAddress.getLoopbackAddress(), CliPort), true).Serve();
			System.exit(0);
		}

		ServerSocket listener = new ServerSocket(Port, 50, InetAddress.getLoopbackAddress());
		System.out.println(listener.getLocalPort());
		System.out.flush();

		while (true)
		{
			Socket s = listener.accept();
			new Thread(() -> new QmServer(s, false).Serve()).start();
		}
	}

	/* Constructor */

	QmServer(Socket s, boolean local)
	{
		skt = s;
		Local = local;
		if (local) UserName = System.getProperty("user.name");

		synchronized (Locks)
		{
			UserNo = ++UserCount;
		}
	}

	/* Serve method: one session, request by request, until Quit or PoolIdle */

	void Serve()
	{
		byte[] hdr = new byte[6];
		int type = 0;

		try
		{
			DataInputStream istream = new DataInputStream(skt.getInputStream());
			OutputStream ostream = skt.getOutputStream();

			if (!Local)
				ostream.write(("R" + REVISION + (OfferEncryption ? "E" : "") + (OfferECS ? "U" : "") + "\u0006").getBytes(ISO));

			while (type != 1 && type != 63)
			{
				istream.readFully(hdr);
				type = oconv_isl(hdr, 4);
				In = new byte[oconv_ill(hdr, 0) - 6];
				istream.readFully(In);
				if (PacketKey != null && In.length > 0) In = Crypt(Cipher.DECRYPT_MODE, In, PacketKey, PKT_IV);
				ostream.write(Answer(type, PacketKey));
			}
		}
		catch (IOException e) {}
		finally
		{
			ReleaseAll();
			try { skt.close(); } catch (IOException e) {}
		}
	}

	/* Answer method: serve one request and build its reply, encrypted with the key in force before it */

	byte[] Answer(int type, byte[] key)
		throws IOException
	{
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		byte[] payload;

		Pos = 0;
		Out = new ByteArrayOutputStream();
		Code = SV$OK;
		Status = 0;

		try
		{
			Request(type);
		}
		catch (Refusal r)
		{
			Refuse(r.Code, r.Status, r.getMessage());
		}
		catch (Exception e)
		{
			Refuse(SV$ON_ERROR, 0, "Request " + type + " failed: " + e);
		}

		payload = Out.toByteArray();
		if (key != null && payload.length > 0) payload = Crypt(Cipher.ENCRYPT_MODE, payload, key, PKT_IV);

		packet.write(iconv_ill(payload.length + 10));
		packet.write(iconv_isl(Code));
		packet.write(iconv_ill(Status));
		packet.write(payload);
		return packet.toByteArray();
	}

	/* Refuse method */

	void Refuse(int code, int status, String text)
	{
		Code = code;
		Status = status;
		Out.reset();
		Put(text.getBytes(ISO));
	}

	/* Request method: the requests that the stand-in serves */

	void Request(int type)
		throws Exception
	{
		switch (type)
		{
		case 1: case 63: break;	// Quit, PoolIdle: Serve ends the session
		case 3: SetAccount(RestString()); break;	// Account
		case 4: Open(); break;
		case 5: FileVars.set(NextIsl() - 1, null); break;	// Close
		case 6: case 7: case 8: case 9: case 10: Read(type); break;
		case 11: Select(); break;
		case 12: Take(SelectList(NextIsl()), 1); break;	// ReadNext
		case 13: SelectList(NextIsl()).clear(); break;	// ClearSelect
		case 14: Take(SelectList(NextIsl()), Integer.MAX_VALUE); break;	// ReadList
		case 15: Unlock(Record(RecordFile(NextIsl()), RestString()).getAbsolutePath()); break;
		case 16: case 17: case 18: case 19: Write(type); break;
		case 20: Call(); break;
		case 21: Waiting = null; Command(RestString().trim().split(" +")); break;
		case 22: Respond(RestString().trim()); break;
		case 23: Waiting = null; break;	// EndCommand
		case 24: case 10001: case 10003: Login(type != 24); break;
		case 25: Put(iconv_ill(REVISION)); Out.write(1); break;	// LocalLogin
		case 26: SelectIndex(); break;
		case 27: case 28: throw new Refusal(SV$ON_ERROR, 0, "Package " + RestString() + " is not licensed");
		case 30: RecordLock(); break;
		case 31: ClearFile(RecordFile(NextIsl())); break;
		case 34: RecordLocked(); break;
		case 35: PutText(String.join(String.valueOf(FM), IndexNames(RecordFile(NextIsl())))); break;
		case 36: Indices2(); break;
		case 42: case 43: SetPos(type == 42 ? "" : "\uFFFF"); break;	// SetLeft, SetRight
		case 44: case 45: Step(type == 45); break;	// SelectLeft, SelectRight
		case 46: RecordFile(NextIsl()).Mapping = NextIsl() != 0; break;
		case 47: Select(); Take(SelectList(oconv_isl(In, 2)), 100); break;	// SelectPartial
		case 48: Take(SelectList(NextIsl()), 100); break;	// NextPartial
		case 50: GetVar(RestString()); break;
		case 52: case 53: case 67: case 68: Conversion(type); break;
		case 54: Evaluate(); break;
		case 57: case 58: WriteSeqKey(type == 58); break;
		case 59: CreateObject(); break;
		case 60: if (Objects.remove(NextIsl()) == null) throw new Refusal(SV$ON_ERROR, 0, "No such object"); break;
		case 61: SetProperty(); break;
		case 62: GetProperty(); break;
		case 69: Txn(NextIsl()); break;
		case 70: OpenSeq(); break;
		case 71: ReadSeq(); break;
		case 72: case 76: WriteSeq(type == 72); break;	// WriteSeq, WriteBlk
		case 73: WeofSeq(); break;
		case 74: Seek(); break;
		case 75: ReadBlk(); break;
		case 77: case 78: Trans(type == 77); break;
		case 79: SystemValue(NextIll()); break;
		case 10000: PacketKey = Xor(In, PKT_KEY); break;	// Encrypted
		case 10002: CS = StandardCharsets.UTF_8; break;	// ECS
		default: throw new Refusal(SV$ON_ERROR, 0, "Request type " + type + " is not served by the stand-in");
		}
	}

	/* Connections and session values */

	/* Login method: 24 plain, 10001 encrypted, 10003 pool (encrypted) */

	void Login(boolean encrypted)
		throws Refusal
	{
		String user;
		String password;

		if (encrypted) In = Crypt(Cipher.DECRYPT_MODE, In, LGN_KEY.getBytes(ISO), LGN_IV);

		user = NextString(NextIsl(), true);
		password = NextString(NextIsl(), true);

		if (!password.equals(Users.get(user)))
			throw new Refusal(SV$ON_ERROR, 0, "Invalid user name or password");

		UserName = user;

		if (Pos < In.length)
		{
			NextIsl();
			SetAccount(NextString(NextIsl(), true));
		}
	}

	/* SetAccount method: Account, Logto and the account of a pool login */

	void SetAccount(String name)
		throws Refusal
	{
		File dir = Path(Root, name);

		if (!dir.isDirectory())
			throw new Refusal(SV$ON_ERROR, 0, "Account " + name + " does not exist");

		Account = dir.getAbsoluteFile().toPath().normalize().toFile();
	}

	/* Path method: an absolute path as it is, else relative to base */

	static File Path(File base, String name)
	{
		return new File(name).isAbsolute() ? new File(name) : new File(base, name);
	}

	/* GetVar method */

	void GetVar(String name)
		throws Refusal
	{
		switch (name)
		{
		case "@WHO": PutText(Account.getName()); break;
		case "@LOGNAME": PutText(UserName); break;
		case "@USERNO": PutText(String.valueOf(UserNo)); break;
		case "@PATH": PutText(Account.getPath()); break;
		default: throw new Refusal(SV$ERROR, 0, "");
		}
	}

	/* SystemValue method: System(11) and System(18) */

	void SystemValue(int code)
		throws Refusal
	{
		if (code == 11)
			PutText(String.valueOf(SelectList(0).size()));
		else if (code == 18)
			PutText(String.valueOf(UserNo));
		else
			throw new Refusal(SV$ERROR, 0, "");
	}

	/* Files and records */

	/* OpenFile method: a file of the account, or its dictionary (DICT NAME); null when missing */

	QmFile OpenFile(String name)
	{
		File dir = name.startsWith("DICT ") ? new File(Account, name.substring(5).trim() + ".DIC") : new File(Account, name);

		return dir.isDirectory() ? new QmFile(dir) : null;
	}

	/* Open method */

	void Open()
		throws Refusal
	{
		QmFile f = OpenFile(RestString());

		if (f == null) throw new Refusal(SV$ELSE, 0, "");

		FileVars.add(f);
		Put(iconv_isl(FileVars.size()));
	}

	/* RecordFile method: the open record file of a file number */

	QmFile RecordFile(int n)
		throws Refusal
	{
		Object f = (n >= 1 && n <= FileVars.size()) ? FileVars.get(n - 1) : null;

		if (!(f instanceof QmFile)) throw new Refusal(SV$ON_ERROR, 0, "File " + n + " is not open");
		return (QmFile)f;
	}

	/* Record method: the path of a record, refusing an id that cannot be a file name */

	File Record(QmFile f, String id)
		throws Refusal
	{
		if (id.isEmpty() || id.indexOf('/') >= 0 || id.equals(".") || id.equals(".."))
			throw new Refusal(SV$ON_ERROR, 0, "Invalid record id " + id);

		return new File(f.Dir, id);
	}

	/* Load method: a record's data as the client sees it, or null when missing */

	String Load(QmFile f, File r)
		throws IOException
	{
		String data;

		if (Txn != null && Txn.containsKey(r))
			data = Txn.get(r);
		else
			data = r.isFile() ? new String(Files.readAllBytes(r.toPath()), CS) : null;

		return (data != null && f.Mapping) ? data.replace('\n', FM) : data;
	}

	/* Ids method: the sorted record ids of a file, with this session's held back writes */

	TreeSet<String> Ids(QmFile f)
	{
		TreeSet<String> ids = new TreeSet<>();

		for (File r : f.Dir.listFiles())
			if (r.isFile()) ids.add(r.getName());

		if (Txn != null)
			for (Map.Entry<File, String> e : Txn.entrySet())
				if (e.getKey().getParentFile().equals(f.Dir))
				{
					if (e.getValue() == null) ids.remove(e.getKey().getName());
					else ids.add(e.getKey().getName());
				}

		return ids;
	}

	/* Read method: Read, Readl, Readlw, Readu, Readuw */

	void Read(int type)
		throws Exception
	{
		QmFile f = RecordFile(NextIsl());
		File r = Record(f, RestString());
		String data;

		if (type != 6) Lock(r.getAbsolutePath(), type >= 9, type == 8 || type == 10);

		data = Load(f, r);
		if (data == null) throw new Refusal(SV$ELSE, 0, "");
		PutText(data);
	}

	/* Write method: Write, Writeu, Delete, Deleteu */

	void Write(int type)
		throws Exception
	{
		QmFile f = RecordFile(NextIsl());
		File r;

		if (type <= 17)
		{
			r = Record(f, NextString(NextIsl(), false));
			Update(f, r, RestString(), type == 17);
		}
		else
		{
			Update(f, Record(f, RestString()), null, type == 19);
		}
	}

	/* Update method: write or delete (data null) a record not update-locked by another user */

	void Update(QmFile f, File r, String data, boolean keep)
		throws IOException, Refusal
	{
		String key = r.getAbsolutePath();
		int holder;

		if (data != null && f.Mapping) data = data.replace(FM, '\n');

		synchronized (Locks)
		{
			holder = Holder(key, false);
			if (holder != 0) throw new Refusal(SV$LOCKED, holder, "");

			if (Txn != null)
				Txn.put(r, data);
			else
				Store(r, data);

			if (!keep) Unlock(key);
		}
	}

	/* WriteSeqKey method: write under 1 + the highest numeric id */

	void WriteSeqKey(boolean keep)
		throws Exception
	{
		QmFile f = RecordFile(NextIsl());
		String data = RestString();
		long high = 0;
		String key;
		File r;

		synchronized (Locks)
		{
			for (String id : Ids(f))
				if (id.matches("[0-9]{1,18}")) high = Math.max(high, Long.parseLong(id));

			key = String.valueOf(high + 1);
			r = Record(f, key);
			if (keep) Lock(r.getAbsolutePath(), true, false);
			Update(f, r, data, keep);
		}
		PutText(key);
	}

	/* ClearFile method */

	void ClearFile(QmFile f)
	{
		for (File r : f.Dir.listFiles())
			if (r.isFile()) r.delete();
	}

	/* Txn method: 1 begins, 2 commits, 3 rolls back */

	void Txn(int mode)
		throws IOException
	{
		LinkedHashMap<File, String> held = Txn;

		Txn = (mode == 1) ? new LinkedHashMap<>() : null;

		if (mode == 2 && held != null)
			for (Map.Entry<File, String> e : held.entrySet())
				Store(e.getKey(), e.getValue());
	}

	/* Store method: write a record to disk, or delete it (data null) */

	void Store(File r, String data)
		throws IOException
	{
		if (data == null)
			r.delete();
		else
			Files.write(r.toPath(), data.getBytes(CS));
	}

	/* Locks */

	/* Holder method: another user whose lock stops this one, or 0 */

	int Holder(String key, boolean update)
	{
		TreeMap<Integer, Boolean> holders = Locks.get(key);

		if (holders != null)
			for (Map.Entry<Integer, Boolean> e : holders.entrySet())
				if (e.getKey() != UserNo && (update || e.getValue())) return e.getKey();

		return 0;
	}

	/* Lock method: take a lock, waiting for it when told to; else LOCKED with the holder's number */

	void Lock(String key, boolean update, boolean wait)
		throws Refusal, InterruptedException
	{
		int holder;

		synchronized (Locks)
		{
			while ((holder = Holder(key, update)) != 0 && wait) Locks.wait();

			if (holder != 0) throw new Refusal(SV$LOCKED, holder, "");
			Locks.computeIfAbsent(key, k -> new TreeMap<>()).merge(UserNo, update, Boolean::logicalOr);
		}
	}

	/* Unlock method */

	void Unlock(String key)
	{
		synchronized (Locks)
		{
			TreeMap<Integer, Boolean> holders = Locks.get(key);

			if (holders != null && holders.remove(UserNo) != null && holders.isEmpty()) Locks.remove(key);
			Locks.notifyAll();
		}
	}

	/* ReleaseAll method: the session's locks, when it ends */

	void ReleaseAll()
	{
		synchronized (Locks)
		{
			for (String key : new ArrayList<>(Locks.keySet())) Unlock(key);
		}
	}

	/* RecordLock method */

	void RecordLock()
		throws Exception
	{
		QmFile f = RecordFile(NextIsl());
		int mode = NextIsl();

		Lock(Record(f, RestString()).getAbsolutePath(), (mode & 1) != 0, (mode & 2) != 0);
	}

	/* RecordLocked method: 0 none, 1 shared, 2 update, with the holder in ServerStatus */

	void RecordLocked()
		throws Refusal
	{
		String key = Record(RecordFile(NextIsl()), RestString()).getAbsolutePath();
		TreeMap<Integer, Boolean> holders;

		synchronized (Locks)
		{
			holders = Locks.get(key);

			if (holders == null)
			{
				Put(iconv_isl(0));
				return;
			}

			Status = holders.firstKey();
			Put(iconv_isl(holders.firstEntry().getValue() ? 2 : 1));
		}
	}

	/* Select lists */

	/* SelectList method: select list 0 to 10 */

	LinkedList<String> SelectList(int n)
		throws Refusal
	{
		if (n < 0 || n > 10) throw new Refusal(SV$ON_ERROR, 0, "Invalid select list " + n);
		return Lists.computeIfAbsent(n, k -> new LinkedList<>());
	}

	/* Select method */

	void Select()
		throws Refusal
	{
		QmFile f = RecordFile(NextIsl());
		LinkedList<String> list = SelectList(NextIsl());

		list.clear();
		list.addAll(Ids(f));
	}

	/* Take method: up to max ids from the front of a list, joined by field marks; ELSE when empty */

	void Take(LinkedList<String> list, int max)
		throws Refusal
	{
		StringBuilder ids = new StringBuilder();

		if (list.isEmpty()) throw new Refusal(SV$ELSE, 0, "");

		while (max-- > 0 && !list.isEmpty())
			ids.append(ids.length() > 0 ? String.valueOf(FM) : "").append(list.removeFirst());

		PutText(ids.toString());
	}

	/* Indices */

	/* IndexNames method: the indices declared on a file (kept in NAME.IDX beside it) */

	List<String> IndexNames(QmFile f)
		throws IOException
	{
		File declared = new File(f.Dir.getPath() + ".IDX");

		return declared.isFile() ? Files.readAllLines(declared.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
	}

	/* RequireIndex method: ON_ERROR when no such index is declared */

	void RequireIndex(QmFile f, String name)
		throws IOException, Refusal
	{
		if (!IndexNames(f).contains(name)) throw new Refusal(SV$ON_ERROR, 0, "No index " + name);
	}

	/* IndexKeys method: each key of an index with the ids of the records that hold it */

	TreeMap<String, List<String>> IndexKeys(QmFile f, String name)
		throws Exception
	{
		TreeMap<String, List<String>> keys = new TreeMap<>();
		String key;

		RequireIndex(f, name);

		for (String id : Ids(f))
		{
			key = Value(f, name, id, Load(f, new File(f.Dir, id)), false);
			if (!key.isEmpty()) keys.computeIfAbsent(key, k -> new ArrayList<>()).add(id);
		}
		return keys;
	}

	/* Indices2 method: an index's dictionary item */

	void Indices2()
		throws Exception
	{
		QmFile f = RecordFile(NextIsl());
		String name = RestString();

		if (!IndexNames(f).contains(name)) throw new Refusal(SV$ELSE, 0, "");
		PutText(Load(Dictionary(f), Record(Dictionary(f), name)));
	}

	/* SelectIndex method */

	void SelectIndex()
		throws Exception
	{
		QmFile f = RecordFile(NextIsl());
		LinkedList<String> list = SelectList(NextIsl());
		String name = NextString(NextIsl(), true);
		List<String> ids = IndexKeys(f, name).get(NextString(NextIsl(), true));

		list.clear();
		if (ids != null) list.addAll(ids);
	}

	/* SetPos method: SetLeft ("" is before the first key) and SetRight (\uFFFF after the last) */

	void SetPos(String at)
		throws Exception
	{
		int n = NextIsl();
		String name = RestString();

		RequireIndex(RecordFile(n), name);
		ScanPos.put(n + " " + name, at);
	}

	/* Step method: SelectRight and SelectLeft, to the next key and its ids */

	void Step(boolean right)
		throws Exception
	{
		int n = NextIsl();
		LinkedList<String> list = SelectList(NextIsl());
		String name = RestString();
		TreeMap<String, List<String>> keys = IndexKeys(RecordFile(n), name);
		String scan = n + " " + name;
		String key = ScanPos.getOrDefault(scan, "");

		key = right ? keys.higherKey(key) : keys.lowerKey(key);
		list.clear();

		if (key == null)
		{
			ScanPos.put(scan, right ? "\uFFFF" : "");
			Status = 1;
			return;
		}

		ScanPos.put(scan, key);
		list.addAll(keys.get(key));
		PutText(key);
	}

	/* Commands */

	/* Command method: CREATE.FILE, CREATE.INDEX and COUNT; a missing file name prompts for it */

	void Command(String[] words)
		throws Exception
	{
		String verb = words[0];
		QmFile f;

		if (!verb.equals("CREATE.FILE") && !verb.equals("CREATE.INDEX") && !verb.equals("COUNT"))
		{
			PutText("Verb " + verb + " is not known to the stand-in");
			return;
		}

		if (words.length < 2)
		{
			Waiting = words;
			throw new Refusal(SV$PROMPT, 0, "File name: ");
		}

		if (verb.equals("CREATE.FILE"))
		{
			PutText(new File(Account, words[1]).mkdir() && new File(Account, words[1] + ".DIC").mkdir()
				? "Created file " + words[1] : "File " + words[1] + " cannot be created");
			return;
		}

		f = OpenFile(words[1]);

		if (f == null)
			PutText("File " + words[1] + " not found");
		else if (verb.equals("COUNT"))
			PutText(Ids(f).size() + " record(s) counted.");
		else
			CreateIndex(f, words.length > 2 ? words[2] : "");
	}

	/* CreateIndex method: declare an index on a D item of the file's dictionary */

	void CreateIndex(QmFile f, String item)
		throws Exception
	{
		File declared = new File(f.Dir.getPath() + ".IDX");
		List<String> names = IndexNames(f);

		if (item.isEmpty() || DictItem(f, item) == null)
		{
			PutText("No D item " + item + " in the dictionary");
			return;
		}

		if (!names.contains(item)) names.add(item);
		Files.write(declared.toPath(), names, StandardCharsets.UTF_8);
		PutText("Index " + item + " created");
	}

	/* Respond method: the answer to a prompt for a file name */

	void Respond(String answer)
		throws Exception
	{
		String[] words = Waiting;

		if (words == null) throw new Refusal(SV$ON_ERROR, 0, "No command is waiting for a response");

		if (answer.isEmpty()) throw new Refusal(SV$PROMPT, 0, "File name: ");

		Waiting = null;
		Command((words[0] + " " + answer).split(" +"));
	}

	/* Subroutines and objects */

	/* NextArgs method: an argument count, then each argument (ill length, data, pad) */

	String[] NextArgs()
	{
		String[] args = new String[NextIsl()];
		int i;

		for (i = 0; i < args.length; i++)
			args[i] = NextString(NextIll(), true);

		return args;
	}

	/* Call method: the catalogue holds one subroutine, COUNT.RECORDS(FILE.NAME, COUNT) */

	void Call()
		throws Refusal
	{
		String name = NextString(NextIsl(), true);
		String[] args = NextArgs();
		QmFile f;
		String count;

		if (!name.equals("COUNT.RECORDS")) throw new Refusal(SV$ON_ERROR, 0, name + " is not in the catalogue");
		if (args.length != 2) throw new Refusal(SV$ON_ERROR, 0, "COUNT.RECORDS takes 2 arguments");

		f = OpenFile(args[0]);
		if (f == null) throw new Refusal(SV$ON_ERROR, 0, "File " + args[0] + " not found");

		count = String.valueOf(Ids(f).size());
		if (!count.equals(args[1])) PutArg(2, count);
	}

	/* LiveObject method: the properties of a live object */

	HashMap<String, String> LiveObject(int handle)
		throws Refusal
	{
		HashMap<String, String> properties = Objects.get(handle);

		if (properties == null) throw new Refusal(SV$ON_ERROR, 0, "Object " + handle + " is not live");
		return properties;
	}

	/* CreateObject method */

	void CreateObject()
	{
		NextString(NextIsl(), true);
		NextArgs();
		Objects.put(++ObjectCount, new HashMap<>());
		Put(iconv_isl(ObjectCount));
	}

	/* SetProperty method: the first value is stored under the name */

	void SetProperty()
		throws Refusal
	{
		HashMap<String, String> properties = LiveObject(NextIsl());
		String name = NextString(NextIsl(), true);
		String[] args = NextArgs();

		properties.put(name, args.length > 0 ? args[0] : "");
	}

	/* GetProperty method */

	void GetProperty()
		throws Refusal
	{
		HashMap<String, String> properties = LiveObject(NextIsl());

		PutArg(0, properties.getOrDefault(NextString(NextIsl(), true), ""));
	}

	/* Conversions, expressions and translation */

	/* Conversion method: IConv, OConv, IConvs, OConvs */

	void Conversion(int type)
		throws Refusal
	{
		String data = NextString(NextIll(), false);
		String code = RestString();

		if (type <= 53)
			PutText(Convert(code, data, type == 52));
		else
			PutText(ConvertEach(code, data, type == 67));
	}

	/* Convert method: MCU, MCL, MDn; bad data gives ERROR status 1, an unknown code status 2 */

	static String Convert(String code, String data, boolean input)
		throws Refusal
	{
		BigDecimal number;
		int n;

		if (code.equals("MCU")) return data.toUpperCase();
		if (code.equals("MCL")) return data.toLowerCase();
		if (!code.matches("MD[0-9]")) throw new Refusal(SV$ERROR, 2, "");
		if (data.isEmpty()) return "";

		try
		{
			number = new BigDecimal(data);
		}
		catch (NumberFormatException e)
		{
			throw new Refusal(SV$ERROR, 1, "");
		}

		n = code.charAt(2) - '0';

		if (input) return number.movePointRight(n).setScale(0, RoundingMode.HALF_UP).toPlainString();
		return number.movePointLeft(n).setScale(n, RoundingMode.HALF_UP).toPlainString();
	}

	/* ConvertEach method: convert each field, value and subvalue, keeping the marks */

	static String ConvertEach(String code, String data, boolean input)
		throws Refusal
	{
		StringBuilder result = new StringBuilder();
		int start = 0;
		int i;

		for (i = 0; i <= data.length(); i++)
			if (i == data.length() || (data.charAt(i) >= SM && data.charAt(i) <= FM))
			{
				result.append(Convert(code, data.substring(start, i), input));
				if (i < data.length()) result.append(data.charAt(i));
				start = i + 1;
			}

		return result.toString();
	}

	/* Dictionary method: the dictionary of a file */

	QmFile Dictionary(QmFile f)
	{
		return new QmFile(new File(f.Dir.getPath() + ".DIC"));
	}

	/* DictItem method: the fields of a D item of a file's dictionary, or null */

	String[] DictItem(QmFile f, String name)
		throws Exception
	{
		QmFile dictionary = Dictionary(f);
		String data = Load(dictionary, Record(dictionary, name));
		String[] fields = (data == null) ? null : data.split(String.valueOf(FM), -1);

		return (fields != null && fields.length > 1 && fields[0].startsWith("D")) ? fields : null;
	}

	/* Field method: field n of a record */

	static String Field(String data, int n)
	{
		String[] fields = data.split(String.valueOf(FM), -1);

		return (n >= 1 && n <= fields.length) ? fields[n - 1] : "";
	}

	/* Value method: a field number, @ID or a D item of a record; with its conversion when asked */

	String Value(QmFile f, String spec, String id, String data, boolean convert)
		throws Exception
	{
		String[] item;
		String value;

		if (spec.equals("@ID")) return id;
		if (spec.matches("[0-9]{1,9}")) return Field(data, Integer.parseInt(spec));

		item = DictItem(f, spec);
		if (item == null) throw new Refusal(SV$ERROR, 0, "");

		value = Field(data, Integer.parseInt(item[1].trim()));
		return (convert && item.length > 2 && !item[2].isEmpty()) ? Convert(item[2], value, false) : value;
	}

	/* Evaluate method: Evaluate, and EvalConv with the byte 1 */

	void Evaluate()
		throws Exception
	{
		QmFile f = RecordFile(NextIsl());
		int ExpLen = NextIsl();
		int InpLen = NextIll();
		int IdLen = NextIsl();
		String expression = NextString(ExpLen, false);
		String data = NextString(InpLen, false);
		String id = NextString(IdLen, false);

		PutText(Value(f, expression, id, data, Pos < In.length && In[Pos] == 1));
	}

	/* Trans method: Trans (with the item's conversion) and RTrans (raw) */

	void Trans(boolean convert)
		throws Exception
	{
		int NameLen = NextIll();
		int IdLen = NextIll();
		int FieldLen = NextIll();
		String name = NextString(NameLen, false);
		String id = NextString(IdLen, false);
		String field = NextString(FieldLen, false);
		QmFile f = OpenFile(name);
		String data;

		if (f == null) throw new Refusal(SV$ON_ERROR, 0, "File " + name + " not found");

		data = Load(f, Record(f, id));
		if (data == null)
			PutText(In[Pos] == 'C' ? id : "");
		else
			PutText(Value(f, field, id, data, convert));
	}

	/* Sequential files */

	/* SeqFileVar method: the open sequential file of a file number */

	SeqFile SeqFileVar(int n)
		throws Refusal
	{
		Object f = (n >= 1 && n <= FileVars.size()) ? FileVars.get(n - 1) : null;

		if (!(f instanceof SeqFile)) throw new Refusal(SV$ON_ERROR, 0, "File " + n + " is not open for sequential access");
		return (SeqFile)f;
	}

	/* OpenSeq method: dir FM name FM hexmode; ELSE (with a file number) when the file does not exist yet */

	void OpenSeq()
		throws Refusal
	{
		String[] parts = RestString().split(String.valueOf(FM), -1);
		File dir = Path(Account, parts[0]);
		SeqFile s;

		if (!dir.isDirectory() || parts.length < 2) throw new Refusal(SV$ON_ERROR, 0, "Directory " + parts[0] + " not found");

		s = new SeqFile(new File(dir, parts[1]));
		FileVars.add(s);
		Put(iconv_isl(FileVars.size()));
		if (!s.Path.isFile()) Code = SV$ELSE;
	}

	/* ReadSeq method: the next line without its newline; ELSE at the end */

	void ReadSeq()
		throws Exception
	{
		SeqFile s = SeqFileVar(NextIsl());
		int c = -1;

		if (s.Path.isFile())
			try (RandomAccessFile raf = new RandomAccessFile(s.Path, "r"))
			{
				raf.seek(s.Position);
				while ((c = raf.read()) >= 0 && c != '\n') Out.write(c);
				s.Position = raf.getFilePointer();
			}

		if (c < 0 && Out.size() == 0) throw new Refusal(SV$ELSE, 0, "");
	}

	/* WriteSeq method: WriteSeq (the data and a newline) and WriteBlk (the bytes) at the position */

	void WriteSeq(boolean line)
		throws Exception
	{
		SeqFile s = SeqFileVar(NextIsl());

		try (RandomAccessFile raf = new RandomAccessFile(s.Path, "rw"))
		{
			raf.seek(s.Position);
			raf.write(In, Pos, In.length - Pos);
			if (line) raf.write('\n');
			s.Position = raf.getFilePointer();
		}
	}

	/* WeofSeq method: truncate at the position */

	void WeofSeq()
		throws Exception
	{
		SeqFile s = SeqFileVar(NextIsl());

		try (RandomAccessFile raf = new RandomAccessFile(s.Path, "rw"))
		{
			raf.setLength(s.Position);
		}
	}

	/* Seek method: from 0 the start, 1 the position, 2 the end */

	void Seek()
		throws Refusal
	{
		SeqFile s = SeqFileVar(NextIsl());
		int from = NextIsl();
		long offset = NextIll();

		s.Position = Math.max(0, offset + (from == 1 ? s.Position : from == 2 ? s.Path.length() : 0));
	}

	/* ReadBlk method: up to size bytes; ELSE at the end */

	void ReadBlk()
		throws Exception
	{
		SeqFile s = SeqFileVar(NextIsl());
		byte[] block = new byte[NextIll()];
		int n = -1;

		if (s.Path.isFile())
			try (RandomAccessFile raf = new RandomAccessFile(s.Path, "r"))
			{
				raf.seek(s.Position);
				n = raf.read(block);
			}

		if (n <= 0) throw new Refusal(SV$ELSE, 0, "");
		s.Position += n;
		Out.write(block, 0, n);
	}

	/* Request reading and reply writing */

	int NextIsl()
	{
		Pos += 2;
		return oconv_isl(In, Pos - 2);
	}

	int NextIll()
	{
		Pos += 4;
		return oconv_ill(In, Pos - 4);
	}

	/* NextString method: len bytes in the session's charset, then the pad byte when asked */

	String NextString(int len, boolean padded)
	{
		String s = new String(In, Pos, len, CS);

		Pos += (padded && len % 2 != 0) ? len + 1 : len;
		return s;
	}

	String RestString()
	{
		return NextString(In.length - Pos, false);
	}

	void Put(byte[] b)
	{
		Out.write(b, 0, b.length);
	}

	void PutText(String s)
	{
		Put(s.getBytes(CS));
	}

	/* PutArg method: argument number, length, data and pad */

	void PutArg(int n, String value)
	{
		byte[] b = value.getBytes(CS);

		Put(iconv_isl(n));
		Put(iconv_ill(b.length));
		Put(b);
		if (b.length % 2 != 0) Out.write(0);
	}

	static byte[] iconv_isl(int input)
	{
		return new byte[] {(byte)input, (byte)(input >> 8)};
	}

	static byte[] iconv_ill(int input)
	{
		return new byte[] {(byte)input, (byte)(input >> 8), (byte)(input >> 16), (byte)(input >> 24)};
	}

	static int oconv_isl(byte[] input, int shift)
	{
		return (input[shift] & 0xFF) + ((input[shift + 1] & 0xFF) << 8);
	}

	static int oconv_ill(byte[] input, int shift)
	{
		return oconv_isl(input, shift) + (oconv_isl(input, shift + 2) << 16);
	}

	/* Encryption */

	/* Xor method: the packet key, the client's random bytes XOR a constant */

	static byte[] Xor(byte[] random, String constant)
	{
		byte[] key = constant.getBytes(ISO);
		int i;

		for (i = 0; i < key.length; i++) key[i] ^= random[i];
		return key;
	}

	/* Crypt method: AES/CFB without padding, a fresh cipher for each packet */

	static byte[] Crypt(int mode, byte[] data, byte[] key, String iv)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes(ISO)));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
