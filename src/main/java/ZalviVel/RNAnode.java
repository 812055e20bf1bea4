/*
 * A tree node with a node type, a parent link, a child list with an iterator over it, and an
 * integer index that alone decides equality and hashing. The type-based constructor starts with no
 * parent and an empty child list. The copy constructor shares every field with the given node, so
 * both nodes use one child list and one iterator.
 */
package ZalviVel;

import java.util.LinkedList;
import java.util.ListIterator;

public class RNAnode {

	public RNAnodeType	NodeType;
	public RNAnode		NodeFather;
	public LinkedList	lNodeChildren; //children list
	public ListIterator lNodeChildrenIterator;
	public boolean needToInitIterator;
	
	private int		Index;

	public RNAnode (RNAnodeType Type) {
		// The type is copied, but its fragment list stays shared with the given type.
		NodeType	= new RNAnodeType(Type);
		NodeFather 	= null;
		lNodeChildren  = new LinkedList();
		// Changing lNodeChildren other than through this iterator makes the iterator's next use
		// throw ConcurrentModificationException.
		lNodeChildrenIterator = this.lNodeChildren.listIterator(0);
		this.needToInitIterator=true;
	}

	public RNAnode (RNAnode node) {
        this.NodeType=node.NodeType;
        this.NodeFather=node.NodeFather;
        this.lNodeChildren=node.lNodeChildren;
        this.lNodeChildrenIterator=node.lNodeChildrenIterator;
        this.needToInitIterator=node.needToInitIterator;
        this.Index=node.Index;
        }


	/**
	 * Equality rests only on Index; null or an object of another type is unequal.
	 */
	public boolean equals( Object node2){
		if( (node2 instanceof RNAnode) && this.getIndex()== ((RNAnode)node2).getIndex()){
			return true;
		}
		return false;

	}

	// Equal nodes have equal indices, so the index is the hash code.
	public int hashCode(){
		return Index;
	}
	
	public int getIndex() {
		return Index;
	}
	public void setIndex(int i) {
		Index = i;
	}

	public void print(){		
		System.out.print(this.NodeType.getType());
		System.out.print(" - Forks: ");
		System.out.print(this.NodeType.getForks());
		System.out.print(" - Length: ");
		System.out.print(this.NodeType.getLength());
		System.out.print(" - Index: ");
		System.out.println(this.Index);
	}

}
