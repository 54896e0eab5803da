/**
 * Borderless red "NO FLOOR" sign beside the MISTC window, shown to a controller while another
 * user holds the floor. ProcessMessages shows and hides it; OuterFrame moves it with the window.
 * Unlike its parent it stays until the FC panels go (its run() is never started).
 */
class NoFloorFrame extends FCStatusFrame {

    NoFloorFrame(FCPanels newFCPanels) {
       super(FCPanels.outerFrame.frameWidth, FCPanels.outerFrame.frameY, "NO FLOOR", newFCPanels);
       noFloorFrameMove(FCPanels.outerFrame.frameWidth, FCPanels.outerFrame.frameY);
       this.setAlwaysOnTop(true);
       this.setVisible(!FCPanels.thisClientHasTheFloor);
    }

    /**
     * Places the sign at (x, y), the top right corner of the MISTC window.
     */
    void noFloorFrameMove(int x, int y) {
       fcPanels.noFloorFrameXPosition = x;
       fcPanels.noFloorFrameYPosition = y;
       this.setLocation(x, y);
    }
}
