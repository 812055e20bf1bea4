/*
 * String constants that name the three node kinds: root, stem and multiloop.
 */
package ZalviVel;

public class RNAnodeABC {

	public final static String Root				= "Root";
	public final static String Stem				= "Stem";
	public final static String MultiLoop		= "MultiLoop";
	
}
