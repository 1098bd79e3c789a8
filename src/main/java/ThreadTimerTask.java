/*
 * Lets a Timer run a Thread's run method on the timer thread without starting that Thread.
 */
import java.util.TimerTask;

public class ThreadTimerTask extends TimerTask
{
    private Thread thread;
    
    public ThreadTimerTask(Thread thread)
    {
        this.thread = thread;
    }
    
    public void run()
    {
        thread.run();
    }
    
}
