package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.BeforeClass;
import org.junit.Test;

public class IQAGCTest
{
  static Path sig;
  static int nin;

  @BeforeClass public static void make() throws Exception
    {
    // QPSK at 4 samples a symbol, about 1/20 of full scale
    sig = Run.signal("agc.ci",4000,"RFP=ICE FEC=REP1","MOD=QPSK FS=4 FSYM=1 GAIN=0.05","20");
    // A CI sample is two 16-bit values, 4 bytes, so nin counts complex samples.
    nin = (int)(sig.toFile().length()/4);
    }

  @Test public void levelsToAmdes() throws Exception
    {
    Path out = Run.file("agc.cf");
    Run.core("nxm.iq.core.IQAGC",sig,out);
    float[] f = Run.cf(out);
    int n = f.length/2;
    // the gate stays shut until the gain has brought the block average into range
    assertTrue(n > nin/2 && n < nin-4*512);
    // The default level sought is 0.707, checked to within 2%.
    assertEquals(0.707,Run.meanMag(f,0),0.707*0.02);
    }

  @Test public void fastInitOpensOnFirstBlock() throws Exception
    {
    Path out = Run.file("agcf.cf");
    Run.core("nxm.iq.core.IQAGC",sig,out,"FASTINIT=1","AMDES=0.5");
    float[] f = Run.cf(out);
    // With FASTINIT exactly one block of 512 samples is lost and the rest is written.
    assertEquals(nin-512,f.length/2);
    assertEquals(0.5,Run.meanMag(f,0),0.5*0.02);
    }

  @Test public void fastInitAfterASilentFirstBlockWritesNoNaN() throws Exception
    {
    // one block (512 samples) of zeros ahead of the signal
    byte[] b = Files.readAllBytes(sig), z = new byte[4*512+b.length];
    System.arraycopy(b,0,z,4*512,b.length);
    Path in = Run.file("agcz.ci"), out = Run.file("agcz.cf");
    Files.write(in,z);
    Run.core("nxm.iq.core.IQAGC",in,out,"FASTINIT=1");
    float[] f = Run.cf(out);
    // The mean is taken from the second half of the pairs on, after the gain has settled on the
    // real signal.
    for (float v : f) assertFalse(Float.isNaN(v));
    assertEquals(0.707,Run.meanMag(f,f.length/4),0.707*0.02);
    }

  @Test public void blockLengthFromAlphaOrBavgsz() throws Exception
    {
    Path out = Run.file("agcb.cf");
    Run.core("nxm.iq.core.IQAGC",sig,out,"FASTINIT=1","ALPHA=0.01");
    // The expected losses, 128 and 1024 samples, are the next powers of two above 1/ALPHA = 100
    // and BAVGSZ = 1000.
    assertEquals(nin-128,Run.cf(out).length/2);
    Run.core("nxm.iq.core.IQAGC",sig,out,"FASTINIT=1","BAVGSZ=1000");
    assertEquals(nin-1024,Run.cf(out).length/2);
    }

  @Test public void maxFactorCapsGain() throws Exception
    {
    // a gain capped at 4 never lifts the block average into range, so the gate stays shut
    Path out = Run.file("agcm.cf");
    Run.core("nxm.iq.core.IQAGC",sig,out,"MAXFACTOR=4");
    // No output at all: the file is empty.
    assertEquals(0,Run.cf(out).length);
    }
}
