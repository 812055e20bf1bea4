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

// RNAtree
public class RNAtree 
{
	// the HashTable will hold all the sub-results for reuse
	private Hashtable LookUpTable;

	private boolean mapping;
	
	// minimum sub-tree size for results stored in the Hash table
	private int optimizeHash;
	
	// minimum number of subtree size to use in the flipping operation
	private int minFlipSubTree;
	
	// members for the swapping the children's order, in order to get
	// the maximum score...
	private boolean rotating;
	private int maxRotate;
	private boolean lastRotatingCall;
	private int rotating_pos;

	// index of last node 
	private int size;
	
	// connect to the first node in the
	// tree
	private RNAnode root;
	
	// connect to last node in tree
	private RNAnode lastNode;

	// Hold the pre-Order Tree
	public Vector PreOrderTree;
	public Vector RevPreOrderTree;	
	public int PrunCount;
	
	// Hold the matching between tree1[i] to tree2[j]
	public Vector Mapping;

	// Holds the indices of nodes whose children order was flipped
	public Hashtable Flipping;

	// tree name 
	public String TreeName;
	
// constructors
	// RNAtree

	public RNAtree()
	{

		Mapping = new Vector();
		Flipping = new Hashtable(10);
		size = 0;
		// This synthetic root has forks 2 and therefore gets exactly one child, the outermost
		// stem.
		root = new RNAnode(new RNAnodeType(RNAnodeABC.Root, 0, 2, null));
		lastNode = root;

		PreOrderTree = new Vector();
		RevPreOrderTree = new Vector();
		// The root sits at position 0, so a node's index from addNode equals its PreOrderTree
		// position, as long as nodes are added in pre-order.
		PreOrderTree.add(getRoot());

		LookUpTable = new Hashtable(10000);
		
		mapping = false;
		
		optimizeHash = 1;
		minFlipSubTree = 0;		
		
		rotating = false;
		lastRotatingCall = false;
		
		maxRotate = 0;
		rotating_pos=0;		
		PrunCount =0;		
		
		TreeName = new String("default");

	} // RNAtree

	
	public void setMaxRotations(Integer m)
	{
		maxRotate=m;
	}
	
	public void setMappingFlag(boolean b)
	{
		mapping = b;
	}
	
	// Return size
	public int getSize()
	{
		return size;
	}
	
	public int getHashSize()
	{
		return LookUpTable.size();
	}	
	// Return root
	public RNAnode getRoot()
	{
		return root;
	}
	// Return first node
	public RNAnode getFirstNode()
	{
		return (RNAnode)getRoot().lNodeChildren.getFirst();
	}
	// Return last node
	public RNAnode getLastNode()
	{
		return lastNode;	
	}	
	// Return the complexity of the tree
	public int getComplexity()
	{
		return getSize();
	}	


	// addNode
	public void addNode(RNAnode currentNode, RNAnode newNode)
	{
		// size grows before setIndex, so the first added node gets index 1.
		size++;
		newNode.setIndex(getSize());
		currentNode.lNodeChildren.add(newNode);
		newNode.NodeFather = currentNode;
		PreOrderTree.add(newNode);
	} // addNode
	
	// RNAtreeBuild
	public void RNAtreeBuild(String fileName)
	{
		TreeName = fileName;
		LinkedList inSeq = _RNAseqConvert(fileName); // read file
		Stack topologicalStack = _RNAconstructTopologyFromList(inSeq); // construct topology

		_RNAconstructTreefromTopology(topologicalStack); // construct tree
		
	} // RNAtreeBuild


	
	/**
	 * The result is the highest score found; higher means more alike.
	 */
	public double RNAtreeEditDistance(RNAtree T2)
	{
		/* initialized */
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
		// _reversePreOrder writes with setElementAt, which needs the vector already at full size.
		RevPreOrderTree.setSize(PreOrderTree.size());
		_reversePreOrder(root);

		/* recursion */
		// Indices run from 0 to size, so there are size+1 slots. Slot i holds the T2 index matched
		// to node i of this tree.
		Mapping.setSize(Math.max(getSize()+1, T2.getSize()+1));	
		
		return _RNAtreeEditDistance(this, v1, v2, T2, w1, w2, Mapping, Flipping);
	}


	
	private RNAnode getPrevSibling(RNAnode v)
	{
		if(v.NodeFather == null)
			return null;

		RNAnode Father = new RNAnode(v.NodeFather);
		ListIterator Iter = Father.lNodeChildren.listIterator(Father.lNodeChildren.lastIndexOf(v));
	
		// Returns null for a first child, or for the root when it has no father.
		if(!Iter.hasPrevious())
			return null;
		return new RNAnode((RNAnode)Iter.previous()); 

	}


	
	
