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

public class RNAtree {

  private RNAnode root;
  private RNAnode lastNode;
  private int size;
  private Hashtable LookUpTable;
  private boolean mapping;
  private int optimizeHash;
  private int minFlipSubTree;
  private boolean rotating;
  private boolean lastRotatingCall;
  private int maxRotate; // max number of rotating according to user
  private int rotating_pos; // position of new preOrderVec when rotating is set to TRUE
  public int PrunCount;
  public Vector Mapping;
  public Hashtable Flipping;
  public Vector PreOrderTree = new Vector();
  public Vector RevPreOrderTree = new Vector();
  public String TreeName;


  // default constructor for RNA tree:
  public RNAtree() {
    // The root has 2 forks, and _TreeFromTopology adds forks-1 children, so the root always gets
    // exactly one child, which getFirstNode returns.
    root = new RNAnode(new RNAnodeType(RNAnodeABC.Root,0,2,null));
    lastNode = root;
    size = 0;
    Mapping = new Vector();
    Flipping = new Hashtable(10);
    PreOrderTree.add(this.getRoot());
    LookUpTable = new Hashtable(10000);
    mapping = false;
    optimizeHash = 1;
    minFlipSubTree = 0;
    rotating = false;
    lastRotatingCall=false;
    maxRotate = 0;
    rotating_pos = 0;
    PrunCount = 0;
    TreeName = new String("default");
  }//RNAtree()

  public void setMaxRotations(Integer m){
    maxRotate = m;
  }

  public void setMappingFlag(boolean b){
    mapping = b;
  }

  // returns the number of nodes (internal + external) within the tree
  public int getSize(){
    return size;
  }//getSize()

  // returns the number of entries stored in the lookup table
  public int getHashSize(){
    return LookUpTable.size();
  }//getHashSize()

  // returns the root of the tree
  public RNAnode getRoot(){
    return root;
  }//getRoot()

  public RNAnode getFirstNode(){
    // Throws NoSuchElementException if no tree has been built.
    return (RNAnode)(this.getRoot().lNodeChildren.getFirst());
  }//getFirstNode()

  public RNAnode getLastNode(){
    return lastNode;
  }//getLastNode()

  // returns the "complexity" of the RNA sequence (number of nodes in tree)
  public int getComplexity(){
    return getSize();
  }//getComplexity()

  // adds newNode as the last child of currentNode
  public void addNode( RNAnode currentNode, RNAnode newNode){
    size++;
    // The root sits at position 0 and nodes are appended as added, so a node's index equals its
    // position in PreOrderTree.
    newNode.setIndex(this.getSize());
    currentNode.lNodeChildren.add(newNode);
    newNode.NodeFather = currentNode;
    PreOrderTree.add(newNode);
  }//addNode()

  // builds RNA tree from file "FileName"
  public void RNAtreeBuild(String fileName){
        TreeName = fileName;
    LinkedList inSeq = _RNAseqConvert(fileName); // Build L sequence from (,) + . sequence from file
    Stack topologicalStack = _RNAconstructTopologyFromList(inSeq); // build topological stack from L list
    _RNAconstructTreefromTopology(topologicalStack); // constructs the tree from the topological stack
  }//RNAtreeBuild

  // Computes the edit distance score between two RNAtrees:
  public double RNAtreeEditDistance(RNAtree T2){
    RNAnode v1 = new RNAnode(this.getFirstNode());
    RNAnode v2 = new RNAnode(this.getLastNode());
    RNAnode w1 = new RNAnode(T2.getFirstNode());
    RNAnode w2 = new RNAnode(T2.getLastNode());
    // The tree may be compared again: the lookup table, mapping and flips of an earlier
    // comparison are dropped, and the reversed order is filled again from its start.
    LookUpTable.clear();
    Mapping.clear();
    Flipping.clear();
    rotating_pos = 0;
    // setElementAt needs the slot to exist, so the reversed vector is sized first.
    this.RevPreOrderTree.setSize(this.PreOrderTree.size());
    this._reversePreOrder(this.root);
    // M.set needs the slot to exist. It is sized to hold the largest index of either tree.
    this.Mapping.setSize(Math.max(this.getSize()+1,T2.getSize()+1));
    return _RNAtreeEditDistance(this, v1, v2, T2, w1, w2,this.Mapping,this.Flipping);
  }// RNAtreeEditDistance

