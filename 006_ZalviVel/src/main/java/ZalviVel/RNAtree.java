/*
 * Builds a tree from one line of dot-bracket text and scores how alike two such trees are.
 * RNAtreeBuild run-length encodes the line and wraps it in one extra pair. It then mirrors the
 * runs, turns them into a stack of stem and multiloop node types, and pops that stack depth-first
 * into nodes, so PreOrderTree records pre-order. RNAtreeEditDistance builds the mirrored pre-order
 * and then runs a memoised recursion over pairs of pre-order ranges, one range from each tree,
 * keeping the highest-scoring split at each step. The recursion shares LookUpTable, Mapping,
 * Flipping, the rotation budget and the rotating flag, and a tree must be built before it is
 * compared.
 */
package ZalviVel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Stack;
import java.util.Vector;

/** <BR> 
The RNAtree class is the main data structure in which the RNA secondary structure
is stored. 
RNAtree includes two main method :
     RNAtreeBuild (String fileName) - builds the tree representation of the RNA structure.
                                      The input is a string of characters that represents the RNA structure.
     RNAtreeEditDistance (RNAtree T) - compute the Tree edit distance between two RNA trees.
     
     */
public class RNAtree {

  /**
   * The Root type has 2 forks, so _TreeFromTopology gives the root exactly one child, the
   * outermost stem, which getFirstNode returns.
   */
  private RNAnode root = new RNAnode( new RNAnodeType( RNAnodeABC.Root, 0, 2, null ) ); 
                                                                    
  /**
   * Set on every node added while building, so it ends as the last node in pre-order and closes
   * the full range that a comparison starts from.
   */
  private RNAnode lastNode = root;                               
                                                          
  /**
   * Counts the nodes added below the root and is also the index given to the next node, so node
   * indexes run from 1 to size.
   */
  private int size = 0;
  /**
   * Memo keyed by the rotating flag, the rotation budget and four node indexes; each value holds
   * the score, the mapping and the flips for that range pair.
   */
  private Hashtable LookUpTable;
  private boolean mapping;
  private int optimizeHash;
  private int minFlipSubTree;
  private boolean rotating;
  private int maxRotate;
  private boolean lastRotatingCall;
  /**
   * Next slot that _reversePreOrder writes; it is reset to 0 before each comparison.
   */
  private int rotating_pos;
  public int PrunCount;
  /**
   * Indexed by node index of this tree; each slot holds the Integer index of the matched node in
   * the other tree, and slots are filled only while the mapping flag is set.
   */
  public Vector Mapping;
  /**
   * Keys are the indexes of nodes where the mirrored child order gave the best score.
   */
  public Hashtable Flipping;
  public Vector PreOrderTree;
  /**
   * Pre-order that visits children last to first; a subtree still fills one block that starts at
   * its root and has the same length, which the flip step relies on.
   */
  public Vector RevPreOrderTree;
  public String TreeName;

  public RNAtree() {
    PreOrderTree = new Vector();
    RevPreOrderTree = new Vector();
    Mapping = new Vector();
    Flipping = new Hashtable(10);
    PreOrderTree.add( getRoot() );
    LookUpTable = new Hashtable(10000);
    mapping = false; //default mapping - the mapping is not available
    optimizeHash = 1; //only sub-problems larger than this are stored in the hash table
    minFlipSubTree = 0; //optimize the flipping. The flipping don't consider tree with less then minFlipSubTree nodes
    rotating = false;//Should the tree be rotated ?
    lastRotatingCall = false;//Should return from the rotation level 
    maxRotate = 0;//Maximum number of reversal to apply
    rotating_pos = 0;
    PrunCount = 0;
    TreeName = new String("default");
  }

  /**
   *@return the size of the Tree (number of nodes in the RNAtree) 
   */
  public int getSize() {
    return size;
  }

  /**
   *@return the size of the data hash table 
   */
  public int getHashSize() {
    return LookUpTable.size();
  }

  /** specify max number of reversals of the structure to perform */
  public void setMaxRotations(Integer m){  
    maxRotate = m.intValue();
  }  

  /** ask for mapping */
  public void setMappingFlag(boolean b){  
    mapping = b;
  }  

  /**
   *@return the tree root
   */
  public RNAnode getRoot() {
    return root;
  }

  /**
   * @return the first node of the tree
   */
  public RNAnode getFirstNode() {
    // On a tree that was never built the root has no children, so this throws instead of returning
    // null.
    return (RNAnode)getRoot().lNodeChildren.getFirst();
  }

