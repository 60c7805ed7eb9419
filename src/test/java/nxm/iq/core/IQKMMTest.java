package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class IQKMMTest
{
  @Test public void scalesByTheMomentFactorAndSumsMomentsOverKmbs() throws Exception
    {
    // No noise, no echo and no carrier offset.
    Path in = Run.ssr("kmm",1000,"16QAM","0",0,0), out = Run.file("kmm.out");
    String p = Run.core("nxm.iq.core.IQKMM",in,out,"MOD=16QAM","KMBS=1000","VBPR=2","?MFACT");
    float[] g = Run.cf(in), f = Run.cf(out);
    assertEquals(g.length,f.length);
    // Mfact starts at 1; after a poll the output is the input times the factor that poll printed
    assertEquals(g[0],f[0],0f);
    int n = g.length-64;
    // Takes the largest sample of the last 64 so the ratio is not swamped by rounding on a tiny
    // value.
    for (int i=n; i<g.length; i++) if (Math.abs(g[i]) > Math.abs(g[n])) n = i;
    double r = f[n]/g[n];
    // The factor has moved off 1, but by no more than about 3%.
    assertTrue(Math.abs(r-1) > 1e-3 && Math.abs(r-1) < 0.0301);
    boolean printed = false;
    for (Matcher m = Pattern.compile("mF=([0-9.]+)").matcher(p); m.find(); ) printed |= Math.abs(Double.parseDouble(m.group(1))-r) < 1e-5;
    assertTrue(printed);
    // poll reports the second moment summed over the last block of KMBS samples
    double e2 = 0;
    for (float v : g) e2 += v*v;
    // Mean energy a pair over the g.length/2 pairs, scaled to a block of KMBS = 1000 pairs.
    e2 *= 1000.0/(g.length/2);
    String last = p.substring(p.lastIndexOf("KMM blkSz=1000 E2="));
    // Split on '=' and ' ', "KMM blkSz=1000 E2=v" gives KMM, blkSz, 1000, E2, v, so index 4 is the
    // value.
    assertEquals(e2,Double.parseDouble(last.split("[= ]")[4]),0.1*e2);
    // the unit-energy types (QPSK) keep Mfact at 1
    p = Run.core("nxm.iq.core.IQKMM",in,out,"MOD=QPSK","?MFACT");
    // Output equal to the input, bit for bit.
    assertArrayEquals(g,Run.cf(out),0f);
    assertEquals(1.0,Run.value(p,"MFACT"),0);
    }
}
