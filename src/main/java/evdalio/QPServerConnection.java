/*
 * Keeps one socket session with the chat server. connectToServer opens the socket and its streams
 * and starts a reader thread. That thread's run loop waits for a full packet header, reads the
 * body, builds a QPNetPacket and hands it to ProcessPacket, which routes it to callbacks on the
 * XMS MIDlet. Outgoing packets go through sendMessageToServer, which shares the output stream lock
 * with the loop's cleanup, while disconnectFromServer and run coordinate through threadSync and
 * the m_done flag. Two timers run beside the loop: one counts missed ping replies and ends the
 * session after five in a row, the other moves the display while no login is active.
 */
package evdalio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Displayable;

import evdalio.NetPackets.QPNetPacket;
import evdalio.NetPackets.QPNetPacketHeader;

class QPServerConnection implements Runnable{
	

	


	/**
	 * Monitor shared by the reader loop and disconnectFromServer: the loop waits on it between
	 * polls, and a disconnecting thread notifies it and then waits until the loop's cleanup calls
	 * notifyAll.
	 */
	private Object threadSync = new Object();

	public String m_UserGroupName = "";

	private XMS mMIDlet;
	private StreamConnection m_socket;
	private Thread m_thread;
	private DataInputStream m_dis;
	private DataOutputStream m_dos;

	public int m_MsgSent = 0;

	private boolean m_connected = false;
	
	public boolean m_loggedIn = false;
	public boolean isRegistering = false;
  /**
   * Stop flag for the reader loop; disconnectFromServer sets it and connectToServer clears it
   * before a new thread starts.
   */
  private boolean m_done = false;
	

	public boolean m_ChangeFrequency = false;
	
	/**
	 * Set when a ping reply arrives and cleared by PingServerTask on its next check; a check that
	 * finds it false counts as one missed reply.
	 */
	private boolean reservedPing = false;


	public boolean isLoggedIn()
	{
		return m_loggedIn;
	}

	public boolean isConnected()
	{
		return m_connected;
	}

	public void setRegistering(boolean isRegistering)
	{
		this.isRegistering = isRegistering;
	}

	
  public QPServerConnection(XMS midlet) {
		mMIDlet = midlet;
	}
  
	public boolean connectToServer(){
		
		try
		{
			// An existing session is shut down first; from another thread disconnectFromServer
			// blocks until the old reader has closed its streams, so the fields below are not
			// replaced while still in use.
			if(m_connected)
				disconnectFromServer();
			
			U.log(this, "Connecting to " + QPConfiguration.getInstance().server);
			m_socket = (StreamConnection)Connector.open("socket://" + QPConfiguration.getInstance().server);
			U.log(this, "Socket done");
			m_dos = new DataOutputStream(m_socket.openOutputStream());
			m_dis = new DataInputStream(m_socket.openInputStream());
			U.log(this, "Streams done");

			m_connected = true;
			// Cleared before the thread starts; a true value left over from the last disconnect
			// would make the new loop exit on its first pass.
			m_done = false;
			
			m_thread = new Thread(this);
			QPThreadsStack.setThreadName(m_thread.toString(), "conn_th");
			m_thread.start();
			U.log(this, "Connected");
			return true;
		}
		catch (IOException ioe){
			// Closes whatever was opened before the failure, since a later step can throw after an
			// earlier stream is already set.
			try {
				if (m_dis!=null)
					m_dis.close();
				if (m_dos!=null)
					m_dos.close();
				if (m_socket!=null)
					m_socket.close();
			} catch (IOException e) {
				U.netlog(this, "connectToServer(1): " + e.toString());
			}
			
			U.netlog(this, "connectToServer(2): " + ioe.toString());
			
			mMIDlet.onServerEventError(0);
			
		}
		catch (Exception e) {
			U.netlog(this, "connectToServer(3): " + e.toString());
			mMIDlet.onServerEventError(0);
		}
		return false;
	}

