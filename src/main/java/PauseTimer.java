/*
 * Watches one Player from its own thread, waking once a second until done is set. Until a pause
 * outlasts pauseTimeout milliseconds, each pass writes a heartbeat to whichever of the indirect
 * and direct connections exist; the heartbeat carries message number, message count, elapsed time
 * and end time. PlayThread patches the same direct heartbeat bytes. At timeout the thread sends
 * shutdown messages, logs, and sets the Player to terminatePlayer. A failed heartbeat write also
 * terminates the Player.
 */
import java.io.BufferedOutputStream;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////////////
////////////////////////Thread that looks for Pause Timeout or shutdown////////////////
///////////////////////////////////////////////////////////////////////////////////////

class PauseTimer extends PLAY implements Runnable
{
 Player thisPlayer;
 /**
  * Supplies outToPlayControl, the stream used for the direct connection's heartbeat and shutdown
  * frames.
  */
 PlaybackControlThread thisControl;
 boolean timedOut=false;
 
 PauseTimer(Player thisPlayer, PlaybackControlThread thisControl)
  {
   this.thisPlayer=thisPlayer;
   this.thisControl=thisControl;
   }
    
 public void run()
 { 
  		
  try { 
    while (!done)  
    { 
      // The sleep branch covers every case except a real timeout. The timeout fires only when
      // pauseTimeout is positive, the Player is not running, and the pause has lasted at least
      // pauseTimeout ms. For example, with 60000 and a pause started at t, the first pass after
      // t+60000 shuts down. A pauseTimeout of 0 or less disables it.
      if (timedOut||(pauseTimeout<=0L)|| (thisPlayer.playbackStatus==runningPlayer) || ((System.currentTimeMillis()-thisPlayer.startedLatestPauseThisUser)<pauseTimeout))
       Thread.sleep(1000);  //check at 1-second intervals                               
       else    //time out or player shutdown
       { timedOut=true;   //run the timeout/shutdown only once per playback session for each user
         if (thisPlayer.indirectConnectionMade)
         {   //send shutdown message
          try
           {thisPlayer.out.write(indirectShutdownMessage);
            thisPlayer.out.flush();
           }
           catch (IOException ioe) {}
         }
         if (thisPlayer.directConnectionMade)
         {   //send shutdown message
          try
           {thisControl.outToPlayControl.write(directShutdownMessage);
            thisControl.outToPlayControl.flush();
           
           }
           catch (IOException ioe) {}
         }    
        printToLog("MISTC PLAY Player pause timeout/shutdown for user:" +thisPlayer.thisUsername + " on host " + thisPlayer.thisDataIPAddress);
        // The Player is set to terminatePlayer only after a further second.
        Thread.sleep(1000);
        if (thisPlayer!=null)
            thisPlayer.setPlayerStatus(terminatePlayer); 
        return;         
      }

        
        //send "start information" during playback and pause - every 1 second     
         if (thisPlayer.indirectConnectionMade)
           {
            try
            {System.arraycopy(intToBytes(thisPlayer.getNextDisplayMessageNumber()), 0, thisPlayer.indirectHeartbeatMessage, 7, 4);  //message number
             System.arraycopy(intToBytes(thisPlayer.getDisplayMessageCount()), 0, thisPlayer.indirectHeartbeatMessage, 11, 4);  //message count
             int elapsedTime=thisPlayer.getElapsedTime();
             thisPlayer.indirectHeartbeatMessage[16]=shortToByte1(elapsedTime);
             thisPlayer.indirectHeartbeatMessage[17]=shortToByte2(elapsedTime);
             int endTime=thisPlayer.getEndTime();
             thisPlayer.indirectHeartbeatMessage[18]=shortToByte1(endTime);
             thisPlayer.indirectHeartbeatMessage[19]=shortToByte2(endTime);
             thisPlayer.out.write(thisPlayer.indirectHeartbeatMessage);
             thisPlayer.out.flush();             
            }
            catch (IOException ioe) {
               // A failed indirect write ends the thread after marking the Player, and the direct
               // heartbeat is not attempted on that pass.
               if (thisPlayer!=null)
                   thisPlayer.setPlayerStatus(terminatePlayer); //assumes connection to Recorder shutdown
               return;
               }        
            }   
            if (thisPlayer.directConnectionMade)
           {
            try
            {System.arraycopy(intToBytes(thisPlayer.getNextDisplayMessageNumber()), 0, thisPlayer.directHeartbeatMessage, 2, 4);  //message number
             System.arraycopy(intToBytes(thisPlayer.getDisplayMessageCount()), 0, thisPlayer.directHeartbeatMessage, 6, 4);  //message count
             int elapsedTime=thisPlayer.getElapsedTime();
             thisPlayer.directHeartbeatMessage[11]=shortToByte1(elapsedTime);
             thisPlayer.directHeartbeatMessage[12]=shortToByte2(elapsedTime);
             int endTime=thisPlayer.getEndTime();
             thisPlayer.directHeartbeatMessage[13]=shortToByte1(endTime);
             thisPlayer.directHeartbeatMessage[14]=shortToByte2(endTime);
             thisPlayer.directHeartbeatMessage[10]=(byte)thisPlayer.getPlayerStatus();
             
             thisControl.outToPlayControl.write(thisPlayer.directHeartbeatMessage);
             thisControl.outToPlayControl.flush(); 
             
            }
            catch (IOException ioe) {
               // On a direct write failure the Player's indirect-side streams and socket are
               // closed before termination. If one of these closes throws, the outer catch ends
               // the thread instead.
               thisPlayer.in.close();  
               thisPlayer.out.close();
               thisPlayer.indirectDataWorkingSocket.close();
               thisPlayer.setPlayerStatus(terminatePlayer); //closes thread
               return;
               }
            
            }      
    }
  } //try
  catch (Exception e2){}
   // InterruptedException from the sleeps, and any other exception in the loop, end the thread
   // here without a log entry.
   return;
  
 }
 
   
   
}
