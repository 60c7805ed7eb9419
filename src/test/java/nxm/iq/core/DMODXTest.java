/*
 * Runs the DMODX demodulator on the DMODTest cases for QPSK and 16QAM at 4e6 only, reusing
 * DMODTest's signal, sent and rekeyWhileOpen helpers.
 */
package nxm.iq.core;

import static org.junit.Assert.*;

import java.nio.file.Path;
import nxm.ice.core.Modems;
import org.junit.Test;

public class DMODXTest
{
  @Test public void demodulatesTheSentWords() throws Exception
    {
    String[] mods = {"QPSK","16QAM"};
    int[] ms = {7,24};
    for (int k=0; k<2; k++)
      {
      String name = "dmodx"+k;
      Path in = DMODTest.signal(name,6000,mods[k],"4e6","REP1"), out = Run.file(name+".out");
      String p = Run.core("nxm.iq.core.DMODX",in,out,"MOD="+mods[k],"FS=4e6","FSYM=1e6","RFP=ICE","FEC=REP1","?CVAR","?BER","?BDR");
      int[] w = Run.words(out);
      assertTrue(name,w.length > 2000);
      assertEquals(w.length,Run.inOrder(w,DMODTest.sent(name)));
      assertTrue(Run.value(p,"CVAR") < Modems.getMinCV(ms[k]));
      assertEquals(0,Run.value(p,"BER"),0);
      assertEquals(1e6*Modems.getBitsPerSym(ms[k]),Run.value(p,"BDR"),1);
      }
    }

  @Test public void remodAndRefecWhileOpen() throws Exception
    {
    // Here the keys that change modulation and FEC while the core is open are REMOD and REFEC.
    DMODTest.rekeyWhileOpen(new DMODX.JVM(),"dmodxr","REMOD","REFEC");
    }
}
