/*
 * Recovers symbol timing from a complex sample stream and resamples it to a chosen number of
 * samples per symbol. CORE.process forms a detector signal from each input, either its power or
 * its product with the conjugate of the previous sample. It then mixes that signal down by a phase
 * ramp that advances symRate/inFs per sample and is wrapped to [0,1). The result is smoothed by a
 * cascaded IIR filter and two 4-point moving averages, and CxPhasePLL tracks the remaining phase.
 * The ramp plus the PLL correction, scaled by outSps, drives CxResFilter, which receives each
 * input and its phase through paired queues and emits interpolated outputs. init sets defaults and
 * set overrides them; open must run before process because it builds the filters from the current
 * settings.
 */
package nxm.iq.core;

import nxm.ice.core.Filters;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon.CxFloat;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.ice.lib.CoreComponent.Value;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class IQSSR extends CoreFactory {
	public static final int FLOW = 1;
	public static final int BW = 64;

	/**
	 * ORFILT is the log2 of the resampler's prototype phase count (7 gives 128), ORTAP is passed
	 * as the bits argument to its buffers and table, and RTAP is the tap count.
	 */
	public static final int ORFILT = 7;
	public static final int ORTAP = 4;
	public static final int RTAP = 11;

	/**
	 * Pole and zero lists are read as (real, imaginary) pairs, with the last entry used alone as a
	 * real value; order 3 reads the pairs at indices 0-1 and 2-3.
	 */
	public static final float iir3poles[] = {0.98405f,0.02678f, 0.98405f,-0.02678f, 0.96907f
};
	public static final float iir3zeros[] = {-1.0f,0.0f,  -1.0f,0.0f,  -1.0f};
	public static final float iir3gain = 3.7568e-06f;

	/**
	 * For order 5 only pairs 0-1 and 4-5 and the last entry are read, since each second-order
	 * section builds its conjugate partner from one pair.
	 */
	public static final float iir5poles[] = {0.98436f,0.02299f,  0.98436f,-0.02299f,
	                             0.99431f,0.03465f,  0.99431f,-0.03465f,  0.97911f};
	public static final float iir5zeros[] = {0.99376f,0.11152f,  0.99376f,-0.11152f,
	                             0.99745f,0.07133f,  0.99745f,-0.07133f,  -1.0f};
	public static final float iir5gain = 0.00015673f;

	/**
	 * Runs the Java implementation in CORE; CPU, ICE and VHS bind to native code through alloc,
	 * and all four set the same flow mode.
	 */
	public static class JVM extends CORE
	{
		public JVM()
		{
			setFlow(FLOW);
		}
	};

	public static class CPU extends CoreNative
	{
		public native long alloc();

		public CPU()
		{
			setFlow(FLOW);
		}
	};

	public static class ICE extends CoreNative
	{
		public native long alloc();

		public ICE()
		{
			setFlow(FLOW);
		}
	};

	public static class VHS extends CoreNative
	{
		public native long alloc();

		public VHS()
		{
			setFlow(FLOW);
		}
	};

	public static class CxCombFilter extends CoreComponent
	{
		/**
		 * off is the next slot to write, which once the buffer has wrapped still holds the sample
		 * from length inputs ago.
		 */
		int off;
		int lenm1;
		float fx,fy;
		float scale;
		float ax[];  // circular history buffer
		float ay[];  // circular history buffer
		boolean full;

		/**
		 * The length must not exceed the array size fixed by the constructor (1<<ORDER), or off
		 * runs past the arrays.
		 */
		public void setLength(int length)
		{
			lenm1 = length - 1;
			scale = 1f / length;
		}

		public CxCombFilter(int ORDER)
		{
			ax = new float[1<<ORDER];
			ay = new float[1<<ORDER];
			setLength(1 << ORDER);
			full = false;
			off = 0;
		}

		public static final String handleAuto = "sets,process=iox4";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=4,%2=$fo,%0=$process";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,o:process";

		// running average over the history buffer
		public boolean process(CxFloat fi,CxFloat fo)
		{
			// Until the buffer has filled once, nothing is subtracted. For example, with length 4
			// and a constant input of 1, the outputs are 0.25, 0.5, 0.75, 1.0 and then stay at
			// 1.0.
			float axi = !full ? 0 : ax[off];
			float ayi = !full ? 0 : ay[off];
			float bxi = fi.x;
			float byi = fi.y;
			ax[off] = fi.x;
			ay[off] = fi.y;

			fx = fx + bxi - axi;
			fy = fy + byi - ayi;
			fo.x = (fx*scale);
			fo.y = (fy*scale);
			// full turns true on the write to the last slot, so with length 4 the fourth call is
			// the first to return true.
			full = full || off == lenm1;
			off = off<lenm1 ? off+1 : 0;

			return full;
		}
	};

	public static class CxPhasePLL extends CoreComponent
	{
		/**
		 * B0 and B1 are scaled through mulfp2 with this shift, and uF is scaled back by divp2 with
		 * the same shift before it steps the NCO.
		 */
		int BNSHF = 20;
		float B0,B1;
		float adl;
		double nco;
		double uF;

		public static final String handleAuto = "sets,process=ix4";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,x=4,%0=$process";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:fptx:process";

		/**
		 * Builds a two-tap loop filter: wn = bw*pi/Zeta gives Tau1 = K/wn^2 and Tau2 = 2*Zeta/wn,
		 * which set the weights on the current error (B0) and previous error (B1). With bw 200 and
		 * Zeta 0.707, wn is about 889. The loop state is also cleared.
		 */
		public void setup(double K,double bw,double Zeta,double Fs)
		{
			double wn = bw * Math.PI / Zeta; // natural frequency
			double Tau1 = K/(wn*wn);
			double Tau2 = 2*Zeta/wn;
			B0 = mulfp2((float)( 1/(2*Tau1*Fs*Fs)*(1+1/tan(1/(2*Tau2*Fs))) ),BNSHF);
			B1 = mulfp2((float)( 1/(2*Tau1*Fs*Fs)*(1-1/tan(1/(2*Tau2*Fs))) ),BNSHF);
			adl = 0;
			uF = 0;
		}

		public float process(CxFloat fi)
		{
			float ap = atan2cf(fi.y,fi.x);
			float ad = wrapf(ap - d2f(nco));
			// The NCO advances by the integrator value from earlier calls, before uF takes in this
			// call's error.
			nco = frac(nco + divp2(uF,BNSHF));
			uF += f2d( B0*ad + B1*adl );
			adl = ad;
			return d2f(nco);
		}

	};

	public static class CORE extends Core
	{
		/**
		 * These settings are written by init and set and read only by open, so changes take effect
		 * at the next open.
		 */
		public double inFs;
		public double symRate;
		public int outSps;
		public int debug;
		public int srlNonlinOp;
		public int srlIIRFilt;

		public int pllTaps;
		public double fbwf;

		public float pllK;
		public float pllBW;
		public float pllZeta;

		/**
		 * These are working copies taken in open: p is the mixer phase, kept in [0,1), and dp is
		 * its step per input.
		 */
		int op;
		int sps;
		double p;
		double dp;

		CxCombFilter cf1,cf2; 	// combs ahead of the PLL

		CxPhasePLL cpf;
		CxIIRFilter iir;
		CxResFilter res;
		CxFloat fl;
		/**
		 * fl keeps the previous input sample across process calls for the delay-line product.
		 */
		boolean usamp;

		public void resetPLL()
		{
			putVars("iir,cpf");
		}

		public int init()
		{
			pllTaps = 11;
			srlIIRFilt = 1;
			outSps = 2;
			srlNonlinOp = 3;
			pllBW = 200;
			pllK = 1;
			pllZeta = 0.707f;
			inFs = 1e7;
			symRate = 4e6;
			fbwf = 1.0f;
			// A state of -1 marks not yet opened; open sets 0 while building and 1 when ready, and
			// close sets 0.
			halo.state = -1;
			return 0;
		}

		public int set(String key,Value value)
		{
			// Both D:INFS and D:FS set the input rate, F:RESET calls resetPLL, and unmatched keys
			// go to Core.set.
			if(isMatch(key,"L:DEBUG")) {
				debug = value.toL();
			}
			else if(isMatch(key,"L:SPS")) {
				outSps = value.toL();
			}
			else if(isMatch(key,"D:FSYM")) {
				symRate = value.toD();
			}
			else if(isMatch(key,"L:NONLINOP")) {
				srlNonlinOp = value.toL();
			}
			else if(isMatch(key,"L:IIRFILT")) {
				srlIIRFilt = value.toL();
			}
			else if(isMatch(key,"D:INFS")) {
				inFs = value.toD();
			}
			else if(isMatch(key,"D:FS")) {
				inFs = value.toD();
			}
			else if(isMatch(key,"D:FBWF")) {
				fbwf = value.toD();
			}
			else if(isMatch(key,"F:PLLK")) {
				pllK = value.toF();
			}
			else if(isMatch(key,"F:PLLBW")) {
				pllBW = value.toF();
			}
			else if(isMatch(key,"F:PLLZETA")) {
				pllZeta = value.toF();
			}
			else if(isMatch(key,"L:PLLTAPS")) {
				pllTaps = value.toL();
			}
			else if(isMatch(key,"F:RESET")) {
				resetPLL();
			}
			else if(isMatch(key,"L:DECRATE")             	// resampler decimation rate
			    || isMatch(key,"L:RESAMP_TAPS")				// resampler tap length
			    || isMatch(key,"L:RESAMP_FILT")				// resampler filter length
			) {
				// accepted but ignored
				return 0;
			}
			else {
				return super.set(key,value);
			}
			return 0;
		}


		public int get(String key,Value value)
		{
			if(isMatch(key,"L:DEBUG")) {
				value.fromL(debug);
				return 0;
			}

			return super.get(key,value);
		}

		public int open()
		{
			halo.state = 0;
			// With the defaults, d = 4e6/1e7 = 0.4, so the resampler ratio is 0.4*2 = 0.8 outputs
			// per input and usamp is false.
			double d = symRate / inFs;
			iir = new CxIIRFilter(5,4);

			if(srlIIRFilt == 1) {
				iir.open(3,iir3gain,iir3poles,iir3zeros);
			}
			else if(srlIIRFilt == 2) {
				iir.open(5,iir5gain,iir5poles,iir5zeros);
			}

			// Two length-4 moving averages in series smooth the IIR output before the PLL.
			cf1 = new CxCombFilter(2);		// sine matched filters
			cf2 = new CxCombFilter(2);
			cpf = new CxPhasePLL();
			cpf.setup(pllK,pllBW,pllZeta,inFs);
			res = new CxResFilter(IQSSR.ORFILT,IQSSR.ORTAP,IQSSR.RTAP);
			res.open(d * outSps,fbwf);

			fl = new CxFloat();

			sps = outSps;
			op = srlNonlinOp;
			dp = d;
			p = 0;
			usamp = dp > 0.5;

			if((halo.vbpr & 1) != 0) {
				System.out.printf("IQSSR fs=%f fsym=%f sps=%d op=%d dp=%f pllBW=%f\n",inFs,symRate,sps,op,dp,pllBW);
			}

			halo.state = 1;
			return 0;
		}

		public int process(Stream ti,Stream to)
		{
			CxFloat ai = CxFloat.stk();
			CxFloat ici = CxFloat.stk();
			CxFloat ros = CxFloat.stk();
			CxFloat mxi = CxFloat.stk();
			CxFloat mxo = CxFloat.stk();
			CxFloat pi = CxFloat.stk();
			CxFloat ai2 = CxFloat.stk();
			CxFloat rt1 = CxFloat.stk();
			boolean rdy;
			int sqr = op == 2 ? 1 : 0;
			// Each sample is multiplied by its own conjugate, giving its power, unless op is 3 or
			// more and usamp is false; in that case it is multiplied by the conjugate of the
			// previous sample.
			int mq = op >= 3 && !usamp ? 0 : 1;		// default is multiplying by conjugate
			// When zp is set, the resampler taps receive ros instead of the raw input, and the PLL
			// correction is left out of the phase.
			int zp = op > 5 ? 1 : 0;				// zero phase pll

			// The first pass only drains the resampler; each later pass reads a new input only if
			// processRdy reported room on the pass before.
			rdy = false;

			while(ti.rok && to.wok) {
				if(rdy) {
					ti.rdCF(ai);

					if(zp==0)
						res.processTap(ai);

					ici.x = sqr!=0 ? ai.x : (mq!=0 ? ai.x : fl.x);
					ici.y = sqr!=0 ? -ai.y: (mq!=0 ? -ai.y : -fl.y);
					ros.x = ai.x * ici.x - ai.y * ici.y;
					ros.y = ai.y * ici.x + ai.x * ici.y;
					if(zp!=0)
						res.processTap(ros);
					fl.x = ai.x;
					fl.y = ai.y;
					// dd is the ramp phase before this step; for example, with dp 0.4, p runs 0,
					// 0.4, 0.8, 0.2.
					float dd = d2f(p);
					p = frac(p+dp);

					float cp = coscf(dd);
					float sp = sincf(dd);
					// Multiplies ros by (cp - j*sp), rotating it back by the ramp phase.
					mxi.x = ros.x * cp + ros.y * sp;
					mxi.y = ros.y * cp - ros.x * sp;

					iir.process(mxi,mxo);
					cf1.process(mxo,rt1);
					cf2.process(rt1,pi);
					float gr = cpf.process(pi);
					// Scaling by sps makes the phase wrap sps times per symbol; with dp 0.4 and
					// sps 2 it advances 0.8 per input.
					float fo = zp != 0 ? dd : dd + gr;
					res.processPhase(fo*sps);
				}

				// This runs on every pass, even when no input was read, so a second output queued
				// for the same input comes out on a later pass.
				if(res.process(ai2)) {
					to.wrCF(ai2);
				}
				rdy = res.processRdy();
			}

			return 0;
		}

		public int close()
		{
			halo.state = 0;
			return 0;
		}
	};

	public static class CxIIRFilter extends CoreComponent
	{
		/**
		 * s1 and s2 serve order 3, d1 and d2 serve order 5, and s3 is the final real-pole stage in
		 * both.
		 */
		CxIIRStageO1 s1,s2,s3;
		CxIIRStageO2 d1,d2;	// second-order sections of the order-5 filter
		CxFloat c1,c2;

		/**
		 * iN is the slot written this call and iM the slot written STR calls ago (LEN = 2*STR);
		 * i2M always equals iN, so until it is overwritten it holds the value from 2*STR calls
		 * ago.
		 */
		int iN;
		int iM;
		int i2M;

		int ORD;
		int STR;
		int LEN;
		int LENM1;

		float ax1[];
		float ay1[];
		float ax2[];
		float ay2[];
		float ax3[];
		float ay3[];
		float ax4[];
		float ay4[];

		public static final String handleAuto = "sets,process=iox10";
		public static final String handleMethod_process = "$process_ena=T,$ci=%1,x=10,%2=$co,%0=$process";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:ci,o:CxFptx:co,o:process";

		public CxIIRFilter(int ORDER,int STRIDE)
		{
			ORD = ORDER;
			STR = STRIDE;
			LEN = STR*2;
			LENM1 = LEN-1;

			s1 = new CxIIRStageO1();
			s2 = new CxIIRStageO1();
			s3 = new CxIIRStageO1();

			c1 = new CxFloat();
			c2 = new CxFloat();

			ax1 = new float[LEN];
			ay1 = new float[LEN];
			ax2 = new float[LEN];
			ay2 = new float[LEN];
			ax3 = new float[LEN];
			ay3 = new float[LEN];
			ax4 = new float[LEN];
			ay4 = new float[LEN];
		}

		public void open(int order,float gain,float poles[],float zeros[])
		{
			int stages = 3;
			// The gain times 8 is split evenly, as a cube root, across the three cascaded stages,
			// and each stage uses it as b0.
			float gfact = powf(gain*8,1.0f/stages);

			if(order==3) {
				s3.open(1,gfact,poles[4],zeros[4],0,0);
				s2.open(1,gfact,poles[2],zeros[2],poles[3],zeros[3]);
				s1.open(1,gfact,poles[0],zeros[0],poles[1],zeros[1]);
			}
			else if(order==5) {
				s3.open(1,gfact,poles[8],zeros[8],0,0);
				d1 = new CxIIRStageO2();
				d2 = new CxIIRStageO2();
				d2.open(2,gfact,poles[4],zeros[4],poles[5],zeros[5]);
				d1.open(2,gfact,poles[0],zeros[0],poles[1],zeros[1]);
			}
			else {
				System.out.printf("Unsupported IIR filter order=%d\n",order);
			}

			iN = 0;
			iM = LEN-STR;
			i2M = 0;
		}

		public int process(CxFloat ci,CxFloat co)
		{
			// The second-order sections also read the history 2*STR back, the slot written below.
			if(d1 != null) {
				d1.process(ci,c1,ax1[iM],ay1[iM],ax2[iM],ay2[iM],ax1[i2M],ay1[i2M],ax2[i2M],ay2[i2M]);
				d2.process(c1,c2,ax2[iM],ay2[iM],ax3[iM],ay3[iM],ax2[i2M],ay2[i2M],ax3[i2M],ay3[i2M]);
			}
			ax1[iN] = ci.x;
			ay1[iN] = ci.y;
			// For order 3 the first-order stages run here; for order 5 they are skipped, and c1
			// and c2 hold the second-order outputs computed above.
			if(d1 == null) s1.process(ci,c1,ax1[iM],ay1[iM],ax2[iM],ay2[iM]);
			ax2[iN] = c1.x;
			ay2[iN] = c1.y;
			if(d1 == null) s2.process(c1,c2,ax2[iM],ay2[iM],ax3[iM],ay3[iM]);
			ax3[iN] = c2.x;
			ay3[iN] = c2.y;
			s3.process(c2,co,ax3[iM],ay3[iM],ax4[iM],ay4[iM]);
			ax4[iN] = co.x;
			ay4[iN] = co.y;

			// All three indices wrap at LEN together, so they keep their fixed offsets.
			iN = iN == LENM1 ? 0 : iN + 1;
			iM = iM == LENM1 ? 0 : iM + 1;
			i2M = i2M == LENM1 ? 0 : i2M + 1;

			return 1;
		}

	};

	/**
	 * A complex first-order recursion over a delay of STR samples: fo = b0*(fi + B*x_old) -
	 * A*y_old, where B = b1 + j*b2 and A = a1 + j*a2 are applied by complex multiplication.
	 */
	public static class CxIIRStageO1 extends CoreComponent
	{
		float b0,b1,b2;
		float a1,a2;

		public static final String handleAuto = "sets,process=iOiiiix2";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,$axM=%3,$ayM=%4,$naxM=%5,$nayM=%6,x=2,%2==$fo,%0=$process";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,i:fptx:axM,i:fptx:ayM,i:fptx:naxM,i:fptx:nayM,o:process";

		/**
		 * With order 1, zero1/zero2 and pole1/pole2 act as the real and imaginary parts of one
		 * zero and one pole; a real pole is passed with imaginary part 0.
		 */
		public void open(int order,float gfact,float pole1,float zero1,float pole2,float zero2)
		{
			b0 = gfact;
			b1 = -order*zero1;
			b2 = -order*zero2;
			a1 = -order*pole1;
			a2 = -order*pole2;
		}

		public int process(CxFloat fi,CxFloat fo,float axM,float ayM,float naxM,float nayM)
		{
			float tax,tay;
			float tbx,tby;

			tax = naxM*a1 - nayM*a2;
			tay = nayM*a1 + naxM*a2;

			tbx = axM*b1 - ayM*b2 + fi.x;
			tby = ayM*b1 + axM*b2 + fi.y;

			fo.x = tbx*b0 - tax;
			fo.y = tby*b0 - tay;
			return 1;
		}

	};

	/**
	 * A real-coefficient second-order section, applied to x and y separately, with taps STR and
	 * 2*STR samples back.
	 */
	public static class CxIIRStageO2 extends CoreComponent
	{
		float b0,b1,b2;
		float a1,a2;

		public static final String handleAuto = "sets,process=iOiiiiiiiix3";
		public static final String handleMethod_process = "$process_ena=T,$fi=%1,$axM=%3,$ayM=%4,$naxM=%5,$nayM=%6,$ax2M=%7,$ay2M=%8,$nax2M=%9,$nay2M=%10,x=3,%2==$fo,%0=$process";
		public static final String handleArgs = "sets,i:process_ena,i:CxFptx:fi,o:CxFptx:fo,i:fptx:axM,i:fptx:ayM,i:fptx:naxM,i:fptx:nayM,i:fptx:ax2M,i:fptx:ay2M,i:fptx:nax2M,i:fptx:nay2M,o:process";

		/**
		 * With order 2 and one (real, imaginary) pole and zero, b1 = -2*Re(zero), b2 = |zero|^2,
		 * a1 = -2*Re(pole) and a2 = |pole|^2, which gives the real section for that value and its
		 * conjugate.
		 */
		public void open(int order,float gfact,float pole1,float zero1,float pole2,float zero2)
		{
			b0 = gfact;
			b1 = -order*zero1;
			b2 = zero1*zero1 + zero2*zero2;
			a1 = -order*pole1;
			a2 = pole1*pole1 + pole2*pole2;
		}

		public int process(CxFloat fi,CxFloat fo,float axM,float ayM,float naxM,float nayM,float ax2M,float ay2M,float nax2M,float nay2M)
		{
			float tax,tay;
			float tbx,tby;

			tax = naxM*a1 + nax2M*a2;
			tay = nayM*a1 + nay2M*a2;

			tbx = axM*b1 + ax2M*b2 + fi.x;
			tby = ayM*b1 + ay2M*b2 + fi.y;

			fo.x = tbx*b0 - tax;
			fo.y = tby*b0 - tay;
			return 1;
		}

	};


	/**
	 * Each input is paired with one phase; process later emits zero, one or two outputs for it,
	 * interpolated from a table of 1<<order phases of a windowed prototype.
	 */
	public static class CxResFilter extends CoreComponent
	{
		int TLEN;		// # filter taps
		int FLEN;		// # filter prototypes
		int QDEP;		// queue sizes
		int ntap,ntaph,mfilt,nfilt;
		float pcyc,ppc,hppcp2,invppc,rfilt,dfilt;
		RomF2Di filter;
		CxTapBuf dtb;
		TapBuf pcb;
		Queue qq,qp,qd;
		int updn;
		int ocnt;

		public CxResFilter(int order,int bits,int tapLen)
		{
			TLEN = tapLen;
			FLEN = 1<<order;
			QDEP = 64;

			pcb = new TapBuf(bits,1,1,-1);
			dtb = new CxTapBuf(bits,1,TLEN,-1);
			filter = new RomF2Di(order,bits,TLEN);
			qd = new Queue(QDEP,64,40,8);
			qp = new Queue(QDEP,32,20,8);
			qq = new Queue(QDEP,2,20,8);
		}

		public void open(double ratio,double bw)
		{
			ntap = TLEN;
			ntaph = ntap/2;
			nfilt = FLEN;
			mfilt = nfilt-1;
			float fs[] = Filters.genWindowFilter(ntap*nfilt+1,1,1,bw/(2*nfilt),-1,1);

			// load filter weights per tap and phase
			int k = 0;
			for(int tap=0;tap<ntap;tap++) {
				for(int phase=0;phase<nfilt;phase++) {
					// Prototype weight k = tap*nfilt + phase is stored at (phase, tap).
					filter.set(phase,tap,fs[k++]*nfilt);
				}
			}

			ppc = (float)ratio;
			// ppc is outputs per input; updn adds one output per input when the ratio is at least
			// 1.
			updn = ppc >= 1 ? 1 : 0;
			invppc = 1f/ppc;
			// Offset added to every incoming phase before wrapping: half an input sample for the
			// delay-line detector, less the filter's delay of ntap/2 inputs behind the newest one.
			hppcp2 = ppc/2 + ppc*(1 - ntap/2f);
			// For example, ppc 0.8 with 11 taps gives hppcp2 = 0.4 + 0.8*(1 - 5.5) = -3.2.
			pcb.setLength(ntap);
			dtb.setLength(ntap);
			dfilt = invppc;
			pcyc = 0;
		}

		public static final String handleAuto = "sets,processRdy=x0,processTap=ix0,processPhase=ix0,process=ox9";
		public static final String handleMethod_processRdy = "$processRdy_ena=T,x=0,%0=$processRdy_ret";
		public static final String handleMethod_processTap = "$processTap_ena=T,$fd=%1,x=0";
		public static final String handleMethod_processPhase = "$processPhase_ena=T,$phase=%1,x=0";
		public static final String handleMethod_process = "$process_ena=T,x=9,%1=$fo,%0=$process_ret";

		public static final String handleArgs = "sets,i:processRdy_ena,o:processRdy_ret,"
		                                        + "i:processTap_ena,i:CxFptx:fd,"
						+ "i:processPhase_ena,i:fptx:phase,"
						+ "i:process_ena,o:CxFptx:fo,o:process_ret";

		public boolean processRdy()
		{
			// qq is written and read in step with qp, so checking qp covers it.
			return qp.wok() && qd.wok();
		}

		public void processTap(CxFloat cf)
		{
			qd.wrCF(cf);
		}

		/**
		 * Counts one output when the wrapped phase falls below the previous one, plus updn. For
		 * example, with ppc 0.8, a previous value of 0.9 and a new one of 0.7 give count 1 and
		 * position 1 - 1.25*0.7 = 0.125, while 0.1 then 0.9 gives count 0.
		 */
		public void processPhase(float phaseInit)
		{
			float pcyc = this.pcyc;
			this.pcyc = fracf(phaseInit + hppcp2);
			int cnt = updn + (this.pcyc < pcyc? 1 : 0);
			qp.wrF(1-invppc*this.pcyc);
			qq.wrB(cnt);
		}

		public boolean process(CxFloat cf)
		{
			boolean ready;
			CxFloat cf2,rz;
			float pv,cl;
			byte pdelta;
			int t;
			rz = CxFloat.stk();

			// Each trigger consumes one phase, one count and one input sample, and the sample is
			// loaded into the taps even when its count is 0, so the taps advance once per input.
			if(qp.rok() && ocnt==0) {			// resample trigger: if queue ready, pop pcv + pos
				pv = qp.rdF();
				pdelta = qq.rdB();
				ready = pdelta > 0;				// q holds phase delta, use to compute outputs per sample
				boolean ci = pdelta > 1;
				rfilt = pv - (ci ? dfilt : 0);	// q depth increasing, add one resampled sample per clock

				// With count 2, the first output lies dfilt before pv and the second, on the next
				// call, at pv.
				ocnt = pdelta > 0 ? pdelta-1 : 0;
				qd.rdCF(rz);
				dtb.load(rz);
			}
			else if(ocnt > 0) {	// otherwise emit one more output from the same taps
				rfilt += dfilt;
				ready = true;
				ocnt = 0;
			}
			else {	// if no ocnt, no trigger
				ready = false;
			}

			cl = clipf(rfilt,0,0.999f);

			if(ready) {
				cf.x = 0;
				cf.y = 0;
				// Each output is the sum over taps of the buffered sample times the table
				// coefficient for that tap at position cl.
				for(t=0;t<ntap;t++) {
					cf2 = CxFloat.stk();
					float fr = filter.getrN(cl,t);
					dtb.get(t,cf2);
					cf.x += fr*cf2.x;
					cf.y += fr*cf2.y;
				}
			}

			return ready;
		}

	};
}
