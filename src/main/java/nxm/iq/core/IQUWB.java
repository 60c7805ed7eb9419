/*
 * Demodulates a stream of complex baseband samples. Each input vector of NP samples is derotated
 * by a carrier phase accumulator, scaled by an AGC gain and loaded into a tap buffer. On each wrap
 * of a symbol-timing phase accumulator, interpolators, constellation lookup tables and an adaptive
 * equalizer produce NP complex outputs. CORE holds all shared state, CellCenter turns interpolated
 * symbols into phase, squared and ring errors from tables built for the chosen modulation, and
 * Smoother averages those errors. Calls run init, set, open, then repeated process and poll, then
 * close; setEq before open only records the request.
 */
package nxm.iq.core;

import nxm.ice.core.Filters;
import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon.CxFloat;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreComponent.CxTapBuf;
import nxm.ice.lib.CoreComponent.RomF2Di;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.ice.lib.CoreComponent.Value;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * Holds sizing constants shared by all nested classes. With NP=2, each read and write in
 * CORE.process moves two complex samples. The JVM flavor runs CORE in Java, while CPU, ICE and VHS
 * are CoreNative classes with a native alloc.
 */
public class IQUWB extends CoreFactory
{
  public static final int FLOW=1;
  public static final int PIPE=-1;

  public static final int SPS=2;

  public static final int ONP=1;
  public static final int NP=2;
  public static final int NPM=ONP;
  public static final int BW=64;
  public static final int NPS=4;
  public static final int NPMS=2;
  public static final int NPS1=NPS+1;
  public static final int NPX=7;

  public static final int OTAP=4;
  /**
   * RTAP is 16, the number of tap-buffer entries summed for each interpolator output in process.
   */
  public static final int RTAP=4*OTAP;
  public static final int OFILT=5;
  public static final int FILT=1<<OFILT;
  public static final int OATAP=OTAP-1;
  /**
   * NATAP is 8, the equalizer tap count used by bftx, cftx and the DFE loops; NATAPC=4 sizes the
   * ve tap buffer.
   */
  public static final int NATAP=OTAP*NP;
  public static final int NATAPC=NATAP/2;
  public static final int NATAPX=NATAP+NATAPC;
  public static final int MAXASMO=2*OTAP;
  public static final int MAXSMO=MAXASMO+2;
  public static final int MAXMAPO=10;

  /**
   * DGI and DGB are exponents handed to divp2 in process. DGI scales the averaged phase error
   * before it accumulates into pUf, and DGB sets the averaging weight of pcora.
   */
  public static final int DGI=20;
  public static final int DGP=9;
  public static final int DGB=10;
  public static final int DGF=16;
  public static final int MUSHF=8;

  //JVM flavor
  public static class JVM extends CORE
  {
    public JVM()
    {
      setFlow(FLOW);
    }
  }

  //native CPU flavor
  public static class CPU extends CoreNative
  {
    public CPU()
    {
      setFlow(FLOW);
    }

    public native long alloc();
  }

  //native ICE flavor
  public static class ICE extends CoreNative
  {
    public ICE()
    {
      setFlow(FLOW);
    }

    public native long alloc();
  }

  //native VHS flavor
  public static class VHS extends CoreNative
  {
    public VHS()
    {
      setFlow(FLOW);
    }

    public native long alloc();
  }

  //LUT state
  public static class LookupState extends TypeDef
  {
    float cv;
    float cvm;
    float cvp;
  }

  //cell center
  public static class CellCenter extends CoreComponent implements Modefs
  {
    int OLUT;
    int ILUT;
    int NLUT;
    int NCELL;
    int nc;

    float[] xc;
    float[] yc;

    int olutm1;
    int lutmsk;
    int ilutv;
    int ilutu;
    int ilutw;
    int ilutp;
    int ilutr;
    int ilutf;
    float[] xlut;
    float[] ylut;
    float[] celut;
    float[] pelut;
    float[] relut;
    float[] celut1;
    float[] celut2;
    float[] felut;

    public CellCenter(int olut)
    {
      // olut is the total index width. With olut=10 as passed by open, OLUT=5 bits per axis,
      // ILUT=32 cells per axis and NLUT=1024 entries, which matches the 5-bit x and y fields the
      // processLUT methods pack.
      OLUT=olut/2;
      ILUT=1<<OLUT;
      NLUT=1<<olut;
      NCELL=1024;
      // olutm1=4 is the shift used by the processLUT methods to map a coordinate onto a cell. For
      // example, x=0.1 gives (0.1+1)*16=17.6 before f2i, and the result is clamped to 0..31.
      olutm1=OLUT-1;
      lutmsk=NLUT-1;
      xlut=new float[NLUT];
      ylut=new float[NLUT];
      pelut=new float[NLUT];
      celut=new float[NLUT];
      relut=new float[NLUT];
      celut1=new float[NLUT];
      celut2=new float[NLUT];
      felut=new float[NLUT];
    }

    /**
     * Linear search over the nc centers. Only centers within distance 1.0 can win, and on a tie
     * the later index wins because equal distances are accepted. If nothing is that close, index 0
     * and its center are returned.
     */
    public int getClosest(float x,float y,CxFloat closest)
    {
      int indx=0;
      float dist=1.0f;
      for(int i=0;i<nc;i++)
      {
        float dx=x-xc[i];
        float dy=y-yc[i];
        float td=sqrtf(dx*dx+dy*dy);
        if(td>dist) continue;
        dist=td;
        indx=i;
      }
      closest.x=xc[indx];
      closest.y=yc[indx];

      return indx;
    }

