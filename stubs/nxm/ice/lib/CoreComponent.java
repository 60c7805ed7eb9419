// Stand-in for the host framework's CoreComponent (the framework cannot be had): settings,
// sample streams, delay lines, RAM and ROM buffers and queues, written from the cores' calls.
package nxm.ice.lib;

public class CoreComponent extends CoreCommon
{
  /** One setting, kept as text. */
  public static class Value
  {
    String s;
    public Value(String s) { this.s = s; }
    public int toL() { try { return Long.decode(s).intValue(); } catch (NumberFormatException e) { return (int)toD(); } }
    public float toF() { return (float)toD(); }
    public double toD() { return Double.parseDouble(s); }
    public String toS() { return s; }
    /** 0-based index of the value in the comma list, case-insensitive, -1 if absent. */
    public int toItem(String list)
      {
      String[] items = list.split(",");
      for (int i=0; i<items.length; i++) if (items[i].equalsIgnoreCase(s.trim())) return i;
      return -1;
      }
    public void fromL(int v) { s = Integer.toString(v); }
    public void fromF(float v) { s = Float.toString(v); }
    public void fromD(double v) { s = Double.toString(v); }
  }

  /** FIFO of 32- or 64-bit entries; rok and wok follow every read and write. */
  public static class Stream
  {
    public boolean rok, wok;
    final int bits;
    final long[] buf;
    int rd, n;
    public Stream(int size, int inBits, int outBits)
      {
      bits = inBits;
      // Room beyond size takes the second word of a core that writes two after one wok test.
      buf = new long[size+8];
      wok = true;
      }
    int size() { return buf.length-8; }
    public void wrRaw(long v) { buf[(rd+n)%buf.length] = v; n++; rok = true; wok = n < size(); }
    public long rdRaw() { long v = buf[rd]; rd = (rd+1)%buf.length; n--; rok = n > 0; wok = n < size(); return v; }
    public void wrCF(CxFloat c) { wrRaw((Float.floatToRawIntBits(c.x) & 0xFFFFFFFFL) | ((long)Float.floatToRawIntBits(c.y) << 32)); }
    public void rdCF(CxFloat c) { long v = rdRaw(); c.x = Float.intBitsToFloat((int)v); c.y = Float.intBitsToFloat((int)(v>>>32)); }
    public void wrL(int v) { wrRaw(v & 0xFFFFFFFFL); }
    public int rdL() { return (int)rdRaw(); }
    public void rdCI(CxShort c) { int v = rdL(); c.x = (short)v; c.y = (short)(v>>16); }
    public void wrCIxy(short x, short y) { wrL((x & 0xFFFF) | (y << 16)); }
    public void rdCIF(CxFloat c) { int v = rdL(); c.x = (short)v/32768f; c.y = (short)(v>>16)/32768f; }
    /** n CI values from one 64-bit entry, the first in the low half. */
    public void rdCIFA(CxFloat[] a, int n)
      {
      long v = rdRaw();
      for (int i=0; i<n; i++, v >>>= 32) { a[i].x = (short)v/32768f; a[i].y = (short)(v>>16)/32768f; }
      }
    public void wrCFIA(CxFloat[] a, int n)
      {
      long v = 0;
      for (int i=n-1; i>=0; i--) v = (v<<32) | ((F2I(a[i].x) & 0xFFFFL) | ((F2I(a[i].y) & 0xFFFFL) << 16));
      wrRaw(v);
      }
  }

  /** Delay line of complex entries; get(0) is the newest. */
  public static class CxTapBuf
  {
    final float[] x, y;
    int in;
    public CxTapBuf(int order, int a, int b, int c)
      {
      // One more place than 2^order, so get2 reaches the neighbour of the last tap.
      x = new float[(1<<order)+1];
      y = new float[x.length];
      }
    public void setLength(int n) { }     // get(i) reaches every entry whatever the length in use
    int at(int i) { return (in - 1 - i + 2*x.length) % x.length; }
    public void load(CxFloat v) { x[in] = v.x; y[in] = v.y; in = (in+1) % x.length; }
    /** Loads v[0..n-1]; v[n-1] ends newest. */
    public void loadA(CxFloat[] v, int n) { for (int i=0; i<n; i++) load(v[i]); }
    public void get(int i, CxFloat v) { v.x = x[at(i)]; v.y = y[at(i)]; }
    public void setxy(int i, float vx, float vy) { x[at(i)] = vx; y[at(i)] = vy; }
    /** The i-th newest entry and its older neighbour. */
    public void get2(int i, CxFloat a, CxFloat b) { get(i,a); get(i+1,b); }
  }

  /** Real-valued delay line; the cores only size it. */
  public static class TapBuf
  {
    public TapBuf(int order, int a, int b, int c) { }
    public void setLength(int n) { }
  }

  /** Complex RAM; set() keeps x and/or y while setRdOnly's bit 0 and/or bit 1 is set. */
  public static class CxRamBuf
  {
    final float[] x, y;
    int len, rdOnly;
    public CxRamBuf(int order, int a, int b) { x = new float[1<<order]; y = new float[1<<order]; }
    public void setLength(int n) { len = n; }
    public void setRdOnly(int mask) { rdOnly = mask; }
    public void setxy(int i, float vx, float vy) { x[i] = vx; y[i] = vy; }
    public void set(int i, CxFloat v) { if ((rdOnly&1) == 0) x[i] = v.x; if ((rdOnly&2) == 0) y[i] = v.y; }
    public void get(int i, CxFloat v) { v.x = x[i]; v.y = y[i]; }
    public void print() { for (int i=0; i<len; i++) System.out.printf("%3d: %12.6f %12.6f\n",i,x[i],y[i]); }
  }

  /** ROM of 2^order phases by 2^bits taps. */
  public static class RomF2Di
  {
    final float[][] v;
    final int order;
    public RomF2Di(int order, int bits, int taps) { this.order = order; v = new float[1<<order][1<<bits]; }
    public void set(int phase, int tap, float f) { v[phase][tap] = f; }
    /** The tap at position pos, in samples: the whole part moves the taps up the row by that many
     *  places, the fraction picks the nearest phase; past the row's end the value is 0. */
    public float getrN(float pos, int tap)
      {
      int k = Math.round(pos*(1<<order));
      int t = tap + (k >> order);
      return (t >= 0 && t < v[0].length) ? v[k & ((1<<order)-1)][t] : 0f;
      }
  }

  /** FIFO of complex, real or byte items. */
  public static class Queue
  {
    final float[] x, y;
    int rd, n;
    public Queue(int depth, int a, int b, int c) { x = new float[depth]; y = new float[depth]; }
    public boolean rok() { return n > 0; }
    public boolean wok() { return n < x.length; }
    void wr(float vx, float vy) { int i = (rd+n) % x.length; x[i] = vx; y[i] = vy; n++; }
    int rd() { int i = rd; rd = (rd+1) % x.length; n--; return i; }
    public void wrCF(CxFloat c) { wr(c.x,c.y); }
    public void rdCF(CxFloat c) { int i = rd(); c.x = x[i]; c.y = y[i]; }
    public void wrF(float f) { wr(f,0); }
    public float rdF() { return x[rd()]; }
    public void wrB(int b) { wr((byte)b,0); }
    public byte rdB() { return (byte)x[rd()]; }
  }
}