	/**
	 * Connects and logs in, unless a login (such as ReconnectToServer's) got there first, and waits
	 * up to 10 s for the login reply; throws when no connection could be made.
	 */
	public void connect() throws Exception {
		// The caller is the session's connect thread already, so the register thread's work runs on it.
		if (!m_loggedIn)
			new RegisterThread(mMIDlet.QPSession).run();
		if (!m_connected)
			throw new IOException("no connection to " + QPConfiguration.getInstance().server);
		// Polls every 100 ms and stops at the first of login, a dropped connection or the
		// hundredth pass; the method returns without throwing when no login has arrived by then.
		for (int i = 0; i < 100 && m_connected && !m_loggedIn; i++)
			U.sleepms(100);
	}

	public void registerToServer(){
		
		if(connectToServer())
		{
			// The registration request goes out only when the socket opened; the auto-reconnect
			// timer is then restarted, so each successful call resets its one-minute initial
			// delay.
			sendMessageToServer(new QPNetPacket(QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_REQUEST));
			AutoReconnect();
		}
	}
	
	public void ReconnectToServer(){
		
		try
		{
			if(m_connected)
			{
				sendMessageToServer(new QPNetPacket(QPNetPacket.QP_PACKET_CLINETDISCONNECT_REQUEST));
				// 1005 closes the connection, so the new login needs a new one.
				registerToServer();
			}
			else
				registerToServer();
			
		}
		catch(Exception e){
			// A failure is reported as a system line in the public chat instead of being thrown to
			// the caller.
			mMIDlet.QPSession.addEntry("PUBLIC", mMIDlet.Res.get("System_key"), QPChatSession.iMsgTypeText,
					U.getTime(),
					mMIDlet.Res.get("Connection_failed_Msg") + e.toString(), mMIDlet.QPSession.public_color);
		}
	}


	private Timer m_timer;
	public void TestServer(){
		TimerTask task = new PingServerTask(this);
		// Cancelling the old timer keeps a single ping checker running; a cancelled Timer cannot
		// schedule again, so a fresh one is created.
		if (m_timer != null)
			m_timer.cancel();
		m_timer = new Timer();
		// First check after 20 s, then one every 60 s; five misses in a row end the session, at
		// the earliest 20 + 4 × 60 = 260 s after scheduling.
		m_timer.schedule(task, 20000L, 60 * 1000L);
	}




	private Timer m_AutoReconnectTimer;	
	private void AutoReconnect(){
		TimerTask autoreconnect = new AutoReconnectTask(this);
		if(m_AutoReconnectTimer != null) m_AutoReconnectTimer.cancel();
		m_AutoReconnectTimer = new Timer();
		// First run after one minute, then every 10 s, until the next AutoReconnect call cancels
		// this timer.
		m_AutoReconnectTimer.schedule(autoreconnect, 1 * 60 * 1000L, 10 * 1000L);
	}

	
	/**
	 * Opens no connection itself: each run checks the login state and, when neither logged in nor
	 * registering, switches the display to the session's connect mode or to the name form,
	 * depending on mMIDlet.NoLoginError.
	 */
	static class AutoReconnectTask extends TimerTask
	{
    private boolean isThreadNameSet = false;
		private final QPServerConnection owner;
		AutoReconnectTask (QPServerConnection qpServerConnection) 
		{
			owner = qpServerConnection;
		}
		
		public void run() {
      // The name is registered from inside run, because only there is the timer's own thread
      // current.
      if (!isThreadNameSet) {
        QPThreadsStack.setThreadName(Thread.currentThread().toString(), "auto_reconn_th");
        isThreadNameSet = true;
      }
			
			
			U.log(this, "is logged in: " + owner.isLoggedIn());
			// not logged in: bring the user back to the session or name screen
			if(!owner.isLoggedIn() && !owner.isRegistering )
			{
				Displayable current = owner.mMIDlet.getDisplay().getCurrent();
				// leave the options and register forms visible
				if(
						(current != owner.mMIDlet.get_OptionsForm())&&
						(current != owner.mMIDlet.get_RegisterForm())
				  )
				{
					if(owner.mMIDlet.NoLoginError)
					{
						owner.mMIDlet.QPSession.iScreenMode = QPChatSession.iScreenModeConnect;
						owner.mMIDlet.getDisplay().setCurrent(owner.mMIDlet.get_QPSession());
						owner.mMIDlet.QPSession.repaint();
					}
					else
						owner.mMIDlet.getDisplay().setCurrent(owner.mMIDlet.get_NameForm());
				}
			}
		}
	}
	
