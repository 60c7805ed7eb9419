// Stand-in for the host framework's Core (the framework cannot be had): the base of every core,
// with the shared state (halo), the lifecycle the host drives, key matching and key files.
package nxm.ice.lib;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class Core extends CoreComponent
{
  /** State shared by a core and its sub-cores: state -1 initialised, 0 opening, 1 open. */
  public static class Halo { public int state, vbpr; }

  public Halo halo = new Halo();
  int flow;

  public int init() { halo.state = -1; return 0; }
  public abstract int open();
  public abstract int process(Stream in, Stream out);
  public abstract int close();
  public int poll() { return 0; }
  public int set(String key, Value v) { return -1; }
  public int get(String key, Value v) { return -1; }

  /** Makes this a sub-core sharing its parent's halo. */
  public void initSub(int n, Halo halo) { this.halo = halo; init(); }
  public void setFlow(int flow) { this.flow = flow; }
  // The JVM flavour has no native or hardware copy of the core to copy fields to or from.
  public void putVars(String names) { }
  public void getVars(String names) { }

  static String name(String key) { return key.indexOf(':') == 1 ? key.substring(2) : key; }
  public boolean isMatch(String key, String name) { return name(key).equalsIgnoreCase(name(name)); }
  public boolean isSubMatch(String key, String sub) { return name(key).toUpperCase().startsWith(sub.toUpperCase()+"_"); }
  /** What follows the first '_', type prefix kept. */
  public String subKey(String key) { return key.substring(0,key.length()-name(key).length()) + key.substring(key.indexOf('_')+1); }

  public String getListItem(String list, int i, int mode)
    {
    String[] items = list.split(",");
    return (i >= 0 && i < items.length) ? items[i] : "";
    }

  /** Applies the KEY=VALUE lines of a class-path table through this core's set; '!' starts a comment. */
  public void setKeyFile(String name, boolean flag)
    {
    int dot = name.lastIndexOf('.');
    String path = name.substring(0,dot).replace('.','/') + name.substring(dot);
    InputStream is = Core.class.getClassLoader().getResourceAsStream(path);
    if (is == null) { System.out.printf("Key file %s not found\n",name); return; }
    try (BufferedReader br = new BufferedReader(new InputStreamReader(is)))
      {
      for (String line; (line = br.readLine()) != null; )
        {
        int c = line.indexOf('!');
        if (c >= 0) line = line.substring(0,c);
        int e = line.indexOf('=');
        if (e > 0) set(line.substring(0,e).trim(), new Value(line.substring(e+1).trim()));
        }
      }
    catch (java.io.IOException ex) { System.out.printf("Key file %s: %s\n",name,ex.getMessage()); }
    }
}
