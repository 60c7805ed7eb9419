/*
 * Runs MODM on random data words under several modulation and noise settings and checks that the
 * words come back in order with zero BER. resets then drives an open core: it locks it, raises
 * NOISE while open, and catches the text that poll prints on standard output, to show which keys
 * stop the loop reset.
 */
package nxm.iq.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import nxm.ice.core.Modems;
import nxm.ice.lib.CoreComponent.Value;
import org.junit.Test;

public class MODMTest
{
  @Test public void dataComeBackThroughTheLoop() throws Exception
    {
    Path d = Run.data("modm.dat",16000,3), out = Run.file("modm.out");
    // Each row pairs a modulation with one extra key: noise, the equalizer taps, or a noise of
    // 1000.
    String[][] cases = {{"MOD=QPSK","NOISE=0"},{"MOD=8PSK","NOISE=0"},{"MOD=16QAM","MMA_TAPS=8"},{"MOD=QPSK","NOISE=1000"}};
    int[] ms = {7,12,24,7};
    for (int k=0; k<cases.length; k++)
      {
      // d is 16000 words made with seed 3, so the in-order check runs against a fixed sequence.
      String p = Run.core("nxm.iq.core.MODM",d,out,"RFP=ICE","FEC=REP1","FS=4e6","FSYM=1e6",cases[k][0],cases[k][1],"?BER","?CVAR");
      int[] w = Run.words(out);
      assertTrue(cases[k][0],w.length > 8000);
      assertEquals(w.length,Run.inOrder(w,Run.words(d)));
      assertEquals(0,Run.value(p,"BER"),0);
      assertTrue(Run.value(p,"CVAR") < Modems.getMinCV(ms[k]));
      }
    }

  /** Whether a poll after the noise rose reset the loops. */
  static boolean resets(String... keys) throws Exception
    {
    long[] e = Run.entries(Run.data("modmp.dat",8000,4));
    MODM.JVM c = new MODM.JVM();
    c.halo.vbpr = 1;
    // The keys are joined onto the base keys, then trimmed so that a call with no keys does not
    // leave an empty key after the split.
    Run.open(c,("RFP=ICE FEC=REP1 FS=4e6 FSYM=1e6 "+String.join(" ",keys)).trim().split(" "));
    Run.feed(c,java.util.Arrays.copyOf(e,4000),32);
    c.poll();
    // The first 4000 entries must leave the IQMKD variance below -20 before the noise is raised.
    assertTrue(c.mkd.CVarExpAvg < -20);
    // NOISE is changed while the core is open, so the second half of the entries runs noisy.
    c.set("NOISE",new Value("30000"));
    Run.feed(c,java.util.Arrays.copyOfRange(e,4000,8000),32);
    PrintStream old = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text,true));
    // Restoring System.out in finally keeps a throwing poll from leaving standard output captured.
    try { c.poll(); } finally { System.setOut(old); }
    return text.toString().contains("IQM reset");
    }

  @Test public void pollResetsOnRisingVarianceAboveMinCV() throws Exception
    {
    assertTrue(resets());
    // MINCV=0 and DEBUG=0 each stop the reset message that the default keys produce.
    assertFalse(resets("MINCV=0"));
    assertFalse(resets("DEBUG=0"));
    }
}
