/*
 * Passes complex samples through unchanged apart from a gain Mfact, while measuring the input's
 * mean power and mean fourth moment block by block. process sums |z|² and |z|⁴ over blkSz samples
 * and stops at each block end, and the next call latches the sums into kmE2 and kmE4. getMFact
 * combines those moments with the Ke, Kn and Es constants that resetMod loads for the chosen
 * modulation, giving a gain clipped to 0.97–1.03. poll refreshes Mfact so that later process calls
 * scale by it. resetMod does nothing while halo.state is negative, and open sets the state to 0
 * before calling it.
 */
package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// nxm.iq.core.IQKMM — accumulates the second and fourth moments of the input
// over blocks of samples and scales the output by the factor Mfact.

public class IQKMM extends CoreFactory {

    // -----------------------------------------------------------------------
    public static class CORE extends Core implements Modefs {

        /**
         * set fills these: ModT from the MOD item list, Variant to choose between constant sets,
         * and BlockSz as the samples per moment block. resetMod reads ModT, Variant and BlockSz,
         * so a VARIANT or KMBS set after MOD takes effect only at the next MOD or open.
         */
        public int	ModT, BlockSz, NBlocks, Variant, Ignore, Debug;

       public static final int FLOW=1, AUTOLOCAL=1, BW=64;

        // ---- Internal state ----
        float	kmE2, kmE4, Mfact;
        /**
         * Ke and Es come from resetMod's table, and Kn is 2 after every reset. An Es of 0 or 1
         * makes getMFact return Mfact unchanged.
         */
        private float	Ke, Kn, Es;
        /**
         * scl2 and scl4 are the squared and fourth-power grid scale factors applied to the
         * moments. invBs is 1/blkSz computed in float, so a block size of zero gives Infinity
         * rather than an exception.
         */
        private float  	scl2, scl4, invBs;
        /**
         * These are the running sums of |z|² and |z|⁴ for the block in progress; they reach kmE2
         * and kmE4 only when a finished block is latched.
         */
        float   	sume2, sume4;
        int     	count, blkSz;
        /**
         * cntovr is raised when count reaches blkSz, which stops the process loop; the next
         * process call latches the sums and clears the flag. With a blkSz of 0 or less, the first
         * sample already ends the block.
         */
        boolean 	cntovr;

        // Compute Mfact from accumulated moments
        public float getMFact()
        {
            // Only modulations that resetMod gives an Es other than 0 or 1 adapt; every other
            // modulation gets back the last Mfact, which is 1 after a reset.
            if (Es == 0.0f || Es ==1.0f) return Mfact;
            // Averages the latched sums over the block and applies the grid scaling, so E2 is the
            // mean power and E4 the mean fourth moment.
            float E2 = kmE2 * invBs * scl2;
            float E4 = kmE4 * invBs * scl4;
            float disc = E2*E2*(16.0f - 4.0f*Ke*Kn) + 4.0f*E4*(Ke + Kn - 4.0f);
            if (disc < 0.0f) disc = 0.0f;
            // A negative discriminant is clamped to 0, which gives P1 = 0. With Kn 2 and Ke near
            // 1.34, 4-Ke-Kn is about 0.66, so P1 is sqrt(disc)/1.32 and never negative.
            float P1 = -1.0f * sqrtf(disc) / (-2.0f*(-Ke - Kn + 4.0f));
            float P2 = E2 - P1;
            // If either part is not positive, the ratio falls back to 25 dB, which makes MDR about
            // 316; otherwise MDR ends up equal to P1/P2.
            float MDR_dB = (P2 > 0.0f && P1 > 0.0f) ? 10.0f*log10f(P1/P2) : 25.0f;
            float MDR    = powf(10.0f, MDR_dB/10.0f);
            if (MDR == 0.0f) MDR = 0.00001f;
            float gamma = E2/Es - 1.0f/MDR;
            // Mfact is updated only when gamma lies strictly between 0.6 and 1.2, but it is
            // clipped on every call. Example: gamma 0.9 gives 1/sqrt(0.9) ≈ 1.054, which is
            // clipped to 1.03, while gamma 1.0 gives 1.0.
            if (gamma > 0.6f && gamma < 1.2f) Mfact = 1.0f/sqrtf(gamma);
            Mfact = clipf(Mfact, 0.97f, 1.03f);
            return Mfact;
        }

