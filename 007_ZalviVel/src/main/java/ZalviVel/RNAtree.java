/*
 * Reads a dot-bracket line from a file, turns its runs of brackets and dots into a stack of stem
 * and multiloop node types, and grows an ordered tree from that stack in preorder, so each node's
 * index equals its position in PreOrderTree. RNAtreeEditDistance then scores this tree against a
 * second one by a memoized recursion over pairs of preorder ranges, keeping the highest total of
 * per-node similarities rather than a lowest cost. The memo table, the mapping vector and the flip
 * table are shared by that recursion and are cleared at each call. With a rotation budget set, the
 * recursion may also mirror the children of this tree in place, swapping in a mirrored preorder,
 * and undoes both before going on. Both trees must be built with RNAtreeBuild before they are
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

/**************************************************

	file:RNAtree.java

	Heart of the code, the RNA tree. contains the functions for building the tree
	and measuring the edit distance.
 **************************************************/
public class RNAtree{
	
	//root of the tree
	private RNAnode root = new RNAnode(new RNAnodeType(RNAnodeABC.Root,0,2,null));
	/**
	 * Last node added while building, which is the last node in preorder; it stays the root until
	 * a tree is built.
	 */
	private RNAnode lastNode = root;
	/**
	 * Count of nodes added below the root; addNode uses it as the next index, so built nodes carry
	 * indexes 1 to size.
	 */
	private int size = 0;
	/**
	 * Memo of _RNAtreeEditDistance, keyed by the concatenated six-tuple of rotating flag, rotation
	 * budget and the four range ends; values hold the score, the stored mapping slots and the
	 * flips.
	 */
	private Hashtable LookUpTable;
	private boolean mapping;			//flag: true if mapping tuples are used
	/**
	 * Results are cached only when the smaller of the two ranges has more nodes than this, so with
	 * 1 the single-node comparisons are recomputed instead of stored.
	 */
	private int optimizeHash; 
	/**
	 * A rotation is tried only when the smaller range has more nodes than this; at 0 any nonempty
	 * pair of ranges passes.
	 */
	private int minFlipSubTree;
	/**
	 * True while the recursion works on the mirrored child order; it is part of the memo key.
	 */
	private boolean rotating;
	/**
	 * Mirrorings the recursion may still make; set through setMaxRotations and split between the
	 * two halves of a front/back split.
	 */
	private int maxRotate;
	private boolean lastRotatingCall;
	/**
	 * Write cursor of _reversePreOrder into RevPreOrderTree; reset to 0 before each fill.
	 */
	private int rotating_pos;
	/**
	 * Counts recursion branches skipped because their bound could not beat the best score so far;
	 * it is not reset between comparisons.
	 */
	public int PrunCount;

	// the mapping based on the optimize partial alignment (PA)
	public Vector Mapping;				
	//hash companion to mapping. if mapping(x,y)=true, then the original mapping is flipped over vertex x
	public Hashtable Flipping;		

	// preorder traversal of the tree
	public Vector PreOrderTree = new Vector(); 
	/**
	 * Preorder of the mirrored tree, visiting children last to first; swapped with PreOrderTree
	 * while a rotation is explored.
	 */
	public Vector RevPreOrderTree = new Vector();
	
	public String TreeName;				//Name of the tree

	/**
	* RNAtree class constructor
	*/
	public RNAtree(){
		Mapping = new Vector();
		Flipping = new Hashtable(10);
		// The root takes position 0, so a node added with index n by addNode lands at position n,
		// provided nodes are added in preorder.
		PreOrderTree.add(getRoot());
		LookUpTable = new Hashtable(10000);
		mapping = false;
		optimizeHash = 1;
		minFlipSubTree = 0;
		rotating = false;
		lastRotatingCall = false;
		maxRotate=0;
		rotating_pos = 0;
		PrunCount = 0;
		TreeName = new String("default");
	}
	
