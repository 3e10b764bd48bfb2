/*
 * Interface for a declarator. It exposes an identifier part and a function part, a direct flag,
 * and identifier population against a Program. It also offers conversion into a MOWNode chain and
 * several generators that append declaration text to a StringBuilder, keyed by a parameter index,
 * an indirection count or a replacement name.
 */
package owg.mow.parse;

import owg.mow.Program;
import owg.mow.generate.MOWNode;

public interface Declarator {
    IdentifierDeclarator getIdentifier();
    FunctionDeclarator getFunction();
    boolean isDirect();
    void populateIdentifiers(Program program);
    MOWNode toNode(Program program, MOWNode next, Attributes attributes, boolean deep);
    String genNewDecl(StringBuilder sb, Declarator typeDecl, boolean cloc);
    void genVoidWrapDecl(StringBuilder sb, int parameterIndex);
    void genVarargDecl(StringBuilder sb, int parameterIndex);
    void typeOnly(StringBuilder sb, int indirection);
    void withIdentifier(StringBuilder sb, String newName);
    void returnTypeWithIdentifier(StringBuilder sb, String newName);
}
