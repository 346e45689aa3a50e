import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer task that ends a pickup's effect either by thawing the balls (a rocket) or by
 * enabling snapping again (a mine).
 */
public class PickupTimerTask extends TimerTask {

    /**
     * waitCount is compared with rocketCount when rocket is true and with mineCount when it is
     * false.
     */
    public int waitCount;
    public Timer t;
    public boolean rocket;

    private final GameScreen screen;

    /**
     * Run cancels t, so t should be a Timer used for this task alone.
     */
    public PickupTimerTask(GameScreen screen, Timer t, int waitCount, boolean rocket) {
        this.screen = screen;

        this.waitCount = waitCount;
        this.t = t;
        this.rocket = rocket;

    }

    public void run() {
        
        if (rocket) {
            // The action runs only if the screen's counter still matches the value captured when
            // scheduled, so an older timer does nothing.
            if (waitCount == screen.rocketCount) {
                GameScreen.getBoard(screen).thawBalls();
            }
        } else {

            if (waitCount == screen.mineCount) {
                GameScreen.getBoard(screen).snapDisabled = false;
            }
        }
        // The timer is cancelled after one run whether or not the counter matched.
        t.cancel();
    }
}