    /**
     * Returns the radius of the center whose radius is nearest to r, starting from a tolerance of
     * 2.0. On ties the first center wins, and 0 is returned if no center is within 2.0.
     */
    public float getClosestRing(float r)
    {
      float ringRadius=0.0f;
      float error=2.0f;
      for(int i=0;i<nc;i++)
      {
        float x=xc[i];
        float y=yc[i];

        float rad=sqrtf(x*x+y*y);
        if(!(fabsf(rad-r)<error)) continue;
        ringRadius=rad;
        error=fabsf(rad-r);
      }
      return ringRadius;
    }

    public void setType(int type)
    {
      int indx=0;
      CxFloat closest=new CxFloat();
      CxFloat trot=new CxFloat();

      //initialize interpolater step size and xy map
      float inc=2.0f/ILUT;
      // getSymbolMap fills xc and yc with up to NCELL centers, and its return value becomes nc,
      // the count the search loops honour.
      xc=new float[NCELL];
      yc=new float[NCELL];
      nc=Modems.getSymbolMap(type,0,1.0d,2.0d,16,xc,yc);

      //fill in 2d look up tables
      for(int iy=0;iy<ILUT;iy++)
      {
        // Grid points sit in the middle of each cell: with ILUT=32, inc is 1/16 and iy=0 gives
        // -0.96875. indx runs x-fastest, so x lands in index bits 4..0 and y in bits 9..5, the
        // layout the processLUT methods build.
        float ym1=-1.0f+(iy+0.5f)*inc;
        for(int ix=0;ix<ILUT;ix++)
        {
          float xm1=-1.0f+(ix+0.5f)*inc;
          getClosest(xm1,ym1,closest);
          // For type 8 only the y coordinate is decided: closest.x is replaced by the grid x, so
          // the x part of every error below is zero.
          if(type==8) closest.x=xm1;
          xlut[indx]=closest.x;
          ylut[indx]=closest.y;

          // This is the product of the center and the conjugate of the input, so its angle is the
          // phase error from the nearest center with the sign the carrier loop corrects by.
          trot.x=closest.x*xm1+closest.y*ym1;
          trot.y=closest.y*xm1-closest.x*ym1;
          pelut[indx]=atan2cf(trot.y,trot.x);

          // Each of the four tables gets the same squared distance to the nearest center.
          // processLUTx reads three of them and processLUTf reads the fourth.
          trot.x=xm1-closest.x;
          trot.y=ym1-closest.y;
          float teval=trot.x*trot.x+trot.y*trot.y;
          celut[indx]=teval;
          celut1[indx]=teval;
          celut2[indx]=teval;
          felut[indx]=teval;

          indx++;
        }        
      }

      //fill in lookup tables for ring distance
      for(int i=0;i<NLUT;i++)
      {
        // Entry i covers squared radius i/512, spanning 0 to 2. The stored value is the signed
        // squared-radius error to the nearest ring. For example, i=512 gives radius 1; if the
        // nearest ring has radius 0.9, the entry is 0.81-1=-0.19.
        float squ=i/(NLUT*0.5f);
        float rm1=sqrtf(squ);       
        float ring=getClosestRing(rm1);
        relut[i]=ring*ring-rm1*rm1;
      }
    }

    public static final String handleAuto="sets,processLUTx=iiioox2,processLUTp=ix3,processLUTr=ix3,processLUTf=ix3";
    public static final String handleArgs="sets,i:processLUTx_ena,i:CxFptx:cfv,i:CxFptx:cfu,i:CxFptx:cfw,o:CxFptx:lv,o:CxFptx:ls,i:processLUTp_ena,i:CxFptx:cfp,o:fptx:processLUTp_ret,i:processLUTr_ena,i:fptx:rsq,o:fptx:processLUTr_ret,i:processLUTf_ena,i:CxFptx:cff,o:fptx:processLUTf_ret";

    public static final String handleMethod_processLUTx="$processLUTx_ena=T,$cfv=%1,$cfu=%2,$cfw=%3,x=2,%4=$lv,%5=$ls";
    public void processLUTx(CxFloat v,CxFloat u,CxFloat w,CxFloat lv,CxFloat ls)
    {
      // Each input is quantized to a 5-bit x field (bits 4..0) and a 5-bit y field (bits 9..5), so
      // ilutv, ilutu and ilutw index the same grid cells setType filled. v reads celut, u reads
      // celut1 and w reads celut2.
      ilutv=setBits(ilutv,4,0,imax(0,imin(31,f2i(mulfp2(v.x+1.0f,olutm1)))));
      ilutv=setBits(ilutv,9,5,imax(0,imin(31,f2i(mulfp2(v.y+1.0f,olutm1)))));
      
      ilutu=setBits(ilutu,4,0,imax(0,imin(31,f2i(mulfp2(u.x+1.0f,olutm1)))));
      ilutu=setBits(ilutu,9,5,imax(0,imin(31,f2i(mulfp2(u.y+1.0f,olutm1)))));
      
      ilutw=setBits(ilutw,4,0,imax(0,imin(31,f2i(mulfp2(w.x+1.0f,olutm1)))));
      ilutw=setBits(ilutw,9,5,imax(0,imin(31,f2i(mulfp2(w.y+1.0f,olutm1)))));

      lv.x=celut[ilutv];
      ls.x=celut1[ilutu];
      ls.y=celut2[ilutw];
    }

    public static final String handleMethod_processLUTp="$processLUTp_ena=T,$cfp=%1,x=3,%0=$processLUTp_ret";
    public float processLUTp(CxFloat p)
    {
      ilutp=setBits(ilutp,4,0,imax(0,imin(31,f2i(mulfp2(p.x+1.0f,olutm1)))));
      ilutp=setBits(ilutp,9,5,imax(0,imin(31,f2i(mulfp2(p.y+1.0f,olutm1)))));

      return pelut[ilutp];
    }

