// Stand-in for the host framework's CoreCommon (the framework cannot be had): the static helpers
// and value types the cores call, written from their callers. Phases are in turns (cycles).
package nxm.ice.lib;

public class CoreCommon
{
  public static class CxFloat { public float x,y; public static CxFloat stk() { return new CxFloat(); } }
  public static class CxShort { public short x,y; public static CxShort stk() { return new CxShort(); } }

  static final double TWOPI = 2*Math.PI;

  // phase and complex
  public static void sincoscf(float p, CxFloat c) { c.x = coscf(p); c.y = sincf(p); }
  public static float coscf(float p) { return (float)Math.cos(TWOPI*p); }
  public static float sincf(float p) { return (float)Math.sin(TWOPI*p); }
  public static float atan2cf(float y, float x) { return wrapf((float)(Math.atan2(y,x)/TWOPI)); }
  public static void pol2recf(float m, float p, CxFloat c) { c.x = m*coscf(p); c.y = m*sincf(p); }
  public static double frac(double d) { return d - Math.floor(d); }
  public static float fracf(float f) { return f - (float)Math.floor(f); }
  public static float wrapf(float f) { return f - (float)Math.floor(f + 0.5f); }
  public static void mulccj(CxFloat a, CxFloat b, CxFloat o)
    { float x = a.x*b.x + a.y*b.y, y = a.y*b.x - a.x*b.y; o.x = x; o.y = y; }
  public static void mulccA(CxFloat r, CxFloat[] in, CxFloat[] out, int n)
    { for (int k=0; k<n; k++) { float x = r.x*in[k].x - r.y*in[k].y, y = r.x*in[k].y + r.y*in[k].x; out[k].x = x; out[k].y = y; } }
  public static void mulfc(float f, CxFloat a, CxFloat o) { o.x = f*a.x; o.y = f*a.y; }
  public static float mag2f(CxFloat a) { return a.x*a.x + a.y*a.y; }
  public static void dupcc(CxFloat a, CxFloat b) { b.x = a.x; b.y = a.y; }
  // quadrant that brings z, turned back by it, into [-1/8,1/8) turns
  public static int qwrap2z(CxFloat z) { return (int)Math.floor(fracf(atan2cf(z.y,z.x) + 0.125f)*4) & 3; }
  public static void qrotcc(CxFloat z, int q, CxFloat o)
    {
    float x = z.x, y = z.y;
    for (int i=0; i<(q&3); i++) { float t = x; x = y; y = -t; }
    o.x = x; o.y = y;
    }

  // scaling and arithmetic
  public static float mulfp2(float f, int n) { return f*(float)Math.pow(2,n); }
  public static float divfp2(float f, int n) { return f/(float)Math.pow(2,n); }
  public static double mulp2(double d, int n) { return d*Math.pow(2,n); }
  public static double divp2(double d, int n) { return d/Math.pow(2,n); }
  public static float mulfi(float f, int i) { return f*i; }
  public static float divfi(float f, int i) { return f/i; }
  public static float mulff(float a, float b) { return a*b; }
  public static float invf(float f) { return 1.0f/f; }
  public static float sqrtf(float f) { return (float)Math.sqrt(f); }
  public static float powf(float a, float b) { return (float)Math.pow(a,b); }
  public static float log10f(float f) { return (float)Math.log10(f); }
  public static double tan(double d) { return Math.tan(d); }
  public static double ceil(double d) { return Math.ceil(d); }
  public static double fmod(double a, double b) { return a % b; }
  public static double fabs(double d) { return Math.abs(d); }
  public static float fabsf(float f) { return Math.abs(f); }
  public static double fmax(double a, double b) { return Math.max(a,b); }
  public static float fmaxf(float a, float b) { return Math.max(a,b); }
  public static float fminf(float a, float b) { return Math.min(a,b); }
  public static int imin(int a, int b) { return Math.min(a,b); }
  public static int imax(int a, int b) { return Math.max(a,b); }
  public static int iabs(int a) { return Math.abs(a); }
  public static float clipf(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
  public static int clipl(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
  public static double sclip(double v, double lim) { return v < -lim ? -lim : (v > lim ? lim : v); }
  public static float sclipf(float v, float lim) { return v < -lim ? -lim : (v > lim ? lim : v); }

  // conversions
  public static float d2f(double d) { return (float)d; }
  public static double f2d(float f) { return f; }
  public static float i2f(int i) { return i; }
  public static int d2i(double d) { return (int)d; }
  public static int f2i(float f) { return (int)f; }
  public static short F2I(float f) { return (short)Math.max(-32768,Math.min(32767,Math.round(f*32768))); }
  public static int pow2ge(int n) { int p = 0; while ((1<<p) < n) p++; return p; }
  public static int power2ge(int n) { return 1<<pow2ge(n); }
  public static long d2dptx(double d) { return Math.round(d*4294967296.0); }
  public static double dptx2d(long l) { return l/4294967296.0; }

  // bits
  public static boolean getBit(int v, int n) { return ((v>>n)&1) != 0; }
  public static int setBit(int v, int n, boolean b) { return b ? (v | (1<<n)) : (v & ~(1<<n)); }
  public static int getBits(int v, int hi, int lo) { return (int)((v>>>lo) & ((1L<<(hi-lo+1))-1)); }
  public static int setBits(int v, int hi, int lo, int x)
    { int m = (int)(((1L<<(hi-lo+1))-1)<<lo); return (v & ~m) | ((x<<lo) & m); }
  public static int getPBBS(int d, boolean b) { return (d<<1) | (b ? 1 : 0); }
  public static int getPABS(int d, int s, int n) { return (d<<n) | (int)(s & ((1L<<n)-1)); }
  public static int getPBS(int d, int s, int hi, int lo) { return (d<<(hi-lo+1)) | getBits(s,hi,lo); }

  // time
  public static double cpuTime() { return System.currentTimeMillis()/1000.0; }
  public static String cpuDate() { return new java.util.Date().toString(); }
}