  /**
   * @return the last node of the tree
   */
  public RNAnode getLastNode() {
    return lastNode;
  }

  /**
   *@return the complexity of the RNAtree , defined as the number of nodes of the tree
   */
  public int getComplexity() {
    return getSize();
  }

  /** 
   * Add a node 'newNode' as a son to the node 'currentNode'
   *@param newNode
   *@param currentNode
   */
  public void addNode( RNAnode currentNode, RNAnode newNode ) {

    // The index is taken from size after the increment, and nodes are appended to PreOrderTree in
    // the order they are added, so callers must add depth-first for the list to stay in pre-order.
    size++;
    newNode.setIndex( getSize() );
    currentNode.lNodeChildren.add( newNode );
    newNode.NodeFather = currentNode;
    PreOrderTree.add( newNode );
  }

  /** 
   * Build an RNAtree 
   *@param fileName the input file that contains the RNA string secondary structure
   */
  public void RNAtreeBuild( String fileName ) {
    TreeName = fileName;
    // The steps depend on each other: runs from the file, then a stack of node types, then nodes
    // popped from that stack.
    LinkedList inSeq = _RNAseqConvert( fileName );
    Stack topologicalStack = _RNAconstructTopologyFromList( inSeq );

    _RNAconstructTreefromTopology( topologicalStack );

  }

  /**
   *@param T2 a second RNA tree 
   *@return the distance between two RNA trees
   */
  public double RNAtreeEditDistance( RNAtree T2 ) {
    // The compared ranges span from the first child of the root to the last pre-order node, which
    // covers every node except the root.
    RNAnode v1 = new RNAnode(getFirstNode() );
    RNAnode v2 = new RNAnode(getLastNode() );
    RNAnode w1 = new RNAnode(T2.getFirstNode() );
    RNAnode w2 = new RNAnode(T2.getLastNode() );
    // The tree may be compared again: the lookup table, mapping and flips of an earlier
    // comparison are dropped, and the reversed order is filled again from its start.
    LookUpTable.clear();
    Mapping.clear();
    Flipping.clear();
    rotating_pos = 0;
    // setElementAt in _reversePreOrder needs the slots to exist already, so the vector is grown
    // before it is filled.
    RevPreOrderTree.setSize( PreOrderTree.size() );
    _reversePreOrder( root );
    // One slot for every index up to the larger tree's size, because nodes are numbered from 1.
    Mapping.setSize( Math.max( getSize() + 1, T2.getSize() + 1 ) );
    return _RNAtreeEditDistance( this, v1, v2, T2, w1, w2, Mapping, Flipping );
  }

  /**
   * Returns null for a node without a father and for a first child; otherwise it returns the
   * sibling just before v in its father's list.
   */
  private RNAnode getPrevSibling( RNAnode v ) {

    if ( v.NodeFather == null ){
      return null;
    }

    RNAnode Father = new RNAnode(v.NodeFather);
    ListIterator Iter = Father.lNodeChildren.listIterator( Father.lNodeChildren.lastIndexOf( v ) );
    if ( !Iter.hasPrevious() ){
      return null;
    }

    return new RNAnode((RNAnode)Iter.previous());
  }

  /**
   * Starts at the last child of v1 and steps to earlier siblings while that child lies after v2 in
   * pre-order. For example, with a last child at position 5 and v2 at 4, it moves to the previous
   * sibling. The node that RNAtreeIterator.Prev gives from the chosen child becomes the end of the
   * part before that child. If anything throws, such as on a v1 without children, a copy of v1 is
   * returned.
   */
  private RNAnode predOfLastChild( RNAtree T, RNAnode v1, RNAnode v2 ) {
    RNAnode prev = new RNAnode(v1);  
    try { 
      try {
        RNAnode k = new RNAnode((RNAnode)v1.lNodeChildren.getLast());
        while ( T.PreOrderTree.indexOf( k ) > T.PreOrderTree.indexOf( v2 ) ) {
          k = T.getPrevSibling( k );
        }

        RNAtreeIterator iter = new RNAtreeIterator( T, T.PreOrderTree.indexOf( k ) );
        prev = iter.Prev();
      }
      catch ( Exception e ) {
        System.out.println( "Error at PredOfLastChild :" + e + " -- " + v1.getIndex() + " " + v2.getIndex() );
      }
    }
    catch ( Exception e ) {
      System.out.println( " A problem at the PredOfLastChild... :" + e );
    }
    return prev;
  }

