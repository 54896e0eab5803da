/*
 * Runs on its own thread and reads framed messages from the recorder's input stream, one type byte
 * at a time, until the panel's done flag is set or the stream fails. Payload types are passed to
 * outerFrame.fcPanels. Control messages update the record-number or elapsed-time field and the
 * status frame. Append and upload offers open dialog windows. After the loop ends, the status
 * frame it was given is hidden and disposed.
 */
import java.io.BufferedInputStream;

import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;

class RCMessageReader extends Thread {
  OuterFrame outerFrame;
  BufferedInputStream inFromREC;
  JTextField nextPktField,midPktField;
  JSlider leftRight;
  /**
   * Reused for each 0x4b control message: byte 0 is the type, byte 1 the recorder state and bytes
   * 2-5 the record number.
   */
  byte [] controlMessage;
  JTextField messageNumberField;
  StatusFrame statusFrame;
  int recorderState=0;	// 2 means running
  /**
   * Set when a control message reports state 12; nothing in this class clears it.
   */
  boolean runReseqAtShutdown=false;
  RCPanel rcPanel;
  /**
   * These two fields hold the latest append or upload window, so that a later timed-out offer can
   * dispose of it before showing its notice.
   */
  RCAlertMessage rcAlertMessage=null;
  RCUploadMessage rcUploadMessage=null;

  RCMessageReader(OuterFrame outerFrame,
	BufferedInputStream inFromREC,
	JTextField messageNumberField,
	StatusFrame statusFrame,RCPanel rcPanel) {
    this.outerFrame=outerFrame;
    this.rcPanel=rcPanel;
    controlMessage=new byte[15];
    this.inFromREC=inFromREC;
    this.messageNumberField=messageNumberField;
    this.statusFrame=statusFrame;
  }

