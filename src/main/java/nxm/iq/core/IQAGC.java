package nxm.iq.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// IQAGC
// Automatic Gain Control pipe factory : JVM,CPU,VHS,ICE Cores, in this class

public class IQAGC extends CoreFactory
{
    static public final int FLOW = 	1;
    static public final int PIPE = 	-1;
    static public final int SIBW = 	32;
    static public final int BW = 	64;
	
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

static public class CORE extends Core
{
	public float	Alpha;
	public float	OutlFact;
	public float   OutlMFact;
	public float	MaxFactor;
	public float	MinFactor;
	public int		BAvgSz;		// option to set block average size (measurement period)
	public int		BAvgSS;
	public int		Debug;	// debug flag/level
	
	// block average ranges (scaled by AMDes) and the matching factor adjustments
	public static final float []   RANGES = {0.5f,0.9f,0.99f,1.01f,1.1f,2.0f,5.0f};
	public static final float []   ADJUSTS = {1.99f,1.11f,1.001f,1.0f,0.999f,0.9f,0.5f};
			
	// internal state/data
	float	AMDes;
	int		blkAvgSz;
	float	blkSum;
	float	factor;
	float	maxfact;
	float	facAdj;
	int		count;	// used to count into block averager
	int		p2div;  // power of 2 divisor
	boolean	cntovr; // counter overflow
	boolean	blkOk;	// OK to pass, blkAvg in Target factor region: used to gate passing of samples
	boolean finit;	// fast block 1 init flags
	float   [] franges; // set in open
	float   [] fadjusts; // set in open

	public int init()
		{	
		// defaults
		Alpha = 0.0025f;
		OutlFact = 2.5f;
		OutlMFact= 1.2f;
		BAvgSz = -1;
		BAvgSS = -1;
		AMDes = 0.707f;
		MaxFactor = 64;
		MinFactor = 0.5f;
		finit = false;
		
		// exit
		halo.state = -1;
		return 0;
		}
		
	public void throttle(int t)
		{
		// A positive t caps the gain at MinFactor, otherwise at MaxFactor. The cap applies from
		// the next block update.
		maxfact = (t>0) ? MinFactor : MaxFactor;
		putVars("maxfact"); // throttle
		}
		
       // Set Value
     //* @param  key		The key designation of the property
     //* @param  v		The new value for the property
    @Override

	public int set(String key, CoreComponent.Value v)
		{

		if (isMatch(key,"L:DEBUG")) Debug = v.toL();
		else if (isMatch(key,"F:ALPHA")) Alpha = v.toF();
		else if (isMatch(key,"F:AMDES")) AMDes = v.toF();
		else if (isMatch(key,"F:OUTLFACT")) OutlFact = v.toF();
		else if (isMatch(key,"F:OUTLMFACT")) OutlMFact = v.toF();
		else if (isMatch(key,"F:MAXFACTOR")) MaxFactor = v.toF();
		else if (isMatch(key,"F:MINFACTOR")) MinFactor = v.toF();
		else if (isMatch(key,"L:BAVGSZ")) BAvgSz = v.toL();
		else if (isMatch(key,"L:BAVGSS")) BAvgSS = v.toL();
		else if (isMatch(key,"L:FASTINIT")) finit = v.toL() > 0;
		else return super.set(key,v);
		
		return 0;
		}
   // Get Value
	//* @param  key		The key designation of the property
	//* @param  v		The parameter used to store the value of the property
    @Override

	public int get(String key, CoreComponent.Value v)
		{
		if (isMatch(key,"L:DEBUG")) v.fromL(Debug);
		else if (isMatch(key,"F:ALPHA")) v.fromF(Alpha);
		else if (isMatch(key,"F:AMDES")) v.fromF(AMDes);
		else if (isMatch(key,"F:OUTLFACT")) v.fromF(OutlFact);
		else if (isMatch(key,"F:OUTLMFACT")) v.fromF(OutlMFact);
		else if (isMatch(key,"F:MAXFACTOR")) v.fromF(MaxFactor);
		else if (isMatch(key,"F:MINFACTOR")) v.fromF(MinFactor);
		else if (isMatch(key,"L:FASTINIT")) v.fromL(finit ? 1 : 0);
		else if (isMatch(key,"L:BAVGSZ")) v.fromL(BAvgSz);
		else if (isMatch(key,"L:BAVGSS")) v.fromL(BAvgSS);
		else  return super.get(key,v);
		
		return 0;
		}
    

