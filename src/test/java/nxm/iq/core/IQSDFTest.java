/*
 * Checks the IQSDF formats on IQMKD symbol words. RawIQ must pass the words through unchanged.
 * Hard must add a symbol word that matches the transmitted symbols. Soft and Soft3 must carry the
 * same bits in the top bit of each field.
 */
package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Path;
import nxm.ice.core.Modems;
import org.junit.Test;

public class IQSDFTest
{
  /** The symbol values the transmitter sent: bps bits at a time, first bit most significant. */
  static int[] sent(Path coded, int bps) throws Exception
    {
    // Each word gives 32/bps symbols, so bps must divide 32.
    int[] w = Run.words(coded), s = new int[w.length*32/bps];
    for (int i=0; i<s.length; i++)
      for (int b=0; b<bps; b++) { int k = i*bps+b; s[i] = (s[i]<<1) | ((w[k/32]>>>(31-k%32)) & 1); }
    return s;
    }

  /** Share of got[] (from the middle on) equal to sent[] at the best offset, turning by eighths. */
  static double match(int[] got, int[] sent, int mod)
    {
    float[] x = new float[1024], y = new float[1024];
    Modems.getSymbolMap(mod,2,1.0,1.0,2,x,y);
    // Only the second half of got is scored, after the loops have settled.
    int from = got.length/2, best = 0;
    // Every offset at which the scored tail of got still fits inside sent is tried.
    for (int o=0; o+got.length-from<=sent.length; o++)
      for (int r=0; r<8; r++)
        {
        // Rotating each sent point by r eighths of a turn allows for the phase ambiguity of the
        // carrier loop.
        double c = Math.cos(r*Math.PI/4), s = Math.sin(r*Math.PI/4);
        int ok = 0;
        // After 32 symbols the scan stops as soon as half or fewer have matched, which cuts short
        // offsets that are wrong.
        for (int i=from; i<got.length && (i-from<32 || ok*2 > i-from); i++)
          {
          int t = sent[o+i-from], g = got[i];
          if (Math.hypot(x[t]*c - y[t]*s - x[g],x[t]*s + y[t]*c - y[g]) < 1e-3) ok++;
          }
        best = Math.max(best,ok);
        }
    // The best count over all offsets and rotations, as a share of the scored tail.
    return best/(double)(got.length-from);
    }

  @Test public void rawHardAndSoft() throws Exception
    {
    Path in = Run.file("sdf.w"), out = Run.file("sdf.out");
    Run.core("nxm.iq.core.IQMKD",IQMKDTest.input("16QAM"),in,"MOD=16QAM","TAPS=8");
    int[] w = Run.words(in);
    Run.core("nxm.iq.core.IQSDF",in,out,"MOD=16QAM","FMT=RawIQ");
    // RawIQ writes the input words unchanged.
    assertArrayEquals(w,Run.words(out));
    Run.core("nxm.iq.core.IQSDF",in,out,"MOD=16QAM","FMT=Hard");
    int[] h = Run.words(out), v = new int[w.length];
    // Hard writes two words for each symbol: the input word, then the symbol value, which is kept
    // in v.
    assertEquals(2*w.length,h.length);
    for (int i=0; i<w.length; i++) { assertEquals(w[i],h[2*i]); v[i] = h[2*i+1]; }
    // mkd16QAM.ci.cod is the RFP output Run.signal wrote for IQMKDTest.input("16QAM"). 16QAM
    // carries 4 bits a symbol.
    assertTrue(match(v,sent(Run.file("mkd16QAM.ci.cod"),4),24) > 0.995);
    // soft bits: 4 (Soft) or 3 (Soft3) a symbol bit, high meaning 1
    for (String[] f : new String[][]{{"Soft","4"},{"Soft3","3"}})
      {
      Run.core("nxm.iq.core.IQSDF",in,out,"MOD=16QAM","FMT="+f[0]);
      int[] s = Run.words(out);
      int n = Integer.parseInt(f[1]);
      for (int i=0; i<w.length; i++)
        for (int b=0; b<4; b++)
          assertEquals(f[0],(v[i]>>b)&1,((s[2*i+1]>>(b*n)) & ((1<<n)-1)) >> (n-1));
      }
    }
}
