package evdalio;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

/**
 * Records microphone audio into memory and keeps the chat session's recording flag in step with
 * the player.
 */
public class QPRecorder implements PlayerListener {

	public static XMS xms = null;

	private QPChatSession qpChatSession = null;

	Player player = null;

	RecordControl recordControl = null;

	ByteArrayOutputStream recordOutput = null;

	private long startTime = 0;
	
	/**
	 * Create a voice recorder bound to the given chat session
	 * @param qpChatSession QPChatSession object
	 */
	public QPRecorder(QPChatSession qpChatSession) {
		this.qpChatSession = qpChatSession;
	}

	/**
	 * Stop recording method
	 */
	public void stop() {
		stopRecordingForDefault();
	}

	/**
	 * From recording stream, get byte array
	 * @return byte []
	 */
	public byte[] getVoice() {
		return getVoiceArrayForDefault();
	}

	/**
	 * Start recording 
	 */
	public void start() {
		startTime = System.currentTimeMillis();
		recordVoiceForDefault();
	}

	/** Seconds recorded so far */
	public long getRecordDuration() {
		return (System.currentTimeMillis() - startTime) / 1000;
	}

	/** Stops the recording and sends it to the active tab */
	public void stopRecord() {
		new VoiceSendThread(qpChatSession).run();
	}

	/** Stops and drops a recording that is too short to send */
	public void cleanup() {
		stop();
		recordOutput = null;
	}

/**
 * Start voice recording from the microphone on a background thread
 */
	private void recordVoiceForDefault() {

		Thread thrd = new Thread() {
			public void run() {
				try {
					QPConfiguration c = QPConfiguration.getInstance();
					// These device families open capture without an encoding parameter; all others
					// ask for AMR.
					if (c.isSony() || c.isSeries40ThirdFP1()
							|| c.isSeries40ThirdFP2())
						player = Manager.createPlayer("capture://audio");
					else
						player = Manager
								.createPlayer("capture://audio?encoding=audio/amr");

					// The listener is added before start so that the "started" event reaches
					// playerUpdate.
					player.addPlayerListener((PlayerListener) QPRecorder.this);
					player.realize();
					recordControl = (RecordControl) player
							.getControl("RecordControl");
					recordOutput = new ByteArrayOutputStream();
					recordControl.setRecordStream(recordOutput);
					recordControl.startRecord();
					player.start();

				} catch (Exception e) {
					U.netlog(this, "recordVoice(): " + e.toString());
					// the microphone is let go
					if (player != null)
						player.close();
				}
			}
		};

		thrd.start();
	}

	/**
	 * Stop record voice 
	 */
	private void stopRecordingForDefault() {
		// Throws if start's thread has not yet created the player; the exception is only logged.
		try {
			recordControl.commit();
			player.close();
		} catch (Exception e) {

			U.netlog(this, "stopRecording(): " + e.toString());
		}
	}

	/**
	 * Return byte array of recording
	 * @return byte []
	 */
	private byte[] getVoiceArrayForDefault() {
		// An empty recording gives null, not a zero-length array.
		if (recordOutput != null && recordOutput.size() != 0) {
			return recordOutput.toByteArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Implements listener, keeps the session's recording flag in sync with
	 * the player and stops if the voice key is no longer pressed
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event.compareTo("started") == 0) {
			// If the key was released before capture began, recording stops at once.
			if (qpChatSession.isVoiceKeyPressed)
				qpChatSession.isPlayerRecording = true;
			else
				stop();
		} else if (event.compareTo("stopped") == 0)
			qpChatSession.isPlayerRecording = false;
	}
}
