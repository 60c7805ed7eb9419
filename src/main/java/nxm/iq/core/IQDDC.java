package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// IQDDC
// Digital Down Converter pipe factory : JVM,CPU,VHS,ICE Cores, in this class

public class IQDDC extends CoreFactory
{
    static public final int FLOW = 	1;
    static public final int BW = 	64;
    static public final int SOBW = 	32;
    static public final int MAXMAPO = 	10;
    static public final int MAXSMO = 	8;
	
	static public class JVM extends CORE
	{
	public JVM ()
		{
		this.setFlow(FLOW);
		}
	}
	
	static public class CPU extends CoreNative
	{
	public native long alloc();
	public CPU ()
		{
		this.setFlow(FLOW);
		}
	}
	
	static public class ICE extends CoreNative
	{
	public native long alloc();
	public ICE ()
		{
		this.setFlow(FLOW);
		}
	}

	static public class VHS extends CoreNative
	{
	public native long alloc();
	public VHS ()
		{
		this.setFlow(FLOW);
		}
	}

// CxDelay
static public class CxDelay extends CoreComponent
{
int		offi, offo, lenm;
float	[] ax;
float	[] ay;

public CxDelay(int log2LEN)
    {
    // The ring length must be a power of two for the mask wrap. The delay is len samples, and len
    // must be below the ring size.
    int size = 1 << log2LEN;
    ax = new float[size];
    ay = new float[size];
	lenm = size - 1;
	}
	
public void setLength(int len)
	{
	offi = len;
	offo = 0;
	}

public void process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo) 
	{
	ax[offi] = fi.x;
	ay[offi] = fi.y;
	offi = ((offi+1) & lenm);
	fo.x = ax[offo];
	fo.y = ay[offo];
	offo = ((offo+1) & lenm);
	}

public static final String handleAuto =
	"sets,process=iox1";
public static final String handleMethod_process =
	"$process_ena=T,$fi=%1,x=1,%2=$fo";
public static final String handleArgs =
    "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo";
}

// Smoother
static public class Smoother extends CoreComponent
{
int		mlen, mask, offa, offb;
float	scale;
double  fx;
float	[] ax;
boolean full;

public Smoother(int log2LEN)
    {
    mlen = (1 << log2LEN);
	mask = mlen-1;
    ax = new float[mlen];
	}
	
public void setLength(int len)
	{
	if (len > mask)
		{
		// Caps the window at mask, one less than the ring, so the write and read slots never
		// coincide.
		System.out.printf("Smoother length reduced from desired len=%d to max len=%d\n",len,mask);
		len = mask;
		}

	scale = 1.0f/len;
	offa = 0;
	// offb trails offa by len slots, so it reads the sample that leaves the window.
	offb = (offa - len) & mask;
	full = false;
	fx = 0;
	}

public void setInitial(float v)
	{
	// The window starts full of v, so the average falls from v as real samples replace it.
	java.util.Arrays.fill(ax,v);
	fx = v/scale;
	full = true;
	}

	public float process(float fin, boolean valid)
		{
		ax[offa] = fin;
		// Nothing is subtracted until offb first reaches the last slot. This keeps the unfilled
		// ring from draining the running sum.
		float pv = (full) ? ax[offb] : 0f;
		full = (full || (offb == mask));
		// Invalid samples overwrite the same slot without advancing, so only the last one counts
		// and it never enters the sum.
		if (valid)
			{
			offa = (offa+1) & mask;
			offb = (offb+1) & mask;
			fx += f2d(fin-pv);
			}
			
		return d2f(fx * scale);
		}


public static final String handleAuto =
	"sets,process=iix3";
public static final String handleMethod_process =
	"$process_ena=T,$fin=%1,$valid=%2,x=3,%0=$process";
public static final String handleArgs =
    "sets,i:process_ena,i:fptx:fin,i:valid,o:fptx:process";
}

