/*
 * Keeps a static registry of PlayerWrapper objects so audio can be controlled as a group.
 * createPlayer builds a platform player from a stream, then wraps and registers it. pauseOthers
 * and stopOthers walk the registry and act on every entry except the one given, and removePlayer
 * takes an entry out by identity.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPool 
{
    // public static members
    public static Vector players = new Vector();
    /**
     * Standard MMAPI locator for the device tone player.
     */
    public static String toneUrl = "device://tone";
    
    public static void removePlayer(PlayerWrapper wrapper)
    {
        for (int i = 0; i < players.size(); i++)
            if (players.elementAt(i) == wrapper)
                players.removeElementAt(i);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        PlayerWrapper player = null;
        // Failures surface as IOException or MediaException thrown to the caller. The wrapper is
        // returned typed as Player, so PlayerWrapper must implement Player.
        Player childPlayer = Manager.createPlayer(stream, type);
        if (childPlayer != null)
        {
            player = new PlayerWrapper(childPlayer);
            players.addElement(player);
        }
        return player;
    }

    public static void pauseOthers(final PlayerWrapper playerToKeepPlaying)
    {
        for (int i = 0; i < players.size(); i++) 
        {
            PlayerWrapper player = (PlayerWrapper)players.elementAt(i);
            // Comparison is by identity, so passing null suspends every registered player.
            if (player != playerToKeepPlaying)
                player.suspend();
        }
    }

    public static void stopOthers(final PlayerWrapper playerToKeepPlaying)
    {
        for (int i = 0; i < players.size(); i++) 
        {
            PlayerWrapper player = (PlayerWrapper)players.elementAt(i);
            if (player != playerToKeepPlaying) 
            {
                // A failure to stop one player is ignored so the remaining players are still
                // stopped.
                try {
                    player.stop();
                } catch (MediaException e) {}
            }
        }
    }
}
