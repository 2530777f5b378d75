/*
 * Keeps one stored value per attribute, in a Hashtable whose keys and values are the same Entry
 * objects. An Entry's identity is its Attribute alone, so a throwaway Entry with a null value
 * works as a lookup key. applyUpdate writes or deletes a value, and get and getEntry read it back
 * through such a key.
 */
package rice.pastry.AML;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import rice.pastry.Log;

public class Database
{


    public class Entry
    {
        public Attribute attr;
        public Object value;
        /**
         * Set when the Entry is built, so it records when applyUpdate stored this value.
         */
        public Date updateTime;
        /**
         * Stays 0 when the two-argument constructor is used, as applyUpdate does.
         */
        public long leaseTime;
        public Entry(Attribute attr, Object value)
        {
            this.attr = attr;
            this.value = value;
            updateTime = new Date();
        }

        public Entry(Attribute attr, Object value, long leaseTime)
        {
            this.attr = attr;
            this.value = value;
            updateTime = new Date();
            this.leaseTime = leaseTime;
        }

        /**
         * Hashing and equality use only attr, so value, updateTime and leaseTime never change
         * which slot an Entry occupies.
         */
        public int hashCode()
        {
            return attr.hashCode();
        }

        public boolean equals(Object obj)
        {
            Entry entry = (Entry)obj;
            return entry.attr.equals(attr);
        }
    }

    public Database()
    {
    }


    public Hashtable database = new Hashtable();
    public Vector outStandingProbes;

    /*
     *  True if no entry existed for the attribute, false if an existing one was replaced or deleted
     */
    public boolean applyUpdate(String attrType, String attrName, Object content)
    {
        return applyUpdate(new Attribute(attrType, attrName), content);
    }

    public boolean applyUpdate(Attribute attr, Object content)
    {

        if (Log.ifp(8))
        {
            System.out.println("Applying update " + attr + " " + content);
        }

        boolean ret = true;
        Entry e = new Entry(attr, content);
        // The old Entry is removed before the put because Hashtable.put keeps an existing equal
        // key object and swaps only its value; removing first makes the new Entry, with its fresh
        // updateTime, the stored key.
        if (database.containsKey(e))
        {
            database.remove(e);
            ret = false;
        }

        // A null content therefore leaves the attribute absent, so passing null deletes the value.
        if (content != null)
            database.put(e, e);


        return ret;
    }

    Object get(String attrType, String attrName)
    {
        return get(new Attribute(attrType, attrName));
    }

    Object get(Attribute attr)
    {
        // Returns null both when the attribute was never set and when it was deleted with a null
        // update.
        Entry e = getEntry(attr);
        if (e != null)
        {
            return e.value;
        }
        else
        {
            return null;
        }
    }

    Entry getEntry(String attrType, String attrName)
    {
        Attribute attr = new Attribute(attrType, attrName);
        // The probe Entry's null value is ignored by equals, so this finds whatever Entry holds
        // the same Attribute.
        return (Entry)database.get(new Entry(attr, null));
    }

    Entry getEntry(Attribute attr)
    {
        return (Entry)database.get(new Entry(attr, null));

    }


}
