/*
 * Compares two RNA secondary structures read from two files. It builds an RNAtree for each, can
 * print both trees node by node, and computes the edit distance of the first tree against the
 * second. It then prints both complexities, the raw score, and the score divided by the geometric
 * mean of the complexities. The mapping flag and rotation limit are set on the first tree before
 * it is built. Its mapping and flipping nodes are read only after RNAtreeEditDistance has run, and
 * flipping nodes are printed as sequence ranges worked out from node lengths.
 */
package ZalviVel;

import java.util.Enumeration;
import java.util.ListIterator;

public class RNAtreeCompare {
    public static void main(String[] args) {
		boolean debug = false;
		// Arguments are read by position only: index 1 (details), 3 (mapping), 5 (rotation limit),
		// 7 and 8 (the two structure files); the flag words between them are never checked.
		if (args.length != 9) {
			_print_usage();
			return;
		}
		
		try {
			// build the trees
			RNAtree T1 = new RNAtree();
			RNAtree T2 = new RNAtree();
			
			if (args[3].equals("yes")) {
			    T1.setMappingFlag(true);
			}
			else {
			    T1.setMappingFlag(false);
			}
			T1.setMaxRotations(new Integer(args[5]));
			T1.RNAtreeBuild(args[7]);
			T2.RNAtreeBuild(args[8]);
			
			if (args[1].equals("yes")) {
			    _printDetails(T1, T2);
			}
			
			Double dScore = new Double(T1.RNAtreeEditDistance(T2));
			
			if (args[3].equals("yes")) {
			    _printMapping(T1);
			}
			// The score is cut, not rounded, to its first six characters of text, so 12.345678
			// prints as 12.345 and 0.5 prints whole.
			int round = (dScore.toString().length() > 6) ? 6 : dScore.toString().length();
		    System.out.println("Complexity of T1: " + T1.getComplexity());
		    System.out.println("Complexity of T2: " + T2.getComplexity());
		    System.out.println("Score: " + dScore.toString().substring(0, round));
		    
		    // For a score of 3 with complexities 4 and 9 this gives 3/sqrt(36) = 0.5.
		    Double dNormScore = new Double(dScore.doubleValue()/(Math.sqrt( T1.getComplexity() * T2.getComplexity())));
			String sNormScore = dNormScore.toString();
			// Below 0.001 the text has an exponent, so it is written out in full before it is cut.
			if (sNormScore.indexOf('E') >= 0) sNormScore = new java.math.BigDecimal(sNormScore).toPlainString();
			int NormRound = (sNormScore.length() > 6) ? 6 : sNormScore.length();
			System.out.println("Normalized Score: " + sNormScore.substring(0, NormRound));
			
			_printFlippingPoint(T1);
			
			if (debug) {
			    System.out.println("Pruned: " + T1.PrunCount);
			    System.out.println("Hash size: " + T1.getHashSize());
			}
			
		}catch (Exception e) {
			// Any failure while building, comparing or printing ends the run here with the
			// exception text rather than a stack trace.
			System.out.println("\nFailed to run on the given structures...\n(" + e + ")\nExit!\n");
		}
		
    }
    
    private static void _printMapping(RNAtree T1) {
	    System.out.println("T1  --> T2 ");
	    System.out.println("-------------");
	    // Each line shows a position in T1.Mapping and the value stored there.
	    for (int i=0;i<T1.Mapping.size();i++) {
		    System.out.print(i); System.out.print(" --> "); System.out.println(T1.Mapping.get(i));
	    }
	    System.out.println();
    }
    
    private static void _printDetails(RNAtree T1, RNAtree T2) {
	    RNAtreeIterator T1_Iter = new RNAtreeIterator(T1, (T1.getRoot()).getIndex());
	    RNAtreeIterator T2_Iter = new RNAtreeIterator(T2, (T2.getRoot()).getIndex());
		RNAnode node;
		System.out.println(" - Starting to print the first tree - ");
		// Next throws once the iteration is done, and that exception is the only way these loops
		// end; an exception from print also stops the loop without a message.
		while (true) {
		    try {
		        node = new RNAnode((T1_Iter.Next()));
		        node.print();
		    }
		    catch (Exception e) { break; }
		}
		System.out.println(" - Finished to print the first tree - ");
		System.out.println();
		
		System.out.println(" - Starting to print the second tree - ");
		while (true) {
		    try {
		        node = new RNAnode((T2_Iter.Next()));
		        node.print();
		    }
		    catch (Exception e) { break; }
		}
		System.out.println(" - Finished to print the second tree - ");
        System.out.println();
    }
    
