// Stand-in for the host framework's Modems (the framework cannot be had): constellation geometry,
// symbol maps, decision tables and a small FEC engine, computed from the callers' needs.
// Simplified: 128APSK, 256APSK and the CQAM types use the square or cross QAM with as many
// points; IFEC decodes NONE and the repetition codes REP1..REP3 and runs every other code uncoded.
package nxm.ice.core;

import nxm.iq.core.IQMMAX;

public class Modems
{
  // points per modulation type, in the order of the cores' MOD list
  static final int[] NPTS = {1,1,1,1,2,4,2,4,4,4,4,4,8,16,16,32,64,128,256,16,64,128,256,8,16,32,64,128,256,512,1024};

  static int bits(int m) { return Integer.numberOfTrailingZeros(NPTS[m]); }

  /** Levels a side of the square or cross QAM grid a type uses, 0 for circular types. */
  static int qamSide(int m)
    {
    if (m < 17 || m == 23) return 0;
    int b = bits(m);
    return (b % 2 == 0) ? 1 << (b/2) : 6 << ((b-5)/2);
    }

  public static int getBitsPerSym(int m) { return Math.max(1,bits(m)); }

  public static int getGridSF(int m)
    {
    return (m >= 14 && m <= 18) || m == 23 ? 2 : Math.max(1,qamSide(m)/2);
    }

  /** The points of type m in natural order, inside [-1,1]^2. */
  static float[][] points(int m)
    {
    int n = NPTS[m], l = qamSide(m), k = 0;
    float[][] p = new float[2][n];
    if (l > 0)
      {
      int c = (l & (l-1)) == 0 ? 0 : l/6;   // corner block of a cross QAM
      for (int iy=0; iy<l; iy++)
        for (int ix=0; ix<l; ix++)
          {
          if ((ix < c || ix >= l-c) && (iy < c || iy >= l-c)) continue;
          p[0][k] = (2*ix+1-l)/(float)l;
          p[1][k++] = (2*iy+1-l)/(float)l;
          }
      return p;
      }
    int[] nq = {1,n};
    float[] rq = {(float)Math.sqrt(2)};
    if (m == 14) { nq = IQMMAX.CORE.NRINGS_16A; rq = IQMMAX.CORE.RINGS_16A_91; }
    if (m == 15) { nq = IQMMAX.CORE.NRINGS_32A; rq = IQMMAX.CORE.RINGS_32A_91; }
    if (m == 16) { nq = IQMMAX.CORE.NRINGS_64A; rq = IQMMAX.CORE.RINGS_64A_91; }
    if (m == 23) { nq = IQMMAX.CORE.NRINGS_8Q; rq = IQMMAX.CORE.RINGS_8Q; }
    // PSK types sit on the radius 1/sqrt(2) circle; ring tables are scaled by 3/4
    float sc = nq[0] == 1 ? 0.5f : 0.75f;
    for (int r=0; r<nq[0]; r++)
      for (int j=0; j<nq[r+1]; j++)
        {
        double a = 2*Math.PI*(j + (m == 23 && r == 0 ? 0 : 0.5))/nq[r+1];
        p[0][k] = (float)(sc*rq[r]*Math.cos(a));
        p[1][k++] = (float)(sc*rq[r]*Math.sin(a));
        }
    return p;
    }

  static int grayInv(int g) { int v = 0; for (; g != 0; g >>>= 1) v ^= g; return v; }

  /** Index of the natural-order point that carries symbol s under map. */
  static int mapIndex(int m, int map, int s)
    {
    if (map <= 0) return s;
    int b = bits(m), all = (1<<b)-1, lo = (1<<(b/2))-1;
    int t = (map == 2 || map == 5) ? s^all : map == 3 ? s^lo : map == 4 ? s^(all&~lo)
          : map == 7 ? Integer.reverse(s) >>> (32-b) & all : s;
    int l = qamSide(m);
    if (l == 0) return (m <= 13) ? grayInv(t) : t;
    if ((l & (l-1)) != 0) return t;
    int bx = Integer.numberOfTrailingZeros(l);
    return grayInv(t >> bx)*l + grayInv(t & (l-1));
    }

  public static int getSymbolMap(int m, int map, double scale, double midx, int nper, float[] x, float[] y)
    {
    float[][] p = points(m);
    int n = NPTS[m];
    for (int s=0; s<n; s++)
      {
      int i = mapIndex(m,map,s);
      x[s] = (float)(p[0][i]*scale);
      y[s] = (float)(p[1][i]*scale);
      }
    return n;
    }

  /** The distinct radii of the n points, ascending. */
  public static int getRings(int m, int n, float[] x, float[] y, float[] r)
    {
    float[] all = new float[n];
    for (int i=0; i<n; i++) all[i] = (float)Math.hypot(x[i],y[i]);
    java.util.Arrays.sort(all);
    int nr = 0;
    for (int i=0; i<n; i++) if (nr == 0 || all[i]-r[nr-1] > 1e-4f) r[nr++] = all[i];
    return nr;
    }

