/*
 * Computes and lists a Laue X-ray diffraction pattern from a unit cell, lattice centering, crystal
 * orientation, maximum index order and tube voltage that are entered in an AWT form. generateList
 * runs each calculation in a fixed order. readInput parses the fields, allocates the arrays and
 * builds the direct and reciprocal bases and the unit orientation vector. buildOrientation then
 * forms the rotation that carries that vector onto +z. Last, computeSpots filters every hkl by
 * centering, harmonics, d-range and Bragg-angle window, and stores projected spot positions.
 * Results are kept in static fields such as spotPositions, spotLabels, spotD, lastSpotIndex and
 * maxD, and the canvas is repainted afterwards; display-only choices change flags and repaint
 * without recomputing.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**
  * Applet which displays Laue-diffraction patterns
  * which can be varied by user inputs.
  */

public class lauegram extends Applet {

   Panel controls = new Panel();
   a141 canvas = new a141();

   TextField unitCellConstantsField;
   TextField unitCellAnglesField;
   TextField orientationField;
   TextField maxOrderField;
   TextField voltageField;
   Button executeButton;
   Button reflectionListButton;
   Choice indicesChoice;
   Choice modeChoice;
   Choice spotRadiusChoice;
   Choice xAxisChoice;
   Choice latticeChoice;
   Scrollbar scrollbar;
   /**
    * Last scrollbar position (10 to 1000, starting at 100), refreshed by readInput and by
    * scrollbar events; static, so it can be read without an instance.
    */
   static double scrollValue;
   Font dialogFont;
   double voltage;
   int maxOrder;
   int tiltDegrees=0;
   int rotationDegrees=0;
   double cellA,cellB,cellC,alpha,beta,gamma;
   int orientation[]=new int[3];
   /**
    * Approximately pi/180; every angle field is held in degrees and multiplied by this before
    * trigonometry.
    */
   double degToRad=0.017453293;
   double pi=Math.PI;
   int hkl[], hklBuffer[];
   double e[], orientationUnit[];
   double alignRotation[][];
   /**
    * Rows of directBasis are the cell edge vectors a, b, c in Cartesian coordinates, and
    * reciprocalBasis is its inverse, whose columns are the reciprocal vectors. orientationMatrix
    * ends up as tilt times rotation times alignRotation.
    */
   static double directBasis[][], reciprocalBasis[][], orientationMatrix[][],
              tiltMatrix[][], rotationMatrix[][];
   /**
    * Index of the last stored spot, -1 when none; the spot arrays are meaningful only from 0 to
    * this index.
    */
   static int lastSpotIndex;
   static String spotLabels[];
   static double spotD[];
   /**
    * Caps stored spots; once 6000 are kept, further allowed reflections are dropped without
    * notice.
    */
   int maxSpots=6000;
   /**
    * Scratch vector that hklToWorkVector and applyOrientation replace with a fresh array on each
    * call.
    */
   static double workVector[];
   static boolean spotsReady=false;
   static boolean transmission=true;
   /**
    * Per spot: x and y offset from the pattern centre, then the Bragg angle in degrees in the
    * third slot.
    */
   static double spotPositions[][];
   static boolean showIndices=false;
   /**
    * 1 to 3 select the fixed-radius items; 4 selects the item for radius following d.
    */
   static byte spotRadiusMode;
   static boolean flipX=false;
   static double dMin,dMax;
   static double maxD;
   double wavelength,factor;
   byte latticeType;
   /**
    * d-spacings from the first pass of computeSpots; only the first dCount entries belong to the
    * current run.
    */
   static double dList[];
   static int dCount;
   TextArea reflectionText;
   Frame reflectionFrame;
   /**
    * True only while the reflection-list button runs generateList, so computeSpots appends text
    * rows only then.
    */
   boolean writingList;
   static Label fsdLabel;
   /**
    * Only the ratio fsd/displayScale enters screenScale; with 50 and 60 that ratio is about 0.833.
    */
   float fsd=50;
   float displayScale=60;



  /**
   * computeSpots only passes angles from 2° to 50° here, so the cosine stays well away from zero.
   */
  public static double tan(double xx){
        return(Math.sin(xx) / Math.cos(xx));
   }

