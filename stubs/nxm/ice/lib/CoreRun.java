// Stand-in for the host's part (the host framework cannot be had): loads one core, sets its keys,
// streams a raw little-endian file through it and writes what it produces.
// java nxm.ice.lib.CoreRun <factory> <in> <out> [KEY=VALUE]... [?KEY]...
package nxm.ice.lib;

import java.io.*;

public class CoreRun
{
  public static void main(String[] a) throws Exception
    {
    Class<?> c;
    try { c = Class.forName(a[0]+"$JVM"); } catch (ClassNotFoundException e) { c = Class.forName(a[0]+"$CORE"); }
    run((Core)c.getConstructor().newInstance(),a);
    }

  /** Drives core as the host does; a holds its factory, the two files and the keys. */
  public static void run(Core core, String[] a) throws Exception
    {
    Class<?> c = core.getClass();
    core.init();
    for (int i=3; i<a.length; i++)
      {
      int e = a[i].indexOf('=');
      if (e < 0) continue;
      String k = a[i].substring(0,e), v = a[i].substring(e+1);
      if (k.equalsIgnoreCase("VBPR")) core.halo.vbpr = Integer.decode(v);
      else core.set(k,new CoreComponent.Value(v));
      }
    core.open();
    Class<?> f = Class.forName(a[0]);
    int ib = width(f,c,"SIBW"), ob = width(f,c,"SOBW");
    CoreComponent.Stream si = new CoreComponent.Stream(4096,ib,ib), so = new CoreComponent.Stream(4096,ob,ob);
    try (InputStream in = new BufferedInputStream(new FileInputStream(a[1]));
         OutputStream out = new BufferedOutputStream(new FileOutputStream(a[2])))
      {
      long fed = 0, polls = 0;
      boolean more = true;
      for (;;)
        {
        while (more && si.wok)
          {
          long v = 0;
          for (int b=0; b<si.bits; b+=8) { int r = in.read(); if (r < 0) { more = false; break; } v |= (long)r << b; }
          if (!more) break;
          si.wrRaw(v);
          fed++;
          }
        int left = si.n;
        core.process(si,so);
        if (fed/16384 > polls) { polls = fed/16384; core.poll(); }
        boolean moved = si.n != left || so.rok;
        while (so.rok) { long v = so.rdRaw(); for (int b=0; b<so.bits; b+=8) out.write((int)(v>>>b)); }
        if (!more && !moved) break;
        }
      }
    core.poll();
    for (int i=3; i<a.length; i++)
      if (a[i].startsWith("?"))
        {
        CoreComponent.Value v = new CoreComponent.Value("");
        core.get(a[i].substring(1),v);
        System.out.println(a[i].substring(1)+"="+v.toS());
        }
    core.close();
    }

  /** The factory's (or its core's) width field, else BW, else 64 bits. */
  static int width(Class<?> f, Class<?> c, String name) throws IllegalAccessException
    {
    for (String n : new String[]{name,"BW"})
      for (Class<?> k : new Class<?>[]{f,c})
        try { return k.getField(n).getInt(null); } catch (NoSuchFieldException e) { }
    return 64;
    }
}