  //auxilary function to get to the pred sibling of v:
  private RNAnode getPrevSibling(RNAnode v){
    // Returns null for the root and for a first child.
    if(v.NodeFather == null)
        return null; // root has no brothers!!

    RNAnode Father = new RNAnode(v.NodeFather);
    ListIterator Iter = Father.lNodeChildren.listIterator(Father.lNodeChildren.lastIndexOf(v));

    if(Iter.hasPrevious() == false)
        return null;

    return new RNAnode((RNAnode)Iter.previous());
  }

  // auxilary function to return the ==> PRED(Last(v1)) <== !!!!!!
  private RNAnode predOfLastChild(RNAtree T, RNAnode v1, RNAnode v2){
    RNAnode prev = new RNAnode(v1);
    try{
      try{
        RNAnode k = new RNAnode((RNAnode)(v1.lNodeChildren.getLast()));
        // Steps back over children that lie past v2 in pre-order, so the child used stays inside
        // the v1..v2 range.
        while(T.PreOrderTree.indexOf(k) > T.PreOrderTree.indexOf(v2))
            k = T.getPrevSibling(k);
        RNAtreeIterator iter =
            new RNAtreeIterator(T,T.PreOrderTree.indexOf(k));
        prev = iter.Prev();
        return prev;
     }catch(Exception e){System.out.println("Error at PredOfLastChild :" + e + " -- " + v1.getIndex() + " " + v2.getIndex());}
    }catch(Exception e){System.out.println(" A problem at the PredOfLastChild... :" + e);}

    return prev;
  }

  // Recursive function.
  //    The functions calculates the edit distance score between 2 RNA trees. Tree T1 and T2.
  //    The function gets 4 nodes: v1, v2 from the tree T1, and w1, w2 from tree T2 as follows:
  //    PARAMATERS :
  //      v1 -- the first node from the left of Tree T1
  //      v2 -- the first node from the right of Tree T1
  //      w1 -- the first node from the left of Tree T2
  //      w2 -- the first node from the right of Tree T2
        