    public static final String handleMethod_processLUTr="$processLUTr_ena=T,$rsq=%1,x=3,%0=$processLUTr_ret";
    public float processLUTr(float rsq)
    {
      // MSZ=9 scales rsq by 512, matching relut's spacing of 1/512 in squared radius. rsq=1.0
      // reads entry 512, and rsq of 2.0 or more reads the last entry, 1023.
      int MSZ=10-1;

      // The index is capped at lutmsk so it stays inside relut.
      ilutr=imin(lutmsk,f2i(mulfp2(rsq,MSZ)));
      return relut[ilutr];
    }

    public static final String handleMethod_processLUTf="$processLUTf_ena=T,$cff=%1,x=3,%0=$processLUTf_ret";
    public float processLUTf(CxFloat p)
    {
      ilutf=setBits(ilutf,4,0,imax(0,imin(31,f2i(mulfp2(p.x+1.0f,olutm1)))));
      ilutf=setBits(ilutf,9,5,imax(0,imin(31,f2i(mulfp2(p.y+1.0f,olutm1)))));

      return felut[ilutf];
    }
  }

  //comb based moving average filter
  public static class CxCombFilter extends CoreComponent
  {
    int off;
    int lenm1;

    float fx;
    float fy;
    float scale;

    float[] ax;
    float[] ay;

    boolean full;

    public static final String handleAuto="sets,process=iox4";
    public static final String handleMethod_process="$process_ena=T,$fi=%1,x=4,%2=$fo,%0=$process";
    public static final String handleArgs="sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process";

    //set filter size
    public void setLength(int len)
    {
      // setLength does not clear the sum or history. len must not exceed the array size 1<<maxLen,
      // and scale turns the running sum into the mean.
      lenm1=len-1;
      scale=1.0f/len;
    }

    public CxCombFilter(int maxLen)
    {
      ax=new float[1<<maxLen];
      ay=new float[1<<maxLen];
      setLength(1<<maxLen);
      full=false;
      off=0;
    }

    /**
     * Keeps a running sum over the last len inputs. Each call adds the new sample and, once the
     * ring has wrapped, subtracts the sample written len calls earlier. With len=4, the fourth
     * call sets full; before that, r is the partial sum times 1/4.
     */
    public boolean process(CxFloat p,CxFloat r)
    {
      //compute next offset   
      int noff=off<lenm1 ? off+1 : 0;

      //get current subtrahend
      float sx;
      float sy;
      if(!full)
      {
        sx=0.0f;
        sy=0.0f;
      }
      else
      {
       sx=ax[off];
       sy=ay[off];
      }

      //extract next summand
      float sum_x=p.x;
      float sum_y=p.y;

      //update history and roll
      ax[off]=p.x;
      ay[off]=p.y;
      fx=fx+sum_x-sx;
      fy=fy+sum_y-sy;
      r.x=fx*scale;
      r.y=fy*scale;
      full=full || (off==lenm1);
      off=noff;

      return full;
    }
  }

  //simple moving average filter
  public static class Smoother extends CoreComponent
  {
    int mlen;
    int mask;
    int offa;
    int offb;
    int olen;

    float fx;
    float[] ax;
    boolean full;

    public Smoother(int len)
    {
      // len here is log2 of the history size; the initial window is half of that history.
      mlen=1<<len;
      mask=mlen-1;
      ax=new float[mlen];
      setLength(mlen>>1);
    }

    //clear sum and history, keep the length
    public void reset()
    {
      setLength(1<<olen);
    }

    public void setLength(int len)
    {
      // Rounds len up to a power of two and records its log2 in olen. For example, len=100 gives
      // ipit=128 and olen=7 with a printed notice; len of 1 or less gives olen=0.
      int ipit=1;
      olen=0;
      for(;ipit<len;ipit<<=1,olen++);
      if(ipit!=len) System.out.printf("Smoother length modified from desired len=%d to len=%d\n",len,ipit);

      offa=0;
      // offb trails offa by ipit slots around the ring, so it reads the sample written ipit valid
      // calls earlier. The history therefore must hold at least ipit entries.
      offb=(offa-ipit)&mask;
      full=false;
      fx=0.0f;
    }

    public static final String handleAuto="sets,process=iix3";
    public static final String handleArgs="sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process";

    public static final String handleMethod_process="$process_ena=T,$fin=%1,$valid=%2,x=3,%0=$process";
    public float process(float fin,boolean valid)
    {
      //extract current sample
      float sum_x=fin;

      //store current sample
      ax[offa]=sum_x;

      //get current subtrahend
      float sx=full ? ax[offb] : 0.0f;
      // Example with Smoother(8).setLength(4): offb starts at 252 and reaches 255 on the fourth
      // valid call, which sets full. The fifth call then subtracts the first sample.
      full=full || (offb==mask);

      //update filter and roll history if valid
      if(valid)
      {
        // Only valid calls advance the ring and the sum. An invalid sample is written at offa but
        // overwritten by the next call, so it never enters the average.
        offa=(offa+1)&mask;
        offb=(offb+1)&mask;
        fx=fx+sum_x-sx;
      }

      // Dividing by 2^olen via divfp2 turns the sum of the window's samples into their mean.
      return divfp2(fx,olen);
    }
  }

  //primary object
  public static class CORE extends Core implements Modefs
  {
    //flags
    public double inFs;
    public double fSym;
    public int mod;
    public int debug;
    public float PLLBn;
    public float PLLMaxOff;
    public float cvsf;
    public float fw;
      
    //report variables
    public int icntLast;
    public int icntWrap;
    public double fSymAct;
    public double fCor;
    public double fTolr;
    public double fLast;
    public double pLast;
    public double tLast;
    public int eqSet;
    public int eqLast;
    public float ptime;
    public float pw;
    public float AMDes;
    public float minCV;
    public float lastCV;
    public float CVarExpAvg;
    public int lockCount;
    public int gsf;

