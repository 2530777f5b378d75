/*
 * Pairs a probe handling type, local, upward or downward, with an optional table of children.
 */
package rice.pastry.AML;

import java.util.Hashtable;

public class ProbeAction
{
    public static int LOCALOP = 0;
    public static int SENDUP = 1;
    public static int SENDDOWN = 2;
    public int type = LOCALOP;
    public Hashtable children = null;

    public ProbeAction(int type, Hashtable children)
    {
        this.type = type;
        this.children = children;
    }
}
