package owg.mow.parse;

import owg.mow.Program;
import owg.mow.generate.MOWNode;

public interface Declarator {
    IdentifierDeclarator getIdentifier();
    FunctionDeclarator getFunction();
    boolean isDirect();
    void populateIdentifiers(Program program);
    MOWNode toNode(Program program, MOWNode node, Attributes attributes, boolean direct);
    String genNewDecl(StringBuilder prefix, Declarator replacement, boolean nameFirst);
    void genVoidWrapDecl(StringBuilder prefix, int arraySize);
    void genVarargDecl(StringBuilder prefix, int arraySize);
    void typeOnly(StringBuilder prefix, int arraySize);
    void withIdentifier(StringBuilder prefix, String varName);
    void returnTypeWithIdentifier(StringBuilder prefix, String varName);
}
