package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Path;
import org.junit.Test;

public class IQKMMTest
{
  @Test public void passesThroughAndSumsMomentsOverKmbs() throws Exception
    {
    Path in = Run.ssr("kmm",1000,"16QAM","0",0,0), out = Run.file("kmm.out");
    String p = Run.core("nxm.iq.core.IQKMM",in,out,"MOD=16QAM","KMBS=1000","VBPR=2","?MFACT");
    float[] g = Run.cf(in), f = Run.cf(out);
    // Mfact is pinned at 1
    assertArrayEquals(g,f,0f);
    assertEquals(1.0,Run.value(p,"MFACT"),0);
    // poll reports the second moment summed over the last block of KMBS samples
    double e2 = 0;
    for (float v : g) e2 += v*v;
    e2 *= 1000.0/(g.length/2);
    String last = p.substring(p.lastIndexOf("KMM blkSz=1000 E2="));
    assertEquals(e2,Double.parseDouble(last.split("[= ]")[4]),0.1*e2);
    }
}