// CellCenter
// received complex value Zin = x + jy
// maps to Zout = xout + j yout cell center
static public class CellCenter extends CoreComponent
{
int		OLUT, ILUT, NLUT, NCELL, nc; 	// LUT sizes, max cells, cell count
float	[] xc, yc;		// Cell Centers
int		olutm1, lutmsk, ilut;
float	[] xlut, ylut;			 		// NLUT entries: provides cell center
// input LUT
public CellCenter(int log2LUT)
	{
	OLUT = log2LUT / 2;		// index bits per axis
	ILUT = (1 << OLUT);
	NLUT = (1 << log2LUT);	// # LUT words
	NCELL = 1024;
	olutm1 = (OLUT-1);
	lutmsk = NLUT-1;
	xlut = new float[NLUT];
	ylut = new float[NLUT];	// remembers ZCC of appropriate symbol : that is CELL CENTER
	ilut = 0;
	}

public int getClosest(float xf, float yf, CoreCommon.CxFloat cc) // returns closest 
	// assumes ideal or closest mapping has been set
	// 1. calculates RSS distance proximity
	// 2. picks least distance
	// 3. returns the symbol index, its center in cc
	{
	int j = 0;
	float drss = 1;
	for (int i = 0; i < nc; i++)
		{
		float dx = xf - xc[i];
		float dy = yf - yc[i];		
		float r = sqrtf(dx*dx + dy*dy);
		// Ties go to the later cell. Distances over 1 never match, so a far point maps to cell 0.
		if (!(r > drss))
			{
			j = i;
			drss = r;
			}
		}

	cc.x = xc[j];		// return symbol in flt format
	cc.y = yc[j];
	return j;
	}

public void setType(int ModT,boolean direct)
	{
	CoreCommon.CxFloat cc = new CoreCommon.CxFloat();
	float scale = 2.0f/ILUT;
	int j = 0;
	cc.x = 1.0f;
	cc.y = 0.0f;
	xc = new float[NCELL];
	yc = new float[NCELL];
	// nc cells are read back into xc and yc, which have room for NCELL (1024) entries.
	nc = Modems.getSymbolMap(ModT,-1,1.0,2.0,16,xc,yc);
	
	for (int i = 0; i < ILUT; i++)
		{
		float y = -1 + (i+.5f)*scale;
		for (int k = 0; k < ILUT; k++, j++)
			{
			float x =  -1 + (k+.5f)*scale;
			// In direct mode no lookup is done, so every LUT entry keeps cc at 1+0j.
			if (!direct)
				getClosest(x,y,cc);
			xlut[j] = cc.x;
			ylut[j] = cc.y;
			}
		}
	}

public int processLUT(float x, float y, CoreCommon.CxFloat zcc)
{
// The row stride of 32 and the clip to 0..31 assume a 32 by 32 table, which is log2LUT 10 as used
// in open. Inputs are mapped from -1..1 onto the index range.
ilut = clipl(f2i(mulfp2(y + 1,olutm1)),0,31) << 5 	| 
	   clipl(f2i(mulfp2(x + 1,olutm1)),0,31);
zcc.y = ylut[ilut];
zcc.x = xlut[ilut];
return 1;
}

public static final String handleAuto =
	"sets,processLUT=iiox3";
public static final String handleMethod_processLUT =
	"$processLUT_ena=T,$x=%1,$y=%2,x=3,%3=$cout,%0=$processLUT_ret";
public static final String handleArgs =
    "sets,i:processLUT_ena,i:fptx:x,i:fptx:y,o:CxFptx:cout,o:processLUT_ret";
}

