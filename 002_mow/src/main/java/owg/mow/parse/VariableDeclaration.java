/*
 * Models one parsed variable declaration and emits C reflection data for it. The constructor
 * normalizes the specifiers. setAnnotations must run before generateReflectionImpl, because that
 * method reads attributes.map. generateReflectionHeader prints an extern for the declaration
 * object, and generateReflectionImpl defines that object; both take its name from
 * getMOWDeclarationName. The implementation builds a MOWNode tree from specs and decl, flattens it
 * into a list, and prints the attribute arrays, a node array and the MOWDeclaration initializer.
 */
package owg.mow.parse;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;

import owg.mow.Program;
import owg.mow.generate.AttributeValueArrays;
import owg.mow.generate.MOWIdentifier;
import owg.mow.generate.MOWNode;

public class VariableDeclaration implements Declaration
{
	public ArrayList<DeclarationSpecifier> specs;
	public Declarator decl;
	public Attributes attributes;
	
	public VariableDeclaration(ArrayList<DeclarationSpecifier> specs, Declarator decl)
	{
		this.specs = new ArrayList<DeclarationSpecifier>();
		for(DeclarationSpecifier spec : specs)
		{
			// A named struct or enum specifier is stored as a name-only reference, so the
			// declaration refers to the type instead of repeating its body; anonymous ones are
			// kept whole.
			if(spec instanceof StructDeclaration && ((StructDeclaration) spec).name != null)
				this.specs.add(new StructName(((StructDeclaration)spec).type, ((StructDeclaration)spec).name));
			else if(spec instanceof EnumDeclaration && ((EnumDeclaration) spec).name != null)
				this.specs.add(new EnumName(((EnumDeclaration)spec).name));
			else
				this.specs.add(spec);
		}
		// A declarator is required because the naming and reflection methods dereference decl.
		if(decl == null)
			throw new IllegalArgumentException();
		this.decl = decl;
	}
	
	public void setAnnotations(Attributes attributes, Schema schema)
	{
		this.attributes = attributes;
	}
	
	public void print(PrintStream out)
	{
		for(DeclarationSpecifier s : specs)
			out.print(s + " ");
		out.println(decl);
	}
	
	public void populateIdentifiers(Program program, HashSet<Object> coverage)
	{
		decl.populateIdentifiers(program);
	}
	
	public String getMOWDeclarationName()
	{
		IdentifierDeclarator id = decl.getIdentifier();
		// For a declarator named count, the result is "MOW_VAR_count".
		if(id == null)
			throw new IllegalStateException("Cannot generate reflection for anonymous variable: " + this);
		return "MOW_VAR_" + id.name;
	}
	
	public void generateReflectionHeader(PrintStream out, Program program)
	{
		String mowDeclarationName = getMOWDeclarationName();
		out.print("extern MOWDeclaration ");
		out.print(mowDeclarationName);
		out.println(";");
	}
	
	public void generateReflectionImpl(PrintStream out, Program program)
	{
		String mowDeclarationName = getMOWDeclarationName();
		
		MOWNode varRoot = MOWNode.create(program, specs, decl, false);
		if(!(varRoot instanceof MOWIdentifier))
			throw new IllegalStateException("Cannot generate reflection for anonymous variable: " + varRoot);
		String idName = ((MOWIdentifier)varRoot).name;
		
		AttributeValueArrays attrValueArrays = new AttributeValueArrays("MOW_VARATTRVALUES", idName);
		String attributesArrayName = "MOW_VARATTRIBUTES_" + idName;
		String membersArrayName = "MOW_VARELEMENTS_" + idName;
		
		// The attribute arrays are emitted only when attributes exist; otherwise the declaration
		// below records a count of 0 and MOW_NULL.
		if(!attributes.map.isEmpty())
		{
			attrValueArrays.create(out, attributes, varRoot);
			
			// attributes array
			out.print("static MOWAttribute ");
			out.print(attributesArrayName);
			out.println("[] = {");
			attributes.printArrayContents(out, attrValueArrays);
			out.println("};");
			out.println();
		}
		
		// index all nodes into a linear vector
		ArrayList<MOWNode> linear = new ArrayList<MOWNode>();
		linear.add(varRoot);
		// The bound is re-read on every pass, so any nodes that index calls append are visited
		// too.
		for(int i = 0; i < linear.size(); ++i)
			linear.get(i).index(linear, i);
		
		// print a member entry for each node
		out.print("static MOWNode ");
		out.print(membersArrayName);
		out.print("[] = {");
		for(int i = 0; i < linear.size(); ++i)
			linear.get(i).generate(out, membersArrayName, program.upperPrefix + "_ID_", attributesArrayName);
		out.println();
		out.println("};");
		out.println();
		
		// declaration
		out.print("MOWDeclaration ");
		out.print(mowDeclarationName);
		out.println(" = {");
		out.println("    MOW_VARIABLE,");
		out.print("    ");
		out.print(attributes.map.size());
		out.println(',');
		out.print("    ");
		out.print(attributes.map.isEmpty() ? "MOW_NULL" : attributesArrayName);
		out.println(',');
		out.print("    \"");
		out.print(idName);
		out.println("\",");
		out.println("    { .variable = {");
		out.print("        ");
		out.print(membersArrayName);
		out.println(",");
		// The address of the C variable named idName links this reflection record to the actual
		// storage.
		out.print("        (void*)&");
		out.println(idName);
		out.println("    }}");
		out.println("};");
	}
}
