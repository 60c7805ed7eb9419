// Stand-in for the host framework's Filters (the framework cannot be had): the two low-pass
// designs and the exponential averager that the cores call.
package nxm.ice.core;

public class Filters
{
  /** Windowed-sinc low-pass of len taps (Blackman window), cutoff fc in cycles per sample, unit DC gain. */
  public static float[] genWindowFilter(int len, int a, int b, double fc, int w, int g)
    {
    return lowPass(len,fc,-1);
    }

  /** Kaiser-window low-pass, cutoff fc as a fraction of Nyquist, att dB stop band, written to fir
   *  as len (re,im) pairs with unit DC gain. */
  public static void genFirKais(int type, double fc, double f2, double tw, double att, float[] fir, int len)
    {
    double beta = att > 50 ? 0.1102*(att-8.7) : att > 21 ? 0.5842*Math.pow(att-21,0.4)+0.07886*(att-21) : 0;
    float[] h = lowPass(len,fc/2,beta);
    for (int i=0; i<len; i++) { fir[2*i] = h[i]; fir[2*i+1] = 0; }
    }

  /** Sinc low-pass of len taps with a Kaiser window of beta, or a Blackman window for beta < 0. */
  static float[] lowPass(int len, double fc, double beta)
    {
    float[] h = new float[len];
    double sum = 0, m = (len-1)/2.0;
    for (int i=0; i<len; i++)
      {
      double t = i-m, r = t/m;
      double win = beta < 0 ? 0.42 - 0.5*Math.cos(2*Math.PI*i/(len-1)) + 0.08*Math.cos(4*Math.PI*i/(len-1))
                            : i0(beta*Math.sqrt(Math.max(0,1-r*r)))/i0(beta);
      double v = (t == 0 ? 2*fc : Math.sin(2*Math.PI*fc*t)/(Math.PI*t)) * win;
      h[i] = (float)v;
      sum += v;
      }
    for (int i=0; i<len; i++) h[i] /= sum;
    return h;
    }

  static double i0(double x)
    {
    double s = 1, t = 1;
    for (int k=1; k<40; k++) { t *= (x/(2*k))*(x/(2*k)); s += t; }
    return s;
    }

  /** Exponential average: each valid input moves it 2^-order of the way. */
  public static class SmoothP2X
  {
    final float k;
    float avg;
    public SmoothP2X(int order) { k = (float)Math.pow(2,-order); }
    public float process(float x, boolean valid) { if (valid) avg += k*(x-avg); return avg; }
    public void reset() { avg = 0; }
  }
}
