/*
 * Builds a demodulator out of four sub-cores, agc, ssr, mkd and rfp, which process samples in that
 * order through the intermediate streams sa, sb and sc. The CPU, ICE and VHS classes declare a
 * native alloc, while JVM reuses the Java CORE. init creates the sub-cores and leaves halo.state
 * at -1. open sets state 0, trims equalizer taps in checkRates, opens every stage, allocates the
 * streams and sets state 1. set and get route keys by sub-core prefix or by plain name. poll
 * restarts tracking when the constellation variance rises past the lock setpoint.
 */
package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class DMOD extends CoreFactory
    {
    public static final int FLOW = 1;
    
    public static final int SIBW = 32;
    public static final int SOBW = 32;

    public static final int BW = 64; // Window Width
    public static final int DW = 32;
    public static final int MC = 1;
    public static final int IKR = 8; // Interp Ratio (8x)
    public static final int SSZ = 256;
    
    /**
     * Processing clock in Hz used by checkRates to count clock cycles available per symbol.
     */
    public static final double FCLK = 1.6E8;
    /**
     * Equalizer taps handled per clock pass; checkRates divides the tap-sample product by this to
     * get passes needed.
     */
    public static final int PTAP = 8; // Phase Taps
    
    public static class CPU extends CoreNative
        {
        public native long alloc();
        public CPU() { super(); setFlow(FLOW); }
        }
    
    public static class ICE extends CoreNative
        {
        public native long alloc();
        public ICE() { super(); setFlow(FLOW); }
        }

    public static class VHS extends CoreNative
        {
        public native long alloc();
        public VHS() { super(); setFlow(FLOW); }
        }

    /**
     * Runs the Java CORE pipeline directly, with the same flow setting as the native variants.
     */
    public static class JVM extends DMOD.CORE
        {
        public JVM() { super(); setFlow(FLOW); }
        }
    
    public static class CORE extends Core implements Modefs
        {
        /**
         * Sub-cores created in init, each given its own index and the shared halo, and opened, run
         * and closed in this same order.
         */
        IQAGC.CORE agc;
        IQSSR.CORE ssr;
        IQMKD.CORE mkd;
        IQRFP.CORE rfp;
        
        /**
         * Intermediate streams between consecutive stages, allocated in open rather than init.
         */
        CoreComponent.Stream sa,sb,sc;

        /**
         * Rates are cached here as well as forwarded to ssr, so getCenter and the BDR query can
         * scale by fSym.
         */
        public double fS;
        public double fSym;
        /**
         * Lock setpoint compared against mkd.CVarExpAvg in poll; defaults to -20, is replaced per
         * modulation in resetMod, and can be set directly by MINCV.
         */
        public float minCV;
        /**
         * Previous average seen by poll; a reset only fires when the average climbs above it.
         */
        public float lastCV;
        
        public void setModType(String mod) {}
        
        
        /**
         * Caps the equalizer taps when the passes they need exceed the clocks available per
         * symbol. For example, eqTaps=32, eqInSps=2 and symRate=40e6 give npass=(64+7)/8=8 and
         * nper=4, so taps become 4*8/2=16, which needs 4 passes. Symbol rates above FCLK skip the
         * cap.
         */
        public void checkRates()
            {
            int npass = (mkd.eqTaps*mkd.eqInSps + PTAP - 1)/PTAP;
            int nper = d2i(FCLK/ssr.symRate);
        
            if((halo.vbpr&1)!=0) System.out.printf("Fsym=%f sps=%d taps=%d npass=%d nper=%d\n",ssr.symRate,mkd.eqInSps,mkd.eqTaps,npass,nper);
            // npass is rounded up to even and nper down by one when not a multiple of eqInSps,
            // which makes the comparison more conservative.
            if((npass&1)!=0) npass++;
            if((nper % mkd.eqInSps)!=0) nper--;
            if(npass > nper && ssr.symRate <= FCLK)
                {
                int tap = nper*PTAP/mkd.eqInSps;
                // A zero cap happens when nper*PTAP is below eqInSps; PTAP taps are used instead
                // and a warning is printed.
                if(tap==0) { tap=PTAP; System.out.printf("Warn: Not enough clocks at FCLK=%f to run realtime at FSYM=%f\n",FCLK,ssr.symRate); }
                System.out.printf("Taps limitied to eqTaps=%d at Fsym=%f sps=%d\n",tap,ssr.symRate,mkd.eqInSps);
                mkd.setEqTaps(tap);
                }
            }
        
        /**
         * Scales mkd's center value by the symbol rate, so the result depends on FSYM having been
         * set.
         */
        public float getCenter()
            { return d2f((0.0f+mkd.getCenter())*fSym); }
        
        /**
         * Before open (halo.state of 0 or less), the name picks a key file, so QPSK loads
         * nxm.iq.tbl.dmcfg_qpsk.tbl. Once running, the mode is pushed live into mkd and rfp while
         * agc is throttled, with the PLL and frequency offset reset.
         */
        public void resetMod(Value val)
            {
            int item = val.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
            
            if(halo.state <= 0)
                {
                String modType = val.toS();
                super.setKeyFile("nxm.iq.tbl.dmcfg_"+modType.toLowerCase()+".tbl",false); 
                }
            else
                {
                agc.throttle(1);
                mkd.set("MOD",val);
                ssr.resetPLL();
                mkd.setFreqOffset(0.0);
                rfp.set("MOD",val);
                // The list index selects the lock setpoint, and lastCV returns to 0, so after this
                // the next poll reset needs an average above 0.
                minCV = Modems.getMinCV(item); // Set Lock Setpoint
                lastCV = 0.0f;
                agc.throttle(0);
                }
            }

        /**
         * Changes FEC while agc is throttled, so rfp is not fed mid-update.
         */
        public void resetFEC(Value val)
            {
            agc.throttle(1);
            rfp.set("FEC",val);
            agc.throttle(0);
            }

        
        /**
         * Keys with a sub-core prefix are stripped and forwarded; plain keys are handled here or
         * passed on to several sub-cores. IQ-prefixed keys recurse without the prefix, except MOD,
         * which goes straight to mkd and rfp and skips resetMod. KMM answers 4 without forwarding,
         * and DDC and SDF map onto mkd and rfp. Plain keys handled here leave rc at 0; unknown
         * keys fall through to super.set.
         */
        public int set(String key,Value val)
            {
            int rc = 0;
            
            if(this.isSubMatch(key,"IQ"))
                {
                String sub = subKey(key);
                if(this.isMatch(sub,"MOD"))
                    {
                    mkd.set(sub,val);
                    rfp.set(sub,val);
                    }
                else rc = set(sub,val);
                }
            else if(this.isSubMatch(key,"AGC"))
                rc = agc.set(subKey(key),val);
            else if(this.isSubMatch(key,"SSR"))
                rc = ssr.set(subKey(key),val);
            else if(this.isSubMatch(key,"MMA"))
                rc = mkd.set(subKey(key),val);
            else if(this.isSubMatch(key,"KMM"))
                rc = 4;
            else if(this.isSubMatch(key,"DDC"))
                rc = mkd.set(subKey(key),val);
            else if(this.isSubMatch(key,"SDF"))
                rc = rfp.set(subKey(key),val);
            else if(this.isSubMatch(key,"RFP"))
                rc = rfp.set(subKey(key),val);
                        
            else if(isMatch(key,"MOD"))
                resetMod(val);
            else if(isMatch(key,"FMT"))
                rfp.set(key,val);
            else if(isMatch(key,"MAP"))
                { mkd.set(key,val); rfp.set(key,val); }
            else if(isMatch(key,"FEC"))
                resetFEC(val);
            else if(isMatch(key,"UPP"))
                rfp.set(key,val);
            else if(isMatch(key,"RFP"))
                rfp.set(key,val);
            else if(isMatch(key,"SCR"))
                rfp.set(key,val);
            else if(isMatch(key,"VFLG"))
                rfp.set(key,val);

            else if(isMatch(key,"INFS"))
                { ssr.set(key,val); fS = val.toD(); }
            else if(isMatch(key,"FS"))
                { ssr.set(key,val); fS = val.toD(); }
            else if(isMatch(key,"FSYM"))
                { ssr.set(key,val); fSym = val.toD(); }
            else if(isMatch(key,"OUTS"))
                rfp.set(key,val);

            else if(isMatch(key,"MINCV"))
                minCV = val.toF();
            else if(isMatch(key,"COFF"))
                mkd.setFreqOffset(val.toD());
            else if(isMatch(key,"TAPS"))
                mkd.setEqTaps(val.toL());
            else if(isMatch(key,"DEBUG"))
                { } // ignored
            else rc = super.set(key,val);
            
            // Nonzero only when a sub-core or super.set returned it, or for the KMM prefix.
            return rc;
            }
        
        /**
         * Status keys are read from mkd or rfp, and prefixed keys are forwarded like set. BDR
         * multiplies fSym by rfp's bits per symbol, so fSym=1e6 with 2 gives 2e6, and returns 4.
         * COFF returns getCenter with rc 0. Unknown keys go to super.get.
         */
        public int get(String key,Value val)
            {
            int rc = 0;
            
            if(this.isMatch(key,"CVAR"))
                rc = mkd.get(key,val);
            else if(this.isMatch(key,"ESN0"))
                rc = mkd.get(key,val);
            else if(this.isMatch(key,"COST"))
                rc = mkd.get(key,val);
            else if(this.isMatch(key,"DISP"))
                rc = mkd.get(key,val);
            else if(this.isMatch(key,"SPIN"))
                rc = mkd.get(key,val);
            else if(this.isMatch(key,"COFF"))
                val.fromF(getCenter());

            else if(this.isMatch(key,"NFE"))
                rc = rfp.get(key,val);
            else if(this.isMatch(key,"NVE"))
                rc = rfp.get(key,val);
            else if(this.isMatch(key,"NBE"))
                rc = rfp.get(key,val);
            else if(this.isMatch(key,"FER"))
                rc = rfp.get(key,val);
            else if(this.isMatch(key,"BER"))
                rc = rfp.get(key,val);
            else if(this.isMatch(key,"BDR"))
                { rc = 4; val.fromD(fSym*rfp.getEDBPS()); }
                        
            else if(this.isMatch(key,"MFACT"))
                rc = mkd.get(key,val);

            else if(this.isSubMatch(key,"IQ"))
                rc = get(subKey(key),val);
            else if(this.isSubMatch(key,"AGC"))
                rc = agc.get(subKey(key),val);
            else if(this.isSubMatch(key,"SSR"))
                rc = ssr.get(subKey(key),val);
            else if(this.isSubMatch(key,"MMA"))
                rc = mkd.get(subKey(key),val);
            else if(this.isSubMatch(key,"KMM"))
                rc = mkd.get(subKey(key),val);
            else if(this.isSubMatch(key,"DDC"))
                rc = mkd.get(subKey(key),val);
            else if(this.isSubMatch(key,"SDF"))
                rc = rfp.get(subKey(key),val);
            else if(this.isSubMatch(key,"RFP"))
                rc = rfp.get(subKey(key),val);

            else rc = super.get(key,val);

            // Status is whatever the routed call produced, with 0 for values computed locally.
            return rc;
            }
        
        /**
         * The -1 state makes a MOD set before open load a key file rather than reconfigure live
         * stages.
         */
        public int init()
            {
            agc = new IQAGC.CORE(); agc.initSub(1,halo);
            ssr = new IQSSR.CORE(); ssr.initSub(2,halo);
            mkd = new IQMKD.CORE(); mkd.initSub(3,halo);
            rfp = new IQRFP.CORE(); rfp.initSub(4,halo);
            minCV = -20.0f;
            lastCV = 0;
            halo.state = -1;
            return 0;
            }
        
        /**
         * checkRates runs before the sub-cores open, so a reduced tap count is in place when mkd
         * opens. State stays 0 until the streams exist, and then becomes 1.
         */
        public int open()
            {
            halo.state = 0;

            checkRates();
            
            agc.open();
            ssr.open();
            mkd.open();
            rfp.open(); 
            
            sa=new CoreComponent.Stream(SSZ,BW,BW);
            sb=new CoreComponent.Stream(SSZ,BW,BW);
            // Only the last intermediate stream, feeding rfp, uses the SOBW and DW widths.
            sc=new CoreComponent.Stream(SSZ,SOBW,DW);
            
            halo.state = 1;
            return 0;
            }
        
        /**
         * Each pass moves data through all four stages in order, until the input can no longer be
         * read or the output no longer written.
         */
        public int process(CoreComponent.Stream si,CoreComponent.Stream so)
            {
            while(si.rok && so.wok)
                {
                
                agc.process(si,sa);
                
                ssr.process(sa,sb);
                
                mkd.process(sb,sc);
               
                rfp.process(sc,so);
                // rfp's pr value is fed back to mkd after each pass, so mkd uses it on the next
                // pass.
                mkd.irot = rfp.pr; 
                }
            
            return 0;
            }
        
        /**
         * Returning state to 0 means a later MOD set again loads a key file.
         */
        public int close()
            {
            agc.close();
            ssr.close();
            mkd.close();
            rfp.close();
            halo.state = 0;
            return 0;
            }

        /**
         * Restarts the PLL, equalizer and frequency offset when the average variance is above
         * minCV, rising past lastCV, and the equalizer is on. With minCV=-20, lastCV=-18 and an
         * average of -15, a reset fires. The return value is mkd's poll result.
         */
        public int poll()
            {
            int rc = 0;
            
            rc += mkd.poll();
            
            if(mkd.CVarExpAvg > minCV && mkd.CVarExpAvg > lastCV && mkd.getEq()>0)
                {
                if((halo.vbpr&1)!=0) System.out.printf("Reset SSR/MMA/DDC modules CV=%f lastCV=%f\n",mkd.CVarExpAvg,lastCV);
                agc.throttle(1);
                ssr.resetPLL();
                mkd.restartEq();
                mkd.setFreqOffset(0.0);
                agc.throttle(0);
                }
            // Averages at or below -60 are not recorded, so lastCV keeps its earlier value.
            if(mkd.CVarExpAvg > -60.0f) lastCV = mkd.CVarExpAvg; // Track for >-60dB
            
            return rc;
            }

        }
    }
