import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * A column of top, blank center and bottom panels; the whole panel starts hidden.
 */
class GUIPanelSf extends JPanel {

    public BottomPanelSf bottomPanel;
    public TopPanelSf topPanel;
    private JPanel centerPanel;
    private Sender sender;

    public OuterFrame outerFrame;

    public GUIPanelSf(Sender sndr, boolean showAllControls,
                        boolean autoGainControl, boolean phonePatch,
                        OuterFrame ofm) {

       this.sender = sndr;
       outerFrame = ofm;
       this.setMaximumSize(new Dimension(163, 150));
       this.setSize(165, 40);
       // The children are made visible below; the caller shows this panel.
       this.setVisible(false);
       this.setLayout(new BorderLayout());

       //create the bottom panel, passing on the control, AGC and phone patch options
       bottomPanel = new BottomPanelSf(this.sender,  showAllControls,
                                  autoGainControl, phonePatch, outerFrame);
       // create the top panel
       topPanel = new TopPanelSf(bottomPanel, this.sender, showAllControls);

       // add the top panel to the GUIPanelSf container
       this.add(topPanel, BorderLayout.NORTH);

       // create and add an empty center panel
       centerPanel = new JPanel();
       centerPanel.setBackground(Color.WHITE);
       centerPanel.setSize(20, 10);
       this.add(centerPanel, BorderLayout.CENTER);

       this.add(bottomPanel, BorderLayout.SOUTH);

       topPanel.setVisible(true);
       centerPanel.setVisible(true);
       bottomPanel.setVisible(true);

    } // end constructor


    /**
     * Returns the same object as the public bottomPanel field.
     */
    public BottomPanelSf getBottomPanelHandle() {
        return (bottomPanel);
    }

} // end class/jpanel