	/**
	 * With 0, the default, no mirrored comparisons are made.
	 */
	public void setMaxRotations(Integer m){ this.maxRotate = m; }
	/**************************************************
	*  setMappingFlag: set the binary flag mapping:
	*  true: mapping is stored and displayed
	*  false: mapping is not stored.
	**************************************************/
	public void setMappingFlag(boolean b){
		mapping = b;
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
	
	/**
	 * The root is built with two forks and so gets at most one child, the outermost stem; this
	 * throws if no tree has been built.
	 */
	public RNAnode getFirstNode() {
		return (RNAnode) getRoot().lNodeChildren.getFirst();
	}

	public RNAnode getLastNode() {
		return lastNode;
	}
	
	public int getComplexity(){
		return getSize();
	}

	
	/**
	 * Callers must add nodes in preorder, or PreOrderTree positions and node indexes stop
	 * agreeing.
	 */
	public void addNode(RNAnode currentNode, RNAnode newNode){
		size++;
		newNode.setIndex(getSize());
		currentNode.lNodeChildren.add(newNode);
		newNode.NodeFather = currentNode;
		PreOrderTree.add(newNode);
	}
	
	public void RNAtreeBuild(String fileName){
		TreeName = fileName;
		LinkedList inSeq = _RNAseqConvert(fileName);

		Stack topologicalStack = _RNAconstructTopologyFromList(inSeq);
		_RNAconstructTreefromTopology(topologicalStack);
	}
	
	/**
	 * Compares the whole tree, from the root's first child to the last node in preorder, with the
	 * same span of T2. Higher means closer: each matched pair of nodes adds at most 1.
	 */
	public double  RNAtreeEditDistance(RNAtree T2){
		RNAnode v1 = new RNAnode(getFirstNode());
		RNAnode v2 = new RNAnode(getLastNode());
		RNAnode w1 = new RNAnode(T2.getFirstNode());
		RNAnode w2 = new RNAnode(T2.getLastNode());

		// The tree may be compared again: the lookup table, mapping and flips of an earlier
		// comparison are dropped, and the reversed order is filled again from its start.
		LookUpTable.clear();
		Mapping.clear();
		Flipping.clear();
		rotating_pos = 0;
		// RevPreOrderTree must be as long as PreOrderTree before _reversePreOrder writes into it
		// by position.
		RevPreOrderTree.setSize(PreOrderTree.size());
 		_reversePreOrder(root);
		// One slot for each node index of the larger tree plus slot 0, so setting M at the index
		// of v1 stays inside the vector.
		Mapping.setSize( Math.max(getSize()+1, T2.getSize()+1) );
		return _RNAtreeEditDistance(this, v1, v2, T2,w1, w2,Mapping, Flipping);
	}

	/**
	 * Returns the sibling just before v in its father's child list, or null for the root or a
	 * first child; lastIndexOf finds v by equals, not by identity.
	 */
	private RNAnode getPrevSibling(RNAnode v){
		if(v.NodeFather == null)
			return null;
		RNAnode Father = new RNAnode(v.NodeFather);
		ListIterator Iter = Father.lNodeChildren.listIterator(Father.lNodeChildren.lastIndexOf(v));
		if(!Iter.hasPrevious())
			return null;
		return new RNAnode((RNAnode)Iter.previous());
	}

	/**
	 * Finds where range v1..v2 of T splits: starting at v1's last child and stepping to earlier
	 * siblings, it stops at the first child not placed after v2 in preorder and returns what
	 * Prev() of a tree iterator opened there gives. E.g., children at 2, 5 and 8 with v2 at 6 stop
	 * at 5. On any error it prints and returns v1.
	 */
	private RNAnode predOfLastChild(RNAtree T, RNAnode v1, RNAnode v2){		
		RNAnode k;
		RNAnode prev = new RNAnode(v1);
		RNAtreeIterator iter;
		try{
			try{
				for(k = new RNAnode((RNAnode)v1.lNodeChildren.getLast());(T.PreOrderTree.indexOf(k) > T.PreOrderTree.indexOf(v2));k = T.getPrevSibling(k)) ;
				iter = new RNAtreeIterator(T, T.PreOrderTree.indexOf(k));
				prev = iter.Prev();
			}catch(Exception e) {
				System.out.println("Error at PredOfLastChild :"+e+ " -- "+v1.getIndex()+" "+v2.getIndex());
			}
		}catch(Exception e){
			System.out.println(" A problem at the PredOfLastChild... :"+e);
			}
			return prev;
	}

	/**
	 * Best similarity of T1's preorder range v1..v2 against T2's w1..w2. M maps T1 node indexes to
	 * T2 node indexes and F gathers flip marks; each alternative works on its own copies, and only
	 * the winner's are copied back.
	 */
	private double _RNAtreeEditDistance(RNAtree T1, RNAnode v1, RNAnode v2, RNAtree T2, RNAnode w1, RNAnode w2, Vector M, Hashtable F){
		// Alternatives start at -1 and pre+pos at -2, while score starts at 0 and only grows, so a
		// skipped alternative can't match in the equality tests at the end.
		double t1_to_b2  = -1;
		double b1_to_t2  = -1; 		
		double del		 = -1;
		double ins		 = -1;
		double pre		 = -1;
		double pos		 = -1;
		double rotate	 = -1;
		double score=0;
		RNAsixTuple tup6;

	try{	
		// The key holds the rotating flag and budget because the same four indexes name other
		// ranges under the mirrored preorder, and another budget can reach another score.
		tup6 = new RNAsixTuple(T1.rotating, T1.maxRotate,v1.getIndex(),v2.getIndex(),w1.getIndex(),w2.getIndex());
		// On a hit the stored flips are merged, and stored mapping slots fill only slots of M
		// still null, so entries the caller already set are kept.
		if(LookUpTable.containsKey(tup6.getConc()))	{
			score = ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).score;
			RNAthreeTuple tmpRNAthreeTuple = ((RNAthreeTuple)LookUpTable.get(tup6.getConc()));
			F.putAll(tmpRNAthreeTuple.Flip);
			if(mapping){
				ListIterator l = ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).Vec.listIterator(0);
				while( l.hasNext() ) {
					if (M.get(l.nextIndex()) == null ){
						M.set(l.nextIndex(),l.next());
					} else
						l.next();
				}
			}
		} else {
			// Two single nodes are scored directly; a single node against a longer range drops
			// that range's last part through predOfLastChild and recurses.
			if( v1.equals(v2) ){
				if( w1.equals(w2)){
					if(mapping){
						M.set(v1.getIndex(),new Integer(w1.getIndex()));
					}
					score = _getScore(v1,w1);
				} else {
					RNAnode k2 = new RNAnode(predOfLastChild(T2, w1, w2));
					score = _RNAtreeEditDistance(T1, v1, v2, T2, w1, k2, M, F);
				}
			} else  if ( w1.equals(w2) ){
					RNAnode k1 = new RNAnode(predOfLastChild(T1, v1, v2));
					score = _RNAtreeEditDistance(T1, v1, k1, T2, w1, w2, M, F);
			} else {

				Vector M7 = new Vector();
				Hashtable F7 = new Hashtable();

				// Rotation tries T1 with its children in mirrored order. The rotating flag is part
				// of the memo key, so mirrored and unmirrored results are cached apart. Each
				// rotation spends one unit of maxRotate.
				// The flipped range holds the same nodes only when v1..v2 is the whole subtree
				// of v1, that is when v2 is the node reached from v1 through last children.
				RNAnode subtreeEnd = v1;
				while(!subtreeEnd.lNodeChildren.isEmpty()){ subtreeEnd = (RNAnode)subtreeEnd.lNodeChildren.getLast(); }
				if(subtreeEnd.equals(v2) && T1.maxRotate > 0 && v1.NodeType.getForks() > 2 && _getMinIndexDiff(T1, v1, v2, T2, w1, w2)>minFlipSubTree){
					if(T1.rotating)
						T1.rotating=false;
					else
						T1.rotating=true;
					// Only the budget is spent here and it is handed back after the mirrored call,
					// so the alternatives below see the budget unchanged.
					maxRotate--;
					M7 = (Vector)M.clone();
					// locate the end of the same subtree in the reversed preorder
					int space = PreOrderTree.indexOf(v2) - PreOrderTree.indexOf(v1);
					RNAnode rv1 = v1;
					// A subtree's mirrored preorder is contiguous, of the same length and headed
					// by v1, so stepping the same distance from v1 in RevPreOrderTree lands on its
					// last node there; v1 at 3 and v2 at 7 give the node four places after v1.
					RNAnode rv2= (RNAnode) RevPreOrderTree.elementAt(RevPreOrderTree.indexOf(v1)+space);
					
					// Swapping first and then reversing child lists makes PreOrderTree and the
					// children agree on the mirrored order during the call; the two calls after it
					// undo both, each being its own inverse.
					_swapOrderVec();
					_rotateChildrenOrder();					
					lastRotatingCall = true;
					rotate = _RNAtreeEditDistance(T1, rv1, rv2, T2, w1, w2, M7, F7);
					if(rotate > score)
						score = rotate;
					maxRotate++;
					_rotateChildrenOrder();
					_swapOrderVec();

					if(T1.rotating)
						T1.rotating=false;
					else
						T1.rotating=true;

				}
				lastRotatingCall = false;
				// k1 and k2 end the part of each range before its last part; k1Next and k2Next are
				// the second Next() of iterators opened at k1 and k2 and start the remaining part.
				RNAnode k1 = new RNAnode(predOfLastChild(T1, v1, v2));
				RNAnode k2 = new RNAnode(predOfLastChild(T2, w1, w2));
				RNAtreeIterator k1Iter = new RNAtreeIterator(T1, T1.PreOrderTree.indexOf(k1));
				k1Iter.Next();
				RNAtreeIterator k2Iter = new RNAtreeIterator(T2, T2.PreOrderTree.indexOf(k2));
				k2Iter.Next();
				RNAnode k1Next = new RNAnode(k1Iter.Next());
				RNAnode k2Next = new RNAnode(k2Iter.Next());

				Vector M1 = new Vector();
				Hashtable F1 = new Hashtable();

				// Each matched pair scores at most 1 in _getScore, so a pair of ranges can't score
				// more than the node count of the smaller one; branches whose bound is not above
				// the best score are skipped and counted.
				if(_getMinIndexDiff(T1, v1, k1, T2, w1, w2) > score){
					M1 = (Vector)M.clone();
					// T1 without its last part against all of T2.
					del = _RNAtreeEditDistance(T1, v1, k1, T2, w1, w2, M1, F1);
					if(del > score)
						score = del;
				} else PrunCount++;
				Vector M2 = new Vector();
				Hashtable F2 = new Hashtable();
				if(_getMinIndexDiff(T1, v1, v2, T2, w1, k2) > score){
					M2 = (Vector)M.clone();
					// All of T1 against T2 without its last part.
					ins = _RNAtreeEditDistance(T1, v1, v2, T2, w1, k2, M2, F2);
					if(ins > score)
					score = ins;
				} else PrunCount++;

				Vector M4 = new Vector();
				Hashtable F4 = new Hashtable();
				if(_getMinIndexDiff(T1, v1, v2, T2, k2Next, w2) > score){
					M4 = (Vector)M.clone();
					// All of T1 against only T2's last part.
					t1_to_b2 = _RNAtreeEditDistance(T1, v1, v2, T2, k2Next, w2, M4, F4);
					if(t1_to_b2 > score)
						score = t1_to_b2;
				} else  PrunCount++;

				Vector M5 = new Vector();
				Hashtable F5 = new Hashtable();
				if(_getMinIndexDiff(T1, k1Next, v2, T2, w1, w2) > score){
					M5 = (Vector)M.clone();
					// Only T1's last part against all of T2.
					b1_to_t2 = _RNAtreeEditDistance(T1, k1Next, v2, T2, w1, w2, M5, F5);
					if(b1_to_t2 > score)
						score = b1_to_t2;
				} else PrunCount++;

				Vector M3 = new Vector();
				Hashtable F3 = new Hashtable();

					// Front against front plus last part against last part, bounded by the sum of
					// both halves' bounds.
					if(_getMinIndexDiff(T1, v1, k1, T2, w1, k2)+_getMinIndexDiff(T1, k1Next, v2, T2, k2Next, w2) > score){

						int bak_maxRotate = maxRotate;
						// Every split of the budget is tried, i for the front and the rest for the
						// back, e.g. 0/2, 1/1 and 2/0 for a budget of 2. Both halves write into
						// one copy of M, and the best sum keeps a clone of it with the merged
						// flips.
						for(int i=0; i <= bak_maxRotate; i++){
							Vector tmp_M3 = new Vector(M);
							Hashtable tmp_F3_1 = new Hashtable();	
							Hashtable tmp_F3_2 = new Hashtable();

							maxRotate = i;
							double tmp_pre = _RNAtreeEditDistance(T1, v1, k1, T2, w1, k2, tmp_M3, tmp_F3_1);
							maxRotate = bak_maxRotate - i;
							double tmp_pos = _RNAtreeEditDistance(T1, k1Next, v2, T2, k2Next, w2, tmp_M3, tmp_F3_2);
							if(tmp_pre + tmp_pos  > pre + pos){
								pre = tmp_pre;
								pos = tmp_pos;
								M3 = (Vector)tmp_M3.clone();
								F3.clear();
								tmp_F3_1.putAll(tmp_F3_2);
								F3.putAll(tmp_F3_1);
							}
						}
						maxRotate = bak_maxRotate;
					if(pre + pos  > score)
						score = pre + pos;

				} else PrunCount++;
				// Ties are settled in this order: rotation, split, T2 shortened, T1 shortened, T1
				// against T2's last part, and otherwise T1's last part, whose copies stay empty if
				// that branch was skipped.
				if(score == rotate){
					F.putAll(F7);
					// A winning rotation marks v1 as a flip point by mapping its index to itself
					// in F.
					F.put(new Integer(v1.getIndex()),new Integer(v1.getIndex()));
					ListIterator l = M7.listIterator(0);
					// The whole winning vector is written over M, null slots included.
					while( l.hasNext() && mapping) {
						M.set(l.nextIndex(),l.next());
					}
				}else if(score == pre + pos){
					F.putAll(F3);
					ListIterator l = M3.listIterator(0);
					while( l.hasNext() && mapping) {
						M.set(l.nextIndex(),l.next());
					}
				}else if(score == ins){
					F.putAll(F2);
					ListIterator l = M2.listIterator(0);
					while( l.hasNext() && mapping) {
						M.set(l.nextIndex(),l.next());
					}
				}else if(score == del){
					F.putAll(F1);
					ListIterator l = M1.listIterator(0);
					while( l.hasNext() && mapping) {
						M.set(l.nextIndex(),l.next());
					}
				}else if(score == t1_to_b2){
					F.putAll(F4);
					ListIterator l = M4.listIterator(0);
					while( l.hasNext() && mapping) {
						M.set(l.nextIndex(),l.next());
					}
				}else {
					F.putAll(F5);
					ListIterator l = M5.listIterator(0);
					while( l.hasNext() && mapping) {
						M.set(l.nextIndex(),l.next());
					}
				}
			}
			// Only pairs where both ranges hold more than optimizeHash nodes are cached.
			if(_getMinIndexDiff(T1, v1, v2, T2, w1, w2) > optimizeHash ) {
				if(mapping) {
					// Only the entries of the nodes in v1..v2 are kept: the rest of M belongs to the
					// caller's other ranges, and a later hit must not copy them.
					Vector rangeM = new Vector();
					rangeM.setSize(M.size());
					for(int p = T1.PreOrderTree.indexOf(v1), end = T1.PreOrderTree.indexOf(v2); p <= end; p++){
						int n = ((RNAnode)T1.PreOrderTree.get(p)).getIndex();
						rangeM.set(n, M.get(n));
					}
					LookUpTable.put(tup6.getConc(), new RNAthreeTuple(score,rangeM,F));
				} else {
					M.clear();
					LookUpTable.put(tup6.getConc(), new RNAthreeTuple(score,null,F));
				}
			}
		}

	}catch(Exception e){
		// Any exception is printed and the score reached so far is returned.
		System.out.println(e);
		}

