package evdalio;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 
 * <p>Class QPPlayerThread is responsible for thread in which sound is played.</p>
 * 
 */
public class QPPlayerThread
	implements PlayerListener
{
	private static Object	sync = new Object();
	private static Player 	player = null;
	public static XMS		xms = null;
    private static Object obj = new Object();

	public static void play(InputStream is, String type) throws Exception
	{
		play(Manager.createPlayer(is, type));
	}
	
	
	public static void play(String uri) throws Exception
	{
		play(Manager.createPlayer(uri));
	}
	
	
	public static void play(String resource, String type) throws Exception
	{
		play(obj.getClass().getResourceAsStream(resource), type);
	}		
	
	
	/**
	 * The new player is published under sync before the old one is closed, so only one sound plays
	 * at a time. Closing happens outside the lock.
	 */
	private static void play(Player aPlayer) throws Exception
	{
		// Stop previous sound
		Player tmpPlayer = null;
		synchronized(sync)
		{
			if (player != null)
				tmpPlayer = player;
			player = aPlayer;
		}
		
		if (tmpPlayer != null)
			tmpPlayer.close();
		
		aPlayer.addPlayerListener(new QPPlayerThread());
		// Works on the shared static field, not on aPlayer, so a play call running at the same
		// moment can make this start the other player.
		player.realize();
		player.prefetch();
		player.start();
	}
	
	
	/**
	 * Once the media ends, the player is closed, and the shared reference is cleared only if it is
	 * still the same player. play registers this listener with every player it starts.
	 */
	public void playerUpdate(Player aPlayer, String event, Object eventData)
	{
		if (event.compareTo("endOfMedia")==0)
		{
			synchronized(sync)
			{
				if (player != null && player==aPlayer)
				{
					player = null;
				}
			}
			aPlayer.close();
		}
	}
}