	/**
	 * Returns the pre-order predecessor of v1's last child that still lies at or before v2, which
	 * cuts off the last subtree of the range. If v1 has no children, or anything else fails, v1
	 * itself is returned.
	 */
	private RNAnode predOfLastChild(RNAtree T, RNAnode v1, RNAnode v2)
	{
		RNAnode prev = new RNAnode(v1);	
		RNAnode k;
		
		try
		{
			try
			{
				/* find the previos sibling node of the last child in the sub-tree */
				for(k = new RNAnode((RNAnode)v1.lNodeChildren.getLast());
					T.PreOrderTree.indexOf(k) > T.PreOrderTree.indexOf(v2); 
					k = T.getPrevSibling(k));
		
				RNAtreeIterator iter = new RNAtreeIterator(T, T.PreOrderTree.indexOf(k));
				prev = iter.Prev();
			}
			catch(Exception e)
			{
				System.out.println("Error at PredOfLastChild :" + e + " -- " + v1.getIndex() + " " + v2.getIndex());
			}
		}
		catch(Exception e)
		{
			System.out.println(" A problem at the PredOfLastChild... :" + e);
		}

		return prev;
	}	
	
	/**
	 * Returns the best combined score for matching the pre-order range v1..v2 of T1 against w1..w2
	 * of T2, and fills M and F with the mapping and flips behind that score. Branch values start
	 * at -1 so that a branch that never ran does not win a tie.
	 */
	private double _RNAtreeEditDistance(RNAtree T1, RNAnode v1, RNAnode v2, RNAtree T2, RNAnode w1, RNAnode w2, Vector M, Hashtable F)
	{
		/* declerations */
		double t1_to_b2 =-1, b1_to_t2=-1, del=-1, ins=-1, pre = -1, pos = -1, rotate=-1;
		double score = 0;
		RNAnode k1, k2;
		RNAthreeTuple tmpRNAthreeTuple;

		try	
		{
			// Calculate concatnation of subtrees: v1,v2,w1,w2
				RNAsixTuple tup6 = new RNAsixTuple(T1.rotating,T1.maxRotate,v1.getIndex(), v2.getIndex(), w1.getIndex(), w2.getIndex());
	
				/* base case */
				if(LookUpTable.containsKey(tup6.getConc()))
				{
					// On a cache hit, the stored flips are merged into F. Stored mapping entries
					// fill only the empty slots of M, so entries the caller already set win.
					score = ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).score;
											
					// change flipping values in the current subtree
					tmpRNAthreeTuple = (RNAthreeTuple)LookUpTable.get(tup6.getConc());
					F.putAll(tmpRNAthreeTuple.Flip);

					// copy the stored mapping into the empty places of M
					if (mapping)
					{
						ListIterator l = ((RNAthreeTuple)LookUpTable.get(tup6.getConc())).Vec.listIterator(0);
						while(l.hasNext())
						{
							if(M.get(l.nextIndex())==null) 
															{ M.set(l.nextIndex(), l.next()); }
							else
															{ l.next(); }
						}
					}
			
					return score;
				}
			
				// If both ranges are single nodes, they are scored directly. If only one side is,
				// the other side drops its last child subtree.
				if(v1.equals(v2))
				{		
					if(w1.equals(w2))
					{						
						if(mapping)
							M.set(v1.getIndex(), new Integer(w1.getIndex()));
						
						score = _getScore(v1,w1);
					}
					else
					{
												
						k2 = new RNAnode(predOfLastChild(T2, w1,w2));
				
						score = _RNAtreeEditDistance(T1, v1, v2, T2, w1, k2, M, F);
					}
				}
				else if(w1.equals(w2))
				{
					k1 = new RNAnode(predOfLastChild(T1, v1,v2));
	
					score = _RNAtreeEditDistance(T1, v1, k1, T2, w1, w2, M, F);
				}
				else
				{
					Vector M7 = new Vector();
					Hashtable F7 = new Hashtable();

					// The flipped range holds the same nodes only when v1..v2 is the whole subtree
					// of v1, that is when v2 is the node reached from v1 through last children.
					RNAnode subtreeEnd = v1;
					while(!subtreeEnd.lNodeChildren.isEmpty()){ subtreeEnd = (RNAnode)subtreeEnd.lNodeChildren.getLast(); }
					// rotate the children order and recursively compare
					if(subtreeEnd.equals(v2) && T1.maxRotate > 0 && v1.NodeType.getForks() > 2 && _getMinIndexDiff(T1,v1,v2,T2,w1,w2) > minFlipSubTree)
					{	
						// The flag is part of the cache key, so results from the mirrored order
						// are stored apart. It is toggled back after the call.
						if(T1.rotating)
							T1.rotating = false;
						else
							T1.rotating = true;						
						
						// One rotation is spent for the nested call and given back right after it,
						// so sibling branches keep the same budget.
						maxRotate--;
						M7 = (Vector)M.clone();
						
						// rv2 sits at the same offset from v1 in the reversed pre-order. For
						// example, v1 at 3 and v2 at 7 give space 4, so rv2 is the node 4 places
						// after v1 in RevPreOrderTree.
						int space = PreOrderTree.indexOf(v2) - PreOrderTree.indexOf(v1);
						RNAnode rv1 = v1;
						RNAnode rv2 = (RNAnode)RevPreOrderTree.elementAt(RevPreOrderTree.indexOf(v1) + space);
						
						
						
							// Both the order vectors and every child list are reversed so that
							// they agree during the call. They are undone in the opposite order
							// afterwards so later branches see the original tree.
							_swapOrderVec();
							_rotateChildrenOrder();	
							lastRotatingCall = true;							
							rotate = _RNAtreeEditDistance(T1, rv1, rv2, T2, w1, w2, M7,F7);							
							if(rotate > score)
								score = rotate;
						
							maxRotate++;

							_rotateChildrenOrder();
							_swapOrderVec();		
							
							
						if(T1.rotating)
							T1.rotating = false;
						else
							T1.rotating = true;						

					}

					lastRotatingCall = false;
					

							// get the previous child from v1 and w1
							k1 = new RNAnode(predOfLastChild(T1, v1,v2));
							k2 = new RNAnode(predOfLastChild(T2, w1,w2));
			
							RNAtreeIterator k1Iter = new RNAtreeIterator(T1, T1.PreOrderTree.indexOf(k1));
							k1Iter.Next();
							RNAtreeIterator k2Iter = new RNAtreeIterator(T2, T2.PreOrderTree.indexOf(k2));
							k2Iter.Next();	
							RNAnode k1Next = new RNAnode(k1Iter.Next());
							RNAnode k2Next = new RNAnode(k2Iter.Next());

				
							// 1 - Delitions
							Vector M1 = new Vector();
							Hashtable F1 = new Hashtable();
							// Each matched pair scores at most 1, so a branch can reach at most
							// the node count of its smaller range. A branch runs only when that
							// bound beats the current score; PrunCount counts the skipped ones.
							if (_getMinIndexDiff(T1,v1,k1,T2,w1,w2) > score)
							{
								M1 = (Vector)M.clone();
								del = _RNAtreeEditDistance(T1, v1, k1, T2, w1, w2, M1,F1);
								
								if(del > score)
									score = del;
							}	
							else
								PrunCount++;
							
				
							// 2 - Insertions				
							Vector M2 = new Vector();
							Hashtable F2 = new Hashtable();
		
							if (_getMinIndexDiff(T1,v1,v2,T2,w1,k2) > score)
							{
								M2 = (Vector)M.clone();
								
								ins = _RNAtreeEditDistance(T1, v1, v2, T2, w1, k2, M2,F2);
								if(ins > score)
									score = ins;
							}								
							else
								PrunCount++;
						
							// 3 - first to the middle of T2
							Vector M4 = new Vector();
							Hashtable F4 = new Hashtable();			

							if (_getMinIndexDiff(T1,v1,v2,T2,k2Next,w2) > score)
							{
								M4 = (Vector)M.clone();		

		 		  				t1_to_b2 = _RNAtreeEditDistance(T1, v1, v2, T2, k2Next, w2, M4,F4);			
								if(t1_to_b2 > score)
									score = t1_to_b2;
							}
							else
								PrunCount++;
		

							// 3 - middle to last of T1
							Vector M5 = new Vector();
							Hashtable F5 = new Hashtable();			


							if (_getMinIndexDiff(T1,k1Next,v2,T2,w1,w2) > score)
							{
								M5 = (Vector)M.clone();
								b1_to_t2 = _RNAtreeEditDistance(T1, k1Next, v2, T2, w1, w2, M5,F5);	
									if(b1_to_t2 > score)
										score = b1_to_t2;										
							}				
							else
								PrunCount++;

							// 4 - first and second part

							Vector M3 = new Vector();
							Hashtable F3 = new Hashtable();			

							if (_getMinIndexDiff(T1, v1,k1,T2,w1,k2) +  _getMinIndexDiff(T1, k1Next,v2,T2,k2Next,w2) > score)
							{
								// maxRotate will save it's original value
								int bak_maxRotate = maxRotate;
								// This cycle is for searching for the best split to two - 
								// set maxRotate between the two sub tree's.
								// Best mean's the maximum on the two values
								for(int i=0; i <= bak_maxRotate; i++)
								{
								
								//   ----------------------------  
								// The first sub tree work
								Vector tmp_M3   = new Vector(M);
								Hashtable tmp_F3 = new Hashtable();
								Hashtable tmp_F3b = new Hashtable();
								// This splits the rotation budget as i and bak_maxRotate-i between
								// the two halves and keeps the split with the highest sum. Both
								// halves write into tmp_M3, so it holds the combined mapping.
								maxRotate=i;
								double tmp_pre = _RNAtreeEditDistance(T1, v1, k1, T2, w1, k2, tmp_M3, tmp_F3);

								//		  -----------------------------   
								//		  the second sub tree work
								maxRotate=bak_maxRotate-i;
								double tmp_pos = _RNAtreeEditDistance(T1, k1Next, v2, T2, k2Next, w2, tmp_M3, tmp_F3b);	
								
								if(tmp_pre+tmp_pos > pre+pos) // have increased with this... 
								{
									pre=tmp_pre;
									pos = tmp_pos;
		
									M3 = (Vector)tmp_M3.clone();
									
									F3.clear();
									tmp_F3.putAll(tmp_F3b);
									F3.putAll(tmp_F3);
								}

							}// end of for

							// reset the maxRotate! 
							maxRotate = bak_maxRotate;
							
								if(pre+pos > score)
									score = pre+pos;
							}				
							else
								PrunCount++;														

						
							// current vertex (v1) - fliped = v1
							if(score==rotate)  // rotation
							{
								// Only the branch that produced the final score passes its mapping
								// and flips up. Ties go in this order: rotation, split, insert,
								// delete, then the two partial matches. v1 is recorded in F as
								// flipped.
								F.putAll(F7);
								F.put(new Integer(v1.getIndex()), new Integer(v1.getIndex()));
								
								ListIterator l = M7.listIterator(0);
								while(l.hasNext() && mapping)
								{
									M.set(l.nextIndex(),l.next());
								}
							}
							else if(score==pre+pos)  // seperate the tree to two 
							{
								F.putAll(F3);
								
								ListIterator l = M3.listIterator(0);
								while(l.hasNext() && mapping)
								{
									M.set(l.nextIndex(),l.next());
								}								
							}
							else if(score==ins)  // insert 
							{
								F.putAll(F2);
								ListIterator l = M2.listIterator(0);
								while(l.hasNext() && mapping)
								{
									M.set(l.nextIndex(),l.next());
								}
							}
							else if(score==del) // delete
							{
								F.putAll(F1);
								ListIterator l = M1.listIterator(0);
								while(l.hasNext() && mapping)
								{
									M.set(l.nextIndex(),l.next());
								}

							}
							else if(score==t1_to_b2)
							{
								F.putAll(F4);
								
								ListIterator l = M4.listIterator(0);
								while(l.hasNext() && mapping)
								{
									M.set(l.nextIndex(),l.next());
								}
							}
							else
							{
								F.putAll(F5);

								ListIterator l = M5.listIterator(0);
								while(l.hasNext() && mapping)
								{
									M.set(l.nextIndex(),l.next());
								}
							}

					} // end of building subtrees
						
					// Results are cached only when both ranges hold at least 2 nodes (bound > 1).
					// When mapping is off, M is emptied and no mapping is stored.
					if (_getMinIndexDiff(T1,v1,v2,T2,w1,w2) > optimizeHash)
					{
						
						if(mapping)
						{
							// Only the entries of the nodes in v1..v2 are kept: the rest of M belongs to the
							// caller's other ranges, and a later hit must not copy them.
							Vector rangeM = new Vector();
							rangeM.setSize(M.size());
							for(int p = T1.PreOrderTree.indexOf(v1), end = T1.PreOrderTree.indexOf(v2); p <= end; p++){
								int n = ((RNAnode)T1.PreOrderTree.get(p)).getIndex();
								rangeM.set(n, M.get(n));
							}
							LookUpTable.put(tup6.getConc(), new RNAthreeTuple(score, rangeM, F));
						}
						else
						{
							M.clear();
							LookUpTable.put(tup6.getConc(), new RNAthreeTuple(score, null, F));						
						}
					}			
	
				return score;
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		return score;
	}

