import java.io.BufferedInputStream;

import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * Reads PLAY's replies until PCPanel.done is set or the stream ends: 'M' status messages move the
 * slider and the position and length fields and mirror the player state in the buttons, 's' shows
 * (or, empty, clears) a popup, 'N' is the pause timeout and '\\' the player shutting down. Other
 * bytes (login replies) are skipped.
 */
class MessageReader extends Thread {
  PCPanel pcPanel;
  BufferedInputStream inFromPlayer;
  JTextField next, total, positionText;
  JSlider fileSlider;
  byte [] statusMessage;

  MessageReader(PCPanel pcPanel,
	BufferedInputStream inFromPlayer,
	JTextField next, JTextField total, JTextField positionText,
	JSlider fileSlider) {
    this.pcPanel=pcPanel;
    this.inFromPlayer=inFromPlayer;
    this.next=next;
    this.total=total;
    this.positionText=positionText;
    this.fileSlider=fileSlider;
    // One 15-byte status message: the 'M' type byte at index 0, then 14 bytes.
    statusMessage=new byte[15];
  }

  public void run() {
    int read;
    byte [] header;
    byte [] text;
    int length;

    readLoop:
    while (!PCPanel.done) {
      try {
	if ((read=inFromPlayer.read()) == -1) {
	  if (!PCPanel.done) {
	    PCPanel.outerFrame.sender.sendLog("*** MISTC Play Control connection to PLAY failed");
	  }
	  break;
	}
	switch (read) {
	  case 'M':
	    statusMessage[0]=(byte)read;
	    if (!readFully(statusMessage,1,14)) {
	      break readLoop;
	    }
	    long messageNumber=bytesToInt(statusMessage,2);
	    long messageCount=bytesToInt(statusMessage,6);
	    int elapsedSeconds=pcPanel.bytesToShort(statusMessage[11],statusMessage[12]);
	    int endSeconds=pcPanel.bytesToShort(statusMessage[13],statusMessage[14]);
	    if (pcPanel.showRecordNotTime) {
	      positionText.setText(Long.toString(messageNumber));
	      total.setText(Long.toString(messageCount));
	    }
	    else {
	      positionText.setText(RCMessageReader.formatTime(elapsedSeconds));
	      total.setText(RCMessageReader.formatTime(endSeconds));
	    }
	    // The slider counts messages; it is left alone while the user drags it.
	    if (!SliderListener.sliderMouseDown) {
	      fileSlider.setMaximum((int)messageCount);
	      fileSlider.setValue((int)messageNumber);
	    }
	    showPlayerState(statusMessage[10]);
	    break;
	  case 'X':	// a file list; the list was filled when the panel was built
	    header=new byte[4];
	    if (!readFully(header,0,4)) {
	      break readLoop;
	    }
	    if (!readFully(new byte[pcPanel.bytesToShort(header[0],header[1])],0,
			pcPanel.bytesToShort(header[0],header[1]))) {
	      break readLoop;
	    }
	    break;
	  case 's':
	    header=new byte[16];
	    if (!readFully(header,0,16)) {
	      break readLoop;
	    }
	    length=pcPanel.bytesToShort(header[14],header[15]);
	    text=new byte[length];
	    if (!readFully(text,0,length)) {
	      break readLoop;
	    }
	    PCPanel.popupErrorBox(new String(text));
	    break;
	  case 'N':	// 15 bytes
	    if (!readFully(statusMessage,1,14)) {
	      break readLoop;
	    }
	    PCPanel.popupErrorBox("PLAY stopped after a long pause");
	    break;
	  case '\\':	// 3 bytes
	    readFully(statusMessage,1,2);
	    pcPanel.playerShuttingDown=true;
	    break readLoop;
	  default:
	    break;
	}
      }
      catch (Exception e) {
	if (PCPanel.outerFrame.pcPanelReady && !PCPanel.done) {
	  PCPanel.outerFrame.sender.sendLog("*** MISTC Play Control had exception:"+e);
	}
	break;
      }
    }
    pcPanel.playerShuttingDown=true;
  }

  /**
   * Mirrors PLAY's state (0 stopped, 1 playing, 2 paused) in the buttons and the flags the
   * button listeners check.
   */
  void showPlayerState(byte state) {
    if (state == 0) {
      PCPanel.stopButton.setSelected(true);
    }
    else if (state == 1) {
      PCPanel.playButton.setSelected(true);
    }
    else if (state == 2) {
      PCPanel.pauseButton.setSelected(true);
    }
    else {
      return;
    }
    pcPanel.stopButtonWasSelected=(state == 0);
    pcPanel.playButtonWasSelected=(state == 1);
    pcPanel.pauseButtonWasSelected=(state == 2);
  }

  boolean readFully(byte [] buffer, int offset, int length) throws java.io.IOException {
    int n;
    while (length > 0) {
      if ((n=inFromPlayer.read(buffer,offset,length)) == -1) {
	return false;
      }
      offset += n;
      length -= n;
    }
    return true;
  }

  /**
   * Four bytes, high first, as PLAY's intToBytes writes them.
   */
  long bytesToInt(byte [] b, int offset) {
    return ((long)(b[offset]&0xff)<<24)+((b[offset+1]&0xff)<<16)
	+((b[offset+2]&0xff)<<8)+(b[offset+3]&0xff);
  }
}