	/**
	 * Sends nothing; it only reads the flag that ProcessPacket sets on a ping reply and counts
	 * consecutive misses in nbPingUnreceaved.
	 */
	static class PingServerTask extends TimerTask
	{
    private boolean isThreadNameSet = false;
		private final QPServerConnection owner;
		
		PingServerTask (QPServerConnection qpServerConnection) 
		{
			owner = qpServerConnection;
		}
				
		public void run() {
      if (!isThreadNameSet) {
        QPThreadsStack.setThreadName(Thread.currentThread().toString(), "conn_chk_th");
        isThreadNameSet = true;
      }
			// test if the reserved ping response was received
			if (!owner.reservedPing)
			{
				owner.nbPingUnreceaved++;
				// A reply in between resets the count to zero; the test is for equality and the
				// ping timer is cancelled inside the branch, so the shutdown runs once per timer.
				if(owner.nbPingUnreceaved == 5){
					owner.m_timer.cancel();
					owner.mMIDlet.cancelTimer();
					owner.disconnectFromServer();
					owner.mMIDlet.onplaymsg("User disconnected");
				}
			}
			else
			{
				owner.reservedPing = false;
				owner.nbPingUnreceaved = 0;
			}
		}
	}
	
	private int nbPingUnreceaved = 0;
	
	/**
	 * Sets the stop flag. From another thread it also wakes the reader loop and blocks until run's
	 * cleanup notifies; from the reader thread itself the loop just breaks on its next check. Does
	 * nothing when no reader thread is alive.
	 */
	public void disconnectFromServer(){
		synchronized (threadSync) {
			if((m_thread != null) && m_thread.isAlive()) {
				m_done = true;
				if (m_thread == Thread.currentThread()) {
					U.netlog(this, "disconnectFromServer(): from connection thread");
				}
				else {
					U.netlog(this, "disconnectFromServer(): notyfying threadSync and wait");
					// notify wakes the loop's timed wait; wait then releases threadSync so the
					// loop can re-enter, see m_done and run its cleanup.
					threadSync.notify();
					try {
						threadSync.wait();
						U.netlog(this, "disconnectFromServer(): disconnected");
					} catch (Exception e) {
						// do we care if not waited? nope.
					}
				}
			}
		}
	}


