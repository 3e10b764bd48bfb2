/*
 * Keeps one named output array per literal token type, so each kind of attribute value
 * (identifier, string, the integer and floating widths, char) lands in its own generated C array.
 * create walks every type and passes the same AttributeValueArray to the Attributes and then to
 * the optional node, so both append to one array. It then reads the array's index to decide
 * whether a closing brace is needed. The map is a HashMap, so the order in which the arrays appear
 * in the output follows hash iteration rather than the order of the puts.
 */
package owg.mow.generate;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import owg.mow.parse.Attributes;
import owg.mow.parse.TokenType;

public class AttributeValueArrays {
    
    /**
     * Mutable holder passed to the printers: name is the C identifier of the generated array, and
     * index starts at zero and is read by create to tell whether any value was written.
     */
    public static class AttributeValueArray {
        public String name;
        public int index;

        public AttributeValueArray(String name) {
            this.name = name;
        }
    
    }

    public HashMap<TokenType, AttributeValueArray> map = new HashMap<>();
    
    /**
     * Each name is prefix, a type code and suffix; prefix "foo" and suffix "Attrs" give
     * "fooS_Attrs" for strings and "fooULL_Attrs" for unsigned long long.
     */
    public AttributeValueArrays(String prefix, String suffix) {
        map.put(TokenType.IDENTIFIER,
                new AttributeValueArray(prefix+"V_"+suffix));
        map.put(TokenType.STRING,
                new AttributeValueArray(prefix+"S_"+suffix));
        map.put(TokenType.INT,
                new AttributeValueArray(prefix+"I_"+suffix));
        map.put(TokenType.UNSIGNED_INT,
                new AttributeValueArray(prefix+"UI_"+suffix));
        map.put(TokenType.LONG,
                new AttributeValueArray(prefix+"L_"+suffix));
        map.put(TokenType.UNSIGNED_LONG, 
                new AttributeValueArray(prefix+"UL_"+suffix));
        map.put(TokenType.LONG_LONG,
                new AttributeValueArray(prefix+"LL_"+suffix));
        map.put(TokenType.UNSIGNED_LONG_LONG,
                new AttributeValueArray(prefix+"ULL_"+suffix));
        map.put(TokenType.FLOAT, 
                new AttributeValueArray(prefix+"F_"+suffix));
        map.put(TokenType.DOUBLE,
                new AttributeValueArray(prefix+"D_"+suffix));
        map.put(TokenType.LONG_DOUBLE, 
                new AttributeValueArray(prefix+"LD_"+suffix));
        map.put(TokenType.CHAR,
                new AttributeValueArray(prefix+"C_"+suffix));
    }

    /**
     * node may be null, in which case only the attribute set contributes values.
     */
    public void create(PrintStream out, Attributes attributes, MOWNode node) {
        for (Map.Entry<TokenType, AttributeValueArray> e : map.entrySet()) {
            TokenType type = e.getKey();
            AttributeValueArray val = e.getValue();
            attributes.printArrayValues(out, type, val);
            if (node != null)
                node.printAttrValuesArray(out, type, val);
            // The "};" is written only when index has moved past zero, so a type with no values
            // produces no trailing close.
            if (val.index > 0) {
                out.println();
                out.println("};");
            }
        }
    }
  
}
