/*
 * Blind-equalizes a stream of complex samples using a multi-modulus error measured against the
 * ring radii of a modulation. Once per symbol, the pending update va is added into the weights vt.
 * The weights then filter the tap history in vd, and the squared-magnitude error against the
 * nearest ring builds the next update from the tap history in ve. setModVar and setRings load the
 * ring geometry for a modulation type. checkUp runs once per block of recycle input samples, tries
 * each type in automt, scores it by smoothed cost, ring dispersion and phase variance, and settles
 * on the best. When despin is set, a coarse spin estimate and then a second-order phase loop
 * derotate the output; open must run first because it builds every buffer.
 */
package nxm.iq.core;

import nxm.ice.core.Filters;
import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/** IQMMAX - MMA (multi-modulus) blind equalizer with automatic modulation trials and constellation despin. */
public class IQMMAX extends CoreFactory {
    /**
     * Each of the three flavour classes passes FLOW to setFlow; open caps the samples per symbol
     * at SPS.
     */
    public static final int FLOW = 1, BW = 64, SPS = 2;
    /**
     * OTAP, OTAQ and PTAP size the tap buffers, and MTAP caps sps times taps in open. OCRS, ODRS,
     * OSRS and OVRS set the orders of the cost, dispersion, spin and variance smoothers.
     */
    public static final int ORNG = 7, OLUT = 11, OTAP = 5, OTAQ = 6, MTAP=30, PTAP = 8, OCRS = 10, ODRS = 12, OSRS = 10, OVRS=8, MAXSMO = 6;
    /**
     * Shift used with mulfp2 and divfp2 for the step size and the filter output; initWeights puts
     * a total real weight of 512 on the taps, which is 2 to the power MUSHF.
     */
    public static final int MUSHF = 9;

    public static class JVM extends CORE { public JVM() { setFlow(FLOW); } }
    /**
     * The CPU and ICE flavours declare a native alloc for their state instead of running CORE.
     */
    public static class CPU extends CoreNative { public native long alloc(); public CPU() { setFlow(FLOW); }}
    public static class ICE extends CoreNative { public native long alloc(); public ICE() { setFlow(FLOW); }}

    public static class CORE  extends Core implements Modefs {
        /**
         * The items are in the same order as the EQ_ constants, so the index that set gets from
         * toItem can be passed straight to setEq.
         */
        public static final String eqModeList = "Off,On,Reset,Restart,Dump";
        public static final int EQ_OFF = 0, EQ_ON = 1, EQ_RESET = 2, EQ_RESTART =3, EQ_DUMP=4;

        // Modulation types tried in turn by checkUp, terminated by 0
        public static final int[] automt = {7, 12, 13, 14, 24, 15, 25, 16, 26, 27, 28, 0};

        // Ring tables: first entry is the ring count, followed by the points per ring
        public static final int[] NRINGS_BP = {1, 2};
        public static final int[] NRINGS_QP = {1, 4};
        public static final int[] NRINGS_8P = {1, 8};
        public static final int[] NRINGS_16P = {1, 16};
        /**
         * In each table the point counts add up to the constellation size, for example 4 + 12 = 16
         * for 16APSK; setRings reads entries 1 to nr and sums them into ncp.
         */
        public static final int[] NRINGS_16A = {2, 4, 12};
        public static final int[] NRINGS_32A = {3, 4, 12, 16};
        public static final int[] NRINGS_64A = {4, 4, 12, 20, 28};
        public static final int[] NRINGS_8Q = {2, 4, 4};
        public static final int[] NRINGS_16Q = {3, 4, 8, 4};
        public static final int[] NRINGS_32Q = {5, 4, 8, 4, 8, 8};
        public static final int[] NRINGS_64Q = {9, 4, 8, 4, 8, 8, 12, 8, 8, 4};
        public static final int[] NRINGS_128Q = {16, 4, 8, 4, 8, 8, 12, 8, 8, 8, 8, 4, 8, 8, 16, 8, 8};
        public static final int[] NRINGS_256Q = {32, 4, 8, 4, 8, 8, 12, 8, 8, 8, 8, 4, 8, 8, 16, 8, 4, 16, 8, 8, 12, 8,
                8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4};
        public static final int[] NRINGS_512Q = {56, 4, 8, 4, 8, 8, 12, 8, 8, 8, 8, 4, 8, 8, 16, 8, 4, 16, 8, 8, 12, 8,
                8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8,
                8, 8, 4};
        public static final int[] NRINGS_1024Q = {109, 4, 8, 4, 8, 8, 12, 8, 8, 8, 8, 4, 8, 8, 16, 8, 4, 16, 8, 8, 12,
                8, 8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12,
                8, 8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12,
                8, 8, 8, 4, 12, 8, 8, 8, 4, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8, 4, 16, 8, 8, 12, 8, 8, 8};

