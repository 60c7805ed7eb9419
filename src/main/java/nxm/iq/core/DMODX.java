/*
 * Builds a demodulator from seven sub-cores, agc, ssr, mma, kmm, ddc, sdf and rfp, chained in that
 * order through six intermediate streams. CPU and ICE declare a native alloc, while JVM runs the
 * Java CORE. MOD only selects a key file. Live modulation and FEC changes go through REMOD and
 * REFEC, which reKey applies with agc throttled. open trims equalizer taps, opens the stages and
 * allocates streams. poll watches ddc's variance average and mma's equalizer state to restart
 * tracking.
 */
package nxm.iq.core;

import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class DMODX extends CoreFactory
    {
    public static final int FLOW = 1;
    
    public static final int SIBW = 32;
    public static final int SOBW = 32;

    public static final int BW = 64; // Window Width
    public static final int DW = 32;
    public static final int MC = 1;
    public static final int IKR = 8; // Interp Ratio (8x)
    public static final int SSZ = 256;
    
    public static final double FCLK = 1.6E8;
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

    /**
     * Runs the Java CORE pipeline directly, with the same flow setting as the native variants.
     */
    public static class JVM extends DMODX.CORE
        {
        public JVM() { super(); setFlow(FLOW); }
        }
    
    public static class CORE extends Core implements Modefs
        {
        /**
         * Sub-cores get indexes 1 to 7 in init and are opened, processed and closed in this
         * declaration order.
         */
        IQAGC.CORE agc;
        IQSSR.CORE ssr;
        IQMMA.CORE mma;
        IQKMM.CORE kmm;
        IQDDC.CORE ddc;
        IQSDF.CORE sdf;
        IQRFP.CORE rfp;
        
        /**
         * Intermediate streams between stages, allocated in open; se and sf use the narrower
         * output widths.
         */
        CoreComponent.Stream sa,sb,sc,sd,se,sf;

        public double fS;
        public double fSym;
        public float minCV;
        public float lastCV;
        
        /**
         * Always loads a key file named after the lowercased mode, whatever the state; live
         * changes use REMOD instead.
         */
        public void setModType(String mod) 
            { super.setKeyFile("nxm.iq.tbl.dmcfg_"+mod.toLowerCase()+".tbl",false); }
        
        
        /**
         * Caps mma's equalizer taps to what fits in FCLK cycles per symbol. With 32 taps at 2
         * samples per symbol and symRate=40e6, npass=8 exceeds nper=4, so taps drop to 16. A zero
         * cap falls back to PTAP with a warning.
         */
        public void checkRates()
            {
            int npass = (mma.eqTaps*mma.eqInSps + PTAP - 1)/PTAP;
            int nper = d2i(FCLK/ssr.symRate);
        
            if((halo.vbpr&1)!=0) System.out.printf("Fsym=%f sps=%d taps=%d npass=%d nper=%d\n",ssr.symRate,mma.eqInSps,mma.eqTaps,npass,nper);
            if((npass&1)!=0) npass++;
            if((nper % mma.eqInSps)!=0) nper--;
            if(npass > nper && ssr.symRate <= FCLK)
                {
                int tap = nper*PTAP/mma.eqInSps;
                if(tap==0) { tap=PTAP; System.out.printf("Warn: Not enough clocks at FCLK=%f to run realtime at FSYM=%f\n",FCLK,ssr.symRate); }
                System.out.printf("Taps limitied to eqTaps=%d at Fsym=%f sps=%d\n",tap,ssr.symRate,mma.eqInSps);
                mma.setEqTaps(tap);
                }
            }
        
        /**
         * Scales ddc's center value by fSym, so FSYM must be set first.
         */
        public float getCenter()
            { return d2f((0.0f+ddc.getCenter())*fSym); }
        
        /**
         * The agc throttle wraps the whole call, even when the key matches neither branch. REMOD
         * resets the PLL and frequency offset, sends the mode to the relevant sub-cores, and picks
         * the lock setpoint from the list index. REFEC only changes rfp's FEC. It always returns
         * 0.
         */
        public int reKey(String key,Value val)
            {
            agc.throttle(1);
            if(isMatch(key,"REMOD"))
                {
                int item = val.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
                mma.set("MOD",val);
                ssr.resetPLL();
                kmm.set("MOD",val);
                ddc.set("MOD",val);
                ddc.setFreqOffset(0.0);
                // sdf receives the key unchanged as REMOD, while the other stages receive MOD.
                sdf.set(key,val);
                rfp.set("MOD",val);
                minCV = Modems.getMinCV(item); // Set Lock Setpoint
                // With lastCV at 0, a poll reset needs the average to rise above 0 until a new
                // average is recorded.
                lastCV = 0.0f;
                }
            if(isMatch(key,"REFEC"))
                {
                rfp.set("FEC",val);
                }
            agc.throttle(0);
            return 0;
            }
        
        /**
         * Prefixed keys are stripped and forwarded to the matching sub-core, and IQ keys recurse,
         * except MOD, which goes to five sub-cores at once. Plain keys are handled locally or
         * forwarded with rc 0; unmatched keys fall to super.set.
         */
        public int set(String key,Value val)
            {
            int rc = 0;

            if(this.isSubMatch(key,"IQ"))
                {
                String sub = subKey(key);
                if(this.isMatch(sub,"MOD"))
                    {
                    mma.set(sub,val);
                    kmm.set(sub,val);
                    ddc.set(sub,val);
                    sdf.set(sub,val);
                    rfp.set(sub,val);
                    }
                else rc = set(sub,val);
                }
            else if(this.isSubMatch(key,"AGC"))
                rc = agc.set(subKey(key),val);
            else if(this.isSubMatch(key,"SSR"))
                rc = ssr.set(subKey(key),val);
            else if(this.isSubMatch(key,"MMA"))
                rc = mma.set(subKey(key),val);
            else if(this.isSubMatch(key,"KMM"))
                rc = kmm.set(subKey(key),val);
            else if(this.isSubMatch(key,"DDC"))
                rc = ddc.set(subKey(key),val);
            else if(this.isSubMatch(key,"SDF"))
                rc = sdf.set(subKey(key),val);
            else if(this.isSubMatch(key,"RFP"))
                rc = rfp.set(subKey(key),val);
            
            else if(isMatch(key,"MOD"))
                setModType(val.toS());
            else if(isMatch(key,"REMOD") || isMatch(key,"REFEC"))
                rc = reKey(key,val);
            else if(isMatch(key,"MAP"))
                sdf.set(key,val);
            else if(isMatch(key,"FEC"))
                rfp.set(key,val);
            else if(isMatch(key,"UPP"))
                rfp.set(key,val);
            else if(isMatch(key,"RFP"))
                rfp.set(key,val);
            else if(isMatch(key,"SCR"))
                rfp.set(key,val);

            else if(isMatch(key,"INFS"))
                { ssr.set(key,val); fS = val.toD(); }
            else if(isMatch(key,"FS"))
                { ssr.set(key,val); fS = val.toD(); }
            else if(isMatch(key,"FSYM"))
                { ssr.set(key,val); fSym = val.toD(); }
            else if(isMatch(key,"FMT"))
                { sdf.set(key,val); rfp.set(key,val); }
            else if(isMatch(key,"OUTS"))
                rfp.set(key,val);

            else if(isMatch(key,"MINCV"))
                minCV = val.toF();
            else if(isMatch(key,"COFF"))
                ddc.setFreqOffset(val.toD());
            else if(isMatch(key,"TAPS"))
                mma.setEqTaps(val.toL());
            else if(isMatch(key,"DEBUG"))
                { } // ignored
            else rc = super.set(key,val);
            
            return rc;
            }
        
        /**
         * Variance and Es/N0 come from ddc, cost, dispersion and spin from mma, and MFACT from
         * kmm. BER and BDR are computed here with rc 0, BDR being fSym times rfp's bits per
         * symbol. Prefixed keys are forwarded, and unknown keys go to super.get.
         */
        public int get(String key,Value val)
            {
            int rc = 0;
            
            if(this.isMatch(key,"CVAR"))
                rc = ddc.get(key,val);
            else if(this.isMatch(key,"ESN0"))
                rc = ddc.get(key,val);
            else if(this.isMatch(key,"COST"))
                rc = mma.get(key,val);
            else if(this.isMatch(key,"DISP"))
                rc = mma.get(key,val);
            else if(this.isMatch(key,"SPIN"))
                rc = mma.get(key,val);
            else if(this.isMatch(key,"COFF"))
                val.fromF(getCenter());

            else if(this.isMatch(key,"BER"))
                val.fromF(rfp.getBER());
            else if(this.isMatch(key,"BDR"))
                val.fromD(fSym*rfp.getEDBPS());
            else if(this.isMatch(key,"MFACT"))
                rc = kmm.get(key,val);

            else if(this.isSubMatch(key,"IQ"))
                rc = get(subKey(key),val);
            else if(this.isSubMatch(key,"AGC"))
                rc = agc.get(subKey(key),val);
            else if(this.isSubMatch(key,"SSR"))
                rc = ssr.get(subKey(key),val);
            else if(this.isSubMatch(key,"MMA"))
                rc = mma.get(subKey(key),val);
            else if(this.isSubMatch(key,"KMM"))
                rc = kmm.get(subKey(key),val);
            else if(this.isSubMatch(key,"DDC"))
                rc = ddc.get(subKey(key),val);
            else if(this.isSubMatch(key,"SDF"))
                rc = sdf.get(subKey(key),val);
            else if(this.isSubMatch(key,"RFP"))
                rc = rfp.get(subKey(key),val);

            else rc = super.get(key,val);

            return rc;
            }
        
        public int init()
            {
            agc = new IQAGC.CORE(); agc.initSub(1,halo);
            ssr = new IQSSR.CORE(); ssr.initSub(2,halo);
            mma = new IQMMA.CORE(); mma.initSub(3,halo);
            kmm = new IQKMM.CORE(); kmm.initSub(4,halo);
            ddc = new IQDDC.CORE(); ddc.initSub(5,halo);
            sdf = new IQSDF.CORE(); sdf.initSub(6,halo);
            rfp = new IQRFP.CORE(); rfp.initSub(7,halo);
            minCV = -20.0f;
            lastCV = 0;
            // State -1 marks the core as not yet opened.
            halo.state = -1;
            return 0;
            }
        
        /**
         * Taps are capped before mma opens. State moves from 0 to 1 only after every stage and
         * stream is ready.
         */
        public int open()
            {
            halo.state = 0;

            checkRates();
            
            agc.open();
            ssr.open();
            mma.open();
            kmm.open();
            ddc.open();
            sdf.open();
            rfp.open();
            
            sa=new CoreComponent.Stream(SSZ,BW,BW);
            sb=new CoreComponent.Stream(SSZ,BW,BW);
            sc=new CoreComponent.Stream(SSZ,BW,BW);
            sd=new CoreComponent.Stream(SSZ,BW,BW);
            se=new CoreComponent.Stream(SSZ,SOBW,DW);
            sf=new CoreComponent.Stream(SSZ,SOBW,DW);

            halo.state = 1;
            return 0;
            }
        
        /**
         * One pass pushes data through all seven stages, repeating while input is readable and
         * output writable.
         */
        public int process(CoreComponent.Stream si,CoreComponent.Stream so)
            {
            while(si.rok && so.wok)
                {
                
                agc.process(si,sa);
                
                ssr.process(sa,sb);
                
                mma.process(sb,sc);
               
                kmm.process(sc,sd);
                
                ddc.process(sd,se);

                sdf.process(se,sf);
                
                rfp.process(sf,so);
                // rfp's pr value is handed to ddc after each pass for use on the next one.
                ddc.irot = rfp.pr; 
                }
            
            return 0;
            }
        
        /**
         * Closes the stages in pipeline order and leaves the state at 0.
         */
        public int close()
            {
            agc.close();
            ssr.close();
            mma.close();
            kmm.close();
            ddc.close();
            sdf.close();
            rfp.close();
            halo.state = 0;
            return 0;
            }

        /**
         * Sums the status of the mma, kmm and ddc polls. A reset fires when ddc's average is above
         * minCV and above lastCV while mma's equalizer is on; for example, minCV=-20, lastCV=-18
         * and an average of -15 trigger it.
         */
        public int poll()
            {
            int rc = 0;
            
            rc += mma.poll();
            rc += kmm.poll();
            rc += ddc.poll();
            
            if(ddc.CVarExpAvg > minCV && ddc.CVarExpAvg > lastCV && mma.getEq()>0)
                {
                if((halo.vbpr&1)!=0) System.out.printf("Reset SSR/MMA/DDC modules CV=%f lCV=%f\n",ddc.CVarExpAvg,lastCV);
                agc.throttle(1);
                ssr.resetPLL();
                mma.restartEq();
                ddc.setFreqOffset(0.0);
                agc.throttle(0);
                }
            // lastCV is only updated for averages above -60, so values at or below -60 leave the
            // previous one in place.
            if(ddc.CVarExpAvg > -60.0f) lastCV = ddc.CVarExpAvg; // Track for >-60dB
            
            return rc;
            }

        }
    }
