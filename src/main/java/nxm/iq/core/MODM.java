/*
 * Runs input through a fixed chain of seven subcores, from rff through awg, lrs, agc, ssr and mkd
 * to rfp, linked by six intermediate streams. The CORE lifecycle is init to create and number the
 * subcores, open to open them and allocate the streams, repeated process calls, then close.
 * Parameter keys are routed to one or more subcores by set and get. poll watches mkd's averaged
 * CVarExpAvg and resets ssr and mkd when it climbs past a threshold.
 */
package nxm.iq.core;

import nxm.ice.core.AWG;
import nxm.ice.core.LRS;
import nxm.ice.core.Modefs;
import nxm.ice.core.Modems;
import nxm.ice.core.RFP;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class MODM extends CoreFactory {
    final public static int FLOW = 1;
    /**
     * Widths for s1, s2, s3 and sc; sa and sb use BW instead, and all six streams hold SSZ
     * elements.
     */
    final public static int SIBW = 32;
    final public static int SOBW = 32;
    final public static int BW = 64;
    final public static int DW = 32;
    final public static int MC = 1;
    final public static int SSZ = 2048;

    /**
     * Each nested variant sets FLOW in its constructor; JVM runs the Java CORE below, while CPU,
     * ICE and VHS declare a native alloc.
     */
    public static class JVM extends CORE {
    	public JVM() {
    		setFlow(FLOW);
    	}
    }

    public static class CPU extends CoreNative {
    	public native long alloc();
    	
    	public CPU() {
    		setFlow(FLOW);
    	}
    }

    public static class ICE extends CoreNative {
    	public native long alloc();
    	
    	public ICE() {
    		setFlow(FLOW);
    	}
    }

    public static class VHS extends CoreNative {
    	public native long alloc();
    	
    	public VHS() {
    		setFlow(FLOW);
    	}
    }

    public static class CORE extends Core implements Modefs {
        public int mod;
        /**
         * minCV is the reset threshold used by poll, and lastCV is the CVarExpAvg seen on an
         * earlier poll.
         */
        public float minCV, lastCV;
        /**
         * Stays -1 from init until DEBUG is set; a value of 0 disables the resets in poll.
         */
        public int dbg;

        RFP.CORE rff;
        AWG.CORE awg;
        LRS.CORE lrs;
        IQAGC.CORE agc;
        IQSSR.CORE ssr;
        IQMKD.CORE mkd;
        IQRFP.CORE rfp;
        Stream s1, s2, s3, sa, sb, sc;

        /**
         * toItem turns the modulation name into its position in the list; minCV then takes that
         * modulation's value from Modems and lastCV is cleared to 0.
         */
        public void reMod(Value v) {
            mod = v.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
            minCV = Modems.getMinCV(mod);
            lastCV = 0;
        }	

        public int init() {
            // init subcores
            rff = new RFP.CORE();
            rff.initSub(1, halo);
            awg = new AWG.CORE();
            awg.initSub(2, halo);
            lrs = new LRS.CORE();
            lrs.initSub(3, halo);
            agc = new IQAGC.CORE();
            agc.initSub(4, halo);
            ssr = new IQSSR.CORE();
            ssr.initSub(5, halo);
            mkd = new IQMKD.CORE();
            mkd.initSub(6, halo);
            rfp = new IQRFP.CORE();
            rfp.initSub(7, halo);
            // minCV stays at -20 until S:MOD or F:MINCV replaces it.
            dbg = -1;
            minCV = -20;
            lastCV = 0;
            halo.state = -1;
            return 0;
        }

        public int set(String key, Value v) {
            int ret = 0;
            // Prefixed keys go to one subcore with the prefix stripped. KMM is accepted but
            // ignored and returns 4. Other keys may fan out to several subcores, and those
            // branches return 0. D:INFS reaches awg as D:FS, and L:NOISE reaches lrs as L:GAIN.
            if(isSubMatch(key, "AGC")) ret = agc.set(subKey(key), v);
            else if(isSubMatch(key, "SSR")) ret = ssr.set(subKey(key), v);
            else if(isSubMatch(key, "MMA")) ret = mkd.set(subKey(key), v);
            else if(isSubMatch(key, "KMM")) ret = 4;
            else if(isSubMatch(key, "DDC")) ret = mkd.set(subKey(key), v);
            else if(isSubMatch(key, "SDF")) ret = rfp.set(subKey(key), v);
            else if(isMatch(key, "S:MOD")) { awg.set(key, v); mkd.set(key, v); rfp.set(key, v); reMod(v); }
            else if(isMatch(key, "S:RFP")) { rff.set(key, v); rfp.set(key, v); }
            else if(isMatch(key, "S:FEC")) { rff.set(key, v); rfp.set(key, v); }
            else if(isMatch(key, "L:NTAP")) awg.set(key, v);
            else if(isMatch(key, "S:MAP")) { awg.set(key, v); mkd.set(key, v); rfp.set(key, v); }
            else if(isMatch(key, "D:GAIN")) awg.set(key, v);
            else if(isMatch(key, "S:SCR")) { rff.set(key, v); rfp.set(key, v); }
            else if(isMatch(key, "D:FS")) { awg.set(key, v); ssr.set(key, v); }
            else if(isMatch(key, "D:INFS")) { awg.set("D:FS", v); ssr.set(key, v); }
            else if(isMatch(key, "D:FSYM")) { awg.set(key, v); ssr.set(key, v); }
            else if(isMatch(key, "L:NOISE")) lrs.set("L:GAIN", v);
            else if(isMatch(key, "S:FMT")) rfp.set(key, v);
            else if(isMatch(key, "L:OUTS")) rfp.set(key, v);
            else if(isMatch(key, "F:MINCV")) minCV = v.toF();
            else if(isMatch(key, "DEBUG")) { dbg = v.toL(); rfp.set(key, v); }
            else ret = super.set(key, v);
            return ret;
        }

        public int get(final String key, Value v) {
            int ret = 0;
            // An IQ prefix is stripped and the rest re-queried here, so an IQ-prefixed AGC key
            // still reaches agc.
            if(isSubMatch(key, "IQ")) ret = get(subKey(key), v);
            else if(isSubMatch(key, "AGC")) ret = agc.get(subKey(key), v);
            else if(isSubMatch(key, "SSR")) ret = ssr.get(subKey(key), v);
            else if(isSubMatch(key, "MMA")) ret = mkd.get(subKey(key), v);
            else if(isSubMatch(key, "KMM")) ret = mkd.get(subKey(key), v);
            else if(isSubMatch(key, "DDC")) ret = mkd.get(subKey(key), v);
            else if(isSubMatch(key, "SDF")) ret = rfp.get(subKey(key), v);
            else if(isMatch(key, "F:FER")) ret = rfp.get(key, v);
            else if(isMatch(key, "F:BER")) ret = rfp.get(key, v);
            else if(isMatch(key, "F:CVAR")) ret = mkd.get(key, v);
            else ret = super.get(key, v);
            return ret;	
        }

        public int open() {	
            halo.state = 0;
            rff.open();
            awg.open();
            lrs.open();
            agc.open();
            ssr.open();
            mkd.open();
            rfp.open();
            // The streams are allocated anew on each open.
            s1 = new Stream(SSZ, SIBW, SOBW);
            s2 = new Stream(SSZ, SIBW, SOBW);
            s3 = new Stream(SSZ, SIBW, SOBW);
            sa = new Stream(SSZ, BW, BW);
            sb = new Stream(SSZ, BW, BW);
            sc = new Stream(SSZ, SIBW, SOBW);
           halo.state = 1;
           return 0;
        }

        public int process(Stream is, Stream os) {
        	// Each pass runs every stage once, in order, so data flows through s1 to sc before
        	// reaching os.
        	while(is.rok && os.wok) {
        		rff.process(is, s1);
        		awg.process(s1, s2);
        		lrs.process(s2, s3);
        		agc.process(s3, sa);
        		ssr.process(sa, sb);
        		mkd.process(sb, sc);
        		rfp.process(sc, os);
        		// mkd gets rfp's pr after the pass, so it uses that value on the next pass.
        		mkd.irot = rfp.pr;
        	}
            return 0;
        }

        public int close() {
        	rff.close();
        	awg.close();
        	agc.close();
        	lrs.close();
        	ssr.close();
        	mkd.close();
        	rfp.close();
            halo.state = 0;
            return 0;
        }

        public int poll() {
            int ret = 0;
            ret += mkd.poll();
            // For example, with minCV -20 and lastCV -25, an average of -18 triggers a reset
            // because it exceeds both, while -22 does not. The message prints only when bit 0 of
            // vbpr is set.
            if(mkd.CVarExpAvg > minCV && mkd.CVarExpAvg > lastCV && dbg != 0) {
                if((halo.vbpr & 1) != 0)
                    System.out.printf("IQM reset cv=%f cvl=%f cvm=%f\n", mkd.CVarExpAvg, lastCV, minCV);
                ssr.resetPLL();
                mkd.restartEq();
                mkd.setFreqOffset(0.0);
            }
            // lastCV is updated after the check, so a reset needs a rise over an earlier poll.
            // Readings of -60 or below leave the old value in place.
            if(mkd.CVarExpAvg > -60) lastCV = mkd.CVarExpAvg;
            return ret;
        }
    }
}
