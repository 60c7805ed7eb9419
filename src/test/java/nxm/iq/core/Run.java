package nxm.iq.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import nxm.ice.lib.CoreRun;

/** Runs cores the way a user does, through the host runner on files. */
class Run
{
  static Path dir;

  static Path file(String name) throws IOException
    {
    if (dir == null) { dir = Files.createTempDirectory("iq"); dir.toFile().deleteOnExit(); }
    Path p = dir.resolve(name);
    p.toFile().deleteOnExit();
    return p;
    }

  /** Random 32-bit data words. */
  static Path data(String name, int n, long seed) throws IOException
    {
    ByteBuffer b = ByteBuffer.allocate(4*n).order(ByteOrder.LITTLE_ENDIAN);
    Random r = new Random(seed);
    for (int i=0; i<n; i++) b.putInt(r.nextInt());
    Path p = file(name);
    Files.write(p,b.array());
    return p;
    }

  /** CoreRun factory in out args...; returns what it printed. */
  static String core(String factory, Path in, Path out, String... args) throws Exception
    {
    String[] a = new String[args.length+3];
    a[0] = factory; a[1] = in.toString(); a[2] = out.toString();
    System.arraycopy(args,0,a,3,args.length);
    PrintStream old = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text,true));
    try { CoreRun.main(a); } finally { System.setOut(old); }
    return text.toString();
    }

  /** The value a run printed for ?key. */
  static double value(String printed, String key)
    {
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
    core("nxm.ice.core.RFP",d,c,rfp.split(" "));
    core("nxm.ice.core.AWG",c,s,awg.split(" "));
    core("nxm.ice.core.LRS",s,n,"GAIN="+noise);
    return n;
    }
}
