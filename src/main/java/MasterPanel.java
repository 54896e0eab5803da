import java.awt.GridLayout;
import java.awt.Panel;

import javax.swing.JPanel;

/**
  * Panel that holds the top and bottom panels.
  */
class MasterPanel extends Panel {

	/**
	  * Creates top and bottom panels.
	  */
	public MasterPanel(Sender sender, OuterFrame outerFrame) {
		this.sender = sender;
		this.outerFrame = outerFrame;
		// two rows, one column
		this.setLayout(new GridLayout(2,1));
		// The bottom panel is built first because the top panel takes it as an argument.
		this.bottomPanel = new BottomPanelG(this.sender,this.outerFrame);
		this.topPanel = new TopPanelG(this.bottomPanel, this.sender);
		// Add order decides the rows, with the top panel above.
		this.add(this.topPanel);
		this.add(this.bottomPanel);
	}
	
	public BottomPanelG getBottomPanelHandle() {
		return this.bottomPanel;
	}

	public void setNewsfGui(NEWSFPanel newsfGui) {
		this.newsfGui = newsfGui;
	}

// data members for paint areas
	public BottomPanelG bottomPanel;
	public TopPanelG topPanel;
  private JPanel centerPanel;
	private OuterFrame outerFrame;
	private NEWSFPanel newsfGui = null;
	private Sender sender;
	
}
