package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import nxm.ice.core.Modems;
import nxm.ice.lib.CoreCommon;
import org.junit.Test;

public class IQRFPTest
{
  static final Path DATA;
  static { try { DATA = Run.data("rfp.dat",6000,7); } catch (Exception e) { throw new RuntimeException(e); } }

  /** DATA through the RFP stand-in, as QPSK symbol words packed as IQMKD packs them (irot 0,
   *  locked), every flip-th coded bit from the 1000th on turned over (0: none). */
  static Path symbols(String name, int flip, String... rfp) throws Exception
    {
    Path c = Run.file(name+".cod"), p = Run.file(name);
    Run.core("nxm.ice.core.RFP",DATA,c,rfp);
    // QPSK takes 2 coded bits a symbol, the first bit the more significant.
    int[] sym = IQSDFTest.sent(c,2);
    // j counts coded bits: symbol j/2, with even j turning the high bit (2) and odd j the low bit
    // (1); flip 0 skips the loop.
    for (int j=1000; flip > 0 && j<2*sym.length; j+=flip) sym[j/2] ^= 2 >> (j%2);
    float[] x = new float[4], y = new float[4];
    // The four QPSK points that the symbol values index.
    Modems.getSymbolMap(7,2,1.0,1.0,2,x,y);
    ByteBuffer b = ByteBuffer.allocate(sym.length*4).order(ByteOrder.LITTLE_ENDIAN);
    for (int s : sym)
      {
      // Packs y, x, the quality field and a rotation of 0 into the layout Run.xy reads, as the doc
      // comment describes.
      b.putInt(CoreCommon.getPABS(CoreCommon.getPBS(CoreCommon.getPABS(CoreCommon.getPBS(0,CoreCommon.F2I(y[s]),15,4),7,4),CoreCommon.F2I(x[s]),15,4),0,4));
      }
    Files.write(p,b.array());
    return p;
    }

  static int inOrder(int[] out) throws Exception { return Run.inOrder(out,Run.words(DATA)); }

  @Test public void locksAndWritesTheSentWords() throws Exception
    {
    Path out = Run.file("rfp.out");
    for (String fec : new String[]{"REP1","REP2","REP3"})
      {
      String p = Run.core("nxm.iq.core.IQRFP",symbols("rfp"+fec,0,"RFP=ICE","FEC="+fec),out,"RFP=ICE","FEC="+fec,"?NBE","?NFE","?IROT");
      int[] w = Run.words(out);
      assertTrue(fec,w.length > 5000);
      assertEquals(fec,w.length,inOrder(w));
      // No block errors, no FEC errors and no rotation must be reported.
      assertEquals(0,Run.value(p,"NBE")+Run.value(p,"NFE")+Run.value(p,"IROT"),0);
      }
    }

  @Test public void repetitionOutvotesWrongBits() throws Exception
    {
    // one coded bit in 997 turned over, about 600 in all: REP3 corrects them and counts them, hard or soft
    Path out = Run.file("rfp3.out");
    for (String fmt : new String[]{"Hard","Soft","Soft3"})
      {
      String p = Run.core("nxm.iq.core.IQRFP",symbols("rfp3",997,"RFP=ICE","FEC=REP3"),out,"RFP=ICE","FEC=REP3","FMT="+fmt,"?NFE","?NBE");
      int[] w = Run.words(out);
      assertEquals(fmt,w.length,inOrder(w));
      // 6000 words of 32 bits sent three times are 576000 coded bits; one in 997 turned over is
      // about 580, hence 600 with a margin of 60.
      assertEquals(fmt,600,Run.value(p,"NFE"),60);
      assertEquals(0,Run.value(p,"NBE"),0);
      }
    // REP1 cannot: each frame with a wrong bit counts as a block error
    String p = Run.core("nxm.iq.core.IQRFP",symbols("rfp1",997,"RFP=ICE","FEC=REP1"),out,"RFP=ICE","FEC=REP1","?NBE","?BER");
    int[] w = Run.words(out);
    // Some output words are wrong, so fewer are in step than were written.
    assertTrue(inOrder(w) < w.length);
    assertTrue(Run.value(p,"NBE") > 100);
    assertTrue(Run.value(p,"BER") > 0);
    }

  @Test public void keysShapeTheOutput() throws Exception
    {
    // The transmitter scrambled these symbols with SCR=LRS.
    Path in = symbols("rfpk",0,"RFP=ICE","FEC=REP1","SCR=LRS"), out = Run.file("rfpk.out");
    int[] sym = Run.words(in);
    // RFP=NONE echoes the raw symbol words
    Run.core("nxm.iq.core.IQRFP",in,out,"RFP=NONE","FEC=REP1");
    assertArrayEquals(sym,Run.words(out));
    // scrambled words come back only through the descrambler
    Run.core("nxm.iq.core.IQRFP",in,out,"RFP=ICE","FEC=REP1","SCR=LRS");
    int[] w = Run.words(out);
    assertTrue(w.length > 5000 && inOrder(w) == w.length);
    Run.core("nxm.iq.core.IQRFP",in,out,"RFP=ICE","FEC=REP1");
    // Without the descrambler almost no word matches the data.
    assertTrue(inOrder(Run.words(out)) < 10);
    // OUTS=3 writes the input words and the decoded ones
    Run.core("nxm.iq.core.IQRFP",in,out,"RFP=ICE","FEC=REP1","SCR=LRS","OUTS=3");
    // Raw input words first, then the decoded words.
    assertEquals(sym.length+w.length,Run.words(out).length);
    // a FEC lock threshold of no errors at all never locks
    Run.core("nxm.iq.core.IQRFP",in,out,"RFP=ICE","FEC=REP1","SCR=LRS","FECTHR=256");
    assertEquals(0,Run.words(out).length);
    }
}
