/*
 * Represents a named node with its own attributes in a linked chain of generated nodes, and writes
 * generated source text for it: an attribute array slice, an `.id` initializer and a switch `case`
 * label. Most methods handle this node's part and then defer to the superclass or the next node.
 * `printAttributeArray` must run before `printInfo`, because `printInfo` reads the offset it
 * records.
 */
package owg.mow.generate;

import java.io.PrintStream;

import owg.mow.Util;
import owg.mow.parse.Attributes;
import owg.mow.parse.TokenType;

public class MOWIdentifier extends MOWNode {

    public final String name;
    public final Attributes attributes;
    /**
     * Stays -1 until `printAttributeArray` assigns an offset; at -1, `printInfo` emits `MOW_NULL`.
     */
    public int attributeIndex = -1;
    
    public MOWIdentifier(String name, Attributes attributes, MOWNode next) {
        super("MOW_IDENTIFIER", next);
        this.name = name;
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return mowNodeType + " " + name + (next != null ? " -> "+next.toString() : "");
    }

    @Override
    public boolean hasAttributes() {
        return !attributes.map.isEmpty() || super.hasAttributes();
    }

    @Override
    public void printAttrValuesArray(PrintStream out, TokenType type,
                                     AttributeValueArrays.AttributeValueArray val) {
        attributes.printArrayValues(out, type, val);
        super.printAttrValuesArray(out, type, val);
    }
    
    @Override
    public void printAttributeArray(int[] attributeIndex, PrintStream out,
            AttributeValueArrays attrValueArrays) {

        attributes.printArrayContents(out, attrValueArrays);
        // The one-element array is a running offset shared along the chain; this node records its
        // start and advances it by its attribute count, so a start of 3 with 2 attributes leaves 5
        // for later nodes.
        this.attributeIndex = attributeIndex[0];
        attributeIndex[0]  += attributes.map.size();
        super.printAttributeArray(attributeIndex, out, attrValueArrays);
    }

    @Override
    protected void printInfo(PrintStream out, String arrayName,
                             String idEnumPrefix, String attributeArrayName) {
        out.print(".id = { \"");
        out.print(name);
        out.print("\", ");
        out.print(idEnumPrefix);
        out.print(name);
        out.print(", ");
        out.print(attributes.map.size());
        out.print(", ");
        if (attributeIndex == -1) {
            out.print("MOW_NULL");
        } else {
            out.print(attributeArrayName);
            out.print('+');
            out.print(attributeIndex);
        }
        out.print(" }");
    }
    
    @Override
    public int getArrayDepth() {
        // Depth comes entirely from the following node, so this requires `next` to be set.
        return next.getArrayDepth();
    }

    @Override
    public void generateCase(PrintStream out, String prefix, String idEnumPrefix,
                             int indent, int arrayDepth, boolean deep, boolean anonymous) {
        Util.indent(out, indent);
        out.print("case ");
        out.print(idEnumPrefix);
        out.print(name);
        out.println(":");
        
        // The nested case extends the prefix with this name, indents one level deeper, and always
        // passes `anonymous` as false.
        this.next.generateCase(out, prefix+name, idEnumPrefix, indent+1, arrayDepth, deep, false);
    }

}