	return score;
	}
//------------------------------------------------------------------------------------------------
	private void _swapOrderVec(){
		// PreOrderTree takes the old RevPreOrderTree object, and RevPreOrderTree a copy of the old
		// PreOrderTree.
		Vector tmpVec = new Vector(PreOrderTree);
		PreOrderTree = RevPreOrderTree;
		RevPreOrderTree = tmpVec;
	}
//------------------------------------------------------------------------------------------------
	private double _getMinIndexDiff(RNAtree T1, RNAnode v1, RNAnode v2, RNAtree T2, RNAnode w1, RNAnode w2){
		// Node count of the smaller preorder range, used as a bound on the score. E.g., positions
		// 4..9 and 2..4 give min(5,2)+1 = 3. Positions come from the current order, so during a
		// rotation they are mirrored ones.
		int Iv1 = T1.PreOrderTree.indexOf(v1);
		int Iv2 = T1.PreOrderTree.indexOf(v2);
		int Iw1 = T2.PreOrderTree.indexOf(w1);
		int Iw2 = T2.PreOrderTree.indexOf(w2);
		return Math.min(Iv2-Iv1,Iw2-Iw1)+1;	
	}
//------------------------------------------------------------------------------------------------
	private void _rotateChildrenOrder(){
		// Reverses the child list of every node listed in PreOrderTree, the root included, which
		// mirrors the whole tree in place.
		ListIterator iter = PreOrderTree.listIterator(0);
		while (iter.hasNext()) {
			_reverseChildren(((RNAnode)iter.next()).lNodeChildren);
		}
	}
