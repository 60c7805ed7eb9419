// Stand-in for the host framework's RFP transmitter (the framework cannot be had): frames,
// scrambles and repeat-codes 32-bit data words so that nxm.iq.core.IQRFP can take them back.
package nxm.ice.core;

import java.util.ArrayDeque;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;

public class RFP extends CoreFactory
{
  public static final int BW = 32;
  public static final int COMMA = 0x1CE1CEBB;
  public static final int NDATA = 30;       // data words a frame, between the comma and the check word

  public static class CORE extends Core
  {
    int rfp, fec, scr, copies, words, check, scrv, scrc, acc, nacc;
    boolean scrOn, afterComma;
    final ArrayDeque<Integer> pend = new ArrayDeque<>();

    public int init() { rfp = 0; fec = 0; scr = -1; halo.state = -1; return 0; }

    public int set(String key, Value v)
      {
      if (isMatch(key,"S:RFP")) rfp = v.toItem("NONE,ICE,ETH,DVBS,DVBX,GSM");
      else if (isMatch(key,"S:FEC")) fec = v.toItem("NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23");
      else if (isMatch(key,"S:SCR")) scr = v.toItem("NONE,LRS,V35,IES");
      else return super.set(key,v);
      return 0;
      }

    public int open()
      {
      halo.state = 0;
      if (scr < 0) scr = (fec == 0) ? 1 : 0;
      scrOn = scr >= 1 && rfp > 0;
      copies = (fec >= 1 && fec <= 3) ? fec : 1;
      words = nacc = 0;
      halo.state = 1;
      return 0;
      }

    /** Sends a word's bits, bit 0 first; the comma goes unscrambled and restarts the scrambler. */
    void send(int w, boolean comma)
      {
      for (int i=0; i<32; i++)
        {
        int t = (w >>> i) & 1;
        if (comma) afterComma = true;
        else if (afterComma) { afterComma = false; scrv = 1; scrc = 0; }
        else if (scrOn)
          {
          t ^= getBits(scrv,3,3) ^ getBits(scrv,20,20) ^ (scrc == 31 ? 1 : 0);
          scrc = (getBit(scrv,1) != getBit(scrv,9)) ? 0 : scrc+1;
          scrv = (scrv<<1) | (t<<1);
          }
        for (int c=0; c<copies; c++)
          {
          acc = (acc<<1) | t;
          if (++nacc == 32) { pend.add(acc); nacc = 0; }
          }
        }
      }

    public int process(Stream in, Stream out)
      {
      for (;;)
        {
        while (!pend.isEmpty() && out.wok) out.wrL(pend.poll());
        if (!pend.isEmpty() || !in.rok) break;
        int w = in.rdL();
        if (rfp > 0 && words == 0) { send(COMMA,true); check = COMMA; }
        send(w,false);
        check ^= w;
        if (rfp > 0 && ++words == NDATA) { send(check,false); words = 0; }
        }
      return 0;
      }

    public int close() { halo.state = 0; return 0; }
  }
}