  private double _RNAtreeEditDistance(RNAtree T1, RNAnode v1, RNAnode v2,
                                      RNAtree T2, RNAnode w1, RNAnode w2,
                                      Vector M, Hashtable F
                                      )
  {

    double t1_to_b2  = -1.0;
    double  b1_to_t2  = -1.0;
    double del       = -1.0;
    double ins       = -1.0;
    double pre       = -1.0;
    double pos       = -1.0;
    double rotate    = -1.0;


    double score = 0.0;

    try{

    // ----- Creates a 6-tuple (and it's concatenated String) as the hash key:
    RNAsixTuple tup6 = new RNAsixTuple(T1.rotating, T1.maxRotate, v1.getIndex(),v2.getIndex(),w1.getIndex(),w2.getIndex());

    // ----- Tests if this already has been calculated (to avoid execution):
    if(LookUpTable.containsKey(tup6.getConc()) == true){
        score = ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).score;
        RNAthreeTuple tmpRNAthreeTuple = (RNAthreeTuple)LookUpTable.get(tup6.getConc());
        F.putAll(tmpRNAthreeTuple.Flip);
            if(this.mapping == true){
                ListIterator l = ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).Vec.listIterator(0);
                while (l.hasNext()) {
                  // Cached mapping only fills empty slots, so pairs the caller already set are
                  // kept.
                  if (M.get(l.nextIndex()) == null)
                    M.set(l.nextIndex(),l.next());
                  else
                    l.next();
                 }
             }
             return score;
    }else{ // have to calculate the score:
      // Base cases: a single node against a single node is scored directly. A single node against
      // a range shrinks the range by cutting off its last child's subtree.
      if(v1.equals(v2))       // In case only 1 node compared
      {
        if(w1.equals(w2))  // In case only 1 node compared
        {
            if(this.mapping == true) M.set(v1.getIndex(),new Integer(w1.getIndex()));
            score = _getScore(v1,w1);
           }
        else              // In case w1 != w2 (more than 2 nodes compared)
        {
            RNAnode k2 = new RNAnode(predOfLastChild(T2,w1,w2));
            score = _RNAtreeEditDistance(T1,v1,v2,T2,w1,k2,M,F);
            
        }
      }
      else
      {
        if(w1.equals(w2))	// In case only 1 node compared
        {
            RNAnode k1 = new RNAnode(predOfLastChild(T1,v1,v2));
            score = _RNAtreeEditDistance(T1,v1,k1,T2,w1,w2,M,F);
            
        }
        else              // More than 2 nodes compared in both trees:
        {

        //****************rotation_hack: Rotating could be an option

        Vector M7 = new Vector();   // Stores the Mapping array (relevant only in case mapping == true)
        Hashtable F7 = new Hashtable();     // Stores the Flipping Hashtable (in any case)
        // The flipped range holds the same nodes only when v1..v2 is the whole subtree
        // of v1, that is when v2 is the node reached from v1 through last children.
        RNAnode subtreeEnd = v1;
        while(!subtreeEnd.lNodeChildren.isEmpty()){ subtreeEnd = (RNAnode)subtreeEnd.lNodeChildren.getLast(); }
        if (T1.maxRotate>0){
            if( subtreeEnd.equals(v2) && (v1.NodeType.getForks()>2) && (_getMinIndexDiff(T1,v1,v2,T2,w1,w2) > minFlipSubTree) ) {

            if (T1.rotating)
                T1.rotating = false;
            else
                T1.rotating = true;
            maxRotate--;
            
            M7 = (Vector)M.clone();

            // number of nodes at v1 sub-tree:
            int space = this.PreOrderTree.indexOf(v2) - this.PreOrderTree.indexOf(v1);
            RNAnode rv1 = v1;
            RNAnode rv2 = (RNAnode)this.RevPreOrderTree.elementAt(this.RevPreOrderTree.indexOf(v1)+space);

            // The order vectors are swapped and all children reversed before recursing, then
            // undone in the opposite order afterwards. This leaves the tree as it was for the
            // non-rotated branches below.
            _swapOrderVec();
            _rotateChildrenOrder();

            lastRotatingCall = true;

            rotate  = _RNAtreeEditDistance(T1,rv1,rv2,T2,w1,w2,M7,F7);

            if(rotate > score){
              score = rotate;
            }
            
            maxRotate++;
            _rotateChildrenOrder();
            _swapOrderVec();

            if (T1.rotating)
                T1.rotating = false;
            else
                T1.rotating = true;

            }//if forks > 2
        }//if maxRotate>0


        lastRotatingCall = false;

        // ******************************************************************************
        {
                //{{{{ **** 1) PRUNING - get to the last child and go from there:
                    RNAnode k1 = new RNAnode( predOfLastChild(T1,v1,v2));
                    RNAnode k2 = new RNAnode( predOfLastChild(T2,w1,w2));

                    // fetch next after k1 on the list:
                    RNAtreeIterator k1Iter = new RNAtreeIterator(T1,T1.PreOrderTree.indexOf(k1)); k1Iter.Next();
                    RNAtreeIterator k2Iter = new RNAtreeIterator(T2,T2.PreOrderTree.indexOf(k2)); k2Iter.Next();

                    RNAnode k1Next = new RNAnode(k1Iter.Next());
                    RNAnode k2Next = new RNAnode(k2Iter.Next());


                    //=========== A. Testing the DEL case (option 1)
                    Vector M1 = new Vector();
                    Hashtable F1 = new Hashtable();
                    // Each matched node pair adds at most 1 (see _getScore), so a pair of ranges
                    // cannot score more than the node count of the smaller range. A branch is
                    // skipped, and counted in PrunCount, when that bound cannot beat the current
                    // best.
                    if (_getMinIndexDiff(T1,v1,k1,T2,w1,w2) > score) { // prune subtrees only if min size > current score
                        M1 = (Vector)M.clone();
                        //****************************************** delete from T1 ******************************
                        del = _RNAtreeEditDistance(T1,v1,k1,T2,w1,w2,M1,F1);
                        if(del > score) score = del;
                    }else{PrunCount++;}

                    //=========== B. Testing the INS case (option 1)
                    Vector M2 = new Vector();
                    Hashtable F2 = new Hashtable();
                    if (_getMinIndexDiff(T1,v1,v2,T2,w1,k2) > score){
                        M2 = (Vector)M.clone();
                        //****************************************** insert into T1 ******************************
                        ins = _RNAtreeEditDistance(T1,v1,v2,T2,w1,k2,M2,F2);
                        if(ins > score) score = ins;
                    }else{PrunCount++;}

                    //=========== C. Testing the SUB case (option 2)
                    Vector M4 = new Vector();
                    Hashtable F4 = new Hashtable();
                    if (_getMinIndexDiff(T1,v1,v2,T2,k2Next,w2) > score){
                        M4 = (Vector)M.clone();
                        t1_to_b2 = _RNAtreeEditDistance(T1,v1,v2,T2,k2Next,w2,M4,F4);
                        if(t1_to_b2 > score) score = t1_to_b2;
                    }else{PrunCount++;}

                    //=========== D. Testing the SUB case (option 3)
                    Vector M5 = new Vector();
                    Hashtable F5 = new Hashtable();
                    if (_getMinIndexDiff(T1,k1Next,v2,T2,w1,w2) > score){
                        M5 = (Vector)M.clone();
                        b1_to_t2 = _RNAtreeEditDistance(T1,k1Next,v2,T2,w1,w2,M5,F5);
                        if(b1_to_t2 > score) score = b1_to_t2;
                    }else{PrunCount++;}

                    //=========== E. Testing the SUB case (option 4)
                    // it checks the events of: D(v1, k1) + D(w1, k2) <=AND=> D(v2, k1Next) + D(k2Next, w2)
                    Vector M3 = new Vector();
                    Hashtable F3 = new Hashtable();
                    if ((_getMinIndexDiff(T1,v1,k1,T2,w1,k2) +
                        _getMinIndexDiff(T1,k1Next,v2,T2,k2Next,w2)) > score) {
                        int bak_maxRotate = maxRotate;
                        // The rotation budget is split, with i rotations for the left part and the
                        // rest for the right part. Every split is tried and the best sum is kept.
                        // pre and pos start at -1.0, so the first comparison is against -2.
                        for (int i=0; i<=bak_maxRotate; i++) {     // check all possible rotation combinations of  D(v1, k1) & D(v2, k1Next)
                            // Both halves write into the same tmp_M3, so its mapping holds pairs
                            // from both sides.
                            Vector   tmp_M3 = new Vector(M);   Hashtable tmp_F3  = new Hashtable();   Hashtable tmp_F3b  = new Hashtable();
                            double tmp_pre, tmp_pos;
                            maxRotate = i;
                            tmp_pre = _RNAtreeEditDistance(T1,v1,k1,T2,w1, k2,tmp_M3,tmp_F3);  // calc with i rots
                            maxRotate = bak_maxRotate - i;
                            tmp_pos = _RNAtreeEditDistance(T1,k1Next,v2,T2,k2Next,w2,tmp_M3,tmp_F3b);  // calc with the remaining rots

                            if(tmp_pre + tmp_pos > pre + pos){  // check if got better score
                                pre = tmp_pre;                    pos = tmp_pos;                    M3=(Vector)tmp_M3.clone();
                                F3.clear();   tmp_F3.putAll(tmp_F3b);   F3.putAll(tmp_F3);
                            }
                        }//for rots
                        // Restores the budget that the loop overwrote.
                        maxRotate = bak_maxRotate;
                        if(pre + pos > score) score = pre + pos;
                    }else{PrunCount++;}

                    //=========== END_TESTING }}}}}}

                    //*** here all events have been tried, the best score is chosen...
                    if(score==rotate){                      // final ROTATING case:
                      F.putAll(F7);
                      // A rotation at v1 is recorded as v1's index mapped to itself.
                      F.put(new Integer(v1.getIndex()),new Integer(v1.getIndex()));

                      ListIterator l = M7.listIterator(0);
                      while(l.hasNext()&&mapping){M.set(l.nextIndex(),l.next());}
                    }
                    else if(score == pre + pos){  // final PRE/POS case:
                      F.putAll(F3);
                      ListIterator l = M3.listIterator(0);
                      while(l.hasNext()&&mapping){M.set(l.nextIndex(),l.next());}
                    }
                    else if(score == ins){                  // final INS case
                      F.putAll(F2);
                      ListIterator l = M2.listIterator(0);
                      while(l.hasNext()&&mapping){M.set(l.nextIndex(),l.next());}
                    }
                    else if(score == del){                  // final DEL case
                      F.putAll(F1);
                      ListIterator l = M1.listIterator(0);
                      while(l.hasNext()&&mapping){M.set(l.nextIndex(),l.next());}
                    }
                    else if(score == t1_to_b2){             // final SUB t1 to b2 case
                      F.putAll(F4);
                      ListIterator l = M4.listIterator(0);
                      while(l.hasNext()&&mapping){M.set(l.nextIndex(),l.next());}
                    }
                    else{                                   // final SUB b1 to t2 case
                      F.putAll(F5);
                      ListIterator l = M5.listIterator(0);
                      while(l.hasNext()&&mapping){M.set(l.nextIndex(),l.next());}
                    }
        }


              }//END-ELSE:  // More than 2 nodes compared in both trees.



        // Only ranges where both sides have at least two nodes are memoized (optimizeHash is 1).
        // Single-node comparisons are recomputed.
        if(_getMinIndexDiff(T1,v1,v2,T2,w1,w2) > optimizeHash){                // dont save too small calculations
              if(mapping){
               // Only the entries of the nodes in v1..v2 are kept: the rest of M belongs to the
               // caller's other ranges, and a later hit must not copy them.
               Vector rangeM = new Vector();
               rangeM.setSize(M.size());
               for(int p = T1.PreOrderTree.indexOf(v1), end = T1.PreOrderTree.indexOf(v2); p <= end; p++){
                 int n = ((RNAnode)T1.PreOrderTree.get(p)).getIndex();
                 rangeM.set(n, M.get(n));
               }
               LookUpTable.put(tup6.getConc(), new RNAthreeTuple(score,rangeM,F));
              }
              else{
                 // With mapping off, no mapping is cached, and the cached path at the top never
                 // reads it.
                 M.clear();
                LookUpTable.put(tup6.getConc(), new RNAthreeTuple(score,null,F));
              }
        }
      }//else: In case v1==v2 in both trees (at least 1 node each)
    }//else: if score not in Hash-Table

    }catch(Exception e){System.out.println(e);}//try

    return score;
  }//_RNAtreeEditDistance()

  private void _swapOrderVec(){
    Vector tmpVec = new Vector(this.PreOrderTree);
    this.PreOrderTree = this.RevPreOrderTree;
    this.RevPreOrderTree = tmpVec;
  }//swapOrderVec

  // returns the minimal size of subtree between v1-v2 and w1-w2  (+1 = at least two nodes)
  private double _getMinIndexDiff(RNAtree T1, RNAnode v1, RNAnode v2, RNAtree T2, RNAnode w1, RNAnode w2){

    int Iv1 = T1.PreOrderTree.indexOf(v1);
    int Iv2 = T1.PreOrderTree.indexOf(v2);
    int Iw1 = T2.PreOrderTree.indexOf(w1);
    int Iw2 = T2.PreOrderTree.indexOf(w2);
    return (Math.min(Iv2-Iv1,Iw2-Iw1)+1);

  }//_getMinIndexDiff;

  // flips the order of children of ALL nodes within the tree.
  private void _rotateChildrenOrder(){//{{{
      ListIterator iter = this.PreOrderTree.listIterator(0);
      while(iter.hasNext()){
        this._reverseChildren(((RNAnode)iter.next()).lNodeChildren);
    }
  }//_rotateChildrenOrder}}}


  // reverses a given list of nodes within the tree (a help function for the _rotateChildrenOrder)
  private void _reverseChildren( LinkedList list ){//{{{

    // Lists with fewer than two entries are their own reverse.
    if(list.size() < 2)
        return;

    LinkedList L = new LinkedList(list);
    list.clear();
    ListIterator iter = L.listIterator(L.size());
    while(iter.hasPrevious())
        list.add(iter.previous());
  } // _reverseChildren}}}

  // builds the reversed pre order vector (calculation implemented recursively)
  private void _reversePreOrder (RNAnode v1){//{{{
    try{
    // Children are visited last to first, which gives the pre-order of the mirrored tree, with the
    // root at position 0.
    RevPreOrderTree.setElementAt(v1,rotating_pos);
    if(rotating_pos == RevPreOrderTree.size())
      return;
    rotating_pos++;
    ListIterator l = v1.lNodeChildren.listIterator(v1.lNodeChildren.size());
    while (l.hasPrevious()) {
      _reversePreOrder((RNAnode)(l.previous()));
        }
    }catch(Exception e){System.out.println(e + " -- " + rotating_pos);}
  }//end_preOrder}}}

  /**
   * Similarity, not cost: higher is better. For example, stems of length 3 and 5 give 1 - 2/8 =
   * 0.75. Multiloops with 3 and 3 forks and lengths 2 and 6 give 0.9*1 + 0.1*(1 - 4/8) = 0.95.
   */
  private double _getScore(RNAnode v1, RNAnode w1){//{{{ // Returns the score between v1 and w1 (1 = identical, -1 = different node types)

    if(!v1.NodeType.getType().equals(w1.NodeType.getType())) return(-1);

    if(v1.NodeType.getType().equals(RNAnodeABC.Stem)){
        double c1 = v1.NodeType.getLength();
        double c2 = w1.NodeType.getLength();
        return (1-Math.abs(c1-c2)/((c1+c2)));

    } //if stem

    //else: one of the MultiLoop/Root case
    double c1 = v1.NodeType.getForks();
    double c2 = w1.NodeType.getForks();
    double d1 = v1.NodeType.getLength();
    double d2 = w1.NodeType.getLength();


    double fork_score   = 1 - Math.abs(c1-c2)/(c1+c2);
    double length_score = 1;
    // Both lengths 0 leaves length_score at 1 instead of dividing by zero.
    if((d1+d2)>0)
    length_score = 1 - Math.abs(d1-d2)/(d1+d2);

    System.out.println ("###length_score " + length_score);
    return  (fork_score*0.9 + length_score*0.1) ;

  }//getScore---}}}

  // Constructs tree from topology
  private void _RNAconstructTreefromTopology( Stack topologicalStack ){
    _TreeFromTopology(topologicalStack,this.root);
  }//constructTreefromTopology

  /**
   * Recursively builds the tree from the
   * topological stack.
   * Parameters:
   * Stack - topological
   * RNAnode - currentNode
   */
  private void _TreeFromTopology(Stack topologicalStack, RNAnode currentNode)
  {//start topToTree

    try
    {
      RNAnodeType tmpNodeType = (RNAnodeType)topologicalStack.peek();
      RNAnode newNode = new RNAnode(tmpNodeType);

      // A node with f forks gets f-1 children. Stems (2 forks) get one.
      while( currentNode.lNodeChildren.size() < currentNode.NodeType.getForks()-1 )
      {

         this.addNode(currentNode,newNode);
         currentNode = newNode;
         // Ends as the last node added, the last in pre-order, which is the starting v2 of the
         // edit distance.
         this.lastNode = currentNode;
         topologicalStack.pop();
         _TreeFromTopology(topologicalStack,currentNode);
         currentNode = currentNode.NodeFather;
         tmpNodeType = (RNAnodeType)topologicalStack.peek();
         newNode = new RNAnode(tmpNodeType);
      }

    }
   catch(EmptyStackException e){
   } // catch
  }// TopToTree

  // converts the pairs of (,) '.' list to topological stack of Stems and Multi-loops.
  private Stack _RNAconstructTopologyFromList(LinkedList inSeq){

    ListIterator inSeqIterator                                    = inSeq.listIterator(0);

    Stack        utilStack           = new Stack(), dotStack          = new Stack();
    Stack        abcStack            = new Stack();

    Vector       tmpVec              = new Vector();

    int MultyLoopDummyFlag = 0; // Hack - for puting failed "canceled" "(" or "." as brothers
    int dummyIndex = 0;
    boolean flag    = false;
    String parINprev = new String();
    _RNAparenthesisInput   parIN   = new                          _RNAparenthesisInput("(",0);
    while( inSeqIterator.hasNext() ){
      int MultyLoopSize = 0;
      LinkedList MultiLoopList = new LinkedList();
      // Raised when the element before last was ")" and the last was "(".
      if(flag&&parINprev.equals(")")&&parIN.getType().equals("(")) MultyLoopDummyFlag++;
      if(flag) parINprev = parIN.getType();
      flag=true;
      parIN  = (_RNAparenthesisInput)(inSeqIterator.next());
      // While the flag is set, a zero-length dot carrying dummyIndex is pushed, so it counts as
      // one more fork of the enclosing multiloop.
      if(MultyLoopDummyFlag>0) dotStack.push(new _RNAparenthesisInput(".",0,dummyIndex));
      if( parIN.getType().equals(".") ){
        dotStack.push(parIN);
        MultyLoopDummyFlag = 0;
        continue;
      }// if
      if( parIN.getType().equals("(") ){
        utilStack.push( parIN );
        MultyLoopDummyFlag = 0;
        continue;
      }// if
    MultyLoopDummyFlag = 0;

      //else=> means that a ")" is encountered
      while( !dotStack.isEmpty() ){
        _RNAparenthesisInput dotTmp   = (_RNAparenthesisInput)(dotStack.peek());
        _RNAparenthesisInput utilTmp  = (_RNAparenthesisInput)(utilStack.peek());
        dummyIndex = utilTmp.getIndex();
        // Dots whose index is not below the innermost open "(" belong to this loop. Collection
        // stops at the first older dot.
        if( utilTmp.getIndex() > dotTmp.getIndex() )
          break;
        else
         {
          tmpVec.add(dotStack.pop());
          MultyLoopSize += dotTmp.getLength();
          MultiLoopList.add(new Integer(dotTmp.getLength()));
        }// else
      }//while loop
      //now that multiloop has been detected i can push the
      //  multiloop abc variable.
      _RNAparenthesisInput utilTmp  = (_RNAparenthesisInput)(utilStack.peek());
      // Pushed before its stem, so when popped the stem comes first and the multiloop becomes its
      // child.
      abcStack.push(new RNAnodeType(RNAnodeABC.MultiLoop, MultyLoopSize, tmpVec.size(),MultiLoopList));

      tmpVec.clear();

      utilTmp = (_RNAparenthesisInput)(utilStack.pop());
      //now check the case for tail suplementary.
      if( utilTmp.getLength() > parIN.getLength() )
      {//start_beforeDot
        utilTmp.setLength(utilTmp.getLength() - parIN.getLength());
        utilStack.push(utilTmp);
        abcStack.push(new RNAnodeType(RNAnodeABC.Stem,parIN.getLength(),2,MultiLoopList));
        MultyLoopDummyFlag++;
      }//end beforeDot
      else if( utilTmp.getLength() == parIN.getLength() ){//{{{
        abcStack.push(new RNAnodeType(RNAnodeABC.Stem,parIN.getLength(),2,MultiLoopList));
      }else{// different length case.//{{{
        abcStack.push(new RNAnodeType(RNAnodeABC.Stem,utilTmp.getLength(),2,MultiLoopList));
        parIN.setLength(parIN.getLength() - utilTmp.getLength());
        // previous() right after next() steps back over the same element, so the shortened ")" is
        // processed next.
        inSeqIterator.previous();
        MultyLoopDummyFlag++;
      }//end difference length case.}}}
      try {
        if( ((_RNAparenthesisInput)(dotStack.peek())).getIndex() <= ((_RNAparenthesisInput)utilStack.peek()).getIndex() ) MultyLoopDummyFlag++;
      } catch (EmptyStackException e) {
        MultyLoopDummyFlag++;
      }
    }// while -> pull out elements from inSeq
    return abcStack;
  }// method _RNAconstructTopology

  // converts the Input file into a list of "(" "." ")" sequences
  private LinkedList _RNAseqConvert( String FileName ){

    LinkedList                    inSeq           = new LinkedList();

    try {
        BufferedReader fileIN =
          new BufferedReader(new FileReader(new File(FileName)));
        int Count=0;
        int in = fileIN.read();
        // Only the first line is read, up to LF, CR or the end of stream (-1). Every character
        // before it must be "(", ")" or ".", and an empty file is invalid, or the process exits
        // with status 1.
        while(in!=10 && in!=13 && (in!=-1 || inSeq.isEmpty())) {
            if( in!='(' && in!=')' && in!='.' ){
              System.err.println("invalid input character: " +  in +" - exit...");
              System.exit(1);
            }

            // These are separate ifs, not else-ifs, because each run loop leaves the next
            // character in "in" for the following block. For example "((..))" gives ("(",2),
            // (".",2), (")",2).
            if( in == '(' )
            {
              Count++;
              while ((in = fileIN.read()) == '(') {
                  Count++;
              }
              inSeq.add(new _RNAparenthesisInput("(",Count));
              Count=0;
            }

            if( in == ')' )
            {
              Count++;
              while ((in = fileIN.read()) == ')') {
                  Count++;
              }
              inSeq.add(new _RNAparenthesisInput(")",Count));
              Count=0;
            }

            if( in == '.' )
            {
              Count++;
              while ((in = fileIN.read()) == '.') {
                  Count++;
              }
              inSeq.add(new _RNAparenthesisInput(".",Count));
              Count=0;
            }
        } // while(in!=10) file reading loop.
        fileIN.close();
    } catch (IOException e) {
        System.err.println("Read File exception");
        System.exit(1);
    }
    //wrap the sequence in an extra outer pair of braces.
    //if the first element is a brace.
    if( ((_RNAparenthesisInput)(inSeq.getFirst())).getType().equals("(") ){
      int len = ((_RNAparenthesisInput)(inSeq.getFirst())).getLength() + 1;
      ((_RNAparenthesisInput)(inSeq.getFirst())).setLength(len);
      System.out.println("##11 ");
    }
    else{//start addingfirst
      _RNAparenthesisInput tmp = new _RNAparenthesisInput("(",1);
      tmp.setIndex(0);
      inSeq.addFirst(tmp);
      System.out.println("##22 ");
    }//end addingfirst

    //now for the last Element
    if( ((_RNAparenthesisInput)(inSeq.getLast())).getType().equals(")") ){//start modLast
      int len = ((_RNAparenthesisInput)(inSeq.getLast())).getLength() + 1;
      ((_RNAparenthesisInput)(inSeq.getLast())).setLength(len);
      System.out.println("##33 ");
    }//end modLast
    else{//start addingLast
      inSeq.addLast(new _RNAparenthesisInput(")",1));
      System.out.println("##44 ");
    }//end_Addinglast

    //now we need to reverse the order of the brackets:
    _reverseInSeq(inSeq);
    return inSeq;
  }// _RNAseqConvert

  // a help procedure for the _RNAseqConvert that flips the order of the ()
  private void _reverseInSeq(LinkedList inSeq){
    LinkedList tmpList = new LinkedList();
    while(inSeq.size() > 0 ){
      String s = ((_RNAparenthesisInput)(inSeq.getLast())).getType();
      int length = ((_RNAparenthesisInput)(inSeq.getLast())).getLength();
      if(!s.equals(".")){
        if(s.equals("("))
          s = ")";
        else
          s = "(";
      }// if
      tmpList.add(new _RNAparenthesisInput(s,length));
      inSeq.removeLast();
    }// while
    inSeq.addAll(tmpList);
  }//_reverseInSeq
}//RNAtree
