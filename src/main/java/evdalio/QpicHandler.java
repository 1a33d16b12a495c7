/*
 * Tracks the newest modification time among PNG and JPG files under an image folder and sends an
 * image that is newer than it. The constructor walks the tree once through InitiateTimeStamp,
 * setting TimeStamp to the latest lastModified seen and skipping the one excluded folder.
 * sendModfiedImage later walks the current Imagefolder on a new thread. There,
 * SendLastModifiedFile picks an image strictly newer than TimeStamp, raises TimeStamp to that
 * image's time, and hands it to the midlet's sendFile. Both walks share TimeStamp, so an image is
 * only sent when it is newer than every image seen before it.
 */
package evdalio;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

class QpicHandler {
	private XMS midlet = null;
	private long TimeStamp = 0;
	String Imagefolder;
	private boolean done = false;
	private String ExcludeFolder;

        /**
         * Falls back to "/" when the platform sets no file.separator. Listed entries ending with
         * it are treated as folders.
         */
        private static final String FILE_SEPARATOR = null != 
            System.getProperty("file.separator")?System.getProperty("file.separator"):"/";


	public QpicHandler(XMS mid,  String FileFolder, String initDir)
	{

		midlet = mid;
		Imagefolder = initDir;
		ExcludeFolder = FileFolder;
		// Setting the baseline here keeps images already present at start from being sent later.
		InitiateTimeStamp(initDir);
	}
	
 public void InitiateTimeStamp(String InitDir)
 {
    	if (InitDir == null)            
            return;
    
      System.out.println("initiate timestamp: " + InitDir + ", " + InitDir.length());

    	try
    	{
    		String currentDir;
    		FileConnection currentFile = null;
    		// The listing is taken before the folder connection is closed, and the loop then works
    		// only from that Enumeration.
    		FileConnection currentFolder = (FileConnection)Connector.open(InitDir,Connector.READ);
                  Enumeration listOfDirs = currentFolder.list();
                  currentFolder.close();
                  
    		while(listOfDirs.hasMoreElements())
    		{
    		
    			currentDir = (String)listOfDirs.nextElement();
                            System.out.println("currentDir: " +currentDir);
    			if(currentDir.endsWith(FILE_SEPARATOR)==true)//folder 
    			{
    				// To be skipped, InitDir plus the entry, trailing separator included, must
    				// equal ExcludeFolder exactly.
    				if((InitDir + currentDir).equals(ExcludeFolder) == false)
    				{
                        System.out.println("initDir+currentDir:" +InitDir+currentDir);
    					InitiateTimeStamp(InitDir+currentDir);
    				}
    			}else if((currentDir.endsWith(".png")
                    || currentDir.endsWith(".PNG")
                    || currentDir.endsWith(".jpg")
                    || currentDir.endsWith(".JPG")))
                                  {                    
                  // If an image cannot be opened, the message is shown and this call returns. The
                  // rest of this folder is not visited, but a parent folder's loop carries on.
                  try{
                                            currentFile = null;
                                            currentFile = (FileConnection) Connector.open(InitDir + currentDir,Connector.READ); 
                  } catch (Exception fe) 
                                              {
                                             midlet.onplaymsg("Exception fe: " + fe);
                     if(currentFile!=null)
                         currentFile.close(); 
                     return;
                                              }
                

                             // Keeps the maximum. For example, files at 100, 300 and 200 leave
                             // TimeStamp at 300.
                             if (currentFile.lastModified() > TimeStamp)
    				{
    					TimeStamp = currentFile.lastModified(); 
                      System.out.println("TimeStam: " +TimeStamp);
    				}
                                            currentFile.close();
    			} 
    		} 
    	} 
    	catch(Exception e)
    	{
    		midlet.onplaymsg("Exception e: " + e);
                        System.out.println("****" + e.toString());
    		
    	}	
	}


    public void sendModfiedImage()
   {
            // The walk and the send run on their own thread, so this method returns at once.
            Thread thrd  = new Thread()
            {                    
                
                public void run()
                {
             	   SendLastModifiedFile(Imagefolder);
                }
            };
            thrd.start();
            

        
   }

    // recoursive method
    public final void SendLastModifiedFile(String InitDir)
    {
      if(InitDir == null)            
            return;
   try {
        String currentDir;
        FileConnection currentFile = null;
        FileConnection currentFolder = (FileConnection)Connector.open(InitDir,Connector.READ);
  
        Enumeration listOfDirs = currentFolder.list();
                  currentFolder.close();

        while(listOfDirs.hasMoreElements())
        {
           
            currentDir = (String)listOfDirs.nextElement();
            System.out.println("currentDir: " +currentDir);
            if(currentDir.endsWith(FILE_SEPARATOR)==true)//folder 
            {
                // The same exclusion rule as in InitiateTimeStamp applies, so the excluded folder
                // is never searched for a newer image.
                if((InitDir + currentDir).equals(ExcludeFolder) == false)
                {
                    System.out.println("initDir+currentDir:" +InitDir+currentDir);
                    SendLastModifiedFile(InitDir+currentDir);
                }
            }
             else if((currentDir.endsWith(".png")
                    || currentDir.endsWith(".PNG")
                    || currentDir.endsWith(".jpg")
                    || currentDir.endsWith(".JPG"))) 
                            {
                  try{
                      currentFile = null;
                     currentFile = (FileConnection) Connector.open(InitDir+currentDir,Connector.READ); 
                  } catch (Exception ioe)
                  {
                     midlet.onplaymsg("Exception ioe: " + ioe);
                    if(currentFile!=null)
                         currentFile.close(); 
                     return;
                  }
                  
                             // A file equal to TimeStamp is not sent. After raising TimeStamp, the
                             // return ends only this folder's walk. A parent folder's walk
                             // continues and sends another image only if that image is newer
                             // still.
                             if (currentFile.lastModified() > TimeStamp)
                             {
                                 System.out.println(InitDir  +  currentDir + " Modified at: " +currentFile.lastModified() );
                                 TimeStamp = currentFile.lastModified(); 
                                 currentFile.close();
                                 
                                 // The file connection is closed before its size is read by path.
                                 int length = QPFileInfo.getFileSize(InitDir + currentDir);

                   // Both the full path and the bare entry name are passed, along with the size
                   // just read.
                   midlet.sendFile(-1, InitDir + currentDir, currentDir, length, 2);

                    return;
                             }
                             currentFile.close();

                         
            } //if
            
            
           
        } //while
    } //try
    catch(Exception e)
    {
        System.out.println(e.toString());
            midlet.onplaymsg("Exception: send last modified " + e);
       
    }
    
    
    
    }

    public void  ChangeImageFolder(String newFolder)
    {
             // Only the folder for the next walk changes. TimeStamp is kept, so images in the new
             // folder that are older than the current baseline are not sent.
             if(!newFolder.equals(Imagefolder))
             {
                 Imagefolder = newFolder;
             
             }
    }
	

 
}
