/*
 * Reads an RNA secondary structure in dot-bracket form and builds an ordered tree of stem and
 * multiloop nodes, then scores its similarity to another such tree. RNAtreeBuild runs three steps
 * in order: _RNAseqConvert turns the file into runs of '(', ')' and '.', wrapped in one outer
 * pair, reversed and mirrored; _RNAconstructTopologyFromList turns the runs into a stack of node
 * types; _TreeFromTopology pops that stack into nodes under root. RNAtreeEditDistance then
 * recursively compares preorder ranges of both trees, keeps the highest score and caches results
 * in LookUpTable. It can also try subtrees with their children in reversed order, by swapping
 * PreOrderTree with RevPreOrderTree and reversing every child list, and it undoes both afterwards.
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

public class RNAtree {
	/**
	 * The root has forks 2, and _TreeFromTopology gives a node forks-1 children, so the root gets
	 * exactly one child; getFirstNode returns that child.
	 */
	private RNAnode root = new RNAnode( new RNAnodeType(RNAnodeABC.Root,0,2, null));
	/**
	 * Set to each node as _TreeFromTopology adds it, so after building it is the last node in
	 * preorder.
	 */
	private RNAnode lastNode = root ; 
	private int size=0 ; 
	/**
	 * Memo of range comparisons, keyed by the string from RNAsixTuple. The key holds the rotating
	 * flag, the rotation budget and the four range end indexes.
	 */
	private Hashtable LookUpTable ; 
	private boolean mapping ; 
	/**
	 * A result is cached only when the smaller range holds more nodes than this, so comparisons of
	 * one node are not stored.
	 */
	private int optimizeHash ;
	/**
	 * Rotation is tried only when the bound from _getMinIndexDiff is larger than this.
	 */
	private int minFlipSubTree ;
	private boolean rotating ; 
	private int maxRotate ; 
	private boolean lastRotatingCall ; 
	/**
	 * Next write position in RevPreOrderTree; _reversePreOrder advances it.
	 */
	private int rotating_pos ; 
	/**
	 * Counts candidates skipped because their bound could not beat the best score so far.
	 */
	public  int PrunCount ; 
	/**
	 * When mapping is on, the slot at a node's index in this tree holds the Integer index of its
	 * matched node in the other tree.
	 */
	public  Vector Mapping ; 
	/**
	 * Keys are indexes of nodes in this tree whose children order was reversed in the chosen
	 * result.
	 */
	public  Hashtable Flipping ; 
	/**
	 * The root is at position 0, and addNode appends nodes in the order they are built, so each
	 * node's index equals its position.
	 */
	public  Vector PreOrderTree = new Vector(); 
	/**
	 * Preorder that visits children from last to first, filled by _reversePreOrder.
	 */
	public  Vector RevPreOrderTree = new Vector(); 	

	public String TreeName ; 

	public RNAtree(){

		Mapping = new Vector(); 
		Flipping = new Hashtable(10) ; 
		// Puts the root at position 0, so the node with index i sits at position i.
		PreOrderTree.add(this.getRoot());
		LookUpTable = new Hashtable(10000);
		mapping = false ;
		optimizeHash = 1 ;
		minFlipSubTree = 0 ;
		rotating = false ; 
		lastRotatingCall = false ; 
		maxRotate = 0 ; 

		rotating_pos = 0 ; 
		PrunCount = 0 ; 
		this.TreeName = new String("default") ;
	}

	public void setMaxRotations(Integer m){

		this.maxRotate = m; 
	}
	public void setMappingFlag(boolean b){

		this.mapping = b ;
	}
	public int getSize() {
		return size;
	}
	public int getHashSize() {
		return LookUpTable.size();
	}

	public RNAnode getRoot() {
		return root;
	}
	public RNAnode getFirstNode() {
		return (RNAnode)getRoot().lNodeChildren.getFirst();
	}	
	public RNAnode getLastNode() {
		return lastNode;
	}
	public int getComplexity(){
		return getSize() ;
	}

	/**
	 * Finds v's position among its father's children and steps back one. It returns null for the
	 * root or for a first child.
	 */
	private RNAnode getPrevSibling(RNAnode v){
		if (v.NodeFather == null)return null ; // the node is the root - no siblings at all
		RNAnode Father = new RNAnode(v.NodeFather);
		ListIterator Iter = Father.lNodeChildren.listIterator(Father.lNodeChildren.lastIndexOf(v));

		if(Iter.hasPrevious() == false)return null; //no more siblings

		return new RNAnode((RNAnode)Iter.previous());		

	}

	/**
	 * Indexes run from 1 upward, in the order of calls. Callers must add nodes in preorder, or
	 * positions in PreOrderTree stop matching indexes.
	 */
	public void addNode(RNAnode currentNode,RNAnode newNode){

		size++;
		newNode.setIndex(getSize());
		currentNode.lNodeChildren.add(newNode);
		newNode.NodeFather = currentNode; 

		PreOrderTree.add(newNode);
	}
	public void RNAtreeBuild(String FileName){
		TreeName = FileName ; 

		LinkedList inSeq = _RNAseqConvert(FileName);
		Stack topologicalStack = _RNAconstructTopologyFromList(inSeq);
		_RNAconstructTreefromTopology(topologicalStack);
	}
	/**
	 * Compares the whole of each tree without its root: from the root's child to the last preorder
	 * node.
	 */
	public double RNAtreeEditDistance(RNAtree T2){

		RNAnode v1 = new RNAnode(getFirstNode());
		RNAnode v2 = new RNAnode(getLastNode()) ; 
		RNAnode w1 = new RNAnode(T2.getFirstNode());
		RNAnode w2 = new RNAnode(T2.getLastNode());

		// The tree may be compared again: the lookup table, mapping and flips of an earlier
		// comparison are dropped, and the reversed order is filled again from its start.
		LookUpTable.clear();
		Mapping.clear();
		Flipping.clear();
		rotating_pos = 0;
		// Sizes the vector first, because _reversePreOrder writes with setElementAt and would
		// throw on an empty vector.
		RevPreOrderTree.setSize(PreOrderTree.size());
		_reversePreOrder(root);        //~ prepare the reversed preOrderTree - is used when we rellay to rotating 
		// Mapping is set by node index, so it needs one slot beyond the larger tree's size.
		Mapping.setSize(Math.max(getSize()+1,T2.getSize()+1));//~ resize the Mapping vector 
		return _RNAtreeEditDistance(this,v1,v2,T2,w1,w2,Mapping,Flipping);
	}
	/**
	 * Takes v1's last child, steps back through siblings until one lies at or before v2 in
	 * preorder, then steps the tree iterator back one position. If any step throws, v1 itself is
	 * returned. For example, v1 at 1 with children at 2 (whose child is at 3) and at 4, with v2 at
	 * 4, gives the node at 3: the range v1..3 drops the last child's subtree.
	 */
	private RNAnode predOfLastChild(RNAtree T,RNAnode v1,RNAnode v2){
		RNAnode prev = new RNAnode(v1);
		try{
			try{
				RNAnode k ; 
				k = new RNAnode((RNAnode)v1.lNodeChildren.getLast()); 

				while(T.PreOrderTree.indexOf(k) > T.PreOrderTree.indexOf(v2))
					k = T.getPrevSibling(k);

				RNAtreeIterator iter = new RNAtreeIterator(T,T.PreOrderTree.indexOf(k));
				prev = iter.Prev();

			}
			catch(Exception e){System.out.println("Error at PredOfLastChild :"+e+" -- "+v1.getIndex()+" "+v2.getIndex());}
		}
		catch(Exception e){System.out.println(" A problem at the PredOfLastChild... :" + e); }
		return prev ; 
	}	
	/**
	 * Scores the T1 preorder range v1..v2 against the T2 range w1..w2 and returns the best score
	 * found. A higher score is better. A mismatched node pair scores -1. Mappings go into M and
	 * flips into F, which the caller owns.
	 */
	private double _RNAtreeEditDistance(RNAtree T1,RNAnode v1,RNAnode v2,RNAtree T2,RNAnode w1,RNAnode w2,Vector M, Hashtable F)
	{
		double t1_to_b2 = -1;
		double b1_to_t2 = -1;
		double del = -1;
		double ins = -1;
		double pre = -1;
		double pos = -1;
		double rotate = -1;
		double score = 0;

		//~ create a key from : i-j   k-l
		try{
			// The rotating flag and maxRotate are in the key because the same ranges under
			// reversed order or another budget give other results.
			RNAsixTuple tup6 = new RNAsixTuple( T1.rotating , T1.maxRotate  ,v1.getIndex(),v2.getIndex(),w1.getIndex(),w2.getIndex()); 
			if(LookUpTable.containsKey(tup6.getConc()))
			{
				score = ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).score; 
				RNAthreeTuple tmpRNAthreeTuple = (RNAthreeTuple)LookUpTable.get(tup6.getConc());
				F.putAll(tmpRNAthreeTuple.Flip);
				if(mapping){
					// Cached entries are copied only into empty slots, so mappings already set by
					// the caller win.
					ListIterator l =  ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).Vec.listIterator(0);
					while(l.hasNext()){
						if (M.get(l.nextIndex()) == null)
							M.set(l.nextIndex(),l.next());
						else l.next();
					}//while
				}//if mapping
			}//if hash
			else{
				if (v1.equals(v2)){  //~ t1 is a leaf
					if (w1.equals(w2)){         //~ t2 is a leaf too
						// M is indexed by T1 node index and stores the T2 index.
						if (mapping)M.set(v1.getIndex(),new Integer(w1.getIndex()));

						score = _getScore(v1,w1); 	
					}
					else { 		//~ t1 is a leaf / t2 is not a leaf --> insert t1
						// Drops the last child subtree of the T2 range; the recursion repeats this
						// until the T2 range is one node.
						RNAnode k2 = new RNAnode(predOfLastChild(T2,w1,w2)) ;
						score = _RNAtreeEditDistance(T1,v1,v2,T2,w1,k2,M,F); 

					}
				}
				else{ 		//~ t1 is not a leaf
					if(w1.equals(w2)){ 		//t1 not a leaf, t2 is a leaf --> shrink t1
						// Drops the last child subtree of the T1 range, the mirror of the case
						// above.
						RNAnode k1 = new RNAnode(predOfLastChild(T1,v1,v2));

						score = _RNAtreeEditDistance(T1,v1,k1,T2,w1,w2,M,F); 

					}
					else{ //~ both trees
						Vector M7 = new Vector(); //add vector for rotate 
						Hashtable F7 = new Hashtable() ; 
						// The flipped range holds the same nodes only when v1..v2 is the whole subtree
						// of v1, that is when v2 is the node reached from v1 through last children.
						RNAnode subtreeEnd = v1;
						// Follows last children down to the deepest last descendant, which is the
						// end of v1's subtree in preorder.
						while(!subtreeEnd.lNodeChildren.isEmpty()){ subtreeEnd = (RNAnode)subtreeEnd.lNodeChildren.getLast(); }
						//~ also try the candidate with the children order of t1 rotated
						if( subtreeEnd.equals(v2) && T1.maxRotate > 0 && v1.NodeType.getForks() > 2 && _getMinIndexDiff(T1,v1,v2,T2,w1,w2) > minFlipSubTree  ){	
							// Toggling the flag keeps the reversed-order results under separate
							// cache keys.
							if(T1.rotating) T1.rotating = false ; 
							else T1.rotating = true ; 

							maxRotate-- ; 
							M7 = (Vector)M.clone();  //now M7 contains the mapping up till now

							// rv2 is the node at the same distance from v1 in the reversed order.
							// For example, v1 at 3 and v2 at 7 give space 4, and if v1 is at
							// position 10 in the reversed vector, rv2 is the node at 14.
							int space = PreOrderTree.indexOf(v2) - PreOrderTree.indexOf(v1);
							RNAnode rv1 = v1 ;
							RNAnode rv2 = (RNAnode)RevPreOrderTree.elementAt(RevPreOrderTree.indexOf(v1)+space);

							_swapOrderVec(); //~ perform the Rotate ... 	
							_rotateChildrenOrder();

							lastRotatingCall = true ; 

							rotate = _RNAtreeEditDistance(T1,rv1,rv2,T2,w1,w2,M7,F7) ; 

							if (rotate > score ) score = rotate;

							//~ backtrack !! 
							maxRotate++ ; 

							_rotateChildrenOrder();
							_swapOrderVec(); 		
							if(  T1.rotating) T1.rotating = false ; 
							else T1.rotating = true ; 
						}

						lastRotatingCall = false ; 	
						RNAnode k1 = new RNAnode(predOfLastChild(T1,v1,v2));
						RNAnode k2 = new RNAnode(predOfLastChild(T2,w1,w2));

						RNAtreeIterator k1Iter = new RNAtreeIterator(T1,T1.PreOrderTree.indexOf(k1));
						k1Iter.Next(); 

						RNAtreeIterator k2Iter = new RNAtreeIterator(T2,T2.PreOrderTree.indexOf(k2));
						k2Iter.Next(); 

						// The split pairs v1..k1 with w1..k2, and pairs the rest, k1Next..v2, with
						// k2Next..w2.
						RNAnode k1Next = new RNAnode(k1Iter.Next());  //now, k1Next is on right on the same level of  K1
						RNAnode k2Next = new RNAnode(k2Iter.Next());

						//calculate del
						Vector M1 = new Vector(); 
						Hashtable F1 = new Hashtable() ; 

						// _getMinIndexDiff bounds the score a pair of ranges can reach. A
						// candidate runs only if that bound beats the current best.
						if( _getMinIndexDiff(T1,v1,k1,T2,w1,w2) > score ){

							M1 = (Vector)M.clone();	  //now M1 contains the mapping up till now
							// del: the last child subtree of the T1 range is left unmatched.
							del = _RNAtreeEditDistance(T1,v1,k1,T2,w1,w2,M1,F1);

							if (del > score ) score = del ; 

						}
						else PrunCount++;

						//calculate ins
						Vector M2 = new Vector(); 
						Hashtable F2 = new Hashtable() ; 

						if( _getMinIndexDiff(T1,v1,v2,T2,w1,k2) > score){
							M2 = (Vector)M.clone();  //now M2 contains the mapping up till now
							ins = _RNAtreeEditDistance(T1,v1,v2,T2,w1,k2,M2,F2);
							if (ins > score ) score = ins ;
						}
						else PrunCount++;

						Vector M4 = new Vector(); 
						Hashtable F4 = new Hashtable() ; 
						// t1_to_b2: the whole T1 range against only the last child subtree of the
						// T2 range.
						if( _getMinIndexDiff(T1,v1,v2,T2,k2Next,w2) > score ){
							M4 = (Vector)M.clone(); 
							t1_to_b2 = _RNAtreeEditDistance(T1,v1,v2,T2,k2Next,w2,M4,F4); 
							if(t1_to_b2 > score)score = t1_to_b2 ; 
						}
						else PrunCount++; 

						Vector M5 = new Vector(); 
						Hashtable F5 = new Hashtable() ; 
						// b1_to_t2: only the last child subtree of the T1 range against the whole
						// T2 range.
						if( _getMinIndexDiff(T1,k1Next,v2,T2,w1,w2) > score ){
							M5 = (Vector)M.clone(); 
							b1_to_t2 = _RNAtreeEditDistance(T1,k1Next,v2,T2,w1,w2,M5,F5); 
							if (b1_to_t2 > score) score = b1_to_t2 ; 
						}
						else PrunCount++ ; 

						Vector M3 = new Vector();
						Hashtable F3 = new Hashtable() ; 

						// The pre/pos split can reach at most the sum of both parts' bounds.
						if( _getMinIndexDiff(T1,v1,k1,T2,w1,k2) + _getMinIndexDiff(T1,k1Next,v2,T2,k2Next,w2) > score ){
							int bak_maxRotate = maxRotate ; 
							// Tries every way to share the rotation budget between the two parts.
							// A budget of 2 gives (0,2), (1,1) and (2,0).
							for(int i=0 ; i <= bak_maxRotate ; i++){
								// Both parts write to one copy of M, so the mappings from both
								// halves are combined.
								Vector tmp_M3 = new Vector(M);  
								Hashtable tmp_F3 = new Hashtable()  ; 
								Hashtable tmp_F3b = new Hashtable() ; 

								maxRotate = i ; 			

								double tmp_pre = _RNAtreeEditDistance(T1,v1,k1,T2,w1,k2,tmp_M3,tmp_F3); 
								maxRotate = bak_maxRotate - i ; 		
								double tmp_pos = _RNAtreeEditDistance(T1,k1Next,v2,T2,k2Next,w2,tmp_M3,tmp_F3b);

								// pre and pos start at -1, so the first split tried is always
								// taken.
								if (tmp_pre + tmp_pos > pre + pos ){
									pre = tmp_pre ; pos = tmp_pos ;
									M3  = (Vector)tmp_M3.clone() ; 

									F3.clear();
									tmp_F3.putAll(tmp_F3b);
									F3.putAll(tmp_F3) ;	 

								}
							}//for 
							maxRotate = bak_maxRotate ; 
							if ( pre + pos > score ) score = pre + pos ;  				
						}
						else PrunCount++ ; 
						// Ties are resolved in this order: rotation, split, ins, del, t1_to_b2,
						// and otherwise b1_to_t2.
						if (score == rotate ){
							F.putAll(F7);
							// Records that v1's children were reversed in the chosen result.
							F.put(new Integer(v1.getIndex()),new Integer(v1.getIndex()));

							ListIterator l = M7.listIterator(0);
							while(l.hasNext() && mapping){
								M.set(l.nextIndex(),l.next());
							}//while
						}
						else if (score ==  pre + pos ){
							F.putAll(F3);
							ListIterator l = M3.listIterator(0);
							while(l.hasNext() && mapping){
								M.set(l.nextIndex(),l.next());
							}//while
						}
						else if (score == ins){
							F.putAll(F2);
							ListIterator l =M2.listIterator(0);
							while(l.hasNext() && mapping){
								M.set(l.nextIndex(),l.next());
							}//while
						}
						else if(score == del){
							F.putAll(F1);
							ListIterator l =M1.listIterator(0);
							while(l.hasNext() && mapping){
								M.set(l.nextIndex(),l.next());
							}//while
						}
						else if (score == t1_to_b2){
							F.putAll(F4);
							ListIterator l = M4.listIterator(0);
							while(l.hasNext() && mapping){
								M.set(l.nextIndex(),l.next());
							}//while
						}
						else {
							F.putAll(F5);
							ListIterator l = M5.listIterator(0);
							while(l.hasNext() && mapping){
								M.set(l.nextIndex(),l.next());
							}//while
						}

					}// ~ both trees 
				}//~ t1 not leaf
				// after all calculations have heen done
				if( _getMinIndexDiff( T1,v1,v2,T2,w1,w2 ) > optimizeHash ){


					if (mapping){
						// Only the entries of the nodes in v1..v2 are kept: the rest of M belongs to the
						// caller's other ranges, and a later hit must not copy them.
						Vector rangeM = new Vector();
						rangeM.setSize(M.size());
						for(int p = T1.PreOrderTree.indexOf(v1), end = T1.PreOrderTree.indexOf(v2); p <= end; p++){
							int n = ((RNAnode)T1.PreOrderTree.get(p)).getIndex();
							rangeM.set(n, M.get(n));
						}
						LookUpTable.put(tup6.getConc(),new RNAthreeTuple(score,rangeM,F));
					}//if
					else{M.clear();LookUpTable.put(tup6.getConc(),new RNAthreeTuple(score,null,F));}
				}
			}// no hash value was calculated
		}catch(Exception e){System.out.println(e);}// try
		return score ;
	}// _RNAtreeEditDistance

	/**
	 * PreOrderTree is used by every position lookup, so after the swap all ranges of this tree are
	 * read in reversed-children order.
	 */
	private void _swapOrderVec() {  
		Vector tmpVec = new Vector(PreOrderTree);	
		PreOrderTree = RevPreOrderTree ;
		RevPreOrderTree = tmpVec;
	}

	/**
	 * Returns the node count of the smaller range. For example, positions 2..6 and 10..12 give
	 * min(4,2)+1 = 3.
	 */
	private double _getMinIndexDiff(RNAtree T1 , RNAnode v1,RNAnode v2,RNAtree T2,RNAnode w1,RNAnode w2){

		int Iv1 = T1.PreOrderTree.indexOf(v1);
		int Iv2 = T1.PreOrderTree.indexOf(v2);
		int Iw1 = T2.PreOrderTree.indexOf(w1);
		int Iw2 = T2.PreOrderTree.indexOf(w2);

		return (Math.min(Iv2 - Iv1,Iw2-Iw1))+1 ;
	}

	/**
	 * Reverses the children of every node of this tree, not only the rotated subtree.
	 */
	private void  _rotateChildrenOrder(){  

		ListIterator iter = PreOrderTree.listIterator(0);
		while (iter.hasNext()){
			_reverseChildren(((RNAnode)iter.next()).lNodeChildren);
		}

	}

	private void _reverseChildren(LinkedList list){

		if(list.size() < 2) return ;

		LinkedList L  = new LinkedList(list);
		list.clear();
		ListIterator iter = L.listIterator(L.size());
		while(iter.hasPrevious())
			list.add(iter.previous());

	}


	/**
	 * Writes v1 at rotating_pos, then recurses into its children from last to first. This fills a
	 * preorder of the mirrored tree.
	 */
	private void _reversePreOrder(RNAnode v1){
		try{
			RevPreOrderTree.setElementAt(v1,rotating_pos); 
			if( rotating_pos == RevPreOrderTree.size()) return ; 
			rotating_pos++;  
			ListIterator l = v1.lNodeChildren.listIterator(v1.lNodeChildren.size());
			while (l.hasPrevious()){
				_reversePreOrder((RNAnode)l.previous());
			}
		}catch(Exception e){System.out.println(e + " -- " + rotating_pos);}

	}
	/**
	 * Nodes of different types score -1. Stems score 1 minus the relative length difference; for
	 * example, lengths 3 and 5 give 1 - 2/8 = 0.75.
	 */
	private double _getScore(RNAnode v1,RNAnode w1){

		if( ! v1.NodeType.getType().equals( w1.NodeType.getType() ) ) return -1;
		if( v1.NodeType.getType().equals(RNAnodeABC.Stem) ) {
			double c1 = (v1.NodeType.getLength() ) ; 
			double c2 = (w1.NodeType.getLength() ) ; 
			return 1 - ( Math.abs(c1 - c2) / (c1 + c2 )) ; 			
		}

		double c1 = (v1.NodeType.getForks() ) ; 
		double c2 = (w1.NodeType.getForks() ) ; 
		double d1 = (v1.NodeType.getLength() ) ; 
		double d2 = (w1.NodeType.getLength() ) ; 

		double fork_score = 1 - (( Math.abs(c1 - c2) / (c1 + c2 )) ) ; 
		// Two zero lengths are equal, so the length part is 1 rather than 0/0.
		double length_score = (d1 + d2 > 0) ? 1 - (( Math.abs(d1 - d2) / (d1 + d2 )) ) : 1 ; 

		// Forks weigh 0.9 and length 0.1. For example, forks 3 and 3 with lengths 4 and 6 give 0.9
		// + 0.08 = 0.98.
		return  ( fork_score * 0.9 + length_score * 0.1);

	}

	private void _RNAconstructTreefromTopology(Stack topologicalStack) {
		_TreeFromTopology(topologicalStack,root); 
	}

	/**
	 * Each node takes the next type from the top of the stack and gets forks-1 children, built
	 * depth first, so the stack top order becomes preorder. When peek finds the stack empty, every
	 * pending level returns.
	 */
	private void _TreeFromTopology(Stack topologicalStack, RNAnode currentNode){ 
		try{
			RNAnodeType tmpNodeType = (RNAnodeType) topologicalStack.peek();
			RNAnode newNode = new RNAnode(tmpNodeType);

			while (currentNode.lNodeChildren.size() <  currentNode.NodeType.getForks()-1 ){
				addNode(currentNode,newNode);
				currentNode = newNode;
				lastNode = currentNode;	
				topologicalStack.pop();
				_TreeFromTopology(topologicalStack, currentNode);
				currentNode = currentNode.NodeFather;
				tmpNodeType = (RNAnodeType) topologicalStack.peek();
				newNode = new RNAnode(tmpNodeType); 
			}////while
		}
		catch(EmptyStackException e){return;}
	}	


	/**
	 * Works on the reversed, mirrored runs. Each ')' run pops the unpaired runs inside the
	 * innermost open run and pushes a MultiLoop type, then pushes a Stem type for the paired part.
	 * Because outer pairs close last, they end on top of the stack.
	 */
	private Stack _RNAconstructTopologyFromList(LinkedList inSeq){

		ListIterator inSeqIterator = inSeq.listIterator(0);
		Stack utilStack = new Stack();
		Stack dotStack = new Stack();
		Stack abcStack = new Stack();
		Vector tmpVec = new Vector();
		int MultyLoopDummyFlag=0;
		int dummyIndex=0;
		boolean flag = false;
		String parINprev = new String();
		_RNAparenthesisInput parIN = 
			new _RNAparenthesisInput("(",0);


		while (inSeqIterator.hasNext())
		{

			int MultyLoopSize = 0;
			LinkedList MultiLoopList = new LinkedList();




			// After a ')' run directly followed by '(', a zero-length dot placeholder is pushed
			// next. This way a gap with no unpaired bases still adds an entry, and a fork, to its
			// loop.
			if (flag && parINprev.equals(")") && parIN.getType().equals("("))
				MultyLoopDummyFlag++;
			if (flag)
				parINprev = parIN.getType();

			flag = true;

			parIN = (_RNAparenthesisInput)inSeqIterator.next();



			if (MultyLoopDummyFlag >0)
				dotStack.push(new _RNAparenthesisInput(".",0,dummyIndex));



			if (parIN.getType().equals("."))
			{	
				dotStack.push(parIN);
				MultyLoopDummyFlag = 0;
				continue;

			}


			if (parIN.getType().equals("("))
			{
				utilStack.push(parIN);
				MultyLoopDummyFlag = 0;
				continue;

			}



			//else ")"
			MultyLoopDummyFlag = 0;
			while (!dotStack.isEmpty())
			{

				_RNAparenthesisInput dotTmp = (_RNAparenthesisInput)dotStack.peek();
				_RNAparenthesisInput utilTmp = (_RNAparenthesisInput)utilStack.peek();
				dummyIndex = utilTmp.getIndex();

				// A dot with a smaller index than the open run lies outside it, so it belongs to
				// an outer loop.
				if (utilTmp.getIndex() > dotTmp.getIndex())
					break;

				tmpVec.add(dotStack.pop());



				MultyLoopSize+=dotTmp.getLength();
				MultiLoopList.add(new Integer(dotTmp.getLength()));
			}

			_RNAparenthesisInput utilTmp = (_RNAparenthesisInput)utilStack.peek();

			// forks counts the popped entries, placeholders included, and length is the sum of
			// their lengths.
			abcStack.push(new RNAnodeType(RNAnodeABC.MultiLoop,MultyLoopSize,tmpVec.size(), MultiLoopList));
			tmpVec.clear();
			utilTmp = (_RNAparenthesisInput)utilStack.pop();

			// Runs of unequal length are matched partly. For example, an open run of 5 and a close
			// run of 3 give a stem of 3, and an open run of 2 stays on the stack.
			if (utilTmp.getLength() > parIN.getLength())
			{

				utilTmp.setLength(utilTmp.getLength()-parIN.getLength());
				utilStack.push(utilTmp);
				abcStack.push(new RNAnodeType(RNAnodeABC.Stem,parIN.getLength(),2, MultiLoopList));
				MultyLoopDummyFlag++;
			}
			else if (utilTmp.getLength() == parIN.getLength())
			{

				abcStack.push(new RNAnodeType(RNAnodeABC.Stem,parIN.getLength(),2, MultiLoopList));

			}
			else
			{ 
				abcStack.push(new RNAnodeType(RNAnodeABC.Stem,utilTmp.getLength(),2, MultiLoopList));
				parIN.setLength(parIN.getLength() - utilTmp.getLength());

				// Steps back so the next call to next returns the same close run with its
				// shortened length.
				inSeqIterator.previous();
				MultyLoopDummyFlag++;

			}
			try
			{
				if (((_RNAparenthesisInput)dotStack.peek()).getIndex() <= 
					((_RNAparenthesisInput)utilStack.peek()).getIndex()){

					MultyLoopDummyFlag++;

				}
			}		
			catch (EmptyStackException e){MultyLoopDummyFlag++;}	

		}//while


		return abcStack;

	}

	/**
	 * Reads the first line only, as runs with their counts; for example "((.))" gives ("(",2),
	 * (".",1), (")",2). Any other character, or an empty file, ends the process with status 1.
	 */
	private LinkedList _RNAseqConvert(String FileName)
	{

		LinkedList inSeq = new LinkedList();
		try{
			BufferedReader fileIN =
				new BufferedReader(new FileReader(new File(FileName)));

			int Count=0;	
			int in = fileIN.read();

			while (true)
			{
				if ( (in != '(') && (in != ')') && (in != '.') && 
					(in != '\n') && (in != '\r') && (in != -1 || inSeq.isEmpty())){ 
					System.err.println("invalid input character: "+in+
						" - exit...");
					System.exit(1);
				}
				// The first line break or the end of the file stops reading.
				if ((in == '\n') || (in == '\r') || (in == -1)) break;

				// each run reads one character past its end; that character is handled next
				if (in == '(')
				{
					while (true)
					{
						Count++;
						in = fileIN.read();
						if (in == '(') continue;
						else
						{
							inSeq.add(new _RNAparenthesisInput("(",Count));
							Count = 0;
							break;
						}

					}
				}
				if (in == ')')
				{
					while (true)
					{
						Count++;
						in = fileIN.read();
						if (in == ')') continue;
						else
						{
							inSeq.add(new _RNAparenthesisInput(")",Count));
							Count = 0;
							break;
						}

					}
				}
				if (in == '.')
				{
					while (true)
					{
						Count++;
						in = fileIN.read();
						if (in == '.') continue;
						else
						{
							inSeq.add(new _RNAparenthesisInput(".",Count));
							Count = 0;
							break;
						}

					}
				}

			}//while
			fileIN.close();

		}
		catch (IOException e) {System.err.println("Read File exception"); System.exit(1);}


		//	setting initial root node...
		if (((_RNAparenthesisInput)inSeq.getFirst()).getType().equals("("))
		{	
			int len = 
				((_RNAparenthesisInput)inSeq.getFirst()).getLength()+1;
			((_RNAparenthesisInput)inSeq.getFirst()).setLength(len);
			System.out.println("##11 ");
		}
		else
		{
			_RNAparenthesisInput tmp = new _RNAparenthesisInput("(",1);
			tmp.setIndex(0);
			inSeq.addFirst(tmp);
			System.out.println("##22 ");

		}
		if (((_RNAparenthesisInput)inSeq.getLast()).getType().equals(")"))
		{	
			int len = 
				((_RNAparenthesisInput)inSeq.getLast()).getLength()+1;
			((_RNAparenthesisInput)inSeq.getLast()).setLength(len);
			System.out.println("##33 ");
		}
		else
		{
			inSeq.addLast(new _RNAparenthesisInput(")",1));
			System.out.println("##44 ");

		}

		_reverseInSeq(inSeq);
		return inSeq;

	}



	/**
	 * Reverses the order of the runs and swaps '(' with ')'. For example, ("(",3), (".",1),
	 * (")",2) becomes ("(",2), (".",1), (")",3).
	 */
	private void _reverseInSeq(LinkedList inSeq)
	{

		LinkedList tmpList = new LinkedList();

		while(inSeq.size() > 0)
		{
			String s = ((_RNAparenthesisInput)inSeq.getLast()).getType();
			int length =  ((_RNAparenthesisInput)inSeq.getLast()).getLength();
			if (!s.equals(".")) 
				if (s.equals("("))
					s = ")";
				else
					s = "(";
			tmpList.add(new _RNAparenthesisInput(s,length));

			inSeq.removeLast();
		}
		inSeq.addAll(tmpList);

	}	
}