  /**
   * Must run before buildOrientation and computeSpots, because it allocates the matrices they fill
   * and sets the cell, d-window and flags. A blank or non-numeric field, or fewer than three
   * tokens, throws from Double.valueOf or nextToken, and the run stops there.
   */
  public void readInput(){

   String text;

   directBasis=new double[3][3];
   reciprocalBasis=new double[3][3];
   alignRotation=new double[3][3];
   orientationMatrix=new double[3][3];
   tiltMatrix=new double[3][3];
   rotationMatrix=new double[3][3];
   e=new double[3];
   orientationUnit=new double[3];
   hkl=new int[3];
   hklBuffer=new int[3];
   // Reallocated each run, so spots from the previous run are discarded.
   spotLabels=new String[maxSpots];
   spotD=new double[maxSpots];
   spotPositions=new double[maxSpots][3];

   // Parsed as a double and then truncated, so "29.7" becomes 29.
   voltage=(int) Double.valueOf(voltageField.getText()).doubleValue();
   maxOrder=(int) Double.valueOf(maxOrderField.getText()).doubleValue();
   // The first pass of computeSpots lists a d-spacing for each hkl up to maxOrder.
   dList=new double[Math.max(maxSpots,(2*maxOrder+1)*(2*maxOrder+1)*(2*maxOrder+1))];
   text=unitCellConstantsField.getText();
   StringTokenizer st=new StringTokenizer(text);
   cellA=Double.valueOf(st.nextToken()).doubleValue();
   cellB=Double.valueOf(st.nextToken()).doubleValue();
   cellC=Double.valueOf(st.nextToken()).doubleValue();
   scrollValue=scrollbar.getValue();
   // At 30 kV the wavelength is 12.398/30 ≈ 0.4133 and dMin ≈ 0.2066; since sinθ cannot exceed 1,
   // Bragg's law needs d of at least half the wavelength.
   dMin=12.398/voltage/2.0;
   // The 0.01 margin lets a d equal to the longest edge, e.g. 4 for (1,0,0) of a 4 4 4 cell, pass
   // the <= test despite rounding.
   dMax=(Math.max(cellA,Math.max(cellB,cellC)))+0.01;
   wavelength=12.398/voltage;
   factor=2;

   text=unitCellAnglesField.getText();
   StringTokenizer sta=new StringTokenizer(text);
   alpha=Double.valueOf(sta.nextToken()).doubleValue();
   beta=Double.valueOf(sta.nextToken()).doubleValue();
   gamma=Double.valueOf(sta.nextToken()).doubleValue();
   
   text=orientationField.getText();
   StringTokenizer sto=new StringTokenizer(text);
   orientation[0]=(int)Double.valueOf(sto.nextToken()).doubleValue();
   orientation[1]=(int)Double.valueOf(sto.nextToken()).doubleValue();
   orientation[2]=(int)Double.valueOf(sto.nextToken()).doubleValue();

   // Also builds reciprocalBasis, which hklToVector needs; orientationUnit must be fresh and zero
   // because hklToVector accumulates with +=.
   buildDirectBasis();
   // The orientation indices are taken as reciprocal indices, i.e. the normal of plane (hkl): 0 0
   // 1 in a 4 4 4 cell gives (0,0,0.25), normalized to (0,0,1).
   hklToVector(orientation,orientationUnit);
   normalize(orientationUnit,orientationUnit);

      if (modeChoice.getSelectedItem()=="Laue transmission")
      transmission=true;
      else transmission=false;

      if (indicesChoice.getSelectedItem()=="show indices")
      showIndices=true;
      else showIndices=false;

      if (spotRadiusChoice.getSelectedItem()=="spot radius 1")
      spotRadiusMode=1;
      if (spotRadiusChoice.getSelectedItem()=="spot radius 2")
      spotRadiusMode=2;
      if (spotRadiusChoice.getSelectedItem()=="spot radius 3")
      spotRadiusMode=3;
      if (spotRadiusChoice.getSelectedItem()=="spot radius ~d")
      spotRadiusMode=4;

      if (xAxisChoice.getSelectedItem()=="default X")
      flipX=false;
      else flipX=true;

      // Codes 1 primitive, 2 face-centered and 3 body-centered drive the centering tests in
      // computeSpots and allowedReflection.
      if (latticeChoice.getSelectedItem()=="Primitive Lattice")
      latticeType=1;
      if (latticeChoice.getSelectedItem()=="Face-centered Latt.")
      latticeType=2;
      if (latticeChoice.getSelectedItem()=="Body-centered Latt.")
      latticeType=3;

      }//end read input