    /**
     * p is the symbol-timing phase, a fraction advanced by dpinc on each loop pass. pcor is the
     * timing correction added to it, and pcora is pcor's slow average that poll reads back.
     */
    double p;
    double dp;
    double dpinc;
    int ntap;
    int nrpt;
    float lfp;
    float dpi;
    float fscl;
    float sadj;
    float amp2;
    float mags;
    float cva;
    float cvma;
    float cvpa;
    float pe;
    double padj;
    double pcor;
    double pcora;
    double fcora;
    double pUf;
    double pUfMax;
   
    //internal
    int agcLen;
    int cvsLen;
    int count;
    int icnt;
    int ocnt;
    float[] dpia;
    float[] dpib;
    CxTapBuf vd;
    CxTapBuf ve;
    RomF2Di rft;
    RomF2Di rfu;
    CellCenter ncc;
    Smoother ims;
    Smoother pes;
    Smoother cvs;
    Smoother cvms;
    Smoother cvps;
    float[] bftx;
    float[] bfty;
    /**
     * cdt is the 12-entry symbol history the equalizer reads. The newest four interpolator outputs
     * sit at the low indices.
     */
    CxFloat[] cdt;
    float pedge;
    float eqMu;
    int eqMode;
    float terr;
    float cfact;
    boolean ismhf;
    boolean ismgt;
    boolean iscva;
    boolean oxy;
    boolean doUp;
    Smoother cvfs;
    float cvfa;
    boolean endUpload;
    double poff;
    double pcy;
    CxFloat[] vi;
    CxFloat[] vc;
    CxFloat[] vs;
    CxFloat[] vo;
    CxFloat[] vx;
    float[] cftx;
    float[] cfty;

    public int init()
    {
      // Sets defaults only; open derives rates, buffers and filters from these values and any set
      // calls made before it.
      eqSet=0;
      dp=1.0;
      fw=1.0f;
      inFs=500e6;
      fSym=400e6;
      fTolr=-1.0;
      ntap=16;
      nrpt=32;
      fscl=1.0f;
      agcLen=2048;
      cvsLen=32;
      cva=1.0f;
      padj=10e-6;
      sadj=0.01f;
      AMDes=0.6f;
      PLLBn=0.002f;
      PLLMaxOff=0.01f;
      pw=0.25f;
      cfact=0.1f;
      pedge=0.5f;
      minCV=0.0f;
      lastCV=0.0f;

      // halo.state is -1 after init, 0 while open runs and after close, and 1 once open completes.
      halo.state=-1;

      return 0;
    }

    public void setEq(int eq)
    {
      //don't do anything until allocation is complete
      if(bftx==null)
      {
        // bftx is allocated in open, so before that only the request is kept; open replays it
        // through setEq(eqSet).
        eqSet=eq;
        eqLast=eq;
        return;
      }

      //initialize equalizer structure
      eqMode=0;
      putVars("eqMode");
      for(int i=0;i<8;bftx[i]=0.0f,bfty[i]=0.0f,i++);
      // Offsets 0..3 are half-symbol steps of dpi. Entries 5 and 6 are offset by +pw and -pw
      // symbols around entry 4; for example, dpi≈1.249 and pw=0.25 give about 1.561 and 0.937.
      for(int i=0;i<4;dpia[i]=dpib[i]=dpi*(i*0.5f),i++);
      dpib[4]=dpib[2];
      dpib[5]=dpib[4]+dpi*pw;
      dpib[6]=dpib[4]-dpi*pw;
      for(int i=4;i<4+3;dpia[i]=oxy ? dpib[i]+0.5f*dpi : dpib[i],i++);

      //train or toggle equalizer as needed
      if(eq==0)
      {
        // eq 0 seeds a single unity tap at index 0, scaled by mulfp2 with 8 like every tap;
        // process removes that scale with divfp2(...,8). Mode -2 loads these seed taps on the next
        // symbol.
        eqMu=mulfp2(172e-6f,8);
        bftx[0]=mulfp2(1.0f,8);
        for(int i=0;i<4;dpia[i]=oxy ? dpib[i]+0.5f*dpi : dpib[i],i++);
        eqMode=-2;
      }
      else
      {
        // The adaptation step grows linearly with eq, and the unity tap sits at the center index
        // 4, or is split over taps 3 and 4 for oxy. Mode -1 likewise loads the seed taps on the
        // next symbol.
        eqMu=mulfp2(eq*172e-6f,8);
        if(oxy)
        {
          bftx[3]=mulfp2(0.5f,8);
          bftx[4]=mulfp2(0.5f,8);
        }
        else bftx[4]=mulfp2(1.0f,8);
        eqMode=-1;
      }
      // While poll has doUp cleared, the new values stay local and nothing is pushed.
      if(!doUp) return;
      // If the equalizer is already running with eq>0 it goes straight to mode 1 without
      // reseeding. Otherwise the offsets and seed taps are pushed only when eq changed, or after
      // resetEq forced eqSet to -3.
      if(eq>0 && eqSet>0) eqMode=1;
      else if(eqSet!=eq) putVars("dpia,dpib,bftx,bfty");

      //push final eq
      eqLast=eq;
      eqSet=eq;
      putVars("eqMu,eqMode,fscl");
      if((halo.vbpr&0x1)!=0) System.out.printf("SetEq eq=%d mode=%d\n",eq,eqMode);
    }

    public void resetEq()
    {
      // -3 differs from any stored eq, so setEq always pushes fresh offsets and taps here.
      eqSet=-3;
      setEq(eqLast);
      lockCount=0;
    }

