public final class TickThread extends Thread {
  public SwimmenCanvas screen;
  public long lastTickTime;
  public volatile boolean paused = false;

  public TickThread(SwimmenCanvas screen) {
    this.screen = screen;
    lastTickTime = System.currentTimeMillis();
  }

  public final void pause() { paused = true; }
  public final void unpause() { paused = false; }

  /**
   * Refreshes at most once per getTickInterval milliseconds and polls every 10 ms in between.
   */
  public final void run() {
    while(true) {
      if(screen.exitRequested)
        break;
      long time = System.currentTimeMillis();
      long dt = time - lastTickTime;
      if(dt > SwimmenCanvas.getTickInterval()) {
        if(!paused)
          screen.refresh();
        // The tick time also advances while paused, so resuming never fires a burst of stale
        // refreshes.
        lastTickTime = time; // Never play catch-up
      } else try {
        Thread.sleep(10); // Let's give someone else a chance..
      } catch(Exception ignore) {}
    }
  }
}