	private void _swapOrderVec()
	{
		Vector tmpVec = new Vector(PreOrderTree);
		PreOrderTree = RevPreOrderTree;
		RevPreOrderTree = tmpVec;
	}
	
	/**
	 * Returns how many nodes the smaller of the two ranges holds. For example, v1..v2 at positions
	 * 2..6 (5 nodes) and w1..w2 at 1..3 (3 nodes) gives min(4, 2) + 1 = 3.
	 */
	private double _getMinIndexDiff(RNAtree T1, RNAnode v1, RNAnode v2, 
				RNAtree T2, RNAnode w1, RNAnode w2)
	{
		int Iv1 = T1.PreOrderTree.indexOf(v1);
		int Iv2 = T1.PreOrderTree.indexOf(v2);
		int Iw1 = T2.PreOrderTree.indexOf(w1);
		int Iw2 = T2.PreOrderTree.indexOf(w2);		
		return Math.min(Iv2-Iv1, Iw2-Iw1)+1;
	}
	

	private void _rotateChildrenOrder()
	{
			ListIterator iter = PreOrderTree.listIterator(0);
			while (iter.hasNext())
			{
				  _reverseChildren(((RNAnode)iter.next())
					.lNodeChildren);				
			}
	}	
	
	private void _reverseChildren(LinkedList list)
	{
			// Lists with fewer than 2 children are left as they are.
			if (list.size()<2) return;

			LinkedList L = new LinkedList( list );
			list.clear();

			ListIterator iter = L.listIterator(L.size());
			while(iter.hasPrevious())
			{
					list.add(iter.previous());
			}
	
	}
	