        // Ring radii
        public static final float[] RINGS_BP = {1.414F};
        public static final float[] RINGS_QP = {1.414F};
        public static final float[] RINGS_8P = {1.414F};
        public static final float[] RINGS_16P = {1.414F};
        /**
         * APSK radii come in code-rate variants chosen by the variant argument of setModVar. Each
         * table lists radii from the inner ring outward in ascending order, which the lookup walk
         * in setRings depends on.
         */
        public static final float[] RINGS_16A_23 = {0.3174603F, 1.0F};
        public static final float[] RINGS_16A_34 = {0.3508772F, 1.0F};
        public static final float[] RINGS_16A_45 = {0.36363637F, 1.0F};
        public static final float[] RINGS_16A_56 = {0.37037036F, 1.0F};
        public static final float[] RINGS_16A_89 = {0.3846154F, 1.0F};
        public static final float[] RINGS_16A_91 = {0.38910508F, 1.0F};
        public static final float[] RINGS_32A_34 = {0.18975332F, 0.5388994F, 1.0F};
        public static final float[] RINGS_32A_45 = {0.20533882F, 0.55852157F, 1.0F};
        public static final float[] RINGS_32A_56 = {0.21551725F, 0.56896555F, 1.0F};
        public static final float[] RINGS_32A_89 = {0.23094688F, 0.5866051F, 1.0F};
        public static final float[] RINGS_32A_91 = {0.23255813F, 0.58837205F, 1.0F};
        public static final float[] RINGS_64A_91 = {0.18867923F, 0.47735846F, 0.75471693F, 1.0F};
        public static final float[] RINGS_8Q = {0.587725F, 1.414214F};
        public static final float[] RINGS_16Q = {0.4714046F, 1.054093F, 1.414214F};
        public static final float[] RINGS_32Q = {0.2828427F, 0.632455F, 0.848528F, 1.019804F, 1.16619F};
        public static final float[] RINGS_64Q = {0.2020305F, 0.451754F, 0.6060916F, 0.7284313F, 0.8329931F, 1.010153F,
                1.087968F, 1.228904F, 1.414214F};
        public static final float[] RINGS_128Q = {0.1285649F, 0.2874798F, 0.3856946F, 0.4635473F, 0.5300866F,
                0.6428244F, 0.692343F, 0.7820296F, 0.8232169F, 0.8624393F, 0.8999541F, 0.9359664F, 1.004124F, 1.036523F,
                1.098459F, 1.18531F};
        public static final float[] RINGS_256Q = {0.0942809F, 0.2108185F, 0.2828427F, 0.3399346F, 0.3887301F,
                0.4714045F, 0.5077182F, 0.5734884F, 0.6036924F, 0.6324555F, 0.6599663F, 0.6863753F, 0.7363574F,
                0.760117F, 0.8055364F, 0.8485281F, 0.869227F, 0.8894443F, 0.9285592F, 0.9475114F, 0.9843215F,
                1.0022198F, 1.0198039F, 1.03709F, 1.0540925F, 1.1035297F, 1.1352924F, 1.1661904F, 1.2256517F,
                1.2400717F, 1.3232956F, 1.4142135F};
        public static final float[] RINGS_512Q = {0.0614875F, 0.1374903F, 0.1844625F, 0.2216965F, 0.2535196F,
                0.3074377F, 0.3311205F, 0.3740141F, 0.3937123F, 0.4124709F, 0.4304128F, 0.447636F, 0.4802331F,
                0.4957284F, 0.5253498F, 0.5533879F, 0.5668871F, 0.5800723F, 0.605582F, 0.6179421F, 0.6419488F,
                0.6536215F, 0.6650894F, 0.676363F, 0.6874516F, 0.7196932F, 0.7404081F, 0.7505511F, 0.7605589F,
                0.7704367F, 0.7993381F, 0.8087424F, 0.8272303F, 0.836321F, 0.8542123F, 0.8630187F, 0.8803677F,
                0.9140781F, 0.9223132F, 0.9304754F, 0.9385667F, 0.9545434F, 0.9624323F, 0.9857203F, 0.9933617F,
                1.0009447F, 1.0084708F, 1.0233567F, 1.030719F, 1.0452883F, 1.0524973F, 1.0738338F, 1.1084825F,
                1.1220424F, 1.1486821F, 1.1938722F};
        public static final float[] RINGS_1024Q = {0.0456197F, 0.102009F, 0.1368594F, 0.1644845F, 0.1880952F, 0.228099F,
                0.2456701F, 0.2774944F, 0.2921092F, 0.3060269F, 0.3193385F, 0.3321171F, 0.356302F, 0.3677985F,
                0.3897757F, 0.4105781F, 0.4205937F, 0.4303762F, 0.4493028F, 0.4584732F, 0.4762846F, 0.484945F,
                0.4934535F, 0.5018177F, 0.5100448F, 0.5339659F, 0.549335F, 0.5568605F, 0.5642856F, 0.5716144F,
                0.5930573F, 0.6000347F, 0.6137515F, 0.6204963F, 0.6337704F, 0.6403043F, 0.653176F, 0.678187F,
                0.6842968F, 0.6903527F, 0.6963559F, 0.7082096F, 0.7140627F, 0.7313409F, 0.7370103F, 0.7426364F,
                0.7482203F, 0.7592646F, 0.7647271F, 0.7755365F, 0.7808851F, 0.7967154F, 0.8070965F, 0.8122373F,
                0.8224225F, 0.8324831F, 0.8374681F, 0.852248F, 0.8571181F, 0.866776F, 0.8715649F, 0.8763276F,
                0.8810645F, 0.8857762F, 0.8997629F, 0.9089679F, 0.9135357F, 0.9180806F, 0.9226032F, 0.9360399F,
                0.9404761F, 0.9492864F, 0.9580157F, 0.9623505F, 0.966666F, 0.9752398F, 0.9794984F, 0.9963513F, 1.00052F,
                1.004672F, 1.012924F, 1.025177F, 1.029229F, 1.041291F, 1.049255F, 1.053215F, 1.061089F, 1.065005F,
                1.08437F, 1.095825F, 1.103396F, 1.110915F, 1.118383F, 1.140495F, 1.144139F, 1.155001F, 1.172881F,
                1.186992F, 1.193984F, 1.207848F, 1.231734F, 1.235109F, 1.245178F, 1.278169F, 1.284665F, 1.322974F,
                1.326116F, 1.369354F, 1.414214F};

