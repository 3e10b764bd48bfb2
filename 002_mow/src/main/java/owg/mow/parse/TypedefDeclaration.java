/*
 * Holds the specifier list and declarator of one typedef, printing them in source order; it
 * reports itself as non-reflective, has no declaration name and emits no reflection code, so its
 * only real use is asTypeSpecifier.
 */
package owg.mow.parse;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;

import owg.mow.Program;

public class TypedefDeclaration implements Declaration
{
    final ArrayList<DeclarationSpecifier> specs;
    final Declarator decl;

    public TypedefDeclaration(ArrayList<DeclarationSpecifier> specs,Declarator decl)
    {
        this.specs = specs;
        this.decl = decl;
    }
    @Override
    public boolean isReflective()
    {
        return false;
    }
    @Override
    public void setAnnotations(Attributes attributes, Schema schema)
    {
        // nothing
    }
    @Override
    public void populateIdentifiers(Program p, HashSet<Object> coverage)
    {
    }
    @Override
    public void print(PrintStream out)
    {
        for (DeclarationSpecifier s : specs)
            out.print(s + " ");
        out.println(decl);
    }
    @Override
    public String getMOWDeclarationName()
    {
        return null;
    }
    @Override
    public void generateReflectionHeader(PrintStream out, Program p)
    {
        // nothing
    }
    @Override
    public void generateReflectionImpl(PrintStream out, Program p)
    {
        // nothing
    }
    @Override
    public TypeSpecifier asTypeSpecifier(Program p)
    {
        // Only a plain direct, non-function declarator aliases a type; anything else yields null.
        if (!decl.isDirect() || decl.getFunction() != null)
            return null;

        // The first TypeSpecifier in specifier order wins; null if the list holds none.
        for (DeclarationSpecifier spec : specs)
        {
            if (spec instanceof TypeSpecifier)
                return (TypeSpecifier)spec;
        }
        return null;
    }
}
