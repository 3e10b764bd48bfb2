/*
 * Represents one array level in a declared type's node chain, with next as the element type.
 * printInfo writes its size, and getArrayDepth counts how many array levels are stacked.
 * generateCase emits C that reads an index from args: -1 selects the array itself through the base
 * case, and any other value recurses into the element with that index added to the access path.
 */
package owg.mow.generate;

import java.io.PrintStream;

import owg.mow.Util;

public class MOWArray extends MOWNode {

    public String sizeExpression;
    
    public MOWArray(MOWNode next, String sizeExpression) {
        super("MOW_ARRAY", next);
        this.sizeExpression = sizeExpression;
    }
    
    @Override
    public String toString() {
        return mowNodeType + " " + sizeExpression+(next != null ? " -> "+next.toString() : "");
    }

    @Override
    protected void printInfo(PrintStream out, String arrayName,
                             String idEnumPrefix, String attributeArrayName) {
        out.print(".size = ");
        // An empty size expression, as in an unsized array, is written as 0.
        if (sizeExpression.isEmpty()) {
            out.print(0);
        } else {
            out.print(sizeExpression);
        }
    }
    
    @Override
    public int getArrayDepth() {
        // next must be non-null; each array level adds one to the element's depth.
        return next.getArrayDepth()+1;
    }

    @Override
    public void generateCase(PrintStream out, String prefix,
                             String idEnumPrefix, int indent, int arrayDepth,
                             boolean deep, boolean anonymous) {
        Util.indent(out, indent);
        // Each level gets its own index variable (i0, i1, …), so prefix "s.a" at depth 0 leads to
        // "s.a[i0]" and an inner level uses i1 without overwriting i0.
        out.print("i");
        out.print(arrayDepth);
        out.println(" = next(args);");
        Util.indent(out, indent);
        out.print("if(i");
        out.print(arrayDepth);
        out.println(" == -1)");
        super.generateCase(out, prefix, idEnumPrefix, indent+1, arrayDepth, deep, anonymous);
        Util.indent(out, indent);
        out.println("else {");
        next.generateCase(out, prefix+"[i"+arrayDepth+']', idEnumPrefix, indent+1, arrayDepth+1, deep, anonymous);
        Util.indent(out, indent);
        out.println("}");
    }

}
