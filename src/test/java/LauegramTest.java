/*
 * Each test starts the program through main, drives it with the same events its buttons, choices
 * and scrollbar receive, and then reads lauegram's static spot fields or paints the canvas into an
 * off-screen image to count non-black pixels. The helper expected recomputes where each spot must
 * appear from its theta and the film distance, so the drawing checks do not reuse the canvas's own
 * arithmetic. The rule below runs every test on the AWT event thread.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
  * Runs the program as its main starts it, under a display (xvfb-run), on the event thread as AWT does.
  */

public class LauegramTest {

   @Rule public TestRule onEventThread=(base,description)->new Statement() {
      public void evaluate() throws Throwable {
         Throwable[] thrown=new Throwable[1];
         java.awt.EventQueue.invokeAndWait(()->{
            try { base.evaluate(); } catch (Throwable t) { thrown[0]=t; }
         });
         if (thrown[0]!=null) throw thrown[0];
      }
   };

   Frame frame;
   lauegram l;

   @Before public void start() {
      // spotsReady is static and outlives a test in the same JVM; resetting it keeps the canvas
      // blank until Execute, as in a new process.
      lauegram.spotsReady=false; // as in a fresh program
      lauegram.main(new String[0]);
      // Frames from earlier tests can still be listed after disposal, so only the showing frame
      // with the program's title is taken.
      for (Frame f : Frame.getFrames())
         if (f.isShowing() && "JAVA LAUEGRAMS 1.0".equals(f.getTitle())) frame=f;
      l=(lauegram)frame.getComponent(0);
   }

   @After public void stop() {
      l.reflectionFrame.dispose();
      frame.dispose();
   }

   void execute() {
      // postEvent delivers the old-style ACTION_EVENT, the kind a real press of Execute produces.
      l.executeButton.postEvent(new Event(l.executeButton,Event.ACTION_EVENT,"Execute"));
   }

   String list() {
      l.reflectionListButton.dispatchEvent(new ActionEvent(l.reflectionListButton,ActionEvent.ACTION_PERFORMED,"Reflection List"));
      return l.reflectionText.getText();
   }

   // The row of the reflection list for hkl, its columns joined by single spaces.
   String row(String hkl) {
      // A row matches only when hkl is followed by a space, so "40" does not match "401"; runs of
      // spaces collapse, e.g. "401   0.97   14.036" becomes "401 0.97 14.036".
      for (String line : list().split("\n"))
         if (line.startsWith(hkl+" ")) return line.trim().replaceAll(" +"," ");
      return null;
   }

   void choose(java.awt.Choice c, String item) {
      c.select(item);
      // Selecting a Choice from code fires no event, so the matching ACTION_EVENT is passed to
      // handleEvent directly.
      l.handleEvent(new Event(c,Event.ACTION_EVENT,item));
   }

   int spot(String hkl) {
      for (int i=0;i<=lauegram.lastSpotIndex;i++)
         if (lauegram.spotLabels[i].equals(hkl)) return i;
      return -1;
   }

   BufferedImage draw() {
      BufferedImage img=new BufferedImage(l.canvas.getWidth(),l.canvas.getHeight(),BufferedImage.TYPE_INT_RGB);
      l.canvas.paint(img.getGraphics());
      return img;
   }

   /**
    * Counts pixels that are not black in the half-open box from (x0,y0) to (x1,y1), clipped to the
    * image.
    */
   int lit(BufferedImage img,int x0,int y0,int x1,int y1) {
      int n=0;
      for (int x=Math.max(x0,0);x<Math.min(x1,img.getWidth());x++)
         for (int y=Math.max(y0,0);y<Math.min(y1,img.getHeight());y++)
            if ((img.getRGB(x,y)&0xffffff)!=0) n++;
      return n;
   }

   // Where spot i must stand: FSD·tan 2θ mm from the centre at width/200 pixels a mm, x mirrored by sx.
   int[] expected(int i,double fsd,int sx) {
      double[] p=lauegram.spotPositions[i];
      // Dividing by the length of (p[0],p[1]) gives a unit direction, and FSD·tan 2θ mm times
      // width/200 pixels a mm gives the distance; e.g. θ=14.036 at 50 mm is about 26.7 mm, which
      // is 66.7 pixels on a 500-pixel-wide canvas.
      double r=fsd*Math.tan(2*Math.toRadians(p[2]))*l.canvas.getWidth()/200/Math.hypot(p[0],p[1]);
      return new int[]{(int)Math.round(l.canvas.getWidth()/2.0+sx*p[0]*r),(int)Math.round(l.canvas.getHeight()/2.0-p[1]*r)};
   }

