/*
 * Stands for a type named through a typedef and resolves the name through the program's known
 * declarations. Node building and identifier collection follow the alias only in deep mode. The
 * embedded-path search checks the name itself first.
 */
package owg.mow.parse;

import java.util.HashSet;
import java.util.function.Predicate;

import owg.mow.Program;
import owg.mow.generate.MOWNode;
import owg.mow.generate.MOWTypeName;

public class TypedefName implements TypeSpecifier
{
    public final String name;

    public TypedefName(String name)
    {
        this.name = name;
    }
    @Override
    public String toString()
    {
        return name;
    }
    @Override
    public MOWNode toNode(Program program, MOWNode next, boolean deep, boolean direct)
    {
        // The alias is expanded only when deep and direct are both set. Otherwise, or if the
        // declaration gives no type specifier, the node keeps just the name.
        if (deep && direct)
        {
        	Declaration d = program.knownDeclarations.get(name);

        	TypeSpecifier spec = d.asTypeSpecifier(program);

        	if (spec != null)
        		return spec.toNode(program,next,true,direct);
        }

        return new MOWTypeName(next,name);
    }

    @Override
    public void populateIdentifiers(Program program,boolean deep,HashSet<Object> coverage)
    {
        // Adding to coverage returns false on a repeat visit, which stops the same name from being
        // walked twice.
        if (!deep || !coverage.add(this))
            return;

        Declaration d = program.knownDeclarations.get(name);

        TypeSpecifier spec = d.asTypeSpecifier(program);

        if (spec != null)
        	spec.populateIdentifiers(program,true,coverage);
    }

    @Override
    public String pathToFirstEmbedded(Program program, HashSet<TypeSpecifier> visited,Predicate<String> typeKey)
    {
        // An empty string means this name itself matched, so no further path is added.
        if (typeKey.test(name))
            return "";

    	Declaration d = program.knownDeclarations.get(name);

    	TypeSpecifier spec = d.asTypeSpecifier(program);

    	if (spec != null)
    		return spec.pathToFirstEmbedded(program,visited,typeKey);

    	return null;
    }
}
