/*
 * Compile-time stand-in for the JSR-135 Player: MicroEmulator 2.0.4's Player lacks getTimeBase
 * and setTimeBase, which PlayerWrapper passes on. Only the members the game calls are declared;
 * the constants hold MicroEmulator's values. The build reads this file for compiling and writes no
 * class file for it: at run time MicroEmulator's own Player is loaded.
 */
package javax.microedition.media;

public interface Player extends Controllable {
    int PREFETCHED = 300;
    int CLOSED = 0;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    long setMediaTime(long mediaTime) throws MediaException;

    long getMediaTime();

    int getState();

    long getDuration();

    String getContentType();

    void setLoopCount(int loopCount);

    void addPlayerListener(PlayerListener listener);

    void removePlayerListener(PlayerListener listener);

    TimeBase getTimeBase();

    void setTimeBase(TimeBase timeBase) throws MediaException;
}
