package nxm.iq.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.ice.lib.CoreRun;

/** Runs cores the way a user does, through the host runner on files. */
class Run
{
  static Path dir;

  static Path file(String name) throws IOException
    {
    // One temp directory for the run, made on first use; deleteOnExit removes a directory only
    // once it is empty, and the files registered after it are deleted before it.
    if (dir == null) { dir = Files.createTempDirectory("iq"); dir.toFile().deleteOnExit(); }
    Path p = dir.resolve(name);
    // The same name gives the same path, so a later run overwrites an earlier file.
    p.toFile().deleteOnExit();
    return p;
    }

  /** Random 32-bit data words. */
  static Path data(String name, int n, long seed) throws IOException
    {
    ByteBuffer b = ByteBuffer.allocate(4*n).order(ByteOrder.LITTLE_ENDIAN);
    // A fixed seed: the same n and seed always give the same words, and signal always uses seed 1.
    Random r = new Random(seed);
    for (int i=0; i<n; i++) b.putInt(r.nextInt());
    Path p = file(name);
    Files.write(p,b.array());
    return p;
    }

  /** CoreRun factory in out args...; returns what it printed. */
  static String core(String factory, Path in, Path out, String... args) throws Exception
    {
    return core(null,factory,in,out,args);
    }

  /** The same with a core made by the test (null: the runner makes it). */
  static String core(Core core, String factory, Path in, Path out, String... args) throws Exception
    {
    String[] a = new String[args.length+3];
    // CoreRun takes the factory, the input, the output and then the keys.
    a[0] = factory; a[1] = in.toString(); a[2] = out.toString();
    System.arraycopy(args,0,a,3,args.length);
    PrintStream old = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // Output printed during the run is captured and System.out is restored in finally, even if the
    // core throws.
    System.setOut(new PrintStream(text,true));
    try { if (core == null) CoreRun.main(a); else CoreRun.run(core,a); } finally { System.setOut(old); }
    return text.toString();
    }

  /** The value a run printed for ?key. */
  static double value(String printed, String key)
    {
    // Takes the first line starting with key=; throws AssertionError when no such line was
    // printed.
    for (String line : printed.split("\n")) if (line.startsWith(key+"=")) return Double.parseDouble(line.substring(key.length()+1).trim());
    throw new AssertionError(key+" not printed in:\n"+printed);
    }

