/*
 * Adaptive complex equaliser that outputs one sample per symbol and steers output magnitudes
 * toward the ring radii of the constellation. Each input sample is scaled by amdes and pushed into
 * two delay lines. On every sps-th sample, the weights vt absorb the pending corrections va and
 * filter vd into one output. A new va is then formed from the ring error, read from Ringer's
 * table, and the delay line ve. resetMod loads the radii and scale factors from Modems and reseeds
 * the weights; it does nothing until open, because init leaves halo.state at -1 and open creates
 * the ring table and buffers.
 */
package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// nxm.iq.core.IQMMA — multi-modulus adaptive equaliser.
// Each output symbol the taps vt are advanced by the correction va, which is
// derived from the ring-distance error of the output and the delayed input.

public class IQMMA extends CoreFactory {

	/**
	 * SPS caps the samples per symbol and MTAP caps the total taps. ORINGLUT of 12 gives a
	 * 4096-entry ring table. MUSHF is the shift passed to mulfp2 and divfp2 for mu, the output sum
	 * and the tap-sum error.
	 */
	public static final int FLOW=1, BW=64, SPS=2, ORINGLUT=12;
	/**
	 * OTAP, OTAQ and PTAP are passed only to the buffer constructors in open.
	 */
	public static final int OTAP=5, OTAQ=6, MTAP=30, PTAP=8, MUSHF=9;

    // -----------------------------------------------------------------------
    // Lookup table of the squared-radius error to the nearest ring, indexed by magnitude.
    public static class Ringer extends CoreComponent
    {
      
	/**
	 * nlut is 2^xr entries, lutmsk is the top index, and olutm1 is the shift processLUT uses. With
	 * xr 12 that is 4096 entries, mask 4095 and shift 11.
	 */
	int nr, nlut, olutm1, lutmsk;
        float rb[], rdif[];
        public Ringer ( int xr ) { nlut=(1<<xr); olutm1=xr-1; lutmsk=nlut-1;  rdif = new float[nlut]; }

        public static final String handleAuto   ="sets,processLUT=ix3";
        public static final String handleMethod_processLUT="$processLUT_ena=T,$plut=%1,x=3,%0=$processLUT_ret";
        public static final String handleArgs="sets,i:processLUT_ena,i:fptx:plut,o:fptx:processLUT_ret";

        /**
         * Returns r² - v² for the ring radius r nearest to v, with ties keeping the earlier ring.
         * Example: rings 1 and 2 with v 1.2 pick 1 and return 1 - 1.44 = -0.44, while v 0.8
         * returns 0.36. setRings must first have stored at least one ring.
         */
        public float findClosest( float v )
        {
            float v1 = rb[0], d1 = fabsf(v-v1);
            for( int ig = 1; ig < nr; ig++ )
            {
                float v2= rb[ig], d2=fabsf(v-v2);
                if( d2<d1) { d1=d2; v1=v2; }
            }
            return (v1*v1-v*v);
        }

        /**
         * Copies the first nn radii, then fills the table with findClosest at magnitudes i*2/nlut,
         * covering 0 up to just under 2. For example, entry 1024 of 4096 stands for magnitude 0.5.
         */
        public void setRings( int nn, float rr[] )
        {
             nr=nn;
            rb=new float[nr];
            for( int ig = 0; ig< nr; ig++ )
		rb[ig]=rr[ig];

            for( int i=0; i< nlut; i++ )
                rdif[i]=findClosest( i*2.0f/nlut);
        }

        public float processLUT(float x )
        {
            // The index is x scaled by mulfp2 with olutm1 and clamped to lutmsk, so any magnitude
            // past the end of the table reuses its last entry.
            int xt = imin(lutmsk, f2i(mulfp2(x,olutm1)));
            return rdif[xt];
        }
    }

    // -----------------------------------------------------------------------
    public static class CORE extends Core implements Modefs {

        /**
         * eqInSps and eqTaps are the requested values; open caps them and derives sps and nft from
         * them, so SPS and TAPS changes matter only at the next open.
         */
        public int eqInSps, eqTaps;
        public float eqMu, eqResetWeights, eqCMAR2;
        public int eqMode, eqQPType, eqQPVariant, eqDebug, eqWType;
	public static final String eqModeList = "Off,On,Reset,Restart,Dump";
        /**
         * The EQ_* codes are indices into eqModeList, in the same order.
         */
        public static final int EQ_OFF=0, EQ_ON=1, EQ_RESET=2,EQ_RESTART=3,EQ_DUMP=4;