        // Load the modulation-dependent Ke/Es constants and reset the
        // block accumulators.
        public void resetMod()
        {
            int modT = ModT;
            if ( halo.state < 0) return;
	    // Modulation codes 9 and 10 reuse the constants and grid scale of code 12.
	    if( modT== 9 || modT == 10 ) modT = 12; 

            // The defaults leave Es at 0, and codes 6–16 set Es to 1; both keep Mfact at the 1 set
            // below. For codes 27 and 28, Variant chooses between two constant sets.
            Ke=0.0f; Kn=2.0f; Es=0.0f;
	    if( modT ==  6 && Variant == 0 ) { Ke=1.0f; Es=1.0f; }
	    if( modT ==  7 && Variant == 0 ) { Ke=1.0f; Es=1.0f; }
	    if( modT ==  8 && Variant == 0 ) { Ke=1.0f; Es=1.0f; }
	    if( modT == 12 && Variant == 0 ) { Ke=1.0f; Es=1.0f; }
	    if( modT == 13 && Variant == 0 ) { Ke=1.0f; Es=1.0f; }
	    if( modT == 14 && Variant == 0 ) { Ke=1.0f; Es=1.0f; }
	    if( modT == 15 && Variant == 0 ) { Ke=1.0f; Es=1.0f; }
	    if( modT == 16 && Variant == 0 ) { Ke=1.0f; Es=1.0f; }
	    if( modT == 24 && Variant == 0 ) { Ke=1.3200000f; Es= 1.111111f; }
	    if( modT == 25 && Variant == 0 ) { Ke=1.342653f;  Es= 0.806685f; }
	    if( modT == 26 && Variant == 0 ) { Ke=1.380952f;  Es= 0.857142f; }
	    if( modT == 27 && Variant == 1 ) { Ke=1.339847f;  Es= 0.697721f; }
	    if( modT == 27 && Variant == 0 ) { Ke=1.342653f;  Es= 0.677685f; }
	    if( modT == 28 && Variant == 1 ) { Ke=1.398857f;  Es= 0.770735f; }
	    if( modT == 28 && Variant == 0 ) { Ke=1.395294f;  Es= 0.755555f; }
	    if( modT == 29 && Variant == 0 ) { Ke=1.342f;     Es= 0.609677f; }
	    if( modT == 30 && Variant == 0 ) { Ke=1.398826f;  Es= 0.709677f; }

            float gf;
            Mfact=1.0f;
            sume2 = 0.0f; sume4 = 0.0f;
            count=0; cntovr = false;
            blkSz = BlockSz;
            invBs = 1.0f/blkSz;

	    gf=Modems.getGridSF(modT);
            // Example: a gf of 2 gives scl2 = (2/1.5)² ≈ 1.78 and scl4 ≈ 3.16.
            scl2 = (gf/(gf-0.5f)); scl2 *= scl2;
            scl4 = (scl2*scl2);
        }

        @Override public int set(String fc, CoreComponent.Value val)
        {
            if( isMatch(fc,"L:DEBUG")) Debug=val.toL();
            else
            if( isMatch(fc,"S:MOD"))
            {
		ModT=val.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,"
			+ "8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,"
			+ "16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
		// Changing modulation reloads the constants and clears the accumulators and Mfact at once,
		// even in the middle of a stream.
		resetMod();
	    }
            else
            if( isMatch(fc,"L:VARIANT") ) Variant=val.toL(); 
            else
            if( isMatch(fc,"L:KMBS" ) ) BlockSz=val.toL(); 
            else
            if( isMatch(fc,"L:KMNB" ) ) NBlocks=val.toL(); 
            else
            if( isMatch(fc,"L:KMIGNORE" ) ) Ignore=val.toL(); 
            else return super.set(fc,val);
            return 0;
        }

        /**
         * Reading MFACT recomputes the gain from the latched moments, and that recomputation can
         * itself change Mfact.
         */
        @Override public int get(String fc, CoreComponent.Value val)
        {
            if(      isMatch(fc,"L:DEBUG")) val.fromL( Debug );
            else
            if( isMatch(fc,"F:MFACT")) val.fromF(getMFact());
            else  return super.get(fc,val);
            return 0;
        }


        public int  open()
        {
            // State 0 gets resetMod past its negative-state guard; state 1 is set only after the
            // tables are loaded.
            halo.state = 0;
	    resetMod();
  	    halo.state = 1;
            return 0;
        }

        public int process(CoreComponent.Stream tt, CoreComponent.Stream ff)
        {
            CoreCommon.CxFloat tz = CoreCommon.CxFloat.stk();
	    CoreCommon.CxFloat fz = CoreCommon.CxFloat.stk();
 
            // The gain is read once per call, so a new Mfact from poll applies from the next call.
            float mfact=Mfact;

	    // A block that finished in the previous call is latched here, before any new sample is
	    // read, so kmE2 and kmE4 hold the sums of a complete block.
	    if( cntovr )
            {
                kmE2 = sume2;
                kmE4 = sume4;
                count=0;
                cntovr = false;
                sume2 = 0.0f;
                sume4 = 0.0f;
   	     }


            // The loop stops at the end of a block even when more input is ready, so each call
            // covers at most the remaining samples of one block.
            while( tt.rok && ff.wok && !cntovr )
            {
                // count is incremented before the test, so a blkSz of 4 ends the block on the
                // fourth sample.
                count++;
                cntovr = (count >= blkSz);
                tt.rdCF(tz);
                float re=tz.x;
                float im=tz.y;
                float a2= re*re + im*im;
                float a4 = a2*a2;
                sume2 += a2;
                sume4 += a4;
                fz.x = tz.x * mfact;
                fz.y = tz.y * mfact;
                ff.wrCF(fz);
            }

            return 0;
        }
  
        public int poll()
        {
            // Pulls the latched moments through getVars, recomputes Mfact, prints when halo.vbpr
            // has its 2 bit set, and pushes Mfact back with putVars.
            getVars("kmE2,kmE4");
            getMFact();
            if( 0!=(halo.vbpr&2) )
                 System.out.printf("KMM blkSz=%d E2=%f E4=%f mF=%f\n",
			blkSz,kmE2,kmE4,Mfact );
            putVars("Mfact");
            return 2;
        }

        public int close()
        {
            halo.state = 0;
            return 0;
        }
    }

    // -----------------------------------------------------------------------
    public static class ICE extends CoreNative
    {
        /**
         * ICE, VHS and CPU each declare a native alloc and use the same flow setting; JVM runs the
         * Java CORE itself.
         */
        public native long alloc();
        public ICE()  { setFlow(CORE.FLOW); }
    }

    // -----------------------------------------------------------------------
    public static class VHS extends CoreNative
    {
        public native long alloc();
        public VHS()  { setFlow(CORE.FLOW); }
    }

    public static class CPU extends CoreNative
    {
        public native long alloc();
        public CPU()  { setFlow(CORE.FLOW); }
    }

    public static class JVM extends CORE
    {
        public JVM() { setFlow(CORE.FLOW); }
    }
}