	public int open()
	{
		halo.state = 0; // sync
		// Block length is 1/Alpha, or BAvgSz when it is positive, rounded up to a power of two.
		// The default Alpha of 0.0025 gives 400, which becomes 512.
		blkAvgSz = d2i(1.0f/Alpha);
		if (BAvgSz > 0)
		    blkAvgSz = BAvgSz; // user specified override
		p2div = pow2ge(blkAvgSz); // get p2 divisor
		blkAvgSz = power2ge(blkAvgSz); // set count limit
		
		blkOk = false;
		cntovr = false;
		count = 0;
		blkSum = 0.0f;
		factor = 1.0f;
		maxfact = MaxFactor;
		facAdj = 1.0f;

		// init range arrays
		// ============================================     
		franges = new float[RANGES.length];
		fadjusts = new float[RANGES.length];
		for (int i=0;i < RANGES.length;i++)
			{
			// Ranges scale with the target level, so with AMDes 0.707 range 3 spans about 0.700 to
			// 0.714.
			franges[i]  = AMDes * RANGES[i];
			fadjusts[i] = ADJUSTS[i];
			}

		// exit
		halo.state = 1;
		return 0;
	}
	
	public int process(CoreComponent.Stream si, CoreComponent.Stream so)
	{
		CoreCommon.CxFloat fi = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat fo = CoreCommon.CxFloat.stk();
		CoreCommon.CxFloat fc = CoreCommon.CxFloat.stk(); // clipped output
		CoreCommon.CxFloat fo2 = CoreCommon.CxFloat.stk(); // squared components
		
		// wrap up blk avg		
		if (cntovr)
			{
			// block ave exit - process at end of block, before freeing block
			int range = 0;
			// Runs at the top of the next call once a full block was counted, so the factor and
			// gate change only between blocks. blkAvgSz is a power of two, so dividing by p2div
			// gives the mean magnitude.
			float nblkAvg = divfp2(blkSum,p2div);
			
			float ablkAvg = invf(nblkAvg); // inverse of block average
			// Scans from the top range down, so the last match is the lowest range above the mean.
			// A mean above every range leaves range at 0 and facAdj at its previous value.
			for (int i = 6;i >= 0;i--)
				if (nblkAvg < franges[i])
					{
					facAdj = fadjusts[i];
					range = i;
					}
			
			// gate on when in target range, stay on while in ranges 1..5
			if (finit)
				blkOk = true;
			else
				blkOk = blkOk ? (range >= 1 && range <= 5) : range == 3;
								
			// set factor: if finit, done in 1 block
			float facnew = ablkAvg * AMDes;
			float factot = factor * facAdj;
			// Normal blocks step the factor by facAdj and cap it at maxfact. Fast init jumps
			// straight to AMDes over the mean, uncapped, unless the block was silent (mean 0).
			factor = (finit && nblkAvg > 0) ? facnew : ((factot > maxfact) ? maxfact : factot);

			cntovr = false;
			count = 0;
			blkSum = 0.0f;
			finit = false; // fast init applies to the first block only
			}
		
		// read write E
		while (si.rok && so.wok && !cntovr)
			{
			count++;	
			// cntovr ends the loop at the block boundary, so the block wrap-up runs before any
			// sample of the next block.
			cntovr = (count >= blkAvgSz);
			
			// read
			si.rdCIF(fi);		// read sample data
			
			// scale and clip
			fo.x = factor * fi.x; 
			fo.y = factor * fi.y;
					
			// Clipping bounds each component, so the block magnitude sum stays bounded however
			// large factor grows.
			fc.x = sclipf(fo.x, 1.5f);
			fc.y = sclipf(fo.y, 1.5f);
			
			fo2.x = fc.x * fc.x; 
			fo2.y = fc.y * fc.y; 		// E
			float ebsqx = sqrtf(fo2.x + fo2.y); 
	
			// this is an ACC
			blkSum += ebsqx;

			// 5 write
			if (blkOk)
				so.wrCF(fc); // blkOk gates sample flow
			} // write loop
			
		return 0;
	}
	
	public int close()
		{		
		// exit
		halo.state = 0;
		return 0;
		}

}
}