	// Set initial system weights based on symmetric window function
	public void initWeights( int WinType )
	{
	    	int mid, midp1, midm1;
		float d;

		// Example: an nft of 5 gives a mid of 2, so the three-tap shape puts 128, 256 and 128 on
		// taps 1–3, and the two-tap shape puts 256 on taps 2 and 3.
		mid= nft/2;
		// The taps are zeroed, then a centre spike is placed. Both shapes sum to d=512. open keeps
		// nft at 3 or more so mid-1 and mid+1 are valid taps.
		midm1=mid-1;
		midp1 = mid + 1;

		// vt is put in mode 0, the mode process uses while adapting, before it is zeroed and
		// seeded.
		vt.setRdOnly(0);
		for (int t = 0; t < nft; t++)  vt.setxy( t, 0.0f, 0.0f);

		

		d= 512.0f;
		if (WinType == 1)
		{
			vt.setxy ( mid, d / 2.0f, 0);
			vt.setxy ( midp1, d / 2.0f, 0);
		}
		else
		{
			vt.setxy ( midm1, d / 4.0f, 0);
			vt.setxy ( mid, d / 2.0f, 0);
			vt.setxy ( midp1, d / 4.0f, 0);
		}
   
		if( 0!= (halo.vbpr&1) )
		System.out.printf("Init MMA weights, taps=%d\n",mid);
	}

	// Zero all signal-history delay lines
	public void initData()
	{
        	// Both delay lines carry the amdes-scaled input: vd feeds the filter and ve feeds the
        	// weight update. Zeroing them drops samples left over from the previous modulation.
        	for (int t = 0; t < nft; t++) vd.setxy( t, 0.0f, 0.0f);
        	for (int t = 0; t < nft; t++) ve.setxy( t, 0.0f, 0.0f);
	}

        /**
         * vt holds the weights. va holds the correction computed after each output symbol, which
         * is added into vt at the start of the next symbol rather than at once.
         */
        CoreComponent.CxRamBuf vt, va;
        CoreComponent.CxTapBuf vd, ve;
	Ringer   ring;

        public void setEqTaps( int ntaps )
        {
            // A zero or negative count is ignored; the value is used only when open derives nft.
            if(ntaps>0) eqTaps = ntaps;
        }
         
	int nft, nsp;
        float amdes, mu, cfact, cvfact, eqCost;
 	/**
 	 * adapt follows eqMode == EQ_ON and chooses vt's read-only mode in process.
 	 */
 	boolean adapt;

        private void setMu( float rate )
        {
                eqMu=rate;
		// mu is eqMu scaled by mulfp2 with MUSHF, and it is pushed with putVars.
		mu = mulfp2(eqMu,MUSHF);  
		putVars("mu");
        }

        private void setEq( int x )
        {

		// DUMP only prints vt and va, leaving eqMode and adapt unchanged.
		if (x == EQ_DUMP)
		{
			vt.print();
			va.print();
			return;
		}

		if ((x == EQ_RESET) || (x == EQ_RESTART))
		{

    			if( 0!= (halo.vbpr&1) )
			System.out.printf("Set MMA eq, eq=%d mode=%d\n",eqMode,x);
			
	   		// Adaptation is switched off before the weights are reseeded. eqWType is then flipped
	   		// with 1 - eqWType, so when it holds 0 or 1, repeated resets alternate between the
	   		// three-tap and two-tap shapes.
	   		adapt= false;
			putVars("adapt");
			initWeights(eqWType);
			eqWType = 1 - eqWType;
			putVars( "va" );
			putVars( "vt" );
			// RESTART resumes adapting, while RESET stays in RESET with adapt false until EQ is
			// set ON.
			if( x == EQ_RESTART ) x = EQ_ON;
		}
		    eqMode = x;
			adapt = (eqMode == EQ_ON);
		putVars("adapt");
	}

	// Derived
	int sps;
	int ovc;		                // 1 or 2
        float FICLP;


	public void restartEq()  {  setEq(EQ_RESTART); }
        public int getEq() { return eqMode; }

        public void resetMod( int mode )
	{
           int modT=eqQPType;

	    if( 0!= (halo.vbpr&1) )
	    	System.out.printf("MMA reset mod=%d\n",modT);

	    float x[], y[];  
	    float radii[];

	   // These are scratch tables for the symbol map and the ring radii, sized for 1024 points and
	   // 256 rings.
	   x = new float[1024];
	   y = new float[1024];
	   radii = new float[256];

	    int nsym, nrings;

	    // init sets the state to -1, so a MOD set before open only stores eqQPType; open later
	    // runs this method with state 0.
	    if ( halo.state < 0) return;

	    if (modT== 9 || modT == 10 ) modT = 12; 
	    // Modems fills x and y with the constellation and returns the point count, then derives
	    // nrings radii from those points for the ring table.
	    nsym = Modems.getSymbolMap( modT, 2, 1.0,1.0, 1, x, y );
	    nrings = Modems.getRings(modT,nsym, x,y, radii);
	    // The value is divided by 0.707, as in the AMDES setter, so a value of 0.707 gives an
	    // input scale of 1.
	    amdes = Modems.getAMDes( modT, nsym,x ,y) / 0.707f; 
	    cfact = Modems.getCFact(modT);
   
	    ring.setRings( nrings, radii );

            putVars("amdes,cfact,ring");

  	    initData();

    	    // With RESET or RESTART, setEq seeds the weights again with the same eqWType and then
    	    // flips it.
    	    initWeights(eqWType);
  	    setEq(mode);
	}