        /**
         * Settings written by set. eqWType picks the initial weight shape: 1 gives a two-tap
         * centre, any other value a three-tap centre.
         */
        public int eqInSps, eqTaps, eqDebug, eqMode, eqModType, eqModVariant, eqWType;
        /**
         * eqMu becomes mu in open, and PLLBn is the loop bandwidth that setPLL uses.
         */
        public float eqMu, eqResetWeights, eqCMAR2, amdes, PLLBn;
        /**
         * nft is sps times eqTaps taps; nsp counts input samples within the current symbol; adapt
         * is the value setEq derives from the mode; sps is eqInSps capped at SPS.
         */
        int nft, nsp, adapt, sps, ovc;
        /**
         * mu is eqMu scaled by mulfp2 with MUSHF; cfact weights the term in process that pulls the
         * sum of the real weights toward unity.
         */
        float mu, cfact;
        boolean despin;
        /**
         * vt holds the weights and va the update to be added at the next symbol; both hold nft
         * complex entries.
         */
        CoreComponent.CxRamBuf vt, va;
        /**
         * Every scaled input sample is loaded into both vd and ve; vd feeds the filter and ve
         * feeds the gradient.
         */
        CoreComponent.CxTapBuf vd, ve;
        /**
         * Input gain, sc/0.707 from setModVar.
         */
        float amscl;

        /**
         * Zeroes all nft weights, then puts a real spike at nt = nft/2. Center 1 sets 256 at nt
         * and nt+1; any other value sets 128, 256 and 128 at nt-1 to nt+1, so both shapes sum to
         * 512. With nft 8, nt is 4, so taps 4 and 5, or taps 3 to 5, are set; indices nt-1 and
         * nt+1 must lie inside the buffer, which needs nft of at least 3.
         */
        public void initWeights( int center ){
            float amp = 512.0f;
            int nt = nft/2;
            for(int tp=0; tp<nft; tp++){
                vt.setxy(tp, 0.0f, 0.0f);
            }
            if(center == 1) {
                vt.setxy(nt, amp / 2.0f, 0.0f);
                vt.setxy(nt + 1, amp / 2.0f, 0.0f);
            } else {
                vt.setxy(nt - 1, amp / 4.0f, 0.0f);
                vt.setxy(nt, amp / 2.0f, 0.0f);
                vt.setxy(nt + 1, amp / 4.0f, 0.0f);
            }
            if((halo.vbpr&1) != 0 )System.out.printf("Init MMA weights, taps=%d\n",nt);
        }

        /**
         * Clearing va as well as the histories means the first symbol after a reset adds nothing
         * to the weights.
         */
        public void initData(){
            for(int tp=0; tp<nft; tp++) {
                vd.setxy( tp, 0.0f, 0.0f);
                ve.setxy( tp, 0.0f, 0.0f);
                va.setxy( tp, 0.0f, 0.0f);
            }
        }

        /**
         * EQ_DUMP only prints vt and va and leaves the mode unchanged. EQ_RESET and EQ_RESTART
         * stop adaptation, reload the weights in the current eqWType shape, clear the histories
         * and push the new state; RESTART then carries on as EQ_ON.
         */
        private void          setEq( int mode, int toggle  ){
            if((halo.vbpr&1) != 0 ) System.out.printf("SetEq MMA mode=%d type=%d\n",mode, eqWType);
            if(mode == EQ_DUMP) { vt.print(); va.print(); return; }
            if(mode == EQ_RESET || mode == EQ_RESTART ) {
                adapt = 0;
                putVars("adapt");
                initWeights(eqWType);
                initData();
                // A nonzero toggle alternates the weight shape between the two-tap and three-tap
                // centre used by the next reset.
                if(toggle != 0) eqWType = 1 - eqWType;
                putVars("va");
                putVars("vt");
                if(mode == EQ_RESTART) mode = EQ_ON;
            }
            eqMode = mode;
            // EQ_ON yields 3 for QPSK, whose inner ring holds 4 points, and 1 for BPSK with 2;
            // every other mode yields 0.
            adapt=eqMode==EQ_ON?(r0np<=2?1:3):0;
            putVars("adapt");
        }

        /**
         * The toggle flips eqWType only after the new weights are loaded, so the next restart uses
         * the other centre shape.
         */
        public void           restartEq(){ setEq( EQ_RESTART, 1); }
        public int            getEq(){ return eqMode; }
        /**
         * These getters return the smoothed reports that process keeps up to date.
         */
        public float          getSpin(){ return srep; }
        public float          getDisp(){ return drep; }
        public float          getCost(){ return crep; }
        public float          getCVar(){ return vrep; }

