/*
 * Plays a bundled 3GP clip over a black canvas and returns to the chat session screen when any key
 * is pressed. play starts a background thread that calls initPlayer and then starts playback.
 * initPlayer opens the resource, realizes and prefetches a Player, and attaches its video to this
 * canvas in full screen. The Player is kept in a field so keyPressed can close it before switching
 * screens.
 */
package evdalio;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class QPVideoCanvas extends Canvas {


    private String contentType;
    private String mediaFileName;
    private int loopCount = -1;

    private Player player;
    
    XMS midlet;                                                                                                                                                  

/**
 * @param title
 * @param amidlet
 */
public QPVideoCanvas(String title, XMS amidlet)
{
    setTitle( title );
    this.mediaFileName = "/GigaIcons/video.3GP";
    this.contentType = "video/3gpp";
  
    midlet = amidlet;
}

/**
 * All painting for this screen happens here.
 */
public void paint( Graphics g ){
    // Clears the whole canvas to black. The video picture is drawn by the VideoControl in direct
    // mode, not here.
    g.setColor( 0x00000000 );
    g.fillRect( 0, 0, getWidth(), getHeight() );
   
    
}
        
        
/**
 * Any key closes the player and restores the normal screen mode before switching back to the session
 * screen.
 */
protected void keyPressed( int keyCode) 
{
	int gameAction = getGameAction(keyCode);

	System.out.println("keyCode:" + keyCode );
	System.out.println("gameAction:" + gameAction );
	
	
	// The player is null if play never ran or player creation failed before setPlayer, hence the
	// check.
	if (getPlayer() != null)
	   	getPlayer().close();
	   
	// The session's screen mode is reset before the session screen becomes current again.
	midlet.QPSession.iScreenMode=QPChatSession.iScreenModeNormal;

	midlet.getDisplay().setCurrent(midlet.get_QPSession());
	   
}

/**
 * Intialize player instance.
 */
protected void initPlayer() 
{
	try
	{
		InputStream inputStream= this.getClass().getResourceAsStream( getMediaFileName() );
        Player player = Manager.createPlayer(inputStream, getContentType() );        
        setPlayer(player);
        // Realizing and then prefetching moves the player through its states so that getControl
        // can return the VideoControl and start can begin with little delay.
        player.realize();

        player.prefetch();
		VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
		
		// A clip or device without video yields no VideoControl. The player is then kept but shows
		// no picture.
		if (videoControl != null) 
		{
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			// setDisplayFullScreen decides the placement.
			videoControl.setDisplayFullScreen(true);
            
			videoControl.setVisible(true);
		}

    } 
	catch (Exception E)
	{
        // Failures are only logged. The player field keeps whatever was set before the failure.
        System.out.println( "Exception: " + E);        
    }
}

/**
 * To play media file.
 * 
 * Playing a media file might take time to execute,
 * so it better to play it on a separate thread.
 *
 */
protected void play(){
   
	Thread thrd;
	
	// Creation and start run off the UI thread. An OutOfMemoryError triggers a garbage collection
	// and an alert, and other exceptions are logged.
	thrd = new Thread(){
    	public void run(){
    		
    		try
    		{
    			initPlayer();                    
                getPlayer().start();               
            } 
        	
    		
    		catch (OutOfMemoryError me)
			{
    			System.out.println("Catch out of Memory exception" );
                System.gc();
                midlet.ShowOutOfMemoryAlert();            
                
            }
    		catch (Exception e){
                System.out.println("Error Playing Video:  " + e.getMessage());                
                e.printStackTrace();
            }
    		    		
    	}
    };
    
    thrd.start();            
    
    
}

public String getContentType() {
    return contentType;
}

public void setContentType(String contentType) {
    this.contentType = contentType;
}

public int getLoopCount() {
    return loopCount;
}

public void setLoopCount(int loopCount) {
    this.loopCount = loopCount;
}

protected Player getPlayer() {
    return player;
}

protected void setPlayer(Player player) {
    this.player = player;
}

public String getMediaFileName() {
    return mediaFileName;
}

public void setMediaFileName(String mediaFileName) {
    this.mediaFileName = mediaFileName;
}
    
    
   
}//end class