	public void run() {
		// One header object is reused for every packet read on this thread.
		QPNetPacketHeader packetHeader = new QPNetPacketHeader();
		while(true) {
			try {
				boolean r = false;
				boolean isDataReadable = false;
				// waiting for data
				synchronized(threadSync) {
					// Waits in 100 ms slices, releasing threadSync each time so
					// disconnectFromServer can get in, until a whole header is buffered or m_done
					// is set.
					while (!m_done
							&& ((isDataReadable=(m_dis.available() >= packetHeader.getStoreSize())) == false)) {
						threadSync.wait(100);
					}
					if (m_done) {
						break;
					}
				}
				
				if (isDataReadable) {
					try {
						r = packetHeader.restoreObject(m_dis);
					} catch (Exception e) {
						U.netlog(this, "1. " + e.toString());
					}
					if (r) {
						byte[] localpacket = null;
						// A zero length means no body: localpacket stays null and the packet's
						// restoreObject receives null.
						if (packetHeader.getLength() != 0) {
							try {
								localpacket = readAvailableData(m_dis, packetHeader.getLength());
							} catch (Exception e2) {
								U.netlog(this, "2. " + e2.toString());
							}
						}
						
						U.log(this, "<<< Received: " + QPNetPacket.getPacketName(packetHeader.getType()));

						QPNetPacket p = null;

						// This switch only chooses logging and the packet object: the second group
						// gets its raw bytes dumped, the message types and the send reply are
						// built with type -1, and an unknown type is logged and dumped.
						switch (packetHeader.getType()) {
						case QPNetPacket.QP_PACKET_PING_REQUEST:
						case QPNetPacket.QP_PACKET_PING_REPLY:
						case QPNetPacket.QP_PACKET_DISCONNECT_NOTIFICATION:
						case QPNetPacket.QP_PACKET_GROUPS_LIST_REPLY:
						case QPNetPacket.QP_PACKET_CHANGE_GROUP_REPLY:
						case QPNetPacket.QP_PACKET_ADDITIONAL_INFO_REPLY:
						case QPNetPacket.QP_PACKET_PRIVATE_GIGAICON:
						case QPNetPacket.QP_PACKET_GIGAICON_REPLY:
						case QPNetPacket.QP_PACKET_BROADCAST_GIGAICON:
						case QPNetPacket.QP_PACKET_PRIVATE_VOICEPACKET:
						case QPNetPacket.QP_PACKET_VOICEPACKET_REPLY:
						case QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_REQUEST:
						case QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_REPLY:
						case QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_DATA_REPLY:
							break;

						case QPNetPacket.QP_PACKET_USER_PARAMS_REPLY:
						case QPNetPacket.QP_PACKET_GROUP_PARAMS_REPLY:
						case QPNetPacket.QP_PACKET_PRIVATE_IMAGEPACKET:
						case QPNetPacket.QP_PACKET_BROADCAST_IMAGEPACKET:
						case QPNetPacket.QP_PACKET_PRIVATE_FILE_START_PACKET:
						case QPNetPacket.QP_PACKET_PRIVATE_FILE_NEXT_PACKET:
						case QPNetPacket.QP_PACKET_BROADCAST_FILE_START_PACKET:
						case QPNetPacket.QP_PACKET_BROADCAST_FILE_NEXT_PACKET:
						case QPNetPacket.QP_PACKET_FILE_INFO_REPLY:
						case QPNetPacket.QP_PACKET_FILE_NOTIFY:
						case QPNetPacket.QP_PACKET_XMS_USER_INVITATION_REPLY:
						case QPNetPacket.QP_PACKET_SMS_NOTIFY_REPLY:
						case QPNetPacket.QP_PACKET_REGISTER_NEW_REPLY:
							U.dumpPacket(packetHeader,localpacket);
							break;

						case QPNetPacket.QP_PACKET_BROADCASTMESSAGE:
						case QPNetPacket.QP_PACKET_PRIVATEMESSAGE:
							p = new QPNetPacket(-1);
							break;

						case QPNetPacket.QP_PACKET_SENDMESSAGE_REPLY:
							p = new QPNetPacket(-1);
							U.dumpPacket(packetHeader,localpacket);
							break;

						default:
							U.netlog(this, "run(): received unknown packet id: "+packetHeader.getType());
							U.dumpPacket(packetHeader,localpacket);
						}
						// Every other type, unknown ones included, gets a packet built from its
						// header type.
						if (p == null)
							p = new QPNetPacket(packetHeader.getType());
						
						try {
							// A body that fails to parse is logged, and the packet is still passed
							// to ProcessPacket.
							p.setHeader(packetHeader);
							p.restoreObject(localpacket);
						} catch (Exception e4) {
							U.netlog(this, "3. " + e4.toString());
						}
						ProcessPacket(p);
					}
				}
			} 
			catch (OutOfMemoryError e) {
				U.netlog(this, "run(): " + e.toString());
                // After an out-of-memory error the loop keeps running; any incoming file in
                // progress is stopped and dropped before the alert.
                System.gc();
                // a file transfer may not be in progress
                if (m_File!=null)
                {
                	m_File.stop();
                	m_File = null;
                }
    			
                mMIDlet.ShowOutOfMemoryAlert();

			}
			catch (IOException e) {
				U.netlog(this, "run(): "  + e.toString());
				// Called on the reader thread, so this only sets m_done; the loop exits on its
				// next pass, and the MIDlet is told as well.
				disconnectFromServer();
				mMIDlet.disconnectFromServer();
			}
			catch (Exception ee) {
				U.netlog(this, "run(): " + ee.toString());
				ee.printStackTrace();
			}
		}
		
		U.netlog(this, "run(): end server loop");
		
		m_connected = false;
		m_loggedIn = false;
		
		// Closing under the output lock keeps sendMessageToServer from writing while the streams
		// are closed and nulled.
		synchronized (m_dos) {
			try {
				m_dis.close();
				m_dos.close();
				m_socket.close();
			}
			catch (Exception e) { }
			
			m_dis = null;
			m_dos = null;
			m_socket = null;
		}
		
		synchronized (threadSync) {
			// Releases a thread blocked in disconnectFromServer.
			threadSync.notifyAll();
		}
	}
	
