import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Frame with a combo box of names from the TLM app. Picking one sends it as keyword 14 and closes
 * the frame.
 */
class FCFilePanel extends Frame {

    public FCFilePanel(FCPanels newfcc) {
  
        newfc = newfcc;
        gridLayout = new GridLayout();
        setBackground(Color.WHITE);

  
        addWindowListener(
          new WindowAdapter() {
             public void windowClosing(WindowEvent e) { 
               // Closing asks for confirmation through fcAlert with sendMessage off, so only its
               // OK closes FCPanels.filePanel.
               newfc.fcAlert.makeWindow(false,  //exitmode off
               true, //two button mode on
               false, //sendmessage mode off
               xWin, yWin, 300, 100,
               "Are you sure?", "Really exit without choosing a file?");
             } //end window closing
          } //end windowadapter
        ); //end add
  
        //instantiate the JComboBox object
        fileList = new JComboBox();
  
        //set the closed display row size
        fileList.setMaximumRowCount(4);
  
        //set the font
        fileList.setFont(new Font("SansSerif", Font.BOLD, 11));
  
        //add the ItemListener to fileList, note that the fileSelectListener
        // inner class runs the show
        fileList.addItemListener(
              new fileSelectListener(fileList, newfc));
  
        //set title
        setTitle("Application Launch");
  
        //add the JComboBox to the frame
        setLayout(gridLayout);
  
        this.add(fileList);
  
        //make the window non-resizable
        setResizable(false);
     }

   /**
    *  fills the combo box from the '/'-separated names in the message
    *  (starting at byte 2) and shows the window offset from the given position
    */
   public void showFilenameBox(int x, int y, byte[] message) {
        // The first two bytes are skipped, so message needs at least 2 bytes. The delimiter string
        // is a set of chars, so any run of '/' separates names and no empty name is returned.
        StringTokenizer tokenizer = new StringTokenizer(new String(message, 2, message.length - 2), "//");
        // Adding the first item to an empty combo box selects it and fires the listener with index
        // 0, which disposes the frame; setVisible below shows it again.
        fileList.addItem("Select course for download");
        // Element 0 lines up with the prompt, so for stored names the fileNames index equals the
        // combo index.
        fileNames[0] = new String("");
        int count = 1;
        while (tokenizer.hasMoreTokens()) {
           String name = new String(tokenizer.nextToken());
           // At most 60 names are stored, in fileNames[1] to fileNames[60].
           if (count >= 61) {
              break;
           }
           fileNames[count] = name;
           if (name.length() > 24) {
              name = name.substring(0, 24);
           }
           // show the five characters starting at position 10
           if (name.length() > 15) {
              // Only five chars from position 10 are listed, e.g. "ABCDEFGHIJKLMNOP" shows
              // "KLMNO"; the 24-char cut above never changes this. Only a listed name keeps its
              // slot, so the combo index is the fileNames index.
              count++;
              fileList.addItem(name.substring(10).substring(0, 5));
           }
        }
        // Kept so the exit confirmation opens at the same place.
        xWin = x + 200;
        yWin = y + 50;
        setBounds(xWin, yWin, 200, 50);
        setVisible(true);
   }

   /**
    * Does not dispose by itself; it opens the confirmation, whose OK closes FCPanels.filePanel.
    */
   public void disposeWindow() {
        newfc.fcAlert.makeWindow(false,  //exitmode off
           true, //two button mode on
           false, //sendmessage mode off
           xWin, yWin, 300, 100,
           "Are you sure?", "Really exit without choosing a file?");
   }
  
   class fileSelectListener implements ItemListener {
      JComboBox fileList;
      FCPanels newfc;
      byte[] buffer = new byte[15];
      public fileSelectListener(JComboBox box, FCPanels newfcc) {
         fileList = box;
         newfc = newfcc;
  
      }
      public void itemStateChanged(ItemEvent e) {
         // Selecting the prompt (index 0) sends nothing but still closes the frame.
         if(e.getStateChange() == ItemEvent.SELECTED) {
  
         //get the selected index; index 0 is the prompt line
         int index = fileList.getSelectedIndex();
         //use index to get filename
         String value = fileNames[index];
  
         //send the chosen name to the TLM app with keyword number 14
            if(index>0) {
               byte[] dataBuffer = value.getBytes();
               newfc.sendToTLM(14, dataBuffer.length, dataBuffer, true);
            }
  
        // Resolves to the enclosing FCFilePanel, since the listener is an inner class.
        dispose(); //dispose of the file panel
          }//end if
       }
    }
  
   /**
    *  list of file names received from the TLM app;
    * this list has an empty string at element zero
    * which matches the prompt line of the combo box
    */
   private String[] fileNames = new String[61];
  
   private int xWin, yWin;
   private JComboBox fileList;
   private FCPanels newfc;
   private JPanel jpanel;
   private GridLayout gridLayout;
  
   }//end class FCFilePanel