      /**
       * With the defaults set below (4 4 4, 90° angles, 0 0 1, order 4, 30 kV, first lattice
       * item), the first Execute yields a primitive cubic pattern.
       */
      public void init() {
             
   reflectionText=new TextArea(100,30);
   reflectionText.setFont(new Font("Courier",Font.PLAIN,12));
   reflectionFrame=new Frame();
   reflectionFrame.setSize(300,300);
   reflectionFrame.add(reflectionText);
   // Closing only hides the window, so the same frame and text area are reused by the next list.
   reflectionFrame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        reflectionFrame.hide();
      }
    });
    reflectionFrame.setTitle("Reflection List   -   use Ctrl+C to copy");

   reflectionListButton=new Button("Reflection List");
   // writingList brackets generateList so that computeSpots appends one row per stored spot; the
   // text is then shown and selected for copying.
   reflectionListButton.addActionListener(
      new ActionListener() {
       public void actionPerformed(ActionEvent e) {
          writingList=true;
          generateList();
          writingList=false;
          reflectionFrame.show();
          reflectionText.selectAll();
       }
      }
    );

      // Starting value 100, visible amount 10, range 10 to 1000.
      scrollbar=new Scrollbar(Scrollbar.HORIZONTAL,100,10,10,1000);
      dialogFont=new Font("Dialog",Font.PLAIN,10);
      setFont(dialogFont);
      setLayout(new BorderLayout());
      // Twenty rows match the twenty components added to controls below.
      controls.setLayout(new GridLayout(20,1));
      this.add("West",controls);
      this.add("Center",canvas);

      unitCellConstantsField=new TextField(15);
      unitCellAnglesField=new TextField(15);
      orientationField=new TextField(15);
      maxOrderField=new TextField(15);
      voltageField=new TextField(15);
      executeButton=new Button("Execute");
      fsdLabel=new Label("FSD = "+fsd+" mm");

      latticeChoice=new Choice();
      latticeChoice.addItem("Primitive Lattice");
      latticeChoice.addItem("Face-centered Latt.");
      latticeChoice.addItem("Body-centered Latt.");
      indicesChoice=new Choice();
      indicesChoice.addItem("without indices");
      indicesChoice.addItem("show indices");
      modeChoice=new Choice();
      modeChoice.addItem("Laue transmission");
      modeChoice.addItem("Laue backreflection");
      spotRadiusChoice=new Choice();
      spotRadiusChoice.addItem("spot radius ~d");
      spotRadiusChoice.addItem("spot radius 1");
      spotRadiusChoice.addItem("spot radius 2");
      spotRadiusChoice.addItem("spot radius 3");
      xAxisChoice=new Choice();
      xAxisChoice.addItem("default X");
      xAxisChoice.addItem("flip X");

      controls.add(latticeChoice);
      controls.add(new Label("unit cell constants",Label.CENTER));
      controls.add(unitCellConstantsField);
      unitCellConstantsField.setText("4 4 4");
      controls.add(new Label("unit cell angles",Label.CENTER));
      controls.add(unitCellAnglesField);
      unitCellAnglesField.setText("90 90 90 ");
      controls.add(new Label("orientation vector",Label.CENTER));
      controls.add(orientationField);
      orientationField.setText("0 0 1");
      controls.add(new Label("max. hkl-order",Label.CENTER));
      controls.add(maxOrderField);
      maxOrderField.setText("4");
      controls.add(new Label("Voltage [kV]",Label.CENTER));
      controls.add(voltageField);
      voltageField.setText("30");
      controls.add(modeChoice);
      controls.add(executeButton);
      controls.add(new Label(" ",Label.CENTER));
      controls.add(spotRadiusChoice);
      controls.add(indicesChoice);
      controls.add(xAxisChoice);
      controls.add(scrollbar);
      controls.add(reflectionListButton);
      controls.add(fsdLabel);
      canvas.setBackground(Color.black);
   }//end init


   static double square(double x) {
      return(x*x);
   }

   //true if the number is odd
   boolean isOdd(int xx){
      // Java's % keeps the sign, so -3 % 2 is -1, nonzero, and negative odd numbers count as odd.
      if((xx%2)==0) return(false);
   else
      return(true);
   }

   // Calculation of dspacings
   double dSpacing(int indices[]){
      // General triclinic formula for 1/d². For a 4 4 4 cubic cell and (1,1,1), the root is
      // √(768/4096) ≈ 0.433, so d ≈ 2.309 = 4/√3. computeSpots never passes (0,0,0), which would
      // give 1/0.
      int h=indices[0];
      int k=indices[1];
      int l=indices[2];
      return(  1.0/(Math.sqrt((square(cellB*cellC)*square(Math.sin(alpha*degToRad))*h*h+
      square(cellC*cellA)*square(Math.sin(beta*degToRad))*k*k+
      square(cellA*cellB)*square(Math.sin(gamma*degToRad))*l*l+
      2*cellA*cellB*cellC*cellC*(Math.cos(alpha*degToRad)*Math.cos(beta*degToRad)-Math.cos(gamma*degToRad))*h*k+
      2*cellA*cellB*cellB*cellC*(Math.cos(alpha*degToRad)*Math.cos(gamma*degToRad)-Math.cos(beta*degToRad))*h*l+
      2*cellA*cellA*cellB*cellC*(Math.cos(beta*degToRad)*Math.cos(gamma*degToRad)-Math.cos(alpha*degToRad))*k*l)/
      square(cellA*cellB*cellC)/
      (1-square(Math.cos(alpha*degToRad))-square(Math.cos(beta*degToRad))-square(Math.cos(gamma*degToRad))+
      2*Math.cos(alpha*degToRad)*Math.cos(beta*degToRad)*Math.cos(gamma*degToRad)))
      ));
      }

   static double length(double[] x) {
         return(Math.sqrt(square(x[0])+square(x[1])+square(x[2])));
      }

         //sign of a number as short (-1 or 1)
   short sign(double xx){
   // Zero returns 1, so in buildOrientation a vector with x=0 and y=0 gets phi = -pi/2.
   if (xx<0.0) return(-1); else
   return(1);
   }

   /**
    * xx and k may be the same array, because the length is computed before any write; a zero
    * vector yields (0,0,0).
    */
   void normalize(double[] xx,double k[]) {
         double len=length(xx);
         if (len==0) {
            k[0]=0.0;
            k[1]=0.0;
            k[2]=0.0;
         }
      else{
         k[0]=xx[0]/len;
         k[1]=xx[1]/len;
         k[2]=xx[2]/len;
         }
      }

   /**
    * Returns a new array and leaves the input untouched; a zero vector yields (0,0,0).
    */
   double[] normalize(double[] xxx) {
      double len=length(xxx);
      double[] k=new double[3];
      if (len==0) {
         k[0]=0.0;
         k[1]=0.0;
         k[2]=0.0;
         }
       else{
         k[0]=xxx[0]/len;
         k[1]=xxx[1]/len;
         k[2]=xxx[2]/len;
         }
      return k;
   }

   /**
    * c lies along z, b lies in the y-z plane at α from c, and a is placed so that |a| = a, a·b =
    * ab cosγ and a·c = ac cosβ. With all angles at 90° the matrix is diag(a,b,c).
    */
   void buildDirectBasis() {
    directBasis[0][0]=Math.sqrt(square(cellA)*
         (square(Math.sin(beta*degToRad))-square(Math.cos(gamma*degToRad)-Math.cos(alpha*degToRad)*Math.cos(beta*degToRad))/
         square(Math.sin(alpha*degToRad))));
    directBasis[0][1]=(cellA*Math.cos(gamma*degToRad)-cellA*Math.cos(alpha*degToRad)*Math.cos(beta*degToRad))/Math.sin(alpha*degToRad);
    directBasis[0][2]=cellA*Math.cos(beta*degToRad);
    directBasis[1][0]=0;
    directBasis[1][1]=cellB*Math.sin(alpha*degToRad);
    directBasis[1][2]=cellB*Math.cos(alpha*degToRad);
    directBasis[2][0]=0;
    directBasis[2][1]=0;
    directBasis[2][2]=cellC;
    buildReciprocalBasis();
   }

   void buildReciprocalBasis()
     {
   int i,j;
   double t[][]=new double[3][3];
   // Reciprocal of the determinant (the cell volume), expanded along the first row; a degenerate
   // cell makes this infinite.
   double v=1.0/(directBasis[0][0]*(directBasis[1][1]*directBasis[2][2]-directBasis[2][1]*directBasis[1][2])-
         directBasis[0][1]*(directBasis[1][0]*directBasis[2][2]-directBasis[2][0]*directBasis[1][2])+
         directBasis[0][2]*(directBasis[1][0]*directBasis[2][1]-directBasis[2][0]*directBasis[1][1]));
   // These are cofactors; the loop below transposes and scales them by v, giving the inverse of
   // directBasis. For a cubic cell of 4 that is diag(0.25, 0.25, 0.25).
   reciprocalBasis[0][0]=directBasis[1][1]*directBasis[2][2]-directBasis[1][2]*directBasis[2][1];
   reciprocalBasis[0][1]=-(directBasis[1][0]*directBasis[2][2]-directBasis[2][0]*directBasis[1][2]);
   reciprocalBasis[0][2]=directBasis[1][0]*directBasis[2][1]-directBasis[2][0]*directBasis[1][1];
   reciprocalBasis[1][0]=-(directBasis[0][1]*directBasis[2][2]-directBasis[2][1]*directBasis[0][2]);
   reciprocalBasis[1][1]=directBasis[0][0]*directBasis[2][2]-directBasis[2][0]*directBasis[0][2];
   reciprocalBasis[1][2]=-(directBasis[0][0]*directBasis[2][1]-directBasis[2][0]*directBasis[0][1]);
   reciprocalBasis[2][0]=directBasis[0][1]*directBasis[1][2]-directBasis[1][1]*directBasis[0][2];
   reciprocalBasis[2][1]=-(directBasis[0][0]*directBasis[1][2]-directBasis[1][0]*directBasis[0][2]);
   reciprocalBasis[2][2]=directBasis[0][0]*directBasis[1][1]-directBasis[1][0]*directBasis[0][1];

   for(i=0;i<=2;i++)
      for(j=0;j<=2;j++)
         t[i][j]=v*reciprocalBasis[j][i] ;
   // Replaces the array reference rather than writing in place.
   reciprocalBasis=t;
     }

   /**
    * Builds a rotation about z by rotationDegrees and a rotation about x by -tiltDegrees; at their
    * initial 0 both are the identity.
    */
   void buildRotations()
     {
   double c,s;
   c=-tiltDegrees*degToRad;
   s=rotationDegrees*degToRad;

   rotationMatrix[0][0]=Math.cos(s);
   rotationMatrix[0][1]=-Math.sin(s);
   rotationMatrix[0][2]=0.0;
   rotationMatrix[1][0]=Math.sin(s);
   rotationMatrix[1][1]=Math.cos(s);
   rotationMatrix[1][2]=0.0;
   rotationMatrix[2][0]=0.0;
   rotationMatrix[2][1]=0.0;
   rotationMatrix[2][2]=1.0;

   tiltMatrix[0][0]=1.0;
   tiltMatrix[0][1]=0.0;
   tiltMatrix[0][2]=0.0;
   tiltMatrix[1][0]=0.0;
   tiltMatrix[1][1]=Math.cos(c);
   tiltMatrix[1][2]=-Math.sin(c);
   tiltMatrix[2][0]=0.0;
   tiltMatrix[2][1]=Math.sin(c);
   tiltMatrix[2][2]=Math.cos(c);
     }

   /**
    * Computes tilt·(rotation·alignRotation). The zeroing is needed because the products accumulate
    * with +=, while t starts at zero by Java's array default.
    */
   void combineRotations()
     {
   int i,j,m;
   double t[][]=new double[3][3];

   for(i=0;i<=2;i++)
      for(j=0;j<=2;j++)
         orientationMatrix[i][j]=0.0;
   for(i=0;i<=2;i++)
      for(j=0;j<=2;j++)
         for(m=0;m<=2;m++)
            orientationMatrix[i][j]=orientationMatrix[i][j]+rotationMatrix[i][m]*alignRotation[m][j];
   for(i=0;i<=2;i++)
      for(j=0;j<=2;j++)
         for(m=0;m<=2;m++)
            t[i][j]=t[i][j]+tiltMatrix[i][m]*orientationMatrix[m][j];
   orientationMatrix= t;
     }

   /**
    * Builds alignRotation = R_y(chi)·R_z(phi), which carries orientationUnit onto +z. For (1,0,0):
    * phi = 0 and chi = -pi/2, which maps it to (0,0,1). For (0,0,1): phi = -pi/2 and chi = 0, a
    * pure z turn that leaves it on z.
    */
   void buildOrientation()
   {
   double phi,chi;

   if (orientationUnit[0]==0.0)
      phi=-sign(orientationUnit[1])*pi/2.0;
   else
      phi=-Math.atan(orientationUnit[1]/orientationUnit[0]);
   if (orientationUnit[2]==0.0)
      chi=pi/2.0;
   else
      chi=Math.atan(Math.sqrt(orientationUnit[0]*orientationUnit[0]+orientationUnit[1]*orientationUnit[1])
           /orientationUnit[2]);
   // Math.atan covers only (-pi/2, pi/2), so these two steps set chi's quadrant from the signs of
   // z and x.
   if (orientationUnit[2] < 0.0) chi=chi+pi;
   if (orientationUnit[0]>=0.0) chi=-chi;

   alignRotation[0][0]=Math.cos(chi)*Math.cos(phi);
   alignRotation[0][1]=-Math.cos(chi)*Math.sin(phi);
   alignRotation[0][2]=Math.sin(chi);
   alignRotation[1][0]=Math.sin(phi);
   alignRotation[1][1]=Math.cos(phi);
   alignRotation[1][2]=0.0;
   alignRotation[2][0]=-Math.sin(chi)*Math.cos(phi);
   alignRotation[2][1]=Math.sin(chi)*Math.sin(phi);
   alignRotation[2][2]=Math.cos(chi);

   // combineRotations reads alignRotation and both matrices from buildRotations, so this order is
   // required.
   buildRotations();

   combineRotations();
    }

   /**
    * Adds into k, so k must start at zero; the result is h·a* + k·b* + l·c*, whose length is 1/d.
    */
   void hklToVector(int indices[],double k[]) {
      int i,j;
      for(i=0;i<=2;i++)
         for(j=0;j<=2;j++)
            k[i]+=reciprocalBasis[i][j]*indices[j];
      }

   /**
    * Same product as hklToVector, but written to a fresh array stored in the static workVector.
    */
   static void hklToWorkVector(int indices[]) {
         int i,j;
         double[] u=new double[3];
         for(i=0;i<=2;i++)
            for(j=0;j<=2;j++)
               u[i]+=reciprocalBasis[i][j]*indices[j];
         workVector=u;
      }

      /**
       * Writing into the new array b lets callers pass workVector itself as iin, since workVector
       * is reassigned only after the loop.
       */
      static void applyOrientation(double iin[])
   {
   int i,j;
   double b[]=new double[3];
   for(i=0;i<=2;i++)
      for(j=0;j<=2;j++)
         b[i]+=orientationMatrix[i][j]*iin[j];
   workVector=b;
     }//end applyOrientation

   //false if h, k and l are all divisible by a common n in 2..maxOrder (primitive lattice only)
   boolean allowedReflection(int indices[])
   {
   // Centered lattices skip the test entirely. With maxOrder 4, (2,0,0) fails at n=2 because 1, 0
   // and 0 are whole, while (1,0,0) passes. Zero counts as divisible, and divisors above maxOrder
   // are not tried, so (5,5,0) passes.
   if (latticeType > 1) return(true);
   else{
   int n;
   double pr,pr1,pr2,pr3;
   for(n=2;n<=maxOrder;n++){

      pr=(double)indices[0]/n;
      pr1=pr-Math.floor(pr);

      pr=(double)indices[1]/n;
      pr2=pr-Math.floor(pr);

      pr3=(double)indices[2]/n;
 if((pr1==0)&
     (pr2==0)&
     (pr3-Math.floor(pr3)==0))
     {
        return(false);
     }//end if
   }//end for n loop
   return(true);
   }//end if
   }//end allowed reflection

   /**
    * Result in radians from 0 to pi; a zero-length input normalizes to zeros, giving acos(0) =
    * pi/2.
    */
   double angleBetween(double a[],double b[]) {
      double[] n1;
      double[] n2;
      n1=normalize(a);
      n2=normalize(b);
      return(Math.acos(n1[0]*n2[0]+n1[1]*n2[1]+n1[2]*n2[2]));
   }

   /**
    * Each call rebuilds the spot list from scratch; it depends on readInput and buildOrientation
    * having run first.
    */
   public void computeSpots(){
   int rangeFactor;
   double d=0;
   double theta=0;
   double tt=0;
   double topTheta=0;
   // Example: a canvas 400 wide gives 400/200·50/60 ≈ 1.667.
   float screenScale=canvas.size().width/200f*fsd/displayScale;

   lastSpotIndex=-1;
   dCount=0;

   //cubic cells: 1, otherwise the hkl range is doubled
   if((cellA==cellB)&(cellB==cellC)&
           (alpha==90.0)&(beta==90.0)&
          (gamma==90.0)) rangeFactor=1;
   else rangeFactor=2;

   maxD=0;

   //Determine how many Bragg angles there are between  bottom and top:
      if(rangeFactor!=1)
      for(hkl[0]=-maxOrder;hkl[0] <= maxOrder;hkl[0]++)
      for(hkl[1]=-maxOrder;hkl[1] <= maxOrder;hkl[1]++)
      for(hkl[2]=-maxOrder;hkl[2] <= maxOrder;hkl[2]++)
      if((hkl[0]!=0)|(hkl[1]!=0)|(hkl[2]!=0)) {
      boolean flag;
         flag=allowedReflection(hkl);
         if(flag) d=dSpacing(hkl);
         if((flag&d>=dMin)&(d<=dMax))
         {
            dCount++;
            dList[dCount-1]=d;
         }
      }//nested for loops

      // A non-cubic cell with maxOrder 4 scans -8 to 8 in each index, i.e. 17³ = 4913 triples.
      for(hkl[0]=-(maxOrder*rangeFactor);hkl[0]<=(maxOrder*rangeFactor);hkl[0]++)
      for(hkl[1]=-(maxOrder*rangeFactor);hkl[1]<=(maxOrder*rangeFactor);hkl[1]++)
      for(hkl[2]=-(maxOrder*rangeFactor);hkl[2]<=(maxOrder*rangeFactor);hkl[2]++){
         if((hkl[0]!=0)|(hkl[1]!=0)|(hkl[2]!=0)) {
            boolean centeringAllowed=false;
            if(latticeType==1) centeringAllowed=true;
             //centering condition for face-centered lattices:
            if((latticeType==2)&!(isOdd(hkl[0]))&!(isOdd(hkl[1]))&!(isOdd(hkl[2])))
               centeringAllowed=true;
            if((latticeType==2)&(isOdd(hkl[0]))&(isOdd(hkl[1]))&(isOdd(hkl[2])))
               centeringAllowed=true;
            if((latticeType==3)&!(isOdd(hkl[0]+hkl[1]+hkl[2])))
               centeringAllowed=true;
            boolean allowedReflectionResult=false;
            // allowedReflection returns true for centered lattices, so harmonics are removed only
            // in the primitive case.
            if(centeringAllowed) allowedReflectionResult=allowedReflection(hkl);
            if(allowedReflectionResult) {
               d=dSpacing(hkl);
               if((d>=dMin)&(d<=dMax)) allowedReflectionResult=true;
               else allowedReflectionResult=false;
            }//end if allOwedReflectionResult

            // Non-cubic cells: keep only d-spacings found in the first pass
            if(allowedReflectionResult&(rangeFactor!=1))
            {
               int l;
               l=-1;
               boolean lookForDMatch=false;
               // Linear search; an index beyond ±maxOrder survives only if its d matches, within
               // 1e-6, a d from the first pass.
               while((l < dCount)&!lookForDMatch)
               {
                  l++;
                  if (Math.abs(d-dList[l])<0.000001) lookForDMatch=true;
               }
               allowedReflectionResult=lookForDMatch;
             }//end if

            //Bragg angle and its allowed range for the selected mode
            if(allowedReflectionResult)
            {
               // Unit direction of the reciprocal vector in the lab frame after orientation.
               hklToWorkVector(hkl);
               applyOrientation(workVector);
               normalize(workVector,workVector);
                  // tt is the angle of that direction from +z, in [0, pi], and theta = 90° - tt.
                  // For tt = 80°, theta = 10°, which transmission keeps (1° to 25°);
                  // back-reflection keeps 65° to 89°. Directions with tt above 90° give a negative
                  // theta and are rejected in both modes.
                  if(workVector[2]!=0)
                     tt=Math.atan(Math.sqrt(square(workVector[0])+square(workVector[1]))/(workVector[2]));
                  else
                     tt=pi/2.0;
                  if(workVector[2]<0) tt=pi-tt;
                  theta=pi/2.0-tt;
                  if(transmission&theta/degToRad>25)
                     allowedReflectionResult=false;
                  if(transmission&(theta/degToRad<1))
                     allowedReflectionResult=false;
                  if((!transmission)&(theta/degToRad<65))
                     allowedReflectionResult=false;
                  if((!transmission)&(theta/degToRad>89))
                     allowedReflectionResult=false;
                  topTheta=theta/degToRad;
               }//end if allowedReflectionResult

               // Enforces the maxSpots cap so the fixed arrays are never overrun.
               if(allowedReflectionResult&(lastSpotIndex<maxSpots-1))
               {
                  lastSpotIndex++;
                  // Indices are concatenated without separators, so (1,-1,2) becomes "1-12".
                  spotLabels[lastSpotIndex]=Integer.toString(hkl[0])+Integer.toString(hkl[1])+Integer.toString(hkl[2]);
                  spotD[lastSpotIndex]=d;
                  if(d>maxD) maxD=d;
                  //Convert to mm distances with center of Laue pattern as origin
                  workVector[2]=0;
                  normalize(workVector,workVector);

                  double dx=workVector[0]*screenScale;
                  double dy=workVector[1]*screenScale;
                  if(writingList){
                    reflectionText.append(padOrTruncate(spotLabels[lastSpotIndex],13)+
                        padOrTruncate(formatNumber(d),10)+
                        padOrTruncate(formatNumber(theta/degToRad),10)+
                        "\n");
                  }
                  // The radius is tan(2θ)·screenScale; for θ = 10°, tan 20° ≈ 0.364, and with
                  // screenScale 1.667 this gives ≈ 0.607. Back-reflection uses tan(180° - 2θ), so
                  // θ = 80° gives the same radius.
                  if(transmission){
                     spotPositions[lastSpotIndex][0]=tan(2.0*theta)*dx;
                     spotPositions[lastSpotIndex][1]=tan(2.0*theta)*dy;
                     spotPositions[lastSpotIndex][2]=topTheta;
                     }
                  if(!transmission){
                     spotPositions[lastSpotIndex][0]=tan(pi-2.0*theta)*dx;
                     spotPositions[lastSpotIndex][1]=tan(pi-2.0*theta)*dy;
                     spotPositions[lastSpotIndex][2]=topTheta;
                  }
               }
            }
         }//end nested for loops
  }//end sub compute spots...


   /**
    * The header is reset on every run, Execute included, but rows are appended only while
    * writingList is true.
    */
   public void generateList(){

   reflectionText.setText(
   "  hkl          d       theta\n"+
   "---------------------------------\n");

   readInput();
   buildOrientation();
   computeSpots();
   spotsReady=true;
   canvas.a150=-1;
   canvas.repaint();

   }

   /**
    * Execute recomputes everything. The display choices only update flags and repaint; mode,
    * lattice and the text fields take effect on the next Execute or list.
    */
   public boolean handleEvent(Event evt) {
      if ((evt.target==executeButton)&(evt.id==Event.ACTION_EVENT)) {
         generateList();
         return true;
         }

      if(evt.target==indicesChoice){
         if (indicesChoice.getSelectedItem()=="show indices")
         showIndices=true;
         else showIndices=false;
         canvas.repaint();
         return true;
      }//end indiceschoice

      if(evt.target==spotRadiusChoice){

         if (spotRadiusChoice.getSelectedItem()=="spot radius 1")
         spotRadiusMode=1;
         if (spotRadiusChoice.getSelectedItem()=="spot radius 2")
         spotRadiusMode=2;
         if (spotRadiusChoice.getSelectedItem()=="spot radius 3")
         spotRadiusMode=3;
         if (spotRadiusChoice.getSelectedItem()=="spot radius ~d")
         spotRadiusMode=4;
                  canvas.repaint();

         return true;
         }//end spot radius choice

      if(evt.target==xAxisChoice){

         if (xAxisChoice.getSelectedItem()=="default X")
         flipX=false;
         else flipX=true;
                  canvas.repaint();

         return true;
         }//end x axis choice

      // Any Scrollbar target is handled by reading the one scrollbar.
      if (evt.target instanceof Scrollbar) {
         scrollValue=scrollbar.getValue();
         canvas.repaint();
         return true;
         }
      // Returning false marks the event as not handled, so AWT passes it on.
      return false;
      }

   /**
    * Runs the applet inside a Frame as a stand-alone program, so init is called directly here.
    */
   public static void main(String str[]) {
      Frame f=new Frame("JAVA LAUEGRAMS 1.0");
      f.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            System.exit(0);
            }
         });
         lauegram l=new lauegram();
         l.init();
         f.resize(670,570);
         f.add("Center",l);
         f.show();
      }

               /**
                * Example: "1-12" at width 13 gets nine trailing spaces, and longer text is cut to
                * w characters.
                */
               String padOrTruncate(String s, int w) {
            if (s.length() > w) {
                s = s.substring(0, w);
            } else while (s.length() < w) {
                    s = s + " ";
                }
            return s;
        }

      /**
       * Whole values print as integers and others with up to three decimals after a float cast:
       * 2.0 gives "2", 2.3094 gives "2.309". DecimalFormat uses the default locale's decimal
       * separator.
       */
      public static String formatNumber(double d){
         DecimalFormat formatter=new DecimalFormat("#####0.###");
         if(d%1!=0) return(formatter.format((float)d));
         else return(Integer.toString((int)d));
      }

  /**
   * Static, so it can be called without an instance; fsdLabel exists only after init has run.
   */
  public static void setLabelText(String s){
  fsdLabel.setText(s);
  }

}
