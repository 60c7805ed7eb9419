/*
 * Turns complex short IQ samples into symbol decisions through a 32 by 32 lookup table built from
 * the modulation's constellation. open allocates the table and the point arrays, then resetMod
 * gets the bits per symbol, fills cx and cy from Modems.getSymbolMap, sets the format flags and
 * fills the table by calling logcalc at the centre of each grid cell before pushing flgs, cper and
 * lut with putVars. process packs each sample into foxy and writes raw or test words, or the
 * packed sample followed by its table entry. resetMod does nothing between init and open, while
 * halo.state is -1; later only S:REMOD reruns it.
 */
package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class IQSDF extends CoreFactory {
  public static final int		FLOW = 1;
  public static final int		BW = 32, OLUT = 5, ILUT = 32, NLUT = 1024, MAXSYM = 1024;

  public static class JVM extends CORE { public JVM() { setFlow(FLOW); } }
  public static class CPU extends CoreNative { public CPU() { setFlow(FLOW); } public native long alloc(); }
  public static class ICE extends CoreNative { public ICE() { setFlow(FLOW); } public native long alloc(); }
  public static class VHS extends CoreNative { public VHS() { setFlow(FLOW); } public native long alloc(); }

  public static class CORE extends Core implements Modefs {

    public int				mod, fmt, map, nper, bpw;
    public double			midx;

// Derived and private data
    private int				nc;
    private float[] 		cx, cy;
    int[] 					lut;
    int						flgs, cper, foxy;
    boolean					phiq;

// Returns distance from point px,py to constellation point
    public float	getDist(float px, float py, int c) { float x=px-cx[c], y=py-cy[c]; return sqrtf(x*x+y*y); }

// Find nearest constellation point(raw)
    public int		logcalc(float px, float py) {
      int s = 0, c;
      float d, mind = 2f;
      int bpv, val = 0;
      boolean soft3 = getBit(flgs,5);	// 3-Bit per Axis Decode
      boolean soft = getBit(flgs,6);	// 4-Bit per Axis Decode

      // mind starts at 2, so a point farther than 2 from every constellation point keeps s at 0.
      for (c = 0; c < nc; c++) { if ((d = getDist(px,py,c)) < mind) { s=c; mind=d; } }
      if (soft3 || soft) {
        float dr = getDist(px,py,s);
        for (int b = 0; b < bpw; b++) {
          // The soft value is the distance to the nearest point over the sum of that distance and
          // the distance to the point whose bit b is flipped, scaled by 16 and capped at 15. A
          // sample on the point gives 0; a sample halfway between gives 8. For a 1 bit it is
          // inverted, so low values lean to 0 and high values lean to 1.
          bpv = imin(15, f2i(dr / (dr + getDist(px,py,s^(1<<b))) * 16f));
          if (((s>>b)&1)==1) bpv = 0xf - bpv;
          if (soft) val |= bpv << (b*4);
          // Soft3 keeps the top three bits of the four-bit value and packs three bits per symbol
          // bit.
          if (soft3) val |= (bpv>>1) << (b*3);
        }
        return val;
      }
      return s;
    }

// Logical Symbol calculation
    public void		makeLUT() {
      // Each axis spans -1 to 1 in 32 cells of width 1/16, sampled at cell centres. For example,
      // x=0 gives -0.96875. Entries are stored row by row as y*32+x, filling all 1024 entries of
      // NLUT.
      float dx = 2f / ILUT, dy = 2f / ILUT;
      int i = 0;
      for (int y = 0; y < ILUT; y++) {
        float iy = -1f + (y + 0.5f) * dy;
        for (int x = 0; x < ILUT; x++) lut[i++] = logcalc(-1f + (x + 0.5f) * dx, iy);
      }
    }

    public void		resetMod() {
      if (halo.state < 0) return;
      bpw = Modems.getBitsPerSym(mod);
      nc = Modems.getSymbolMap(mod,map,1.0,midx,nper,cx,cy);
// Work out optimal state from user-settings
      if (fmt == 2) fmt = 3;
// Config
      flgs = 0;
      flgs = setBit(flgs,0,fmt==1);			// Raw IQ
      flgs = setBit(flgs,1,mod<=3); 			// Test Mode
      flgs = setBit(flgs,2,mod==3); 			// TestFM
      flgs = setBit(flgs,4,mod==8);
      flgs = setBit(flgs,5,fmt>=7); 			// Soft3
      flgs = setBit(flgs,6,fmt>=5 && fmt<7);	// Soft
      cper = getBit(flgs,0) ? 1 : 2;				// Chars per word
      makeLUT();
      putVars("flgs,cper,lut");
    }
    public int		init() {
      mod = 0; midx = 1.0; map = 2; nper = 2; bpw = 32; fmt = 1;
      halo.state = -1;
      return 0;
    }
    @Override
    public int		set(String s, CoreComponent.Value v) {
           if (isMatch(s, "L:DEBUG"))	{}
      else if (isMatch(s, "S:MOD")) 	mod = v.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
      else if (isMatch(s, "S:REMOD")) 	{ mod = v.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM"); resetMod(); }
      else if (isMatch(s, "S:MAP"))		map = v.toItem("LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE");
      else if (isMatch(s, "S:FMT"))		fmt = v.toItem("NONE,RawIQ,Auto,Hard,VHard,Soft,VSoft,Soft3,VSoft3");
      else if (isMatch(s, "L:EXTRAGRID")) {}
      else return super.set(s,v);
      return 0;
    }
    @Override
    public int		get(String s, CoreComponent.Value v) {
           if (isMatch(s, "L:DEBUG"))	{}
      else return super.get(s,v);
      return 0;
    }

    public int		open() {
      halo.state = 0;
      lut = new int[NLUT];
      cx = new float[MAXSYM]; cy = new float[MAXSYM];
      resetMod();
      // Output bits per symbol: four per symbol bit for Soft, three for Soft3, otherwise one. For
      // example, 16QAM with Soft gives 16.
      int bpo = getBit(flgs,6) ? bpw*4 : getBit(flgs,5) ? bpw*3 : bpw;
if ((halo.vbpr&1) != 0) System.out.printf("IQSDF mod=%d map=%d fmt=%d bpw=%d bpo=%d\n",mod,map,fmt,bpw,bpo);
      halo.state = 1;
      return 0;
    }
    public int		process(CoreComponent.Stream in, CoreComponent.Stream out) {
      CoreCommon.CxShort cs = CoreCommon.CxShort.stk();
      int addr;
// Decode State, Stats and Flags
      boolean rawIQ = getBit(flgs,0), test = getBit(flgs,1), fm = getBit(flgs,2);
      boolean soft3 = getBit(flgs,5);
      boolean soft = getBit(flgs,6);
while (in.rok && out.wok) {
  in.rdCI(cs);
  short xr = cs.x, yr = cs.y;
  // In test mode each sample contributes one axis, y for FM and x otherwise, while part of the
  // previous foxy is kept. phiq then writes only every second sample, so two samples share one
  // word.
  if (!test)			foxy = getPABS(getPABS(0,yr,16),xr,16);
  else if (fm)		    foxy = getPBS(getPABS(0,yr,16),foxy,31,16);
  else					foxy = getPBS(getPABS(0,xr,16),foxy,31,16);
  if (rawIQ || test) {
    if (!test || phiq) out.wrL(foxy);
    phiq = !phiq;
  }
  else {
    // The top five bits of y, then of x, form a 10-bit address. XOR with 0x210 flips the sign bit
    // of each field, so the most negative value, top bits 10000, maps to row or column 0, matching
    // makeLUT's -1 edge.
    addr = getPBS(0,yr,15,11); addr = getPBS(addr,xr,15,11)^0x210;	// 10-bit LUT addr
    int s = lut[addr];
    out.wrL(foxy); out.wrL(s);
  }
}
      return 0;
    }
    public int		close() {
      halo.state = 0;
      return 0;
    }
  }
}