   boolean litAt(BufferedImage img,int[] xy) {
      // A 3×3 box around the point allows for one pixel of rounding between this calculation and
      // the canvas's.
      return lit(img,xy[0]-1,xy[1]-1,xy[0]+2,xy[1]+2)>0;
   }

   @Test public void startOpensWindowWithControlsAndBlackCanvasBlankBeforeExecute() {
      assertEquals(670,frame.getWidth());
      assertEquals(570,frame.getHeight());
      assertEquals(20,l.controls.getComponentCount());
      assertEquals(java.awt.Color.black,l.canvas.getBackground());
      assertTrue(l.canvas.getWidth()>400);
      // Before Execute, paint returns at once, so no pixel is lit.
      assertEquals(0,lit(draw(),0,0,9999,9999));
   }

   @Test public void executeComputesAndDrawsTheDefaultSpots() {
      execute();
      assertEquals(76,lauegram.lastSpotIndex+1);
      BufferedImage img=draw();
      for (int i=0;i<=lauegram.lastSpotIndex;i++) assertTrue(litAt(img,expected(i,50,1)));
      // Only the two header lines are present, because Execute does not fill the list.
      assertEquals("Execute writes no rows",2,l.reflectionText.getText().split("\n").length);
      l.maxOrderField.setText("0");
      // A maximum order of 0 yields no spots, leaving lastSpotIndex at -1.
      execute();
      assertEquals(0,lauegram.lastSpotIndex+1);
   }

   @Test public void reflectionListHoldsEverySpot() {
      String text=list();
      assertEquals(2+76,text.split("\n").length);
      assertEquals("401 0.97 14.036",row("401"));
      assertEquals("-2-21 1.333 19.471",row("-2-21"));
   }

   @Test public void transmissionAndBackreflectionKeepTheirThetaRanges() {
      execute();
      for (int i=0;i<=lauegram.lastSpotIndex;i++)
         assertTrue(lauegram.spotPositions[i][2]>=1 && lauegram.spotPositions[i][2]<=25);
      // No event is sent here; the row lookups below show the new mode in effect, with 12 spots in
      // the 65 to 89 degree range.
      l.modeChoice.select("Laue backreflection");
      assertEquals("-103 1.265 71.565",row("-103"));
      assertEquals(12,lauegram.lastSpotIndex+1);
      for (int i=0;i<=lauegram.lastSpotIndex;i++)
         assertTrue(lauegram.spotPositions[i][2]>=65 && lauegram.spotPositions[i][2]<=89);
   }

   @Test public void centredLatticesKeepOnlyTheirAllowedReflections() {
      l.orientationField.setText("1 2 3");
      for (String lattice : new String[]{"Face-centered Latt.","Body-centered Latt."}) {
         l.latticeChoice.select(lattice);
         execute();
         assertTrue(lauegram.lastSpotIndex>0);
         for (int i=0;i<=lauegram.lastSpotIndex;i++) {
            // Splitting after each digit keeps a minus sign with its digit: "-2-21" gives "-2",
            // "-2" and "1".
            String[] hkl=lauegram.spotLabels[i].split("(?<=\\d)");
            int h=Integer.parseInt(hkl[0]),k=Integer.parseInt(hkl[1]),m=Integer.parseInt(hkl[2]);
            // Face-centred keeps h, k and l all of the same parity; body-centred keeps an even sum
            // h+k+l.
            if (lattice.startsWith("Face")) assertTrue(lauegram.spotLabels[i],(h-k)%2==0 && (k-m)%2==0);
            else assertTrue(lauegram.spotLabels[i],(h+k+m)%2==0);
         }
      }
   }

   @Test public void nonCubicCellsFollowTheirReciprocalVectors() {
      l.maxOrderField.setText("2");
      l.unitCellConstantsField.setText("3 3 5");
      l.unitCellAnglesField.setText("90 90 120");
      assertEquals("3-11 0.964 11.111",row("3-11"));
      l.unitCellConstantsField.setText("4 5 6");
      l.unitCellAnglesField.setText("80 95 105");
      assertEquals("211 1.598 14.762",row("211"));
      assertEquals(23,lauegram.lastSpotIndex+1);
      l.maxOrderField.setText("4");
      l.unitCellConstantsField.setText("3 6 4");
      l.unitCellAnglesField.setText("90 90 90");
      l.orientationField.setText("0 1 4");
      assertEquals("010 6 9.462",row("010"));
      assertEquals(168,lauegram.lastSpotIndex+1);
      l.maxOrderField.setText("10"); // more reflections than maxSpots in the first pass
      execute();
      assertEquals(2676,lauegram.lastSpotIndex+1);
   }

