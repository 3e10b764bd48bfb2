/*
 * Holds the name of a single enum constant for output.
 */
package owg.mow.generate;

public class MOWEnumConstant {
    public final String name;
    
    public MOWEnumConstant(String name) {
        this.name = name;
    }
}
