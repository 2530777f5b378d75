/*
 * Two-level map: an outer Hashtable maps key1 to an inner Hashtable that maps key2 to a value. The
 * two-key insert stores an Integer marker, which lets the inner table act as a set. insertEntry
 * creates an inner table on the first insert for a key1, and deleteEntry drops it once it is
 * emptied. Readers get the inner tables through get and keys, and main exercises inserts and
 * deletes while printing the map.
 */
package rice.pastry.AML;

import java.util.Enumeration;
import java.util.Hashtable;

public class HashHashTable
{
    Hashtable ht = null;

    public HashHashTable()
    {
        ht = new Hashtable();
    }

    public boolean insertEntry(Object key1, Object key2)
    {

        Hashtable ht2 = null;

        if (ht.containsKey(key1))
        {

            ht2 = (Hashtable)ht.get(key1);
        }
        else
        {
            ht2 = new Hashtable();
            ht.put(key1, ht2);

        }
        // A duplicate key2 returns false and leaves the stored marker as it was.
        if (!ht2.containsKey(key2))
        {
            ht2.put(key2, new Integer(1));
            return true;
        }
        else
            return false;
    }

    /**
     * Same as the two-key form but stores value. Hashtable rejects a null value with
     * NullPointerException.
     */
    public boolean insertEntry(Object key1, Object key2, Object value)
    {

        Hashtable ht2 = null;

        if (ht.containsKey(key1))
        {

            ht2 = (Hashtable)ht.get(key1);
        }
        else
        {
            ht2 = new Hashtable();
            ht.put(key1, ht2);

        }
        // As with the marker form, an existing key2 keeps its old value and the call returns
        // false.
        if (!ht2.containsKey(key2))
        {
            ht2.put(key2, value);
            return true;
        }
        else
            return false;
    }

    public boolean deleteEntry(Object key1, Object key2)
    {

        Hashtable ht2 = null;

        if (ht.containsKey(key1))
        {
            ht2 = (Hashtable)ht.get(key1);
            if (ht2.containsKey(key2))
            {
                ht2.remove(key2);
                // Removing an emptied inner table stops deleteEntry from leaving an empty entry
                // under key1 in keys() and printMap.
                if (ht2.size() == 0)
                {
                    ht.remove(key1);


                }
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // A missing key1 prints a note and returns false, while a missing key2 under an
            // existing key1 returns false without printing.
            System.out.println("Asked to delete " + key1 + " which does not exist");
            return false;
        }
    }

    /**
     * Removes every key2 under key1 at once and returns the removed inner table, or null when key1
     * was absent.
     */
    public Hashtable deleteKey(Object key1)
    {
        return (Hashtable)ht.remove(key1);
    }

    public void printMap()
    {
        Enumeration k = ht.keys();
        while (k.hasMoreElements())
        {
            Object key = k.nextElement();
            Hashtable ht2 = (Hashtable)ht.get(key);
            System.out.print("Key: " + key + " Values: ");
            Enumeration k2 = ht2.keys();
            while (k2.hasMoreElements())
            {
                System.out.print(" " + k2.nextElement() + " ");
            }
            System.out.println();
        }
    }

    public Enumeration keys()
    {
        return ht.keys();
    }

    /**
     * Hands back the stored inner table itself, so changes the caller makes to it change this map.
     */
    public Hashtable get(Object key1)
    {
        return (Hashtable)ht.get(key1);
    }

    /**
     * Returns null both when key1 is absent and when key2 is absent under it.
     */
    public Object get(Object key1, Object key2)
    {
        Hashtable t = get(key1);
        if (t != null)
        {
            return t.get(key2);
        }
        else
            return null;
    }

    /**
     * Trace: after the three inserts "dances" holds chacha, tango and salsa; deleting tango leaves
     * two; deleting swing returns false silently; deleting under "songs" prints the missing-key
     * note. Hashtable enumeration order is not fixed, so printed order may vary.
     */
    public static void main(String[] args)
    {

        HashHashTable hht = new HashHashTable();
        hht.insertEntry("dances", "chacha");
        hht.insertEntry("dances", "tango");
        hht.insertEntry("dances", "salsa");

        System.out.println("After inserts");
        hht.printMap();


        hht.deleteEntry("dances", "tango");
        System.out.println("After deleting tango");
        hht.printMap();


        hht.deleteEntry("dances", "swing");
        System.out.println("After deleting swing (which was not inserted)");
        hht.printMap();

        hht.deleteEntry("songs", "Pink Floys Time");
        System.out.println("After deleting songs (which was not inserted)");
        hht.printMap();
    }

}