    private static void _printFlippingPoint(RNAtree T1) {
        System.out.print("Flipping Nodes: ");
        if (!T1.Flipping.isEmpty()) {
            for(Enumeration e = T1.Flipping.elements(); e.hasMoreElements(); ) {
                // Each element is turned into an int through its text, so it must print as a plain
                // integer; it is then used as a node index.
                Integer tmp = new Integer((e.nextElement()).toString());
                System.out.print(tmp + "(");
                _printFlippingIndexes(T1, tmp.intValue());
                System.out.print(") ");
            }
        }
        else System.out.print("none"); 
		System.out.println();
    }
    
    private static void _printFlippingIndexes(RNAtree T1, int index) {
        int start = _getFirstFlippingIndex(T1, index);
        RNAtreeIterator ti = new RNAtreeIterator(T1, index);
        // The end is the start plus the total span of the subtree under the first node the
        // iterator yields from that index.
        int end = start+_getLastFlippingIndex(ti.Next());
        System.out.print(start + "-" + end);
    }
    
    /**
     * Returns the sequence offset where the node with the given index starts.
     */
    private static int _getFirstFlippingIndex(RNAtree T1, int index) {
        RNAtreeIterator TreeIter = new RNAtreeIterator(T1, 1);
        RNAnode currentNode = TreeIter.Next();
        int sum = 0;
        // The first pass adds the length of every node met before the target in iterator order,
        // counting stems twice for their two strands.
        while (currentNode.getIndex() < index) {
            if (( currentNode.NodeType.getType()).equals(RNAnodeABC.Stem))
                sum += 2*currentNode.NodeType.getLength();
            else
                sum += currentNode.NodeType.getLength();
            currentNode = TreeIter.Next();
        }
        int prevIndex = currentNode.getIndex();
        currentNode = currentNode.NodeFather;
        // The second pass climbs to the root and takes back what lies after the target: a stem
        // ancestor of length 3 added 6 and keeps 3 after its length is subtracted once.
        while (!(currentNode.NodeType.getType()).equals(RNAnodeABC.Root)) {
            if (!(currentNode.NodeType.getType()).equals(RNAnodeABC.Stem)) {
                ListIterator li = currentNode.lNodeChildren.listIterator((currentNode.lNodeChildren).size());
                ListIterator nodeFregments = currentNode.NodeType.lNodeFragments.listIterator((currentNode.NodeType.lNodeFragments).size());
                // Fragments are taken from the end backward in step with the children, down to and
                // including the one at the child on the path; with too few fragments, previous
                // throws.
                while (li.hasPrevious()) {
                   sum -= ((Integer) nodeFregments.previous()).intValue(); 
                   if (((RNAnode)li.previous()).getIndex() == prevIndex) break;
                }
            }
            else {
                sum -= currentNode.NodeType.getLength();
            }
            prevIndex = currentNode.getIndex();
            currentNode = currentNode.NodeFather;
        }
        return sum;
    }
    
    /**
     * A leaf counts its length once, a multiloop once plus its children, and any other node twice
     * plus its children, so a stem of length 4 over a leaf of length 5 gives 13.
     */
    private static int _getLastFlippingIndex(RNAnode currentNode) {
        ListIterator li = currentNode.lNodeChildren.listIterator();
		if (!li.hasNext()) {
		    return currentNode.NodeType.getLength();
		}

		int sum = 0;
		while (li.hasNext()) {
			RNAnode nextNode = (RNAnode) li.next();
			sum += _getLastFlippingIndex(nextNode);
		}
        if ((currentNode.NodeType.getType()).equals(RNAnodeABC.MultiLoop)) {
    		return (currentNode.NodeType.getLength())+sum;
        }
        return (2*currentNode.NodeType.getLength())+sum;
    }
    
    private static void _print_usage() {
	    System.out.println("Usage: SimTree -details <yes|no> -mapping <yes|no> -motif <size of minimal window> -flip <# of flips> -structures <struct.file1 struct.file2>");
    }
}
