/*
 * Declares what every type specifier must support: building a generated node, collecting
 * identifiers, and searching for the path to a matching embedded type.
 */
package owg.mow.parse;

import java.util.HashSet;
import java.util.function.Predicate;

import owg.mow.Program;
import owg.mow.generate.MOWNode;

// A TypeSpecifier is a DeclarationSpecifier that specifies a type

public interface TypeSpecifier extends DeclarationSpecifier,SpecifierOrQualifier
{
    public MOWNode toNode(Program program,MOWNode next,boolean deep,boolean direct);

    public void populateIdentifiers(Program program,boolean deep,HashSet<Object> coverage);

    public String pathToFirstEmbedded(Program program,HashSet<TypeSpecifier> visited,Predicate<String> typeKey);
}