        /**
         * Names the best type checkUp has found so far, using the same list that set parses for
         * S:MOD.
         */
        public String         getMod(){
            return getListItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,"+
                    "8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,"+"16CQAM,64CQAM,128CQAM,256CQAM,"+
                    "8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM",mtBest,-2);
        }

        /**
         * rbs holds the scaled ring radii, nr the ring count and ncp the total point count;
         * setRings fills all three.
         */
        public float[] rbs;
        public int nr;
        public int ncp;
        /**
         * open sets these: nrng sizes the ring arrays at 128, nlut is the lookup size 2048 with
         * lutmsk its top index, and olutm1 scales a squared magnitude onto a lookup bin.
         */
        int nrng, nlut, olutm1, lutmsk;
        /**
         * rrng maps a lookup bin to a ring index, rsqs holds the squared radii and rbal the
         * dispersion weight of each ring.
         */
        int[] rrng;
        float[] rsqs, rbal;
        /**
         * Radius of the inner ring and its reciprocal, used for the variance report.
         */
        float r0x, r0xi;
        /**
         * Smoothed reports: cost, ring dispersion, spin and phase variance.
         */
        float crep, drep, srep, vrep;
        Filters.SmoothP2X crs, srs, vrs;
        IQUWB.Smoother drs;
        /**
         * pcrn is the ring whose symbol phases drive the coarse spin estimate and pcnp its point
         * count; r0np is the point count of the inner ring.
         */
        int pcrn, pcnp, r0np;

        /**
         * Scales the radii by sc, builds the lookup from squared magnitude to nearest ring, and
         * for more than one ring derives balance weights so that drep measures how symbols spread
         * across the rings.
         */
        public void setRings( int modType, int[] nq, float[] rq, float sc){
            nr = nq[0];
            for(int rg=0; rg<nr; rg++) {
                rbs[rg] = sc * rq[rg];
                rsqs[rg] = rbs[rg] * rbs[rg];
            }
            r0x = rbs[0];
            r0xi = 1.0f/r0x;

            // Lookup table from squared magnitude to the nearest ring index
            int rg=0;
            // Bin m stands for the squared magnitude (2m+1)/nlut and x is the matching radius. The
            // ring index steps up by at most one per bin, moving when the next radius is nearer,
            // so the crossover falls midway between radii. For m = 0, x = sqrt(1/2048), about
            // 0.022, which maps to ring 0; with one ring every bin maps to ring 0.
            for(int m=0; m<nlut; m++){
                float x= sqrtf((2.0F*m+1)/nlut);
                float dst = fabsf(x-rbs[rg]);
                if( rg+1 < nr && fabsf(x-rbs[rg+1]) < dst ) rg++;
                rrng[m]=rg;
            }
            // Single-ring types keep this zero weight; with more rings it is overwritten below.
            rbal[0]=0.0f;

            ncp = nq[1];
            oneRing = (nr==1);
            // A single ring returns with ncp equal to its own point count.
            if(oneRing) return;

            // Split the rings into two groups of roughly equal point counts and weight them so the balance sums to zero
            int rmntp=0, rmnty=0;
            for(int x=2; x<=nr; x++){ ncp += nq[x]; }
            // Below 64 points the rings alternate +1 and -1, starting from the inner ring. From 64
            // points up, inner rings get +1 until more than half the points are counted, and the
            // outermost ring always gets -1. With two or more rings, ring 1 is positive and some
            // later ring negative, so neither rmntp nor rmnty is zero.
            for(int x=1; x<=nr; x++){
                if ((ncp<64)) {
                    if ((x%2)==1) { rbal[x-1]=1.0f; rmntp+=nq[x]; }
                    else { rbal[x-1]=-1.0f; rmnty+=nq[x]; }
                } else if((rmntp<=ncp/2)&&x!=nr) { rbal[x-1]=1.0f; rmntp+=nq[x]; }
                else { rbal[x-1]=-1.0f; rmnty+=nq[x]; }
            }
            // For 16APSK, with 4 and 12 points, ring 1 gets 16/4 = 4 and ring 2 gets -16/12, about
            // -1.33. Then 4*4 + 12*(-1.33) = 0, so symbols spread evenly over all points give a
            // dispersion near zero.
            float a=i2f(ncp);
            float a0=a/rmntp;
            float a1=(-a)/rmnty ;
            for(int x=0; x<nr; x++){ rbal[x] = rbal[x]>0 ? a0 : a1; }
        }