  /**
   * Gives the best score for matching T1's range v1..v2 against T2's range w1..w2. A single node
   * against a single node is scored directly. A single node against a range shrinks the range. Two
   * ranges try a mirrored variant and five splits, and each split is skipped when its bound cannot
   * beat the current score. The winning case's mapping and flips are copied into M and F.
   */
  private double _RNAtreeEditDistance( RNAtree T1, RNAnode v1, RNAnode v2, RNAtree T2, RNAnode w1, RNAnode w2, Vector M, Hashtable F ) {
    double t1_to_b2 = -1;
    double b1_to_t2 = -1;
    double del = -1;
    double ins = -1;
    double pre = -1;
    double pos = -1;
    double rotate = -1;
    double score = 0;

    try {

      // The rotating flag and the remaining budget are part of the key, so results for mirrored
      // and unmirrored order, or for different budgets, are stored apart.
      RNAsixTuple tup6 = new RNAsixTuple( T1.rotating, T1.maxRotate, v1.getIndex(), v2.getIndex(), w1.getIndex(), w2.getIndex() );
      if ( LookUpTable.containsKey( tup6.getConc() ) ) {
        score = ( (RNAthreeTuple)LookUpTable.get( tup6.getConc() ) ).score;
        RNAthreeTuple tmpRNAthreeTuple = (RNAthreeTuple) LookUpTable.get( tup6.getConc() );
        F.putAll(tmpRNAthreeTuple.Flip);

        // Only empty slots of M are filled, so entries the caller has already set are kept;
        // without the mapping flag the method skips this and returns the same score at its end.
        if ( mapping ) {
          ListIterator l = ( ( (RNAthreeTuple)LookUpTable.get( tup6.getConc() ) ).Vec.listIterator( 0 ) );
          while ( l.hasNext() ) {
            if ( M.get( l.nextIndex() ) == null ) {
              M.set( l.nextIndex(), l.next() );
            }
            else {
              l.next();
            }
          }
          return score;
        }
      }
      else {

        if ( v1.equals( v2 ) ) {
          if ( w1.equals( w2 ) ) {
            // Both ranges are single nodes; the result is -1 when their types differ.
            if ( mapping )M.set( v1.getIndex(), new Integer(w1.getIndex()) );
            score = _getScore( v1, w1 );
          }
          else {
            // A single v1 against a range of T2: the last child's part is dropped from w1..w2, and
            // repeating this reaches w1 alone, so v1 is finally scored against w1.
            RNAnode k2 = new RNAnode (predOfLastChild( T2, w1, w2 ));
            score = _RNAtreeEditDistance( T1, v1, v2, T2, w1, k2, M, F );
          }
        }
        else if ( w1.equals( w2 ) ) {
          RNAnode k1 = new RNAnode (predOfLastChild( T1, v1, v2 ) );
          score = _RNAtreeEditDistance( T1, v1, k1, T2, w1, w2, M, F );
        }
        else {
          /// Here we find M with a flipped tree
          Vector M7 = new Vector();
          Hashtable F7 = new Hashtable();       
          // The mirrored variant is tried only while rotation budget remains, at a node with more
          // than two forks, and when the range is larger than minFlipSubTree.
          // The flipped range holds the same nodes only when v1..v2 is the whole subtree
          // of v1, that is when v2 is the node reached from v1 through last children.
          RNAnode subtreeEnd = v1;
          while(!subtreeEnd.lNodeChildren.isEmpty()){ subtreeEnd = (RNAnode)subtreeEnd.lNodeChildren.getLast(); }
          if ( subtreeEnd.equals( v2 ) && (T1.maxRotate > 0) && 
               (v1.NodeType.getForks() > 2) && 
               (_getMinIndexDiff(T1, v1, v2, T2, w1, w2) > minFlipSubTree)) {    
            // Toggling the flag changes the memo key while T1 is mirrored, and the budget drops by
            // one for the nested call.
            if(T1.rotating)T1.rotating=false;
            else T1.rotating=true;
            maxRotate--;
            M7 = (Vector) M.clone();
            // Because a subtree is one block of the same length in both orders, the node at the
            // same offset from v1 in the mirrored order ends the mirrored range.
            int space=PreOrderTree.indexOf( v2 )- PreOrderTree.indexOf( v1 );
            RNAnode rv1 = v1;
            RNAnode rv2 = (RNAnode)RevPreOrderTree.elementAt( RevPreOrderTree.indexOf( v1 ) + space );      
            // Both the order vectors and the children lists are switched so that pre-order
            // positions and sibling steps agree during the nested call; they are switched back in
            // reverse order afterwards.
            _swapOrderVec();
            _rotateChildrenOrder();
            lastRotatingCall = true;          
            rotate =  _RNAtreeEditDistance( T1, rv1, rv2, T2, w1, w2, M7, F7 );
            if(rotate > score){
              score = rotate;
            }
            maxRotate++;
            _rotateChildrenOrder();
            _swapOrderVec();
            
            if(T1.rotating)T1.rotating=false;
            else T1.rotating=true;          
          }
          lastRotatingCall= false;

          // End of the flipped tree
          RNAnode k1 = new RNAnode (predOfLastChild( T1, v1, v2 ));
          RNAnode k2 = new RNAnode (predOfLastChild( T2, w1, w2 ));
          RNAtreeIterator  k1Iter = new RNAtreeIterator(T1,T1.PreOrderTree.indexOf(k1));
          k1Iter.Next();
          RNAtreeIterator  k2Iter = new RNAtreeIterator(T2,T2.PreOrderTree.indexOf(k2));
          k2Iter.Next();
          RNAnode k1Next = new RNAnode (k1Iter.Next());
          RNAnode k2Next = new RNAnode (k2Iter.Next());

          //Min( T1[v1...k1],T2[w1...w2] )
          Vector M1 = new Vector();
          Hashtable F1 = new Hashtable();
          // The bound is the node count of the smaller range, since one matched pair adds at most
          // 1 through _getScore; a case whose bound is no higher than the current score is counted
          // in PrunCount and not searched.
          if ( _getMinIndexDiff( T1, v1, k1, T2, w1, w2 ) > score ) {
            M1 = (Vector) M.clone();
            del = _RNAtreeEditDistance( T1, v1, k1, T2, w1, w2, M1, F1 );
            if ( del > score ) {
              score = del;
            }
          }
          else {
            PrunCount++;
          }

          Vector M2 = new Vector();
          Hashtable F2 = new Hashtable();
          if ( _getMinIndexDiff( T1, v1, v2, T2, w1, k2 ) > score ) {
            //Min( T1[v1...v2],T2[w1...k2] )
            M2 = (Vector) M.clone();
            ins = _RNAtreeEditDistance( T1, v1, v2, T2, w1, k2, M2, F2 );
            if ( ins > score )score = ins;
          }
          else {
            PrunCount++;
          }

          Vector M4 = new Vector();
          Hashtable F4 = new Hashtable();
          //Min( t1(v1...v2] , t2(k2' ... w2] )	
          if ( _getMinIndexDiff( T1, v1, v2, T2, k2Next, w2 ) > score ) {
            M4 = (Vector) M.clone();
            t1_to_b2 = _RNAtreeEditDistance( T1, v1, v2, T2, k2Next, w2, M4, F4 );
            if ( t1_to_b2 > score ) {
              score = t1_to_b2;
            }
          }
          else {
            PrunCount++;
          }

          Vector M5 = new Vector();
          Hashtable F5 = new Hashtable();

          //Min( b1(k1 ... v2] , t2(w1 ... w2] )      
          if ( _getMinIndexDiff( T1, k1Next, v2, T2, w1, w2 ) > score ) {
            M5 = (Vector) M.clone();
            b1_to_t2 = _RNAtreeEditDistance( T1, k1Next, v2, T2, w1, w2, M5, F5 );
            if ( b1_to_t2 > score ) {
              score = b1_to_t2;
            }
          }
          else {
            PrunCount++;
          }

          Vector M3 = new Vector();
          Hashtable F3 = new Hashtable();
          //Min( t1[v1...k1] , t2[w1...k2)+ Min( t1(k1' ... v2] , t2(k2' ... w2] )

          if ( _getMinIndexDiff( T1, v1, k1, T2, w1, k2 ) + _getMinIndexDiff( T1, k1Next, v2, T2, k2Next, w2 ) > score ) {
            // The budget is shared between the two halves: with a budget of 2 the splits tried are
            // 0+2, 1+1 and 2+0. Both halves write into the same copy of M, and the best pair sum
            // is kept.
            int bak_maxRotate = maxRotate; 
            for ( int i = 0; i <= bak_maxRotate; i++ ) {
                          Vector tmp_M3 = new Vector( M );
                          Hashtable tmp_F3 = new Hashtable();
                          Hashtable tmp_F3b = new Hashtable();
              maxRotate = i; // try all possible rotations in the left part
              double tmp_pre = _RNAtreeEditDistance( T1, v1, k1, T2, w1, k2, tmp_M3, tmp_F3 );
              maxRotate = bak_maxRotate-i;
                          double tmp_pos = _RNAtreeEditDistance( T1, k1Next, v2, T2, k2Next, w2, tmp_M3, tmp_F3b );
                          // pre and pos start at -1, so the first pair that sums to more than -2
                          // is taken.
                          if (tmp_pre + tmp_pos > pre + pos){
              pre = tmp_pre;
              pos = tmp_pos;
                                  M3 = (Vector)tmp_M3.clone();               
                                  F3.clear();
                                  tmp_F3.putAll(tmp_F3b);
                                  F3.putAll(tmp_F3);
                          }
            }
            maxRotate = bak_maxRotate;
            if ( pre + pos > score ) {
              score = pre + pos;
            }
          }
          else {
            PrunCount++;
          }
          
          // keep the mapping and flips of the case that gave the best score
          if(score == rotate){
            F.putAll(F7);
            F.put(new Integer(v1.getIndex()),new Integer(v1.getIndex()));
            ListIterator l=M7.listIterator(0);
            while(l.hasNext() && mapping)M.set(l.nextIndex(),l.next());
          } else if(score == pre + pos){
            F.putAll(F3);
            ListIterator l=M3.listIterator(0);
            while(l.hasNext() && mapping)M.set(l.nextIndex(),l.next());
          } else if (score == ins){
            F.putAll(F2);
            ListIterator l=M2.listIterator(0);
            while(l.hasNext() && mapping)M.set(l.nextIndex(),l.next());
          } else if (score == del){
            F.putAll(F1);
            ListIterator l=M1.listIterator(0);
            while(l.hasNext() && mapping)M.set(l.nextIndex(),l.next());
          } else if (score == t1_to_b2){
            F.putAll(F4);
            ListIterator l=M4.listIterator(0);
            while(l.hasNext() && mapping)M.set(l.nextIndex(),l.next());
          } else { //b1_to_t2
            F.putAll(F5);
            ListIterator l=M5.listIterator(0);
            while(l.hasNext() && mapping)M.set(l.nextIndex(),l.next());
          }
        }
        // Stored only when both ranges hold at least two nodes; for example, ranges of 3 and 1
        // nodes give a bound of 1, which is not above optimizeHash.
        if (_getMinIndexDiff( T1, v1, v2, T2, w1, w2 ) > optimizeHash) { //optimization
          if(mapping){        
            // Only the entries of the nodes in v1..v2 are kept: the rest of M belongs to the
            // caller's other ranges, and a later hit must not copy them.
            Vector rangeM = new Vector();
            rangeM.setSize(M.size());
            for(int p = T1.PreOrderTree.indexOf(v1), end = T1.PreOrderTree.indexOf(v2); p <= end; p++){
              int n = ((RNAnode)T1.PreOrderTree.get(p)).getIndex();
              rangeM.set(n, M.get(n));
            }
            LookUpTable.put( tup6.getConc(), new RNAthreeTuple( score, rangeM, F ) );
          }else{
            // Without the mapping flag M is emptied, and only the score and the flips are stored.
            M.clear();    
            LookUpTable.put( tup6.getConc(), new RNAthreeTuple( score, null,F ) );                  
          }      
        }//  end optimization
      }
    }
    catch ( Exception e ) {
      // An exception is printed, and whatever score was reached so far is returned.
      System.out.println( e );    
    }
    return score;
  }

