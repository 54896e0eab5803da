/**
 *  the HeartbeatPC extends Thread; it sends a heartbeat control
 *  command through the PlaybackClient once a second
 */

class HeartbeatPC extends Thread {

   PlaybackClient playClient;
   PCPanel pc;

   HeartbeatPC(PCPanel pc, PlaybackClient pClient) {

      this.playClient = pClient;
      this.pc = pc;

   }

   public void run() {

      try {

         while (true) {

            // Checked before the sleep, so one more command can go out up to a second after done
            // is set.
            if (PCPanel.done)
               return;

            Thread.sleep(1000L);
            // Control command 10 with argument 0; an interrupt ends the thread.
            playClient.sendControlCommand(10, 0l);

         }

      }

      catch (InterruptedException f) {}

   }

}