        /**
         * Resets the baselines checkUp compares against and maps a modulation index to its ring
         * table, radii, gain and phase ring. It then derives the phase window, the high-order flag
         * and the spin limit, and builds the rings scaled by rsc.
         */
        public void setModVar( int modType, int variant ){
            cLast=10.0f;
            dLast=10.0f;
            vLast=1.0f;
            // The -1 that init sets starts with the first automatic type, 7 (QPSK).
            if(modType < 0) modType=automt[0];
            // 1P4QPSK and 3P4QPSK use the 8PSK rings
            if(modType == 9 || modType == 10) modType=12;
            // A type without ring tables below is equalized on the single ring (constant modulus).
            int[] nq=NRINGS_QP;
            // Indices follow the S:MOD list: 6 is BPSK, 7 QPSK, 12 8PSK, 14 16APSK, 24 16QAM and
            // so on.
            float[] rq=RINGS_QP;
            float sc=0.66F;
            pcrn=0;
            if(modType==6 ){ nq=NRINGS_BP;  rq=RINGS_BP;  sc=0.63F; }
            if(modType==7 ){ nq=NRINGS_QP;  rq=RINGS_QP;  sc=0.66F; }
            if(modType==8 ){ nq=NRINGS_QP;  rq=RINGS_QP;  sc=0.66F; }
            if(modType==12){ nq=NRINGS_8P;  rq=RINGS_8P;  sc=0.67F; }
            if(modType==13){ nq=NRINGS_16P; rq=RINGS_16P; sc=0.67F; }
            if(modType==14){
                nq=NRINGS_16A;
                rq= variant==2 ? RINGS_16A_23
                  : variant==3 ? RINGS_16A_34
                  : variant==4 ? RINGS_16A_45 : variant==5 ? RINGS_16A_56 : variant==8 ? RINGS_16A_89 : RINGS_16A_91;
                sc=0.6F;
                // For APSK, phase recovery uses ring 1, the 12-point second ring.
                pcrn=1;
            }
            if(modType==15){
                nq=NRINGS_32A;
                rq= variant==3 ? RINGS_32A_34
                  : variant==4 ? RINGS_32A_45 : variant==5 ? RINGS_32A_56 : variant==8 ? RINGS_32A_89 : RINGS_32A_91;
                sc=0.59F;
                pcrn=2;
            }
            if(modType==16){ nq=NRINGS_64A;   rq=RINGS_64A_91; sc=0.64F; pcrn=3; }
            if(modType==23){ nq=NRINGS_8Q;    rq=RINGS_8Q;     sc=0.73F; }
            if(modType==24){ nq=NRINGS_16Q;   rq=RINGS_16Q;    sc=0.7F; }
            if(modType==25){ nq=NRINGS_32Q;   rq=RINGS_32Q;    sc=0.65F; }
            if(modType==26){ nq=NRINGS_64Q;   rq=RINGS_64Q;    sc=0.7F; }
            if(modType==27){ nq=NRINGS_128Q;  rq=RINGS_128Q;   sc=0.66F; }
            if(modType==28){ nq=NRINGS_256Q;  rq=RINGS_256Q;   sc=0.72F; }
            if(modType==29){ nq=NRINGS_512Q;  rq=RINGS_512Q;   sc=0.7F; }
            if(modType==30){ nq=NRINGS_1024Q; rq=RINGS_1024Q;  sc=0.74F; }
            // For 16APSK r0np is 4 and pcnp is 12.
            r0np=nq[1];
            pcnp=nq[pcrn+1];
            float gsf=Modems.getGridSF(modType);
            // The radii that setRings receives are scaled by (gsf-0.5)/gsf from the grid scale of
            // the modulation, not by sc.
            float rsc=(gsf-0.5F)/gsf;
            // QPSK (pcnp 4) gives 0.15, 8PSK gives 0.075, and 16APSK's 12-point ring gives 0.05;
            // BPSK with 2 points hits the 0.2 cap.
            fphawin=fminf(0.2F, 0.6F/pcnp);
            // QPSK's sc of 0.66 gives an input gain of about 0.933.
            amscl=sc/0.707F;
            highQAM = modType >= 26;
            // checkUp snaps pUf back to pUfOff when it drifts further than this from pUfOff, a
            // much tighter bound from 64QAM up.
            pUfMax = highQAM ? 0.0001 : 0.08;
            setRings(modType, nq, rq, rsc);
        }

        public int    checkUp(){
            // When RECYCLE was set, the phase also advances by one block's worth of spin: pUf per
            // symbol times recycle/sps symbols.
            if(recyc) pcy=frac(pcy+pUf*recycle/sps);
            if( fabs(pUf-pUfOff) > pUfMax ) pUf = pUfOff;
            if(checkCount < 128) checkCount++;
            // Once okout is set, either because a fixed type was given before open or because the
            // trials are finished, only the spin bookkeeping above runs.
            if(okout) return 0;
            int big2 = checkCount > 16 && crep > 2.0f*cLast ? 1:0;
            int bigv = checkCount > 16 && vrep > 2.0f*vLast ? 1:0;
            // A trial ends after 33 calls (65 from 64QAM up), or earlier once cost or variance
            // more than doubles after the 16th call.
            int enuf = checkCount > (highQAM? 64 : 32) ? 1 : 0;
            int mt=automt[ami];
            // While a trial is running, the latest readings become the baseline for the jump
            // tests.
            if((enuf==0)&&(big2==0)&&(bigv==0)) {
                cLast=crep;
                dLast=drep;
                vLast=vrep;
            } else {
                // A reading that jumped is replaced by its baseline before scoring.
                if(big2 != 0) crep=cLast;
                if(bigv != 0) vrep=vLast;
                // The first trial always becomes the best. Later trials must have a cost within
                // 10% of the best, a dispersion under 0.15 in magnitude, and a variance below 45%
                // of the best's.
                if(ami==0 || (crep < 1.1f*mtBestCost && fabs(drep) < 0.15f && vrep< 0.45f*mtBestCVar )){
                    // QPSK with a large ring dispersion is taken as BPSK
                    if(mt==7 && fabs(drep)>0.75 ) mt = 6;
                    mtBest=mt;
                    mtBestCost=crep;
                    mtBestDist=drep;
                    mtBestSpin=srep;
                    mtBestCVar=vrep;
                }
                ami++;
                mt=automt[ami];
                checkCount=0;
                pcor=pUf=pUfOff;
                pcy=0;
                // The list ends with 0, and it also stops early at a type whose minimum SNR
                // exceeds snr; either way the best type is loaded and kept.
                if(mt == 0 || snr < Modems.getMinSNR(mt)) { mt=mtBest; okout=true; }
                // The next type, or the final best, is loaded with variant 0. The equalizer
                // restarts without flipping the weight shape and all four smoothers are cleared,
                // so each type is acquired from scratch.
                setModVar(mt,0);
                setEq(EQ_RESTART,0);
                crs.reset();
                drs.reset();
                srs.reset();
                vrs.reset();
            }
            return 0;
        }