  /**
   * Swapping twice restores both orders; the vector moved into RevPreOrderTree is a new Vector
   * holding the same elements.
   */
  private void _swapOrderVec(){
    Vector tmpVec = new Vector(PreOrderTree);
    PreOrderTree = RevPreOrderTree;
    RevPreOrderTree = tmpVec;
  }


  /**
   * Counts nodes in each range from their pre-order positions and returns the smaller count;
   * positions 3..7 and 10..11 give min(4, 1) + 1 = 2.
   */
  private double _getMinIndexDiff( RNAtree T1, RNAnode v1, RNAnode v2, RNAtree T2, RNAnode w1, RNAnode w2 ){

    int Iv1 = T1.PreOrderTree.indexOf( v1 );
    int Iv2 = T1.PreOrderTree.indexOf( v2 );
    int Iw1 = T2.PreOrderTree.indexOf( w1 );
    int Iw2 = T2.PreOrderTree.indexOf( w2 );
    return ( Math.min( Iv2 - Iv1, Iw2 - Iw1 ) + 1 );
  }

  /**
   * Reverses every node's children list; doing it twice restores the original order.
   */
  private void _rotateChildrenOrder() {
    ListIterator iter = PreOrderTree.listIterator( 0 );
    while ( iter.hasNext() ) {
      _reverseChildren( ( (RNAnode)iter.next() ).lNodeChildren );
    }
  }

