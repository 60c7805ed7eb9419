package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * Selects among the JVM, CPU, ICE and VHS implementations; each one is created with flow mode
 * FLOW.
 */
public class IQRFP extends CoreFactory {
  public static final int		FLOW = 1;
  public static final int		BW = 32;
  public static final int		COMMA = 0x1CE1CEBB;
  public static final int		MAXCS = 50*256;
  public static final int		OFEC = 9, OLUT = 5, NLUT = 1024;

  public static class JVM extends CORE { public JVM() { setFlow(FLOW); } }
  public static class CPU extends CoreNative { public CPU() { setFlow(FLOW); } public native long alloc(); }
  public static class ICE extends CoreNative { public ICE() { setFlow(FLOW); } public native long alloc(); }
  public static class VHS extends CoreNative { public VHS() { setFlow(FLOW); } public native long alloc(); }

  public static class CORE extends Core implements Modefs {

    public int				rfp, mod, map, fec, upp, scr, fmt, bpsd, outs;
    public int				lferrs, lfbits, lverrs, lvbits, lberrs, lbbits;
    public double			fecovr;
    public int				dbg;

// Derived and private data
    int						flgs, bpw, bpwi, bpwo, pr, pradj, flock, lock;
    Modems.IFEC				ifec;
    int[]					lut;
    int						fthresh, ferrs, fbits, vflg, obits, obuf, ooff, qadjs, ocnt, sbuf, scrv, scrc, ocrc, oout, berrs, verrs;
    int						dstat;

// Debug Stats and Info
    public float	getFER() {
      // Returns -2 until FEC lock is above 4, and -1 if no bits arrived since the last call.
      // Otherwise it returns the error rate over that interval: ferrs 10→13 and fbits 1000→1600
      // between calls give 3/600 = 0.005.
      float fer = -2f;
      getVars("flock,ferrs,fbits");
      if (flock > 4) {
        // lfbits and lferrs hold the totals from the previous call. They hold the deltas only
        // briefly and are then reset to the current totals.
        lfbits = fbits - lfbits;
        lferrs = ferrs - lferrs;
        fer = (lfbits > 0) ? i2f(lferrs) / lfbits : -1f;
        lferrs = ferrs;
        lfbits = fbits;
      }
if ((halo.vbpr&1) != 0) System.out.printf("IQRFP mod=%d flock=%d fbits=%d ferrs=%d fer=%f\n",mod,flock,fbits,ferrs,fer);
      return fer;
    }
    public float	getBER() {
      // Same scheme as getFER, but it needs comma lock above 4 and counts BW bits per output word,
      // so 100 words are 3200 bits.
      float ber = -2f;
      getVars("lock,berrs,ocnt");
      if (lock > 4) {
        lbbits = (ocnt*BW) - lbbits;
        lberrs = berrs - lberrs;
        ber = (lbbits > 0) ? i2f(lberrs) / lbbits : -1f;
        lberrs = berrs;
        lbbits = ocnt*BW;
      }
if ((halo.vbpr&1) != 0) System.out.printf("IQRFP mod=%d lock=%d bits=%d errs=%d ber=%f\n",mod,lock,ocnt*BW,berrs,ber);
      return ber;
    }
    public int		getNBE() { getVars("berrs"); return berrs; }
    public int		getNFE() { getVars("ferrs"); return ferrs; }
    public int		getNVE() { getVars("verrs"); return verrs; }
    public double	getEDBPS() { return bpw / fecovr; }
    public int		getIROT() { getVars("pr"); return pr; }
    public int		getDstat() { getVars("dstat"); return dstat; }

    public void		resetMod() {
      // Before open the state is -1 and lut is unallocated, so a mode change is only stored.
      if (halo.state < 0) return;
      pradj = 0; putVars("pradj");
      bpw = Modems.getBitsPerSym(mod);
      // bpsd is set in open (1, 3 or 4 by soft format), so this runs only after it; bpwi is the
      // number of bits loaded into ifec per symbol.
      bpwi = bpw*bpsd;
      bpwo = 1;			// Number of bits to unload from Repunc module
      // pradj is the repuncture phase step tried when lock fails; pr wraps at 16, so a step of 4
      // tries 0, 4, 8, 12.
      pr=0; pradj=(mod==6) ? 8 : ((mod==12) ? 2 : (mod==13) ? 1 : 4);
      Modems.getSDLUT(mod, map, fmt, OLUT, lut);
      putVars("bpw,bpwi,bpwo,lut,pr,pradj");
    }
    public void		resetFEC() {
      if (halo.state < 0) return;
      ifec.open(fec,upp,vflg);
      fecovr = ifec.getRatio();
      putVars("ifec");
    }