  /** Complex float file as x,y pairs. */
  static float[] cf(Path p) throws IOException
    {
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(p)).order(ByteOrder.LITTLE_ENDIAN);
    float[] f = new float[b.remaining()/4];
    b.asFloatBuffer().get(f);
    return f;
    }

  /** CI file as x,y pairs, full scale 1. */
  static float[] ci(Path p) throws IOException
    {
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(p)).order(ByteOrder.LITTLE_ENDIAN);
    float[] f = new float[b.remaining()/2];
    // Each 16-bit value divided by 32768 puts full scale at 1.
    for (int i=0; i<f.length; i++) f[i] = b.getShort()/32768f;
    return f;
    }

  static int[] words(Path p) throws IOException
    {
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(p)).order(ByteOrder.LITTLE_ENDIAN);
    int[] w = new int[b.remaining()/4];
    b.asIntBuffer().get(w);
    return w;
    }

  /** Mean magnitude of complex pairs from index 'from' (in pairs) on. */
  static double meanMag(float[] f, int from)
    {
    double s = 0;
    for (int i=from; i<f.length/2; i++) s += Math.hypot(f[2*i],f[2*i+1]);
    return s/(f.length/2-from);
    }

  /** Data words through the transmit stand-ins RFP, AWG and LRS: a CI signal file. */
  static Path signal(String name, int nwords, String rfp, String awg, String noise) throws Exception
    {
    Path d = data(name+".dat",nwords,1), c = file(name+".cod"), s = file(name+".awg"), n = file(name);
    // The rfp and awg strings are split on single spaces into separate keys.
    core("nxm.ice.core.RFP",d,c,rfp.split(" "));
    core("nxm.ice.core.AWG",c,s,awg.split(" "));
    core("nxm.ice.core.LRS",s,n,"GAIN="+noise);
    return n;
    }

  /** A CI file through a channel: an echo of gain g, d samples late, then a mix by f cycles a sample. */
  static Path channel(Path in, String name, int d, double g, double f) throws IOException
    {
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(in)).order(ByteOrder.LITTLE_ENDIAN);
    short[] s = new short[b.remaining()/2];
    b.asShortBuffer().get(s);
    ByteBuffer o = ByteBuffer.allocate(2*s.length).order(ByteOrder.LITTLE_ENDIAN);
    // Pairs only: with an odd count of shorts the last 2 bytes of output stay 0.
    for (int i=0; i<s.length/2; i++)
      {
      // Samples are interleaved x,y, so the echo of pair i is read at 2*(i-d); pairs before d get
      // no echo.
      double x = s[2*i] + (i >= d ? g*s[2*i-2*d] : 0), y = s[2*i+1] + (i >= d ? g*s[2*i-2*d+1] : 0);
      double c = Math.cos(2*Math.PI*f*i), sn = Math.sin(2*Math.PI*f*i);
      // Clamped to the short range so a loud sum saturates rather than wrapping.
      o.putShort((short)Math.max(-32768,Math.min(32767,x*c - y*sn)));
      o.putShort((short)Math.max(-32768,Math.min(32767,x*sn + y*c)));
      }
    Path p = file(name);
    Files.write(p,o.array());
    return p;
    }

  /** mod at 4 samples a symbol through a channel, IQAGC and IQSSR: CF at 2 samples a symbol. */
  static Path ssr(String name, int nwords, String mod, String noise, double echo, double mix) throws Exception
    {
    // Echo 3 samples late, at 4 samples a symbol.
    Path s = channel(signal(name+".ci",nwords,"RFP=ICE FEC=REP1","MOD="+mod+" FS=4e6 FSYM=1e6",noise),name+".ch",3,echo,mix);
    Path a = file(name+".agc"), o = file(name+".ssr");
    core("nxm.iq.core.IQAGC",s,a,"FASTINIT=1");
    core("nxm.iq.core.IQSSR",a,o,"FS=4e6","FSYM=1e6");
    return o;
    }

  /** Mean distance of |z| from the nearest ring of mod, over the pairs from index 'from' on. */
  static double ringDist(float[] f, int from, int mod)
    {
    float[] x = new float[1024], y = new float[1024], r = new float[256];
    // The ring radii of mod into r, nr of them, built from its symbol map.
    int nr = Modems.getRings(mod,Modems.getSymbolMap(mod,2,1.0,1.0,2,x,y),x,y,r);
    double s = 0;
    for (int i=from; i<f.length/2; i++)
      {
      // d starts at 9, above any distance these checks expect.
      double m = Math.hypot(f[2*i],f[2*i+1]), d = 9;
      for (int k=0; k<nr; k++) d = Math.min(d,Math.abs(m-r[k]));
      s += d;
      }
    return s/(f.length/2-from);
    }

  /** Pushes the CF pairs from..to-1 of f through an open core; returns its output entries. */
  static long[] feed(Core c, float[] f, int from, int to)
    {
    long[] e = new long[to-from];
    // x in the low 32 bits, y in the high; the mask keeps x's sign bit out of the high word.
    for (int i=from; i<to; i++) e[i-from] = (Float.floatToRawIntBits(f[2*i]) & 0xFFFFFFFFL) | (long)Float.floatToRawIntBits(f[2*i+1]) << 32;
    return feed(c,e,64);
    }

  /** Pushes entries of the given width through an open core; returns its output entries. */
  static long[] feed(Core c, long[] e, int bits)
    {
    // Input entries are 'bits' wide; output entries are always 64 bits.
    Stream si = new Stream(4096,bits,bits), so = new Stream(4096,64,64);
    // Room for twice the input plus 16; a core writing more than that throws out of bounds.
    long[] out = new long[2*e.length+16];
    int n = 0;
    // After the last write the loop keeps calling process until the core has read everything in
    // si.
    for (int i=0; i<e.length || si.rok; )
      {
      while (si.wok && i < e.length) si.wrRaw(e[i++]);
      c.process(si,so);
      while (so.rok) out[n++] = so.rdRaw();
      }
    return java.util.Arrays.copyOf(out,n);
    }

  /** Entries as CF pairs. */
  static float[] cf(long[] e)
    {
    float[] f = new float[2*e.length];
    // Low word is x and high word is y, as feed packs them.
    for (int i=0; i<e.length; i++) { f[2*i] = Float.intBitsToFloat((int)e[i]); f[2*i+1] = Float.intBitsToFloat((int)(e[i]>>>32)); }
    return f;
    }

  static int[] words(long[] e)
    {
    int[] w = new int[e.length];
    // Keeps the low 32 bits of each entry.
    for (int i=0; i<e.length; i++) w[i] = (int)e[i];
    return w;
    }

  /** x,y pairs of packed symbol words (y in bits 31..20, x in 15..4). */
  static float[] xy(int[] w)
    {
    float[] f = new float[2*w.length];
    // The mask drops the low nibble, and the short cast sign-extends the 16-bit field before
    // scaling.
    for (int i=0; i<w.length; i++) { f[2*i] = (short)(w[i] & 0xFFF0)/32768f; f[2*i+1] = (short)((w[i]>>>16) & 0xFFF0)/32768f; }
    return f;
    }

  /** Mean distance of the pairs from index 'from' on to the nearest point of mod. */
  static double pointDist(float[] f, int from, int mod)
    {
    float[] x = new float[1024], y = new float[1024];
    int n = Modems.getSymbolMap(mod,2,1.0,1.0,2,x,y);
    double s = 0;
    for (int i=from; i<f.length/2; i++)
      {
      double d = 9;
      for (int k=0; k<n; k++) d = Math.min(d,Math.hypot(f[2*i]-x[k],f[2*i+1]-y[k]));
      s += d;
      }
    return s/(f.length/2-from);
    }

  /** How many of out follow each other in data, from where out[0] stands. */
  static int inOrder(int[] out, int[] data)
    {
    int o = 0;
    while (o < data.length && (out.length == 0 || data[o] != out[0])) o++;
    int n = 0;
    // Counts matches position by position, not the length of one unbroken run, and stops at the
    // end of data.
    for (int i=0; i<out.length && o+i<data.length; i++) if (data[o+i] == out[i]) n++;
    return n;
    }

  /** The 32-bit entries of a file (words or CI samples). */
  static long[] entries(Path p) throws IOException
    {
    int[] w = words(p);
    long[] e = new long[w.length];
    // Zero-extends, so a negative word does not set the high bits.
    for (int i=0; i<w.length; i++) e[i] = w[i] & 0xFFFFFFFFL;
    return e;
    }

  /** Inits c, sets the KEY=VALUE keys and opens it, as the host does. */
  static Core open(Core c, String... keys)
    {
    // init, then the keys, then open, in that order.
    c.init();
    // Each key must contain '='; only the text between the first and second '=' becomes the value.
    for (String k : keys) c.set(k.split("=")[0],new nxm.ice.lib.CoreComponent.Value(k.split("=")[1]));
    c.open();
    return c;
    }
}