  /**
   * Lists with fewer than two children are left as they are; longer ones are refilled from a copy
   * read back to front.
   */
  private void _reverseChildren( LinkedList list ) {

    if ( list.size() < 2 ) {
      return;
    }
    LinkedList L = new LinkedList(list);
    list.clear();
    ListIterator iter = L.listIterator( L.size() );
    while ( iter.hasPrevious() ) {
      list.add( iter.previous() );
    }
  }

  /**
   * Writes v1 at rotating_pos and then visits its children last to first, which produces pre-order
   * with mirrored sibling order.
   */
  private void _reversePreOrder( RNAnode v1 ) {
    try {
      RevPreOrderTree.setElementAt( v1, rotating_pos );
      if ( rotating_pos == RevPreOrderTree.size() ) {
        return;
      }
      else {
        rotating_pos++;
      }

      ListIterator l = v1.lNodeChildren.listIterator( v1.lNodeChildren.size() );
      while ( l.hasPrevious() ) {
        _reversePreOrder( (RNAnode)l.previous() );
      }
    }
    catch ( Exception e ) {
      System.out.println( e + " -- " + rotating_pos );
    }
  }

  /**
   * Scores two nodes in the range -1 to 1. Different types give -1. Stems compare lengths: 3 and 5
   * give 1 - 2/8 = 0.75. Otherwise forks weigh 0.9 and unpaired length 0.1: forks 3 and 4 with
   * lengths 0 and 0 give 0.9 * (1 - 1/7) + 0.1 ≈ 0.871.
   */
  private double _getScore( RNAnode v1, RNAnode w1 ) {
    
    if ( !v1.NodeType.getType().equals( w1.NodeType.getType() ) ) {
      return -1;
    }

    if ( v1.NodeType.getType().equals( RNAnodeABC.Stem ) ) {
      double c1 = v1.NodeType.getLength();
      double c2 = w1.NodeType.getLength();
      
      return ( 1 - ( ( Math.abs( c1 - c2 ) ) / ( c1 + c2 ) ) );
    }
    else { //NodeType == Multiloop
      double c1 = v1.NodeType.getForks();
      double c2 = w1.NodeType.getForks();
      double d1 = v1.NodeType.getLength();
      double d2 = w1.NodeType.getLength();
      double fork_score = 1 - ( ( Math.abs( c1 - c2 ) ) / ( c1 + c2 ) );
      // Two zero lengths are equal, so the length part is 1 rather than 0/0.
      double length_score = ( d1 + d2 > 0 ) ? 1 - ( ( Math.abs( d1 - d2 ) ) / ( d1 + d2 ) ) : 1;
      // Prints every length part to standard output.
      System.out.println("###length_score " + length_score);
      return 0.9 * fork_score + 0.1 * length_score;
      
            
    }
    
  }


