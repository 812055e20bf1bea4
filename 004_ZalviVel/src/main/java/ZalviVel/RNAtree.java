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
	 * A fork count of 2 means the root takes exactly one child, the outermost stem.
	 */
	private RNAnode root = new RNAnode(new RNAnodeType(RNAnodeABC.Root, 0, 2, null));
	private RNAnode lastNode = root;
	private int size = 0;
	/**
	 * Keys are the concatenated six-tuple from _RNAtreeEditDistance, and values hold the score,
	 * mapping and flips for that range.
	 */
	private Hashtable LookUpTable;
	private boolean mapping;
	private int optimizeHash;
	private int minFlipSubTree;
	private boolean rotating; // used for rotation
	private int maxRotate; // defines the number of allowed rotations
	private boolean lastRotatingCall; // set while inside a rotating call
	private int rotating_pos;
	public int PrunCount;
	public Vector Mapping; // holds the nodes mapping
	/**
	 * Key and value are both the index of a node whose children were used in reversed order.
	 */
	public Hashtable Flipping;
	public Vector PreOrderTree = new Vector();
	public Vector RevPreOrderTree = new Vector();
	public String TreeName;
	
	public RNAtree() {
		Mapping = new Vector();
		Flipping = new Hashtable(10);
		PreOrderTree.add(getRoot());
		LookUpTable = new Hashtable(10000); // initial capacity for the score
		// entries
		mapping = false;
		optimizeHash = 1; // only subtrees whose minimal index difference
		// is larger than this are saved to the
		// lookup table
		minFlipSubTree = 0; // better to be the same as optimizeHash or less
		rotating = false;
		lastRotatingCall = false;
		maxRotate = 0; // set rotate number. 0 for no rotation. anything else will cause
		// performance hit
		rotating_pos = 0;
		PrunCount = 0;
		TreeName ="default";
	}

	public void setMaxRotations(Integer m) {
		maxRotate = m;
	}
	
	public void setMappingFlag(boolean b) {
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

	public RNAnode getFirstNode() {
		return (RNAnode) getRoot().lNodeChildren.getFirst();
	}

	public RNAnode getLastNode() {
		return lastNode;
	}

	public int getComplexity()
	{
		return getSize();
	}
	
	/**
	 * Indices start at 1 and follow insertion order. With the root at position 0, each node's
	 * index equals its position in PreOrderTree.
	 */
	public void addNode(RNAnode currentNode, RNAnode newNode) {
		size++;
		newNode.setIndex(getSize());
		currentNode.lNodeChildren.add(newNode);
		newNode.NodeFather = currentNode;
		PreOrderTree.add(newNode);
	}

	public void RNAtreeBuild(String fileName) {
		TreeName = fileName;
		// read in the topology
		LinkedList inSeq = _RNAseqConvert(fileName);
		// converting the inSeq list to a liniar stack with abstruct data
		Stack topologicalStack = _RNAconstructTopologyFromList(inSeq);
		// construct the tree out of the stack
		_RNAconstructTreefromTopology(topologicalStack);
	}

	public double RNAtreeEditDistance(RNAtree T2) {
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
		// setElementAt needs existing slots, so the reversed order is sized to match the pre-order
		// first. Mapping is sized so that set() by the largest node index of either tree stays in
		// range.
		RevPreOrderTree.setSize(PreOrderTree.size());
		_reversePreOrder(this.root);
		Mapping.setSize(Math.max(getSize() + 1, T2.getSize() + 1));
		return _RNAtreeEditDistance(this, v1, v2, T2, w1, w2, Mapping, Flipping);

	}

	private RNAnode getPrevSibling(RNAnode v) {
		if (v.NodeFather == null)
			return null;
		RNAnode Father = new RNAnode(v.NodeFather);
		ListIterator Iter = Father.lNodeChildren.listIterator(Father.lNodeChildren
				.lastIndexOf(v));
		if (!Iter.hasPrevious())
			return null;
		return new RNAnode((RNAnode) Iter.previous());
	}

	/**
	 * Steps back from v1's last child until it lies at or before v2 in pre-order, then takes the
	 * previous node through the iterator. On any exception the copy of v1 is returned instead.
	 */
	private RNAnode predOfLastChild(RNAtree T, RNAnode v1, RNAnode v2) {
		RNAnode k;
		RNAnode prev = new RNAnode(v1);
		try {
			try {
				k = new RNAnode((RNAnode) v1.lNodeChildren.getLast());
				while (T.PreOrderTree.indexOf(k) > T.PreOrderTree.indexOf(v2))
					k = T.getPrevSibling(k);
				RNAtreeIterator iter = new RNAtreeIterator(T, T.PreOrderTree.indexOf(k));
				prev = iter.Prev();
			} catch (Exception e) {
				System.out.println("Error at PredOfLastChild :" + e 
						+ " -- " + v1.getIndex() + " " + v2.getIndex());
			}
		} catch (Exception e) {
			System.out.println(" A problem at the PredOfLastChild... :" + e);
		}

		return prev;
	}

	/**
	 * Returns the best similarity of the pre-order range v1..v2 of T1 against w1..w2 of T2, where
	 * higher is better. Results are memoised under the rotation flag, the remaining rotation
	 * budget and the four indices. Any state that changes a result therefore has to be part of
	 * that key.
	 */
	private double _RNAtreeEditDistance(RNAtree T1, RNAnode v1, RNAnode v2,
			RNAtree T2, RNAnode w1, RNAnode w2, Vector M, Hashtable F) {

		double del, ins, t1_to_b2, b1_to_t2, pre, pos, score, rotate;
		score = 0;
		del = ins = t1_to_b2 = b1_to_t2 = pre = pos = rotate = -1;
		try {
		RNAsixTuple tup6 = new RNAsixTuple(T1.rotating, T1.maxRotate , v1.getIndex(), v2.getIndex(), w1.getIndex(),
				w2.getIndex());
		if (LookUpTable.containsKey(tup6.getConc())) {
			score = ((RNAthreeTuple) LookUpTable.get(tup6.getConc())).score;
			RNAthreeTuple tmpRNAthreeTuple = (RNAthreeTuple) LookUpTable.get(tup6.getConc());
			F.putAll(tmpRNAthreeTuple.Flip); 
			
			// On a hit only empty slots of M are filled, so pairs already set by the caller win
			// over cached ones. Without mapping, the cached score is returned at the end.
			if (mapping) {
				ListIterator l = ((RNAthreeTuple) LookUpTable.get(tup6.getConc())).Vec
						.listIterator(0);
				while (l.hasNext()) {
					if (M.get(l.nextIndex()) == null)
						M.set(l.nextIndex(), l.next());
					else
						l.next();
				}
				return score;
			}
		} // close if has key

		else {
			if (v1.equals(v2)) {
				if (w1.equals(w2)) {
					if (mapping)
						M.set(v1.getIndex(), new Integer(w1.getIndex()));
					score = _getScore(v1, w1);
				} else {
					RNAnode k2 = new RNAnode(predOfLastChild(T2, w1, w2));
					score = _RNAtreeEditDistance(T1, v1, v2, T2, w1, k2, M, F);
				}
			} else {
				if (w1.equals(w2)) {
					RNAnode k1 = new RNAnode(predOfLastChild(T1, v1, v2));
					score = _RNAtreeEditDistance(T1, v1, k1, T2, w1, w2, M, F);
				} else {
					// rotate section
					Vector M7 = new Vector();
					Hashtable F7 = new Hashtable();

					// The flipped range holds the same nodes only when v1..v2 is the whole subtree
					// of v1, that is when v2 is the node reached from v1 through last children.
					RNAnode subtreeEnd = v1;
					while(!subtreeEnd.lNodeChildren.isEmpty()){ subtreeEnd = (RNAnode)subtreeEnd.lNodeChildren.getLast(); }
					if (subtreeEnd.equals(v2) && T1.maxRotate > 0 && v1.NodeType.getForks() > 2
							&& _getMinIndexDiff(T1, v1, v2, T2, w1, w2) > minFlipSubTree) {
						// Toggling rotating changes the cache key, so scores for the mirrored
						// order are stored apart from the normal ones. The same toggle is undone
						// after the call.
						if (T1.rotating)
							T1.rotating = false;
						else
							T1.rotating = true;

						// The budget enters the cache key through T1.maxRotate, and T1 is this
						// tree in every call here. It must be lowered before the recursive call
						// and restored after it.
						maxRotate--;

						M7 = (Vector) M.clone();

						// rv2 lies as many pre-order steps from v1 in the mirrored order as v2
						// does in the normal one, so the range keeps its size.
						int space = PreOrderTree.indexOf(v2) - PreOrderTree.indexOf(v1);
						RNAnode rv1 = v1;
						RNAnode rv2 = (RNAnode) RevPreOrderTree.elementAt(RevPreOrderTree.indexOf(v1)
								+ space);
						// Both the order vectors and every child list are mirrored for the call,
						// then reversed again in the opposite order. Skipping either restore
						// leaves the tree mirrored for all later calls.
						_swapOrderVec();
						_rotateChildrenOrder();
						lastRotatingCall = true;
						rotate = _RNAtreeEditDistance(T1, rv1, rv2, T2, w1, w2, M7, F7);
						if (rotate > score)
							score = rotate;
						maxRotate++;
						// restore the original order
						_rotateChildrenOrder();
						_swapOrderVec();

						if (T1.rotating)
							T1.rotating = false;
						else
							T1.rotating = true;

					} // end rotation section

					lastRotatingCall = false;
					RNAnode k1 = new RNAnode(predOfLastChild(T1, v1, v2));
					RNAnode k2 = new RNAnode(predOfLastChild(T2, w1, w2));
					RNAtreeIterator k1Iter = new RNAtreeIterator(T1, T1.PreOrderTree
							.indexOf(k1));
					k1Iter.Next();
					RNAtreeIterator k2Iter = new RNAtreeIterator(T2, T2.PreOrderTree
							.indexOf(k2));
					k2Iter.Next();

					RNAnode k1Next = new RNAnode(k1Iter.Next());
					RNAnode k2Next = new RNAnode(k2Iter.Next());

					// 1
					Vector M1 = new Vector();
					Hashtable F1 = new Hashtable();

					// Each matched pair scores at most 1, so the node count of the shorter range
					// bounds what a branch can reach. A branch is skipped, and counted in
					// PrunCount, when that bound cannot beat the current score.
					if (_getMinIndexDiff(T1, v1, k1, T2, w1, w2) > score) {

						M1 = (Vector) M.clone(); // send a copy of M, because
						// sending the object itself would
						// give the last union of vec1 and vec2
						del = _RNAtreeEditDistance(T1, v1, k1, T2, w1, w2, M1, F1);
						if (del > score)
							score = del;
					}

					else
						PrunCount++;

					// 2
					Vector M2 = new Vector();
					Hashtable F2 = new Hashtable();
					if (_getMinIndexDiff(T1, v1, v2, T2, w1, k2) > score) {

						M2 = (Vector) M.clone();
						ins = _RNAtreeEditDistance(T1, v1, v2, T2, w1, k2, M2, F2);
						if (ins > score)
							score = ins;
					}

					else
						PrunCount++;

					// 3

					Vector M4 = new Vector();
					Hashtable F4 = new Hashtable();
					if (_getMinIndexDiff(T1, v1, v2, T2, k2Next, w2) > score) {

						M4 = (Vector) M.clone();
						t1_to_b2 = _RNAtreeEditDistance(T1, v1, v2, T2, k2Next, w2, M4, F4);
						if (t1_to_b2 > score)
							score = t1_to_b2;
					}

					else
						PrunCount++;

					// 4
					Vector M5 = new Vector();
					Hashtable F5 = new Hashtable();
					if (_getMinIndexDiff(T1, k1Next, v2, T2, w1, w2) > score) {

						M5 = (Vector) M.clone();
						b1_to_t2 = _RNAtreeEditDistance(T1, k1Next, v2, T2, w1, w2, M5, F5);
						if (b1_to_t2 > score)
							score = b1_to_t2;
					}

					else
						PrunCount++;

				
					// 5 //[f(i,j) + f(j,k) + f (k, l)]
					Vector M3 = new Vector();
					Hashtable F3 = new Hashtable();
					if (_getMinIndexDiff(T1, v1, k1, T2, w1, k2) + _getMinIndexDiff(T1, k1Next, v2, T2, k2Next, w2)  > score) {

						// The rotation budget is split between the halves, i for the left and the
						// rest for the right, trying every split from 0 to the full budget. Both
						// halves write into the same tmp_M3, so it ends with the union of both
						// mappings.
						int bak_maxRotate = maxRotate;
						for(int i = 0; i <= bak_maxRotate; i++) {
							Vector tmp_M3 = new Vector(M);
							Hashtable tmp_F3 = new Hashtable();
							Hashtable tmp_F3b = new Hashtable();
						
							// try shifting rotaion from (f_left = i, )
							// to (f_right = defaults - f_left)
							maxRotate = i;
							double tmp_pre = _RNAtreeEditDistance(T1, v1, k1, T2, w1, k2, tmp_M3, tmp_F3);
							maxRotate = bak_maxRotate - i;
							double tmp_pos = _RNAtreeEditDistance(T1, k1Next, v2, T2, k2Next, w2, tmp_M3, tmp_F3b);					
						
							// Only a strictly better sum replaces the kept split, so on a tie the
							// smaller left budget stays.
							if(tmp_pre + tmp_pos > pre + pos) {
								pre = tmp_pre;
								pos = tmp_pos;
								M3 = (Vector) tmp_M3.clone();
								F3.clear();
								tmp_F3.putAll(tmp_F3b);
								F3.putAll(tmp_F3);
							}
						} // end for loop
						maxRotate = bak_maxRotate; // restore

						if (pre + pos > score)
							score = pre + pos;
					}

					else
						PrunCount++;
										

					
					// save the tree that gave best score

					if (score == rotate) { 
						F.putAll(F7);
						F.put(new Integer(v1.getIndex()), new Integer(v1.getIndex()));
						
						ListIterator l = M7.listIterator(0);
						while (l.hasNext() && mapping)
							M.set(l.nextIndex(), l.next());

					}
					
					
					else if (score == pre + pos) {
						F.putAll(F3);

						// JOIN VECTORS
						ListIterator l = M3.listIterator(0);
						while (l.hasNext() && mapping)
							M.set(l.nextIndex(), l.next());
					}
					

					else if (score == ins) {
						F.putAll(F2);
						

						// JOIN VECTORS
						ListIterator l = M2.listIterator(0);
						while (l.hasNext() && mapping)
							M.set(l.nextIndex(), l.next());
					} else if (score == del) {
						F.putAll(F1);

						// JOIN VECTORS
						ListIterator l = M1.listIterator(0);
						while (l.hasNext() && mapping)
							M.set(l.nextIndex(), l.next());
					}

					else if (score == t1_to_b2) {
						F.putAll(F4);
						

						// JOIN VECTORS
						ListIterator l = M4.listIterator(0);
						while (l.hasNext() && mapping)
							M.set(l.nextIndex(), l.next());
					} else {
						F.putAll(F5);
						

						// JOIN VECTORS
						ListIterator l = M5.listIterator(0);
						while (l.hasNext() && mapping)
							M.set(l.nextIndex(), l.next());
					}
				}

			}
			
			
			// Only ranges where both sides hold at least two nodes are cached, since optimizeHash
			// is 1. Without mapping the entry keeps no vector and M is emptied.
			if (_getMinIndexDiff(T1, v1, v2, T2, w1, w2) > optimizeHash) {
				if (mapping) {
					// Only the entries of the nodes in v1..v2 are kept: the rest of M belongs to the
					// caller's other ranges, and a later hit must not copy them.
					Vector rangeM = new Vector();
					rangeM.setSize(M.size());
					for(int p = T1.PreOrderTree.indexOf(v1), end = T1.PreOrderTree.indexOf(v2); p <= end; p++){
						int n = ((RNAnode)T1.PreOrderTree.get(p)).getIndex();
						rangeM.set(n, M.get(n));
					}
					LookUpTable.put(tup6.getConc(), new RNAthreeTuple(score, rangeM, F));
				} else {
					M.clear();
					LookUpTable.put(tup6.getConc(), new RNAthreeTuple(score, null, F));
				}
			}
		} // close else

		}catch(Exception e) {
			System.out.println(e);
		}
		return score;
	}

	private void _swapOrderVec() {
		Vector tmpVec = new Vector(PreOrderTree);
		PreOrderTree = RevPreOrderTree;
		RevPreOrderTree = tmpVec;
	}

	/**
	 * Counts the nodes in the shorter of the two pre-order ranges. For example, v1 at 3, v2 at 7,
	 * w1 at 2 and w2 at 4 give min(4, 2) + 1 = 3.
	 */
	private double _getMinIndexDiff(RNAtree T1, RNAnode v1, RNAnode v2, RNAtree T2, RNAnode w1,
			RNAnode w2) {
		int Iv1 = T1.PreOrderTree.indexOf(v1);
		int Iv2 = T1.PreOrderTree.indexOf(v2);
		int Iw1 = T2.PreOrderTree.indexOf(w1);
		int Iw2 = T2.PreOrderTree.indexOf(w2);

		return Math.min(Iv2 - Iv1, Iw2 - Iw1) + 1;
	}

	private void _rotateChildrenOrder() {
		ListIterator iter = PreOrderTree.listIterator(0);
		while (iter.hasNext()) {
			RNAnode node = (RNAnode) iter.next();
			_reverseChildren(node.lNodeChildren);
		}
	}

	/**
	 * Works in place so the node keeps the same list object.
	 */
	private void _reverseChildren(LinkedList list) {
		if(list.size() < 2)
			return;
		LinkedList L = new LinkedList(list); // copy of the list
		list.clear();
		ListIterator iter = L.listIterator(L.size());
		while (iter.hasPrevious())
			list.add(iter.previous());
	}

	/**
	 * Visiting children last to first yields the pre-order of the mirrored tree, which
	 * _swapOrderVec installs during a rotation.
	 */
	private void _reversePreOrder(RNAnode v1) {
		try {
			RevPreOrderTree.setElementAt(v1, rotating_pos);
			if (rotating_pos == RevPreOrderTree.size())
				return;
			rotating_pos++;
			ListIterator l = v1.lNodeChildren.listIterator(v1.lNodeChildren.size());
			while (l.hasPrevious())
				_reversePreOrder((RNAnode) l.previous());
			return;
		} catch (Exception e) {
			System.out.println(e + " -- " + rotating_pos);
		}
		return;
	}

	/**
	 * Nodes of different types score -1, and equal types score at most 1. Two stems of lengths 4
	 * and 6 give 1 - 2/10 = 0.8. Two loops with forks 3 and 3 and lengths 2 and 6 give 0.9 * 1 +
	 * 0.1 * 0.5 = 0.95.
	 */
	private double _getScore(RNAnode v1, RNAnode w1) {

		double c1, c2, d1, d2, score, fork_score, length_score;

		if (!v1.NodeType.getType().equals(w1.NodeType.getType()))
			score = -1;
		else if (v1.NodeType.getType().equals(RNAnodeABC.Stem)) {
			c1 = v1.NodeType.getLength();
			c2 = w1.NodeType.getLength();
			score = (1 - (Math.abs(c1 - c2) / (c1 + c2)));

		} else { // 90% forks, 10% length
			c1 = v1.NodeType.getForks();
			c2 = w1.NodeType.getForks();
			d1 = v1.NodeType.getLength();
			d2 = w1.NodeType.getLength();

			fork_score = (1.0 - (Math.abs(c1 - c2) / (c1 + c2)));
			// Two zero lengths are equal, so the length part is 1 rather than 0/0.
			length_score = (d1 + d2 > 0) ? (1.0 - (Math.abs(d1 - d2) / (d1 + d2))) : 1.0;

			score = (fork_score * 0.9) + (length_score * 0.1);

		}

		return score;
	}

	private void _RNAconstructTreefromTopology(Stack topologicalStack) {
		_TreeFromTopology(topologicalStack, root);

	}

	/**
	 * A node takes children until it has getForks() - 1 of them, and each child consumes the next
	 * stack entry. An empty stack ends the build through EmptyStackException, leaving lastNode as
	 * the last node in pre-order.
	 */
	private void _TreeFromTopology(Stack topologicalStack, RNAnode currentNode) {

		// buiding tree from stack

		try {
			RNAnodeType tmpNodeType = (RNAnodeType) topologicalStack.peek();

			RNAnode newNode = new RNAnode(tmpNodeType);

			while (currentNode.lNodeChildren.size() < currentNode.NodeType.getForks() - 1) {
				addNode(currentNode, newNode);

				currentNode = newNode;
				lastNode = currentNode;
				topologicalStack.pop();

				_TreeFromTopology(topologicalStack, currentNode);

				currentNode = currentNode.NodeFather;
				tmpNodeType = (RNAnodeType) topologicalStack.peek();
				newNode = new RNAnode(tmpNodeType);

			} // end while

		} catch (EmptyStackException e) {
			// the stack is exhausted, the tree is complete
		} // end try-catch
	}

	// construct a topology stack from parenthesis input

	private Stack _RNAconstructTopologyFromList(LinkedList inSeq) {

		// create a list iterator
		ListIterator inSeqIterator = inSeq.listIterator(0);
		// create two(2) Utility stack for parenthesis input
		Stack utilStack = new Stack();
		Stack dotStack = new Stack();
		// construct the output topological stack
		Stack abcStack = new Stack();
		// create a utility vector
		Vector tmpVec = new Vector();
		// create dummy flag for MultiLoops
		int MultyLoopDummyFlag = 0;
		// create a dummy package (using _RNAparenthesisInput class)
		// dummyIndex remebers the index of the previous popped package,
		// contributes to the dummy ".". refer to line
		// abcStack.push(new RNAnodeType("MultiLoop", MultyLoopSize,
		// tmpVec.size())); near the end of the while.
		int dummyIndex = 0;
		// create an empty dummy parIN
		boolean flag = false;
		String parINprev = new String();
		_RNAparenthesisInput parIN = new _RNAparenthesisInput("(", 0);
		_RNAparenthesisInput dotTmp, utilTmp;

		while (inSeqIterator.hasNext()) {
			// variables init, and renew.
			int MultyLoopSize = 0;
			LinkedList MultiLoopList = new LinkedList();

			if (flag && parINprev.equals(")") && parIN.getType().equals("("))
				MultyLoopDummyFlag++;

			// remember a copy of the prev (type of package)
			if (flag)
				parINprev = parIN.getType();
			flag = true; // only passed once bcuz we remember a copy of the
			// prev. refer to line "parINprev = parIN.getType();"
			// parIN is one package. a package can contain continuely many (,
			// many ), or many .
			parIN = (_RNAparenthesisInput) inSeqIterator.next();
			// MultyLoopDummyFlag: if parIN(i-1).type is ), and parIN(i) is (,
			// there's a dummy . inbetween

			if (MultyLoopDummyFlag > 0)
				dotStack.push(new _RNAparenthesisInput(".", 0, dummyIndex));
			// A zero-length dot queued just above stands for a junction with no unpaired bases, so
			// the enclosing loop still counts that branch.
			if (parIN.getType().equals(".")) {
				dotStack.push(parIN);
				MultyLoopDummyFlag = 0; // reset the dummy flag, for it don't
				// exceed 1.
			}

			else if (parIN.getType().equals("(")) {
				utilStack.push(parIN);
				MultyLoopDummyFlag = 0; // reset the dummy flag, for it don't
				// exceed 1.
			} else {
				MultyLoopDummyFlag = 0; // reset the dummy flag, for it don't
				// exceed 1.
				while (!dotStack.isEmpty()) {
					dotTmp = (_RNAparenthesisInput) dotStack.peek();
					utilTmp = (_RNAparenthesisInput) utilStack.peek();
					// dummyIndex remebers the index of the previous popped
					// utilTmp
					dummyIndex = utilTmp.getIndex();
					if (utilTmp.getIndex() > dotTmp.getIndex())
						break;

					tmpVec.add(dotStack.pop());
					MultyLoopSize += dotTmp.getLength();
					MultiLoopList.add(new Integer(dotTmp.getLength()));
				}
				utilTmp = (_RNAparenthesisInput) utilStack.peek();
				// Each loop is pushed before its stem, so reading from the top yields the stem,
				// then its loop, parent before child. The loop's fork count is the number of dot
				// runs inside this pair.
				abcStack.push(new RNAnodeType(RNAnodeABC.MultiLoop, MultyLoopSize, tmpVec
						.size(), MultiLoopList));
				tmpVec.clear();

				utilTmp = (_RNAparenthesisInput) utilStack.pop();

				// if we think of this case: '(' and ')' have different length,
				// when stacking a Stem node, we bother only with the smaller
				// length of '(' and ')'.
				if (utilTmp.getLength() > parIN.getLength()) {
					// When the runs differ, the stem takes the shorter length. The rest of a
					// longer open run goes back on utilStack, and the rest of a longer close run
					// is read again by stepping the iterator back.
					utilTmp.setLength(utilTmp.getLength() - parIN.getLength());
					utilStack.push(utilTmp);
					abcStack
							.push(new RNAnodeType(RNAnodeABC.Stem, parIN.getLength(),
									2, MultiLoopList));
					MultyLoopDummyFlag++;
				} else if (utilTmp.getLength() == parIN.getLength())
					abcStack
							.push(new RNAnodeType(RNAnodeABC.Stem, parIN.getLength(),
									2, MultiLoopList));
				else {
					abcStack
							.push(new RNAnodeType(RNAnodeABC.Stem, utilTmp.getLength(),
									2, MultiLoopList));
					parIN.setLength(parIN.getLength() - utilTmp.getLength());

					inSeqIterator.previous();
					MultyLoopDummyFlag++;
				}

				// cheking if to dummy-Dot-Stack next.

				// if this is the only stem the dotStack.peek.getIndex() will
				// throws and emptyStackException
				// if not, we have to check the remaining '.' if it's in the branch
				// of our interest
				try {
					// A dummy dot is queued next when the nearest remaining dot lies before the
					// open run now on top, or when no dots remain.
					if (((_RNAparenthesisInput) dotStack.peek()).getIndex() <= ((_RNAparenthesisInput) utilStack
							.peek()).getIndex())
						MultyLoopDummyFlag++;
				} catch (EmptyStackException e) {
					// there are no more . which remains in the stack
					MultyLoopDummyFlag++;
				}
			}
		}// end while
		
		return abcStack;
	}// end _RNAConstructTopologyFormList

	private LinkedList _RNAseqConvert(String FileName) {
		LinkedList inSeq = new LinkedList();
		int in;
		int Count;
		try {
		// open the inpur buffer
		BufferedReader fileIN = new BufferedReader(new FileReader(
					new File(FileName)));
		
		// counter
			Count = 0;
		// input symbol
			in = fileIN.read();
			while (true) {

				// read() returns -1 at end of file, which ends the line like a line break unless
				// nothing was read: an empty file exits. Only the first line is read.
				if (!((in == '(') || (in == ')') || (in == '.') || (in == '\n') || (in == '\r') || (in == -1 && !inSeq.isEmpty()))) {
					System.err.println("invalid input character: " + in + " - exit...");
					System.exit(1);
				}
				if (in == '\n' || in =='\r' || in == -1)
					break;

				if (in == '(') {
					Count++;
					// The loop reads one character past the run. That character falls through to
					// the later checks in the same pass, which is why they are ifs rather than
					// else-ifs.
					while (true) {
						in = fileIN.read();
						if (in == '(')
							Count++;
						else {
							inSeq.add(new _RNAparenthesisInput("(", Count));
							Count = 0;
							break;
						}
					}
				}

				if (in == ')') {
					Count++;
					while (true) {
						in = fileIN.read();
						if (in == ')')
							Count++;
						else {
							inSeq.add(new _RNAparenthesisInput(")", Count));
							Count = 0;
							break;
						}
					}

				}

				if (in == '.') {
					Count++;
					while (true) {
						in = fileIN.read();
						if (in == '.')
							Count++;
						else {
							inSeq.add(new _RNAparenthesisInput(".", Count));
							Count = 0;
							break;
						}
					} // close while

				}
			}
			fileIN.close();
		}// close try
		catch (IOException e) { // file not found
			System.err.println("Read File exception");
			System.exit(1);
		}

		// One extra pair wraps the whole structure, either by lengthening the outer runs or by
		// adding runs of length 1, so the tree has a single outermost stem. For example,
		// "..((..))" becomes "(", "..", "((", "..", ")))".
		if (((_RNAparenthesisInput) inSeq.getFirst()).getType().equals("(")) {
			int len = ((_RNAparenthesisInput) inSeq.getFirst()).getLength() + 1;
			((_RNAparenthesisInput) inSeq.getFirst()).setLength(len);
		} else {
			_RNAparenthesisInput tmp = new _RNAparenthesisInput("(", 1);
			tmp.setIndex(0);
			inSeq.addFirst(tmp);

		}

		if (((_RNAparenthesisInput) inSeq.getLast()).getType().equals(")")) {
			int len = ((_RNAparenthesisInput) inSeq.getLast()).getLength() + 1;
			((_RNAparenthesisInput) inSeq.getLast()).setLength(len);

		} else
			inSeq.addLast(new _RNAparenthesisInput(")", 1));

		
		_reverseInSeq(inSeq);
		return inSeq;
	}// end _RNAconvert

	/**
	 * Reverses the run order and swaps ( with ), keeping lengths, while dots stay dots. "(", "..",
	 * "((", "..", ")))" becomes "(((", "..", "))", "..", ")".
	 */
	private void _reverseInSeq(LinkedList inSeq) {

		LinkedList tmpList = new LinkedList();
		String s;
		int length;
		while (inSeq.size() > 0) {
			s = ((_RNAparenthesisInput) inSeq.getLast()).getType();
			length = ((_RNAparenthesisInput) inSeq.getLast())
					.getLength();
			if (!s.equals("."))
				if (s.equals("("))
					s = ")";
				else
					s = "(";
			tmpList.add(new _RNAparenthesisInput(s, length));
			inSeq.removeLast();
		}
		inSeq.addAll(tmpList);
	}
}