    public void setModType(String md)
    {
      // The modulation name selects a per-modulation table resource in lower case, handed to
      // setKeyFile.
      String mdF=String.format("nxm.iq.tbl.dmcfg_%s.tbl",md.toLowerCase());
      super.setKeyFile(mdF,false);
    }

    @Override
    public int set(String key,Value dv)
    {
      // Most values take effect at the next open, while EQ and RESYNC act at once. DDC_CVARALPHA
      // becomes a window length, so 0.03125 gives cvsLen 32.
      if(isMatch(key,"L:DEBUG")) debug=dv.toL();
      else if(isMatch(key,"S:MOD")) setModType(dv.toS());
      else if(isMatch(key,"D:FS")) inFs=dv.toD();
      else if(isMatch(key,"D:FSYM")) fSym=dv.toD();
      else if(isMatch(key,"F:FWF")) fw=dv.toF();
      else if(isMatch(key,"F:PW")) pw=dv.toF();
      else if(isMatch(key,"D:PADJ")) padj=dv.toD();
      else if(isMatch(key,"D:FTOLR")) fTolr=dv.toD();
      else if(isMatch(key,"L:EQ")) setEq(dv.toL());
      else if(isMatch(key,"L:RESYNC")) resetEq();
      else if(isMatch(key,"F:MINCV")) minCV=dv.toF();

      else if(isMatch(key,"S:IQ_MOD")) mod=dv.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
      else if(isMatch(key,"D:IQ_INFS")) inFs=dv.toD();
      else if(isMatch(key,"D:IQ_FSYM")) fSym=dv.toD();
      else if(isMatch(key,"L:AGC_BAVGSZ")) agcLen=dv.toL();
      else if(isMatch(key,"F:MMA_AMDES")) AMDes=dv.toF();
      else if(isMatch(key,"F:MMA_CFACT")) cfact=dv.toF();
      else if(isMatch(key,"F:DDC_CVARALPHA")) cvsLen=(int)(1.0/(dv.toF()));
      else if(isMatch(key,"F:DDC_CTPLLBW")) PLLBn=dv.toF();
      else if(isMatch(key,"F:DDC_MAXOFF")) PLLMaxOff=dv.toF();
      return 0;
    }

    @Override
    public int get(String key,Value dv)
    {
      // TOFF counts two input samples per icnt step, with wraps of the 32-bit counter tracked by
      // icntWrap in poll. For example, icnt=250e6 at inFs=500e6 gives 1.0 s.
      if(isMatch(key,"L:DEBUG")) dv.fromL(debug);
      else if(isMatch(key,"D:BOFF")) dv.fromD(fSymAct-fSym);
      else if(isMatch(key,"F:TIME")) dv.fromF(ptime);
      else if(isMatch(key,"D:FCOR")) dv.fromD(fCor-(fSymAct-fSym));
      else if(isMatch(key,"F:CVAR")) dv.fromF(CVarExpAvg);
      else if(isMatch(key,"F:DDC_CVAR")) dv.fromF(CVarExpAvg);
      else if(isMatch(key,"F:COFF")) dv.fromF(d2f(-pUf*inFs));
      else if(isMatch(key,"F:DDC_COFF")) dv.fromF(d2f(-pUf*inFs));
      else if(isMatch(key,"D:PCOR")) dv.fromD(pcora*2.0);
      else if(isMatch(key,"L:ICNT")) dv.fromL(icnt);
      else if(isMatch(key,"D:TOFF")) dv.fromD(((((long)icntWrap<<32)+icnt)*2L)/inFs);
      else return super.get(key,dv);
      return 0;
    }

    public void genFilt()
    {
      // Designs one Kaiser lowpass of nrpt*ntap points and splits it into nrpt phases of ntap
      // taps. The taps are right-aligned in 16 columns via outp, and the gain lost by the split is
      // restored by multiplying by nrpt.
      int len=nrpt*ntap;
      int outp=16-ntap;
      float[] fir=new float[len*2];

      Filters.genFirKais(1,fw/nrpt,0.0,0.05/nrpt,80.0d,fir,len);
      for(int k=0,i=0;i<ntap;i++)
      {
        for(int j=0;j<nrpt;j++,k+=2)
        {
          // k steps by 2, so only even-indexed fir entries are used. Both ROMs get identical
          // coefficients.
          rft.set(j,i+outp,fir[k]*nrpt);
        }
      }
      for(int k=0,i=0;i<ntap;i++)
      {
        for(int j=0;j<nrpt;j++,k+=2)
        {
          rfu.set(j,i+outp,fir[k]*nrpt);
        }
      }
    }

    public void setPLL()
    {
      //1 for mod types 12 and 13, 2 for others
      int dv=(mod==12 || mod==13) ? 1 : 2;
      // msub1 is 4/(2*2)=1.
      int msub1=OTAP/(SPS*2);

      //compute loop coefficients
      float zeta=0.707f;
      float bn=PLLBn/(zeta+0.25f/zeta);
      float dmp=1.0f+2.0f*zeta*bn+bn*bn;
      double kpI=(4.0f*bn*bn) / (dmp*dv*msub1);
      // Of these results only pUfMax reaches process, where it bounds the carrier integrator pUf
      // after each call. The default PLLMaxOff of 0.01 gives 0.012.
      double kpP=(4.0f*zeta*bn) / (dmp*dv*msub1);

      //set acquisition loop
      pUfMax=1.2*PLLMaxOff;
    }

