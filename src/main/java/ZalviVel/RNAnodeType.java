/*
 * Describes a node kind by its type string, length, fork count and a list of fragments. The copy
 * constructor copies the three scalar values but shares the fragment list with the source, so
 * changes to either list show in both.
 */
package ZalviVel;

import java.util.LinkedList;

public class RNAnodeType {

	private String  			sNodeType;
	private int     			iNodeLength;
	private int					iNumofForks;
	public LinkedList  			lNodeFragments;
	
	public RNAnodeType( String sType, int iLength, int iForks, LinkedList L) {
		sNodeType 			= sType;
		iNodeLength 		= iLength;
		iNumofForks			= iForks;
		lNodeFragments		= L;
	}
	
	public RNAnodeType( RNAnodeType Type) {
		sNodeType 			= Type.getType();
		iNodeLength 		= Type.getLength();
		iNumofForks			= Type.getForks();
		lNodeFragments		= Type.lNodeFragments;
	}
	
	public String getType() {
		return sNodeType;
	}


	public int getLength() {
		return iNodeLength;
	}

	public int getForks() {
		return iNumofForks;
	}
}