  public void run() {
    int read;
    byte [] messageBody;
    int length;
    long messageNumber;

    readLoop:
    while (!rcPanel.done) {
      try {
	if ((read=inFromREC.read()) == -1) {
	  outerFrame.sender.sendLog("*** MISTC RC connection to REC failed");
	  break;
	}
	switch (read) {
	  // These four types share one frame: type byte, a high and a low length byte decoded by
	  // bytesToShort, then that many body bytes. Each read below waits for all its bytes, which
	  // may come in several segments; fewer means the stream ended.
	  case 0x77:
	  case 0x79:
	  case 0x7d:
	  case 0x7e:
	    if ((length=inFromREC.read()) == -1) {
	      outerFrame.sender.sendLog("*** MISTC RC connection to REC failed");
	      break readLoop;
            }
	    int lengthLow;
	    if ((lengthLow=inFromREC.read()) == -1) {
	      outerFrame.sender.sendLog("*** MISTC RC connection to REC failed");
	      break readLoop;
	    }
	    length=bytesToShort((byte)length,(byte)lengthLow);
            try {
	      Thread.sleep(1);
            }
            catch (InterruptedException ie) {
	    }
	    messageBody=new byte[length];
	    if (inFromREC.readNBytes(messageBody,0,length)
			< length) {
	      outerFrame.sender.sendLog("*** MISTC RC connection to REC failed");
	      break readLoop;
	    }
            // KLUDGE FOR A MAJOR PAIN
	    if (read==0x7e && !rcPanel.done) {
	      try {
		rcPanel.outerFrame.fcPanels.processMessages.postSystemMessage(
			messageBody,true);
	      }
	      catch (NullPointerException e) {
		System.err.println("could not post system message:"
			+new String(messageBody));
	      }
	      break;
	    }
	    try {
	      rcPanel.outerFrame.fcPanels.sendToTLM(read,
			length,messageBody,true); // translate sender
	    }
	    catch (NullPointerException npe) { // TLM is gone
	      break readLoop;
	    }
	    // A 0x7d whose first body byte is 0 marks the upload finished and clears uploadActivated,
	    // which lets the upload button's listener run again.
	    if (read==0x7d && messageBody[0]==0) {
	      rcPanel.uploadCompleted=true;
	      rcPanel.uploadActivated=false;
	    }
	    break;
	  case 0x4b:
	    controlMessage[0]=(byte)read;
	    if (inFromREC.readNBytes(controlMessage,1,14) < 14) {
	      if (!rcPanel.done) {
	        outerFrame.sender.sendLog("*** MISTC RC connection to REC failed");
	      }
	      break readLoop;
	    }
	    // Each of bytes 2-5 is one base-256 digit, high first. A negative digit b is read as
	    // 256+b, so -1 counts as 255. Digits 0,0,1,-1 give 256+255=511.
	    messageNumber=((controlMessage[2]>=0)?controlMessage[2]:(255-~controlMessage[2]))*16777216
		+((controlMessage[3]>=0)?controlMessage[3]:(255-~controlMessage[3]))*65536
		+((controlMessage[4]>=0)?controlMessage[4]:(255-~controlMessage[4]))*256
		+((controlMessage[5]>=0)?controlMessage[5]:(255-~controlMessage[5]));
	    // In time mode the field shows elapsed recording time. While running, the time since the
	    // current run started is added to earlier runs: 10000 ms into a run after 50000 ms of
	    // earlier runs gives 60 s, shown as 0:01:00. Otherwise only the earlier runs are shown.
	    if (rcPanel.showRecordNotTime) {
	      messageNumberField.setText(new Long(messageNumber).toString());
	    }
	    else {
	      // This class never assigns recorderState, so its initial 0 selects the else branch
	      // unless it is set from outside.
	      if (recorderState==2) {
	        messageNumberField.setText(formatTime((int)
			(System.currentTimeMillis()-rcPanel.recordClient.startCurrentRunInMs + rcPanel.recordClient.elapsedPrevRunsInMs)/1000));
	      }
  	      else {
		messageNumberField.setText(
	        formatTime((int)rcPanel.recordClient.elapsedPrevRunsInMs/1000));
              }
	    }
	    // Byte 1 is the recorder state: states 0, 3, 4 and 5 show the status frame with a message
	    // at a fixed size, running hides it, and other values change nothing here.
	    switch (controlMessage[1]) {
	      case 0: // Stopped; I should do this better
	        statusFrame.changeFrame("THE RECORDER IS STOPPED",true,
			250,
			372);
	        break;
	      case 2: // Running
	        statusFrame.changeFrame(false);
		break;
 	      case 3: // Paused
	        statusFrame.changeFrame("THE RECORDER IS PAUSED",true,
			250,
			372);
	        break;
 	      case 4: // Stopped; I should do this better
	        statusFrame.changeFrame("THE RECORDER IS NOT RECEIVING AUDIO",true,
			250,
			372);
	        break;
 	      case 5: // Stopped; I should do this better
	        statusFrame.changeFrame("THE RECORDER HAS NOT RECEIVED A SLIDE",true,
			250,
			372);
	        break;
 	      // Setting the shared done flag ends this loop and the heartbeat loop.
 	      case 14: // Ugly kludge; is there a better way?
		rcPanel.done=true;	//end the (inner) loop
		if (rcPanel.statusFrame != null) {
		  rcPanel.statusFrame.currentVisibility=false;
		}
		break;
	      case 12:
		runReseqAtShutdown=true;
	      default:
		break;
	    }
	    break;
	  // An append offer has two length bytes, then length+2 bytes of file name text that are shown
	  // in the question. A length of 0 means the offer timed out.
	  case 0x4e:
	    byte [] appendLengthBytes=new byte[2];
	    if (inFromREC.readNBytes(appendLengthBytes,0,2) < 2) {
	      break readLoop;
	    }
	    length=bytesToShort(appendLengthBytes[0],appendLengthBytes[1]);
	    int x,y;
	    x=rcPanel.outerFrame.getX();
	    y=rcPanel.outerFrame.getY()+450;
	    if (length==0) {
	      if (rcAlertMessage != null) {
		rcAlertMessage.disposeWindow();
	      }
	      rcAlertMessage=new RCAlertMessage(rcPanel);
	      rcAlertMessage.makeWindow(false,false,false,
		x,y,400,120,"MISTC Recorder message",
		"offer to append timed out; making new file");
	      break;
	    }
	    byte [] appendFileName=new byte[length+2];
	    if (inFromREC.readNBytes(appendFileName,0,length+2) < length+2) {
	      outerFrame.sender.sendLog("*** MISTC RC connection to REC failed");
	      break readLoop;
	    }
	    String appendQuestion=new String("append recording to existing file?\n");
	    appendQuestion += new String(appendFileName);
	    rcAlertMessage=new RCAlertMessage(rcPanel);
	    rcAlertMessage.makeWindow(false,true,true,
			x,y,400,120,
			"MISTC Recorder message",appendQuestion);
	    break;
	  // An upload offer is framed like the append offer but carries exactly length name bytes.
	  case 0x7a:
	    byte [] filename;
	    byte [] uploadLengthBytes=new byte[2];
	    if (inFromREC.readNBytes(uploadLengthBytes,0,2) < 2) {
	      break readLoop;
	    }
	    length=bytesToShort(uploadLengthBytes[0],uploadLengthBytes[1]);
	    x=rcPanel.outerFrame.getX();
	    y=rcPanel.outerFrame.getY()+450;
	    if (length==0) {
	      if (rcUploadMessage != null) {
		rcUploadMessage.disposeWindow();
	      }
	      rcUploadMessage=new RCUploadMessage(rcPanel);
	      rcUploadMessage.makeWindow(false,false,false,
		x,y,400,120,"MISTC Recorder message",
		"offer to upload timed out; doing it anyhow");
	      break;
	    }
	    filename=new byte[length];
	    if (inFromREC.readNBytes(filename,0,length) < length) {
	      outerFrame.sender.sendLog("*** MISTC RC connection to REC failed");
	      break readLoop;
	    }
	    // Offline, the decline (command 18) is sent straight back and no dialog is shown.
	    if (outerFrame.offline) {	// nothing to see here; move along
	      if (rcPanel.recordClient != null) {
		rcPanel.recordClient.sendControlCommand(18);
	      }
	      break;
	    }
	    String uploadWhatDialog=new String(
		"upload recording to server (blocks audio)?\n");
	    uploadWhatDialog += new String(filename);
	    rcUploadMessage=new RCUploadMessage(rcPanel);
	    rcUploadMessage.makeWindow(false,true,true,
			x,y,400,120,
			"MISTC Recorder message",uploadWhatDialog);
	    break;
	  // Unknown type bytes are dropped one at a time, and the next byte is read as a possible
	  // type.
	  default:
	    break;
	}
      }	// end of try
      catch (Exception e) {
	if (outerFrame.rcPanelReady) {
	  outerFrame.sender.sendLog("*** MISTC Record Control had exception:"+e);
	  e.printStackTrace();
          JOptionPane.showMessageDialog(null,"Exception:"+e,
		"New Record Control",JOptionPane.ERROR_MESSAGE);
	  break;	// jump ship
	}
      }
    }	// end of while not done
    // Each break out of the loop arrives here.
    statusFrame.currentVisibility=false;
    statusFrame.dispose();
  }	// end of body of run()

  /**
   * Decodes a two-byte length in the form RCPanel.shortToByte1 and shortToByte2 produce: a
   * negative byte b stands for 127-b, so -1 is 128 and -128 is 255. Bytes 1 and -1 give
   * 256+128=384. This differs from the record-number decoding, where -1 counts as 255.
   */
  public int bytesToShort(byte b1, byte b2) {
    int i1=b1;
    if (i1 < 0) {
      i1 = 127 - i1;
    }
    int i2=b2;
    if (i2 < 0) {
      i2 = 127 - i2;
    }
    return i1*256+i2;
  }

  /**
   * Formats whole seconds as h:mm:ss with unpadded hours; 3725 gives 1:02:05 and 90000 gives
   * 25:00:00.
   */
  public static String formatTime(int seconds) {
    Integer hours=new Integer(seconds/3600);
    Integer minutes=new Integer((seconds/60)%60);
    Integer secs=new Integer(seconds%60);
    String minutesString="";
    String secsString="";
    if (minutes.intValue()<10) {
      minutesString="0";
    }
    if (secs.intValue()<10) {
      secsString="0";
    }
    return hours.toString()+":"+minutesString+minutes.toString()+":"+secsString+secs.toString();
  }

}
