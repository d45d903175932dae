/**
 * Runs one Runnable at a time on its own thread, which the constructor starts with an optional
 * first task. submit hands over a task only when none is set and wakes the thread; otherwise it
 * returns false. The loop runs the task, clears it and waits until notified, and it ends once
 * GameMidlet.shuttingDown is true, setting done. A waiting thread sleeps until something notifies
 * this object, so shutting down also needs a notify.
 */
public class WorkerThread implements Runnable {
   public Thread thread;
   public Runnable task;
   public WorkerThread(Runnable task) {
      this.task = task;
      this.thread = new Thread(this);
      this.thread.start();
   }

   public boolean submit(Runnable t) {
      if(this.task == null) {
         this.task = t;
         synchronized(this) {
            this.notify();
         }

         return true;
      } else {
         return false;
      }
   }

   public boolean done;

   public void run() {
      while(!GameMidlet.shuttingDown) {
         if(this.task != null) {
            this.task.run();
            this.task = null;
         }

         synchronized(this) {
            try {
               // Waits after every task, unless a task or exiting came after the checks above.
               if(this.task == null && !GameMidlet.shuttingDown) {
                  this.wait();
               }
            } catch (InterruptedException e) {
               ;
            }
         }
      }

      done = true;
   }
}