	public int init()
	{
	    // The defaults are EQ on, modulation code 7 and the three-tap seed; state -1 keeps
	    // resetMod inert until open.
	    eqResetWeights=2.0f;
	    eqCMAR2=1.0f;
	    eqMode=EQ_ON;
	    eqQPType=7;
	    eqQPVariant=0;
	    eqWType=0;

	    cfact=0.010f;
	    amdes=1.0f;
	    FICLP= 1.90f;
	    halo.state = -1;
            return 0;
        }


        @Override public int set( String fc, CoreComponent.Value val )
        {

            if(       isMatch(fc,"L:DEBUG"))  eqDebug = val.toL();
            else
            if( isMatch(fc,"S:MOD"))
            {
                   // Resets with EQ_RESTART, so changing modulation always restarts adaptation.
                   eqQPType=val.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM"); resetMod(EQ_RESTART);
	    }
            else
            if( isMatch(fc,"S:VARIANT" ) ) eqQPVariant=val.toL(); 
            else
            if( isMatch(fc,"F:MU")) setMu(val.toF());
            else
            if( isMatch(fc,"F:CFACT")) cfact=val.toF();
            else
            if( isMatch(fc,"F:CVFACT")) cvfact =val.toF();
            else
            if( isMatch(fc,"F:AMDES")) amdes=val.toF()/0.707f;
            else
            if( isMatch(fc,"L:SPS"  ))   eqInSps = val.toL();
            else
            if( isMatch(fc,"L:TAPS" ))  setEqTaps(val.toL()); 
            else
            if( isMatch(fc,"S:EQ"   ))  setEq(val.toItem(eqModeList));
            else
            if( isMatch(fc,"L:EQWTYPE"  ))  eqWType = val.toL();
            else
            if( isMatch(fc,"F:RESETWEIGHTS"))  eqResetWeights=val.toF();
            else
            if( isMatch(fc,"L:DISABLEDDCARTRIG") ) {}
            else  return super.set(fc,val);
            return 0;
        }

        @Override public int get(String fc, CoreComponent.Value val)
        {
            if(      isMatch(fc,"L:DEBUG")) val.fromL(eqDebug);
            else
            if( isMatch(fc,"F:COST")) val.fromF(eqCost);
            else
            if( isMatch(fc,"F:MU")) val.fromF(eqMu);
            else    return super.get(fc,val);
            return 0;
        }

        public int open()
        {
	    halo.state = 0;

	    // The ring table and all four buffers are created here, which is why resetMod must not run
	    // before open.
	    ring=new Ringer(ORINGLUT);
	    sps=eqInSps;

	    // Example: a requested sps of 4 becomes 2; then 20 taps × 2 = 40 exceeds MTAP 30, so
	    // eqTaps becomes 15 and nft becomes 30. An sps of 0 or below leaves nft at 3, and process
	    // never emits a symbol.
	    if( sps > SPS){
		sps=SPS;
		System.out.printf("MMA eqSps=%d limited to sps=%d\n",eqInSps,sps);
	    }

	    if( eqTaps*sps > MTAP)
	    {
                eqTaps=MTAP/sps; 
		System.out.printf("MMA Eq Taps limited to %d\n",eqTaps );
	    }

	    nft=imax(3,sps*eqTaps); nsp=0;	// at least the three taps initWeights seeds
	    ovc=( ( eqTaps > 8 ) ? 2 : 1 );

	    if( 0!= (halo.vbpr&1) )
	    	System.out.printf("MMA mod=%d OVC=%d Sps=%d nft=%d amdes=%f adapt=%d\n",
		eqQPType, ovc, sps, nft, amdes, adapt?1:0);

    	    // Every buffer is given length nft, matching the nft-long loops in process.
    	    vd = new CoreComponent.CxTapBuf( OTAP, 1,PTAP,1);
            vd.setLength(nft);

    	    ve = new CoreComponent.CxTapBuf( OTAQ, 1, PTAP,1);
            ve.setLength(nft);

	    vt = new CoreComponent.CxRamBuf( OTAP, PTAP,PTAP);
            vt.setLength(nft);

	    va = new CoreComponent.CxRamBuf( OTAP, PTAP,PTAP);
            va.setLength(nft);

	    // With the init default of EQ_ON, open leaves adapt true.
	    resetMod( eqMode );

	    halo.state = 1;
            return 0;
        }