	// fill RevPreOrderTree with the pre-order of the tree, visiting children from last to first

	private void _reversePreOrder(RNAnode v1)
	{
		try
		{
			// rotating_pos is a field, so positions keep counting across the recursion.
			RevPreOrderTree.setElementAt(v1, rotating_pos);
			if(rotating_pos == RevPreOrderTree.size())
				return;
			rotating_pos++;

			ListIterator l = v1.lNodeChildren.listIterator(v1.lNodeChildren.size());
			while (l.hasPrevious())
			{
				_reversePreOrder((RNAnode)l.previous());
			}
		}
		catch (Exception e)
		{
			System.out.println(e + " -- " + rotating_pos);
		}
	}


	/**
	 * Returns -1 when the node types differ. A Stem scores 1 - |c1-c2|/(c1+c2); for example,
	 * lengths 3 and 5 give 0.75, and two zero lengths give 1. Other types weigh forks 0.9 and
	 * length 0.1; for example, forks 3 and 2 with equal lengths give 0.9*0.8 + 0.1 = 0.82.
	 */
	private double _getScore(RNAnode v1, RNAnode w1)
	{
		if(!v1.NodeType.getType().equals(w1.NodeType.getType()))
		{
			return -1;
		}

		else
		{

			if(v1.NodeType.getType().equals(RNAnodeABC.Stem))
			{
	
				double c1 = v1.NodeType.getLength();
				double c2 = w1.NodeType.getLength();
				double length_score = 1;

				if (c1 + c2 > 0)
					length_score = 1 - Math.abs(c1 - c2)/(c1 + c2);

				return length_score;
			}
			else
			{
				double c1 = v1.NodeType.getForks();
				double c2 = w1.NodeType.getForks();
				double d1 = v1.NodeType.getLength();
				double d2 = w1.NodeType.getLength();
				
				double fork_score = 1 - Math.abs(c1 - c2)/(c1 + c2);
				double length_score = 1;

				if (d1 + d2 > 0)
					length_score = 1 - Math.abs(d1 - d2)/(d1 + d2);

				return 0.9*fork_score + 0.1*length_score;
			}
		}	

	}