        /**
         * Second-order loop gains for bandwidth PLLBn with damping 0.707. With PLLBn 0.02, k is
         * about 1.061, Wn about 0.01886 and B about 1.027, giving pllGi about 0.00138 and pllGp
         * about 0.0519 for types 12 and 13. Every other type divides both gains by 2, giving about
         * 0.00069 and 0.026; open passes eqModType, so automatic trials keep the gains for -1.
         */
        public void         setPLL( int mod ) {
            int ppb = mod==12 || mod==13 ? 1 : 2;
            float Qp = 0.707F;
            float k= Qp+(0.250F/Qp);
            float Wn = PLLBn/k;
            float B =(1+(2*Qp*Wn)+(Wn*Wn)) ;
            pllGi=(4.0F*Wn*Wn)/(B*ppb);
            pllGp=(4.0F*Qp*Wn)/(B*ppb);
        }

        /**
         * Compared with the minimum SNR of each type to cut the trial list short.
         */
        float snr;
        /**
         * Index of the current trial in automt.
         */
        public int      ami;
        public int      mtBest;
        /**
         * Score of the best trial so far, plus the last readings that the jump tests use.
         */
        public float mtBestCost, mtBestDist,mtBestSpin, mtBestCVar, cLast,dLast,vLast;
        /**
         * Spin offset from D:SPIN; it is the starting phase step and the value pUf is reset to.
         */
        public double   pUfOff;
        /**
         * pUf is the spin estimate per symbol, pcy the running phase, and pcor the phase step
         * applied at each symbol.
         */
        double pUf,pcy,pcor,pllGi,pllGp, pUfMax;
        /**
         * checkCount counts checkUp calls since the trial began, saturating at 128; recycle is the
         * block length in input samples; count is the number of samples left in the current block.
         */
        int checkCount,recycle,count;
        boolean recyc, okout, oneRing,highQAM;
        float cvavg, fphawin;


        /**
         * Defaults applied before set runs: equalizer on, automatic modulation, two-tap centre
         * weights, despin off, blocks of 4096 samples, loop bandwidth 0.02 and SNR 35. halo.state
         * stays -1 until open.
         */
        public int init(){
            eqResetWeights=2.0f;
            eqCMAR2 = 1.0f;
            eqMode=EQ_ON;
            eqModType=-1;
            eqModVariant=0;
            eqWType=1;
            cfact = 0.0f;
            amdes=1.0f;
            despin = false;
            recyc = false;
            recycle = 4096;
            PLLBn=0.02F;
            pUfMax=0.08;
            snr=35;
            halo.state=-1;
            return 0;
        }
        /**
         * Maps property names onto fields. Modulation, variant, step size, samples per symbol and
         * taps are read by open. S:EQ acts at once through setEq, whose reset, restart and dump
         * use the buffers that open builds.
         */
        public int set(  String id, CoreComponent.Value value){
            if     (isMatch(id,"L:DEBUG"  )) eqDebug=value.toL();
            else if(isMatch(id,"S:MOD"    )) eqModType=value.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,"+
                    "1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,"+
                    "16CQAM,64CQAM,128CQAM,256CQAM,"+
                    "8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
            else if(isMatch(id,"L:VARIANT")) eqModVariant=value.toL();
            else if(isMatch(id,"F:MU"     )) eqMu=value.toF();
            else if(isMatch(id,"F:CFACT"  )) cfact=value.toF();
            else if(isMatch(id,"F:AMDES"  )) amdes=value.toF();
            else if(isMatch(id,"L:SPS"    )) eqInSps=value.toL();
            else if(isMatch(id,"L:TAPS"   )) eqTaps=value.toL();
            else if(isMatch(id,"S:EQ"     )) setEq(value.toItem( eqModeList ),0);
            else if(isMatch(id,"L:EQWTYPE")) eqWType=value.toL();
            else if(isMatch(id,"D:SPIN"   )) pUfOff=value.toD();
            else if(isMatch(id,"L:DESPIN" )) despin=value.toL()!=0;
            else if(isMatch(id,"L:RECYCLE" )){ recycle=value.toL(); recyc=true; }
            else if(isMatch(id,"F:SNR"    )) snr=value.toF();
            else if(isMatch(id,"F:CTPLLBW")) PLLBn=value.toF();
            else if(isMatch(id,"F:RESETWEIGHTS")) eqResetWeights=value.toF();
            else if(isMatch(id,"L:DISABLEDDCARTRIG")) ; // accepted and ignored
            else return super.set(id,value);
            return 0;}

