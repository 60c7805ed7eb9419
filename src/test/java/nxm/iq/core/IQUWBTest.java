/*
 * Checks IQUWB on signals at 1.25 samples a symbol (500e6 for 400e6 symbols a second) that pass
 * through Run.channel. It covers carrier lock and the printed counters, OQPSK and 16APSK, echo
 * removal with EQ and RESYNC, and the DDC_MAXOFF clip on the carrier loop.
 */
package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Path;
import org.junit.Test;

public class IQUWBTest
{
  /** mod at 1.25 samples a symbol near full scale, with noise, an echo and a carrier offset;
   *  long enough for the loops to settle (about 200k symbols). */
  static Path input(String name, String mod, String noise, double echo, double mix) throws Exception
    {
    // 16APSK is given 40000 words where the others get 30000.
    Path s = Run.signal(name+".ci",mod.equals("16APSK") ? 40000 : 30000,"RFP=ICE FEC=REP1","MOD="+mod+" FS=500e6 FSYM=400e6 GAIN=0.6",noise);
    // The echo arrives 2 samples late, then the whole signal is mixed by the given cycles a
    // sample.
    return Run.channel(s,name,2,echo,mix);
    }

  @Test public void demodulatesAtOnePointTwoFiveSamplesASymbol() throws Exception
    {
    Path in = input("uwb","QPSK","1000",0,2e-5), out = Run.file("uwb.out");
    String p = Run.core("nxm.iq.core.IQUWB",in,out,"MOD=QPSK","EQ=1","MINCV=-5","?CVAR","?COFF","?ICNT","?TOFF","?BOFF");
    float[] f = Run.ci(out);
    // From 3/8 of the floats on is the last quarter of the pairs, after the loops have settled.
    assertTrue(Run.pointDist(f,3*f.length/8,7) < 0.08);
    assertTrue(p.contains("Demod acquired lock"));
    assertTrue(Run.value(p,"CVAR") < -5);
    // A mix of 2e-5 cycles a sample at 500e6 is 1e4 Hz, checked within 1e3.
    assertEquals(1e4,Run.value(p,"COFF"),1e3);              // 2e-5 of 500 MHz
    double n = in.toFile().length()/8;                          // two CI samples an entry
    assertEquals(n,Run.value(p,"ICNT"),0);
    // TOFF must equal 2n samples at 500e6. For n=1e6 entries that is 4e-3 s, within 1e-9.
    assertEquals(2*n/500e6,Run.value(p,"TOFF"),1e-9);
    assertEquals(0,Run.value(p,"BOFF"),1);
    // OQPSK (I half a symbol after Q) and 16APSK
    for (String[] m : new String[][]{{"OQPSK","8"},{"16APSK","14"}})
      {
      // These signals have no noise, echo or mix.
      Run.core("nxm.iq.core.IQUWB",input("uwb"+m[0],m[0],"0",0,0),out,"MOD="+m[0],"EQ=1");
      f = Run.ci(out);
      assertTrue(m[0],Run.pointDist(f,3*f.length/8,Integer.parseInt(m[1])) < 0.06);
      }
    }

  @Test public void equalizerUndoesAnEchoAndResyncKeepsIt() throws Exception
    {
    Path in = input("uwbe","QPSK","0",0.2,0), out = Run.file("uwbe.out");
    Run.core("nxm.iq.core.IQUWB",in,out,"MOD=QPSK","EQ=0");
    float[] f = Run.ci(out);
    // Without the equalizer, the 0.2 echo keeps the points off the QPSK points.
    assertTrue(Run.pointDist(f,3*f.length/8,7) > 0.1);
    for (String k : new String[]{"EQ=1","RESYNC=1"})
      {
      // EQ=1 is run alone, then together with RESYNC=1. Both runs must stay under 0.05.
      Run.core("nxm.iq.core.IQUWB",in,out,"MOD=QPSK","EQ=1",k);
      f = Run.ci(out);
      assertTrue(k,Run.pointDist(f,3*f.length/8,7) < 0.05);
      }
    }

  @Test public void maxOffClipsTheCarrierLoop() throws Exception
    {
    Path out = Run.file("uwbm.out");
    String p = Run.core("nxm.iq.core.IQUWB",input("uwbm","QPSK","0",0,2e-5),out,"MOD=QPSK","EQ=1","DDC_MAXOFF=1e-5","?COFF");
    // With a 2e-5 mix and DDC_MAXOFF=1e-5, the reported offset must have magnitude 1.2e-5 of
    // 500e6, which is 6000 Hz, within 1.
    assertEquals(1.2e-5*500e6,Math.abs(Run.value(p,"COFF")),1);
    }
}