	// _RNAconstructTreefromTopology

	private void _RNAconstructTreefromTopology(Stack topologicalStack)
	{

		// build tree

		_TreeFromTopology(topologicalStack,root);
	} // _RNAconstructTreefromTopology

	// _TreeFromTopology

	private void _TreeFromTopology(Stack topologicalStack, RNAnode currentNode)
	{

		RNAnodeType tmpNodeType;	
		RNAnode newNode;
	
		try
		{
	
		tmpNodeType = (RNAnodeType)topologicalStack.peek();	
		newNode = new RNAnode(tmpNodeType);
	
			// A node takes forks-1 children. The Root and Stems (forks 2) take one, and a
			// MultiLoop with n segments takes n-1. Each child's subtree is built before its next
			// sibling, so nodes are added in pre-order. An empty stack ends the build.
			while (currentNode.lNodeChildren.size() < (currentNode.NodeType.getForks() - 1))
			{
	
				addNode(currentNode, newNode);
				currentNode = newNode;
				lastNode = currentNode;
				topologicalStack.pop(); 
				_TreeFromTopology(topologicalStack, currentNode);
					currentNode = currentNode.NodeFather;
		
				tmpNodeType = (RNAnodeType)topologicalStack.peek();
				newNode = new RNAnode(tmpNodeType);
				
			}
	
		}
		catch (EmptyStackException e)
		{
			return;
		}
	}