	/**
	 * Read in ProcessPacket after a fixed pause once saving starts, and reset to false after the
	 * finished file has been processed.
	 */
	public boolean SaveFilefinished = false;
	public QPFileInfo m_File  = null;

	
	// userid -1 is sent with destination id 0
	public void sendFile(int userid, String url, String filename, int duration,
			int aMediaType)
	{
		U.log(this, "sendFile(): userid="+userid+", url="+url+", filename="+filename
				+", length="+duration+", type="+aMediaType);
		
		int dstId = (userid == -1) ? 0 : userid;
		U.log(this, "sendFile(): userid = "+userid+", dstId = "+dstId);
		QPFileInfo.sendContentInfo(url, filename,duration, aMediaType, dstId, mMIDlet.mConnection);
	}
	
	public void sendVoice(int userid, String filename, byte[] buffer)
	{
		QPFileInfo.sendContentOldWay(filename, QPNetPacket.FILE_ACTION_PLAY_AMR_SOUND, userid, buffer, mMIDlet.mConnection);
	}


	public void sendMessageToServer(QPNetPacket p){
		try {
			U.log(this, ">>> Sending: " + QPNetPacket.getPacketName(p.getHeader().getType()));
			int msgType = p.getHeader().getType();
			
			// Header and body are written under one lock so packets from different threads do not
			// interleave; when not connected, nothing is written.
			synchronized (m_dos) {
				if(m_connected)
				{
					p.getHeader().storeObject(m_dos);
					p.storeObject(m_dos);
				}
			}
			
			// The disconnect callback fires after a disconnect request even when nothing was
			// written.
			if (msgType == QPNetPacket.QP_PACKET_CLINETDISCONNECT_REQUEST) {
				mMIDlet.onDisconnectedCallback();
			}
		}
		catch (IOException e) {
			U.netlog(this, "sendMessageToServer(): " + e.toString());
			disconnectFromServer();
			mMIDlet.onplaymsg("Error in sending packet: " + p.getHeader().getType());
		}
		catch (Exception e1) {
			U.netlog(this, "sendMessageToServer(): "+e1.toString());
		}
	}
	
	/**
	 * read may return fewer bytes than asked, so the loop advances len until size bytes arrive. At
	 * end of stream or on an exception, the partly filled buffer is still returned with its unread
	 * tail left zero; size 0 or below gives null.
	 */
	private byte[] readAvailableData(DataInputStream dis, int size) {
		if (size <= 0) {
			return null;
		}
		
		byte receiveBuf[] = new byte[size];
		
		try {
			int len = 0;
			while (len < size) {
				int n = dis.read(receiveBuf, len, size - len);
				if (n < 0) {
					break;
				}
				len += n;
			}
			
		} catch (Exception e) {
          U.log(this, e.toString());
		}
		
		return receiveBuf;
	}

