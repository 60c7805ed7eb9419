/*
 * Equalizes IQMKDTest's 16QAM input with IQMMA, then checks that IQDDC locks on the result and
 * reports the carrier offset and Es/N0. An open core is also switched to FM while running.
 */
package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Path;
import nxm.ice.core.Modems;
import nxm.ice.lib.CoreComponent.Value;
import org.junit.Test;

public class IQDDCTest
{
  @Test public void locksOnEqualizedSymbols() throws Exception
    {
    Path m = Run.file("ddc.mma"), out = Run.file("ddc.w");
    Run.core("nxm.iq.core.IQMMA",IQMKDTest.input("16QAM"),m,"SPS=2","TAPS=8","MU=0.00172","MOD=16QAM");
    String p = Run.core("nxm.iq.core.IQDDC",m,out,"MOD=16QAM","SMOOTHERRTAPS=11","CTPLLBW=0.002","?CVAR","?ESN0","?COFF");
    int[] w = Run.words(out);
    // Input CF pairs are 8 bytes each, so there is exactly one output word per input pair.
    assertEquals(m.toFile().length()/8,w.length);
    assertTrue(Run.value(p,"CVAR") < Modems.getMinCV(24));
    // Bits 19..16 of every word from the middle on must read 7, the same field IQMKDTest checks
    // for lock.
    for (int i=w.length/2; i<w.length; i++) assertEquals(7,(w[i]>>16)&15);
    assertTrue(Run.pointDist(Run.xy(w),w.length/2,24) < 0.1);
    // An offset of 1e-4 of FS at 4 samples a symbol is 4e-4 per symbol, checked within a tenth.
    assertEquals(4e-4,Run.value(p,"COFF"),0.4e-4);
    assertEquals(24.3,Run.value(p,"ESN0"),3);
    // a type set while open brings its own loop gains: none for FM, so the offset stays 0
    float[] g = Run.cf(m);
    IQDDC.JVM c = new IQDDC.JVM();
    Run.open(c,"MOD=16QAM","SMOOTHERRTAPS=11","CTPLLBW=0.002");
    // feed takes pair indices, and g.length/4 is half the pairs. The type changes between the
    // first half and the second.
    Run.feed(c,g,0,g.length/4);
    c.set("MOD",new Value("FM"));
    Run.feed(c,g,g.length/4,g.length/2);
    assertEquals(0,c.getCenter(),0);
    }
}