	// _RNAconstructTopology

	private Stack _RNAconstructTopologyFromList(LinkedList inSeq)
	{
		ListIterator inSeqIterator = inSeq.listIterator(0);
		Stack utilStack= new Stack();
		Stack dotStack= new Stack();
		Stack abcStack= new Stack();
		Vector tmpVec = new Vector();
		_RNAparenthesisInput parIN;
		String parINprev;
		_RNAparenthesisInput dotTmp;	
		_RNAparenthesisInput utilTmp;
		int MultyLoopDummyFlag = 0, MultyLoopSize, dummyIndex = 0;
		LinkedList MultiLoopList;
		boolean flag = false; // no previous input before the first element
		parINprev = new String(); // type of the previous input
		parIN = new _RNAparenthesisInput("(",0);
		
		while(inSeqIterator.hasNext())		
		{
			MultyLoopSize=0;
			MultiLoopList = new LinkedList();
	
			// read in parIN the input member from the list and go to the next pos. 	
			if(flag){
				if(parINprev.equals(")")) 
				if(parIN.getType().equals("(")) 
					{ MultyLoopDummyFlag += 1; }
			}
			
			if (flag){
				parINprev = parIN.getType();
			}
			flag = true;
						
			parIN = (_RNAparenthesisInput)inSeqIterator.next();
			
				// After a ")(" boundary, a zero-length dot entry is pushed so every loop segment
				// is counted, even one with no unpaired bases.
				if (MultyLoopDummyFlag > 0)
					dotStack.push(new _RNAparenthesisInput(".", 0, dummyIndex));

				if(parIN.getType().equals("."))
				{
					dotStack.push(parIN);
					MultyLoopDummyFlag = 0;		
				}
				else if(parIN.getType().equals("("))
				{
					utilStack.push(parIN);
					MultyLoopDummyFlag = 0;
				}
				else
				{
					MultyLoopDummyFlag = 0;
					// Dots at or after the top "(" belong to the loop this ")" closes. Their count
					// becomes the MultiLoop forks, and their lengths are summed into its length.
					while(!dotStack.isEmpty()){
						dotTmp = (_RNAparenthesisInput)dotStack.peek();
						utilTmp = (_RNAparenthesisInput)utilStack.peek();
						dummyIndex = utilTmp.getIndex();
						
						if (utilTmp.getIndex() > dotTmp.getIndex())
							break;
						else
                        {							
							tmpVec.add(dotStack.pop());
							MultyLoopSize += dotTmp.getLength();
							MultiLoopList.add(new Integer(dotTmp.getLength()));							
						}
					}
					
					utilTmp = (_RNAparenthesisInput)utilStack.peek();

					abcStack.push(new RNAnodeType(RNAnodeABC.MultiLoop, MultyLoopSize, tmpVec.size(), MultiLoopList));
					tmpVec.clear();
					utilTmp = (_RNAparenthesisInput)utilStack.pop();
					// Unequal arms become a stem as long as the shorter arm. A longer "(" keeps
					// its remainder on the stack. A longer ")" is shortened and read again through
					// previous().
					if(utilTmp.getLength() > parIN.getLength())
					{
						utilTmp.setLength(utilTmp.getLength()-parIN.getLength());
						utilStack.push(utilTmp);
					
						abcStack.push(new RNAnodeType(RNAnodeABC.Stem, parIN.getLength(), 2, MultiLoopList));
							MultyLoopDummyFlag += 1;
					}
    								
					else if(utilTmp.getLength() == parIN.getLength())
                                                abcStack.push(new RNAnodeType(RNAnodeABC.Stem, parIN.getLength(), 2, MultiLoopList));
					else{
						abcStack.push(new RNAnodeType(RNAnodeABC.Stem, utilTmp.getLength(), 2, MultiLoopList));
						parIN.setLength(parIN.getLength()-utilTmp.getLength());
						inSeqIterator.previous();
							MultyLoopDummyFlag += 1;
					}

					try{
						if (((_RNAparenthesisInput)dotStack.peek()).getIndex() <= ((_RNAparenthesisInput)utilStack.peek()).getIndex()){
						MultyLoopDummyFlag+=1;
					}
					}catch (EmptyStackException e) {
						MultyLoopDummyFlag+=1; }

				}
		}	

		return abcStack;
	}
// _RNAseqConvert

