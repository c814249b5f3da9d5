package bravilix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class bravilix_2
{
	/* Protocol constants */
	static final String CLIENT_REVISION = "3.4-14";

	static final String LGN_KEY	= "0=0[ormc[f[ncf[3";
	static final String LGN_IV	= "2cm0ryirp3cfhpfc";

	static final String PKT_KEY	= "2u3rr[04[8\u0088=]c[0";
	static final String PKT_IV	= "903h8943ufipc2cn";

	static final int LO_PORT = 50000;
	static final int HI_PORT = 50100;

	/* Context values */
	static final int CX_DISCONNECTED = 0;
	static final int CX_CONNECTED = 1;
	static final int CX_EXECUTING = 2;

	/* Packet types */
	static final int SrvrQuit = 1;
	static final int SrvrGetError = 2;
	static final int SrvrAccount = 3;
	static final int SrvrOpen = 4;
	static final int SrvrClose = 5;
	static final int SrvrRead = 6;
	static final int SrvrReadl = 7;
	static final int SrvrReadlw = 8;
	static final int SrvrReadu = 9;
	static final int SrvrReaduw = 10;
	static final int SrvrSelect = 11;
	static final int SrvrReadNext = 12;
	static final int SrvrClearSelect = 13;
	static final int SrvrReadList = 14;
	static final int SrvrRelease = 15;
	static final int SrvrWrite = 16;
	static final int SrvrWriteu = 17;
	static final int SrvrDelete = 18;
	static final int SrvrDeleteu = 19;
	static final int SrvrCall = 20;
	static final int SrvrExecute = 21;
	static final int SrvrRespond = 22;
	static final int SrvrEndCommand = 23;
	static final int SrvrLogin = 24;
	static final int SrvrLocalLogin = 25;
	static final int SrvrSelectIndex = 26;
	static final int SrvrEnterPackage = 27;
	static final int SrvrExitPackage = 28;
	static final int SrvrOpenQMNet = 29;
	static final int SrvrLockRecord = 30;
	static final int SrvrClearfile = 31;
	static final int SrvrFilelock = 32;
	static final int SrvrFileunlock = 33;
	static final int SrvrRecordlocked = 34;
	static final int SrvrIndices1 = 35;
	static final int SrvrIndices2 = 36;
	static final int SrvrSelectList = 37;
	static final int SrvrSelectIndexv = 38;
	static final int SrvrSelectIndexk = 39;
	static final int SrvrFileinfo = 40;
	static final int SrvrReadv = 41;
	static final int SrvrSetLeft = 42;
	static final int SrvrSetRight = 43;
	static final int SrvrSelectLeft = 44;
	static final int SrvrSelectRight = 45;
	static final int SrvrMarkMapping = 46;
	static final int SrvrSelectPartial = 47;
	static final int SrvrNextPartial = 48;
	static final int SrvrQMNet = 49;
	static final int SrvrGetVar = 50;
	static final int SrvrId = 51;
	static final int SrvrIConv = 52;
	static final int SrvrOConv = 53;
	static final int SrvrEvaluate = 54;
	static final int SrvrEncoding = 55;
	static final int SrvrGetSeqKey = 56;
	static final int SrvrWriteSeqKey = 57;
	static final int SrvrWriteuSeqKey = 58;
	static final int SrvrCreateObject = 59;
	static final int SrvrDestroyObject = 60;
	static final int SrvrSet = 61;
	static final int SrvrGet = 62;
	static final int SrvrPoolIdle = 63;
	static final int SrvrSelectLeftV = 64;
	static final int SrvrSelectRightV = 65;
	static final int SrvrSetNamespace = 66;
	static final int SrvrIConvs = 67;
	static final int SrvrOConvs = 68;
	static final int SrvrTxn = 69;
	static final int SrvrOpenSeq = 70;
	static final int SrvrReadSeq = 71;
	static final int SrvrWriteSeq = 72;
	static final int SrvrWeofSeq = 73;
	static final int SrvrSeek = 74;
	static final int SrvrReadBlk = 75;
	static final int SrvrWriteBlk = 76;
	static final int SrvrTrans = 77;
	static final int SrvrRTrans = 78;
	static final int SrvrSystem = 79;
	static final int SrvrEncrypted = 10000;
	static final int SrvrEncrLogin = 10001;
	static final int SrvrECS = 10002;
	static final int SrvrPoolLogin = 10003;

	/* Other constants */
	static final int MAX_CALL_NAME_LEN = 128;
	static final int MAX_ID_LEN = 255;
	static final int MAX_USERNAME_LEN = 32;
	static final int MAX_VAR_NAME_LEN = 63;

	static final int CON$NO_DLS = 0x0001;
	static final int CON$NO_ENCR = 0x0002;
	static final int CON$MUST_ENCR = 0x0004;
	static final int CON$NO_MSG = 0x0008;
	static final int CON$NO_ECS = 0x0010;
	static final int CON$UTF8 = 0x0020;
	static final int CON$IPV6 = 0x0040;
	static final int CON$MEMTRACE = 0x0080;

	/* Function return codes (stored in ServerError) */
	static final int SV$OK = 0;
	static final int SV$ON_ERROR = 1;
	static final int SV$ELSE = 2;
	static final int SV$ERROR = 3;
	static final int SV$LOCKED = 4;
	static final int SV$PROMPT = 5;

	/* Server status codes (stored in ServerStatus) */
	static final int ER$IID = 3000;

	private int context = CX_DISCONNECTED;

	private boolean EncryptedLogin = false;
	private boolean Encrypted = false;

	private byte[] EncryptionKey;

	private Socket skt;

	private int ServerRevision;
	private boolean ECSmode;

	private byte[] in_pkt;

	private String[] SavedArgs;
	private int NumSavedArgs;

	private byte[] pkt_iv_bytes;

	/* Public variables */

	public int ConnectionType = 0;
	public boolean Debugging = false;
	public int ServerError;
	public int ServerStatus = 0;
	public boolean TrapCallAbort = false;
	public String Error = "";

	/* Constructor */

	public bravilix_2()
		throws IOException
	{
		int i;

		SavedArgs = new String[20];

		for (i = 0; i < 20; i++)
			SavedArgs[i] = "";

		NumSavedArgs = 0;

		pkt_iv_bytes = Compress(PKT_IV);
	}

	/* Public methods and functions */

	public void Call(String SubroutineName, String... Arguments)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		byte[] packet;

		int i;
		int NumArgs;
		int SubroutineNameLen;
		int tempint;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		SubroutineNameLen = SubroutineName.length();

		if (SubroutineNameLen < 1 || SubroutineNameLen > MAX_CALL_NAME_LEN)
		{
			Error = "Illegal subroutine name in call";
			ServerError = SV$ON_ERROR;
			return;
		}

		NumArgs = Arguments.length;

		if (NumArgs > 20)
		{
			Error = "Illegal argument count in call";
			ServerError = SV$ON_ERROR;
			return;
		}

		BaseOutputStream = new ByteArrayOutputStream();

		packet = SendString(SubroutineName);

		BaseOutputStream.write(iconv_isl(SubroutineNameLen));
		BaseOutputStream.write(packet);

		if (packet.length % 2 != 0)
			BaseOutputStream.write(0);

		BaseOutputStream.write(iconv_isl(NumArgs));

		for (i = 0; i < NumArgs; i++)
		{
			SavedArgs[i] = Arguments[i];

			if (Arguments[i] != null)
			{
				packet = SendString(Arguments[i]);
				tempint = packet.length;

				BaseOutputStream.write(iconv_ill(tempint));
				BaseOutputStream.write(packet);

				if (tempint % 2 != 0)
					BaseOutputStream.write(0);
			}
			else
			{
				BaseOutputStream.write(iconv_ill(0));
			}
		}

		NumSavedArgs = NumArgs;
		packet = BaseOutputStream.toByteArray();

		if (MessagePair(SrvrCall, packet))
		{
			if (ServerError != SV$OK)
				return;

			i = 0;

			while (i < in_pkt.length)
			{
				tempint = oconv_isl(in_pkt, i);
				i += 2;

				NumArgs = oconv_ill(in_pkt, i);
				i += 4;

				SavedArgs[tempint - 1] = RecvString(Arrays.copyOfRange(in_pkt, i, i + NumArgs));
				i += NumArgs;

				if (NumArgs % 2 != 0)
					i++;
			}
		}
	}

	public String Change(String String1, String String2, String String3, int Occurrences, int Start)
	{
		String str;

		int i;

		Error = "";

		if (Start < 1)
			Start = 1;

		if (Occurrences < 0)
			Occurrences = 0;

		str = String1;

		if (str.length() == 0)
			return "";

		i = String2.length();

		if (i == 0)
			return str;

		// Find the requested occurrence of the target string
		int pos = -1;
		do {
			pos = str.indexOf(String2, pos + 1);
			if (pos < 0) return str;
		} while (--Start > 0);	

		int len2 = String3.length();
		
		// Replace from the found occurrence onwards (zero count replaces all)
		do {
			str = str.substring(0,  pos) + String3 + str.substring(pos + i);
			pos = str.indexOf(String2,  pos + len2);
			if (pos < 0) return str;
		} while (--Occurrences != 0);
		
		return str;
	}

	// Clear File function
	public void ClearFile(int FileVar)
	{
		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		if (!MessagePair(SrvrClearfile, iconv_isl(FileVar)))
			return;
	}

	// ClearSelect function
	public void ClearSelect(int SelectVar)
	throws IOException
	{
		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		if (!MessagePair(SrvrClearSelect, iconv_isl(SelectVar)))
			return;
	}

	// Close function
	public void Close(int FileVar)
		throws IOException
	{
		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		if (!MessagePair(SrvrClose, iconv_isl(FileVar)))
			return;
	}

	/* Connect function */

	public boolean Connect(String Host, int Port, String Username, String Password, String Account)
	throws IOException 
	{
		Error = "";

		return (OpenConnection(Host, Port, Username, Password, Account, ""));
	}

	public boolean Connected()
	{
		Error = "";
		return ((context == CX_DISCONNECTED) ? false : true);
	}

	// Connect Local (the 'easy' way)
	public boolean ConnectLocal(String Dir)
	throws IOException 
	{
		String command;
	
		String[] cmd;

		boolean ServerECS = false;
		boolean windows;
		String QMSYS;
		boolean result = false;

		ServerSocket server = null;
		int ServerPort = LO_PORT;

		Error = "";
		Encrypted = EncryptedLogin = ECSmode = false;
		
		// Find QM dir

		windows = (File.separatorChar == '\\')?true:false;

		QMSYS = System.getenv("QMSYS");
		if (QMSYS == null || QMSYS.length() == 0)
		{
			QMSYS = System.getenv("QMSYSCLI");
			if (QMSYS == null || QMSYS.length() == 0) QMSYS = windows?"c:\\qmsys":"/usr/qmsys";
		}

		if (windows)
			command = QMSYS + "\\bin\\qm.exe";
		else
			command = QMSYS + "/bin/qm";
		
		// Find a server port
		
		while (!result && ServerPort <= HI_PORT)
		{
			try
			{
				server = new ServerSocket(ServerPort);
				result = true;
			}
			catch (IOException e)
			{
				ServerPort++;
			}
		}

		if (!result)
		{
			Error = "No port available";
			ServerError = SV$ELSE;
			return(false);
		}

		// Start the QM 'server' and accept its connection
		
		cmd = new String[4];
		cmd[0] = command;
		cmd[1] = "-CLIPORT";
		cmd[2] = String.valueOf(ServerPort);
		cmd[3] = "-Q";

		try { 
			Runtime.getRuntime().exec(cmd); 
			skt = server.accept();
			server.close();
		} catch (Exception e) { 
			Error = "QM process start failed";
			ServerError = SV$ELSE;
			return(false);
		} 

		if (MessagePair(SrvrLocalLogin, null))
		{
			if (ServerError != SV$OK) return(false);
		}
		else return(false);
		
		ServerRevision = oconv_ill(in_pkt, 0);
		ServerRevision &= ~0xe0;

		// Determine whether we should use UTF-8
		if (in_pkt.length >= 5 && (in_pkt[4] == 1)) ServerECS = true;
		
		if (ServerECS && ((ConnectionType & CON$NO_ECS) == 0))
		{
			if (MessagePair(SrvrECS, null))
			{
				if (ServerError == SV$OK) ECSmode = true;
			}
		} 

		context = CX_CONNECTED;

		result = MessagePair(SrvrAccount, SendString(Dir));
		
		if (result)
		{
			if (ServerError != SV$OK) result = false;
		}
		
		if (!result)
		{
			MessagePair(SrvrQuit, null);
			skt.close();
			context = CX_DISCONNECTED;
		}
		
		return(result);
	}

	/* Connect Pool function */

	public boolean ConnectPool(String Host, int Port, String Username, String Password, String Account, String Service)
		throws IOException
	{
		Error = "";
		return (OpenConnection(Host, Port, Username, Password, Account, Service));
	}

	/* CreateObject function */

	public int CreateObject(String ClassName, String... Arguments)
		throws IOException
	{
		int i;
		int NumArgs;
		int ClassNameLen;
		int tempint;
		int handle = 0;

		byte[] packet;

		ByteArrayOutputStream BaseOutputStream;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return handle;

		ClassNameLen = ClassName.length();

		if (ClassNameLen < 1 || ClassNameLen > MAX_CALL_NAME_LEN)
		{
			Error = "Illegal class name in CreateObject";
			ServerError = SV$ON_ERROR;
			return handle;
		}

		NumArgs = Arguments.length;

		if (NumArgs > 20)
		{
			Error = "Illegal argument count in CreateObject";
			ServerError = SV$ON_ERROR;
			return handle;
		}

		BaseOutputStream = new ByteArrayOutputStream();

		packet = SendString(ClassName);

		BaseOutputStream.write(iconv_isl(ClassNameLen));
		BaseOutputStream.write(packet);

		if (packet.length % 2 != 0)
			BaseOutputStream.write(0);

		BaseOutputStream.write(iconv_isl(NumArgs));

		for (i = 0; i < NumArgs; i++)
		{
			SavedArgs[i] = Arguments[i];

			if (Arguments[i] != null)
			{
				packet = SendString(Arguments[i]);
				tempint = packet.length;

				BaseOutputStream.write(iconv_ill(tempint));
				BaseOutputStream.write(packet);

				if (tempint % 2 != 0)
					BaseOutputStream.write(0);
			}
			else
			{
				BaseOutputStream.write(iconv_ill(0));
			}
		}

		NumSavedArgs = NumArgs;
		packet = BaseOutputStream.toByteArray();

		if (MessagePair(SrvrCreateObject, packet))
		{
			if (ServerError != SV$OK)
				return handle;

			handle = oconv_isl(in_pkt, 0);

			i = 2;

			while (i < in_pkt.length)
			{
				tempint = oconv_isl(in_pkt, i);
				i += 2;

				NumArgs = oconv_ill(in_pkt, i);
				i += 4;

				SavedArgs[tempint - 1] = RecvString(Arrays.copyOfRange(in_pkt, i, i + NumArgs));
				i += NumArgs;

				if (NumArgs % 2 != 0)
					i++;
			}
		}

		return handle;
	}

	// Count function
	public int Dcount(String String1, String String2)
	{
		int result = 0;

		Error = "";

		int delimiterLen = String2.length();

		if(delimiterLen > 0 && String1.length() > 0) {
			result = 1;
			int pos = 0;
			while((pos = String1.indexOf(String2,  pos)) >= 0) {
				pos += delimiterLen;
				result++;
			}
		}
		return result;
	}

	// Del function
	public String Del(String String1, int FieldNo, int ValueNo, int SubValueNo)
	{
		String str;

		int len;
		int fmark = 0xFE;
		int vmark = 0xFD;
		int svmark = 0xFC;
		int mark = fmark;
		int pos0 = 0;
		int pos1;
		int pos2;

		Error = "";
	
		str = String1;
		len = str.length();
		
		if (len == 0)
			return("");
		
		if (FieldNo < 1)
			FieldNo = 1;
		
		while (--FieldNo != 0)
		{
			pos0 = str.indexOf(fmark,pos0);
			if (pos0 < 0)
				return str;
			pos0++;
		}
		
		/* OK, we're at the start of the field we want to delete */
		
		pos2 = str.indexOf(fmark,pos0);
		
		if (pos2 < 0)
			pos2 = len;
		
		if (ValueNo >= 1)
		{
			mark = vmark;
			pos1 = pos0;
			
			while (--ValueNo != 0)
			{
				pos1 = str.indexOf(vmark,pos1);
				if (pos1 < 0 || pos1 > pos2)
					return str;
				pos1++;
			}
			
			/* The start of the value to be deleted has been found */
			pos0 = pos1;
			
			pos1 = str.indexOf(vmark,pos1);
			if (pos1 >= 0 && pos1 < pos2)
				pos2 = pos1;
			
			if (SubValueNo >= 1)
			{
				mark = svmark;
				pos1 = pos0;
				
				while (--SubValueNo != 0)
				{
					pos1=str.indexOf(svmark,pos1);
					if (pos1 < 0 || pos1 > pos2)
						return str;
					pos1++;
				}
				
				/* The start of the subvalue to be deleted has been found */
				pos0 = pos1;
				
				pos1 = str.indexOf(svmark,pos1);
				if (pos1 >= 0 && pos1 < pos2)
					pos2 = pos1;
			}
		}
		
		/* If we reach here we have pos0 (the start of the value to be deleted)
		 * and pos2 (either the end of the value, the end of the multivalue,
		 * or the end of the field to be deleted). */
		
		if (pos0 == 0)
		{
			// First value/subvalue
			if (pos2 < len)
				return(str.substring(pos2+1));
			else
				return("");
		}
		
		if (pos2 == len)
		{
			// Last value/subvalue
			return(str.substring(0, pos0-1));
		}

		/* OK, so it's in the middle somewhere. Remove the following separator
		 * if it is of the level being deleted, otherwise the preceding one.
		 */
		 
		if (str.charAt(pos2) == mark) 
		{
			return(str.substring(0,pos0) + str.substring(pos2 + 1));
		}
		
		return(str.substring(0,pos0-1) + str.substring(pos2));
	}

	/* Delete function */

	public void Delete(int FileVar, String RecordID)
	{
		Error = "";
		DeleteRecord(FileVar, RecordID, SrvrDelete);
	}

	/* Deleteu function */

	public void Deleteu(int FileVar, String RecordID)
	{
		Error = "";
		DeleteRecord(FileVar, RecordID, SrvrDeleteu);
	}

	/* DestroyObject function */

	public void DestroyObject(int object)
		throws IOException
	{
		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		if (!MessagePair(SrvrDestroyObject, iconv_isl(object)))
			return;
	}

	/* Disconnect function */

	public void Disconnect()
		throws IOException
	{
		Error = "";

		if (context != CX_DISCONNECTED)
		{
			MessagePair(SrvrQuit, null);
			skt.close();
			context = CX_DISCONNECTED;
		}
	}

	/* EndCommand function */

	public void EndCommand()
	{
		Error = "";

		if (!ContextError(CX_EXECUTING))
		{
			context = CX_CONNECTED;
			if (!MessagePair(SrvrEndCommand, null))
				return;
		}
	}

	/* EnterPackage function */

	public int EnterPackage(String Package)
	{
		Error = "";

		if (ContextError(CX_CONNECTED))
			return 0;

		if (!MessagePair(SrvrEnterPackage, SendString(Package)))
			return 0;

		return oconv_ill(in_pkt, 0);
	}

	public String EvalConv(int FileVar, String Expression, String RecordData, String RecordID)
	{
		Error = "";
		return Eval(FileVar, Expression, RecordData, RecordID, true);
	}

	public String Evaluate(int FileVar, String Expression, String RecordData, String RecordID)
	{
		Error = "";
		return Eval(FileVar, Expression, RecordData, RecordID, false);
	}

	/* Execute function */

	public String Execute(String Command)
	{
		String retval = "";

		Error = "";

		if (ContextError(CX_CONNECTED))
			return retval;

		if (!MessagePair(SrvrExecute, SendString(Command)))
			return retval;

		switch (ServerError)
		{
		case SV$OK:
			retval = RecvString(in_pkt);
			break;
		case SV$PROMPT:
			context = CX_EXECUTING;
			retval = RecvString(in_pkt);
			break;
		}
		return retval;
	}

	/* ExitPackage function */

	public int ExitPackage(String Package)
	{
		Error = "";

		if (ContextError(CX_CONNECTED))
			return 0;

		if (!MessagePair(SrvrExitPackage, SendString(Package)))
			return 0;

		if (ServerError != SV$OK)
			return 0;

		return 1;
	}

	/* Extract function */

	public String Extract(String String1, int FieldNo, int ValueNo, int SubValueNo)
	{
		String str;
		
		int fmark = 0xFE;
		int vmark = 0xFD;
		int svmark = 0xFC;
		int pos0 = 0;
		int pos1 = 0;
		int pos2;

		Error = "";
		
		str = String1;
		
		if (FieldNo < 1)
			FieldNo = 1;
		
		while (--FieldNo > 0)
		{
			pos0 = str.indexOf(fmark,pos0);
			if (pos0 < 0)
				return("");
			pos0++;
		}

		/* OK, we're at the start of the field we want. Find the end of it */
		
		pos2 = str.indexOf(fmark,pos0);
		
		if (pos2 < 0)
			str = str.substring(pos0); // Last field - take to end of string
		else
			str = str.substring(pos0,pos2); // Take up to the mark
		
		if (ValueNo > 0)
		{
			while (--ValueNo > 0)
			{
				pos1 = str.indexOf(vmark,pos1);
				if (pos1 < 0)
					return("");
				pos1++;
			}
			
			/* The start of the value we want has been found - find the end of it */
			
			pos2 = str.indexOf(vmark,pos1);
			
			if (pos2 < 0)
				str = str.substring(pos1); // Last value - take to end of string
			else
				str = str.substring(pos1,pos2); // Take up to the mark
			
			if (SubValueNo > 0)
			{
				pos1 = 0;

				while (--SubValueNo > 0)
				{
					pos1 = str.indexOf(svmark,pos1);
					if (pos1 < 0)
						return("");
					pos1++;
				}
				
				/* The start of the subvalue we want has been found - find the end of it */
				
				pos2 = str.indexOf(svmark,pos1);
				
				if (pos2 < 0)
					str = str.substring(pos1); // Last subvalue - take to end of string
				else
					str = str.substring(pos1,pos2); // Take up to the mark
			}
		}

		return str;
	}

	// Field function
		
	public String Field(String String1, char Delimiter, int FieldNo, int NoOfFields)
	{
		String str;
		
		int pos0 = 0;
		int pos1;

		// Clear error status (do not care about server call pending)
		Error = "";
		
		str = String1;
	
		if (FieldNo < 1)
			FieldNo = 1;
		
		if (NoOfFields < 1)
			NoOfFields = 1;
		
		while (--FieldNo > 0)
		{			
			pos0 = str.indexOf(Delimiter, pos0);
			if (pos0 < 0) return("");
			
			pos0++;
		}

		pos1 = pos0;
		
		while (NoOfFields-- > 0)
		{
			// Get required number of fields
			
			pos1 = str.indexOf(Delimiter, pos1);
			if (pos1 < 0) 
				return(str.substring(pos0));
			pos1++;
		}
		
		return str.substring(pos0, pos1-1);
	}	
	
	// Get function
	public String Get(int Handle, String PropName, String... Arguments)
		throws IOException
		{
			ByteArrayOutputStream BaseOutputStream;

			String retval = "";
			byte[] packet;

			int i;
			int ArgCount;
			int NameLen;
			int ValueLen;

			Error = "";

			if (ContextError(CX_CONNECTED))
				return "";

			NameLen = PropName.length();

			if (NameLen < 1 || NameLen > MAX_CALL_NAME_LEN)
			{
				Error = "Illegal property name in Get";
				ServerError = SV$ON_ERROR;
				return "";
			}

			ArgCount = Arguments.length;

			if (ArgCount > 20)
			{
				Error = "Illegal argument count in GEt";
				ServerError = SV$ON_ERROR;
				return "";
			}

			BaseOutputStream = new ByteArrayOutputStream();

			BaseOutputStream.write(iconv_isl(Handle));
			packet = SendString(PropName);
			BaseOutputStream.write(iconv_isl(NameLen));
			BaseOutputStream.write(packet);
			
			if (packet.length % 2 != 0) {BaseOutputStream.write(0);}

			BaseOutputStream.write(iconv_isl(ArgCount));

			for (i = 0; i < ArgCount; i++)
			{
				SavedArgs[i] = Arguments[i];

				if (Arguments[i] != null)
				{
					packet = SendString(Arguments[i]);
					ValueLen = packet.length;
					BaseOutputStream.write(iconv_ill(ValueLen));
					BaseOutputStream.write(packet);
					
					if (ValueLen % 2 != 0) 
					{
						BaseOutputStream.write(0);
					}
				}
				else
				{
					BaseOutputStream.write(iconv_ill(0));
				}
			}

			NumSavedArgs = ArgCount;
			packet = BaseOutputStream.toByteArray();

			if (MessagePair(SrvrGet, packet))
			{
				if (ServerError != SV$OK) return "";

				i = 0;

				while (i < in_pkt.length)
				{
					NameLen = oconv_isl(in_pkt, i);
					i += 2;
					ValueLen = oconv_ill(in_pkt, i);
					i += 4;
					if (NameLen == 0)
					{
						retval = RecvString(Arrays.copyOfRange(in_pkt,  i,  i + ValueLen));
					} else {
						SavedArgs[NameLen - 1] = RecvString(Arrays.copyOfRange(in_pkt,  i,  i + ValueLen));
					}
					i += ValueLen;
					if (ValueLen % 2 != 0)
					{
						i++;
					}
				}
			}
			return(retval);
	}

	/* GetArg function */

	public String GetArg(int ArgNo)
	{
		// Clear error status (do not care about server call pending)
		Error = "";

		if (ArgNo < 1 || ArgNo > NumSavedArgs)
			return("");

		return SavedArgs[--ArgNo];
	}

	/* GetVar function */

	public String GetVar(String VarName)
	{
		String retval = "";

		Error = "";

		if (!ContextError(CX_CONNECTED))
			if (MessagePair(SrvrGetVar, SendString(VarName)))
				if (ServerError == SV$OK)
					retval = RecvString(in_pkt);

		return retval;
	}

	/* IConv function */

	public String IConv(String String1, String String2)
	{
		Error = "";
		return Convert(SrvrIConv, String1, String2);
	}

	/* IConvs function */

	public String IConvs(String String1, String String2)
	{
		Error = "";
		return Convert(SrvrIConvs, String1, String2);
	}

	/* Indices function */

	public String Indices(int FileVar, String FieldSpec)
		throws IOException
	{
		byte[] packet;

		String retval = "";
		ByteArrayOutputStream BaseOutputStream;
		int packet_type;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return retval;

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(FileVar));

		if (FieldSpec.length() == 0)
		{
			packet_type = SrvrIndices1;
		}
		else
		{
			BaseOutputStream.write(SendString(FieldSpec));
			packet_type = SrvrIndices2;
		}

		packet = BaseOutputStream.toByteArray();

		if (MessagePair(packet_type, packet))
			if (ServerError == SV$OK)
				retval = RecvString(in_pkt);

		return(retval);
	}

	/* Ins function */

	public String Ins(String String1, int FieldNo, int ValueNo, int SubValueNo, String AttrValue)
	{
		/* Set control values to zero */
		int FieldCount = 0;
		int ValueCount = 0;
		int SubValueCount = 0;
		int MarkToInsert = 0;

		String str;
		String result;
		
		int strLen;
		int i;
		int InsAttrValueLen;
		int fmark = 0xFE;
		int vmark = 0xFD;
		int svmark = 0xFC;
		int pos0;
		int pos1;
		int pos2;

		Error = "";

		str = String1;

		strLen = str.length();
		InsAttrValueLen = AttrValue.length();

		if (FieldNo < 1)
			FieldNo = 1;
		
		if (ValueNo < 0)
			ValueNo = 0;
		
		if (SubValueNo < 0)
			SubValueNo = 0;

		pos1 = 0;
		pos2 = strLen;

		/* Find the start of the new field */
	
		if (strLen == 0)
		{	
			/* String is empty - just insert the marks and AttrValue */			
			if (FieldNo > 1)
				FieldCount = FieldNo - 1;
			if (ValueNo > 1)
				ValueCount = ValueNo - 1;
			if (SubValueNo > 1)
				SubValueCount = SubValueNo - 1;
		}
		else
		{
			search:
			{
				/* There is something in the string - find the start of the field */			
				for (i = 1; i < FieldNo; i++)
				{
					pos0 = str.indexOf(fmark, pos1);
					if (pos0 < 0)
					{
						/* There aren't enough fields - stop, but count the number needed */					
						FieldCount = FieldNo - i;	
						if (ValueNo > 1)
							ValueCount = ValueNo - 1;
						if (SubValueNo > 1)
							SubValueCount = SubValueNo - 1;				
						pos1 = strLen;
						break search;
					}
					pos1 = pos0 + 1;
				}
			
				pos0 = str.indexOf(fmark, pos1);
				
				if (pos0 >= 0)
					pos2 = pos0;
				
				/* Now the start of the field we want has been found - find the end of it */
				
				if (ValueNo == 0)
				{
					MarkToInsert = fmark;
					break search;
				}

				/* Find the value to insert before */				
				for (i=1; i<ValueNo; i++)
				{
					pos0 = str.indexOf(vmark, pos1);
					if (pos0 < 0 || pos0 >= pos2)
					{
						/* There aren't enough values - stop, but count the number needed */						
						ValueCount = ValueNo - i;	
						if (SubValueNo > 1)
							SubValueCount = SubValueNo - 1;				
						pos1 = pos2;
						break search;
					}
					pos1 = pos0 + 1;
				}

				pos0 = str.indexOf(vmark, pos1);
			
				if (pos0 >= 0 && pos0 < pos2)
					pos2 = pos0;
			
				/* Now the start of the value we want has been found - find the end of it */
			
				if (SubValueNo == 0)
				{
					MarkToInsert = vmark;
					break search;
				}

				/* Find the subvalue to insert before */
				for (i=1; i<SubValueNo; i++)
				{
					pos0 = str.indexOf(svmark, pos1);
					if (pos0 < 0 || pos0 >= pos2)
					{
						/* There aren't enough subvalues - stop, but count the number needed */							
						SubValueCount = SubValueNo - i;	
						pos1 = pos2;
						break search;
					}
					pos1 = pos0 + 1;
				}

				MarkToInsert = svmark;
			}
		}

		/* At this point, pos1 is the insertion point and the counts
		 * indicate how many marks must be added before the new data.
		 */	
		result = (pos1 != 0) ? str.substring(0,pos1) : "";
	
		if (pos1 == strLen) {MarkToInsert = 0;} // We're adding to the end of a string. Do not want separators.
		else 
		{
			// Drop the separator if the following character is a higher level mark
			i = str.charAt(pos1);
			if (i >= svmark && i <= fmark && i > MarkToInsert) 
			{
				MarkToInsert = 0;
			}
		}
	
		while (FieldCount-- != 0) {result = result + (char)fmark;}
	
		while (ValueCount-- != 0) {result = result + (char)vmark;}
	
		while (SubValueCount-- != 0) {result = result + (char)svmark;}
	
		if (InsAttrValueLen != 0) result = result + AttrValue;

		if (MarkToInsert != 0) {result = result + (char)MarkToInsert;}
	
		if (pos1 < strLen) {result = result + str.substring(pos1);}
		
		return(result);
	
	}

	/* IsECS function */

	public boolean IsECS()
	{
		return ECSmode;
	}

	// Locate function
	public int Locate(String String1, String String2, int FieldNo, int ValueNo, int SubValueNo, String OrderCode)
	{
		String str2;
		String str;
		
		int j;
		int i1;
		int i2;
		int start = 1;
		int len1;
		int len2;
		int pos0;
		int pos1;
		int c;
		int delimiter;
		int ValueFound = 0;
		boolean sorted = false;
		boolean alpha_sort = true;
		boolean ascending_sort = true;
		
		Error = "";
		
		len1 = String1.length();
		
		if (OrderCode.indexOf('A') >= 0)
		{
			sorted = true;
			ascending_sort = true;
		}
		else if (OrderCode.indexOf('D') >= 0)
		{
			sorted = true;
			ascending_sort = false;
		}
		
		if (OrderCode.indexOf('L') >= 0)
		{
			sorted = true;
			alpha_sort = true;
		}
		else if (OrderCode.indexOf('R') >= 0)
		{
			sorted = true;
			alpha_sort = false;
		}
		
		pos0 = 0;
		
		// Trivial check
		
		if (len1 == 0 && String2.length() == 0)
		{
			ValueFound = 1;
		}
		else
		{
			// Set count start value
			if (FieldNo < 1) FieldNo = 1;
			start = FieldNo;

			str2 = String2;
			
			search:
			{
				// Get correct field
				
				for (j=1; j<FieldNo; j++)
				{
					pos1 = str2.indexOf(0xFE,pos0);
					if (pos1 < 0) break search;
					pos0 = pos1 + 1;
				}
				
				if (ValueNo >= 1)
				{
					start = ValueNo;

					pos1 = str2.indexOf(0xFE, pos0);

					if (pos1 >= 0) 
					{
						str2 = str2.substring(pos0, pos1);
					}
					else if (pos0 > 0)
					{ 
						str2 = str2.substring(pos0);
					}
					
					/* Now get correct value */
					
					pos0 = 0;
					
					for (j=1; j<ValueNo; j++)
					{
						pos1 = str2.indexOf(0xFD, pos0);
						if (pos1 < 0) break search;
						pos0 = pos1 + 1;
					}
					
					if (SubValueNo < 1)
					{
						if (pos0 > 0)
						{
							str2 = str2.substring(pos0);
						}
						delimiter = 0xFD;
					}
					else
					{
						/* Search the subvalues of this value */
						start = SubValueNo;

						pos1 = str2.indexOf(0xFD, pos0);

						if (pos1 >= 0)
						{
							str2 = str2.substring(pos0, pos1);
						}
						else if (pos0 > 0)
						{			
							str2 = str2.substring(pos0);
						}

						/* Now get correct subvalue */

						pos0 = 0;

						for (j=1; j<SubValueNo; j++)
						{
							pos1 = str2.indexOf(0xFC, pos0);
							if (pos1 < 0) break search;
							pos0 = pos1 + 1;
						}

						if (pos0 > 0)
						{
							str2 = str2.substring(pos0);
						}
						delimiter = 0xFC;
					}
				}
				else
				{
					if (pos0 > 0)
					{
						str2 = str2.substring(pos0);
					}
					delimiter = 0xFE;
				}

				// At this point the data to search is in str2
						
				if (str2.length() == 0)
				{
					// Empty value
					if (len1 == 0)
						ValueFound = 1;
					break search;
				} 

				pos0 = 0;
				
				do {
					
					pos1 = str2.indexOf(delimiter, pos0);
					
					if (pos1 >= 0) 
					{
						str = str2.substring(pos0, pos1); // A value has been found
					}
					else
					{
						/* No more values (or subvalues) */					
						str = str2.substring(pos0); // Look at to end of string			
					}
					
					if (str.compareTo(String1) == 0)
					{
						ValueFound = 1;
						break;
					}

					if (sorted)
					{
						len2 = str.length();
						if (!alpha_sort && len2 != len1)
						{
							// Right justified: check the leading characters of the longer string against spaces
							j = len2 - len1;
							i1 = 0;
							i2 = 0;
							
							if (j > 0)
							{
								do {
									c = str.codePointAt(i1++) - 32;
								} while (c == 0 && --j != 0);
							}
							else
							{
								do {
									c = 32 - String1.codePointAt(i2++);
								} while (c == 0 && ++j != 0);
							}
							
							if (c == 0) 
							{
								// Only spaces so far - compare the remainders
								if (i1 > 0)
								{
									str = str.substring(i1);
								}
								c = str.compareTo(String1.substring(i2));
							}

							if ((c > 0) == ascending_sort) break; // Stop at the insertion position
						}
						else
						{
							j = str.compareTo(String1);
							
							if ((j == 0 ? len2 > len1 : j > 0) == ascending_sort) break; // Stop at the insertion position
						}
					}
					
					pos0 = pos1+1;
					start++;
					
				} while (pos1 >= 0);
			}
		}
		
		if (ValueFound == 1) return(start);
		else return(-start);
	}

	// Logto function
	public boolean Logto(String Path)
	{
		Error = "";

		if (ContextError(CX_CONNECTED))
			return(false);

		if (!MessagePair(SrvrAccount, SendString(Path)))
			return(false);

		if (ServerError != SV$OK)
			return(false);

		return(true);
	}

	/* MarkMapping function */

	public void MarkMapping(int FileVar, int Function)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(FileVar));
		BaseOutputStream.write(iconv_isl(Function));

		if (!MessagePair(SrvrMarkMapping, BaseOutputStream.toByteArray()))
			return;
	}

	/* NextPartial function */

	public String NextPartial(int ListNo)
	{
		
		String retval = "";
		int pkt_type;
		
		Error = "";
		
		if (ContextError(CX_CONNECTED))
			return retval;
		
		// Entry packet for this list is made up of list #.
		
		byte[] out_pkt = iconv_isl(ListNo);
		
		/* Determine the type of packet to send */
	
		if (this.ServerRevision < 0x02090500) 
			pkt_type = SrvrReadList;
		else 
			pkt_type = SrvrNextPartial;
	
		/* Now send the packet and ensure it succeeds */
		if (MessagePair(pkt_type, out_pkt))
		{
			if (ServerError == SV$OK)
			{
				retval = RecvString(in_pkt);
			}
		}
		return retval;
	}

	/* OConv function */

	public String OConv(String String1, String String2)
	{
		Error = "";
		return Convert(SrvrOConv, String1, String2);
	}

	/* OConvs function */

	public String OConvs(String String1, String String2)
	{
		Error = "";
		return Convert(SrvrOConvs, String1, String2);
	}

	/* Open function */

	public int Open(String Filename)
	{
		int retval = 0;

		Error = "";

		if (!ContextError(CX_CONNECTED))
			if (MessagePair(SrvrOpen, SendString(Filename)))
				if (ServerError == SV$OK)
					retval = oconv_isl(in_pkt, 0);

		return retval;
	}

	/* OpenSeq function */

	public int OpenSeq(String Path, String Filename, int Mode)
	{
		int retval = 0;

		Error = "";

		if (!ContextError(CX_CONNECTED))
			if (MessagePair(SrvrOpenSeq, SendString(Path + (char)0xFE + Filename + (char)0xFE + Integer.toHexString(Mode))))
				if (ServerError == SV$OK || ServerError == SV$ELSE)
					retval = oconv_isl(in_pkt, 0);

		return retval;
	}

	/* PoolIdle function */

	public void PoolIdle()
		throws IOException
	{
		Error = "";

		if (context != CX_DISCONNECTED)
		{
			MessagePair(SrvrPoolIdle, null);
			skt.close();
			context = CX_DISCONNECTED;
		}
	}

	/* Read function */

	public String Read(int FileVar, String RecordID)
	{
		Error = "";
		return ReadRecord(SrvrRead, FileVar, RecordID);
	}

	/* ReadBlk function */

	public byte[] ReadBlk(int FileVar, int BlkSize)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		byte[] retval = new byte[0];

		Error = "";

		if (ContextError(CX_CONNECTED))
			return retval;

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(FileVar));
		BaseOutputStream.write(iconv_ill(BlkSize));

		if (MessagePair(SrvrReadBlk, BaseOutputStream.toByteArray()))
			if (ServerError == SV$OK)
				return in_pkt;

		return retval;
	}

	/* Readl function */

	public String Readl(int FileVar, String RecordID, boolean AllowWait)
	{
		Error = "";
		return ReadRecord(AllowWait ? SrvrReadlw : SrvrReadl, FileVar, RecordID);
	}

	/* ReadList function */

	public String ReadList(int ListNo)
	{
		String retval = "";

		Error = "";

		if (!ContextError(CX_CONNECTED))
			if (MessagePair(SrvrReadList, iconv_isl(ListNo)))
				if (ServerError == SV$OK)
					retval = RecvString(in_pkt);

		return retval;
	}
	
	/* ReadNext function */

	public String ReadNext(int ListNo)
	{
		String retval = "";

		Error = "";

		if (!ContextError(CX_CONNECTED))
			if (MessagePair(SrvrReadNext, iconv_isl(ListNo)))
				if (ServerError == SV$OK)
					retval = RecvString(in_pkt);

		return retval;
	}

	/* ReadSeq function */

	public String ReadSeq(int FileVar)
	{
		String retval = "";

		Error = "";

		if (!ContextError(CX_CONNECTED))
			if (MessagePair(SrvrReadSeq, iconv_isl(FileVar)))
				if (ServerError == SV$OK)
					retval = RecvString(in_pkt);

		return retval;
	}

	/* Readu function */

	public String Readu(int FileVar, String RecordID, boolean AllowWait)
	{
		Error = "";
		return ReadRecord(AllowWait ? SrvrReaduw : SrvrReadu, FileVar, RecordID);
	}

	/* RecordLock function */

	public void RecordLock(int FileVar, String RecordID, boolean UpdateLock, boolean AllowWait)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		int LockMode;

		Error = "";

		if (RecordID.length() < 1 || RecordID.length() > MAX_ID_LEN)
		{
			ServerStatus = ER$IID;
			return;
		}

		if (ContextError(CX_CONNECTED))
			return;

		LockMode = 0;

		if (UpdateLock)
			LockMode++;

		if (AllowWait)
			LockMode += 2;

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(FileVar));
		BaseOutputStream.write(iconv_isl(LockMode));
		BaseOutputStream.write(SendString(RecordID));

		if (!MessagePair(SrvrLockRecord, BaseOutputStream.toByteArray()))
			return;
	}

	/* RecordLocked function */

	public int RecordLocked(int FileVar, String RecordID)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		int retval = 0;

		Error = "";

		if (RecordID.length() < 1 || RecordID.length() > MAX_ID_LEN)
		{
			ServerStatus = ER$IID;
			return retval;
		}

		if (ContextError(CX_CONNECTED))
			return retval;

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(FileVar));
		BaseOutputStream.write(SendString(RecordID));

		if (MessagePair(SrvrRecordlocked, BaseOutputStream.toByteArray()))
			if (ServerError == SV$OK)
				retval = oconv_isl(in_pkt, 0);

		return retval;
	}

	/* Release function */

	public void Release(int FileVar, String RecordID)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		if (RecordID.length() < 1 || RecordID.length() > MAX_ID_LEN)
		{
			ServerStatus = ER$IID;
			return;
		}

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(FileVar));
		BaseOutputStream.write(SendString(RecordID));

		if (!MessagePair(SrvrRelease, BaseOutputStream.toByteArray()))
			return;
	}

	/* Replace function */

	public String Replace(String String1, int FieldNo, int ValueNo, int SubValueNo, String AttrValue)
	{
		/* Set control values to zero */
		int FieldCount = 0;
		int ValueCount = 0;
		int SubValueCount = 0;

		String str;
		String result;
		
		int strLen;
		int i;
		int InsAttrValueLen;
		int fmark = 0xFE;
		int vmark = 0xFD;
		int svmark = 0xFC;
		int pos0;
		int pos1;
		int pos2;

		Error = "";

		str = String1;

		strLen = str.length();
		InsAttrValueLen = AttrValue.length();

		pos1 = 0;
		pos2 = strLen;

		/* Find the start of the field */
	
		search:
		{
			if (strLen == 0)
			{	
				/* String is empty - just insert the marks and AttrValue */			
				if (FieldNo > 1)
					FieldCount = FieldNo - 1;
				if (ValueNo > 1)
					ValueCount = ValueNo - 1;
				if (SubValueNo > 1)
					SubValueCount = SubValueNo - 1;
			}
			else if (FieldNo >= 1)
			{
				/* There is something in the string - find the start of the field */			
				for (i = 1; i < FieldNo; i++)
				{
					pos0 = str.indexOf(fmark, pos1);
					if (pos0 < 0)
					{
						/* There aren't enough fields - stop, but count the number needed */					
						FieldCount = FieldNo - i;	
						if (ValueNo > 1)
							ValueCount = ValueNo - 1;
						if (SubValueNo > 1)
							SubValueCount = SubValueNo - 1;				
						pos1 = strLen;
						break search;
					}
					pos1 = pos0 + 1;
				}
			
				pos0 = str.indexOf(fmark, pos1);
				
				if (pos0 >= 0)
					pos2 = pos0;
				
				/* Now the start of the field we want has been found - find the end of it */
				
				if (ValueNo != 0)
				{
					if (ValueNo < 0)
					{
						/* Append value/subvalue - set up count to insert after */
						if (pos1 < pos2) 
							ValueCount = 1;
						pos1 = pos2;
					
						if (SubValueNo > 1)
							SubValueCount = SubValueNo - 1;
					}
					else
					{
						/* Find the value to replace */					
						for (i=1; i<ValueNo; i++)
						{
							pos0 = str.indexOf(vmark, pos1);
							if (pos0 < 0 || pos0 >= pos2)
							{
								/* There aren't enough values - stop, but count the number needed */							
								ValueCount = ValueNo - i;	
								if (SubValueNo > 1)
									SubValueCount = SubValueNo - 1;				
								pos1 = pos2;
								break search;
							}
							pos1 = pos0 + 1;
						}
		
						pos0 = str.indexOf(vmark, pos1);
					
						if (pos0 >= 0 && pos0 < pos2)
							pos2 = pos0;
					
						/* Now the start of the value we want has been found - find the end of it */
					
						if (SubValueNo != 0)
						{
							if (SubValueNo < 0)
							{
								/* Append subvalue - set up count to insert after */
								if (pos1 < pos2) 
									SubValueCount = 1;
								pos1 = pos2;
							}
							else
							{
								/* Find the subvalue to replace */
								for (i=1; i<SubValueNo; i++)
								{
									pos0 = str.indexOf(svmark, pos1);
									if (pos0 < 0 || pos0 >= pos2)
									{
										/* There aren't enough subvalues - stop, but count the number needed */									
										SubValueCount = SubValueNo - i;	
										pos1 = pos2;
										break search;
									}
									pos1 = pos0 + 1;
								}
								pos0 = str.indexOf(svmark, pos1);
								if (pos0 >= 0 && pos0 < pos2)
									pos2 = pos0;
							}
						}
					}
				}
			}
			else
			{
				/* Field number below one - append a new field */
				pos1 = strLen;
				FieldCount = 1;
				if (ValueNo > 1)
					ValueCount = ValueNo - 1;
				if (SubValueNo > 1)
					SubValueCount = SubValueNo - 1;
			}
		}

		/* At this point, pos1 points to the start of the data to be replaced,
		 * pos2 to the first character after it, and the counts indicate how
		 * many marks must be added before the new data.
		 */	
		result = (pos1 != 0) ? str.substring(0,pos1) : "";
	
		while (FieldCount-- != 0) {result = result + (char)fmark;}
	
		while (ValueCount-- != 0) {result = result + (char)vmark;}
	
		while (SubValueCount-- != 0) {result = result + (char)svmark;}
	
		if (InsAttrValueLen != 0) result = result + AttrValue;

		if (pos2 < strLen) {result = result + str.substring(pos2);}
		
		return(result);
	}

	/* Respond function */

	public String Respond(String Message)
	{
		String retval = "";

		Error = "";

		if (!ContextError(CX_EXECUTING))
			if (MessagePair(SrvrRespond, SendString(Message)))
			{
				switch (ServerError)
				{
				case SV$OK:
					context = CX_CONNECTED;
				case SV$PROMPT:
					retval = RecvString(in_pkt);
					break;
				}
			}

		return retval;
	}

	/* Revision function */

	public String Revision()
	{
		String revision;
		revision = CLIENT_REVISION;

		Error = "";

		if (context == CX_CONNECTED)
		{
			revision = revision + (char)0xFD + ( ServerRevision >>> 24) + '.' +
				((ServerRevision >>> 16) & 0xFF) + '-' +
				((ServerRevision >>> 8) & 0xFF);
		}

		return revision;
	}

	/* RTrans function */

	public String RTrans(String Filename, String RecordID, String Field, String Options)
	{
		return trans(Filename, RecordID, Field, Options, SrvrRTrans);
	}

	/* Seek function */

	public void Seek(int FileVar, int Offset, int From)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(FileVar));
		BaseOutputStream.write(iconv_isl(From));
		BaseOutputStream.write(iconv_ill(Offset));

		if (!MessagePair(SrvrSeek, BaseOutputStream.toByteArray()))
			return;
	}

	/* Select function */

	public void Select(int FileVar, int ListNo)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		Error = "";
		
		if (ContextError(CX_CONNECTED))
			return;

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(FileVar));
		BaseOutputStream.write(iconv_isl(ListNo));

		if (!MessagePair(SrvrSelect, BaseOutputStream.toByteArray()))
			return;
	}

	/* SelectIndex function */

	public void SelectIndex(int FileVar, String IndexName, String SearchKey, int ListNo)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		byte[] packet;

		int tempint;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(FileVar));
		BaseOutputStream.write(iconv_isl(ListNo));

		packet = SendString(IndexName);
		tempint = packet.length;

		BaseOutputStream.write(iconv_isl(tempint));
		BaseOutputStream.write(packet);

		if (tempint % 2 != 0)
			BaseOutputStream.write(0);

		packet = SendString(SearchKey);
		tempint = packet.length;

		BaseOutputStream.write(iconv_isl(tempint));
		BaseOutputStream.write(packet);

		if (tempint % 2 != 0)
			BaseOutputStream.write(0);

		if (!MessagePair(SrvrSelectIndex, BaseOutputStream.toByteArray()))
			return;
	}

	/* SelectLeft function */

	public String SelectLeft(int FileVar, String RecordID, int ListNo)
		throws IOException
	{
		Error = "";
		return SelectPos(SrvrSelectLeft, FileVar, RecordID, ListNo);
	}

	/* SelectPartial function */

	public String SelectPartial(int FileVar, int ListNo)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		boolean Result = false;
		String retval = "";

		Error = "";

		if (ContextError(CX_CONNECTED))
			return retval;

		BaseOutputStream = new ByteArrayOutputStream();

		if (this.ServerRevision < 0x02090500)
		{	// Older server: emulate using Select and ReadList

			BaseOutputStream.write(iconv_isl(FileVar));
			BaseOutputStream.write(iconv_isl(ListNo));

			if (MessagePair(SrvrSelect, BaseOutputStream.toByteArray()))
				Result = MessagePair(SrvrReadList, iconv_isl(ListNo));
		}
		else
		{	// Newer server supports partial select directly

			BaseOutputStream.write(iconv_isl(FileVar));
			BaseOutputStream.write(iconv_isl(ListNo));

			Result = MessagePair(SrvrSelectPartial, BaseOutputStream.toByteArray());
		}

		if (Result)
		{
			if (ServerError == SV$OK) retval = RecvString(in_pkt);
		}

		return retval;
	}

	/* SelectRight function */

	public String SelectRight(int FileVar, String RecordID, int ListNo)
		throws IOException
	{
		Error = "";
		return SelectPos(SrvrSelectRight, FileVar, RecordID, ListNo);
	}

	/* Set function */

	public void Set(int Handle, String PropertyName, String... Arguments)
	throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		byte[] packet;

		int i;
		int ArgCount;
		int NameLen;
		int ValueLen;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		NameLen = PropertyName.length();

		if (NameLen < 1 || NameLen > MAX_CALL_NAME_LEN)
		{
			Error = "Illegal property name in Get";
			ServerError = SV$ON_ERROR;
			return;
		}

		ArgCount = Arguments.length;

		if (ArgCount > 20)
		{
			Error = "Illegal argument count in GEt";
			ServerError = SV$ON_ERROR;
			return;
		}

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(Handle));
		packet = SendString(PropertyName);
		BaseOutputStream.write(iconv_isl(NameLen));
		BaseOutputStream.write(packet);

		if (packet.length % 2 != 0) BaseOutputStream.write(0);

		BaseOutputStream.write(iconv_isl(ArgCount));

		for (i = 0; i < ArgCount; i++)
		{
			SavedArgs[i] = Arguments[i];

			if (Arguments[i] != null)
			{
				packet = SendString(Arguments[i]);
				ValueLen = packet.length;
				BaseOutputStream.write(iconv_ill(ValueLen));
				BaseOutputStream.write(packet);
				if (ValueLen % 2 != 0) BaseOutputStream.write(0);
			}
			else
			{
				BaseOutputStream.write(iconv_ill(0));
			}
		}

		NumSavedArgs = ArgCount;
		packet = BaseOutputStream.toByteArray();

		if (MessagePair(SrvrSet, packet))
		{
			if (ServerError != SV$OK) return;

			i = 0;

			if (in_pkt != null)
			{
				while (i < in_pkt.length)
				{
					NameLen = oconv_isl(in_pkt, i);
					i += 2;
					ValueLen = oconv_ill(in_pkt, i);
					i += 4;
					SavedArgs[NameLen - 1] = RecvString(Arrays.copyOfRange(in_pkt,  i,  i + ValueLen));

					i += ValueLen;
					if (ValueLen % 2 != 0)
					{
						i++;
					}
				}
			}
		}
	}

	
	/* SetLeft function */

	public void SetLeft(int FileVar, String RecordID)
		throws IOException
	{
		Error = "";
		SetPos(SrvrSetLeft, FileVar, RecordID);
	}

	/* SetRight function */

	public void SetRight(int FileVar, String RecordID)
		throws IOException
	{
		Error = "";
		SetPos(SrvrSetRight, FileVar, RecordID);
	}

	/* System function */

	public String System(int Code)
	{
		String retval = "";

		Error = "";

		if (!ContextError(CX_CONNECTED))
			if (MessagePair(SrvrSystem, iconv_ill(Code)))
				if (ServerError == SV$OK)
					retval = RecvString(in_pkt);

		return retval;
	}

	/* Trans function */

	public String Trans(String Filename, String RecordID, String Field, String Options)
	{
		return trans(Filename, RecordID, Field, Options, SrvrTrans);
	}

	/* Txn function */

	public void Txn(int Mode)
		throws IOException
	{
		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		if (!MessagePair(SrvrTxn, iconv_isl(Mode)))
			return;
	}

	/* WeofSeq function */

	public void WeofSeq(int FileVar)
		throws IOException
	{
		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		if (!MessagePair(SrvrWeofSeq, iconv_isl(FileVar)))
			return;
	}

	public void Write(int FileVar, String RecordID, String RecordData)
	{
		Error = "";

		WriteRecord(SrvrWrite, FileVar, SendString(RecordID), SendString(RecordData));
	}

	/* WriteBlk function */

	public void WriteBlk(int FileVar, byte[] Data)
	{
		ByteArrayOutputStream BaseOutputStream;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		try
		{
			BaseOutputStream = new ByteArrayOutputStream();

			BaseOutputStream.write(iconv_isl(FileVar));
			BaseOutputStream.write(Data);

			if (!MessagePair(SrvrWriteBlk, BaseOutputStream.toByteArray()))
				return;
		}
		catch (IOException e) {}
	}

	/* WriteSeq function */

	public void WriteSeq(int FileVar, String Data)
	{
		ByteArrayOutputStream BaseOutputStream;

		Error = "";

		if (ContextError(CX_CONNECTED))
			return;

		try
		{
			BaseOutputStream = new ByteArrayOutputStream();

			BaseOutputStream.write(iconv_isl(FileVar));
			BaseOutputStream.write(SendString(Data));

			if (!MessagePair(SrvrWriteSeq, BaseOutputStream.toByteArray()))
				return;
		}
		catch (IOException ex) {}
	}

	/* WriteSeqKey function */

	public String WriteSeqKey(int FileVar, String RecordData)
	{
		Error = "";
		return WriteRecordSeqKey(SrvrWriteSeqKey, FileVar, RecordData);
	}

	/* Writeu function */

	public void Writeu(int FileVar, String RecordID, String RecordData)
	{
		Error = "";
	
		WriteRecord(SrvrWriteu, FileVar, SendString(RecordID), SendString(RecordData));
	}

	/* WriteuSeqKey function */

	public String WriteuSeqKey(int FileVar, String RecordData)
	{
		Error = "";
		return WriteRecordSeqKey(SrvrWriteuSeqKey, FileVar, RecordData);
	}

	/* Private functions and methods */

	/* OpenConnection method */

	boolean OpenConnection(String Host, int Port, String Username, String Password, String Account, String Service)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		DataInputStream istream;
		byte[] InChar = new byte[1];
		byte[] packet;

		int i;
		int len;
		int len2;
		int UseECS = 0;

		int type;

		Error = "";
		Encrypted = EncryptedLogin = ECSmode = false;

		if (Host.length() == 0)
		{
			Error = "Invalid host name";
			return false;
		}

		len = Username.length();

		if (len == 0 || len > MAX_USERNAME_LEN)
		{
			Error = "Invalid user name";
			return false;
		}

		BaseOutputStream = new ByteArrayOutputStream();

		BaseOutputStream.write(iconv_isl(len));

		BaseOutputStream.write(Compress(Username));

		if (len % 2 != 0) BaseOutputStream.write(0);

		len = Password.length();
		BaseOutputStream.write(iconv_isl(len));
		BaseOutputStream.write(Compress(Password));

		if (len % 2 != 0) BaseOutputStream.write(0);

		len2 = Service.length();

		if (len2 > 0)
		{
			BaseOutputStream.write(iconv_isl(0));
			len = Account.length();
			BaseOutputStream.write(iconv_isl(len));
			BaseOutputStream.write(Compress(Account));

			if (len % 2 != 0) BaseOutputStream.write(0);

			BaseOutputStream.write(iconv_isl(len2));
			BaseOutputStream.write(Compress(Service));

			if (len2 % 2 != 0) BaseOutputStream.write(0);
		}

		packet = BaseOutputStream.toByteArray();

		if (Port < 0) Port = 4243;

		try
		{
			skt = new Socket(Host, Port);
		}
		catch (UnknownHostException ex)
		{
			Error = "Unknown host";
			return false;
		}
		catch (IOException ex)
		{
			Error = "Cannot connect";
			return false;
		}

		// Read the server greeting up to the ACK character
		istream = new DataInputStream(skt.getInputStream());
		istream.readFully(InChar);

		for (i = InChar[0]; i != 0x06; )
		{
			switch (i)
			{
			case 0x52:
				ServerRevision = 0;
				while (true)
				{
					istream.readFully(InChar);
					i = InChar[0];

					if (i < 0x30 || i > 0x39) break;

					ServerRevision = ServerRevision * 10 + (i - 0x30);
				}
				ServerRevision &= ~0xe0;
				continue;

			case 0x45:
				EncryptedLogin = true;
				break;

			case 0x55:
				UseECS = 1;
				break;
			}

			istream.readFully(InChar);
			i = InChar[0];
		}

		if (!EncryptedLogin && (ConnectionType & CON$MUST_ENCR) != 0)
		{
			Error = "Server does not offer encrypted login";
			skt.close();
			return false;
		}

		if (EncryptedLogin)
		{
			packet = encrypt(packet, Compress(LGN_KEY), Compress(LGN_IV));
			type = (Service.length() == 0) ? SrvrEncrLogin : SrvrPoolLogin;
		}
		else
		{
			type = SrvrLogin;
		}

		if (!MessagePair(type, packet))
		{
			skt.close();
			return false;
		}

		if (ServerError != SV$OK)
		{
			skt.close();
			return false;
		}

		if (UseECS != 0)
		{
			if (MessagePair(SrvrECS, null))
			{
				if (ServerError == SV$OK) ECSmode = true;
			}
		}

		if (len2 == 0)
		{
			if (!MessagePair(SrvrAccount, SendString(Account)))
			{
				skt.close();
				return false;
			}
			if (ServerError != SV$OK)
			{
				skt.close();
				return false;
			}
		}

		if ((ConnectionType & CON$NO_ENCR) == 0)
		{
			EncryptionKey = new byte[16];

			SecureRandom rng = new SecureRandom();

			for (i = 0; i < 16; i++) EncryptionKey[i] = (byte)rng.nextInt(256);

			if (MessagePair(SrvrEncrypted, EncryptionKey))
			{
				Encrypted = (ServerError == SV$OK);

				packet = Compress(PKT_KEY);
				for (i = 0; i < 16; i++) EncryptionKey[i] ^= packet[i];
			}
		}

		context = CX_CONNECTED;
		return (true);
	}

	/* ContextError method */

	boolean ContextError(int ClientContext)
	{
		if (context != ClientContext)
		{
			switch (context)
			{
			case CX_DISCONNECTED:
				Error = "A server function has been attempted when no connection has been established";
				break;

			case CX_CONNECTED:
				switch (ClientContext)
				{
				case CX_DISCONNECTED:
					Error = "A function has been attempted which is not allowed when a connection has been established";
					break;

				case CX_EXECUTING:
					Error = "Cannot send a response or end a command when not executing a server command";
					break;
				}
				break;

			case CX_EXECUTING:
				Error = "A new server function has been attempted while executing a server command";
				break;

			default:
				Error = "A function has been attempted in the wrong context";
				break;
			}
			return (true);
		}
		return (false);
	}

	/* DeleteRecord method */

	void DeleteRecord(int FileVar, String RecordID, int PktType)
	{
		ByteArrayOutputStream BaseOutputStream;

		if (ContextError(CX_CONNECTED))
			return;

		if (RecordID.length() < 1 || RecordID.length() > MAX_ID_LEN)
		{
			ServerStatus = ER$IID;
			return;
		}

		try
		{
			BaseOutputStream = new ByteArrayOutputStream();

			BaseOutputStream.write(iconv_isl(FileVar));
			BaseOutputStream.write(SendString(RecordID));

			if (!MessagePair(PktType, BaseOutputStream.toByteArray()))
				return;
		}
		catch (IOException e) {}
	}

	/* Eval method */

	public String Eval(int FileVar, String Expression, String RecordData, String RecordID, boolean ConvertExpr)
	{
		ByteArrayOutputStream BaseOutputStream;

		byte[] packet;

		int ExpLen;
		int InpLen;
		int IdLen;
		
		if (ContextError(CX_CONNECTED))
			return "";

		ExpLen = SendString(Expression).length;
		InpLen = SendString(RecordData).length;
		IdLen = SendString(RecordID).length;

		try
		{
			BaseOutputStream = new ByteArrayOutputStream();

			BaseOutputStream.write(iconv_isl(FileVar));
			BaseOutputStream.write(iconv_isl(ExpLen));
			BaseOutputStream.write(iconv_ill(InpLen));
			BaseOutputStream.write(iconv_isl(IdLen));
			BaseOutputStream.write(SendString(Expression));
			BaseOutputStream.write(SendString(RecordData));
			BaseOutputStream.write(SendString(RecordID));

			if (ConvertExpr)
				BaseOutputStream.write(1);

			packet = BaseOutputStream.toByteArray();

			if (MessagePair(SrvrEvaluate, packet) && ServerError == SV$OK)
				return RecvString(in_pkt);
		}
		catch (IOException ex) {}

		return "";
	}
	
	/* trans method */

	String trans(String Filename, String RecordID, String Field, String Options, int PktType)
	{
		String retval = "";

		byte[] FileNameBytes = SendString(Filename);
		byte[] RecordIDBytes = SendString(RecordID);
		byte[] FieldBytes = SendString(Field);
		byte[] OptionsBytes = SendString(Options);

		Error = "";

		if (!ContextError(CX_CONNECTED))
		{
			try
			{
				ByteArrayOutputStream BaseOutputStream;

				BaseOutputStream = new ByteArrayOutputStream();

				BaseOutputStream.write(iconv_ill(FileNameBytes.length));
				BaseOutputStream.write(iconv_ill(RecordIDBytes.length));
				BaseOutputStream.write(iconv_ill(FieldBytes.length));
				BaseOutputStream.write(FileNameBytes);
				BaseOutputStream.write(RecordIDBytes);
				BaseOutputStream.write(FieldBytes);
				BaseOutputStream.write((OptionsBytes.length == 0) ? 0 : OptionsBytes[0]);

				if (MessagePair(PktType, BaseOutputStream.toByteArray()))
					if (ServerError == SV$OK)
						retval = RecvString(in_pkt);

			}
			catch (IOException ex) {}
		}

		return retval;
	}

	/* ReadRecord method */

	String ReadRecord(int PktType, int FileVar, String RecordID)
	{
		ByteArrayOutputStream BaseOutputStream;

		String retval = "";

		if (!ContextError(CX_CONNECTED))
		{
			if (RecordID.length() < 1 || RecordID.length() > MAX_ID_LEN)
			{
				ServerStatus = ER$IID;
				return retval;
			}

			try
			{
				BaseOutputStream = new ByteArrayOutputStream();

				BaseOutputStream.write(iconv_isl(FileVar));
				BaseOutputStream.write(SendString(RecordID));

				if (MessagePair(PktType, BaseOutputStream.toByteArray()))
					if (ServerError == SV$OK)
						retval = RecvString(in_pkt);
			}
			catch (IOException ex) {}
		}

		return retval;
	}

	/* WriteRecord method */

	void WriteRecord(int PktType, int FileVar, byte[] RecordID, byte[] RecordData)
	{
		ByteArrayOutputStream BaseOutputStream;

		int len;

		if (!ContextError(CX_CONNECTED))
		{
			len = RecordID.length;

			if (len < 1 || len > MAX_ID_LEN)
			{
				ServerStatus = ER$IID;
				return;
			}

			try
			{
				BaseOutputStream = new ByteArrayOutputStream();

				BaseOutputStream.write(iconv_isl(FileVar));
				BaseOutputStream.write(iconv_isl(len));
				BaseOutputStream.write(RecordID);
				BaseOutputStream.write(RecordData);

				if (!MessagePair(PktType, BaseOutputStream.toByteArray()))
					return;
			}
			catch (IOException ex) {}
		}
	}

	/* WriteRecordSeqKey method */

	String WriteRecordSeqKey(int PktType, int FileVar, String RecordData)
	{
		ByteArrayOutputStream BaseOutputStream;

		String retval = "";

		if (!ContextError(CX_CONNECTED))
		{
			try
			{
				BaseOutputStream = new ByteArrayOutputStream();

				BaseOutputStream.write(iconv_isl(FileVar));
				BaseOutputStream.write(SendString(RecordData));

				if (MessagePair(PktType, BaseOutputStream.toByteArray()))
					if (ServerError == SV$OK) retval = RecvString(in_pkt);
			}
			catch (IOException ex) {}
		}
		return retval;
	}

	/* SelectPos method */

	String SelectPos(int PktType, int FileVar, String RecordID, int ListNo)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		String retval = "";

		if (!ContextError(CX_CONNECTED))
		{
			BaseOutputStream = new ByteArrayOutputStream();

			BaseOutputStream.write(iconv_isl(FileVar));
			BaseOutputStream.write(iconv_isl(ListNo));
			BaseOutputStream.write(SendString(RecordID));

			if (MessagePair(PktType, BaseOutputStream.toByteArray()))
				if (ServerError == SV$OK)
					if (ServerStatus == 0)
						retval = RecvString(in_pkt);
		}
		return retval;
	}

	/* SetPos method */

	void SetPos(int PktType, int FileVar, String RecordID)
		throws IOException
	{
		ByteArrayOutputStream BaseOutputStream;

		if (!ContextError(CX_CONNECTED))
		{
			BaseOutputStream = new ByteArrayOutputStream();

			BaseOutputStream.write(iconv_isl(FileVar));
			BaseOutputStream.write(SendString(RecordID));

			if (!MessagePair(PktType, BaseOutputStream.toByteArray()))
				return;
		}
	}

	/* Convert method */

	String Convert(int PktType, String String1, String String2)
	{
		ByteArrayOutputStream BaseOutputStream;

		byte[] packet1;
		byte[] packet2;

		int len;
		String retval = "";

		if (!ContextError(CX_CONNECTED))
		{
			packet1 = SendString(String1);
			len = packet1.length;
			packet2 = SendString(String2);

			try
			{
				BaseOutputStream = new ByteArrayOutputStream();

				BaseOutputStream.write(iconv_ill(len));
				BaseOutputStream.write(packet1);
				BaseOutputStream.write(packet2);

				if (MessagePair(PktType, BaseOutputStream.toByteArray()))
				{
					if (ServerError == SV$OK) retval = RecvString(in_pkt);
				}
			}
			catch (IOException ex) {}
		}
		return retval;
	}

	/* Raw conversion methods */


	byte[] iconv_isl(int input)
	{
		byte[] output = new byte[2];

		output[0] = (byte)(input & 0xFF);
		output[1] = (byte)((input >> 8) & 0xFF);

		return output;
	}

	byte[] iconv_ill(int input)
	{
		byte[] output = new byte[4];

		output[0] = (byte)(input & 0xFF);
		output[1] = (byte)((input >> 8) & 0xFF);
		output[2] = (byte)((input >> 16) & 0xFF);
		output[3] = (byte)((input >> 24) & 0xFF);

		return output;
	}

	int oconv_isl(byte[] input, int shift)
	{
		int number;

		number = (input[shift] & 0xFF) + ((input[shift + 1] & 0xFF) << 8);

		return number;
	}

	int oconv_ill(byte[] input, int shift)
	{
		int number;

		number = (input[shift] & 0xFF) + ((input[shift + 1] & 0xFF) << 8) +
			((input[shift + 2] & 0xFF) << 16) + ((input[shift + 3] & 0xFF) << 24);

		return number;
	}

	/* String conversion methods */

	String RecvString(byte[] in_pkt)
	{
		String retval;

		if (in_pkt.length == 0) return "";

		try
		{
			if (ECSmode)
				retval = new String(in_pkt, "UTF-8");
			else
				retval = Expand(in_pkt);
		}
		catch (IOException ex)
		{
			retval = "";
		}
		return retval;
	}

	byte[] SendString(String Message)
	{
		byte[] retval;

		try
		{
			if (ECSmode)
				retval = Message.getBytes("UTF-8");
			else
				retval = Compress(Message);
		}
		catch (IOException ex)
		{
			retval = null;
		}
		return retval;
	}

	/* MessagePair method */

	boolean MessagePair(int PktType, byte[] out_pkt)
	{
		if (WritePacket(PktType, out_pkt))
			return (GetResponse());
		return false;
	}

	/* WritePacket method */

	boolean WritePacket(int Kind, byte[] pkt)
	{
		int len;

		OutputStream ostream;

		try
		{
			len = (pkt != null) ? pkt.length : 0;

			ostream = skt.getOutputStream();

			ostream.write(iconv_ill(len + 6));
			ostream.write(iconv_isl(Kind));

			if (pkt != null)
			{
				if (Encrypted) pkt = encrypt(pkt, EncryptionKey, pkt_iv_bytes);
				ostream.write(pkt);
			}

			if (Debugging)
			{
				System.out.println("Write packet: type " + Kind + ", " + len + " bytes.");
				if (pkt != null) System.out.println(Hex(pkt));
			}
		}
		catch (IOException ex)
		{
			return (false);
		}
		return (true);
	}

	/* GetResponse method */

	boolean GetResponse()
	{
		if (!ReadPacket()) return false;

		if (ServerError == SV$ON_ERROR)
		{
			Error = Expand(in_pkt);
			return false;
		}
		return true;
	}

	/* ReadPacket method */

	boolean ReadPacket()
	{
		byte[] in_hdr = new byte[10];

		int len;

		try
		{
			DataInputStream istream = new DataInputStream(skt.getInputStream());

			istream.readFully(in_hdr);
			len = oconv_ill(in_hdr, 0);

			ServerError = oconv_isl(in_hdr, 4);
			ServerStatus = oconv_ill(in_hdr, 6);

			if (Debugging)
			{
				System.out.println("Raw header = " + Hex(in_hdr));
				System.out.println("Packet length = " + String.valueOf(len));
				System.out.println("ServerError = " + String.valueOf(ServerError));
				System.out.println("ServerStatus = " + String.valueOf(ServerStatus));
			}

			len -= 10;

			if (len > 0)
			{
				in_pkt = new byte[len];
				istream.readFully(in_pkt);
				if (Encrypted) in_pkt = decrypt(in_pkt, EncryptionKey, pkt_iv_bytes);
			}
			else
			{
				in_pkt = new byte[0];
			}
		}
		catch (IOException ex)
		{
			return false;
		}
		return true;
	}

	byte[] encrypt(byte[] in_pkt, byte[] key, byte[] iv)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding", "SunJCE");
			cipher.init(Cipher.ENCRYPT_MODE,  new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			in_pkt = cipher.doFinal(in_pkt);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return in_pkt;
	}
	
	byte[] decrypt(byte[] in_pkt, byte[] key, byte[] iv)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding", "SunJCE");
			cipher.init(Cipher.DECRYPT_MODE,  new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			in_pkt = cipher.doFinal(in_pkt);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return in_pkt;
	}

	byte[] Compress(String s)
	{
		int i;
		int len;
		byte[] buf;

		len = s.length();
		buf = new byte[len];
		for (i = 0; i < len; i++)
			buf[i] = (byte)s.codePointAt(i);
		return buf;
	}

	String Expand(byte[] buf)
	{
		int i;
		int len;
		char[] cbuf;

		len = buf.length;
		cbuf = new char[len];

		for (i = 0; i < len; i++)
		{
			cbuf[i] = (char)(buf[i] & 0xFF);
		}
		return new String(cbuf);
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	String Hex(byte[] bytes)
	{
		int    i;
		char[] hexChars;
		int    pos;
		int    v;

		hexChars = null;

		if (bytes == null)
		{
			return "<null>";
		}
		else
		{
			switch (bytes.length)
			{
			case 0:
				return "";

			default:
				hexChars = new char[bytes.length * 3 - 1];
				pos = 0;

				for (i = 0; i < bytes.length; i++)
				{
					v = bytes[i] & 0xFF;

					if (i != 0)
						hexChars[pos ++] = ' ';

					hexChars[pos ++] = hexArray[v >>> 4];
					hexChars[pos ++] = hexArray[v & 0x0F];
				}
				break;
			}
		}
		return new String(hexChars);
	}
}
