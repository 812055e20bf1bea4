/*
 * Walks a tree's pre-order node list from the given position, forward with Next or back with Prev,
 * which throw once no node remains.
 */
package ZalviVel;

import java.util.ListIterator;
import java.util.Vector;

/**
 * RNAtreeIterator is an iterator to the tree.
 */
public class RNAtreeIterator {

  Vector V;
  ListIterator iter;

  RNAtreeIterator(RNAtree T,int index) {
    V = new Vector(T.PreOrderTree);
    iter = V.listIterator(index);
  }

  public RNAnode Next() {
    return (RNAnode) iter.next();
  }

  public RNAnode Prev() {
    return (RNAnode) iter.previous();
  }
}
