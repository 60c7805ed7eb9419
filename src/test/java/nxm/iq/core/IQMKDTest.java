package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Path;
import nxm.ice.core.Modems;
import nxm.ice.lib.CoreComponent.Value;
import org.junit.Test;

public class IQMKDTest
{
  /** QPSK, 8PSK or 16QAM, noise 1000 (Es/N0 about 24 dB), carrier offset 1e-4 of FS. */
  static Path input(String mod) throws Exception { return Run.ssr("mkd"+mod,3000,mod,"1000",0,1e-4); }

  @Test public void locksAndSlices() throws Exception
    {
    String[] mods = {"QPSK","8PSK","16QAM"};
    int[] ms = {7,12,24};
    for (int k=0; k<3; k++)
      {
      Path out = Run.file("mkd"+k+".w");
      String p = Run.core("nxm.iq.core.IQMKD",input(mods[k]),out,"MOD="+mods[k],"TAPS=8","?CVAR","?ESN0","?COFF");
      int[] w = Run.words(out);
      assertTrue(mods[k],Run.value(p,"CVAR") < Modems.getMinCV(ms[k]));
      for (int i=w.length/2; i<w.length; i++) assertEquals(7,(w[i]>>16)&15);   // qual: bit 1 locked
      assertTrue(Run.pointDist(Run.xy(w),w.length/2,ms[k]) < 0.1);
      assertEquals(4e-4,Run.value(p,"COFF"),0.4e-4);        // 1e-4 of FS at 4 samples a symbol
      assertEquals(24.3,Run.value(p,"ESN0"),3);
      }
    }

  @Test public void loopLimitsAndRotation() throws Exception
    {
    Path in = input("QPSK"), out = Run.file("mkdl.w");
    // the loop drops an offset beyond MAXOFF, and without bandwidth never finds it
    for (String k : new String[]{"MAXOFF=1e-4","CTPLLBW=0"})
      assertEquals(k,0,Run.value(Run.core("nxm.iq.core.IQMKD",in,out,"TAPS=8",k,"?COFF"),"COFF"),0);
    // IROT turns the output by quarter turns and says so in the low nibble
    Run.core("nxm.iq.core.IQMKD",in,out,"TAPS=8","IROT=4");
    int[] w = Run.words(out);
    // The low nibble of each word carries IROT; 4 is expected here.
    assertEquals(4,w[w.length-1] & 15);
    // The turned output still lies on the QPSK points.
    assertTrue(Run.pointDist(Run.xy(w),w.length/2,7) < 0.1);
    // a type set while open brings its own loop gains: none for FM, so the offset stays 0
    float[] g = Run.cf(in);
    IQMKD.JVM c = new IQMKD.JVM();
    Run.open(c,"TAPS=8");
    Run.feed(c,g,0,g.length/4);
    c.set("MOD",new Value("FM"));
    Run.feed(c,g,g.length/4,g.length/2);
    // After the switch to FM the loop stays at 0, even though the first half ran as QPSK.
    assertEquals(0,c.getCenter(),0);
    }

  @Test public void modWhileOpenReslices() throws Exception
    {
    float[] g = Run.cf(input("16QAM"));
    IQMKD.JVM c = new IQMKD.JVM();
    // With no MOD key the slicer starts as QPSK.
    Run.open(c,"TAPS=8");
    int h = g.length/4;
    float[] a = Run.xy(Run.words(Run.feed(c,g,0,h)));
    // a.length/4 is half of the pairs, so only the settled second half counts.
    assertTrue(Run.pointDist(a,a.length/4,24) > 0.1);      // sliced as QPSK
    c.set("MOD",new Value("16QAM"));
    a = Run.xy(Run.words(Run.feed(c,g,h,2*h)));
    assertTrue(Run.pointDist(a,a.length/4,24) < 0.1);
    c.poll();
    // CVarExpAvg is read after the poll.
    assertTrue(c.CVarExpAvg < Modems.getMinCV(24));
    }
}
