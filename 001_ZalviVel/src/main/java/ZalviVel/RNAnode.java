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
		NodeType	= new RNAnodeType(Type);
		NodeFather 	= null;
		lNodeChildren  = new LinkedList();
		// Iterator starts on the empty list; needToInitIterator marks that it must be renewed once
		// children exist.
		lNodeChildrenIterator = this.lNodeChildren.listIterator(0);
		this.needToInitIterator=true;
	}

	/**
	 * Shallow copy: the type, father, children list and iterator are shared with node, so changes
	 * through either node show in both.
	 */
	public RNAnode (RNAnode node) {
        this.NodeType=node.NodeType;
        this.NodeFather=node.NodeFather;
        this.lNodeChildren=node.lNodeChildren;
        this.lNodeChildrenIterator=node.lNodeChildrenIterator;
        this.needToInitIterator=node.needToInitIterator;
        this.Index=node.Index;
        }


	/**
	 * Equality rests only on Index; node2 is cast to RNAnode unchecked.
	 */
	public boolean equals( Object node2){
		if( this.getIndex()== ((RNAnode)node2).getIndex()){
			return true;
		}
		return false;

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
