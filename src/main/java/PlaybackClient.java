/*
 * Holds the control TCP connection from Play Control to PLAY. The constructor must connect first,
 * because login, sendLogin and sendControlCommand all use its streams. login either sends the
 * command-line credentials once, or builds a login panel on the PCPanel and polls. In the panel
 * case, actionPerformed, fired by Enter in a field, calls sendLogin until PLAY accepts. Results
 * pass through the PCPanel's authenticated and connectionEstablished flags, which also end login's
 * wait loop.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

///////////////////////////////////////////////////////////////////////////////////////
////////////////////////// Control connection from PlayControl to PLAY ////////////////
///////////////////////////////////////////////////////////////////////////////////////

class PlaybackClient implements ActionListener
{
    Socket controlSocket;  //shared control socket for all display windows
    public BufferedInputStream inFromPlayer;
    public BufferedOutputStream outToPlayer;
    byte[] responseMessage = new byte[15];
    String strPadding="    "; // padding bytes
    byte[] paddingbytes=strPadding.getBytes();
    private static Color infoPanelColor;
  
   //login frame objects                 
                TextField name;
                TextField password;
                TextField courseID;
                String sName;
                String sPassword;
                String sCourseID;
                String sSemester;
                Label lName;
                Label lPassword;
                Label lCourseID;
                Label lSpaceholder;
                /**
                 * Holds components added by addComponent with set true, so login can remove them
                 * later. listCount indexes the last entry and is -1 when there are none; at most
                 * 50 fit.
                 */
                Object[] listObject = new Object[50];  //instance of TextField, Label, etc
                int listCount = -1; 
                int playControlPort;
                String playIPAddress;
                /**
                 * The 8-space password default is replaced only by a non-empty command-line
                 * password.
                 */
                String forwardUsername, forwardCourseID, forwardPassword="        "; // search defaults

    /**
     * One-byte login reply; sendLogin stores -1 here when the write or read fails.
     */
    private byte[] fromServer = new byte[1];	 // messages from the server
    /**
     * One leading zero byte plus fields of 8+8+11+3+24+3 = 57 bytes gives 58.
     */
    private byte[] fromUser = new byte[58];	 // and messages to the server
    boolean loginPanelBuilt = false;
    PCPanel pc=null;

                
                
       
  PlaybackClient(PCPanel pc, String playIPAddress, int playControlPort)
  {  
      this.pc=pc; //parent
      this.playIPAddress=playIPAddress;
      this.playControlPort=playControlPort;
        
      InetAddress playIPAddressObject=null;
      //establish control connection with PLAY (client mode)
      try
      {
       playIPAddressObject=InetAddress.getByName(playIPAddress);
          
      }catch (UnknownHostException uhe)
      {pc.outerFrame.sender.sendLog("MISTC Play Control could not get address for PLAY at " + playIPAddress + " - attempting to use localHost address");
          // If the name does not resolve, the local host address is tried before giving up.
          try
          { playIPAddressObject=InetAddress.getLocalHost();
          }
          catch (UnknownHostException uhe2)
          {pc.outerFrame.sender.sendLog("MISTC Play Control could not get localHost address - exiting");
           pc.outerFrame.sendShutdown();
          }
      }
      
    
        controlSocket=null; int limit=0;
        
      // Because of the pre-increment, attempts run for limit 1 to 29, one second apart. If new
      // Socket throws, controlSocket stays null and the loop tries again.
      while ((controlSocket==null)&&(++limit<30))
      {
       try
       {   
        controlSocket = new Socket(playIPAddressObject, playControlPort);
        inFromPlayer = new BufferedInputStream
                     (controlSocket.getInputStream());
        outToPlayer= new BufferedOutputStream
                     (controlSocket.getOutputStream());
       } 
       catch (IOException ioe)
       {try {Thread.sleep(1000);}  //wait for servlet to establish socket
       catch (InterruptedException ie) {}
       }
      } // while socket==null
      
      // limit reaches 30 only when every attempt failed. The 10-second wait comes before the
      // shutdown request, and the constructor then returns with connectionEstablished unset.
      if (limit>=30)
      {  pc.outerFrame.sender.sendLog("*** Play Control cannot open TCP connection to Playback Server");
      try {Thread.sleep(10000);}
      catch (InterruptedException ie) {}  
      pc.outerFrame.sendShutdown();
      return;
      } 
      if (pc.printTrace)     
      pc.outerFrame.sender.sendLog("MISTC Play Control connected to MISTC PLAY at " + playIPAddress + " port " + playControlPort);
         
      pc.connectionEstablished=true;
   } 
    
   public void actionPerformed(ActionEvent event)
   {
    sName=name.getText(); sPassword=password.getText(); sCourseID=courseID.getText();
    if (sendLogin())
      return;
    // Reached after sendLogin returns false. A 0 reply clears the fields for another entry. Any
    // other code, including -1 for a broken connection, clears connectionEstablished so login's
    // wait loop stops.
    if (fromServer[0]==0)
      resetActionState(); // wrong entry: PLAY allows three tries
    else
      pc.connectionEstablished=false;
   }

  /**
   * Server-mode login before the file list: PLAY reads the 58-byte login from fromUser and answers
   * one byte. Argument [3] "2" sends the command-line values, "1" shows the login screen until
   * PLAY accepts what is typed there.
   */
  boolean login()
  {
    forwardUsername=pc.commandLineUsername; forwardCourseID=pc.commandLineCourseID;
    if (pc.commandLinePassword.length()>0)
      forwardPassword=pc.commandLinePassword;
    sSemester=pc.thisSemester;
    // Without a login screen exactly one attempt is made and its result returned.
    if (!pc.showLoginScreen)
    {
      sName=forwardUsername; sPassword=forwardPassword; sCourseID=forwardCourseID;
      return sendLogin();
    }
    GridBagLayout gridbag=new GridBagLayout();
    GridBagConstraints c1=new GridBagConstraints();
    pc.setLayout(gridbag);
    lSpaceholder=new Label(" ");
    // Username and course start from the trimmed command-line values; the password field starts
    // empty and echoes '*'.
    lName=new Label("User"); name=new TextField(forwardUsername.trim(),7);
    lPassword=new Label("Password"); password=new TextField(7); password.setEchoChar('*');
    lCourseID=new Label("Course"); courseID=new TextField(forwardCourseID.trim(),7);
    // Row 0 holds only a spacer in column 1; rows 1-3 put each label in column 0 and its field in
    // column 1.
    addComponent(pc,lSpaceholder,gridbag,c1,0,1,true);
    addComponent(pc,lName,gridbag,c1,1,0,true); addComponent(pc,name,gridbag,c1,1,1,true);
    addComponent(pc,lPassword,gridbag,c1,2,0,true); addComponent(pc,password,gridbag,c1,2,1,true);
    addComponent(pc,lCourseID,gridbag,c1,3,0,true); addComponent(pc,courseID,gridbag,c1,3,1,true);
    name.addActionListener(this); password.addActionListener(this); courseID.addActionListener(this);
    loginPanelBuilt=true;
    pc.outerFrame.showPCPanel(pc);
    // Polls every 250 ms. The loop ends on acceptance, when actionPerformed clears
    // connectionEstablished, or when PCPanel.done is set. An interrupt returns false.
    while (!pc.authenticated && pc.connectionEstablished && !PCPanel.done)
      try {Thread.sleep(250);} catch (InterruptedException ie) {return false;}
    if (!pc.authenticated)
      return false;
    // Removes every recorded component, newest first, leaving listCount at -1 so a later panel
    // records from index 0.
    for (;listCount>=0;listCount--)
      pc.remove((Component)listObject[listCount]);
    loginPanelBuilt=false;
    return true;
  }

  /**
   * Sends fromUser: 0, username 8, password 8, course 11, semester 3, file 24, slide 3, each
   * blank-padded; PLAY answers 1 accepted, 0 refused, 2 no MISTC session, 4 full, 5 no .auth
   * file for the course, 8 timed out.
   */
  boolean sendLogin()
  {
    String[] fields={sName,sPassword,sCourseID,sSemester,pc.commandLineFilename,pc.commandLineSlideNumber};
    int[] widths={8,8,11,3,24,3};
    fromUser[0]=0;
    // at starts after the leading zero and advances by each width: username 1-8, password 9-16,
    // course 17-27, semester 28-30, file 31-54, slide 55-57. Each value is padded with 24 spaces
    // and cut to its width, so "ann" becomes "ann" plus five spaces, and longer values are
    // truncated.
    for (int i=0, at=1; i<fields.length; at+=widths[i++])
      System.arraycopy((fields[i]+"                        ").getBytes(),0,fromUser,at,widths[i]);
    try
    {outToPlayer.write(fromUser);
     outToPlayer.flush();
     // A one-byte read returns -1 at end of stream. That case and a failed write both record -1,
     // which shows the generic error box.
     if (inFromPlayer.read(fromServer)<1)
       fromServer[0]=-1;
    }
    catch (IOException ioe)
    {fromServer[0]=-1;
    }
    // authenticated is recomputed on every reply, so only code 1 leaves it true.
    pc.authenticated=(fromServer[0]==1);
    if (pc.printTrace)
      pc.outerFrame.sender.sendLog("MISTC Play Control login reply " + fromServer[0]);
    if (fromServer[0]==0)
      PCPanel.popupErrorBox("Playback login refused: wrong username, password or course");
    else if (fromServer[0]==5)
      PCPanel.popupErrorBox("Playback server has no login file for course " + sCourseID.trim());
    else if (fromServer[0]==4)
      PCPanel.popupErrorBox("Playback server is full - try again later");
    else if (fromServer[0]!=1)
      PCPanel.popupErrorBox("Playback server did not accept the login (code " + fromServer[0] + ")");
    return pc.authenticated;
  }
         
    public void resetActionState() {
  
            name.setText(""); password.setText(""); courseID.setText("");
            name.requestFocus(); pc.authenticated=false;
    }
    
    public void addComponent(Container cont,Component c, GridBagLayout gridbag,
                   GridBagConstraints c1,int row,int x,boolean set) {
        if(set) {
          listCount++;
          // Container.add returns the component it added, and that is what gets recorded for
          // removal.
          listObject[listCount]=cont.add(c);
        } else 
         cont.add(c);

        c1.gridx = x;
        c1.gridy = row;
        c1.anchor = GridBagConstraints.WEST;        
        // GridBagLayout stores a copy of c1, so one constraints object can be reused for every
        // component.
        gridbag.setConstraints(c,c1);  
  }
    
  public byte[] intToBytes(long x)
 {//split x into 4 bytes, most significant first
  long workx=x;
  byte[] buffer4=new byte[4];
  // Splits x by division, most significant byte first. For example, 300 gives 0, 0, 1 (300/256)
  // and 44 (300-256). Each byte cast keeps only the low 8 bits of its quotient.
  buffer4[0]=(byte)(workx/(1<<24));
  workx=workx-(buffer4[0]*(1<<24));
  buffer4[1]=(byte)(workx/(1<<16));
  workx=workx-(buffer4[1]*(1<<16));
  buffer4[2]=(byte)(workx/(1<<8));
  buffer4[3]=(byte)(workx-(buffer4[2]*(1<<8)));
  return buffer4;  
 }
        
    /**
     * 15-byte 'L' (76) command: two zero bytes, the command code, 4 bytes of argument, then
     * 7 filler bytes.
     */
    public void sendControlCommand(int commandCode, long argument)
    {byte[] responseMessage = new byte[15];
     // Only the first 7 of these ASCII '0' characters are copied, into bytes 8-14. Bytes 4-7 hold
     // the argument from intToBytes. A failed write or flush is swallowed, so callers get no sign
     // of it.
     byte[] filler="00000000000000000000".getBytes();
     responseMessage[0]=(byte)76;
     responseMessage[1]=(byte)0;
     responseMessage[2]=(byte)0;
     responseMessage[3]=(byte)commandCode; //pause (or clear pause), resume, record, monitor
     System.arraycopy(intToBytes(argument), 0, responseMessage, 4, 4);
     System.arraycopy(filler, 0, responseMessage, 8, 7);  
          //7 filler bytes at end
   
     try
     {  outToPlayer.write(responseMessage);
        outToPlayer.flush();                   
     }         
     catch (Exception e)  //exception - comm?
     {;                     
     }
     
    }
}
