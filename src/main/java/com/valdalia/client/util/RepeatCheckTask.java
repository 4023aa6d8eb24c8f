/*
 * Runs handle once check returns true; otherwise it schedules the task returned by RepeatTask on a
 * new Timer after delay milliseconds, so checking repeats until it passes.
 */
package com.valdalia.client.util;

import java.util.Timer;
import java.util.TimerTask;

/** 
 * @ClassName RepeatCheckTask 
 * @Description 定时切条件检查
 */
public abstract class RepeatCheckTask extends TimerTask {

    int delay = 0;
    public RepeatCheckTask(int delay){
      this.delay = delay;
    }
    
    @Override
    public void run() {
      if(check()) {
        handle();
      } else{
        ZuLog.d("RepeatCheckTask", "run");
        // A TimerTask can be scheduled only once, so each retry needs a new instance from
        // RepeatTask.
        new Timer().schedule(RepeatTask(), delay);
      }
    }

    abstract public Boolean check();
    
    abstract public TimerTask RepeatTask();
    
    abstract public void handle();
}