        //--- Main Run ---------------------------
        public int process(CoreComponent.Stream ss, CoreComponent.Stream tt)
        {
            CoreCommon.CxFloat tv = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat vRept = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat fv = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat vupd = CoreCommon.CxFloat.stk();

	    float emag=0, sEv=0;

	    // vt gets mode 3 when not adapting and mode 0 when adapting; va stays in mode 0 because it
	    // is rewritten every symbol.
	    vt.setRdOnly( adapt ? 0 : 3 );

	    va.setRdOnly(0);

            while( ss.rok && tt.wok  )
            {
    		ss.rdCF(tv);
		// Every input is scaled by amdes and pushed into both delay lines, including samples that
		// produce no output.
		vRept.x = amdes * tv.x;
		vRept.y = amdes * tv.y;

                vd.load(vRept);
                ve.load(vRept);

                // nsp cycles through 1..sps. With sps 2, inputs 2, 4, 6 and so on each produce one
                // output.
                nsp = ( (nsp < sps) ? nsp+1 : 1 );

                if( nsp == sps )
                {
	             fv.x =0.0f;
 		     fv.y =0.0f;
		     sEv=0.0f;

	 	    for(int i=0;i<nft;i++)
	 	    {
	    	 	CoreCommon.CxFloat cvt=CoreCommon.CxFloat.stk();
	      	 	CoreCommon.CxFloat cv=CoreCommon.CxFloat.stk();
	      	 	CoreCommon.CxFloat cvd=CoreCommon.CxFloat.stk();
	      	 	CoreCommon.CxFloat cva=CoreCommon.CxFloat.stk();
	      	 	CoreCommon.CxFloat cvout=CoreCommon.CxFloat.stk();
        
             		vt.get(i,cvt);
             		va.get(i,cva);

	     		// The pending correction from the previous symbol is folded into the weight before
	     		// it is used, and the real parts of the weights are summed into sEv.
	     		float a=cvt.x+cva.x, b=cvt.y+cva.y;
	     		cv.x=a; cv.y=b;
	     		vt.set(i,cv);

	     		vd.get(i,cvd);
		
			sEv += a;
	   
	     		// Each term is the complex product of weight and delayed sample, scaled down by
	     		// divfp2 with MUSHF before it is summed.
	     		cvout.x= a*cvd.x - b*cvd.y;
	     		cvout.y= a*cvd.y + b*cvd.x;
   
	     		fv.x += divfp2( cvout.x, MUSHF);
	     		fv.y += divfp2( cvout.y, MUSHF);
		    }
		

	    	    tt.wrCF(fv);
		
   		  float cmod=sqrtf(fv.x*fv.x+ fv.y*fv.y);

			// amod is r² - |y|² for the nearest ring radius r. For example, ring 1 with |y| 0.9
			// gives 0.19, and with |y| 1.1 gives -0.21.
			float amod = ring.processLUT( cmod );
			// emag compares the real tap sum, scaled by divfp2, with 1. Weighted by cfact, it is
			// added to the ring error, and mu sets the step size.
			emag = 1.0f - divfp2(sEv,MUSHF);
			float amag = amod + (emag*cfact);
	    		float efact=mu*amag;

             		vupd.x=efact*fv.x;
             		vupd.y=efact*fv.y;
    
	 		for( int j=0;j<nft;j++)
	 		{
	    	 		CoreCommon.CxFloat cv, vcx;
	    	 		cv=CoreCommon.CxFloat.stk();
	    	 		vcx=CoreCommon.CxFloat.stk();
             			ve.get(j,cv);
             			// va[j] is vupd times the conjugate of ve[j]. It replaces the previous
             			// correction rather than adding to it, and it is applied at the next
             			// symbol.
             			vcx.x = vupd.x*cv.x + vupd.y*cv.y;
             			vcx.y=  vupd.y*cv.x - vupd.x*cv.y;
             			va.set(j, vcx);
	 	      	}
		}
            }  
	    // eqCost is the emag of the last symbol in this call, or 0 if the call produced no symbol.
	    eqCost=emag;
            return 0;
        }

        // Just report
        public int poll()
        {
            // Refreshes eqCost through getVars for the COST query.
            getVars("eqCost");
            return 1;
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
         * ICE, VHS and CPU each declare a native alloc with the shared flow; JVM runs the Java
         * CORE.
         */
        public native long alloc();
        public ICE()  { setFlow(FLOW); }
    }

    // -----------------------------------------------------------------------
    public static class VHS extends CoreNative
    {
        public native long alloc();
        public VHS()  { setFlow(FLOW); }
    }

    // -----------------------------------------------------------------------
    public static class CPU extends CoreNative
    {
        public native long alloc(); 
            public CPU()  { setFlow(FLOW); }
    }

    public static class JVM extends CORE
    {
        public JVM()  { setFlow(FLOW); }
    }
}
