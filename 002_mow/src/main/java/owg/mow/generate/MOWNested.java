/*
 * Node for a struct or union body: members are the child nodes, and next is the following node in
 * the chain. Attribute checks and array printing visit every member before the node itself. index
 * appends the members in order for the caller, and printInfo later refers to them through the
 * first member's nodeIndex. generateCase turns the body into a C switch over member ids read from
 * args, and for an anonymous body it instead inlines the members into the enclosing switch.
 */
package owg.mow.generate;

import java.io.PrintStream;
import java.util.ArrayList;

import owg.mow.Util;
import owg.mow.parse.TokenType;

public class MOWNested extends MOWNode {
    
    public ArrayList<MOWNode> members;
    
    public MOWNested(MOWNode next, ArrayList<MOWNode> members) {
        super("MOW_NESTED", next);
        this.members = members;
    }
    
    @Override
    public String toString() {
        return mowNodeType + String.valueOf(members) + (next != null ? " -> "+next.toString() : "");
    }

    @Override
    public boolean hasAttributes() {
        for (MOWNode m : members) {
            // One member with attributes is enough; otherwise the node's own attributes decide.
            if (m.hasAttributes()) return true;
        }
        return super.hasAttributes();
    }

    @Override
    public void printAttrValuesArray(PrintStream out, TokenType type,
                                     AttributeValueArrays.AttributeValueArray val) {
        for (MOWNode m : members) {
            m.printAttrValuesArray(out, type, val);
        }
        super.printAttrValuesArray(out, type, val);
    }
    
    @Override
    public void printAttributeArray(int[] attributeIndex, PrintStream out,
            AttributeValueArrays attrValueArrays) {
        for (MOWNode m : members) {
            m.printAttributeArray(attributeIndex, out, attrValueArrays);
        }
        super.printAttributeArray(attributeIndex, out, attrValueArrays);
    }

    @Override
    public void index(ArrayList<MOWNode> list, int index) {
        nodeIndex = index;
        // Members are added together and in order, which is what lets printInfo address them as a
        // single run starting at the first member.
        list.addAll(members);
        if (next != null) list.add(next);
    }

    @Override
    protected void printInfo(PrintStream out, String arrayName,
                             String idEnumPrefix, String attributeArrayName) {
        // Written as count plus start pointer: three members whose first has nodeIndex 5 in array
        // "nodes" print ".nested = { 3, nodes+5 } ". An empty body uses MOW_NULL. Members are
        // assumed to be consecutive from that start.
        out.print(".nested = { ");
        out.print(members.size());
        out.print(", ");
        if (members.isEmpty()) {
            out.print("MOW_NULL");
        } else {
            out.print(arrayName);
            out.print('+');
            out.print(members.get(0).nodeIndex);
        }
        out.print(" } ");
    }

    @Override
    public int getArrayDepth() {
        // Deepest array nesting among the members; next is not included, and an empty body gives
        // 0.
        int depth = 0;
        for (int i=0; i < members.size(); i += 1) {
            depth = Math.max(depth, members.get(i).getArrayDepth());
        }
        return depth;
    }

    @Override
    public void generateCase(PrintStream out, String prefix,
                             String idEnumPrefix, int indent, int arrayDepth,
                             boolean deep, boolean anonymous) {
        // Anonymous members are reached through the parent's name in C, so their cases go into the
        // enclosing switch with the same prefix and no extra dot. The children are passed false so
        // that their own bodies get switches.
        if (anonymous) {
            for (int i=0; i < members.size(); i += 1) {
                members.get(i).generateCase(out, prefix, idEnumPrefix, indent, arrayDepth, deep, false);
            }
            return;
        }
        
        // A named body extends the access path, so prefix "s" reaches member x as "s.x".
        String nextPrefix = prefix+".";
        
        Util.indent(out, indent);
        out.println("switch(next(args)) {");
        for (int i=0; i < members.size(); i += 1) {
            members.get(i).generateCase(out, nextPrefix, idEnumPrefix, indent, arrayDepth, deep, false);
        }
        // -1 selects this node itself
        Util.indent(out, indent);
        out.println("case -1: ");
        super.generateCase(out, prefix, idEnumPrefix, indent+1, arrayDepth, deep, anonymous);
        
        Util.indent(out, indent);
        // Any id that matches neither a member nor -1 makes the generated code return MOW_NULL.
        out.println("default: ");
        Util.indent(out, indent+1);
        out.println("return MOW_NULL;");
        
        Util.indent(out, indent);
        out.println("}");
    }
    
}
