/*
 * Checks that IQMMAX, given no MOD, tries modulations until its equalizer settles on the one that
 * was sent, and writes nothing until the trials end. With MOD given, it writes output at once, and
 * a type that has no ring tables still equalizes.
 */
package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Path;
import org.junit.Test;

public class IQMMAXTest
{
  @Test public void trialsEndAtTheSentModulation() throws Exception
    {
    // the trials take about 470k symbols with RECYCLE=2048
    String[][] cases = {{"QPSK","32000"},{"BPSK","16000"},{"16QAM","64000"}};
    for (String[] m : cases)
      {
      Path in = Run.ssr("mmax"+m[0],Integer.parseInt(m[1]),m[0],"0",0,0), out = Run.file("mmax"+m[0]+".out");
      IQMMAX.JVM c = new IQMMAX.JVM();
      // The core is made here so that getMod can be read after the run ends.
      String p = Run.core(c,"nxm.iq.core.IQMMAX",in,out,"SPS=2","TAPS=8","MU=0.00172","DESPIN=1","RECYCLE=2048","?COST");
      assertEquals(m[0],c.getMod());
      assertTrue(p.contains("MMAX Done"));
      assertTrue(Run.value(p,"COST") < 0.01);
      // output starts once the trials are over
      assertTrue(Run.cf(out).length/2 < in.toFile().length()/16/2);
      }
    }

  @Test public void givenModWritesDespunSymbolsFromTheStart() throws Exception
    {
    Path in = Run.ssr("mmaxq",4000,"QPSK","0",0.3,0), out = Run.file("mmaxq.out");
    Run.core("nxm.iq.core.IQMMAX",in,out,"SPS=2","TAPS=8","MU=0.00172","MOD=QPSK","DESPIN=1");
    float[] f = Run.cf(out);
    assertEquals(in.toFile().length()/16,f.length/2,1);
    assertTrue(IQSSRTest.spread(f,1) < 0.1);
    // a type without ring tables is equalized on one ring
    Run.core("nxm.iq.core.IQMMAX",in,out,"SPS=2","TAPS=8","MU=0.00172","MOD=FM");
    f = Run.cf(out);
    assertEquals(in.toFile().length()/16,f.length/2,1);
    assertTrue(IQSSRTest.spread(f,1) < 0.1);
    }
}
