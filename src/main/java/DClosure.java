import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer task that ends a wait either by thawing the balls or by enabling snapping again.
 */
public class DClosure extends TimerTask {

    public int waitCount;
    public Timer t;
    public boolean loading;

    private final GameScreen this$0;

    public DClosure(GameScreen gc2, Timer t, int waitCount, boolean loading) {
        this.this$0 = gc2;

        this.waitCount = waitCount;
        this.t = t;
        this.loading = loading;

    }

    public void run() {
        
        if (loading) {
            // The action runs only if the screen's counter still matches the value captured when
            // scheduled, so an older timer does nothing.
            if (waitCount == this$0.spawnCountA) {
                GameScreen.getBoard(this$0).thawBalls();
            }
        } else {

            if (waitCount == this$0.spawnCountB) {
                GameScreen.getBoard(this$0).snapDisabled = false;
            }
        }
        // The timer is cancelled after one run whether or not the counter matched.
        t.cancel();
    }
}