//------------------------------------------------------------------------------------------------
	private void _reverseChildren(LinkedList list){
		// Rebuilds the same list object in reverse from a copy; lists shorter than two are left as
		// they are.
		if(list.size()<2)
			return;
		
		LinkedList L = new LinkedList(list);
		list.clear();
		ListIterator iter = L.listIterator(L.size());
		while(iter.hasPrevious()) {
			list.add(iter.previous());
		}
	}
//------------------------------------------------------------------------------------------------
	private void _reversePreOrder(RNAnode v1){
		// Writes the preorder that visits children last to first, which is the preorder of the
		// mirrored tree, into RevPreOrderTree from rotating_pos on. The caller resets rotating_pos
		// and sizes the vector first; a write past the end throws and is printed.
		try{
	       RevPreOrderTree.setElementAt(v1,rotating_pos);
			if(rotating_pos == RevPreOrderTree.size())
 				return;
			rotating_pos++;
			ListIterator l = v1.lNodeChildren.listIterator(v1.lNodeChildren.size());
			while (l.hasPrevious()) {
 				_reversePreOrder((RNAnode)l.previous());
			}
		}catch(Exception e) {
			System.out.println(e + " -- "+rotating_pos);
				}
	}
//------------------------------------------------------------------------------------------------
	private double _getScore(RNAnode v1,RNAnode w1){

		// Similarity of two nodes, at most 1, and -1 when their types differ. Stems of lengths 3
		// and 5 give 1 - 2/8 = 0.75. Other types weigh forks by 0.9 and length by 0.1: forks 3 and
		// 4 with equal lengths give 0.9*(1-1/7)+0.1 ≈ 0.871.
		if(!v1.NodeType.getType().equals(w1.NodeType.getType()))
			return -1;
	
		if(v1.NodeType.getType().equals(RNAnodeABC.Stem)){
			double c1 = v1.NodeType.getLength(); 
			double c2 = w1.NodeType.getLength();
			return 1-(Math.abs(c1-c2)/(c1+c2));
		} else {
			//type = multiloop
			double c1 = v1.NodeType.getForks();
			double c2 = w1.NodeType.getForks();
			double d1 = v1.NodeType.getLength();
			double d2 = w1.NodeType.getLength();
			double fork_score =  1-(Math.abs(c1-c2)/(c1+c2));
			// Two zero lengths are equal, so the length part is 1 rather than 0/0.
			double length_score =  (d1+d2 > 0) ? 1-(Math.abs(d1-d2)/(d1+d2)) : 1;
			return fork_score*0.9+length_score*0.1;
		}
 	}

	/**
	* FUNCTION: _RNAconstructTreefromTopology
	*	builds from the internal stack structure the final RNA tree
	*	using the _TreeFromTopology function.
	*/
	private void _RNAconstructTreefromTopology(Stack topologicalStack){
		_TreeFromTopology(topologicalStack, root);
	}  

	/**
	* FUNCTION: _TreefromTopology
	*	recursive function for building a tree from a RNAnode type stack
	*/
	private void _TreeFromTopology(Stack topologicalStack,RNAnode currentNode){
		// Fills currentNode from the top of the stack until it has one fewer child than its forks,
		// recursing into each new child before taking the next, so nodes are added in preorder and
		// the final lastNode is the last in preorder. An empty stack ends the filling at every
		// level of the recursion.
		try{
		 	RNAnodeType tmpNodeType = (RNAnodeType) topologicalStack.peek();
			RNAnode newNode = new RNAnode(tmpNodeType);
 			// A stem, like the root, has two forks and so gets one child.
 			while(currentNode.lNodeChildren.size() < currentNode.NodeType.getForks()-1) {
				addNode(currentNode,newNode);
				currentNode = newNode;
				lastNode = currentNode;
 				topologicalStack.pop();
				_TreeFromTopology(topologicalStack, currentNode);
				currentNode = currentNode.NodeFather;
				tmpNodeType = (RNAnodeType) topologicalStack.peek();
				newNode = new RNAnode(tmpNodeType);
			}
		}catch (EmptyStackException e){
		}
   }
 
	/**
	* FUNCTION: _RNAconstructTopologyFromList
	*	constructs the initial topology of the RNA structure from the vector of parenthesis input
	*/
	private Stack _RNAconstructTopologyFromList(LinkedList inSeq) {

		// Walks the runs once and pushes node types: at each closing run first a MultiLoop for the
		// loop it closes, then a Stem for the paired part, so each stem's loop lies just below it.
		// utilStack holds open runs still waiting for partners; dotStack holds dot runs plus
		// zero-length marker entries, so a closed branch counts as a fork of the loop around it.
		ListIterator inSeqIterator = inSeq.listIterator(0);
		Stack utilStack = new Stack();
		Stack dotStack = new Stack();
		Stack abcStack = new Stack();
		Vector tmpVec = new Vector();
 		int MultyLoopDummyFlag = 0;
	 	int dummyIndex = 0;
	 	boolean flag = false;
 	String parINprev = new String();
		_RNAparenthesisInput parIN = new _RNAparenthesisInput("(",0);
       while (inSeqIterator.hasNext()){
			int MultyLoopSize = 0;
			LinkedList MultiLoopList = new LinkedList();

			// A ')' run followed by a '(' run marks a boundary between sibling branches, so a
			// marker is queued.
			if(flag && parINprev.equals(")") && parIN.getType().equals("(")) 
     			MultyLoopDummyFlag++;
  			if(flag)
				parINprev = parIN.getType();
	 		flag = true;

			parIN = (_RNAparenthesisInput) inSeqIterator.next(); 

			// Pending markers are pushed before the run is handled, tagged with dummyIndex, the
			// index of the innermost open run seen at the last close.
			if(MultyLoopDummyFlag>0)
				dotStack.push(new _RNAparenthesisInput(".",0,dummyIndex));

			if(parIN.getType().equals(".")){
				dotStack.push(parIN);
				MultyLoopDummyFlag = 0;
				continue;
			}
			if(parIN.getType().equals("(")){
				utilStack.push(parIN);
				MultyLoopDummyFlag = 0;
			} else {

				MultyLoopDummyFlag = 0;
				// Collects dot entries whose index is not below that of the innermost open run;
				// their count becomes the loop's forks and their lengths its size and length list.
				while(true){
					if(dotStack.isEmpty())
						break;
						_RNAparenthesisInput dotTmp = (_RNAparenthesisInput) dotStack.peek();
					_RNAparenthesisInput utilTmp = (_RNAparenthesisInput) utilStack.peek();

					dummyIndex = utilTmp.getIndex();
					if(utilTmp.getIndex() > dotTmp.getIndex())
						break;
					tmpVec.add(dotStack.pop());
					MultyLoopSize+=dotTmp.getLength();
					MultiLoopList.add(new Integer(dotTmp.getLength()));
				}
				_RNAparenthesisInput utilTmp = (_RNAparenthesisInput) utilStack.peek();				
				abcStack.push(new RNAnodeType(RNAnodeABC.MultiLoop,MultyLoopSize,tmpVec.size(),MultiLoopList));
				tmpVec.clear();				
				
				utilTmp = (_RNAparenthesisInput) utilStack.pop();
				
				// Runs of unequal length pair only as far as the shorter goes: an open run of 5
				// and a close run of 3 give a stem of 3 and leave 2 open; a longer close run gives
				// a stem of the open length and its reduced remainder is read again through
				// previous().
				if(utilTmp.getLength() > parIN.getLength()) {
					utilTmp.setLength(utilTmp.getLength() - parIN.getLength());
					utilStack.push(utilTmp);	
					abcStack.push(new RNAnodeType(RNAnodeABC.Stem,parIN.getLength(),2,MultiLoopList));
					MultyLoopDummyFlag++;
				} else if (utilTmp.getLength() == parIN.getLength()) {
					abcStack.push(new RNAnodeType(RNAnodeABC.Stem,parIN.getLength(),2,MultiLoopList));
				} else {
					abcStack.push(new RNAnodeType(RNAnodeABC.Stem,utilTmp.getLength(),2,MultiLoopList));
					parIN.setLength(parIN.getLength() - utilTmp.getLength());
					inSeqIterator.previous();
					MultyLoopDummyFlag++;
				}			

				// A marker is queued when the next dot entry is not newer than the innermost open
				// run, or when a stack is empty.
				try{
					if(((_RNAparenthesisInput) dotStack.peek()).getIndex() <= ((_RNAparenthesisInput) utilStack.peek()).getIndex())
						MultyLoopDummyFlag++;

	 				}catch (EmptyStackException e){
					MultyLoopDummyFlag++;
				 }
			}
		}
		return abcStack;
	}

	/**
	* FUNCTION: _RNAseqConvert
	* getting the input file (the RNA sqeuence in parenthesis notation and makes a vector of
	*	_RNAparenthesisInput type from it. Exits on an invalid input character.
	*	-----------------------------------------------------------------------------
	*	in:	the name of the file holding the RNA in form of parenthesis (and dots)
	*	out: LikedList of _RNAparenthesisInput type.
	*/

	private LinkedList _RNAseqConvert(String FileName) {
	
		// Collapses the first line into runs, e.g. '((..)).' becomes ('(',2), ('.',2), (')',2),
		// ('.',1). Each inner loop stops on the first different character, which the outer loop
		// then handles.
		LinkedList inSeq = new LinkedList();

		//getting the input. 
		try{
			BufferedReader fileIN = new BufferedReader( new FileReader(new File(FileName)));
        	int Count=0;
			int in = fileIN.read();

			// Only the first line is read, up to a line break or the end of file (-1). An empty file
			// reads -1 first, which is no accepted character, so the program exits.
			while(in !='\n' && in !='\r' && (in != -1 || inSeq.isEmpty())){
	            if(in != '(' && in != ')' && in != '.' && in != '\n' && in != '\r'){
					System.err.println("invalid input character: " + in + " - exit..."); 
					System.exit(1);
				} else if(in == '('){
				Count++;		
				while((in = fileIN.read()) == '(' )
					Count++;		
				inSeq.add(new _RNAparenthesisInput("(",Count));
				Count = 0;
				} else if(in == ')'){
					Count++;		
					while((in = fileIN.read()) == ')' )
						Count++;		
					inSeq.add(new _RNAparenthesisInput(")",Count));
					Count = 0;
				} else if(in == '.'){
					Count++;		
					while((in = fileIN.read()) == '.' )
						Count++;		
					inSeq.add(new _RNAparenthesisInput(".",Count));
					Count = 0;
				} else if(in == '\n') 		//last char
					break; 
			}
			fileIN.close();
		} catch (IOException e) 
		{	System.err.println("Read File exception"); System.exit(1); }
 		// Wraps the line in one more pair, lengthening an edge run that is already a bracket or
 		// adding a run of one, so the whole structure closes under one outer stem; '.(.)' becomes
 		// '(.(.))'.
 		if(((_RNAparenthesisInput ) inSeq.getFirst()).getType().equals("(")){
			int len = ((_RNAparenthesisInput ) inSeq.getFirst()).getLength();
			((_RNAparenthesisInput ) inSeq.getFirst()).setLength(len+1);
			System.out.println("##22 ");
		}else {
			_RNAparenthesisInput tmp = new _RNAparenthesisInput("(",1);
			tmp.setIndex(0);
			inSeq.addFirst(tmp);
		}
		if(((_RNAparenthesisInput ) inSeq.getLast()).getType().equals(")")){
			int len = ((_RNAparenthesisInput ) inSeq.getLast()).getLength();
			((_RNAparenthesisInput ) inSeq.getLast()).setLength(len+1);
		}else {
			inSeq.addLast(new _RNAparenthesisInput(")",1)); 
			System.out.println("##33 ");
		}
		
		// Reversing the runs and swapping bracket kinds mirrors the structure left to right before
		// the stack is built from it.
		_reverseInSeq(inSeq);

		return inSeq;
	}
	
//-------------------------------------------------------
	private void _reverseInSeq( LinkedList inSeq ) {

		// Refills the list with its runs in reverse order, swapping '(' and ')' and keeping dots
		// and lengths; '(.(.))' becomes '((.).)'.
		LinkedList tmpList = new LinkedList();
		String s;
		int length;
		while(inSeq.size()>0) {
	 		s = ((_RNAparenthesisInput) inSeq.getLast()).getType();
	 		length = ((_RNAparenthesisInput) inSeq.getLast()).getLength();
 			if(!s.equals(".")) {
				if(s.equals("("))
					s = ")";
				else
					s = "(";
			}
			tmpList.add(new _RNAparenthesisInput(s,length));
			inSeq.removeLast();
		}
		
		inSeq.addAll(tmpList);
	}	
	
}  // end of RNAtree class definition
