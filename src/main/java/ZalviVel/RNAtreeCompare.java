package ZalviVel;

import java.util.Enumeration;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Compares two RNA structures and prints their complexities, edit-distance score, normalized score
 * and flipping nodes, plus mapping and motifs when requested.
 */
public class RNAtreeCompare {
  public static void main(String []args) {
    boolean debug = false;
    Double dScore,dNormScore;
    // Arguments are positional: flag names at 0, 2, 4, 6 and 8 are never checked, and only the
    // values at 1, 3, 5, 7, 9 and 10 are read.
    if (args.length != 11) {
      _print_usage();
      return;
    }

    try {
      // calculate edit-distance between T1 and T2
      RNAtree T1 = new RNAtree();
      RNAtree T2 = new RNAtree();
      if (args[3].equals("yes")) {
        T1.setMappingFlag(true);
      } else {
        T1.setMappingFlag(false);
      }
      // A non-numeric flip count throws and ends in the catch below.
      T1.setMaxRotations(new Integer(args[7]));
      T1.RNAtreeBuild(args[9]);
      T2.RNAtreeBuild(args[10]);
      if (args[1].equals("yes")) {
          _printDetails(T1,T2);
      }
      dScore = new Double(T1.RNAtreeEditDistance(T2));
      if (args[3].equals("yes")) {
          _printMapping(T1);
      }

      // print the complexity of T1 and T2 + the score and the normalized score
      int round = (dScore.toString().length() > 6) ? 6 : dScore.toString().length();
      System.out.println("Complexity of T1: "+T1.getComplexity());
      System.out.println("Complexity of T2: "+T2.getComplexity());
      System.out.println("Score: "+dScore.toString().substring(0,round));
      // Score over the geometric mean of the complexities, e.g. 6 with complexities 4 and 9 gives
      // 6/6 = 1.0. A zero complexity gives Infinity or NaN, not an exception.
      dNormScore = new Double(dScore.doubleValue()/Math.sqrt(T1.getComplexity()*T2.getComplexity()));
      String sNormScore = dNormScore.toString();
      // Below 0.001 the text has an exponent, so it is written out in full before it is cut.
      if (sNormScore.indexOf('E') >= 0) sNormScore = new java.math.BigDecimal(sNormScore).toPlainString();
      int NormRound = (sNormScore.length() > 6) ? 6 : sNormScore.length();
      System.out.println("Normalized Score: "+sNormScore.substring(0,NormRound));

      // print the flipping nodes in T1 if exists
      _printFlippingPoint(T1);
      
      // print the motifs that were found, if the mapping was requested
      if (args[3].equals("yes")) {
          Integer winSize = new Integer(args[5]);
          _getMotifs(T1.Mapping,winSize,0);
      }
      
      
      if (debug) {
        System.out.println("Pruned: "+T1.PrunCount);
        System.out.println("Hash size: "+T1.getHashSize());
      }

    } catch (Exception e) {
      System.out.println("\nFailed to run on the given structures...\n("+e+")\nExit!\n");
    }
  }

  private static void _printMapping(RNAtree T1) {
      System.out.println("T1  --> T2 ");
      System.out.println("-------------");
      for (int i=0;i < T1.Mapping.size();i++) {
          System.out.print(i);
          System.out.print(" --> ");
          System.out.println(T1.Mapping.get(i));
      }
      System.out.println();
      
      return;
  }

  private static void _printDetails(RNAtree T1,RNAtree T2) {
    // Iteration starts at the list position equal to the root's index.
    RNAtreeIterator T1_Iter = new RNAtreeIterator(T1,T1.getRoot().getIndex());
    RNAtreeIterator T2_Iter = new RNAtreeIterator(T2,T2.getRoot().getIndex());
    RNAnode node;
    //print all nodes in T1
    System.out.println(" - Starting to print the first tree - ");
    try {
      // The loop ends only when Next throws past the last node, and any other exception also ends
      // this tree's printing.
      while(true) {
        node = new RNAnode(T1_Iter.Next());
        node.print();
      }
    } catch (Exception e) {
      System.out.println(" - Finished to print the first tree - ");
      System.out.println();
    }
    // print all nodes in T2
    System.out.println(" - Starting to print the second tree - ");
    try {
      while(true) {
        node = new RNAnode(T2_Iter.Next());
        node.print();
      }
    } catch (Exception e) {
      System.out.println(" - Finished to print the second tree - ");
      System.out.println();
    }
    return;
  }

