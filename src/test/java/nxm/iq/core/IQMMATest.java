/*
 * Checks that the IQMMA equalizer removes an echo, so that output magnitudes fall on the rings of
 * the chosen modulation. An open core is then driven through MOD and the EQ modes Off, Reset,
 * Restart and Dump, block by block, with later blocks depending on the state the earlier ones
 * left.
 */
package nxm.iq.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import nxm.ice.lib.CoreComponent.Value;
import org.junit.Test;

public class IQMMATest
{
  @Test public void equalizesAnEchoOntoTheRings() throws Exception
    {
    for (String mod : new String[]{"QPSK","16QAM"})
      {
      // Run.ssr adds an echo of gain 0.3 and no noise, and gives CF at 2 samples a symbol.
      Path in = Run.ssr("mma"+mod,6000,mod,"0",0.3,0), out = Run.file("mma"+mod+".out");
      Run.core("nxm.iq.core.IQMMA",in,out,"SPS=2","TAPS=8","MU=0.00172","MOD="+mod);
      float[] f = Run.cf(out);
      // The input file holds bytes/8 pairs at 2 samples a symbol, so the expected output of one
      // pair a symbol is bytes/16, within 1.
      assertEquals(in.toFile().length()/16,f.length/2,1);
      int m = mod.equals("QPSK") ? 7 : 24;
      assertTrue(mod,Run.ringDist(f,f.length/4,m) < 0.01);
      // QPSK has one ring, so its output magnitudes must also be nearly constant.
      if (m == 7) assertTrue(IQSSRTest.spread(f,1) < 0.1);
      }
    }

  @Test public void modAndEqModesWhileOpen() throws Exception
    {
    float[] g = Run.cf(Run.ssr("mmaw",10000,"16QAM","0",0.3,0));
    IQMMA.JVM c = new IQMMA.JVM();
    Run.open(c,"SPS=2","TAPS=8","MU=0.00172");
    // g holds 7q pairs. The feeds below cover 0..q, q..3q, 3q..4q, 4q..5q and 5q..7q in order.
    int q = g.length/14;
    float[] a = Run.cf(Run.feed(c,g,0,q));
    assertTrue(Run.ringDist(a,a.length/4,24) > 0.03);        // QPSK rings by default
    c.set("MOD",new Value("16QAM"));                           // restarts on the new rings
    a = Run.cf(Run.feed(c,g,q,3*q));
    assertTrue(Run.ringDist(a,a.length/4,24) < 0.01);
    Value cost = new Value("");
    c.get("COST",cost);
    assertNotEquals(0f,cost.toF(),0f);
    c.set("EQ",new Value("Off"));                              // taps frozen where they are
    // Checked from the first pair, since the taps kept from the block before are already
    // converged.
    assertTrue(Run.ringDist(Run.cf(Run.feed(c,g,3*q,4*q)),0,24) < 0.01);
    c.set("EQ",new Value("Reset"));                            // first weights, no adapting
    a = Run.cf(Run.feed(c,g,4*q,5*q));
    assertTrue(Run.ringDist(a,a.length/4,24) > 0.03);
    c.set("EQ",new Value("Restart"));                          // and adapting again
    a = Run.cf(Run.feed(c,g,5*q,7*q));
    assertTrue(Run.ringDist(a,a.length/4,24) < 0.01);
    PrintStream old = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text,true));
    try { c.set("EQ",new Value("Dump")); } finally { System.setOut(old); }
    // Dump prints 32 lines for this core opened with TAPS=8 and SPS=2.
    assertEquals(2*16,text.toString().trim().split("\n").length);
    }
}