   // The width of spot i's centre row.
   int width(BufferedImage img,int i) {
      // Counts lit pixels on the spot's centre row within 6 pixels either side; a filled oval of
      // radius r covers 2r of them.
      int[] xy=expected(i,50,1);
      return lit(img,xy[0]-6,xy[1],xy[0]+6,xy[1]+1);
   }

   @Test public void spotRadiusSetsTheDrawnSize() {
      execute();
      int i=0,small=spot("4-41");
      while (lauegram.spotD[i]<lauegram.maxD) i++;
      assertEquals(8,width(draw(),i));
      // 4-41 has a smaller d, so its automatic radius falls between 1 and 3.
      assertTrue(width(draw(),small)>=2 && width(draw(),small)<8);
      for (int r=1;r<=3;r++) {
         choose(l.spotRadiusChoice,"spot radius "+r);
         assertEquals(2*r,width(draw(),i));
         assertEquals(2*r,width(draw(),small));
      }
   }

   @Test public void showIndicesWritesTheLabels() {
      execute();
      int plain=lit(draw(),0,0,9999,9999);
      choose(l.indicesChoice,"show indices");
      assertTrue(lit(draw(),0,0,9999,9999)>plain+76*10);
   }

   @Test public void flipXMirrorsThePattern() {
      l.orientationField.setText("1 2 3");
      execute();
      choose(l.xAxisChoice,"flip X");
      BufferedImage img=draw();
      int moved=0;
      for (int i=0;i<=lauegram.lastSpotIndex;i++) {
         assertTrue(litAt(img,expected(i,50,-1)));
         if (!litAt(img,expected(i,50,1))) moved++;
      }
      assertTrue(moved>0);
   }

   @Test public void scrollbarSetsTheFilmDistance() {
      execute();
      l.scrollbar.setValue(110);
      // setValue fires no event, so the scroll event is passed by hand; 110 sets the FSD to
      // 50·110/100 = 55 mm.
      l.handleEvent(new Event(l.scrollbar,Event.SCROLL_ABSOLUTE,110));
      BufferedImage img=draw();
      assertEquals("FSD = 55.0 mm",lauegram.fsdLabel.getText());
      for (int i=0;i<=lauegram.lastSpotIndex;i++) assertTrue(litAt(img,expected(i,55,1)));
      // Spot 211 moves off its 50 mm position, so the old place is dark.
      assertFalse(litAt(img,expected(spot("211"),50,1)));
   }

   void click(int[] xy) {
      // dispatchEvent reaches the canvas's mouseDown with these pixel coordinates.
      l.canvas.dispatchEvent(new MouseEvent(l.canvas,MouseEvent.MOUSE_PRESSED,0,0,xy[0],xy[1],1,false));
   }

   @Test public void clickPicksTheNearestSpotAndShowsItInTheCorner() {
      click(new int[]{10,10});
      assertEquals(-1,l.canvas.a150);
      execute();
      int i=spot("401");
      int[] xy=expected(i,50,1);
      // An offset of (2,-1) is a squared distance of 5, inside mouseDown's limit of 25.
      click(new int[]{xy[0]+2,xy[1]-1});
      assertEquals(i,l.canvas.a150);
      l.handleEvent(new Event(l.executeButton,Event.LOST_FOCUS,null)); // Execute's button losing focus to the canvas
      assertEquals(i,l.canvas.a150);
      // The picked spot's hkl, d and theta are written near the top-left corner.
      assertTrue(lit(draw(),0,0,200,20)>0);
      // No spot lies within 5 pixels of the centre, so this click clears the pick and the corner
      // text.
      click(new int[]{l.canvas.getWidth()/2,l.canvas.getHeight()/2});
      assertEquals(-1,l.canvas.a150);
      assertEquals(0,lit(draw(),0,0,200,20));
      click(xy);
      // A new Execute drops the previous pick.
      execute();
      assertEquals(-1,l.canvas.a150);
   }
}