  /**
   * Prints inclusive ranges of consecutive non-null entries where each next value is at most
   * current + gap + 1, for runs of at least minWinSize. Example: [3,4,5,null,8] with minWinSize 3
   * and gap 0 prints "(0-2)".
   */
  private static void _getMotifs(Vector V,int minWinSize,int gap) {
      int vecSize = V.size();
      int firstIndex = 0;  // init to the start of the vector(sequence)
      int currIndex = 0;   // CurrIndex and NextIndex are the current and next index that we investigate
      Integer currValue,nextValue;
      
      boolean flag = false;  // this flag will indicate if at least one motifs was found
      System.out.print("Motifs: ");
      while (currIndex < vecSize-1) {
          currValue = (Integer) V.get(currIndex);
          nextValue = (Integer) V.get(currIndex+1);
          if ((currValue == null) || (nextValue == null)) {
              if ((currIndex - firstIndex + 1) >= minWinSize) {  // if the window size is large enough
                 System.out.print("("+firstIndex+"-"+currIndex+") ");
                 flag = true;
              }
              currIndex++;
              firstIndex = currIndex;  // change the start index to be the next index 
          }
          else {  // if condition is true then we are not in a motif situation
              // After a break the window restarts at currIndex+1, and the scan resumes there, so
              // that entry is compared with the one after it.
              if (nextValue.intValue() > (currValue.intValue() + gap + 1)) {
                  if ((currIndex - firstIndex + 1) >= minWinSize) {  // if the window size is large enough
                      System.out.print("("+firstIndex+"-"+currIndex+") ");
                      flag = true;
                  }
                  // Prepare for new window
                  currIndex++;
                  firstIndex = currIndex;  // change the start index to be the next index 
                  continue;
              }
              // Anyway we need to examine the next index
              currIndex++;
          }
      }  // while
      // here the currIndex = vecSize-1,we need to check if the current window (if exists) is large enough
      if ((currIndex - firstIndex + 1) >= minWinSize) {
          System.out.print("("+firstIndex+"-"+currIndex+") ");
          flag = true;
      }
      if (!flag) {
          System.out.print("none");
      }
      System.out.println();
  }

  private static void _printFlippingPoint(RNAtree T1) {
      System.out.print("Flipping Nodes: ");
      if (!T1.Flipping.isEmpty()) {
          Enumeration e = T1.Flipping.elements();
          Integer tmp;
          while(e.hasMoreElements()) {
              // Each element is parsed from its string form, so it must print as an integer.
              tmp = new Integer(e.nextElement().toString());
              System.out.print(tmp+"(");
              _printFlippingIndexes(T1,tmp.intValue());
              System.out.print(") ");
          }
      }
      else {
          System.out.print("none");
      }
      System.out.println();
  }

  private static void _printFlippingIndexes(RNAtree T1,int index) {
      int start,end;

      // we should find the root of the subtree starting from 'index'
      start = _getFirstFlippingIndex(T1,index);
      RNAtreeIterator ti = new RNAtreeIterator(T1,index);
      // Next returns the node at list position index, so node indices must match positions in
      // PreOrderTree.
      end = start+_getLastFlippingIndex(ti.Next());
      System.out.print(start+"-"+end);

      return;
  }

  /**
   * Bases before the subtree at index: sum the nodes preceding it in pre-order, then remove parts
   * that follow it. Example: root, stem of 3, node at index 2 gives 6 - 3 = 3.
   */
  private static int _getFirstFlippingIndex(RNAtree T1,int index) {
      // Position 1 skips the root at position 0.
      RNAtreeIterator TreeIter = new RNAtreeIterator(T1,1);
      RNAnode currentNode = TreeIter.Next();
      int sum = 0;
      while(currentNode.getIndex() < index) {
          if (currentNode.NodeType.getType().equals(RNAnodeABC.Stem)) {
              // A stem contributes both of its sides.
              sum += 2*currentNode.NodeType.getLength();
          }
          else {
              sum += currentNode.NodeType.getLength();
          }
          currentNode = TreeIter.Next();
      }
      int prevIndex = currentNode.getIndex();
      currentNode = currentNode.NodeFather;  // we skip the node with 'index'
      ListIterator li;
      ListIterator nodeFregments;
      // we continue until we reach the Root
      while(!currentNode.NodeType.getType().equals(RNAnodeABC.Root)) {
          // if 'currentNode' is not a stem,we have to substract the MultiLoop
          if (!(currentNode.NodeType.getType().equals(RNAnodeABC.Stem))) {
              // init the iterators to be at the end of vector
              li = currentNode.lNodeChildren.listIterator(currentNode.lNodeChildren.size());
              // Fragments are walked in step with children; those from the last back to the path
              // child's lie after the subtree.
              nodeFregments = currentNode.NodeType.lNodeFragments.listIterator(currentNode.NodeType.lNodeFragments.size());
              while (li.hasPrevious()) {
                  sum -= ((Integer) nodeFregments.previous()).intValue();
                  if (((RNAnode) li.previous()).getIndex() == prevIndex) {
                      break;
                  }
              }
          }
          else {  // if it is a stem we need to substract the stem
              // Only the stem's opening side precedes the subtree.
              sum -= currentNode.NodeType.getLength();
          }
          prevIndex = currentNode.getIndex();
          currentNode = currentNode.NodeFather;
      }

      return sum;
  }

  /**
   * A leaf counts once, a MultiLoop once plus children, any other node twice plus children; a stem
   * of 3 over a leaf of 4 gives 10.
   */
  private static int _getLastFlippingIndex(RNAnode currentNode) {
      ListIterator li = currentNode.lNodeChildren.listIterator();
      // we reached the leaf
      if (!li.hasNext()) {
          return currentNode.NodeType.getLength();
      }
      else {
          int sum = 0;
          RNAnode nextNode;
          while(li.hasNext()) {
              nextNode = (RNAnode) li.next();
              sum += _getLastFlippingIndex(nextNode);
          }
          if (currentNode.NodeType.getType().equals(RNAnodeABC.MultiLoop)) {
              return currentNode.NodeType.getLength()+sum;
          }
          else {
              return 2*currentNode.NodeType.getLength()+sum;
          }
      }
  }

  private static void _print_usage(){
      System.out.println("Usage: SimTree -details <yes|no> -mapping <yes|no> -motif <size of minimal window> -flip <# of flips> -structures <struct.file1 struct.file2>");
      return;
  }
}