  public static float getAMDes(int m, int n, float[] x, float[] y)
    {
    double s = 0;
    for (int i=0; i<n; i++) s += Math.hypot(x[i],y[i]);
    return (float)(s/n);
    }

  public static float getCFact(int m) { return 0.01f; }

  static double dmin(float[][] p)
    {
    double d = 2;
    for (int i=0; i<p[0].length; i++)
      for (int j=0; j<i; j++) d = Math.min(d,Math.hypot(p[0][i]-p[0][j],p[1][i]-p[1][j]));
    return d;
    }

  /** Lock set-point in dB: 20 log10(dmin/4). */
  public static float getMinCV(int m) { return (float)(20*Math.log10(dmin(points(m))/4)); }

  /** Least Es/N0 in dB worth trying the type at. */
  public static float getMinSNR(int m)
    {
    float[][] p = points(m);
    double es = 0, h = dmin(p)/2;
    for (int i=0; i<p[0].length; i++) es += (p[0][i]*p[0][i] + p[1][i]*p[1][i])/p[0].length;
    return (float)(10*Math.log10(es/(h*h)) + 7);
    }

  /** Decision table over a 2^olut square grid on [-1,1)^2, entry y*2^olut+x: the nearest symbol,
   *  or for soft formats 4 (soft) or 3 (soft3) bits a symbol bit, high meaning 1. */
  public static void getSDLUT(int m, int map, int fmt, int olut, int[] lut)
    {
    int n = NPTS[m], b = bits(m), g = 1<<olut;
    float[] x = new float[n], y = new float[n];
    getSymbolMap(m,map,1.0,1.0,2,x,y);
    boolean soft3 = fmt >= 7, soft = fmt >= 5 && fmt < 7;
    for (int iy=0, e=0; iy<g; iy++)
      for (int ix=0; ix<g; ix++, e++)
        {
        float px = -1 + (ix+0.5f)*2/g, py = -1 + (iy+0.5f)*2/g;
        int s = 0;
        for (int c=1; c<n; c++) if (Math.hypot(px-x[c],py-y[c]) < Math.hypot(px-x[s],py-y[s])) s = c;
        if (!soft && !soft3) { lut[e] = s; continue; }
        double dr = Math.hypot(px-x[s],py-y[s]);
        int val = 0;
        for (int k=0; k<b; k++)
          {
          int f = s^(1<<k);
          int bpv = Math.min(15,(int)(dr/(dr + Math.hypot(px-x[f],py-y[f]))*16));
          if (((s>>k)&1) == 1) bpv = 15-bpv;
          val |= soft ? bpv << (k*4) : (bpv>>1) << (k*3);
          }
        lut[e] = val;
        }
    }

  /** FEC engine: repetition codes are decoded, other codes run uncoded. */
  public static class IFEC
  {
    final int[] q;          // coded bits waiting, as soft values 0..max
    int rd, n, copies, width, skip;

    public IFEC(int order) { q = new int[1<<order]; }

    public void open(int fec, int upp, int vflg)
      {
      copies = (fec >= 1 && fec <= 3) ? fec : 1;
      if (fec > 3) System.out.printf("IFEC: fec=%d is not decoded by this stand-in, run uncoded\n",fec);
      width = ((vflg & 1) != 0) ? 3 : ((vflg & 2) != 0) ? 4 : 1;
      rd = n = skip = 0;
      }

    public double getRatio() { return copies; }

    /** Status: bit 1 room to load a symbol, bit 2 a decoded bit waiting. */
    public int process() { return (n <= q.length-64 ? 2 : 0) | (n >= copies ? 4 : 0); }

    /** One symbol's coded bits, first bit most significant, each width bits wide. */
    public void processLoad(int ld, int nbits)
      {
      for (int i=nbits/width-1; i>=0; i--)
        {
        if (skip > 0) { skip--; continue; }
        q[(rd+n++) % q.length] = (ld >> (i*width)) & ((1<<width)-1);
        }
      }

    /** Bit 0 the decoded bit, bits 5..4 how many copies disagree with it. */
    public int processUnload()
      {
      int max = (1<<width)-1, sum = 0, ones = 0;
      for (int i=0; i<copies; i++)
        {
        int v = q[(rd+i) % q.length];
        sum += v;
        if (2*v > max) ones++;
        }
      rd = (rd+copies) % q.length;
      n -= copies;
      int bit = 2*sum > copies*max ? 1 : 0;
      return bit | Math.min(3,bit == 1 ? copies-ones : ones) << 4;
      }

    /** Drops the partial group and slips the grouping by one coded bit. */
    public void processRepunc(int p)
      {
      int r = n % copies;
      n -= r;
      skip = (copies - r + 1) % copies;
      }
  }
}