	private void ProcessPacket(QPNetPacket p) {
		
		int crc = p.getHeader().getCRC();
		// Several replies use this header field as a result code, and the cases below take 0 as
		// success.
		if (crc != 0)
		  U.log(this, "received crc = " + crc);
		
		switch (p.getHeader().getType()) {
		case QPNetPacket.QP_PACKET_PING_REPLY:
			reservedPing = true;
			break;
			
		case QPNetPacket.QP_PACKET_USER_PARAMS_REPLY:
			mMIDlet.mQPUsersList.OnServerReceivedUserParam(p.m_usersIDs, 
					p.m_usersNames,
					p.m_usersStates,
					p.m_groupsIDs,
					p.m_usersTypes
					);
			break;
		case QPNetPacket.QP_PACKET_GROUPS_LIST_REPLY:
			mMIDlet.mQPLoungeslist.OnServerEventReceivedGroups(p.m_groupsIDs,
					p.m_groupsNames,
					p.m_groupsTypes );
			break;
			
		case QPNetPacket.QP_PACKET_CHANGE_GROUP_REPLY:
			{
				int iCRC = p.getHeader().getCRC();
				// Only a zero code stores the new group; the code is passed on either way.
				if (iCRC == 0)
				{
					mMIDlet.mQPUsersList.SetCurrentUserInfo(
							p.m_GroupID,
							p.m_GroupName,
							p.m_GroupType);
				}
				mMIDlet.OnServerRegistrationReply(iCRC);
			}
			break;
		case QPNetPacket.QP_PACKET_GROUP_PARAMS_REPLY:
			mMIDlet.mQPUsersList.OnServerReceivedGroupParams(p.m_GroupID,
					p.m_GroupName,
					p.m_GroupType,
					p.m_usersIDs,
					p.m_usersNames,
					p.m_usersStates,
					p.m_usersTypes);
			break;


		case QPNetPacket.QP_PACKET_DISCONNECT_NOTIFICATION:
			mMIDlet.onServerEventError(3);
			mMIDlet.disconnectFromServer();
			break;

		case QPNetPacket.QP_PACKET_SMS_NOTIFY_REPLY: {
			int iCRC = p.getHeader().getCRC();
			mMIDlet.onSmsNotificationSentCallback(p.m_UserID, iCRC);
			break;
		}
		
		case QPNetPacket.QP_PACKET_XMS_USER_INVITATION_REPLY: {
			int iCRC = p.getHeader().getCRC();
			mMIDlet.OnInviteUserReply(iCRC, p.m_InviteFormat, p.m_MobileOrEmail);
			break;
		}

		case QPNetPacket.QP_PACKET_ADDITIONAL_INFO_REPLY: {
			mMIDlet.mQPUsersList.SetAdditionalInfo(
					p.m_UserID,
					p.m_UserAccount,
					p.m_GroupID);
			mMIDlet.AskForCurrentUserParam();
			break;
		}

		case QPNetPacket.QP_PACKET_BROADCASTMESSAGE:
			
			mMIDlet.onMessageArrivedCallback(p.m_UserName,p.m_MessageText);
			break;

		case QPNetPacket.QP_PACKET_SENDMESSAGE_REPLY:
			mMIDlet.onMessageSentCallback(p.m_localMessageID, p.getHeader().getCRC());
			break;

		case QPNetPacket.QP_PACKET_PRIVATEMESSAGE:
			
			mMIDlet.onPrivateMessageArrivedCallback(p.m_UserID, p.m_UserName, p.m_MessageText);
			break;

		case QPNetPacket.QP_PACKET_PRIVATE_IMAGEPACKET:
		case QPNetPacket.QP_PACKET_BROADCAST_IMAGEPACKET:
		{
			m_File = new QPFileInfo(p.m_UserName, p.m_oldfile_original_name,
					p.m_oldfile_action, 0,
					p.m_oldfile_length, p.m_oldfile_length, p.getBody(), this);
			m_File.startSavingFile();
			// The finished flag is checked once, after a fixed 500 ms pause; if it is still false
			// then, processFileImage is not called for this packet.
			U.sleepms(500);
			if (SaveFilefinished) {
				mMIDlet.processFileImage(
						(p.getHeader().getType() == QPNetPacket.QP_PACKET_PRIVATE_IMAGEPACKET),
						p.m_UserName,
						p.m_oldfile_original_name,
						p.m_oldfile_action,
						p.getBody());
				SaveFilefinished = false;
			}
		}
			break;

		case QPNetPacket.QP_PACKET_PRIVATE_GIGAICON:
			mMIDlet.PlayVideo(p.m_UserName, p.m_MessageText, p.m_TimeStamp);
			break;
			
		case QPNetPacket.QP_PACKET_GIGAICON_REPLY:
			mMIDlet.OnGigaIconSentReply();
			break;
			
		case QPNetPacket.QP_PACKET_BROADCAST_GIGAICON:
			mMIDlet.PlayVideo(null, p.m_MessageText, p.m_TimeStamp);
			break;

		// FILE TRANSFER	
		case QPNetPacket.QP_PACKET_PRIVATE_FILE_START_PACKET: 
		case QPNetPacket.QP_PACKET_BROADCAST_FILE_START_PACKET: {
			// Body length against the declared file length: equal means the whole file came in
			// this one packet.
			int snt_len = p.getBody().length;
			
			String filename = p.m_oldfile_original_name;
			// voice files get an incoming index added to the name
			if ((p.m_oldfile_action == QPNetPacket.FILE_ACTION_PLAY_AMR_SOUND)
					|| (p.m_oldfile_action == QPNetPacket.FILE_ACTION_PLAY_SOUND) ) {
				mMIDlet.ensureUserParamsAvailable(p.m_UserID, p.m_UserName);
				
				// Drops the last four characters and appends the running index, so with index 3
				// "hello.wav" becomes "hello_3.amr"; a name shorter than four characters throws.
				filename = filename.substring(0, filename.length() - 4)
						+ "_" + mMIDlet.QPSession.incomingVoiceIndex + ".amr";
				mMIDlet.QPSession.incomingVoiceIndex++;
			}
			else {
				filename = "th_"+filename;
			}

			// A file that fits in its first packet is processed at once, and a QPFileInfo is still
			// created and started for it below.
			if (snt_len == p.m_oldfile_length) {
				mMIDlet.processFileOld(
						p.getHeader().getType() == QPNetPacket.QP_PACKET_PRIVATE_FILE_START_PACKET,
						p.m_UserName,
						filename, p.m_oldfile_action,
						p.getBody());
			}
			m_File = new QPFileInfo(p.m_UserName, filename, p.m_oldfile_action,
					p.m_oldfile_id, p.m_oldfile_length,
					snt_len, p.getBody(), this);
			m_File.startSavingFile();
			break;
		}

		case QPNetPacket.QP_PACKET_PRIVATE_FILE_NEXT_PACKET:
		case QPNetPacket.QP_PACKET_BROADCAST_FILE_NEXT_PACKET: {
			// Fragments that arrive with no file in progress are dropped.
			if (m_File != null) {
				m_File.appendFragment(p.m_oldfile_id, p.m_oldfile_offset,
						p.getBody());
				// After a 200 ms pause the flag is checked; the data passed on come from m_File,
				// not from this packet.
				U.sleepms(200);
				if (SaveFilefinished) {
					mMIDlet.processFileOld(
							p.getHeader().getType() == QPNetPacket.QP_PACKET_PRIVATE_FILE_NEXT_PACKET,
							m_File.username,
							m_File.filename, m_File.fileAction,
							m_File.body);
					SaveFilefinished = false;

				}
			}
		}
		break;
		
		case QPNetPacket.QP_PACKET_FILE_INFO_REPLY: {
			QPFileInfo.sendContentData(p.m_file_clientId, p.m_file_serverId, this);
			break;
		}

		case QPNetPacket.QP_PACKET_FILE_NOTIFY: {
			// skip content whose source is the current user
			if (mMIDlet.mQPUsersList.m_currentUserID != p.m_file_srcId) {
				
				mMIDlet.ensureUserParamsAvailable(p.m_file_srcId, p.m_UserName);
				
				mMIDlet.processFile(
						p.m_file_private, 
						p.m_UserName,
						p.m_file_name,
						p.m_file_length,
						p.m_file_type,
						p.m_file_url);
			}
			
			break;
		}
		
		case QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_DATA_REPLY:
		{
			
			int iCRC = p.getHeader().getCRC();
			// Only a zero code stores the user and group identity; OnServerRegistrationReply
			// receives the code in both cases.
			if (iCRC == 0)
			{
				mMIDlet.mQPUsersList.SetCurrentUserInfo(
						p.m_UserID,
						p.m_UserName,
						p.m_GroupID,
						p.m_GroupName,
						p.m_GroupType);
			}
			mMIDlet.OnServerRegistrationReply(iCRC);
			
		}
			
		break;

		case QPNetPacket.QP_PACKET_REGISTER_NEW_REPLY:
		{
			
			int iCRC = p.getHeader().getCRC();
			mMIDlet.OnServerRegistrationNewReply(iCRC);
						
		}
			
		break;

			
		case QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_REPLY: {
			
			int iCRC = p.getHeader().getCRC();
			int iLength = p.getHeader().getLength();
			// Passes the result code together with the body length from the header.
			mMIDlet.OnServerRequestRegistrationReply(iCRC, iLength);
			break;
		}
		}
	}
}