  private void _RNAconstructTreefromTopology( Stack topologicalStack ) {
    _TreeFromTopology( topologicalStack, root );
  }

  /**
   * Peeks the next node type, hangs it under currentNode, pops it, builds its children recursively
   * and then returns to the father. A node of f forks gets f - 1 children, so a stem (2 forks)
   * gets one and a 3-fork loop gets two. When the stack runs empty, peek throws and each level
   * returns.
   */
  private void _TreeFromTopology( Stack topologicalStack, RNAnode currentNode ) {
    try {
      RNAnodeType tmpNodeType = (RNAnodeType) topologicalStack.peek();
      RNAnode newNode = new RNAnode(tmpNodeType);

      while ( currentNode.lNodeChildren.size() < currentNode.NodeType.getForks() - 1 ) {
        addNode( currentNode, newNode );
        currentNode = newNode;
        lastNode = currentNode;
        topologicalStack.pop();
        _TreeFromTopology( topologicalStack, currentNode );
        currentNode = currentNode.NodeFather;
        tmpNodeType = (RNAnodeType) topologicalStack.peek();
        newNode = new RNAnode(tmpNodeType);
      }
    }
    catch ( EmptyStackException e ) {
      return;
    }
    return;
  }

  /**
   * Turns the mirrored runs into a stack of node types. Open runs wait on utilStack, and dot runs
   * and zero-length markers wait on dotStack. Each close run collects the dot entries that belong
   * to the innermost open run into a multiloop, then pairs with that open run as a stem. The last
   * close run is the outer pair, so the outermost stem ends on top.
   */
  private Stack _RNAconstructTopologyFromList( LinkedList inSeq ) {

    ListIterator inSeqIterator = inSeq.listIterator( 0 );
    Stack utilStack = new Stack();
    Stack dotStack = new Stack();
    Stack abcStack = new Stack();
    Vector tmpVec = new Vector();

    // When it is above 0, the next token first pushes a zero-length dot marker; each marker adds a
    // fork, but no length, to the loop that later collects it.
    int MultyLoopDummyFlag = 0; // check dummy (.) marker for Multi Loop.
    int dummyIndex = 0;
    boolean flag = false;
    String parINprev = new String();
    _RNAparenthesisInput utilTmp;
    _RNAparenthesisInput parIN = new _RNAparenthesisInput( "(", 0 );
    _RNAparenthesisInput dotTmp;
    while ( inSeqIterator.hasNext() ) {
      int MultyLoopSize = 0;
      LinkedList MultiLoopList = new LinkedList();
      // At this point parIN still holds the previous token, so this tests whether the two tokens
      // before the current one were a close run followed by an open run.
      if ( flag && (parINprev.equals( ")" ) && (parIN.getType().equals( "(" )) ) ) {
        MultyLoopDummyFlag = MultyLoopDummyFlag + 1;
      }

      if ( flag )parINprev = parIN.getType();

      flag = true;
      parIN = (_RNAparenthesisInput)inSeqIterator.next();
      if ( MultyLoopDummyFlag > 0 )dotStack.push( new _RNAparenthesisInput( ".", 0, dummyIndex ) );

      if ( parIN.getType().equals( "." ) ) {
        dotStack.push( parIN );
        MultyLoopDummyFlag = 0;
      }
      else if ( parIN.getType().equals( "(" ) ) {
        utilStack.push( parIN );
        MultyLoopDummyFlag = 0;
      }
      else {
        MultyLoopDummyFlag = 0;
        // Dot entries are popped while their index is not below the top open run's index; their
        // lengths sum to the loop length, and their count becomes the fork count.
        while ( !dotStack.isEmpty() ) {
          dotTmp = (_RNAparenthesisInput)dotStack.peek();
          utilTmp = (_RNAparenthesisInput)utilStack.peek();
          dummyIndex = utilTmp.getIndex();
          if ( utilTmp.getIndex() > dotTmp.getIndex() )break;
          else {
            tmpVec.add( dotStack.pop() );
            MultyLoopSize = MultyLoopSize + dotTmp.getLength();
            MultiLoopList.add( new Integer(dotTmp.getLength()) );
          }
        }
        utilTmp = (_RNAparenthesisInput)utilStack.peek();
        abcStack.push( new RNAnodeType( RNAnodeABC.MultiLoop, MultyLoopSize, tmpVec.size(), MultiLoopList ) );
        tmpVec.clear();
        utilTmp = (_RNAparenthesisInput)utilStack.pop();
        // A close run is matched with the top open run. With an open run of 5 and a close run of
        // 3, a stem of 3 is pushed and 2 stay open. With an open run of 3 and a close run of 5, a
        // stem of 3 is pushed and the iterator steps back so the leftover 2 is read again.
        if ( utilTmp.getLength() > parIN.getLength() ) {
          utilTmp.setLength( utilTmp.getLength() - parIN.getLength() );
          utilStack.push( utilTmp );
          abcStack.push( new RNAnodeType( RNAnodeABC.Stem, parIN.getLength(), 2, MultiLoopList ) );
          MultyLoopDummyFlag = MultyLoopDummyFlag + 1;
        }
        else if ( utilTmp.getLength() == parIN.getLength() ) abcStack.push( new RNAnodeType( RNAnodeABC.Stem, parIN.getLength(), 2, MultiLoopList ) );
        else {
          abcStack.push( new RNAnodeType( RNAnodeABC.Stem, utilTmp.getLength(), 2, MultiLoopList ) );
          parIN.setLength( parIN.getLength() - utilTmp.getLength() );
          inSeqIterator.previous();
          MultyLoopDummyFlag = MultyLoopDummyFlag + 1;
        }

        // An empty stack ends up here as well, and it also raises the flag.
        try {
          if ( ( (_RNAparenthesisInput)dotStack.peek() ).getIndex() <= ( (_RNAparenthesisInput)utilStack.peek() ).getIndex() )MultyLoopDummyFlag = MultyLoopDummyFlag + 1;
        }
        catch ( EmptyStackException e ) {
          MultyLoopDummyFlag = MultyLoopDummyFlag + 1;
        }
      }
    }
    return abcStack;
  }

