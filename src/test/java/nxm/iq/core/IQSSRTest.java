package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Path;
import org.junit.Test;

public class IQSSRTest
{
  /** CF input for IQSSR: QPSK made at fs for fsym, levelled by IQAGC. */
  static Path input(String name, String fs, String fsym, String noise) throws Exception
    {
    // noise is the gain handed to LRS.
    Path s = Run.signal(name+".ci",3000,"RFP=ICE FEC=REP1","MOD=QPSK FS="+fs+" FSYM="+fsym,noise), a = Run.file(name+".cf");
    // FASTINIT starts levelling after the first block, so the output is short by only one block.
    Run.core("nxm.iq.core.IQAGC",s,a,"FASTINIT=1");
    return a;
    }

  /** The least spread of |z| (std over mean) among the sps output phases, over the second half. */
  static double spread(float[] f, int sps)
    {
    // Only pairs from the middle on count, after the timing loop has settled.
    int n = f.length/2, h = n/2;
    double best = 1e9;
    for (int p=0; p<sps; p++)
      {
      double s = 0, s2 = 0;
      int k = 0;
      for (int i=h+p; i<n; i+=sps, k++) { double m = Math.hypot(f[2*i],f[2*i+1]); s += m; s2 += m*m; }
      // QPSK has one magnitude, so on the right output phase std over mean is near 0.
      best = Math.min(best,Math.sqrt(s2/k - (s/k)*(s/k))/(s/k));
      }
    return best;
    }

  @Test public void resamplesOntoTheSymbols() throws Exception
    {
    for (String fs : new String[]{"4e6","2.5e6"})
      {
      Path a = input("ssr"+fs,fs,"1e6","0"), o = Run.file("ssr"+fs+".out"), w = Run.file("ssr"+fs+".mkd");
      Run.core("nxm.iq.core.IQSSR",a,o,"FS="+fs,"FSYM=1e6");
      float[] f = Run.cf(o);
      // At the default 2 outputs a symbol the output rate is 2e6, so 4e6 in halves the pairs and
      // 2.5e6 keeps 0.8 of them, within 1%.
      assertEquals(a.toFile().length()/8*2e6/Double.parseDouble(fs),f.length/2,f.length/2*0.01);
      assertTrue(fs,spread(f,2) < 0.1);
      // a downstream IQMKD locks on it
      double cv = Run.value(Run.core("nxm.iq.core.IQMKD",o,w,"?CVAR"),"CVAR");
      assertTrue(cv < nxm.ice.core.Modems.getMinCV(7));
      }
    }

  @Test public void loopTracksSymbolRateOffsetWithEitherIir() throws Exception
    {
    // The signal is made at 1.0002e6 symbols a second but IQSSR is told 1e6, a 200 ppm offset the
    // loop must track.
    Path a = input("ssroff","5e6","1.0002e6","0"), o = Run.file("ssroff.out");
    for (String iir : new String[]{"1","2"})
      {
      Run.core("nxm.iq.core.IQSSR",a,o,"FS=5e6","FSYM=1e6","IIRFILT="+iir);
      // A tighter bound than the 0.1 the other tests allow.
      assertTrue(iir,spread(Run.cf(o),2) < 0.05);
      }
    // any other IIRFILT leaves the IIR unopened: no timing tone reaches the PLL
    Run.core("nxm.iq.core.IQSSR",a,o,"FS=5e6","FSYM=1e6","IIRFILT=0");
    assertTrue(spread(Run.cf(o),2) > 0.2);
    }

  @Test public void spsSetsOutputsPerSymbol() throws Exception
    {
    Path a = input("ssr4","5e6","1e6","1000"), o = Run.file("ssr4.out");
    Run.core("nxm.iq.core.IQSSR",a,o,"FS=5e6","FSYM=1e6","SPS=4");
    float[] f = Run.cf(o);
    // SPS=4 at 1e6 symbols from 5e6 samples keeps 4e6/5e6 = 0.8 of the pairs.
    assertEquals(a.toFile().length()/8*0.8,f.length/2,f.length/2*0.01);
    assertTrue(spread(f,4) < 0.1);
    }
}
