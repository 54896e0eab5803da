/**
 *  this class extends PLAY and implements Runnable; this thread reads
 *  messages from the player's playback file into the player's
 *  readahead buffer
 */
class FileReaderThread extends PLAY implements Runnable {

   Player thisPlayer;

   // constructor
   public FileReaderThread(Player currentPlayer) {

      // retain the parameter
      thisPlayer = currentPlayer;

      // set the flag so that the master thread can persist while
      // the FileReaderThread is loading arrays into the readahead buffer
      thisPlayer.reachedEndfile = false;

   } // end FileReaderThread constructor

   /**
    * Fills thisPlayer.readaheadBuffer in batches from the playback file, then waits on
    * playbackFileReader until another thread notifies it. done and printToLog come from PLAY.
    */
   public void run() {

      byte[] messageWithKeyword = null;

      // while there is a playback file and we are not shut down
      while (thisPlayer.playbackFile != null && !done) {

         // get exclusive access to our most important data
         synchronized (thisPlayer.playbackFileReader) {

            // reset the readahead buffer if everything in it has been read
            if (thisPlayer.nextReadahead >= thisPlayer.readaheadCount) {

               // reset the readahead Number in the Player object to zero
               thisPlayer.readaheadCount = 0;
               //reset to zero the nextReadahead pointer 
               thisPlayer.nextReadahead = 0;

            }

            messageWithKeyword = thisPlayer.readCurrentMessage();

            // skip messages whose keyword byte is 123 or 124
            while (messageWithKeyword != null && (messageWithKeyword[7] == (byte) 123 
                || messageWithKeyword[7] == (byte) 124)) {
                  messageWithKeyword = thisPlayer.readCurrentMessage();
            }
            if (messageWithKeyword == null)
               thisPlayer.reachedEndfile = true;

            while (!thisPlayer.reachedEndfile 
               && messageWithKeyword != null && !done) {

               // keyword 0/125 marks the end of the transmission
               if (messageWithKeyword[6] == 0 &&
            		   messageWithKeyword[7] == (byte) 125) {
            	   // Ends the thread without setting reachedEndfile.
            	   return;
               }

               // check to see if the number of elements on the
               // buffer has already reached it's limit
               if (thisPlayer.readaheadCount >= thisPlayer.readaheadBuffer.length) {

                  // An overrun ends the thread with reachedEndfile set; the batch already stored
                  // stays for the consumer.
                  printToLog("MISTC PLAY readaheadBuffer overrun bufferSize:" +
                     thisPlayer.readaheadBuffer.length + " audioDataSpan:" +
                     thisPlayer.audioDataSpan);
                  thisPlayer.reachedEndfile = true;
                  return; // exit thread

               }

               thisPlayer.readaheadBuffer[thisPlayer.readaheadCount++] = messageWithKeyword;

               // stop reading ahead after a message with keyword 0/0
               if ( messageWithKeyword[6] == 0  &&
            		   messageWithKeyword[7] == 0) {
                  // The 0/0 message is stored before stopping, so each batch ends with it.
                  break;
               }
               // get the next message from the file, skipping 123 and 124 here too
               do
                  messageWithKeyword = thisPlayer.readCurrentMessage();
               while (messageWithKeyword != null && (messageWithKeyword[7] == (byte) 123
                   || messageWithKeyword[7] == (byte) 124));
               if (messageWithKeyword == null)
                  thisPlayer.reachedEndfile = true;

            } // end while(there is still another message in the file)

         }

         synchronized (thisPlayer.playbackFileReader) {

            // After each wake-up the loop rechecks playbackFile and done; an interrupt is ignored.
            // A file closed (by newFile) before this point has already sent its notify, so it is
            // not waited for.
            try { if (thisPlayer.playbackFile != null) thisPlayer.playbackFileReader.wait(); }
            catch (InterruptedException e) {}

         }

      }

   }
}
