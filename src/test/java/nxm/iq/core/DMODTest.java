/*
 * Checks the DMOD demodulator end to end. Run.signal turns seeded random words into a noisy
 * signal, and the core runs on it through the host runner. The decoded words must follow the sent
 * words in order, and the printed CVAR, BER and BDR values are checked. DMODXTest reuses signal,
 * sent and rekeyWhileOpen. rekeyWhileOpen and the poll test drive an open core directly through
 * Run.feed, so keys can change, or the input can turn to noise, part way through the stream.
 */
package nxm.iq.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent.Value;
import org.junit.Test;

public class DMODTest
{
  /** A signal with FEC=REP1 framing at fs for 1e6 symbols a second. */
  static Path signal(String name, int words, String mod, String fs, String fec) throws Exception
    {
    // The last argument is the LRS noise gain, so every signal made here carries the same noise
    // level.
    return Run.signal(name,words,"RFP=ICE FEC="+fec,"MOD="+mod+" FS="+fs+" FSYM=1e6","300");
    }

  /**
   * Reads name.dat, the data words Run.signal wrote for this name, so signal(name,...) must run
   * first.
   */
  static int[] sent(String name) throws Exception { return Run.words(Run.file(name+".dat")); }

  @Test public void demodulatesTheSentWords() throws Exception
    {
    String[][] cases = {{"QPSK","4e6"},{"QPSK","2.5e6"},{"8PSK","4e6"},{"16QAM","4e6"}};
    // Modulation type numbers for Modems, one for each row of cases and in the same order.
    int[] ms = {7,7,12,24};
    for (int k=0; k<cases.length; k++)
      {
      String name = "dmod"+k;
      Path in = signal(name,6000,cases[k][0],cases[k][1],"REP1"), out = Run.file(name+".out");
      // Each ?KEY makes the run print KEY=value, which Run.value reads back from p.
      String p = Run.core("nxm.iq.core.DMOD",in,out,"MOD="+cases[k][0],"FS="+cases[k][1],"FSYM=1e6","RFP=ICE","FEC=REP1","?CVAR","?BER","?BDR");
      int[] w = Run.words(out);
      assertTrue(name,w.length > 2000);
      // inOrder starts at the place in the sent data where w[0] occurs and counts the words that
      // match there. A result equal to w.length means no word was lost, repeated or wrong.
      assertEquals(w.length,Run.inOrder(w,sent(name)));
      assertTrue(Run.value(p,"CVAR") < Modems.getMinCV(ms[k]));
      assertEquals(0,Run.value(p,"BER"),0);
      // Bit rate is 1e6 symbols a second times the bits per symbol, for example 2e6 for QPSK,
      // within 1.
      assertEquals(1e6*Modems.getBitsPerSym(ms[k]),Run.value(p,"BDR"),1);
      }
    // without RFP the packed symbol words come out
    Path out = Run.file("dmod.sym");
    // dmod0 is the LRS output of case 0, QPSK at 4e6, run again with no RFP key.
    Run.core("nxm.iq.core.DMOD",Run.file("dmod0"),out,"MOD=QPSK","FS=4e6","FSYM=1e6");
    int[] w = Run.words(out);
    assertTrue(w.length > 50000);
    // xy takes x from bits 15..4 and y from bits 31..20 of each word. From the middle on, the
    // points must lie within 0.1 on average of the QPSK points.
    assertTrue(Run.pointDist(Run.xy(w),w.length/2,7) < 0.1);
    }

  /** An 8PSK REP1 signal into a core opened for QPSK and REP3: nothing comes out until modKey
   *  and fecKey, set while open, put both right. */
  static void rekeyWhileOpen(Core c, String name, String modKey, String fecKey) throws Exception
    {
    long[] e = Run.entries(signal(name,8000,"8PSK","4e6","REP1"));
    int h = e.length/2;
    Run.open(c,"MOD=QPSK","FS=4e6","FSYM=1e6","RFP=ICE","FEC=REP3");
    // Entries are fed 32 bits wide. With both MOD and FEC wrong, the first quarter gives no
    // output.
    assertEquals(0,Run.feed(c,java.util.Arrays.copyOf(e,h/2),32).length);
    c.set(modKey,new Value("8PSK"));
    // MOD is now right but the core still expects REP3, so the second quarter still gives nothing.
    assertEquals(0,Run.feed(c,java.util.Arrays.copyOfRange(e,h/2,h),32).length);
    c.set(fecKey,new Value("REP1"));
    // Only the second half, fed after both keys are right, has to decode in order.
    int[] w = Run.words(Run.feed(c,java.util.Arrays.copyOfRange(e,h,e.length),32));
    assertTrue(w.length > 1000);
    assertEquals(w.length,Run.inOrder(w,sent(name)));
    }

  /**
   * DMOD's keys for these settings are MOD and FEC. DMODXTest passes REMOD and REFEC to the same
   * helper.
   */
  @Test public void modAndFecWhileOpen() throws Exception { rekeyWhileOpen(new DMOD.JVM(),"dmodr","MOD","FEC"); }

  @Test public void pollRestartsTheLoopsAndTheyRecover() throws Exception
    {
    long[] e = Run.entries(signal("dmodp",8000,"QPSK","4e6","REP1"));
    // GAIN=0 on the AWG with LRS noise 3000 gives an entry file the same length as e that holds
    // noise only.
    long[] z = Run.entries(Run.signal("dmodz",8000,"RFP=ICE FEC=REP1","FS=4e6 FSYM=1e6 GAIN=0","3000"));
    int q = e.length/4;
    DMOD.JVM c = (DMOD.JVM)Run.open(new DMOD.JVM(),"MOD=QPSK","FS=4e6","FSYM=1e6","RFP=ICE","FEC=REP1");
    c.halo.vbpr = 1;
    Run.feed(c,java.util.Arrays.copyOf(e,q),32);
    // This poll comes while the loops are still locked on the signal, before the noise arrives.
    c.poll();
    // the signal gives way to noise, the variance rises and poll resets the loops
    Run.feed(c,java.util.Arrays.copyOfRange(z,q,2*q),32);
    PrintStream old = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text,true));
    // Restoring System.out in finally keeps a throwing poll from leaving standard output captured.
    try { c.poll(); } finally { System.setOut(old); }
    assertTrue(text.toString().contains("Reset SSR/MMA/DDC"));
    int[] w = Run.words(Run.feed(c,java.util.Arrays.copyOfRange(e,2*q,e.length),32));
    assertTrue(w.length > 1500);
    // Words just after the reset may be lost or wrong, so only the last 1000 are checked. inOrder
    // on that tail plus the w.length-1000 words before it must equal w.length.
    assertEquals(w.length,Run.inOrder(java.util.Arrays.copyOfRange(w,w.length-1000,w.length),sent("dmodp"))+w.length-1000);
    }
}
