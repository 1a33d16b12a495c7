/*
 * Stops an ongoing voice recording on a background thread and sends the recorded bytes to the user
 * named by the session's active tab. It runs only while the session reports recording, and it
 * repaints the session afterwards.
 */
package evdalio;

/** Thread for voice sending */
class VoiceSendThread extends Thread {

    /* Parent Session*/
    private final QPChatSession session;

    /**
     * constructor
     *
     * @param session Parent Session
     */
    VoiceSendThread(QPChatSession session) {
        this.session = session;
    }

    /** Stopping and sending the recorded sound */
    public void run() {
        // nothing to do
        if (!session.isPlayerRecording) {
            return;
        }

        try {
            session.VoicePos = 0;
            session.recorder.stop();
            byte[] mvoice = session.recorder.getVoice();
            if (mvoice != null) {
                // The recorder reference is cleared only when voice data came back; with null data
                // it stays set and nothing is sent.
                session.recorder = null;
                String username = session.getSessionTabTitle(session.getSessionTab(session.getActiveTabIndex()));
                QPUser user = session.midlet.mQPUsersList.getUserByName(username);
                // If no user matches the tab title, the voice is still sent, with user id -1.
                int userId = -1;
                if (user != null) {
                    userId = user.m_ID;
                }
                session.midlet.sendVoice(userId, QPConfiguration.getInstance().username + "_recorded", "amr",
                        session.midlet.QPSession.outgoingVoiceIndex, mvoice);
                session.outgoingVoiceIndex++;
    
                U.netlog(this, "keyReleased(): memory free/total [kB]: " +
                        Runtime.getRuntime().freeMemory() / 1024 + " / " +
                        Runtime.getRuntime().totalMemory() / 1024);
            }

            // Runs whether or not any voice data was obtained.
            session.repaint();
        } catch (OutOfMemoryError me) {
            U.netlog(this, "keyReleased(): " + me.toString());
            // Asks for a collection before showing the out-of-memory alert.
            System.gc();

            session.midlet.ShowOutOfMemoryAlert();
        } catch (Exception e) {
            U.netlog(this, "keyReleased(): " + e.toString());
        }
    }
}