    public int open()
    {
      halo.state=0;
      // dp is the input-to-symbol rate ratio. The defaults of 500e6 and 400e6 give 1.25, and
      // values of NP or more only print a warning.
      dp=inFs/fSym;
      dpinc=fSym/inFs;
      if(dp>=NP) System.out.printf("WARN: Sample Rate=%f out of range<2xBR for Baud Rate=%f using UWB demod NP=%d\n",inFs,fSym,NP);
      // The round trip through the dptx fixed-point form quantizes the step, and fSymAct reports
      // the rate that step actually yields.
      dpinc=dptx2d(d2dptx(dpinc));
      fSymAct=dpinc*inFs;
      if(fTolr<0.0) fTolr=0.1;
      oxy=(mod==8);
      // For mod 14 to 16, pedge is 0, so every symbol counts as an edge for the phase error
      // average.
      pedge=(mod==14 || mod==15 || mod==16) ? 0.0f : 0.5f;
      // ims below is Smoother(8), whose 256-entry history holds any window up to 128.
      agcLen=imin(128,agcLen);
      amp2=AMDes*AMDes;
      gsf=Modems.getGridSF(mod);
      cvsf=0.25f*gsf;

      //setup tap buffers and rom object
      vd=new CxTapBuf(OTAP,NP,16,-1);
      rft=new RomF2Di(OFILT,OTAP,16);
      rfu=new RomF2Di(OFILT,OTAP,16);

      //setup lookup object
      int llen=10;
      // llen=10 gives the 32-by-32 lookup grid and 1024-entry smoother histories for the CV
      // averages.
      ncc=new CellCenter(llen);
      ncc.setType(mod);

      //setup average power smoother
      int avgLen=8;
      ims=new Smoother(avgLen);
      ims.setLength(agcLen);

      //setup phase error smoother
      pes=new Smoother(avgLen);
      pes.setLength(4);

      //setup CV smoother
      cvs=new Smoother(llen);
      cvs.setLength(cvsLen);
      cvms=new Smoother(llen);
      cvms.setLength(cvsLen);
      cvps=new Smoother(llen);
      cvps.setLength(cvsLen);
      cvfs=new Smoother(llen);
      cvfs.setLength(cvsLen);

      //setup holding registers
      int hsize=2;
      int osize=4;
      vi=new CxFloat[NP];
      for(int i=0;i<NP;vi[i++]=new CxFloat());
      vs=new CxFloat[NP];
      for(int i=0;i<NP;vs[i++]=new CxFloat());
      vo=new CxFloat[NP+NP];
      for(int i=0;i<NP+NP;vo[i++]=new CxFloat());
      vc=new CxFloat[hsize];
      for(int i=0;i<hsize;vc[i++]=new CxFloat());
      // vx holds NPX=7 interpolator outputs: 0..3 feed the equalizer, while 4, 5 and 6 are the
      // center, late and early points for phase and CV.
      vx=new CxFloat[hsize+osize+1];
      for(int i=0;i<hsize+osize+1;vx[i++]=new CxFloat());

      //setup equalizers
      bftx=new float[NATAP];
      bfty=new float[NATAP];
      cftx=new float[NATAP];
      cfty=new float[NATAP];
      cdt=new CxFloat[hsize*6];
      for(int i=0;i<hsize*6;cdt[i++]=new CxFloat());

      //setup sync output buffers
      ve=new CxTapBuf(OATAP,NATAPC,8,2);

      //setup filter
      ntap=imin(ntap,16-2*d2i(ceil(2.0*dp)));
      dpib=new float[NPX];
      dpia=new float[NPX];
      dpi=d2f(dp*0.999);
      // genFilt uses ntap as reduced above: with dp=1.25, ceil(2.5)=3 leaves at most 16-6=10 taps.
      genFilt();

      //setup PLL
      setPLL();
      // Needs dpi, oxy and the buffers above, so it runs after them.
      setEq(eqSet);

      //initialize state
      p=0.0;
      lfp=0.0f;
      pcy=0.0;
      poff=0.0;
      pcor=0.0;
      pcora=0.0;
      fcora=0.0;
      icnt=0;
      icntLast=0;
      icntWrap=0;
      doUp=true;
      terr=0.0f;
      lockCount=0;

      System.out.printf("IQUWB NP=%d fSym=%f ntap=%d nrpt=%d spc=%d agclen=%d cvslen=%d oxy=%d ufMax=%f\n",NP,fSymAct,ntap,nrpt,SPS,agcLen,cvsLen,(oxy ? 1 : 0),pUfMax);

      halo.state=1;
      return 0;
    }

