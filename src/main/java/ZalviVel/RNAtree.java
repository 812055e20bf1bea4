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

public class RNAtree{

	public int PrunCount;			// Counts the stoping condition numbers.
	public Vector Mapping;
	public Hashtable Flipping;		// The nodes whose children were flipped in the best result.
	private boolean mapping;		// a Flag to allow mapping
	private int optimizeHash;		// minimal subtree size whose result is kept in the lookup table
	private int minFlipSubTree;		// the minimal tree that could be flipped
	private boolean rotating;		// a flag for the Rotate child function
	private int maxRotate;
	private boolean lastRotatingCall; // a flag for the Rotate child function
	private int rotating_pos;		// record the current position of reversed PreOrderTree, used for the reversePreOrderTree
	public Vector PreOrderTree= new Vector();//To save the preOrder Vec
	public Vector RevPreOrderTree=new Vector();//To save the preOrder Vec
	private Hashtable LookUpTable;	// saves the result of pairwise calculations to speed the distance algorithm
	private RNAnode root;			// root of the tree
	private RNAnode lastNode;		// The last node in the tree.
	private int size;				// the amount of nodes
	public String TreeName;			// the tree name - read from the input file name

	/**	Constructor of an empty RNAtree.
	 *		creating and initializing all the needed fields
	 */
	public RNAtree(){
		size = 0;
		// The root has forks 2, so it holds exactly one child, the one getFirstNode returns.
		root = new RNAnode(new RNAnodeType(RNAnodeABC.Root, 0, 2, null));
		lastNode = root;
		Mapping = new Vector();
		Flipping = new Hashtable(10);
		PreOrderTree.add(getRoot());		// insert the root to the preorder list
		LookUpTable = new Hashtable(10000);
		mapping = false;
		optimizeHash = 1;
		minFlipSubTree = 0;
		rotating = false;
		lastRotatingCall = false;
		maxRotate = 0;
		rotating_pos = 0;
		PrunCount = 0;
		TreeName= new String("default");
	}

	/** Setting this tree maximum number of rotations, to be used only in the general  distance calculation.
	 */
	public void setMaxRotations(Integer m){
		maxRotate = m;
	}

	/**	Setting the the mapping flag for the tree, by default it will be false.
	 */
	public void setMappingFlag(boolean b){
		mapping = b;
	}

	/** Returns the number of nodes of the current tree.
	 * 	@return  the  number of current nodes int the tree.
	 */
	public int getSize(){
		return size;
	}

	/** Returns the size of the lookup hash table
	 * 	@return  the  number of current elements in the hashTable
	 */
	public int getHashSize(){
		return LookUpTable.size();
	}

	/**Returns the root of the current tree.
	 * @return RNAnode root of the tree.
	 */
	public RNAnode getRoot()
	{ return root; }

	/**Return the first node in the tree, the first child of the tree's root
	 * @return RNAnode the first node in the tree.
	 */
	public RNAnode getFirstNode(){
		return (RNAnode)this.getRoot().lNodeChildren.getFirst();
	}

	/**Returns the last node in the Tree.
	 * @return RNAnode the last node in the Tree.
	 */
	public RNAnode getLastNode(){
		return lastNode;
	}

	/** Find and return the amount of nodes of the RNAtree.(the Tree size)
	* @return  int the amount of nodes of the RNAtree.
	*/
	public int getComplexity(){
		return getSize();
	}

	/**Add the RNAnode n to be a new child of the current RNAtree node.
	 * This method will make the needed changes in the RNAtree:
	 *		- Add the new node to the preOrderSeries.
	 *		- Add the node to the upper node
	 * 		- increment tree size, and set the node preorder index.
	 * @param currentNode The RNAnode in the current tree that the new node will be added his "son"
	 * @param newNode The RNAnode to add the RNAtree.
	 */
	public void addNode(RNAnode currentNode, RNAnode newNode){
		size++;
		// The first added node gets index 1. Nodes are added in preorder and the root sits at
		// position 0, so a node's index equals its position in PreOrderTree.
		newNode.setIndex(getSize());
		currentNode.lNodeChildren.add(newNode);
		newNode.NodeFather= currentNode;
		PreOrderTree.add(newNode);
	}

	/** Build an RNAtree to this tree.
	 * @param fileName The file name to read the RNA sequence from ("()." format).
	 */
	public void RNAtreeBuild(String fileName){
		TreeName=fileName;
		LinkedList inSeq = _RNAseqConvert(fileName);
		Stack topologicalStack =_RNAconstructTopologyFromList(inSeq);
		_RNAconstructTreefromTopology(topologicalStack);
	}

