/*
 * Holds a type string, a length and an index; indexes come from a process-wide counter unless
 * given explicitly or copied.
 */
package ZalviVel;

public class _RNAparenthesisInput {
  private String ParenthesisType;
  private int ParenthesisLength;
  /**
   * Used only by the two-argument constructor, which hands out 1, 2, 3 in creation order.
   */
  private static int GlobalIndex = 1;
  private int Index;

  public _RNAparenthesisInput(String cType,int iLength) {
    ParenthesisType = new String(cType);
    ParenthesisLength = iLength;
    Index = GlobalIndex++;
  }

  public _RNAparenthesisInput(String cType,int iLength,int iIndex) {
    ParenthesisType = new String (cType);
    ParenthesisLength = iLength;
    Index = iIndex;
  }
 
  /**
   * The copy keeps the source's index and leaves the counter untouched.
   */
  public _RNAparenthesisInput(_RNAparenthesisInput P) {
    ParenthesisType = new String(P.ParenthesisType);
    ParenthesisLength = P.ParenthesisLength;
    Index = P.Index;
  }

  public String getType() {
    return ParenthesisType;
  }

  public int getLength() {
    return ParenthesisLength;
  }

  public int getIndex() {
    return Index;
  }

  public void setLength(int len){
    ParenthesisLength = len;
  }

  public void setIndex(int index){
    Index = index;
  }
}
