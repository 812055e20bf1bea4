package ZalviVel;

public class RNAsixTuple {
    private String conc;
    //Ctor
    RNAsixTuple(boolean rotating,int maxRotate,int v1,int v2,int w1,int w2){
        // The six values joined with a separator: equal keys for equal values, different otherwise.
        conc=rotating+","+maxRotate+","+v1+","+v2+","+w1+","+w2;
    }

    public String getConc(){
        return conc;
    }
}
