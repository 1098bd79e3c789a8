/*
 * Keeps the game's shared option flags and screen references in static fields, and turns soft-key
 * Commands into simulated key events. A single private GameCanvas listens for commands.
 * commandAction maps the left or right soft command to an action id, and handleAction starts a
 * short-lived thread that presses a raw key on activeScreen, waits, then releases it. The first
 * handleAction call also checks the platform property and may switch soft keys off; that check is
 * not repeated.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class Options {

    public static String message = "";
    
    //soft key commands
    public static Command softLeftCommand;

    public static BaseCanvas activeScreen			= null;
    
    public static Displayable pendingDisplay		= null;
    public static BaseCanvas currentScreen			= null;

    public static boolean pauseRequested			= false;
    public static boolean paused					= false;
    public static boolean keyRemapped				= false;
    public static int rowCount						= 4;
    
    //options flags
    public static boolean firstRun                  = true;
    public static boolean leftHeld				    = false;
    public static boolean rightHeld			 	    = false;
    public static boolean dirty						= false;
    public static boolean softKeysEnabled			= true;

    //options
    public static int columnCount					= 2;        
    public static Command softRightCommand;
    /**
     * These are the ids passed to handleAction. With these defaults the left soft command sends id
     * 2, which presses code -7 and sets rightHeld. The right soft command sends id 1, which
     * presses code -6 and sets leftHeld.
     */
    public static int leftActionId					= 2;
    public static int rightActionId					= 1;
    public static int maxLevel				   	 	= 3;
    public static int highlightColor			    = 204;
    public static int defaultWidth				    = 176;

    static public int cellWidth			   	    	= 5;
    static public int cellHeight			    	= 5;

	/**
	 * Created when Options is first loaded, so the listener exists before any command arrives.
	 */
	private static GameCanvas canvas                = new GameCanvas();
		
    private static class GameCanvas extends Canvas implements CommandListener
    {        
        /**
         * Static, so it holds the latest id across all instances; the worker threads never read
         * it.
         */
        public static int action;


        private GameCanvas() {}
        
        
        /**
         * Implementation of CommandListener
         */
        public synchronized void commandAction(Command c, Displayable d)
        {   
			// synchronized makes command callbacks on this listener run one at a time. Exceptions
			// are printed here so they do not reach the code that delivered the command. Commands
			// other than the two soft commands are ignored.
			try {
	            if      (c == softLeftCommand) handleAction(leftActionId);
	            else if (c == softRightCommand) handleAction(rightActionId);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }


        /**
         * Simulates a soft key press and release on the active screen
         * in a separate thread.
         */
        public void handleAction(final int commandIndex)
        {
           
            // If reading the property fails, the Throwable is swallowed and soft keys stay
            // enabled.
            if (firstRun)
			{
				//disabled on GX25 and GX15 platforms
				try{
					String hw = System.getProperty("microedition.platform");
					// hw is null on platforms that do not set the property, which also keeps soft
					// keys on.
					if (hw!=null && (hw.equals("GX25") || hw.equals("GX15") ) ) {
						softKeysEnabled = false;
					}
				} catch (Throwable t) {
				}

				firstRun = false;
			}
            
            if (softKeysEnabled)
            {
                
                // Kept in a static field as the last command; the worker thread reads its own
                // commandIndex, so a second command before the thread starts does not replace it.
                action = commandIndex;
                
                // Pressing and releasing on a separate thread keeps the 200 ms wait from blocking
                // command delivery.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        // activeScreen is read once, so press and release go to the same screen
                        // even if activeScreen changes during the wait.
                        final BaseCanvas canvas = activeScreen;
                        // Only ids 1 and 2 do anything; any other id starts a thread that returns
                        // at once.
                        if (commandIndex == 1)
                        {
                            //don't just call keypressed, 
                            //because we want to release the key as well.
                            leftHeld = true;
                            canvas.dispatchKeyPressed(-6);
                            
                            try
                            {
                                // This is the gap between press and release. If the wait is
                                // interrupted, the release follows straight away.
                                Thread.sleep(200);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            
                            canvas.dispatchKeyReleased(-6);
                        }      
                        else if (commandIndex == 2)
                        {
                            //don't just call keypressed, 
                            //because we want to release the key as well.
                            rightHeld = true;
                            canvas.dispatchKeyPressed(-7);
                            
                            try
                            {
                                Thread.sleep(200);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            
                            canvas.dispatchKeyReleased(-7);
                        }
                                       
                    }
                    
                        
                }).start();
                
            }
        }
 
        public void paint(Graphics g){}   

    }

    private static Hashtable imageCache = new Hashtable();
    private static Hashtable fontCache = new Hashtable();
    private static Hashtable labelCache = new Hashtable();

    private static int counter = 0;
   
    private static Vector pending = new Vector();
}
