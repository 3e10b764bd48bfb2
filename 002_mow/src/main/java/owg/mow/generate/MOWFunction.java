/*
 * Node for a function's parameter list, where next is the target the parameters apply to.
 * Attribute checks and attribute-array printing visit every parameter before the function node
 * itself, so parameter values come first in the shared arrays. index appends the parameters and
 * then the target to the caller's list. Parameter details are printed by the MOWParameterTypeList.
 */
package owg.mow.generate;

import java.io.PrintStream;
import java.util.ArrayList;

import owg.mow.parse.TokenType;

public class MOWFunction extends MOWNode {
    
    public final MOWParameterTypeList params;
    
    public MOWFunction(MOWNode target, MOWParameterTypeList params) {
        super("MOW_PARAMETERS", target);
        this.params = params;
    }
    
    @Override
    public String toString() {
        return mowNodeType + String.valueOf(params) + (next != null ? " -> "+next.toString() : "");
    }
    
    @Override
    public boolean hasAttributes() {
        for (MOWNode param : params.parameters) {
            // Any parameter that has attributes is enough; otherwise the node's own attributes
            // decide.
            if (param.hasAttributes()) return true;
        }
        return super.hasAttributes();
    }

    @Override
    public void printAttrValuesArray(PrintStream out, TokenType type,
            AttributeValueArrays.AttributeValueArray val) {
       
        for (MOWNode param : params.parameters) {
            param.printAttrValuesArray(out, type, val);
        }
        super.printAttrValuesArray(out, type, val);
    }
    
    @Override
    public void printAttributeArray(int[] attributeIndex, PrintStream out,
            AttributeValueArrays attrValueArrays) {
        
        for (MOWNode param : params.parameters) {
            param.printAttributeArray(attributeIndex, out, attrValueArrays);
        }
        
        super.printAttributeArray(attributeIndex, out, attrValueArrays);
    }
    
    @Override
    public void index(ArrayList<MOWNode> list, int index) {
        nodeIndex = index;
        // Parameters are queued before the target, matching the order of the attribute traversals
        // above.
        list.addAll(params.parameters);
        if (next != null)
            list.add(next);
    }

    @Override
    protected void printInfo(PrintStream out, String arrayName,
                             String idEnumPrefix, String attributeArrayName) {
        params.printInfo(out, arrayName);
    }

    @Override
    public int getArrayDepth() {
        // Array levels inside the target do not count through a function boundary.
        return 0;
    }

}