    /**
     * Runs until either stream stops, doing per-vector derotation and AGC, and per-symbol
     * interpolation, error tracking, equalization and one NP-sample output write.
     */
    public int process(Stream i,Stream o)
    {
      CxFloat tv1=CxFloat.stk();
      CxFloat sq=CxFloat.stk();
      CxFloat rot=CxFloat.stk();
      CxFloat errVec=CxFloat.stk();
      CxFloat lv=CxFloat.stk();
      CxFloat ls=CxFloat.stk();
      CxFloat csum=CxFloat.stk();

      boolean jump=false;
      // Negative eqMode means the seed taps are copied into cftx on each symbol; mode 1 enables
      // the oxy Q mixing and restricts timing adaptation to symbols where adapt holds.
      boolean en=eqMode<0;
      boolean xmod=eqMode!=1;
      boolean mixQ=oxy && eqMode==1;
      boolean adapt=false;
      while(i.rok && o.wok)
      {
        icnt++;

        //quadrature demodulate
        i.rdCIFA(vi,NP);
        // fscl is the rotator magnitude, so the AGC gain is applied together with the carrier
        // rotation. The carrier phase pcy steps by poff scaled through mulp2 each vector.
        float vcy=d2f(pcy);
        pol2recf(fscl,vcy,rot);
        pcy=frac(pcy+mulp2(poff,1));
        mulccA(rot,vi,vs,NP);
        vd.loadA(vs,NP);

        //set acag phase error
        if(ismhf)
        {
          // Proportional and integral paths of the carrier loop run only once the average power
          // has passed 0.25.
          poff=pUf+divp2(f2d(pe),9);
          pUf=pUf+divp2(f2d(pe),DGI);
        }
        // count counts down from agcLen, so the gain updates once every agcLen+1 vectors. It steps
        // by sadj toward amp2 and stays within 0.5..255.
        boolean en3=count==0;
        count=count==0 ? agcLen : count-1;
        if(en3)
        {
          ismhf=mags>0.25f;
          ismgt=mags>amp2;
          float add=fminf(fscl+sadj,255.0f);
          float sub=fmaxf(fscl-sadj,0.5f);
          if(ismgt) fscl=sub;
          else fscl=add;
        }

        //magnitude squared
        mulfc(fscl,vi[0],tv1);
        // Power is taken from the first sample of the vector only, after the AGC gain.
        float mag2=mag2f(tv1);
        mags=ims.process(mag2,true);

        //form current phase
        float pnow=d2f(frac(p+pcor));
        // A symbol instant falls in this vector when the corrected phase wraps. incs is the
        // remaining fraction of the previous phase times dpi; for example, lfp=0.9 and dpi≈1.249
        // give about 0.125.
        boolean symPresent=pnow<lfp;
        float incs=(1.0f-lfp)*dpi;
        lfp=pnow;
        p=frac(p+dpinc);

        //adaplt phase accumulator using an MMA
        boolean inc=!(cva<cvma && !(cvma<cvpa));
        // inc holds when cva>=cvma or cvma<cvpa, and dec when cva>=cvpa or cvma>=cvpa. Comparing
        // the CV at the center, +pw and -pw points decides the timing nudge, with inc taking
        // priority.
        boolean dec=!(cva<cvpa && cvma<cvpa);
        boolean tadapt=xmod || adapt;
        boolean doit=ismhf && symPresent && tadapt;
        if(doit)
        {
          if(inc) pcor+=padj;
          else if(dec) pcor-=padj;
        }
        // pcora follows pcor with weight 2^-DGB, which poll differences to estimate a frequency
        // correction.
        pcora=pcora-divp2(pcora,DGB)+divp2(pcor,DGB);

        //adaplt frequency accumulator using an MMA
        double preadj;
        if(!doit) preadj=0.0;
        else if(inc) preadj=1.0;
        else if(dec) preadj=-1.0;
        else preadj=0.0;
        fcora=fcora-divp2(fcora,16)+divp2(preadj,16);

        //do symbol rate stuff
        if(symPresent)
        {
          //do farrow always
          for(int c=0;c<NPX;c++)
          {
            float incsi=mulfp2(incs,1)+dpia[c];
            float incsq=mulfp2(incs,1)+dpib[c];
            CxFloat acc=CxFloat.stk();
            acc.x=0.0f;
            acc.y=0.0f;
            for(int i1=0;i1<RTAP;i1++)
            {
              CxFloat t=CxFloat.stk();
              float sx=rft.getrN(incsi,i1);
              float sy=rfu.getrN(incsq,i1);
              vd.get(i1,t);
              acc.x+=sx*t.x;
              acc.y+=sy*t.y;
            }
            dupcc(acc,vx[c]);
          }
          dupcc(vx[0],vo[0]);
          dupcc(vx[1],vo[1]);
          dupcc(vx[2],vo[2]);
          dupcc(vx[3],vo[3]);
            
          //get average constellation phase error
          boolean edge=fabs(vx[4].x)>pedge || fabs(vx[4].y)>pedge;
          // Only symbols with a component beyond pedge enter the phase error average, because
          // pes.process gets edge as its valid flag.
          float pval=ncc.processLUTp(vx[4]);
          pe=pes.process(pval,edge);

          //get average constellation CV
          ncc.processLUTx(vx[4],vx[5],vx[6],lv,ls);
          // The three CV averages compare squared error at the center, late and early points for
          // the timing decision above.
          cva=cvs.process(lv.x,true);
          cvpa=cvps.process(ls.x,true);
          cvma=cvms.process(ls.y,true);
          iscva=cva<62.5e-3f;

          //shift symbol history
          for(int i1=12;i1-- > 0;dupcc(i1<4 ? vx[3-i1] : cdt[i1-4],cdt[i1]));

          // The history shift just before this puts vx[3]..vx[0] in cdt[0..3] and moves older
          // entries up four places.
          ve.loadA(vo,4);

          //do DFE
          for(int n=0;n<NP;n++)
          {
            CxFloat accI=CxFloat.stk();
            CxFloat accQ=CxFloat.stk();
            accQ.x=0.0f;
            accQ.y=0.0f;
            accI.x=0.0f;
            accI.y=0.0f;
            for(int c=0;c<NATAP;c++)
            {
              CxFloat tq=CxFloat.stk();
              CxFloat tp=CxFloat.stk();
              CxFloat tr=CxFloat.stk();
              CxFloat tp2=CxFloat.stk();
              CxFloat tr2=CxFloat.stk();
              tq.x=cftx[c];
              tq.y=cfty[c];

              // For n=0 the taps read cdt[2..9] and cdt[3..10]; for n=1 they read cdt[0..7] and
              // cdt[1..8], so the highest index used is 10.
              CxFloat cq=cdt[(1-n)*2+c];
              tp.x=tq.x*cq.x;
              tp.y=tq.y*cq.y;
              tr.x=tq.x*cq.y;
              tr.y=tq.y*cq.x;
              // Complex product of tap and history sample; divfp2 with 8 removes the tap scaling
              // set by setEq.
              accQ.x+=divfp2(tp.x-tp.y,8);
              accQ.y+=divfp2(tr.x+tr.y,8);

              CxFloat ci=cdt[(1-n)*2+c+1];
              tp2.x=tq.x*ci.x;
              tp2.y=tq.y*ci.y;
              tr2.x=tq.x*ci.y;
              tr2.y=tq.y*ci.x;
              accI.x+=divfp2(tp2.x-tp2.y,8);
              accI.y+=divfp2(tr2.x+tr2.y,8);
            }
            vc[n].x=accI.x;
            vc[n].y=mixQ ? accQ.y : accI.y;
          }
          o.wrCFIA(vc,NP);

          //add values to CV plot
          CxFloat tIAC=vc[NP-1];
          float fval=ncc.processLUTf(tIAC);
          cvfa=cvfs.process(fval,true);

          //calculate ring error
          sq.x=tIAC.x*tIAC.x;
          sq.y=tIAC.y*tIAC.y;
          float rdist=sq.x+sq.y;
          // The ring error is looked up from the squared radius of the last equalizer output and
          // biased by terr from the center-tap term.
          float dynamicLoss=ncc.processLUTr(rdist);
          float adjLoss=dynamicLoss+terr;
          // Taps adapt only with settled AGC, a ring error under 0.25 and eqMode 1; the same flag
          // lets the next symbol adapt timing.
          adapt=ismhf && fabsf(dynamicLoss)<0.25f && !xmod;
           
          //final error
          float rerr=adjLoss;
          float mu=rerr*eqMu;
          errVec.x=mu*tIAC.x;
          errVec.y=mu*tIAC.y;
           
          //adapt filter
          csum.x=0.0f;
          csum.y=0.0f;
          for(int i1=0;i1<NATAP;i1++)
          {
            CxFloat ta=CxFloat.stk();
            CxFloat tb=CxFloat.stk();
            CxFloat tv2=CxFloat.stk();
            CxFloat tv3=CxFloat.stk();
            ve.get2(i1,tb,ta);

            // The update is the scaled error times the conjugate of the buffered sample, with tb
            // substituting in the Q part when mixQ is set.
            tv2.x=mulff(errVec.x,ta.x);
            tv2.y=mulff(errVec.x,-ta.y);
            tv3.x=mulff(errVec.y,mixQ ? tb.y : ta.y);
            tv3.y=mulff(errVec.y,mixQ ? tb.x : ta.x);
                  
            // csum is taken from the taps before this symbol's update.
            csum.x+=cftx[i1];
            csum.y+=cfty[i1];

            // While en holds, the seed taps overwrite the working taps on each symbol.
            if(en) cftx[i1]=bftx[i1];
            else cftx[i1]=adapt ? cftx[i1]+tv2.x+tv3.x : cftx[i1];

            if(en) cfty[i1]=bfty[i1];
            else cfty[i1]=adapt ? cfty[i1]+tv2.y+tv3.y : cfty[i1];
          }
           
          //use sum for center tap error
          float cfa=divfp2(csum.x,8);
          // For example, a real tap sum of 0.9 gives err=0.1 and, with cfact=0.1, terr=0.01.
          float err=1.0f-cfa;
          terr=cfact*err;
          jump=true;
          ocnt++;
        }
      }
      if(en && jump)
      {
        // After the first symbol with seed taps loaded, the mode turns positive (-1 to 1, -2 to 2)
        // and the carrier and timing loops restart from zero.
        eqMode=iabs(eqMode);
        pUf=0.0;
        poff=0.0;
        pcy=0.0;
        pcor=0.0;
      }
      pUf=sclip(pUf,pUfMax);

      return 0;
    }