	/** Compare this RNAtree to a second one.
	 * @param T2 The second RNAtree to compare this RNAtree to.
	 * @return double the edit distance.
	 */
	public double RNAtreeEditDistance(RNAtree T2){
		RNAnode v1 = new RNAnode(this.getFirstNode());
		RNAnode v2 = new RNAnode(this.getLastNode());
		RNAnode w1 = new RNAnode(T2.getFirstNode());
		RNAnode w2 = new RNAnode(T2.getLastNode());

		// The tree may be compared again: the lookup table, mapping and flips of an earlier
		// comparison are dropped, and the reversed order is filled again from its start.
		this.LookUpTable.clear();
		this.Mapping.clear();
		this.Flipping.clear();
		this.rotating_pos = 0;
		// Initialize the vector that will contain the reversed order of the tree.
		this.RevPreOrderTree.setSize(this.PreOrderTree.size());
		this._reversePreOrder(this.root);
		// Sized so that any node index 0..size of either tree is a valid slot.
		this.Mapping.setSize(Math.max(this.getSize()+1,T2.getSize()+1));

		return this._RNAtreeEditDistance(this,v1,v2,T2,w1,w2,this.Mapping,this.Flipping);
	}

	/** Get the preceding sibling of a a given RNAnode.
	 * @param v The node to find his left brother (if the last brother it will return null)
	 * @return RNAnode the left brother
	 */
	private RNAnode getPrevSibling(RNAnode v){
		if(v.NodeFather == null)
			return null;

		RNAnode Father = new RNAnode(v.NodeFather);
		// Start the iterator at v so previous gives the sibling just before it. The result is null
		// if v is the first child or the root.
		ListIterator Iter = Father.lNodeChildren.listIterator(Father.lNodeChildren.lastIndexOf(v));
		if(!Iter.hasPrevious()){
			return null;
		}
		return (new RNAnode((RNAnode)Iter.previous()));
	}

	/** Get the preceding of the last child node of a given node, using an external RNAiterator
	 * 	@param v1 A RNAnode in the tree
	 * 	@param v2 the last RNAnode of the subtree
	 * 	@return RNAnode the predecessor of v1 last child.
	 */
	private RNAnode predOfLastChild(RNAtree T, RNAnode v1, RNAnode v2){

		RNAnode prev = new RNAnode(v1);
		// Errors are printed and a copy of v1 is returned.
		try{
		try{
			RNAnode k = ( new RNAnode( (RNAnode)v1.lNodeChildren.getLast() ));
			// Step back from the last child until one lies no later than v2, so a range already
			// cut at v2 is respected.
			while( T.PreOrderTree.indexOf(k) > T.PreOrderTree.indexOf(v2) ){
				k= T.getPrevSibling(k);
			}
			RNAtreeIterator iter = new RNAtreeIterator(T,T.PreOrderTree.indexOf(k));
			prev= iter.Prev();
		}
		catch (Exception e){ System.out.println("Error at PredOfLastChild :" + e + " -- " + v1.getIndex() + " "+ v2.getIndex());}
		}
		catch (Exception e){ System.out.println(" A problem at the PredOfLastChild... :" + e);}
		return prev;
	}