        /**
         * Reports the debug level and the smoothed cost, dispersion and spin; any other id goes to
         * the base class.
         */
        public int get(String id, CoreComponent.Value value){
            if    (isMatch(id,"L:DEBUG")) value.fromL(eqDebug);
            else if(isMatch(id,"F:COST" )) value.fromF(crep);
            else if(isMatch(id,"F:DISP" )) value.fromF(drep);
            else if(isMatch(id,"F:SPIN" )) value.fromF(getSpin());
            else return super.get(id,value);
            return 0;}

        /**
         * Builds the ring tables, smoothers and buffers, then applies the weights, mode and loop
         * gains. An input rate of 4 samples per symbol becomes 2. With sps 2, 20 taps exceed MTAP
         * 30 and are cut to 15, so nft is 30.
         */
        public int    open(){
            halo.state=0;
            nrng=128;
            nlut=2048;
            olutm1=10;
            lutmsk=nlut-1;
            rbs=new float[nrng];
            rsqs=new float[nrng];
            rbal=new float[nrng];
            rrng=new int[nlut];
            setModVar(eqModType, eqModVariant );
            // A fixed modulation (index above 0) skips the trials; process writes output only when
            // okout is true.
            okout = eqModType > 0;
            crs=new Filters.SmoothP2X(OCRS);
            drs=new IQUWB.Smoother(ODRS);
            srs=new Filters.SmoothP2X(OSRS);
            vrs=new Filters.SmoothP2X(OVRS);
            sps=eqInSps;
            if(sps > SPS ) {
                sps = SPS;
                System.out.printf("MMA eqSps=%d limited to sps=%d\n", eqInSps, sps);
            }
            if(eqTaps*sps > MTAP) { eqTaps =MTAP/sps; System.out.printf("MMA Eq Taps limited to %d\n", eqTaps ); }
            mu=mulfp2(eqMu,MUSHF);
            nft=sps*eqTaps;
            nsp=0;
            ovc = eqTaps>8?2:1 ;
            if((halo.vbpr&1) != 0 ) System.out.printf("IQMMAx ovc=%d Sps=%d nft=%d despin=%d\n",ovc,sps,nft,despin?1:0);
            vd=new CoreComponent.CxTapBuf(OTAP,2,PTAP, -1);
            vd.setLength(nft);
            ve=new CoreComponent.CxTapBuf(OTAQ,2,PTAP, -1);
            ve.setLength(nft);
            vt=new CoreComponent.CxRamBuf(OTAP, PTAP, PTAP);
            vt.setLength(nft);
            va=new CoreComponent.CxRamBuf(OTAP, PTAP, PTAP);
            va.setLength(nft);
            initData();
            initWeights(eqWType);
            // Running setEq with the current mode derives adapt for the chosen ring layout.
            setEq(eqMode, 0);
            setPLL( eqModType );
            // The phase step starts from the spin offset.
            pcor=pUf=pUfOff;
            halo.state=1;
            return 0;}


