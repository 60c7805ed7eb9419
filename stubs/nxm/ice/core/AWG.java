// Stand-in for the host framework's AWG modulator (the framework cannot be had): maps data bits to
// symbols and shapes them with a raised-cosine pulse into CI samples at FS for symbol rate FSYM.
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;

public class AWG extends CoreFactory
{
  public static final int BW = 32;
  public static final double ROLLOFF = 0.35;

  public static class CORE extends Core
  {
    int mod, map, ntap, bps, nbits, ns;
    double gain, fs, fsym;
    long acc, no;
    float[] mx, my, sx, sy;

    public int init()
      {
      mod = 7; map = 2; ntap = 8; gain = 0.5; fs = 1e7; fsym = 4e6;
      halo.state = -1;
      return 0;
      }

    public int set(String key, Value v)
      {
      if (isMatch(key,"S:MOD")) mod = v.toItem("NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,128APSK,256APSK,16CQAM,64CQAM,128CQAM,256CQAM,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
      else if (isMatch(key,"S:MAP")) map = v.toItem("LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE");
      else if (isMatch(key,"L:NTAP")) ntap = v.toL();
      else if (isMatch(key,"D:GAIN")) gain = v.toD();
      else if (isMatch(key,"D:FS")) fs = v.toD();
      else if (isMatch(key,"D:FSYM")) fsym = v.toD();
      else return super.set(key,v);
      return 0;
      }

    public int open()
      {
      halo.state = 0;
      mx = new float[1024]; my = new float[1024];
      Modems.getSymbolMap(mod,map,1.0,1.0,2,mx,my);
      bps = Modems.getBitsPerSym(mod);
      sx = new float[ntap+1]; sy = new float[ntap+1];
      nbits = ns = 0; no = 0;
      halo.state = 1;
      return 0;
      }

    static double pulse(double t)
      {
      double d = 2*ROLLOFF*t;
      if (Math.abs(Math.abs(d)-1) < 1e-9) return Math.PI/4*sinc(1/(2*ROLLOFF));
      return sinc(t)*Math.cos(Math.PI*ROLLOFF*t)/(1-d*d);
      }

    static double sinc(double t) { return t == 0 ? 1 : Math.sin(Math.PI*t)/(Math.PI*t); }

    /** Takes the next bps bits, first bit most significant, as the next symbol. */
    boolean nextSymbol(Stream in)
      {
      while (nbits < bps)
        {
        if (!in.rok) return false;
        acc = (acc<<32) | (in.rdL() & 0xFFFFFFFFL);
        nbits += 32;
        }
      nbits -= bps;
      int s = (int)(acc >>> nbits) & ((1<<bps)-1);
      sx[ns % sx.length] = mx[s];
      sy[ns % sy.length] = my[s];
      ns++;
      return true;
      }

    public int process(Stream in, Stream out)
      {
      while (out.wok)
        {
        double tau = no*fsym/fs;                   // this sample's time in symbols
        int last = (int)Math.floor(tau + ntap/2.0);
        if (ns <= last) { if (nextSymbol(in)) continue; break; }
        // OQPSK sends I half a symbol after Q
        double x = 0, y = 0, ox = (mod == 8) ? 0.5 : 0;
        for (int k=Math.max(0,last-ntap); k<=last; k++)
          {
          x += pulse(tau-ox-k)*sx[k % sx.length];
          y += pulse(tau-k)*sy[k % sy.length];
          }
        out.wrCIxy(F2I((float)(gain*x)),F2I((float)(gain*y)));
        no++;
        }
      return 0;
      }

    public int close() { halo.state = 0; return 0; }
  }
}