  /**
   * Run-length encodes one line of '(' ')' '.', and reading stops at the first line break or the
   * end of file. Any other character, or an empty file, exits with status 1.
   */
  private LinkedList _RNAseqConvert( String FileName ) {
    BufferedReader fileIN;
    LinkedList inSeq = new LinkedList();
    try {
      fileIN = new BufferedReader( new FileReader( new File( FileName ) ) );
      int Count = 0;
      int in = 0;
      in = fileIN.read();
      while ( in == '(' || in == ')' || in == '.' || in == '\n' || in == '\r' ) {
        if ( in == '\n' || in == '\r' ) {
          break;
        }

        if ( in == '(' ) {
          Count++;
          while ( true ) {
            in = fileIN.read();

            if ( in != '(' ) {
              inSeq.add( new _RNAparenthesisInput( "(", Count ) );
              Count = 0;
              break; // end of the run of '('
            }
            else {
              Count++;
            }
          }
        }

        if ( in == ')' ) {
          Count++;
          while ( true ) {
            in = fileIN.read();

            if ( in != ')' ) {
              inSeq.add( new _RNAparenthesisInput( ")", Count ) );
              Count = 0;
              break; // end of the run of ')'
            }
            else {
              Count++;
            }
          }
        }

        if ( in == '.' ) {
          Count++;
          while ( true ) {
            in = fileIN.read();

            if ( in != '.' ) {
              inSeq.add( new _RNAparenthesisInput( ".", Count ) );
              Count = 0;
              break; // end of the run of '.'
            }
            else {
              Count++;
            }
          }
        }
      }
      // Reading stops at the first character outside the three symbols; only a line break, or end
      // of file after at least one run, is accepted.
      if ( in != '\n' && in != '\r' && ( in != -1 || inSeq.isEmpty() ) ) {
        System.err.println( "invalid input character: " + in + " - exit..." );
        System.exit( 1 );
      }
      fileIN.close();
    }
    catch ( IOException e ) {
      System.err.println( "Read File exception" );
      System.exit( 1 );
    }

    // Wraps the whole line in one extra pair so it has a single outer stem: "..((..)).." becomes
    // "(..((..))..)" by adding an open run of 1 at the front and a close run of 1 at the end, or
    // by lengthening runs that are already there.
    if ( ( (_RNAparenthesisInput)inSeq.getFirst() ).getType().equals( "(" ) ) {
      int len = ( (_RNAparenthesisInput)inSeq.getFirst() ).getLength() + 1;
      ( (_RNAparenthesisInput)inSeq.getFirst() ).setLength( len );
      System.out.println( "##11 " );
    }
    else {
      _RNAparenthesisInput tmp = new _RNAparenthesisInput( "(", 1 );
      tmp.setIndex( 0 );
      inSeq.addFirst( tmp );
      System.out.println( "##22 " );
    }

    if ( ( (_RNAparenthesisInput)inSeq.getLast() ).getType().equals( ")" ) ) {
      int len = ( (_RNAparenthesisInput)inSeq.getLast() ).getLength() + 1;
      ( (_RNAparenthesisInput)inSeq.getLast() ).setLength( len );
      System.out.println( "##33 " );
    }
    else {
      inSeq.addLast( new _RNAparenthesisInput( ")", 1 ) );
      System.out.println( "##44 " );
    }
    _reverseInSeq( inSeq );
    return inSeq;
  }

  /**
   * Rebuilds the runs back to front and swaps '(' with ')', so "((..)..)" becomes "(..(..))"; dot
   * runs keep their type, and every run keeps its length.
   */
  private void _reverseInSeq( LinkedList inSeq ) {
    LinkedList tmpList = new LinkedList();
    String s;
    int length;
    while ( inSeq.size() > 0 ) {

      s = ( (_RNAparenthesisInput)inSeq.getLast() ).getType();
      length = ( (_RNAparenthesisInput)inSeq.getLast() ).getLength();
      if ( !s.equals( "." ) ) {
        if ( s.equals( "(" ) )s = ")";
        else s = "(";
      }
      tmpList.add( new _RNAparenthesisInput( s, length ) );
      inSeq.removeLast();
    }
    inSeq.addAll( tmpList );
  }

}
