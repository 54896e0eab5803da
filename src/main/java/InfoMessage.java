/*
 * Builds a small AWT frame that shows an about text or sound test instructions, with a read-only
 * text area above a centred OK button. showWindow picks the title and text from a message number,
 * stores that number, sizes the frame and makes it visible. mouseClicked reads the stored number
 * when OK is clicked: it closes the frame, and for the two sound tests it also asks the Sender to
 * send message 34 or 38. The constructor only builds the layout, so showWindow must run before a
 * click has any effect.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 *  InfoMessage class extends Frame class and implements MouseListener.
 *  InfoMessage is opened by TopPanelSf, with its Sender, to show various information and sound test instructions
 */

class InfoMessage extends Frame implements MouseListener {

    /**
     * Shared by both add calls in the constructor. GridBagLayout copies the constraints when a
     * component is added, so setConstraints can change gbco between the adds without moving the
     * first panel.
     */
    private GridBagLayout gblo;             // layout manager
    private GridBagConstraints gbco;        // GridBagConstraints object
    private JTextArea textArea;             // JTextArea to display message
    private Sender sender;                  // Sender
    /**
     * Zero until showWindow runs. A click in that state matches no case in mouseClicked and does
     * nothing.
     */
    private int messageNumber;              // value from Sender corresponding to the message to display
    private JPanel topPart, bottomPart;     // JPanels of InfoMessage
    private JLabel label, okLabel;          // JLabels
    private JButton button;                 // JButton

    public InfoMessage(Sender s) {
        sender = s;
        topPart = bottomPart = null;
        label = null;
        button = null;
        textArea = new JTextArea();
        gblo = new GridBagLayout();
        gbco = new GridBagConstraints();
        setBackground(Color.WHITE);
        // Closing from the title bar only disposes the frame. Unlike OK for tests 2 and 3, it
        // sends nothing to the Sender.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });

        topPart = new JPanel();
        textArea.setEditable(false);
        textArea.setBackground(Color.WHITE);
        topPart.add(textArea);
        topPart.setBackground(Color.WHITE);
        bottomPart = new JPanel();
        bottomPart.setBackground(Color.WHITE);
        // With blank labels on both sides, the one-row, three-column grid keeps the button in the
        // middle third, stretched to that cell's width.
        bottomPart.setLayout(new GridLayout(1, 3));
        button = new JButton("OK");
        button.addMouseListener(this);
        bottomPart.add(new JLabel("     "));
        bottomPart.add(button);
        bottomPart.add(new JLabel("     "));
        setLayout(gblo);
        // Weights are zero for both panels. The text panel sits in row 0 and the button panel in
        // row 1, each one cell in size.
        setConstraints(0, 0, 0, 0, 1, 1);
        add(topPart, gbco);
        setConstraints(0, 0, 0, 1, 1, 1);
        add(bottomPart, gbco);
    }

    public void showWindow(int msgNum, int xx, int yy, int width, int height) {

        messageNumber = msgNum;
        String label;
        label = "";

        // Any number other than 1, 2 or 3 leaves the text empty and the title unchanged, but the
        // frame is still shown.
        switch (messageNumber) {

            case 1:
                this.setTitle("About NEWSF");
                // The lines are joined with newline characters, so the text area shows each one on
                // its own row.
                label = label + "NEWSpeakFreely for Windows\n";
                label = label + "codec derived from Speak Freely Release 6.1a\n";
                label = label + "by Jane Doe WWW home page:\n";
                label = label + "http//www.codec-author.example/\n";
                label = label + "Adapted by Example University Research Group for\n";
                label = label + "multi-tool collaboration and distance education.\n";
                label = label + "http://project.example/NEW//\n";
                label = label + "This software includes freely-available components\n";
                label = label + "developed by a number of other programmers. See\n";
                label = label + "above webpages.";
                break;

            case 2:
                this.setTitle("Listen-only Sound Test");
                label = label + "If your computer's sound play system\n";
                label = label + "(sound card,driver and speaker or\n";
                label = label + "earphone) is working correctly,you will\n";
                label = label + "hear a spoken message after you click OK\n";
                label = label + "(Don't forget to turn up the volume knob.)";
                break;

            case 3:
                this.setTitle("Full Sound Test");
                label = label + "Click OK below and then say a few\n";
                label = label + "words into your microphone while you see\n";
                label = label + "CAPTURING SOUND in blue.\n";
                label = label + "If your computer's sound is fully functional\n";
                label = label + "(mic,sound card,drivers,and speaker or\n";
                label = label + "earphones),you will hear what you said played\n";
                label = label + "back when the text in green is blinking\n";
                label = label + "(Don't forget to turn up the volume knob.)\n";
                label = label + "Your test will not be sent over the net.\n";
                break;

            default:
                break;
        }
        textArea.setText(label);
        // Bounds are set before the frame becomes visible, so it first appears at the given
        // position and size.
        setBounds(xx, yy, width, height);
        setVisible(true);
    }


    /**
     * set GridBagConstraints
     */
    private void setConstraints(int wx, int wy, int gx, int gy, int width, int height) {
        // The int weights are widened to the double fields of GridBagConstraints.
        gbco.weightx = wx;
        gbco.weighty = wy;
        gbco.gridx = gx;
        gbco.gridy = gy;
        gbco.gridwidth = width;
        gbco.gridheight = height;
    }


    /**
     * These four empty methods exist only to complete the MouseListener interface; the OK button
     * relies on clicks alone.
     */
    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {

    }

    public void mouseReleased(MouseEvent e) {

    }

    // mouse clicked on button
    public void mouseClicked(MouseEvent e) {
        // Only mouse clicks reach here. For example, with messageNumber 2 the frame is hidden and
        // disposed, then sendMessage(34, null) is called; 3 does the same with 38, and 1 only
        // disposes.
        switch (messageNumber) {
            case 1:
                this.dispose();
                break;
            case 2:
                this.setVisible(false);
                this.dispose();
                sender.sendMessage(34, null);
                break;
            case 3:
                this.setVisible(false);
                this.dispose();
                sender.sendMessage(38, null);
                break;
            default:
                break;
        }
    }

}