    public int poll()
    {
      // Uploads are paused while the named fields are read back, then re-enabled.
      doUp=false;
      putVars("doUp");

      getVars("cvfa,pUf,pcora,icnt");

      //get time
      ptime=d2f(fmod(cpuTime(),86400.0));
      doUp=true;
      putVars("doUp");
      // Normalizes the averaged squared error by cvsf squared into dB with a floor of -60. For
      // example, cvfa=0.01 and cvsf=0.5 give about -14 dB.
      CVarExpAvg=fmaxf(-60.0f,10.0f*log10f(cvfa/(cvsf*cvsf)));
      if(icnt<icntLast) icntWrap++;
      icntLast=icnt;

      //check lock
      double tNow=(((long)icntWrap<<32)+icnt)*2L/inFs;
      boolean CVLocked=CVarExpAvg<minCV;
      // Hysteresis: four consecutive locked polls from 0 reach 4 and jump to 8. Falling back to 5
      // reports loss and sets -4, and reaching -4 resyncs the equalizer, which resets the count to
      // 0.
      if(CVLocked) lockCount++;
      else lockCount--;
      lockCount=imax(-4,imin(8,lockCount));
      if(lockCount==4)
      {
        System.out.printf("Demod acquired lock at %s\n",cpuDate());
        lockCount=8;
      }
      if(lockCount==5)
      {
        System.out.printf("Demod lost lock at %s\n",cpuDate());
        lockCount=-4;
      }
      if(lockCount==-4)
      {
        resetEq();
      }
      boolean isGoodCV=CVarExpAvg>-60.0f;
      if(isGoodCV) lastCV=CVarExpAvg;
      double dt=fmax(0.01,tNow-tLast);

      //get fcor
      double fAdj=2.0*(pcora-pLast)/dt;
      // fCor updates only while locked and when the new rate estimate is within fTolr*dt of the
      // previous one.
      if(CVLocked && fabs(fAdj-fLast)<fTolr*dt) fCor=fAdj;
      pLast=pcora;
      tLast=tNow;
      fLast=fAdj;

      return 6;
    }

    public int close()
    {
      halo.state=0;
      return 0;
    }
  }
}