        /**
         * Reads complex samples until input runs out, output is full or the block count reaches
         * zero, equalizing one symbol per sps samples. It optionally despins the result and
         * prepares the weight update for the next symbol.
         */
        public int process(CoreComponent.Stream si, CoreComponent.Stream so){
            CoreCommon.CxFloat z0=CoreCommon.CxFloat.stk(), zi=CoreCommon.CxFloat.stk(), c=CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat z=CoreCommon.CxFloat.stk(), zr=CoreCommon.CxFloat.stk(), mv0=CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat mc=CoreCommon.CxFloat.stk(), zf=CoreCommon.CxFloat.stk();
            // A block ends after recycle input samples, not per call, so checkUp and the trial
            // timing advance at a fixed sample rate.
            if(count <= 0){
                checkUp();
                count=recycle;
            }
            // Coarse spin estimation runs while checkCount is 5 to 11, below 64QAM only; fine
            // phase tracking runs from 12 on.
            boolean first = despin && checkCount > 4 && checkCount < 12 && !highQAM;
            boolean last = despin && checkCount >= 12;

            // The read-only mask is the complement of adapt, so it follows the mode changes made
            // by setEq.
            vt.setRdOnly(~adapt);
            va.setRdOnly(  0  );

            // lastra starts at zero on every call, so no phase difference spans two calls.
            float lastra = 0.0f;
            while ( si.rok && so.wok && count > 0 ) {
                count--;
                si.rdCF(z0);
                zi.x=amscl*z0.x;
                zi.y=amscl*z0.y;
                vd.load(zi);
                ve.load(zi);
                // nsp cycles from 1 to sps; the filter runs on the last sample of each group.
                nsp=nsp<sps?nsp+1:1;
                if(nsp == sps ) {
                    c.x=0.0f;
                    c.y=0.0f;
                    float ftsum=0;
                    // Apply the pending weight update and run the tapped input through the filter
                    for(int i=0; i<nft; i++){
                        CoreCommon.CxFloat vto = CoreCommon.CxFloat.stk(), vtn = CoreCommon.CxFloat.stk(), vdi = CoreCommon.CxFloat.stk();
                        CoreCommon.CxFloat vai = CoreCommon.CxFloat.stk(), zy = CoreCommon.CxFloat.stk();
                        vt.get( i, vto );
                        va.get( i, vai );
                        // The update from the previous symbol is added here, so adaptation lags
                        // one symbol; ftsum collects the real parts of the new weights.
                        vtn.x=vto.x+vai.x;
                        vtn.y=vto.y+vai.y;
                        vt.set(i,vtn);
                        vd.get( i, vdi );
                        ftsum+=vtn.x;
                        zy.x=vtn.x*vdi.x-vtn.y*vdi.y;
                        zy.y=vtn.x*vdi.y+vtn.y*vdi.x;
                        c.x+=divfp2(zy.x,MUSHF);
                        c.y+=divfp2(zy.y,MUSHF);
                    }
                    // The phase uses pcy before it is stepped by pcor; the sin and cos of ph
                    // rotate c into z.
                    float ph = d2f(pcy);
                    pcy = frac(pcy+pcor);
                    sincoscf(ph,mv0);
                    mulccj(c, mv0, z );
                    // zr equals z except during tracking, where rota comes from qwrap2z.
                    int rota = last ? qwrap2z(z) : 0;
                    qrotcc(z, rota, zr );
                    float ra=atan2cf(zr.y, zr.x);
                    boolean inwin = fabsf(ra) < fphawin;
                    // The output is z, not the quadrant-rotated zr.
                    if(okout)so.wrCF(z);

                    // Modulus error against the nearest ring radius
                    float mag = c.x*c.x + c.y*c.y;
                    // The bin is clamped to the last entry, so a magnitude beyond the table maps
                    // to the outermost ring found there.
                    int rz = imin(lutmsk,f2i(mulfp2(mag, olutm1)));
                    int ri = rrng[rz];
                    // The error is positive when the symbol falls inside its nearest ring and
                    // negative outside it.
                    float merr = rsqs[ri]-mag;
                    // The cfact term vanishes when divfp2 of the real weight sum gives 1.
                    merr += cfact*(1.0f-divfp2(ftsum,MUSHF));
                    crep = crs.process( fabsf(merr), true);
                    // With one ring, the value is +1 unless tracking is on and bit 0 of rota is
                    // set. Otherwise it is the ring's balance weight, so drep near 0 means symbols
                    // are spread over the rings in proportion to their point counts.
                    float dr = oneRing ? getBit(rota,0) ? -1.0f : 1.0f : rbal[ri];
                    drep = drs.process( dr, true);

                    // Coarse spin: the phase step between consecutive symbols on ring pcrn is
                    // scaled by pcnp, wrapped and scaled back so the ring's symmetry drops out.
                    // The result is smoothed into pUf, and pcor is zeroed so the phase holds still
                    // while estimating.
                    if( first && ri==pcrn && lastra != 0.0f ) {
                        float raa = divfi(wrapf(mulfi( ra - lastra, pcnp)),pcnp);
                        pUf = srs.process( raa, true);
                        srep = d2f(pUf);
                        pcor = 0.0;
                    }
                    // lastra is kept only while symbols keep landing on ring pcrn; any other ring
                    // clears it, which skips the next difference.
                    lastra = ri==pcrn ? ra : 0.0f;
                    // Tracking on inner-ring symbols within the window: the angle feeds pUf
                    // through the integral gain and pcor through the proportional gain. vrep
                    // smooths the squared distance from the point (r0x, 0), divided by r0x.
                    if( last && ri == 0 && inwin){
                        double eg=ra;
                        pUf+=pllGi*eg;
                        pcor=pUf+pllGp*eg;
                        srep = d2f(pUf);
                        zf.x = zr.x - r0x;
                        zf.y = zr.y;
                        float qra = (zf.x * zf.x + zf.y * zf.y) * r0xi;
                        vrep = vrs.process( qra, true);
                    }

                    // Gradient mu * merr * c times the conjugate of each ve tap, stored in va to
                    // be added to the weights at the next symbol.
                    float ee = merr*mu;
                    mc.x=ee*c.x;
                    mc.y=ee*c.y;
                    for(int i=0; i<nft; i++){
                        CoreCommon.CxFloat vei=CoreCommon.CxFloat.stk(), vep=CoreCommon.CxFloat.stk();
                        ve.get( i, vei );
                        vep.x = mc.x * vei.x + mc.y * vei.y;
                        vep.y = mc.y * vei.x - mc.x * vei.y;
                        va.set( i, vep );
                    }
                }
            }

            return 0;}

        public int poll(){
            getVars("crep,drep,srep");
            return 3;}

        /**
         * Prints the final reports and the spin offset, then drops halo.state back to 0.
         */
        public int close(){
            System.out.printf("MMAX Done cost=%f dist=%f spin=%f:%f cvar=%f\n", crep, drep, srep, pUfOff, vrep);
            halo.state=0;
            return 0;}
    }



}
