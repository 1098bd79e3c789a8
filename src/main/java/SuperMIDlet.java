/*
 * Acts as the MIDlet entry point. The constructor reads two boolean application properties and
 * creates the Game. startApp sets up the display and record store and then starts the game, and
 * destroyApp quits the game and closes the store. instance and game are static so other classes
 * reach them directly.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SuperMIDlet extends MIDlet {

    // static members
    public static boolean jumpCheat = false;
    public static boolean isEfigs   = false;
    public static SuperMIDlet instance;
    public static Game game;

    // instance members
    public boolean started  = false;

    public SuperMIDlet() {
        
        String cheatValue = getAppProperty("JumpCheat");
        // Lowercasing makes the match case-insensitive, so TRUE also counts; a missing property
        // leaves the flag false.
        jumpCheat = (cheatValue != null && "true".equals(cheatValue.toLowerCase()));
        
        String langValue = getAppProperty("isEFIGS");
        isEfigs = (langValue != null && "true".equals(langValue.toLowerCase()));

        instance = this;
        game = new Game();

    }

    public void startApp() {
        // The platform can call startApp again after a pause, so setup and game start happen only
        // on the first call.
        if (started) return;
        started = true;
        
        DisplayHelper.initDisplay(this);
        openRecordStore();
    }
    
    public void openRecordStore() {    
        try {
            // Opens or creates the store named s. On failure recordStore stays null and the error
            // is printed, but game.start still runs.
            TextRenderer.recordStore = RecordStore.openRecordStore("s", true);
        } catch (Exception e1) {
            System.out.println("RS :" + e1);
        }
        game.start();
    }

    public void pauseApp() {
        
    }

    public void destroyApp(boolean unconditional) {
        // The game is quit before the store closes; a close failure, including a null store, is
        // only printed.
        game.quit();
        try {
            TextRenderer.recordStore.closeRecordStore();
         } catch (Exception e1) {
            System.out.println("closeRS :" + e1);
        }
    }

}
