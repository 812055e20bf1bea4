/*
 * Holds a score together with shallow copies of a vector and a hashtable, so later changes to the
 * caller's collections do not show here.
 */
package ZalviVel;

import java.util.Hashtable;
import java.util.Vector;

public class RNAthreeTuple {
    public double score;
    public Vector Vec;
    public Hashtable Flip;
    //Ctor
    RNAthreeTuple(double dist,Vector M,Hashtable H){
        score=dist;
        // A null vector leaves Vec null, but H must not be null.
        if (M!=null){
        Vec=(Vector)M.clone();}
        Flip=(Hashtable)H.clone();
        
    }
  
    
   
    
}
