// Stand-in for the host framework's LRS noise source (the framework cannot be had): adds Gaussian
// noise, made from a linear recursive sequence, to CI samples.
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;

public class LRS extends CoreFactory
{
  public static final int BW = 32;

  public static class CORE extends Core
  {
    float gain;      // standard deviation in CI counts
    int lrs;

    public int init() { gain = 0; halo.state = -1; return 0; }

    public int set(String key, Value v)
      {
      if (isMatch(key,"L:GAIN")) gain = v.toF();
      else return super.set(key,v);
      return 0;
      }

    public int open() { lrs = 1; halo.state = 1; return 0; }

    /** About N(0,1): the sum of twelve uniform draws of the sequence, less 6. */
    float gauss()
      {
      float s = -6;
      for (int i=0; i<12; i++)
        {
        lrs ^= lrs << 13; lrs ^= lrs >>> 17; lrs ^= lrs << 5;
        s += (lrs >>> 8) / 16777216f;
        }
      return s;
      }

    public int process(Stream in, Stream out)
      {
      CxShort c = CxShort.stk();
      while (in.rok && out.wok)
        {
        in.rdCI(c);
        out.wrCIxy((short)clipf(c.x + gain*gauss(),-32768,32767),(short)clipf(c.y + gain*gauss(),-32768,32767));
        }
      return 0;
      }

    public int close() { halo.state = 0; return 0; }
  }
}
