package rice.pastry;

import java.io.Serializable;

/**
 * This is just a wrapper around a string object to give it a richer
 * interface.

 */
public class NodeName implements Comparable, Serializable {
  
  /**
   * The domain name is represented as an array of strings, from the most
   * significant level to the least significant one, to make it
   * easy to compare between domain names.
   */
  private String name[];


  /**
   * A node name is best constructed as the reverse of a fully qualified 
   * domain name. This constructor takes in an array of strings and makes a 
   * NodeName object.
   *
   * @param pname array of string contiguously representing the array from LSB domain specifier to MSB domain name
   * for example, if this class is planning to hold "host.dept.example"
   * the array pname shd contain
   * "example","dept","host"
   */
  public NodeName(String[] pname) {
    // Copies the elements into a new array, so later changes to the caller's array leave this name
    // unchanged.
    name = new String[pname.length];
    for(int i=0;i<pname.length;i++)
      name[i]=pname[i];
  }

  /**
   * Contructor taking a domain name string in the standard order
   *
   * @param str a string that represents a domain name, for instance host.dept.example
   */
  public NodeName(String str) {
    System.out.println("Setting node name with str: "+str);
    setName(str);
  }

  /**
   * Empty constructor.
   */
  public NodeName() {
    // Leaves name null, so setName must be called before any other method, since they all read
    // name.
    name=null;
  }

  

  /**
   * set the NodeName for this node.
   *
   * @param pname array of string contiguously representing the array from LSB domain specifier to MSB domain name
   * for example, if this class is planning to hold "host.dept.example"
   * the array pname shd contain
   * "example","dept","host"
   */
  public void setName(String[] pname) {
    name = new String[pname.length];
    for(int i=0;i<pname.length;i++)
      name[i]=pname[i];
  }

/**
   * Sets a domain name given the standard format domain name string
   *
   * @param str a string that represents a domain name, for instance host.dept.example;
   * it is stored with its levels reversed
   */
  public void setName(String str) {
    int i,j;
    // String.split drops trailing empty strings, so "host.dept.example." stores the same three
    // levels as "host.dept.example".
    name = str.split("\\.");

    // reverse the levels in place
    for(i=0,j=name.length-1;i<j;i++,j--) {
      // Swapping from both ends turns "host.dept.example" into example, dept, host, with the most
      // significant level first.
      String tmp = name[i];
      name[i]=name[j];
      name[j]=tmp;
      
    }
    
  }

  /**
   * accesor: returns down-set of the string array hosted on this name.
   *
   * @return down-set of the string array
   */
  public String[] copy() {
    String[] rv = new String[name.length];
    
    for(int i=0;i<name.length;i++) {
      rv[i] = name[i] ;
    }
    
    return rv;
  }

  /**
   * accesor to query length of this array (AKA number of levels)
   *
   * @return number of levels in this node's domain name path
   */
  public int numLevels() {
      return name.length;
  }

  /**
   * return number of common levels b/w this object and param object
   *
   * @param dn1 NodeName object to compare with this one
   * @return number of common levels b/w this object and param object
   */
  public int commonLevels(NodeName dn1) {
    Assert.myAssert(dn1!=null);
    int rv=0;
    // Walks from the most significant level and stops at the first mismatch or at the end of the
    // shorter name. For example, alpha.dept.campus.example and beta.dept.campus.example give 3.
    for(int i=0;i<name.length;i++) {
      if(i>=dn1.name.length) {
        return rv;
      }
      if(name[i].equals(dn1.name[i])) {
        rv++;
      } else {
        return rv;
      }
      }
      return rv;

  }
  
  /**
   * checks whether input comparator object is equals to this
   *
   * @param obj NodeName object to compare this NodeName object
   * @return true if they have same number of levels and every corresponding level is identical after invoking String.equals 
   */
  public boolean equals(Object obj)
  	{
      // The argument must be a NodeName, or the cast throws ClassCastException.
      NodeName other = (NodeName) obj;
      if( other.numLevels() != this.numLevels() )
        return false;
      else {
        for(int i=0;i<name.length;i++)
          if(!name[i].equals(other.name[i]))
            return false;
      }
      return true;
  	}
  
  /**
   * provides ordering between two NodeName objects. This ordering is intuitive, as
   * it just checks list of the object for equality (via String.equals) and ordering (via String.compareTo)
   *
   * @param obj NodeName object to compare this NodeName object
   * @return 0 if equals, +ve if this > obj and -ve if this < obj (see further explanation above)
   */
  public int compareTo(Object obj)
  	{
      NodeName other = (NodeName) obj;
      // Levels are compared while both names have them; a name that is a prefix of the other
      // sorts first.
      for(int i=0;i< name.length && i < other.name.length;i++) {
        int result = name[i].compareTo(other.name[i]) ;      
        if(result != 0) {
          return result;
        }
      }

      return name.length - other.name.length;
  	}
  
  /**
   * return hashcode of this class. see equals()
   *
   * @return hashcode of this class. 
   */
  public int hashCode()
  	{
      int idx = 0;
      
      for(int i=0;i<name.length;i++) {
        // Equal names have equal levels, so the XOR of their hashes matches, as equals requires.
        idx = idx^ name[i].hashCode();
      }
      
      return idx;
  	}

  /**
   * return std (reverse)domain name format of this NodeName object, emulating
   * the name set.
   *
   * @return reverse (i.e., std) domain name format of this NodeName object
   */
  public String toString() {
    String rv="";

    // Walks from the last stored level back to the first, so the output is in standard order with
    // a trailing dot, as in "host.dept.example.".
    for(int i=name.length-1;i>=0;i--) {

      rv = rv + name[i] + ".";

    }

    return rv;
  }

  
  /**
   * Driver: runs tests
   *
   * @param arg[] any input args are ignored
   */
  public static void main(String arg[]) {

    NodeName a = new NodeName("alpha.dept.campus.example");
    System.out.println("string a is "+a);

    NodeName b = new NodeName("alpha.dept.campus.example.");
    System.out.println("string a is "+b);


    a = new NodeName();

    a.setName("alpha.dept.campus.example");
    System.out.println("setName: string a is "+a);

    System.out.println("a has "+a.numLevels()+" num levels");

    NodeName b2 = new NodeName("beta.dept.campus.example");
    System.out.println("a and b("+b2+") have "+a.commonLevels(b2)+" common length domain names");
    // The first three levels match and "alpha" sorts before "beta", so the result is negative.
    System.out.println("compare of "+a+" to "+b2+ " is "+a.compareTo(b2)+"(shd be -ve)");
    

    System.out.println("checking material based constructor\n");

    String levels[] = new String[10];

    for(int i=0;i<10;i++) {
      levels[i] = Integer.toString(i);
    }

    System.out.println("constructed node name :"+new NodeName(levels));
    

  }
  
  
}
