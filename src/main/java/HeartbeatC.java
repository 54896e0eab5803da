/**
 *  the HeartbeatC extends Thread; once a second it shows the user name
 *  of the grid button under the mouse
 */
class HeartbeatC extends Thread {

  FCPanels newfc;

  HeartbeatC(FCPanels newfc)
    {  this.newfc = newfc;        }
    
    public void run()
      {
         try
         {
           // done is checked once a second, so the thread may run up to a second after it is set.
           while (!(newfc.done)) {
            Thread.sleep(1000);
            // The name shows only after the mouse stays put for a full tick. The first tick sets
            // mouseButtonPersist; the next shows the frame and sets mouseButtonRequest, which
            // skips this branch while it stays true.
            if(! newfc.mouseButtonRequest) {
               if(newfc.mouseButtonPersist) {
                  if(newfc.currentMouseButton >= 0 && newfc.gridUsernames[newfc.currentMouseButton]!=null) {
                     String hoveredUsername = newfc.gridUsernames[newfc.currentMouseButton];
                     //put up the little frame
                     newfc.mouseUsername.setText(hoveredUsername);
                     newfc.setVisible(true);
                     newfc.mouseOverFrame.setVisible(true);
                     newfc.mouseButtonRequest=true;
                  }
               }

               else newfc.mouseButtonPersist = true;
            }
              
           }//end while not shut down
        }//end try
        catch(InterruptedException f)
          {  }
      }
      
 }
