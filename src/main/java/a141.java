import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;

/**
  * Canvas which draws the Laue pattern from the static fields that lauegram fills.
  */

public class a141 extends Canvas {

   // The spot picked with the mouse, -1 for none.
   int a150=-1;

   // The stored positions are scaled for fsd over displayScale, so this gives pixels at the
   // scrollbar's FSD: displayScale·v/100.
   double scale() {
      return(((lauegram)getParent()).displayScale*lauegram.scrollValue/100.0);
   }

   int spotX(int i) {
      double x=lauegram.spotPositions[i][0]*scale();
      if (lauegram.flipX) x=-x;
      return(size().width/2+(int)Math.round(x));
   }

   // y runs upwards on screen.
   int spotY(int i) {
      return(size().height/2-(int)Math.round(lauegram.spotPositions[i][1]*scale()));
   }

   int spotRadius(int i) {
      if (lauegram.spotRadiusMode<4) return(lauegram.spotRadiusMode);
      return(Math.max(1,(int)Math.round(4*lauegram.spotD[i]/lauegram.maxD)));
   }

   public void paint(Graphics g) {
      int i,x,y,r;
      if (!lauegram.spotsReady) return;
      lauegram.setLabelText("FSD = "+(float)(((lauegram)getParent()).fsd*lauegram.scrollValue/100.0)+" mm");
      for(i=0;i<=lauegram.lastSpotIndex;i++) {
         x=spotX(i);
         y=spotY(i);
         r=spotRadius(i);
         g.setColor(Color.white);
         g.fillOval(x-r,y-r,2*r,2*r);
         if (lauegram.showIndices) {
            g.setColor(Color.green);
            g.drawString(lauegram.spotLabels[i],x+r+2,y);
         }
      }
      if (a150>=0) {
         x=spotX(a150);
         y=spotY(a150);
         r=spotRadius(a150)+3;
         g.setColor(Color.red);
         g.drawOval(x-r,y-r,2*r,2*r);
         g.drawString("hkl "+lauegram.spotLabels[a150]+"   d = "+lauegram.formatNumber(lauegram.spotD[a150])+
            "   theta = "+lauegram.formatNumber(lauegram.spotPositions[a150][2]),5,15);
      }
   }

   // Picks the drawn spot nearest the click, within 5 pixels.
   public boolean mouseDown(Event evt, int x, int y) {
      int i;
      double dist,best=25;
      a150=-1;
      if (lauegram.spotsReady)
         for(i=0;i<=lauegram.lastSpotIndex;i++) {
            dist=lauegram.square(spotX(i)-x)+lauegram.square(spotY(i)-y);
            if (dist<=best) {
               best=dist;
               a150=i;
            }
         }
      repaint();
      return true;
   }
}
