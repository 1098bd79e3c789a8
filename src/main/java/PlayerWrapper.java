/*
 * Wraps a Player and calls SoundPool around its lifecycle: prefetch pauses the other players,
 * start stops them, and close removes the wrapper from the pool once the underlying player is
 * closed. suspend releases the player's resources but keeps reporting its earlier state, and the
 * next prefetch or start brings the player back.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

public class PlayerWrapper implements Player {
    /**
     * True from suspend until the next successful prefetch; while it is true, getState returns
     * savedState.
     */
    public boolean suspended = false;
    public Player delegate;
    public int savedState;

    public PlayerWrapper(Player player) {
        this.delegate = player;
    }

    public void addPlayerListener(PlayerListener listener) {
        this.delegate.addPlayerListener(listener);
    }

    /**
     * The state is saved before deallocating, so getState keeps reporting the pre-suspend state
     * while suspended; a second suspend keeps the first one's saved state.
     */
    public void suspend() {
        if (!this.suspended) {
            this.savedState = this.delegate.getState();
        }
        this.deallocate();
        this.suspended = true;
    }

    /**
     * Removal from the pool depends on the delegate actually reaching CLOSED after close.
     */
    public void close() {
        this.delegate.close();
        if (this.delegate.getState() == Player.CLOSED) {
            SoundPool.removePlayer(this);
        }
    }

    public void deallocate() {
        this.delegate.deallocate();
    }

    public String getContentType() {
        return this.delegate.getContentType();
    }

    public long getDuration() {
        return this.delegate.getDuration();
    }

    public long getMediaTime() {
        return this.delegate.getMediaTime();
    }

    public int getState() {
        if (this.suspended) {
            return this.savedState;
        }
        return this.delegate.getState();
    }

    public TimeBase getTimeBase() {
        return this.delegate.getTimeBase();
    }

    /**
     * suspended is cleared only after the delegate prefetches, so a failed prefetch leaves the
     * wrapper suspended.
     */
    public void prefetch() throws MediaException {
        SoundPool.pauseOthers(this);
        this.delegate.prefetch();
        this.suspended = false;
    }

    public void realize() throws MediaException {
        this.delegate.realize();
    }

    public void removePlayerListener(PlayerListener listener) {
        this.delegate.removePlayerListener(listener);
    }

    public void setLoopCount(int loopCount) {
        this.delegate.setLoopCount(loopCount);
    }

    public long setMediaTime(long mediaTime) throws MediaException {
        return this.delegate.setMediaTime(mediaTime);
    }

    public void setTimeBase(TimeBase timeBase) throws MediaException {
        this.delegate.setTimeBase(timeBase);
    }

    /**
     * A suspended wrapper is prefetched again first. Any state other than PREFETCHED, such as
     * REALIZED, also triggers a prefetch, and the other players are stopped right before this one
     * starts.
     */
    public void start() throws MediaException {
        if (this.suspended) {
            this.prefetch();
        }
        if (this.delegate.getState() != Player.PREFETCHED) {
            this.prefetch();
        }
        SoundPool.stopOthers(this);
        this.delegate.start();
    }

    /**
     * Because PREFETCHED is recorded here, a wrapper stopped while suspended reports PREFETCHED
     * instead of its pre-suspend state.
     */
    public void stop() throws MediaException {
        this.delegate.stop();
        savedState = Player.PREFETCHED;
    }

    public Control getControl(String type) {
        return this.delegate.getControl(type);
    }

    public Control[] getControls() {
        return this.delegate.getControls();
    }
}