    public int		init() {
      rfp = 0;
      mod = 7; map = 2; fec = 0; scr = -1; bpw = 1; outs = -1; fmt = 2; dbg = 0; vflg = 0; fthresh = 0;
      // State -1 turns resetMod and resetFEC into no-ops until open.
      halo.state = -1;
      return 0;
    }
    @Override
    public int		set(String s, CoreComponent.Value v) {
           if (isMatch(s, "L:DEBUG"))	dbg = v.toL();
      else if (isMatch(s, "S:RFP"))		rfp = v.toItem("NONE,ICE,ETH,DVBS,DVBX,GSM");
      else if (isMatch(s, "S:MOD")) 	{ mod = v.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM"); resetMod(); }
      else if (isMatch(s, "S:MAP"))		map = v.toItem("LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE");
      else if (isMatch(s, "S:FEC")) 	{ fec = v.toItem("NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23"); resetFEC(); }
      else if (isMatch(s, "L:UPP"))		upp = v.toL();
      else if (isMatch(s, "S:SCR")) 	scr = v.toItem("NONE,LRS,V35,IES");
      else if (isMatch(s, "S:FMT"))		fmt = v.toItem("NONE,RawIQ,Auto,Hard,VHard,Soft,VSoft,Soft3,VSoft3");
      else if (isMatch(s, "L:OUTS"))	outs = v.toL();
      else if (isMatch(s, "L:VFLG"))	vflg = v.toL();
      else if (isMatch(s, "L:FECTHR"))	fthresh = v.toL();
      else if (isMatch(s, "L:EXTRAGRID")) {}
      else return super.set(s,v);
      return 0;
    }
    @Override
    public int		get(String s, CoreComponent.Value v) {
           if (isMatch(s, "L:IROT"))	v.fromL(getIROT());
      else if (isMatch(s, "F:BER"))		v.fromF(getBER());
      else if (isMatch(s, "F:FER"))		v.fromF(getFER());
      else if (isMatch(s, "L:NBE"))		v.fromL(getNBE());
      else if (isMatch(s, "L:NVE"))		v.fromL(getNVE());
      else if (isMatch(s, "L:NFE"))		v.fromL(getNFE());
      else if (isMatch(s, "L:DSTAT"))	v.fromL(getDstat());
      else return super.get(s,v);
      return 0;
    }

    public int		open() {
      halo.state = 0;
// Work out optimal state from user-settings
      if (scr < 0) scr = (fec == 0) ? 1 : 0;
      // fmt 2 resolves to 3 when an RFP type is set, else to 1, which sets the raw IQ flag below.
      if (fmt == 2) fmt = (rfp > 0) ? 3 : 1;
// Config
      lut = new int[NLUT];
// Compute config flags
      flgs = 0;
      flgs = setBit(flgs,0,fmt==1);			// Raw IQ
      flgs = setBit(flgs,3,scr>=1);				// Enable Scrambling
      flgs = setBit(flgs,4,fec != 0);			// Enable lock detect, errs count, etc
      flgs = setBit(flgs,5,fmt>=7); 			// Soft3
      flgs = setBit(flgs,6,fmt>=5 && fmt<7);	// Soft
      flgs = setBit(flgs,9,fec != 0);
      flgs = setBit(flgs,10,dbg==1);			// Write every word, not only after a comma
      flgs = setBit(flgs,11,dbg==2);			// Use verrs instead of ferrs for FEC lock
      // Bit 0 of outs echoes input words, bit 1 writes decoded words; the default is input echo in
      // raw IQ, else output.
      if (outs < 0) outs = getBit(flgs,0) ? 1 : 2;
      if (outs==1||outs==3) flgs = setBit(flgs,1,true);
      if (outs==2||outs==3) flgs = setBit(flgs,2,true);
// Derived vars
      bpsd = getBit(flgs,5) ? 3 : getBit(flgs,6) ? 4 : 1;
      resetMod();
// Set Coding flags
      vflg = setBit(vflg,0,getBit(flgs,5));
      vflg = setBit(vflg,1,getBit(flgs,6));
      vflg = setBit(vflg,2,fec>=29);
      vflg = setBit(vflg,3,fmt==4||fmt==6||fmt==8);
      vflg = setBit(vflg,4,getBit(flgs,4));
      vflg = setBit(vflg,7,getBit(flgs,9));
      // The low byte is the error count below which flock rises, and bits 15..8 the count above
      // which it falls: 0x1003 gives 3 and 16, 0x2009 gives 9 and 32.
      if (fthresh == 0) fthresh = getBit(vflg,3) ? 0x2009 : 0x1003;		// Phase adjust threshold
      // ifec must exist before resetFEC opens it.
      ifec = new Modems.IFEC(OFEC);
      resetFEC();
      ocnt = 0;
if ((halo.vbpr&1) != 0) System.out.printf("IQRFP rfp=%d fec=%d scr=%d fmt=%d fecrate=%f outs=%d\n",rfp,fec,scr,fmt,fecovr,outs);
      halo.state = 1;
      return 0;
    }

// Runs the IFEC machine, tracks FEC and comma lock, and writes descrambled words once locked
    public int		process(CoreComponent.Stream in, CoreComponent.Stream out) {
// Decode State, Stats and Flags
      boolean rawIQ = getBit(flgs,0);
      boolean echoIn = getBit(flgs,1);
      boolean echoOut = getBit(flgs,2);
      boolean scr_en = getBit(flgs,3);
      boolean isvit = getBit(flgs,4);
      boolean fecf = getBit(flgs,9);
      boolean quit = false;
      int status = 1;
// status starts at 1 so the first pass always polls ifec. After that, status bit 0 keeps looping, bit
// 1 allows reading input and bit 2 allows unloading output; quit ends the loop early.
while (((out.wok&&getBit(status,2))||(in.rok&&getBit(status,1))||(in.rok&&rawIQ)||(getBit(status,0))) && !quit) {
// Update IFEC machine if available or IFC flags
        status = ifec.process();
        if (in.rok&&(rawIQ||getBit(status,1))) {
          int c = in.rdL();
          int bpcl = getBits(c,3,0);
          int bpch = getBits(c,19,16);
          if (echoIn) out.wrL(c);		// Echo incoming RFP
          // Only words whose bits 3..0 equal the current phase pr and whose bits 17..16 are both
          // set are loaded.
          if (fecf && bpcl == pr && getBits(bpch,1,0)==3) {
            // Packs bits 31..27 and 15..11 into a 10-bit index. The XOR flips the top bit of each
            // 5-bit field so the most negative value lands on entry 0, as in IQSDF's table.
            int ic = getPBS(0,c,31,27);
            ic = getPBS(ic,c,15,11)^0x210;
            int ld = lut[ic];
            ifec.processLoad(ld,bpwi);
          }
        }

// Check out buffer for output words
        if (out.wok&&getBit(status,2)) {
          int od = ifec.processUnload();
          obits = getBits(od,3,0);
// Adjust lock based on unloaded word or FEC errs
          boolean zflg = !isvit || (flock > 5);
          // Lock is judged each time fbits reaches 256 (bit 8 set, low two bits clear), and then
          // the counts restart.
          if (isvit && !zflg && getBit(fbits,8) && getBits(fbits,1,0)==0) {
            int errs = getBit(flgs,11) ? getBits(verrs,7,0) : getBits(ferrs,7,0);
            flock = (errs < getBits(fthresh,7,0)) ? flock+1 : ((errs > getBits(fthresh,15,8)) ? flock-1 : flock);
            fbits = 0; ferrs = 0; verrs = 0;
if ((flock == 5) && (halo.vbpr&1)!=0) System.out.printf("FEC lock=%d found at rot=%d after %d adjusts\n",flock,pr,qadjs);
            if (flock < -5) quit = true;	// Close and try another phase adjustment
          }
          else {
			fbits += bpwo;				// # od bits in unload word
			ferrs += getBits(od,5,4);
			verrs += getBits(od,7,6);
          }
// Do Out Sync and CRC Calculations
          if (zflg) {
            boolean dcrc = getBit(flgs,10);
            // A word boundary falls every 32 bits of ooff; ovf trips at MAXCS = 12800 bits, which
            // is 400 words without a comma.
            boolean cbw = getBits(ooff,4,0)==0;
            boolean comd = obuf==COMMA;
            boolean ovf = ooff >= MAXCS;
            // Unless dcrc forces every word, nothing is written on a comma boundary or on the
            // first boundary after it, since ooff is not yet above BW there.
            boolean wen = dcrc || (!comd && ooff > BW);
            // ocrc is seeded with the comma and XORed with each descrambled word; a nonzero value
            // at the next locked comma counts as one block error.
            if (cbw&&comd&&lock>3&&ocrc!=0) berrs++;
            if (cbw) ocrc = comd ? obuf : ocrc^sbuf;
// Write word if offset is a multiple of BW
            if (cbw&&wen&&lock>3) { ocnt++; if (echoOut) out.wrL(oout); }
            if (cbw) oout = sbuf;
// Shift the new bit into the raw and descrambled buffers
            obuf = getPBS(getPBS(0,obits,0,0),obuf,31,1);
            // The descrambler taps bits 3 and 20 of scrv, which is filled from received bits: bit k
            // holds the bit received k bits back, so the taps are delays 3 and 20 (1+x^-3+x^-20).
            // While comd holds, bits pass unchanged, and a comma resets scrv to 1 and scrc to 0.
            sbuf = getPBS(getPBS(0,getBits(obits,0,0)^((!scr_en||comd) ? 0 : getBits(scrv,3,3)^getBits(scrv,20,20)^((scrc==31) ? 1 : 0)),0,0),sbuf,31,1);
            scrc = comd ? 0 : (getBit(scrv,1)!=getBit(scrv,9)) ? 0 : scrc+1;
            scrv = comd ? 1 : ((scrv<<1)|(getBits(obits,0,0)<<1));
            // Without lock, a comma at any bit realigns ooff; with lock, only a comma or an
            // overflow on a boundary resets it.
            ooff = (comd&&lock<=0)||(cbw&&(comd||ovf)) ? 1 : (ooff+1);
// Control Comma Lock state
            if (ovf&&cbw) { if (lock>0) lock--; if (lock==0) quit=true; continue; }
            // A comma on a boundary raises lock up to 7; continue skips the off-boundary unlock.
            // Output and block-error counting need lock above 3.
            if (comd&&cbw&&lock<7) { lock++; if (lock==7&&(halo.vbpr&1)!=0) System.out.printf("Comma Lock=%d off=%d\n",lock,ooff); continue; }
            if (comd&&!cbw&&lock>0){ lock--; if ((halo.vbpr&1)!=0) System.out.printf("Comma UnLock=%d off=%d\n",lock,ooff); }
          }
        }

      }
// FEC Repunc Adjust
      if (quit && pradj != 0) {
        pr = (pr+pradj)&15;
        ifec.processRepunc(pr);
        flock = 0;
        qadjs++;
if ((halo.vbpr&2)!=0) System.out.printf("Try new phase adjs=%d rot=%d\n",qadjs,pr);
      }
      return 0;
    }
    public int		close() {
if (fec != 0) {
  getVars("ferrs,fbits,qadjs,flock");
if ((halo.vbpr&1) != 0) System.out.printf("IQRFP fec=%d adjs=%d errs=%d bits=%d lock=%d\n",fec,qadjs,ferrs,fbits,flock);
}
if (rfp != 0) {
  getVars("berrs,ocnt,qadjs,lock");
if ((halo.vbpr&1) != 0) System.out.printf("IQRFP rfp=%d adjs=%d errs=%d words=%d lock=%d\n",rfp,qadjs,berrs,ocnt,lock);
}
      halo.state = 0;
      return 0;
    }
  }
}
