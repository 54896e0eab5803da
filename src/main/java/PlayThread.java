import java.io.BufferedOutputStream;

///////////////////////////////////////////////////////////////////////////////////////
////////////////////////Thread that sends audio/screen data////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////

class PlayThread extends PLAY implements Runnable
{

 Player thisPlayer;
 BufferedOutputStream outToPlayControl; //so we can write back async pause messages
 byte[] ackMessage=new byte[15];  // ack message for tlmc or play control
 byte[] responseHeader=new byte[5];   
 byte[] responseMessage=new byte[20];
 boolean bDirectConnection;
 
 
 
 PlayThread(Player thisPlayer, BufferedOutputStream outToPlayControl, boolean bDirectConnection)
 {
  this.thisPlayer=thisPlayer;
  this.outToPlayControl=outToPlayControl;
  this.bDirectConnection=bDirectConnection;
 }
 
 /**
  * Runs until the status becomes 0 or -1. Status 2 holds the thread in the pause loop. Only status
  * 1 lets an ack be sent and lastTimestamp advance.
  */
 public void run()
 { int messageLength;
   int playerStatus;
   byte[] tlmcMessage;
  
   long startTimestamp=0L;
   long lastTimestamp=0L;
   long timeIncrement;
   int messageAction;
   byte[] message;
   boolean isAppMessage;
   int recordFlag; // byte 8 of the playback record; 1 means no delay before sending

/*********************** PLAY THREAD - main loop  ******************/
   while ((playerStatus=thisPlayer.getPlayerStatus())!=stoppedPlayer&&playerStatus!=terminatePlayer)
   {
    
    // At end of file, readahead is reallocated as 2*audioDataSpan+1 rows of 1455 bytes. With
    // audioDataSpan 10, that is 21 rows.
    if (thisPlayer.playFileHasNoMoreMessages())
		{thisPlayer.readaheadBuffer=new byte[2*(thisPlayer.audioDataSpan)+1][MAX_MESSAGE_LENGTH];	 //clear service link readahead buffers (for allocated cache)
         thisPlayer.readaheadCount=0;
         thisPlayer.nextReadahead=0;
		 // notify must be called while holding the reader's monitor. Outside it, Java throws
		 // IllegalMonitorStateException.
		 synchronized (thisPlayer.playbackFileReader)
		 { thisPlayer.playbackFileReader.notify();  //priority to service link
            lastTimestamp=0L; // no delay before the next message
		  }
		try
		{Thread.sleep(100);
		}
		catch (InterruptedException ie2)
		{break;
		}
		 thisPlayer.setPlayerStatus(runningPlayer); //playback finished - wait for user commands
		 continue;
		 }
	
		//test for paused - wait for command from TLMC thread
       if (playerStatus==pausedPlayer)
       {
        // Clearing lastTimestamp means the time spent paused is never replayed as a delay after
        // resume.
        lastTimestamp=0L; // no delay before the next message
        try
        {Thread.sleep(100);
        }
        catch (InterruptedException ie2)
        {
         break;
        }
        continue; // wait for pause to toggle off
       }
    
  		 message=thisPlayer.unbufferNextMessage();
         messageLength=message.length;
         // An empty record is treated as a file failure: status 0 ends this loop and the outer
         // player.
         if (messageLength==0)
         {thisPlayer.elapsedPlayTimeThisUser+=System.currentTimeMillis()-thisPlayer.startedLatestPlayThisUser;
          thisPlayer.setPlayerStatus(stoppedPlayer);  
                            break; //return from catastrophic file failure
                           } 
         thisPlayer.messageNumberPlaying=new Integer(thisPlayer.currentMessage.messageIndex); //will show on Servlet screen display
          // The action code is a signed byte. 123 and 124 fit in that range, so the comparisons
          // work.
          messageAction=message[7];   
                               
          isAppMessage = (messageAction==123)||(messageAction==124);
          // Payload = record length - 9, and app records lose 2 more. A 30-byte app record gives
          // 19, and tlmcMessage is then 24 bytes.
          messageLength=messageLength-9;  //skip pad bytes
          if (isAppMessage)  //skip feedback info
          messageLength=messageLength-2;

         //create an TLMC message from the playback file message
          tlmcMessage=new byte[messageLength+5];
          
          // The record's timestamp, in milliseconds, since it is passed directly to Thread.sleep
          // below.
          startTimestamp=bytesToInt(message);
          timeIncrement=startTimestamp-lastTimestamp;
          
         
           recordFlag=message[8]; 
          
          // 1455 matches the row size of the readahead buffer. A 1451-byte payload makes 1456 and
          // stops the thread without changing status.
          if (tlmcMessage.length>MAX_MESSAGE_LENGTH)
           { printError
             (
              "*** MISTCPLAY file:" + thisPlayer.thisPathFileName + " overlength play record; length:" + message.length
             ); 
            break;
           }
         //if its a playback control message, change the message identifier byte
          if (isAppMessage)
          {
           // Skipped app records leave lastTimestamp unchanged, so the next delay is measured from
           // the last message actually sent.
           if ((thisPlayer.appDataFileCompleted)||((messageAction==124)&&(messageLength==0)))
             continue; //wait for last app message to start synch with streaming audio 
           //pretend the app data is normal audio or screen data
            //copy the control sequence message data byte count to user
            tlmcMessage[0]=(messageAction==123) ? (byte)74:(byte)73;  //J message - server will translate to control sequence message
            tlmcMessage[1]=shortToByte1((short)messageLength);   
            tlmcMessage[2]=shortToByte2((short)messageLength); 
            if (messageLength>0)  //copy the whole payload to the end of the frame (skip the record header at front) 
               System.arraycopy(message, 9, tlmcMessage, 3, messageLength+2); ;
            
          }   
          else  //normal message - generate a TLMC play message with alignment bytes removed
          { tlmcMessage[0]=(byte)81;  // "relay audio or screen image to student playback" command message             
            // 'Q' (81) record: bytes 4-7 of the record go to bytes 1-4, then the payload from
            // offset 9.
            System.arraycopy(message, 4, tlmcMessage, 1, 4);  //user number/sequence bytes to send record
            System.arraycopy(message, 9, tlmcMessage, 5, messageLength); //rest of message starting with time stamp
          }
         //delay during playback of original record except for first message
          if ((!(lastTimestamp == 0))&&(!(recordFlag == 1))&&(startTimestamp>lastTimestamp)) // skip delay before first message and for reverse messages
             {
           // Only the assignment depends on this test. A gap above 10 s becomes 1 ms, and the
           // sleep below runs either way.
           if  (timeIncrement>10000) //huge gap is recording problem
               timeIncrement=1;
              {try
                  {Thread.sleep(timeIncrement);  // wait for time increment from last message
               }
               catch (Exception e) {
                                    break; }
                
              }
            }
          // send the TLMC message
             if (thisPlayer.sendToTLMC(tlmcMessage)) // send failed - force player to shutdown mode
             { if (thisPlayer!=null)
                 thisPlayer.setPlayerStatus(terminatePlayer);
               break; //return  on comm error
             }
          // end player immediately if running mode changed in TLMC receiver thread due to end of file or user pause
            if ((playerStatus=thisPlayer.getPlayerStatus())==stoppedPlayer)  //shutdown
                   break;
                  
           // A status other than 1, such as pause, skips the ack and keeps lastTimestamp. The next
           // loop pass handles the pause.
           if (playerStatus!=runningPlayer)  //not running forward
                  continue; 
                   
           // save latest timeStamp and set response control message info for sending back to Play Control
           
            lastTimestamp=startTimestamp;
            ackMessage[0]=(byte)77;    //set "animation" status message to play control
            ackMessage[1]=0;     //remainder of bytes set below

         //send an acknowledge message with current values (in case Play Control missed Student Playback acks 
           if (thisPlayer.directConnectionMade)
           {
             // Ack layout mirrors the heartbeat: 0 'M', 2-5 number, 6-9 count, 10 status, 11-12
             // elapsed, 13-14 end time. Count and end time come from the heartbeat last filled by
             // PauseTimer.
             byte[] messageNumberBytes=intToBytes(thisPlayer.getNextDisplayMessageNumber());
             System.arraycopy(messageNumberBytes, 0, ackMessage, 2, 4);  //message number
             System.arraycopy(messageNumberBytes, 0, thisPlayer.directHeartbeatMessage, 2, 4);
             System.arraycopy(thisPlayer.directHeartbeatMessage, 6, ackMessage, 6, 4); // message count (can change on thread)
             System.arraycopy(thisPlayer.directHeartbeatMessage, 13, ackMessage, 13, 2); //endTime   
             ackMessage[10]=(byte)thisPlayer.getPlayerStatus();
             int elapsedTime=thisPlayer.getElapsedTime();
             ackMessage[11]=thisPlayer.directHeartbeatMessage[11]=shortToByte1(elapsedTime);
             ackMessage[12]=thisPlayer.directHeartbeatMessage[12]=shortToByte2(elapsedTime);
             
           }
           // With both connections made, these indirect values overwrite the ack fields set above.
           if (thisPlayer.indirectConnectionMade)
           {
               byte[] messageNumberBytes=intToBytes(thisPlayer.getNextDisplayMessageNumber());
               System.arraycopy(messageNumberBytes, 0, ackMessage, 2, 4);  //message number
               System.arraycopy(messageNumberBytes, 0, thisPlayer.indirectHeartbeatMessage, 7, 4);
               System.arraycopy(thisPlayer.indirectHeartbeatMessage, 11, ackMessage, 6, 4); // message count (can change on thread)
               System.arraycopy(thisPlayer.indirectHeartbeatMessage, 18, ackMessage, 13, 2); //endTime (the same)
               ackMessage[10]=(byte)thisPlayer.getPlayerStatus();
               int elapsedTime=thisPlayer.getElapsedTime();
               thisPlayer.getEndTime();
               ackMessage[11]=thisPlayer.indirectHeartbeatMessage[16]=shortToByte1(elapsedTime);
               ackMessage[12]=thisPlayer.indirectHeartbeatMessage[17]=shortToByte2(elapsedTime);
              
           }
        //build header for the 15-byte ack message
      responseHeader[0]=(byte)83; 
      responseHeader[1]=(byte)0; 
      responseHeader[2]=(byte)15; 
      responseHeader[3]=(byte)0; 
      responseHeader[4]=(byte)0; 
      System.arraycopy(responseHeader, 0, responseMessage, 0, 5);
      System.arraycopy(ackMessage, 0, responseMessage, 5, 15);
          
  // A direct connection gets the bare 15-byte ack. Otherwise the 20-byte header-prefixed form is
  // sent.
  try
   {  if (bDirectConnection)
      outToPlayControl.write(ackMessage);
     else
      outToPlayControl.write(responseMessage);
      outToPlayControl.flush();                   
   }         
   catch (Exception e)  //exception - comm?
   {                     
    if (thisPlayer!=null)
        thisPlayer.setPlayerStatus(terminatePlayer);
    break;
   }

  }
  //while main loop
 recordFlag=0;
  }
}
