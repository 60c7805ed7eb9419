package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class IQMKD extends CoreFactory {

public final static int FLOW  = 1;
public final static int BW    = 64;
public final static int SOBW  = 32;
public final static int SPS   = 2;
public final static int ORINGLUT=12;   // LUT length is power of two 2^n
public final static int OTAP=5, OTAQ=6;
public final static int MTAP=30;
public final static int PTAP=8;
public final static int MUSHF=9;
public final static int SNLUT=1024;
public final static int MAXMAPO = 10;
public final static int MAXSMO = 8;

public static class JVM extends CORE {
  public JVM() { setFlow(FLOW); }
}
public static class CPU extends CoreNative {
  public CPU() { setFlow(FLOW); }
  public native long   alloc();
}
public static class ICE extends CoreNative {
  public ICE() { setFlow(FLOW); }
  public native long   alloc();
}

// Lookup table of the squared-radius difference to the closest ring
public static class Ringer extends CoreComponent {
  int nr;        // Number of rings
  float    [] rb;    // Ring Bounds (radii)
  int nlut;       // Number LUT elements
  int olutm1;    // Bits to scale to LUTsize
  int lutmsk;     // Mask for LUT extents
  float    [] rdif; // Difference from closest ring

 public final static String handleAuto = "sets,processLUT=ix3";
 public final static String handleMethod_processLUT = "$processLUT_ena=T,$plut=%1,x=3,%0=$processLUT_ret";
 public final static String handleArgs = "sets,i:processLUT_ena,i:fptx:plut,o:fptx:processLUT_ret";

  public Ringer(int olut) {
    nlut = 1 << olut;
    olutm1 = olut-1;
    lutmsk = nlut - 1;
    rdif = new float[nlut];
  }

  public float findClosest(float rp) {
    float dring,rmin;

    // Needs setRings with at least one ring first; with nr of zero rb[0] fails.
    rmin  = rb[0];
    dring = fabsf(rp-rmin);
    for(int i=1; i<nr; i++) {
      float rd;
      rd = fabsf(rp-rb[i]);
      if( rd < dring ) {
        rmin  = rb[i];
        dring = rd;
      }
    }

    // Returns the signed difference of squared radii, positive when rp lies inside the closest
    // ring and negative outside.
    return rmin*rmin - rp*rp;
  }

  public void setRings(int nr, float [] rb) {
    this.nr = nr;
    this.rb = new float[this.nr];
    for(int i=0; i<this.nr; i++) {
      this.rb[i] = rb[i];
    }    
 
    for(int i=0; i<nlut; i++) {
      // Entry i samples radius i*2/nlut, so the table spans [0,2) in steps of 2/nlut, matching the
      // scale used in processLUT.
      rdif[i] = findClosest(i*2.0f/nlut);
    }
  
  }

  public float processLUT(float rsq) {
    // Maps rsq in [0,2) onto a table index by scaling with 2^(olut-1); with olut=12 that is 2048,
    // so rsq=1.0 gives index 2048 of 4096. The imin with lutmsk keeps rsq at or above 2 on the
    // last entry.
    return rdif[imin(lutmsk,f2i(mulfp2(rsq,olutm1)))];
  }
}

// A component for delaying complex streams by a fixed number of samples.
//////////////////////////////////////////////////////////////////////////
public static class CxDelay extends CoreComponent {
  int  offi,offo;
  int  lenm;
  float    [] ax,ay;
 public final static String handleAuto = "sets,process=iox1";
 public final static String handleMethod_process = "$process_ena=T,$fi=%1,x=1,%2=$fo";
 public final static String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo";

  public CxDelay(int n) {
    // The buffer size is a power of two so indices can wrap with a mask rather than a modulo.
    int nd = 1<< n;
    ax = new float[nd];
    ay = new float[nd];
    lenm = nd - 1;
  }

  // The output lags the input by laglen samples.
  public void setLength(int laglen) {
    // Starting the write index laglen ahead of the read index makes the output lag by laglen
    // samples, which holds only while laglen is below the buffer size.
    offi = laglen;
    offo = 0;
  }
  public void process(CoreCommon.CxFloat vi, CoreCommon.CxFloat vo) {
    ax[offi] = (vi.x);
    ay[offi] = (vi.y);
    offi = (offi+1) & lenm;
    vo.x = ax[offo];  
    vo.y = ay[offo];  
    offo = (offo+1) & lenm;
  }
}

// This component finds the constellation point closest to the given (x,y) and
// creates a lookup table of this point for all values in the lookup
// space. The lookup table is sampled at the centers of the grid cells. 
//////////////////////////////////////////////////////////////////////////
public static class CellCenter extends CoreComponent {
  int  OLUT,ILUT;
  int  NLUT,NCELL,olutm1;
  int  lutmsk,ilut;
  // Closest slicer value to that decoded by LUT processor.
  float    [] xlut,ylut;
public final static String handleAuto = "sets,processLUT=iiox3";
public final static String handleMethod_processLUT = "$processLUT_ena=T,$x=%1,$y=%2,x=3,%3=$cout,%0=$processLUT_ret";
public final static String handleArgs = "sets,i:processLUT_ena,i:fptx:x,i:fptx:y,o:CxFptx:cout,o:processLUT_ret";

  public CellCenter( int olut) {
    OLUT = olut/2;
    ILUT = 1<<OLUT;
    NLUT = 1<<olut;
    NCELL = 1024;
    olutm1 = OLUT - 1;
    lutmsk = NLUT - 1;
    xlut = new float[NLUT];
    ylut = new float[NLUT];
    ilut = 0;
  }

  public int getClosest(float px, float py, 
             float [] cx, float [] cy, int nc, CoreCommon.CxFloat vo) {
    float dmin,dsq;
    int   cout;
    // Only points within distance 1.0 can be chosen; if none is that close, index 0 is returned.
    dmin = 1.0f;
    cout = 0;
    for(int ic=0; ic<nc; ic++) {
      float dx,dy;
      dx = px-cx[ic];
      dy = py-cy[ic];
      dsq = sqrtf(dx*dx + dy*dy);
      if( dsq > dmin ) continue;
      dmin = dsq;
      cout = ic;
    }
    vo.x = cx[cout];
    vo.y = cy[cout]; 
    return cout;
  }
  public void makeLUT(float cx[], float cy[], int nc, boolean center) {
    CoreCommon.CxFloat v = new CoreCommon.CxFloat();
    float dx;
    int   ix,iy,il;
    dx = 2.0f/ILUT;
  
    v.x = 1.0f;
    v.y = 0.0f;

    il = 0;
    for(iy=0; iy<ILUT; iy++) {
      // Cells are 2/ILUT wide and sampled at their centers, so for ILUT=32 the first center is
      // -1+0.03125.
      float yy = -1.0f + dx*(iy+0.5f);
      for(ix=0; ix<ILUT; ix++) {
        float xx = -1.0f + dx*(ix+0.5f);
        // When center is set the lookup is skipped and every entry holds the preset point (1,0).
        if( !center ) getClosest( xx,yy, cx,cy, nc,v); 
        xlut[il] = v.x; 
        ylut[il++] = v.y;
      }
    }
  }
  public int processLUT(float x, float y, CoreCommon.CxFloat v) {
    // Packs a 32x32 grid index, row from y and column from x, each mapped from [-1,1) by
    // 2^(OLUT-1) and clipped to 0..31. The fixed 5-bit shift and 31 clip only agree with the table
    // when olut is 10, as open uses.
    ilut = (clipl(f2i(mulfp2(y+1.0f,olutm1)),0,31)<<5) | clipl(f2i(mulfp2(x+1.0f,olutm1)),0,31);
    v.y = ylut[ilut]; 
    v.x = xlut[ilut]; 
    return 1;
  }
}

public static class CORE extends Core implements Modefs {

  public final static String eqModeList = "Off,On,Reset,Restart,Dump";
  public final static int  EQ_OFF = 0;
  public final static int  EQ_ON = 1;
  public final static int  EQ_RESET = 2;
  public final static int  EQ_RESTART = 3;
  public final static int  EQ_DUMP = 4;
  
  //  This section contains setup variables

  public int  eqInSps;    // Number input samples per 1 equalized sym 
  public float eqMu;       // Adaptation rate as given
  public int  eqTaps;     // Number eq taps as given, can be limited
  public float eqResetWeights;

  public int  eqDebug; 
  public int  eqMode; 
  public float eqCMAR2;   // Constant modulus error target level e.g. 1.0 
  public int  eqWType;    // Initial weight shape, toggled on each reset

  public int  bpw;      // Bits per symbol
  public int  nc;         // Number of Symbols in current constellation
  public int  PCTaps;     // Smoothing length for phase correction
  public int  CVTaps;     // Constellation-Var smoothing length 
  public float PLLBn;      // PLL normalized loop bandwidth
  public float CVarAlpha;
  public float CVarThresh;
  public float CVarExpAvg; // Exp average Constellation-Var (dB)
  public int  SmoothErrTaps;
  public double midx;           // Modulation index
  public int  nper;
  public int  mod;
  public int  map;
  Ringer      ring;     // CMA ring calculator

  float FICLP;          // Clip ratio for FIC
 
  //////////////////////////////////////////////////////
  int    nft;        // Number of equalizer taps
  int    nsp;        // Number input samples since last output 
  int    sps;        // Number of input samples per output 
  int    ovc;
  float  mu;         // Adaptation rate                   
  float  eqCost;     // Cost before adapting 
  float  cfact,amdes;// Adapt algo cost fact./target/scaling
  boolean adapt;
  CoreComponent.CxRamBuf      vt;        // Two taps buffers for adapting
  CoreComponent.CxRamBuf      va;         
  CoreComponent.CxTapBuf      vd,ve;     // Two data buffers for data/error
  CellCenter    ncc;
  float    cvfact;
  int  gsf;    // Scaling of quantize values              
  float cvsf;   // Scaled for cost function                 
  float gsfi;   // Inverse of gsf                          

  // Calculation of offset and rotation
  double       pcy,pcor,pUf,pUfMax; 

  IQDDC.Smoother pes,oes,cvs;
  CxDelay dly;

  float  cvavg,msqm;  // Smoothed constellation variance and power threshold
  float  prot;        // Rotation added on each symbol
  double pllGp,pllGi; // Acquisition tracker gain values         
  int  irot;            // Output rotation in 1/16 turns
  int  qual,flgs;

  int foxy;
  boolean phiq;  // For alternate output sample sets

  // CMA
  public void initWeights(int wtype) {  
    int nctr = nft/2;
    vt.setRdOnly(0);   // Safe to write in place
    for (int k=0; k<nft; k++) vt.setxy( k,0.0f ,0.0f);
    {float mag = 512.f;
      // Weights are cleared and reseeded with fixed values summing to 512 (two taps of 256, or
      // 128/256/128), giving a unity-gain start after the MUSHF scaling in process.
      if( wtype==1 ) {
        vt.setxy( nctr, mag/2.f ,0.0f);
        vt.setxy( nctr+1, mag/2.f ,0.0f);
      } else {
        vt.setxy( nctr-1,mag/4.f ,0.0f);
        vt.setxy( nctr, mag/2.f ,0.0f);
        vt.setxy( nctr+1,mag/4.f ,0.0f);
      }
    }

    if( (halo.vbpr&1) !=0 ) System.out.printf("Init MMA weights, taps=%d\n",nctr);
  }
  public void initData() {   // Clear the data and error buffers
    for (int i=0; i<nft; i++) vd.setxy( i,0.0f ,0.0f);
    for (int i=0; i<nft; i++) ve.setxy( i,0.0f ,0.0f);
  }


  // Set new equalizer taps for next adapt
  public void setEqTaps(int ntaps) {
    if( ntaps > 0 ) eqTaps = ntaps;
  }
  // Set the adaptation rate
  private  void setMu(float mu) { this.eqMu = mu;
    this.mu = mulfp2(this.eqMu,MUSHF); putVars("mu"); }

  // Control the equalizer mode
  private void setEq(int mode) {
    if( mode == EQ_DUMP ) {
      vt.print();
      va.print();
      return;
    }
    if( (mode == EQ_RESET) || (mode == EQ_RESTART) ) {
      if( (halo.vbpr&1) != 0 ) System.out.printf("Set MMA eq, eq=%d mode=%d\n", eqMode, mode);
      adapt = false;
      putVars("adapt");
      initWeights( eqWType);
      // The initial weight shape alternates on each reset or restart, so consecutive resets try
      // the two shapes in turn.
      eqWType = 1-eqWType;
      putVars("va");
      putVars("vt");
      // Restart resets the weights as Reset does, then leaves adaptation on.
      if( mode == EQ_RESTART )  mode = EQ_ON;
    }
    eqMode = mode;
    adapt = (eqMode == EQ_ON);
    putVars("adapt");
  }

  public void restartEq() { 
    setEq(EQ_RESTART);
  }

  public int getEq() { return eqMode; }

  // Set the initial axis-center offset increment
  public void setFreqOffset(double offs) { double pUfm;
    // pUfMax is zeroed and pushed while pUf is written, then restored, so the new offset is not
    // compared with the old limit during the update.
    pUfm = pUfMax; pUfMax = 0.0;
    putVars("pUfMax");
    pUf = offs;
    putVars("pUf");
    pUfMax = pUfm; 
    putVars("pUfMax");
  }

  // Get the constellation center frequency offset
  public float getCenter() { return d2f(-pUf); }

  public void setRotation(int irot) { 
    this.irot = irot;
    putVars("irot");
  }
  // Set the symbol-regeneration and axis clock bandwidth
  public void setPLLBW(float bw) { 
    int distl,drflipt; float zeta,K,Kp,Ki,eta;
    // Loop gains are forced to zero for mod 3 or below, which disables carrier tracking there.
    distl = (mod<=3)? 1 : 0;                    // Disable loop for non-phase modulations
    drflipt = ((mod==12)||(mod==13))? 1:2;

    // apportion Normalized bandwidth BN*Tsym into proportional/integrator
    zeta = 0.707f; 
    K = 1.0f;  

    // Second-order loop gains from normalized bandwidth with zeta=0.707; for bw=0.002, eta is
    // about 0.00189 and Kp about 0.00266 before dividing by drflipt.
    eta = bw / (zeta + 0.25f/zeta);
    Kp = (4 * zeta) *eta/(1 + 2 * zeta * eta + eta * eta)/K/drflipt; 
    Ki = (4 *  eta * eta)/(1 + 2 * zeta * eta + eta * eta)/K/drflipt; 

    pllGp = distl!= 0 ? 0.0 : Kp;
    pllGi = distl!= 0 ? 0.0 : Ki;
    PLLBn = bw;
    putVars("pllGp,pllGi");
  }

  // Reconfigure constellation, equalizer and loops for the current modulation.
  public void resetMod(int mode) { 
    int   modT;
    boolean irgh,rlock,flipp;

    modT = mod; 
    irgh = (  (mod)<=3);
    flipp = (((mod==9)||(mod==10)) || (mod==3));
    rlock = (mod==11);

    // Only proceeds once open has run, since init leaves state at -1 and open sets it to 0 first.
    if( halo.state < 0 ) return;
    if( (halo.vbpr&1)!= 0) System.out.printf("MDS reset mod=%d\n",mod);
    float   [] rb         = new float[256];
    float   [] cx  = new float[1024];
    float   [] cy  = new float[1024];
    // Modes 9 and 10 are sliced against the mode-12 constellation, matching the per-symbol
    // rotation in prot.
    if( (modT==9) || (modT==10) ) modT = 12;  // Use the 8PSK constellation

    // 0. Constellation
    bpw = Modems.getBitsPerSym(mod);
    nc = Modems.getSymbolMap(modT,map,1.0,midx,nper,cx,cy);
    int nr = Modems.getRings(modT,nc,cx,cy,rb);
    amdes = Modems.getAMDes(modT,nc,cx,cy);
    amdes /= 0.707f;
    cfact = Modems.getCFact(modT);
    ring.setRings(nr,rb);
    putVars("amdes,cfact,ring"); 

    // 1. Equalizer
    initData();
    initWeights(eqWType); 
    setEq(mode);
    gsf = Modems.getGridSF(modT);
    cvsf = 0.25f * gsf; 

    pcy=pcor=pUf=0.0;
    setPLLBW(PLLBn);  // Loop gains for this modulation
    // A negative limit means not set, so a default is chosen from the modulation.
    if( pUfMax < 0 ) pUfMax = mod<7? 0.02: 0.001;
    msqm  = (mod<=13)? 1.0f : (mod==15)? 0.15f : (mod==16)? 0.15f : 0.25f;
    prot  = (mod==9)? 0.0625f : (mod==10)? 0.1875f : 0.0f;
    ncc.makeLUT(cx, cy, nc, irgh);  // Build closest-point lookup table
    putVars("ncc,cvsf,msqm,prot"); 
    flgs = 0;
    flgs = setBit(flgs,0,true);   
    flgs = setBit(flgs,1,irgh);  
    flgs = setBit(flgs,2,flipp);  
    flgs = setBit(flgs,3,rlock);  
    flgs = setBit(flgs,4,(mod==8)); 
    putVars("flgs"); 
  }

  public int init() {

    // CMA Variables
    eqInSps   = 2;
    eqResetWeights      = 2.0f;
    eqCMAR2   = 1.0f;
    eqMode = EQ_ON;
    eqWType = 0;
    eqDebug  = -1;
    cfact = 0.01f;
    amdes = 1.0f;
    CVarAlpha = 0.004f;
    pUfMax= -1.0;
    PCTaps = 3;
    mod = 7;  // Default QPSK    
    midx   = 1.0;
    map = 2;
    bpw = 32;
    nper = 2;
    SmoothErrTaps = 11;
    PLLBn = 0.002f;
        
    FICLP = 1.9f;

    // Recalculate some variables from settings
    setMu( 0.00172f);
    setEqTaps(7);

    halo.state = -1;
    return 0;
  }

  public int set(String name, CoreComponent.Value value) {

    if(      isMatch( name,"L:DEBUG"))        eqDebug  = value.toL(); // Debug flags
         else if( isMatch( name, "S:MAP") )          map = value.toItem( "LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE");
    else if( isMatch( name,"S:MOD")) {
      mod = value.toItem( "NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM"); 
      resetMod(EQ_RESTART);
    } 
    else if( isMatch( name,"F:MU" ))        this.setMu( value.toF());      
    else if( isMatch( name,"F:CFACT" ))     cfact = value.toF();      
    else if( isMatch( name,"F:CVFACT" ))    cvfact = value.toF();        
    else if( isMatch( name,"F:AMDES" ))     ;
    else if( isMatch( name,"L:SPS" ))       eqInSps = value.toL();
    else if( isMatch( name,"L:TAPS" ))      setEqTaps( value.toL());
    // EQ Mode below
    else if( isMatch( name,"S:EQ" ))         setEq( value.toItem(eqModeList));
    else if( isMatch( name,"L:EQWTYPE"))    eqWType = value.toL(); 
    else if( isMatch( name,"L:SMOOTHERRTAPS"))
      SmoothErrTaps = value.toL();
    else if( isMatch( name,"L:PCTAPS"))   PCTaps = value.toL();  // open
    else if( isMatch( name,"F:CVARTHRESH"))   CVarThresh = value.toF(); 
    else if( isMatch( name,"F:CVARALPHA"))    CVarAlpha = value.toF(); 
    else if( isMatch( name,"F:CTPLLBW"))      setPLLBW(value.toF());  
    else if( isMatch( name,"D:MAXOFF"))       pUfMax = value.toD();  
    else if( isMatch( name,"L:IROT"))         setRotation( value.toL());  
    else if( isMatch( name,"F:COFF"))         setFreqOffset(value.toD());  
    else if( isMatch( name,"F:RESETWEIGHTS")) eqResetWeights = value.toF();
    else if( isMatch( name,"L:DISABLEDDCARTRIG"))          ;
    else if( isMatch( name,"L:VARIANT"))                   ;
    else if( isMatch( name,"L:EXTRAGRID"))                 ;
    else    return super.set(name,value);
    return(0);
  }

  public int get(String name, CoreComponent.Value value) {

    if(      isMatch( name,"L:DEBUG"))       value.fromL(eqDebug );
    else  if(isMatch( name,"F:COST"))        value.fromF(this.eqCost);
    else  if(isMatch( name,"F:MU"))          value.fromF(this.eqMu);
    else  if(isMatch( name,"F:MFACT"))       value.fromF(1.0f );
    else  if(isMatch( name,"F:CVAR"))        value.fromF(this.CVarExpAvg);
    else  if(isMatch( name,"F:ESN0"))        value.fromF(10.0f * log10f(1.0f/fmaxf(1e-8f, cvavg/(cvsf*cvsf)) - 1.0f));
    else  if(isMatch( name,"F:COFF"))        value.fromF(this.getCenter());
    else  if(isMatch( name,"F:CTPLLBW"))     value.fromF(this.PLLBn);
    else                                     return super.get(name,value);      
    return 0;
  }
  public int open() {  

    halo.state = 0;

    ring    = new Ringer( ORINGLUT);
    sps = eqInSps;
    if( sps > SPS ) { sps = SPS;
       System.out.printf("MMA eqSps=%d limited to sps=%d\n",eqInSps,sps);}
    // Taps per symbol are capped so that sps*eqTaps never exceeds MTAP.
    if( (eqTaps*sps) > MTAP ) {
      eqTaps = MTAP/sps;
      System.out.printf("MMA Eq Taps limited to %d\n",eqTaps);
    }
    nft = sps * eqTaps;  
    nsp = 0;

    ovc = ( (eqTaps > 8)? 2 : 1);
    vd = new CoreComponent.CxTapBuf( OTAP,1,PTAP,1);
    vd.setLength( nft);
    ve = new CoreComponent.CxTapBuf( OTAQ,1,PTAP,1);
    ve.setLength( nft);
    vt   =  new CoreComponent.CxRamBuf( OTAP,PTAP,PTAP);
    vt.setLength( nft);

    va   =  new CoreComponent.CxRamBuf( OTAP,PTAP,PTAP);
    va.setLength( nft);

    // The smoothing length is the inverse of the alpha, so 0.004 gives 250 taps.
    CVTaps = ( (int)(1.0f/CVarAlpha) );
    ncc   =  new CellCenter( MAXMAPO) ;
    cvs   =  new IQDDC.Smoother( MAXSMO);
    cvs.setLength(CVTaps);
    cvs.setInitial( 1.0f);
    pes   =  new IQDDC.Smoother( MAXSMO);
    pes.setLength(SmoothErrTaps);
    oes   =  new IQDDC.Smoother( MAXSMO);
    oes.setLength(PCTaps);
    dly   = new CxDelay(MAXSMO);
    dly.setLength(PCTaps>>1);

    // Passes the stored eqMode into setEq through resetMod, so the mode given before open is kept.
    resetMod(eqMode);

    if( (halo.vbpr&1)!=0 )
      System.out.printf("MMA mod=%d OVC=%d Sps=%d nft=%d amdes=%f adapt=%d\n",
        mod,ovc,sps,nft,amdes,adapt?1:0);
    halo.state = 1;
    return 0;
  }
  
  /**************************************************************************/
  public int process(CoreComponent.Stream ins, CoreComponent.Stream outs) {  
    CoreCommon.CxFloat vi    = CoreCommon.CxFloat.stk();  // Input sample
    CoreCommon.CxFloat vs    = CoreCommon.CxFloat.stk();  // Scaled input sample
    CoreCommon.CxFloat acq   = CoreCommon.CxFloat.stk();  // Equalizer output
    CoreCommon.CxFloat vqm   = CoreCommon.CxFloat.stk();  // Weight update factor
    CoreCommon.CxFloat rc    = CoreCommon.CxFloat.stk();  // Derotated output
    CoreCommon.CxFloat v1    = CoreCommon.CxFloat.stk();  // Delayed derotated output
    CoreCommon.CxFloat capsc = CoreCommon.CxFloat.stk();  // Carrier rotation
    CoreCommon.CxFloat capsf = CoreCommon.CxFloat.stk();  // Output rotation
    CoreCommon.CxFloat vc    = CoreCommon.CxFloat.stk();  // Closest symbol point
    CoreCommon.CxFloat vci   = CoreCommon.CxFloat.stk();  // Symbol error
    CoreCommon.CxFloat vce   = CoreCommon.CxFloat.stk();  // Scaled symbol error
    CoreCommon.CxFloat vcm   = CoreCommon.CxFloat.stk();
    CoreCommon.CxFloat vqc   = CoreCommon.CxFloat.stk();
    float adecs = 0.0f;
    // Weights are write-enabled only while adapting.
    vt.setRdOnly((adapt)?0:3);

    va.setRdOnly(0);
    boolean irgh,flipp,rlock; 
    irgh = getBit(flgs,1); 
    flipp = getBit(flgs,2); 
    rlock = getBit(flgs,3); 

    while( ins.rok && outs.wok) {
      ins.rdCF(vi);
      vs.x = amdes*vi.x;
      vs.y = amdes*vi.y;

      // 1. Store data in independent eq and tap buffer
      vd.load(vs);
      ve.load(vs);

      // Count to output rate
      nsp = (nsp < sps)? nsp+1 : 1;
      // The equalizer runs once per sps input samples, but every sample is loaded into the data
      // buffers.
      if( nsp != sps ) continue;

      // 2 Functions done at output rate.
      acq.x = 0.0f;
      acq.y = 0.0f;
      float ar = 0.0f;
      for( int i=0; i<nft; i++ ) {
        CoreCommon.CxFloat tap  = CoreCommon.CxFloat.stk();
        CoreCommon.CxFloat sum  = CoreCommon.CxFloat.stk();
        CoreCommon.CxFloat dat  = CoreCommon.CxFloat.stk();
        CoreCommon.CxFloat upd  = CoreCommon.CxFloat.stk();
        CoreCommon.CxFloat prod = CoreCommon.CxFloat.stk();
        vt.get(i,tap); va.get(i,upd);
        // The update computed on the last output symbol is applied here, so the weights lag one
        // symbol behind their error.
        sum.x = tap.x+upd.x; sum.y = tap.y+upd.y;
        vt.set(i,sum); 
        vd.get(i,dat);

        ar += sum.x;

        prod.x = sum.x*dat.x - sum.y*dat.y;
        prod.y = sum.x*dat.y + sum.y*dat.x;

        acq.x += divfp2( prod.x, MUSHF);
        acq.y += divfp2( prod.y, MUSHF);
      } 

        // Calculate 'errors'
      float mag  = acq.x*acq.x + acq.y*acq.y; 
      float amcl = sqrtf( mag);

      float rabs = ring.processLUT( amcl);
      // ar is the real tap sum; this is zero when the weights sum to 512, the gain reached by
      // initWeights.
      adecs = 1.0f-divfp2(ar,MUSHF);  

      float cqdb =  rabs + adecs*cfact;
      float amu  =  mu*cqdb;
      vqm.x  =  amu*acq.x;
      vqm.y  =  amu*acq.y;

      // Update the equalizer weight tap buffer
      for( int i=0; i<nft; i++ ) {
        CoreCommon.CxFloat err = CoreCommon.CxFloat.stk();
        CoreCommon.CxFloat upd = CoreCommon.CxFloat.stk(); 
        ve.get(i,err);
        // Multiplies the factor by the conjugate of the stored sample.
        upd.x  = vqm.x*err.x + vqm.y*err.y;
        upd.y  = vqm.y*err.x - vqm.x*err.y;
        va.set(i,upd);
      }

      float wcy = d2f(pcy) + prot;  
      // In lock mode the rotation steps 1/8 turn each symbol; in flip mode its sign alternates;
      // otherwise it stops after the first symbol.
      prot =  rlock? fracf(prot + 0.125f)
       : ( flipp ? -prot : 0.0f);
      pcy  = frac(pcy-pcor);

      sincoscf(wcy,capsc);
      rc.x  = acq.x*capsc.x + acq.y*capsc.y;
      rc.y  = acq.y*capsc.x - acq.x*capsc.y;

      // Calculate error from closest symbol point.
      ncc.processLUT(rc.x,rc.y,vc);   

      vci.x  = rc.x - vc.x;
      vci.y  = rc.y - vc.y;

      // Constellation Variation Error
      vce.x = cvsf*vci.x;
      vce.y = cvsf*vci.y;
      float msq = vce.x*vce.x + vce.y*vce.y;
      cvavg = cvs.process(msq,true);

      // Phase error from product with closest point
      vcm.x = vc.x*rc.x + vc.y*rc.y;  
      vqc.x = divfp2( vcm.x, 1); 
      vcm.y = vc.y*rc.x - vc.x*rc.y;
      vqc.y = divfp2( vcm.y, 1);

      float ang = atan2cf(vqc.y,vqc.x);

      boolean vefl = (cvavg < 0.01f);
      boolean valid = (mag < msqm);

      // The phase error updates the smoother only while the magnitude is below msqm.
      float perr  = pes.process(ang,valid);   // Smoothed       

      qual = getPBBS(getPBBS(getPBBS(getPBBS(0,irgh),true),vefl),true);

      pUf += pllGi * perr;
      pcor = pUf + pllGp*perr; 

      short im2 = flipp? F2I(ang) : F2I(amcl);
      float pcf = oes.process( ang*amcl, true) + divfp2( i2f(irot), 4);
      dly.process( rc, v1);
      sincoscf(pcf,capsf);

      short im = F2I(v1.x*capsf.x - v1.y*capsf.y);
      short jm = F2I(v1.y*capsf.x + v1.x*capsf.y);
      int nq = getPABS(getPBS(getPABS(getPBS(0,jm,15,4),qual,4),im,15,4),irot,4);
      foxy  =  irgh? getPBS(getPABS(0,im2,16),foxy,31,16) : nq;
      // In the modes that set irgh, two samples are packed into one word and only every second
      // symbol is written.
      if( !irgh || phiq ) outs.wrL( foxy);

      phiq = !phiq;
      }   // REPEAT until no input for sps IS available

      this.eqCost = adecs;

      // Excessive pUf causes output bias
      if( fabs(pUf) > pUfMax ) {
        if( (halo.vbpr&2) != 0 )
          System.out.printf("pUf=%f OoR=%f : Resetting.\n",pUf,pUfMax);
        pUf = 0.0;
      }

 
    return 0;
  }  
  public int poll() {
    getVars("pUf,cvavg,eqCost");
    // Floored at -80 dB so that a zero variance does not give negative infinity.
    CVarExpAvg = fmaxf( -80.0f, 10.0f * log10f(cvavg/(cvsf*cvsf)));

    return 1;
  }
  public int close() {
    halo.state = 0;
    return 0;
  }
}



}