static public class CORE extends Core implements Modefs
{
public int InType, InMaxXfer, ModT, NoSmoothErr, SmoothErrTaps, Variant;
public float PLLBn;
public int Debug, PCTaps, CVTaps;
public float CVarThresh; 
public int DDMode, NSampsConv, NSampsConvCntr, EqOn, EqCheckCtr, EqCheck;
public double PLLGi, PLLGp;
public float CVarAlpha, CVarExpAvg;

// internal
int gsf;    // grid scale factor
float cvsf, gsfi;    // CVar scale factor
CellCenter ncc;
Smoother pes;	// phase error smoother
Smoother oes; // offset error smoother
Smoother cvs;	// complex variance smoother
CxDelay dly;
double pcy, pcor, pUf, pUfMax;  	// pll states
float cvavg, msqm;
double pllGp, pllGi;
int flags, kmmMOK;
float prot;
int irot, qual;

public int init()
    {	
    // defaults
    CVarAlpha = 0.004f;
    pUfMax = -1;
    PCTaps = 3;
	kmmMOK = 1;
	flags = 0;
   // exit
    halo.state = -1;
    return 0;
    }

public void setFreqOffset(double cofinc)
	{
	// pUfMax is zeroed while pUf is pushed and then restored, each one published separately.
	double uft = pUfMax;
	pUfMax = 0;
	putVars("pUfMax");
	pUf = cofinc;
	putVars("pUf");
	pUfMax = uft;
	putVars("pUfMax");
	}
	
public float getCenter()
	{
	return d2f(-pUf);
	}

public void setRotation(int k)
	{
	irot = k;
	putVars("irot");
	}
	
public void setPLLBW(float BW_out)
	{
	// PLL loop gains from the normalized loop bandwidth, damping .707
	
	int phhb = ((ModT <= 3) ? 1 : 0);      // no phase tracking for NONE,CW,AM,FM
    int ifreq = ((ModT == 12) || (ModT == 13)) ? 1 : 2;
	int ssb = 1;
	
	float bn = BW_out;
	// Loop gains come from bandwidth bn with damping 0.707. For example, bn 0.01 gives b of about
	// 0.00943.
	float b = bn / (.707f + .25f/.707f);
	float ozeat = 1+2*.707f*b+b*b;
	PLLGi = 4 * b * b/(ozeat * ifreq * ssb);
	PLLGp = 4 * 0.707f * b/(ozeat * ifreq * ssb);
	pllGp = (phhb > 0) ? 0 : PLLGp;
	pllGi = (phhb > 0) ? 0 : PLLGi;
	PLLBn = BW_out;
	putVars("pllGp,pllGi");
	}
	
public void resetMod()
	{
	// Only runs after open has created ncc; before that it returns without doing anything.
	if (halo.state < 0)
		return;
		
	boolean isLin = (ModT <= 3);
	boolean isDiff = (ModT == 9 || ModT == 10);
	boolean a4ph = (ModT == 11);
	ncc.setType(ModT,isLin);				// set ncc constellation
	gsf = Modems.getGridSF(ModT);
	cvsf = 0.25f * gsf;
	  		// init pll
	pcy = pcor = pUf = 0.0;
	setPLLBW(PLLBn);		// loop gains for this modulation
	// A negative pUfMax means no user limit, so a default is chosen per modulation type.
	if (pUfMax < 0.0) pUfMax = ModT >= 7 ? .001 : .02;
	msqm = (ModT <= 13) ? 1.0f : (ModT == 15) ? 0.15f : (ModT == 16) ? 0.15f : 0.25f;
	prot = (ModT == 9) ? .0625f : (ModT == 10) ? .1875f : 0f;
	flags = 0;
	flags = setBit(flags,1,isLin);
	flags = setBit(flags,2,isDiff);
	flags = setBit(flags,3,a4ph);
	putVars("ncc,cvsf,msqm,prot,flags");
	}

@Override

public int set( String key, CoreComponent.Value v )
	{
	if (isMatch(key,"L:DEBUG")) Debug = v.toL();
    else if (isMatch(key,"S:MOD"))
		{
		ModT = v.toItem( "NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
		resetMod(); 
		}
    else if (isMatch(key,"L:VARIANT")) Variant = v.toL();
    else if (isMatch(key,"L:SMOOTHERRTAPS")) SmoothErrTaps = v.toL(); 		
    else if (isMatch(key,"L:PCTAPS")) PCTaps = v.toL();
    else if (isMatch(key,"F:CVARTHRESH")) CVarThresh = v.toF();
    else if (isMatch(key,"F:CVARALPHA")) CVarAlpha = v.toF();
    else if (isMatch(key,"F:CTPLLBW")) setPLLBW( v.toF() ); 
	else if (isMatch(key,"D:MAXOFF")) pUfMax = v.toD(); 
    else if (isMatch(key,"L:KMOK")) kmmMOK = v.toL();
	else if (isMatch(key,"L:IROT")) setRotation( v.toL() );
    else if (isMatch(key,"F:COFF")) setFreqOffset( v.toD() );
    else return super.set(key,v);
	
    return 0;
	}

@Override

public int get( String key, CoreComponent.Value v )
	{
	if (isMatch(key,"L:DEBUG")) v.fromL(Debug);
    else if (isMatch(key,"F:CVAR")) v.fromF(CVarExpAvg);
    else if (isMatch(key,"F:ESN0")) v.fromF(10*log10f(1.0f/fmaxf(1.0e-8f,cvavg/(cvsf*cvsf))-1.0f));
    else if (isMatch(key,"F:COFF")) v.fromF( getCenter() );
    else if (isMatch(key,"F:CTPLLBW")) v.fromF(PLLBn);
	else return super.get(key,v);
	
    return 0;
	}

public int open()
    {
	halo.state = 0;					// sync
	// CVTaps is 1/CVarAlpha; the default 0.004 gives 250.
	CVTaps = (int) (1.0f / CVarAlpha);
	ncc = new CellCenter(MAXMAPO);		// create NCC object
	cvs = new Smoother(MAXSMO);	// cmplx var smoother
	cvs.setLength(CVTaps);
	cvs.setInitial(1.0f);
	pes = new Smoother(MAXSMO);	// phase err
	pes.setLength(SmoothErrTaps);
	oes = new Smoother(MAXSMO);	// offset error
	oes.setLength(PCTaps);
	dly = new CxDelay(MAXSMO);
	// Delays the sample by half the offset smoother length so it lines up with the smoothed
	// offset.
	dly.setLength( (PCTaps >> 1));  // delay by PCTaps>>1 samples
    resetMod();						// forces ncc map, resets others
	halo.state = 1;
	return 0;

    }

public int process(CoreComponent.Stream si, CoreComponent.Stream so)
	{
	CoreCommon.CxFloat p = CoreCommon.CxFloat.stk();
	CoreCommon.CxFloat syd = CoreCommon.CxFloat.stk();  // symbol delay
	CoreCommon.CxFloat ps = CoreCommon.CxFloat.stk();	// phase sine val
	CoreCommon.CxFloat phrot = CoreCommon.CxFloat.stk(); 
	CoreCommon.CxFloat cc = CoreCommon.CxFloat.stk();
	CoreCommon.CxFloat perr = CoreCommon.CxFloat.stk();	// point error
	CoreCommon.CxFloat perrS = CoreCommon.CxFloat.stk();
	CoreCommon.CxFloat xy0 = CoreCommon.CxFloat.stk(); 
	CoreCommon.CxFloat a4n = CoreCommon.CxFloat.stk();
	CoreCommon.CxFloat perrraw = CoreCommon.CxFloat.stk();

	float psi; 	// phase quadrant shift
	double pn;
	int iny;

	boolean bypin = kmmMOK > 0;
	boolean wabout = getBit(flags,1);
	boolean byprot = getBit(flags,2);
	boolean diffrot = getBit(flags,3);
	
	// READ/WRITE Loop
	while(si.rok && so.wok)
		{
		// 0 read : read a complex sample
		si.rdCF(p);			
		// The differential modes step prot by 1/8 turn for each sample. Mode 9 and 10 flip its
		// sign each sample, and other modes keep it at 0.
		psi = d2f(pcy) + prot;
		if (diffrot)
			prot = fracf(prot + .125f);
		else
			prot = byprot ? -prot : 0f;
		pn = pcy-pcor;
		pcy = frac(pn); // wrap phase
		 
//1 rotate input by psi
		sincoscf(psi,ps); // sin,cos of psi in .x, .y

//2 complex multiply by phase shift cos/sin
		perrraw.x = p.x*ps.x + p.y*ps.y;
		perrraw.y = p.y*ps.x - p.x*ps.y;
		float e = perrraw.x * perrraw.x + perrraw.y * perrraw.y;
		float emag = sqrtf(e);
		
//3 symbol lookup : derives the closest symbol (grid point)
		ncc.processLUT(perrraw.x,perrraw.y,cc);
	
		perr.x = perrraw.x - cc.x; // point error
		perr.y = perrraw.y - cc.y;
	
	perrS.x = perr.x*cvsf;
	perrS.y = perr.y*cvsf;
	float perrSmag = perrS.x*perrS.x + perrS.y*perrS.y;	// scaled squared error

	// smoothed error variance
		cvavg = cvs.process(perrSmag,true);
	
	// rotate by conjugate of the cell center
		xy0.x = cc.x*perrraw.x + cc.y*perrraw.y;  // Cell mapped complex rotate
		a4n.x = divfp2(xy0.x,1);	// halve
		xy0.y = cc.y*perrraw.x - cc.x*perrraw.y;  // Cell mapped complex rotate
		a4n.y = divfp2(xy0.y,1);	// halve
		float fv = atan2cf(a4n.y,a4n.x); // phase error
		if (wabout)
			so.wrCIxy(F2I(emag),F2I(fv));
	
		boolean vefl = cvavg < .01f;
		// Only points with squared magnitude below msqm feed the phase smoother.
		boolean valid = e < msqm;
		float pnerr = pes.process(fv,valid);  // smoothed phase err
		qual = getPBBS(0,wabout);
		qual = getPBBS(qual,bypin);
		qual = getPBBS(qual,vefl);
		qual = getPBBS(qual,true);

//4 PLL loop update
		pUf += pllGi * pnerr;	// increment composite phase correction signal
		pcor = pUf + pllGp* pnerr;

		// The rotation adds irot in quarter turns.
		float avef = oes.process(fv*emag,true) + divfp2(i2f(irot),4);	// smoothed phase offset plus rotation
	
	// delay the rotated input
		dly.process(perrraw,syd);
	
		sincoscf(avef,phrot);		// sin,cos of avef in .x, .y

		// rotate the delayed sample by the offset
		perrraw.x = syd.x*phrot.x - syd.y*phrot.y;
		perrraw.y = syd.y*phrot.x + syd.x*phrot.y;
		
		// pack y, qual, x, irot
		iny = getPBS(0,F2I(perrraw.y),15,4);
		iny = getPABS(iny,qual,4);
		iny = getPBS(iny,F2I(perrraw.x),15,4);
		iny = getPABS(iny,irot,4);
		
		if (!wabout)
			so.wrL(iny);				// write packed symbol
		}
	// The range check runs once per call, not per sample, so a value out of range resets pUf to 0
	// after the batch.
	if (Math.abs(pUf) > pUfMax)
		{
		if ((halo.vbpr & 2) != 0)
			System.out.printf("pUf=%f OoR=%f : Resetting.\n",pUf,pUfMax);
    	pUf = 0.0;	// PLL out of range: reset
    	}
	return 0;
	}

public int poll()
	{
	getVars("pUf,cvavg");
	// dB: 10 log10(cvavg/(cvsf*cvsf))
	CVarExpAvg = fmaxf(-80.0f,10.0f*log10f(cvavg/(cvsf*cvsf)));
	return 2;
	}

public int close()
	{
	if ((halo.vbpr & 1) != 0)
		System.out.printf("IQDDC CVAvg=%f\n",cvavg);
    halo.state = 0;
    return 0;
    }
}

}