	/** Measure the distance between two trees using a non bottom-up method, with optional rotation of children.
	 * @param T1 the first tree to be compared.
	 * @param v1 the first node in the first tree's subtree to be used for comparison
	 * @param v2 the last node in the first tree's subtree to be used for comparison
	 * @param T2 the second tree to be compared.
	 * @param w1 the first node in the second tree's subtree to be used for comparison
	 * @param w2 the last node in the second tree's subtree to be used for comparison
	 * @param M the traceback vector of the mapping between the two trees
	 * @param F the traceback table of the flipping between the two trees
	 * 	@return double the computed score between the two tree's subtrees
	 */
	private double _RNAtreeEditDistance(RNAtree T1, RNAnode v1, RNAnode v2, RNAtree T2,
													RNAnode w1, RNAnode w2, Vector M , Hashtable F) {
		double t1_to_b2 = -1; // the option to return- the tree one's nodes against the second tree
							  // without the subtrees left of its rightmost children
		double b1_to_t2 = -1; // the option to return- the tree two's nodes against the first tree
							  // without the subtrees left of its rightmost children
		double del = -1;// the option to return- delete the rightmost subtree of the first tree
		double ins = -1;// the option to return- insert the rightmost subtree of the second tree
		double pre = -1;// the option to return- always the pre+pos score, initialized to -1
		double pos = -1;// the option to return- always the pre+pos score, initialized to -1
		double rotate = -1; // the option to return- the score with the children of the first tree rotated
		double score = 0; // a save location of the highest score the algorithm computed

		/* check if the sub tree results are already calculated and in the hashTable and return them
		 * (if they are in the hash they were already computed)
		 */
		try {
			// The key also holds the rotating flag and the rotation budget, so a result found with
			// children flipped, or with another budget, is never reused for a different setting.
			RNAsixTuple tup6= new RNAsixTuple(T1.rotating,T1.maxRotate, v1.getIndex(),v2.getIndex(),w1.getIndex(),w2.getIndex());
			if(LookUpTable.containsKey(tup6.getConc())){
				score = ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).score;
				RNAthreeTuple tmpRNAthreeTuple = (RNAthreeTuple)LookUpTable.get(tup6.getConc());
				F.putAll( tmpRNAthreeTuple.Flip); // put the saved flipping from the previous result
				// save the new mapping on the current mapping
				if(mapping){// if the user asked to save the mapping information
					ListIterator l = ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).Vec.listIterator(0);
					while (l.hasNext()) {
						// Cached mapping entries fill only empty slots; a pair the caller already
						// set is kept.
						if(M.get( l.nextIndex() ) == null)  				/* if place in the vector is null*/
							M.set( l.nextIndex() , l.next() );		/*put the value in it */
						else											/* if the place is occupied*/
							l.next();									/* don't replace it*/
					}
				}// end of mapping condition
			} // end of hash table map check
		else{// if the node pair was not already saved, so calculate it and insert to the hashTable
			if(v1.equals(v2)){ /* the first sub Tree has only one node*/
				if(w1.equals(w2)){ /* the second sub Tree has only one node*/
					if(mapping)// if the user asked to save the mapping information
						M.set(v1.getIndex(),new Integer(w1.getIndex())); /* put the mapping*/
					score = _getScore(v1,w1); /* get the score between the two nodes*/
				}/*end of T2.size==1*/
				else{/* T2 is not a node*/
					// A single node against a larger range: drop the rightmost subtree of the
					// larger side and recurse.
					RNAnode k2 = new RNAnode(predOfLastChild(T2,w1,w2));
					score = _RNAtreeEditDistance(T1,v1,v2,T2,w1,k2,M,F);
				}
			}/* END of T1.size==1*/
			else{/* T1 is not a node*/
				if(w1.equals(w2)){
					RNAnode k1= new RNAnode(predOfLastChild(T1,v1,v2));
					score = _RNAtreeEditDistance(T1,v1,k1,T2,w1,w2,M,F);
				}/*end of T2.size==1*/
				else{ /*both T1 and T2 not nodes*/

					/*init values*/
					Vector M7 = new Vector();
					Hashtable F7 = new Hashtable();
					// The flipped range holds the same nodes only when v1..v2 is the whole subtree
					// of v1, that is when v2 is the node reached from v1 through last children.
					RNAnode subtreeEnd = v1;
					while(!subtreeEnd.lNodeChildren.isEmpty()){ subtreeEnd = (RNAnode)subtreeEnd.lNodeChildren.getLast(); }
					/*try the rotation only if rotations are left and the subtree is big enough*/
					if( subtreeEnd.equals(v2) && (T1.maxRotate > 0) &&(v1.NodeType.getForks() > 2) && (_getMinIndexDiff( T1, v1, v2, T2, w1, w2) > this.minFlipSubTree)){
						// Toggling rotating changes the lookup key for the whole rotated
						// recursion, so its results stay apart from the unrotated ones.
						if(T1.rotating ){
							T1.rotating = false;
						}
						else{
							T1.rotating = true;
						}

						// T1 is this tree on every call: the public entry passes this, and the
						// recursion passes T1 along. This decrement therefore spends T1's budget.
						this.maxRotate--;
						M7 = (Vector)M.clone();
						// After the swap the reversed preorder becomes the preorder. The node at
						// the same offset from v1 in the reversed list is then the end of v1's
						// subtree once the children are flipped.
						int space = this.PreOrderTree.indexOf(v2) - this.PreOrderTree.indexOf(v1);

						RNAnode rv1= v1;
						RNAnode rv2= (RNAnode) RevPreOrderTree.elementAt(this.RevPreOrderTree.indexOf(v1) + space);

						/* rotate the children and recursive call*/
						this._swapOrderVec();
						this._rotateChildrenOrder();
						lastRotatingCall = true;
						rotate = this._RNAtreeEditDistance(T1,rv1,rv2,T2,w1,w2,M7,F7);

						if(rotate > score ){
							score = rotate;
						}

						/* rotate the children to the original order*/
						this.maxRotate++;
						// Undo in reverse order, and restore the budget, before k1 and k2 are
						// found, since they read the unflipped order.
						this._rotateChildrenOrder();
						this._swapOrderVec();
						if(T1.rotating){
							T1.rotating = false;
						}else{
							T1.rotating = true;
						}
					}/* end of the rotate caller*/
					/*	initialize the parameters */

					lastRotatingCall = false;
					// k1 is the node before v1's last child within the range. So v1..k1 is the
					// range without that child's subtree, and k1Next..v2 is that subtree.
					RNAnode k1= new RNAnode(predOfLastChild(T1,v1,v2));
					RNAnode k2= new RNAnode(predOfLastChild(T2,w1,w2));
					// Next is called once here to step past k1, so the following Next gives the
					// node right after it.
					RNAtreeIterator k1Iter = new RNAtreeIterator(T1, T1.PreOrderTree.indexOf(k1));// exclude the k1
					k1Iter.Next();
					RNAtreeIterator k2Iter = new RNAtreeIterator(T2, T2.PreOrderTree.indexOf(k2));// exclude the k2
					k2Iter.Next();
					RNAnode k1Next = new RNAnode(k1Iter.Next());
					RNAnode k2Next = new RNAnode(k2Iter.Next());

					/* Delete the tree one's rightmost subtree*/
					Vector M1 = new Vector();
					Hashtable F1 = new Hashtable();
					if(_getMinIndexDiff(T1,v1,k1,T2,w1,w2)> score){
						M1 = (Vector)M.clone();
						del=_RNAtreeEditDistance(T1,v1,k1,T2,w1,w2,M1,F1);
						if(del > score ){ score = del; }
					}
					else{
						this.PrunCount++;
					}

					/* Delete the tree two's rightmost subtree*/
					Vector M2 = new Vector();
					Hashtable F2 = new Hashtable();
					if(_getMinIndexDiff(T1,v1,v2,T2,w1,k2)>score){
						M2 = (Vector)M.clone();
						ins=_RNAtreeEditDistance(T1,v1,v2,T2,w1,k2,M2,F2);
						if( ins > score ){score=ins;}
					}else{this.PrunCount++;}

					/* the whole first subtree against the rightmost subtree of the second tree*/
					Vector M4 = new Vector();
					Hashtable F4 = new Hashtable();
					if(_getMinIndexDiff(T1,v1,v2,T2,k2Next,w2)>score){
						M4=(Vector)M.clone();
						t1_to_b2=_RNAtreeEditDistance(T1, v1, v2, T2, k2Next, w2, M4, F4);
						if(t1_to_b2>score){score=t1_to_b2;}
					}else{this.PrunCount++;}

					/* the rightmost subtree of the first tree against the whole second subtree*/
					Vector M5 = new Vector();
					Hashtable F5 = new Hashtable();
					if(_getMinIndexDiff(T1,k1Next,v2,T2,w1,w2)>score){
						M5=(Vector)M.clone();
						b1_to_t2=_RNAtreeEditDistance(T1, k1Next, v2, T2, w1, w2, M5, F5);
						if(b1_to_t2>score){score=b1_to_t2;}
					}else{this.PrunCount++;}

					/***************************************************************/
					/* the main part- partition the subtree with a max score */
					/***************************************************************/
					Vector M3 = new Vector();
					Hashtable F3 = new Hashtable();

					// Every node pair scores at most 1, so the smaller range size is a ceiling on
					// what a branch can reach. A branch whose ceiling does not beat the current
					// best is skipped and counted in PrunCount.
					if(_getMinIndexDiff(T1,v1,k1, T2, w1, k2) + _getMinIndexDiff(T1,k1Next,v2, T2, k2Next, w2) > score){

						int bak_maxRotate = maxRotate;

						/*find the split of the rotations with the max score*/
						for(int i=0; i <= bak_maxRotate; i++){

							Vector tmp_M3 = new Vector( M );
							Hashtable tmp_F3 = new Hashtable();
							Hashtable tmp_F3b = new Hashtable();
							maxRotate = i;
							double tmp_pre = _RNAtreeEditDistance(T1,v1,k1,T2,w1,k2, tmp_M3,tmp_F3 );
							maxRotate = bak_maxRotate - i;
							double tmp_pos = _RNAtreeEditDistance(T1,k1Next,v2,T2,k2Next,w2,tmp_M3,tmp_F3b);
							// pre and pos start at -1 each, so the first split whose sum is above
							// -2 is taken.
							if( (tmp_pre + tmp_pos) > (pre + pos) ){
								pre = tmp_pre;
								pos = tmp_pos;
								M3 = (Vector) tmp_M3.clone();
								F3.clear();
								tmp_F3.putAll(tmp_F3b);
								F3.putAll(tmp_F3);
							}
						}// end of the max partition search
						maxRotate = bak_maxRotate;
						if(pre+pos > score){ score=pre+pos;}
					}// end of the max diff cut check if
					else{  this.PrunCount++; }
					/***************************************************************/

					/*update the flipping*/
					if(score == rotate){
						F.putAll(F7);
						// v1 itself is recorded as a flipped node, with its index as both key and
						// value.
						F.put(new Integer(v1.getIndex()),new Integer(v1.getIndex()));

						// save the new mapping on the current mapping
						ListIterator l = M7.listIterator(0);
						while (l.hasNext() && mapping ) {
							M.set( l.nextIndex() , l.next() );
					}}else if(score== (pre+pos)){
						F.putAll(F3);
						// save the new mapping on the current mapping
						ListIterator l = M3.listIterator(0);
						while (l.hasNext() && mapping ) {
							M.set( l.nextIndex() , l.next() );
						}
					}else if(score == ins){
						F.putAll(F2);
						// save the new mapping on the current mapping
						ListIterator l = M2.listIterator(0);
						while (l.hasNext() && mapping) {
							M.set( l.nextIndex() , l.next() );
					}}else if(score == del){
						F.putAll(F1);
						// save the new mapping on the current mapping
						ListIterator l = M1.listIterator(0);
						while (l.hasNext() && mapping) {
							M.set( l.nextIndex() , l.next() );
					}} else if(score == t1_to_b2){
						F.putAll(F4);
						// save the new mapping on the current mapping
						ListIterator l = M4.listIterator(0);
						while (l.hasNext()  && mapping) {
							M.set( l.nextIndex() , l.next() );
					}}else {
						F.putAll(F5);
						// save the new mapping on the current mapping
						ListIterator l = M5.listIterator(0);
						while (l.hasNext()  && mapping) {
							M.set( l.nextIndex() , l.next() );
					}}
				}//end of T2.size !=1
			}/*end of T1.size !=1*/

			/*keep only the results of big enough subtrees in the lookup table*/
			if( _getMinIndexDiff(T1, v1 ,v2 ,T2, w1, w2 )> optimizeHash){
				if(mapping){
					// Only the entries of the nodes in v1..v2 are kept: the rest of M belongs to the
					// caller's other ranges, and a later hit must not copy them.
					Vector rangeM = new Vector();
					rangeM.setSize(M.size());
					for(int p = T1.PreOrderTree.indexOf(v1), end = T1.PreOrderTree.indexOf(v2); p <= end; p++){
						int n = ((RNAnode)T1.PreOrderTree.get(p)).getIndex();
						rangeM.set(n, M.get(n));
					}
					LookUpTable.put(tup6.getConc(),new RNAthreeTuple(score, rangeM , F ));
				}
				else{
					// Without mapping the vector is emptied and the cached entry holds no mapping.
					M.clear();
					LookUpTable.put(tup6.getConc(),new RNAthreeTuple(score,null,F));
				}
			}// end of optimizing hash condition
		}	//end of trying to calculate the distance
	}	catch(Exception e){System.out.println(e);}
		return score;
	}

	/**
	* A function for the algorithm , swap the tree's preOrder and reversed preOrder lists.
	**/
	private void _swapOrderVec(){
		Vector tmpVec = new Vector(this.PreOrderTree);
		this.PreOrderTree = this.RevPreOrderTree;
		this.RevPreOrderTree = tmpVec;
	}


	/**
	* Helping function for the prune part of this algorithm,
	* returns the size of the smaller of the two subtree ranges.
	*/
	private double _getMinIndexDiff(RNAtree T1, RNAnode v1, RNAnode v2, RNAtree T2, RNAnode w1 ,RNAnode w2)
	{
		// Example: positions 3..7 and 10..12 give min(4, 2) + 1 = 3.
		int Iv1 = T1.PreOrderTree.indexOf( v1 );
		int Iv2 = T1.PreOrderTree.indexOf( v2 );
		int Iw1 = T2.PreOrderTree.indexOf( w1 );
		int Iw2 = T2.PreOrderTree.indexOf( w2 );
		return Math.min((Iv2-Iv1),(Iw2-Iw1))+1;
	}


	/**
	* Assistance function for the rotation test. iterate over the preOrder vector and for each node revert his childrens
	* (used for flipping test)
	**/
	private void _rotateChildrenOrder(){
		// Every node's children are flipped, not only v1's.
		ListIterator iter = this.PreOrderTree.listIterator(0);
		while(iter.hasNext())
			_reverseChildren(((RNAnode) iter.next()).lNodeChildren);
	}


	/**
	* Assistance function for the rotation test. revert this node child linked list to the opposite order of the children
	**/
	private void _reverseChildren(LinkedList list){
		// With fewer than two children, the order is the same either way.
		if(list.size() < 2){return;}

		LinkedList L = new LinkedList(list);
		list.clear();

		ListIterator iter = L.listIterator(L.size());
		while(iter.hasPrevious()){
			list.add(iter.previous());
		}
	}


	/**
	* Fill the reversed preOrder vector, visiting the children of each node from the last to the first.
	**/
	private void _reversePreOrder(RNAnode v1){
		try{
			this.RevPreOrderTree.setElementAt(v1,this.rotating_pos);
			if(this.rotating_pos == this.RevPreOrderTree.size()){
				return;
			}

			this.rotating_pos++;
			// Children are visited last to first, giving the preorder of the tree with every
			// node's children flipped.
			ListIterator l = v1.lNodeChildren.listIterator(v1.lNodeChildren.size());
			while(l.hasPrevious()){
				_reversePreOrder( (RNAnode)l.previous() );
			}
		} catch(Exception e){ System.out.println(e+ " -- "+ this.rotating_pos);}
	}


	/**
	* Return the score for the current pair nodes in the normal distance algorithm.
	**/

	private double _getScore(RNAnode v1, RNAnode w1){
		// Different node types score -1. Equal nodes score 1, the highest any pair can get.
		if(!v1.NodeType.getType().equals(w1.NodeType.getType())){return -1;}
		if(v1.NodeType.getType().equals(RNAnodeABC.Stem)){
			double c1 = v1.NodeType.getLength();
			double c2 = w1.NodeType.getLength();

			// The stem score compares lengths. For example, lengths 3 and 5 give 1 - 2/8 = 0.75.
			return ( 1-(Math.abs(c1-c2)/(c1+c2)) );
		}
		double c1 = v1.NodeType.getForks();
		double c2 = w1.NodeType.getForks();

		double d1 = v1.NodeType.getLength();
		double d2 = w1.NodeType.getLength();

		// Other types weigh forks by 0.9 and length by 0.1. Forks 3 and 2 with both lengths 0 give
		// 0.9 * 0.8 + 0.1 * 1 = 0.82.
		double fork_score = 1 - ( (Math.abs(c1-c2))/(c1+c2) );
		double length_score = 1;
		// Two zero lengths would divide by zero, so the length part stays 1: equal lengths.
		if( (d1+d2) >0){
			length_score = 1 - ( (Math.abs(d1-d2))/(d1+d2) );
		}

		System.out.println("###length_score " + length_score);
		return ( ( 0.9 * fork_score ) + (0.1 * length_score) );
	}


	/**
	* read all the RNAnodes from the Stack and construct the Tree from it
	**/

	private void _RNAconstructTreefromTopology(Stack topologicalStack){
		_TreeFromTopology(topologicalStack, this.root);
	}

	/** This function (Recursive) will re-build the RNAtree structure from the topology Stack
	* */

	private void _TreeFromTopology(Stack topologicalStack, RNAnode currentNode){

		// peek on an empty stack throws, which ends the loop in every recursion frame at once.
		try{
			RNAnodeType tmpNodeType = (RNAnodeType)topologicalStack.peek();
			RNAnode newNode = new RNAnode(tmpNodeType);
			// A node takes forks - 1 children, so the root and each Stem, with forks 2, get one
			// child.
			while(currentNode.lNodeChildren.size() < currentNode.NodeType.getForks() - 1){
				this.addNode(currentNode , newNode);
				currentNode= newNode;
				// lastNode ends as the node added last, which is the last one in preorder.
				this.lastNode =currentNode;
				topologicalStack.pop();
				_TreeFromTopology(topologicalStack,currentNode);
				// Go back up once the child's subtree is filled, so the next child goes to the
				// same parent.
				currentNode= currentNode.NodeFather;
				tmpNodeType = (RNAnodeType)topologicalStack.peek();
				newNode = new RNAnode(tmpNodeType);
			}
		} catch(EmptyStackException e){} // When the stack is empty finish
	}


	/**
	* RNAconstructTopologyFromList is a function that will read the parenthesis input
	* and create the tree structure from it.
	* It puts on the returned stack all the stem and multi loop node types with their lengths.
	**/

	private Stack _RNAconstructTopologyFromList(LinkedList inSeq){
		ListIterator inSeqIterator = inSeq.listIterator(0);
		Stack utilStack = new Stack(), dotStack = new Stack(), abcStack = new Stack();
		/* init vector and index and all the rest*/

		Vector tmpVec = new Vector();
		int MultyLoopDummyFlag = 0,dummyIndex = 0;
		boolean flag = false;
		String parINprev = new String();
		_RNAparenthesisInput parIN=new _RNAparenthesisInput("(",0);

		while(inSeqIterator.hasNext()){
			int MultyLoopSize=0;
			LinkedList MultiLoopList = new LinkedList();
	            if(flag && parINprev.equals(")") && parIN.getType().equals("(") ){MultyLoopDummyFlag++;}
            if(flag)
                parINprev=parIN.getType();
            flag=true;
            parIN = (_RNAparenthesisInput)inSeqIterator.next();
			// Dummy dots have length 0. They add a fork to the MultiLoop built below but nothing
			// to its length.
			if(MultyLoopDummyFlag > 0) {dotStack.push(new _RNAparenthesisInput(".",0,dummyIndex));}

			if(parIN.getType().equals(".")){
				dotStack.push(parIN);
				MultyLoopDummyFlag = 0;
				continue;
			}

			if(parIN.getType().equals("(")){
				utilStack.push(parIN);
				MultyLoopDummyFlag = 0;
				continue;
			}

			MultyLoopDummyFlag = 0;
			while(!dotStack.isEmpty()){
				_RNAparenthesisInput dotTmp = (_RNAparenthesisInput)dotStack.peek();
				_RNAparenthesisInput utilTmp = (_RNAparenthesisInput)utilStack.peek();
				dummyIndex = utilTmp.getIndex();
				// Only dots at or after the innermost open run belong to this loop; earlier dots
				// stay for an outer one.
				if(utilTmp.getIndex() <= dotTmp.getIndex()){
					tmpVec.add(dotStack.pop());
					MultyLoopSize += dotTmp.getLength();
					MultiLoopList.add(new Integer(dotTmp.getLength()));
				}else break;
			}// end of dotStack is empty loop

			_RNAparenthesisInput utilTmp = (_RNAparenthesisInput)utilStack.peek();

			// The MultiLoop's forks equal the number of dot entries taken, dummies included.
			abcStack.push(new RNAnodeType(RNAnodeABC.MultiLoop, MultyLoopSize, tmpVec.size(),MultiLoopList));

			tmpVec.clear();
			utilTmp = (_RNAparenthesisInput)utilStack.pop();
			// The stem length is the overlap of the two runs. For example, "(((" closed by "))"
			// gives a stem of 2 and leaves "(" open. A longer close run is shortened and read
			// again.
			if(utilTmp.getLength() > parIN.getLength()){
				utilTmp.setLength(utilTmp.getLength() - parIN.getLength());
				utilStack.push(utilTmp);
				abcStack.push(new RNAnodeType(RNAnodeABC.Stem, parIN.getLength(), 2,MultiLoopList));
				MultyLoopDummyFlag++;
				}else if(utilTmp.getLength() == parIN.getLength()){
					abcStack.push(new RNAnodeType(RNAnodeABC.Stem, parIN.getLength(), 2,MultiLoopList));
					}else{
						abcStack.push(new RNAnodeType(RNAnodeABC.Stem, utilTmp.getLength(), 2,MultiLoopList));
						parIN.setLength(parIN.getLength()-utilTmp.getLength());
						// previous after next steps back over the same entry, so the shortened
						// close run is returned again.
						inSeqIterator.previous();
						MultyLoopDummyFlag++;
					}

			try{
				if(((_RNAparenthesisInput)dotStack.peek()).getIndex() <= ((_RNAparenthesisInput)utilStack.peek()).getIndex())
					MultyLoopDummyFlag++;
			}catch(EmptyStackException e ){MultyLoopDummyFlag++;}

			}// end of the inSeqIterator over the inSeq

		return abcStack;
	}



    /**
    * RNAseqConvert is a function that will read the RNA input in the parenthesis format and return
    * the same input in a compressed format (runs of equal characters) which is easier to work with.
	 * It wraps the whole sequence in an extra pair and reverses it.
	 * Any character other than "(", ")", "." or an end of line stops the program.
	 **/

     private LinkedList  _RNAseqConvert(String FileName){
     	LinkedList inSeq= new LinkedList();
     	try (BufferedReader fileIN= new BufferedReader(new FileReader(new File(FileName)))) {
		   	int Count = 0;
		   	int in= fileIN.read();

           do{
               // 40, 41, 46, 10 and 13 are the codes of "(", ")", ".", line feed and carriage
               // return, and -1 the end of a file whose line has no line break. Reading stops at
               // the first line end; an empty file is invalid.
               if( (in != 40) && (in != 41) && (in != 46) && (in != 10) && (in != 13) && (in != -1 || inSeq.isEmpty())){
                   System.err.println( ("invalid input character: "+ in +" - exit..."));
                   System.exit(1);
               }
               if(in == 10 || in == 13 || in == -1)
 					break;

               // These checks are not else-if. The character that ended one run is still in "in"
               // and is handled by the next check or at the top of the loop.
               if(in == 40){
                   Count++;
                   while(true){
                       in = fileIN.read();
                       if(in != 40){
                           inSeq.add( new _RNAparenthesisInput("(",Count) );
                           Count=0;
                           break;
                       }
                       Count++;
                   }
               }
                 if(in == 41){
                   Count++;
                   while(true){
                        in = fileIN.read();
                        if(in!= 41){
                           inSeq.add( new _RNAparenthesisInput(")",Count) );
                           Count=0;
                           break;
                       }
                        Count++;
					}
                 }
               if(in == 46){
                   Count++;
                   while(true){
                        in = fileIN.read();

                       if(in != 46){
                           inSeq.add( new _RNAparenthesisInput(".",Count) );
                           Count=0;
                           break;
                       }
                       Count++;
                   }
               }
            }while(true);
           }catch (IOException e){    System.err.println("Read File exception"); System.exit(1);}

           // Wrap the sequence in one more pair. An existing edge run is lengthened instead, so
           // runs stay merged.
           if(((_RNAparenthesisInput)inSeq.getFirst()).getType().equals("(")){
           	int len = ((_RNAparenthesisInput)inSeq.getFirst()).getLength()+1;
           	((_RNAparenthesisInput)inSeq.getFirst()).setLength(len);
           	System.out.println("##11 ");
           }else{
           	_RNAparenthesisInput tmp = new _RNAparenthesisInput("(",1);
           	tmp.setIndex(0);
           	inSeq.addFirst( tmp);
           	System.out.println("##22 ");
           }
           if(((_RNAparenthesisInput)inSeq.getLast()).getType().equals(")")){
           	int len = ((_RNAparenthesisInput)inSeq.getLast()).getLength()+1;
			((_RNAparenthesisInput)inSeq.getLast()).setLength(len);
           	System.out.println("##33 ");
			}else{
				inSeq.addLast( new _RNAparenthesisInput(")",1));
           		System.out.println("##44 ");
				}

			// The order is reversed and "(" and ")" swap, so a balanced sequence stays balanced.
			_reverseInSeq(inSeq);
		 	return inSeq;
    }

	/** a helping function to the _RNAseqConvert
     * This function reverses the order of the inSeq, and every left parenthesis becomes a right one and vice versa.
     **/

	private void _reverseInSeq( LinkedList inSeq ){
		LinkedList tmpList = new LinkedList();
		// Taking from the end and appending builds the reversed list, which then replaces the
		// contents of inSeq.
		while(inSeq.size()>0){
			String s = ((_RNAparenthesisInput)inSeq.getLast()).getType();
			int length = ((_RNAparenthesisInput)inSeq.getLast()).getLength();
			if(!(s.equals(".")) ){
				if(s.equals("(")){
					s=")";
				} else {
					s="(";
				}
			}
			tmpList.add( new _RNAparenthesisInput(s,length));
			inSeq.removeLast();
		}
		inSeq.addAll(tmpList);
	}
}
