package evdalio;

/**
 * This thread attempts to register to the server after some delay
 */
class RegisterThread extends Thread {

    /* Parent Session in which this thread spinned */
    private final QPChatSession session;

    /**
     * constructor
     *
     * @param session Parent Session in which this thread spinned
     */
    RegisterThread(QPChatSession session) {
        this.session = session;
    }

    /**
     * Waits briefly, then registers to the server.
     */
    public void run() {
        // The 250-millisecond pause gives the session time to settle before registration.
        U.sleepms(250);
        
        // Registration runs on this thread so the caller does not block on the network.
        session.midlet.mConnection.registerToServer();
    }
}