	private LinkedList _RNAseqConvert(String FileName)
	{
		LinkedList inSeq = new LinkedList(); // contain RNA sequance
		int Count = 0; // count to sum up node's content {"(...)"}
		try
		{
			// input as character - file name
			BufferedReader fileIN = new BufferedReader (new FileReader(new File(FileName)));
			int in;

			
				in = fileIN.read();
				// Only the first line is read. End of file (-1) ends it too, unless nothing was read:
				// an empty file is rejected as invalid.
				while ((in != '\n') && (in != '\r') && (in != -1 || inSeq.isEmpty()))
				{
					// input ERROR - no input is allowed besides the "(",")","." and the Enter //
					if ((in != '(') && (in != ')') && (in != '.') && (in != '\n') && (in != '\r'))
					{
						System.err.println("invalid "+ "input character: " + in + " - exit...");
						System.exit(1);
					}
					// test enter only at end of the RNA sequance
					if ((in == '\n') || (in == '\r'))
					{
						break;
					}
					// open parenthesize arm
					if (in == '(')
					{
						Count++; // Count the length of the stem 
						// Runs of one character collapse into one entry with its count, so
						// "((..))" gives "(" 2, "." 2, ")" 2.
						do
						{
							in = fileIN.read();
							if (in != '(')
							{
								// put opening Parenthesises("(") in list
					 			inSeq.add(new _RNAparenthesisInput("(",Count));
								Count = 0; // Count will be used later
								break;
							}
							Count++; // Count the length of the stem 
						}while(true);
					}
					// Shut down parenthesize arm
					if (in == ')')
					{
						Count++;
						do
						{
							in = fileIN.read();
							if (in != ')')
							{
								// put closing Parenthesis(")") in list
								inSeq.add(new _RNAparenthesisInput(")",Count));
			    					Count = 0;
								break;
							}
							Count++;
						}while(true);
					}
					// build non-base paired arm
					if (in == '.')
					{
						Count++; // Count the length of the loop 
						do
						{
							in = fileIN.read();
							if (in != '.')
							{
						 		inSeq.add(new _RNAparenthesisInput(".",Count));
			    						Count = 0;
								break;
							}
							Count++; // Count the length of the loop 
						}while(true);
					}	
				}
				fileIN.close();
							
		}
			
		catch (IOException e) {System.err.println("Read File exception"); System.exit(1);}

		// The whole structure is wrapped in one extra pair, either by lengthening the outer arms
		// or by adding new ones of length 1. So "((..))" becomes "(" 3, "." 2, ")" 3.
		if(((_RNAparenthesisInput)inSeq.getFirst()).getType().equals("("))
		{
			int len = ((_RNAparenthesisInput)inSeq.getFirst()).getLength()+1;
			((_RNAparenthesisInput)inSeq.getFirst()).setLength(len);
		}
		else{
			_RNAparenthesisInput tmp = new _RNAparenthesisInput("(",1);			
			tmp.setIndex(0);			
			inSeq.addFirst(tmp);
		}

		if(((_RNAparenthesisInput)inSeq.getLast()).getType().equals(")"))
		{
			int len = ((_RNAparenthesisInput)inSeq.getLast()).getLength()+1;
			((_RNAparenthesisInput)inSeq.getLast()).setLength(len);
		}
		else
			inSeq.addLast(new _RNAparenthesisInput(")",1));		
		
		_reverseInSeq(inSeq);

		return inSeq;
	} // _RNAseqConvert

	
	/**
	 * This reverses the list and swaps "(" with ")", so the sequence reads right to left and stays
	 * balanced.
	 */
	private void _reverseInSeq(LinkedList inSeq)
	{
		LinkedList tmpList = new LinkedList();
		String s;
		int length;

		while (inSeq.size() > 0)
		{
				s = ((_RNAparenthesisInput)inSeq.getLast()).getType();
				length = ((_RNAparenthesisInput)inSeq.getLast()).getLength();	

				if(!s.equals("."))
				{
								if (s.equals("("))
					s = ")";
				else
					s = "(";								
				}
				tmpList.add(new _RNAparenthesisInput(s, length));

				inSeq.removeLast();
		}
		inSeq.addAll(tmpList);
			
		return;

	}


}
