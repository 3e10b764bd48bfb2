/*
 * Represents a parsed struct or union definition and turns it into C reflection output. A
 * definition can be referenced by alias, by a "struct name" or "union name" key, or inlined as a
 * nested node of its members. The same naming order (alias first, then tag) decides every
 * generated identifier, and an anonymous definition without an alias cannot be reflected.
 * generateReflectionImpl builds one node per member, emits the attribute arrays, flattens the node
 * tree into an element array, and writes a path-following conversion function. Last, it writes the
 * MOWDeclaration that ties these together.
 */
package owg.mow.parse;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Predicate;

import owg.mow.Program;
import owg.mow.Util;
import owg.mow.generate.AttributeValueArrays;
import owg.mow.generate.MOWNested;
import owg.mow.generate.MOWNode;
import owg.mow.generate.MOWTypeName;

public class StructDeclaration implements TypeSpecifier, Aliasable, Declaration {
	/**
	 * STRUCT or otherwise union. Every keyword other than STRUCT is treated as union throughout.
	 */
	public DataStructureKeyword type;
	public Attributes attributes;
	public Schema schema;
	public String name;
	/**
	 * Name used when set, preferred over the tag for type names and generated identifiers.
	 */
	public String alias;
	public final ArrayList<StructField> members = new ArrayList<StructField> ();
	
	
	@Override
	public void setAnnotations(final Attributes attributes, final Schema schema) {
		this.attributes = attributes;
		this.schema = schema;
	}
	@Override
	public String toString () {
		if(alias!=null)
			return alias;
		return type + " " + name;
	}
	@Override
	public void setAlias(final String alias) {
		this.alias = alias;
	}
	@Override
	public void print(final PrintStream out) {
		out.println(new StringBuilder(type.toString())
				.append(attributes.toString())
				.append(" ")
				.append(name)
				.append(", alias ")
				.append(alias)
				.toString());
		print(out, 0);
	}
	public void print(final PrintStream out, final int indent) {
		Util.indent(out, indent);
		out.println("{");
		for(StructField f : members)
			f.print(out, indent+1);
		Util.indent(out, indent);
		out.println("}");
	}
	
	
	/**
	 * Builds the lookup key, e.g. "struct point" or "union value".
	 */
	protected String nameKey() {
		return new StringBuilder(type==DataStructureKeyword.STRUCT ? "struct " : "union ").append(name).toString();
	}
	
	
	@Override
	public MOWNode toNode (final Program program, final MOWNode next, final boolean deep, final boolean direct) {
		// A direct use inlines the members as a nested node. An indirect use, such as through a
		// pointer, needs a name to refer to, so an unnamed definition without an alias throws.
		if(direct) {
			final ArrayList<MOWNode> nodes = new ArrayList<MOWNode>();
			for(StructField f : members)
				nodes.add(MOWNode.create(program, f.specs, f.declarator, deep));
			return new MOWNested(next, nodes);
		} else if(alias!=null)
			return new MOWTypeName(next, alias);
		else if(name!=null)
			return new MOWTypeName(next, nameKey());
		else
			throw new IllegalStateException("Cannot have pointer to unnamed struct or union");
	}
	
	
	@Override
	public void populateIdentifiers (final Program program, final boolean deep, final HashSet<Object> coverage) {
		// coverage.add returns false for a definition already visited, so self-referencing structs
		// stop here and each definition is walked once per coverage set.
		if(coverage.add(this)) {
			for(StructField f : members)
				f.populateIdentifiers(program, deep, coverage);
		}
	}
	
	
	/**
	 * Presence of the attribute key decides. With program.deep set, a struct is deep unless marked
	 * "shallow"; otherwise it is shallow unless marked "deep".
	 */
	public boolean isDeep(final Program program) {
		if(program.deep)
			return attributes.map.get("shallow")==null;
		return attributes.map.get("deep")!=null;
	}
	@Override
	public void populateIdentifiers (final Program program, final HashSet<Object> coverage) {
		populateIdentifiers(program, isDeep(program), coverage);
	}
	
	
	
	/* ========================================================================== */
	/*  REFL  */
	/* ========================================================================== */
	
	
	@Override
	public String getMOWDeclarationName() {
		// Example: struct point with alias Point gives MOW_TYPE_Point, and without an alias it
		// gives MOW_STRUCT_point.
		if(alias!=null)
			return new StringBuilder("MOW_TYPE_").append(alias).toString();
		else if(name!=null) {
			if(type==DataStructureKeyword.STRUCT)
				return new StringBuilder("MOW_STRUCT_").append(name).toString();
			else
				return new StringBuilder("MOW_UNION_").append(name).toString();
		} else
			throw new IllegalStateException(new StringBuilder()
					.append("Cannot generate reflection for anonymous struct or union: ")
					.append(this)
					.toString());
	}
	@Override
	public void generateReflectionHeader(final PrintStream out, final Program program) {
		final String mowDeclarationName = getMOWDeclarationName();
		out.print("extern MOWDeclaration ");
		out.print(mowDeclarationName);
		out.println(";");
	}
	/**
	 * Every generated C identifier is derived from the same alias-or-tag choice as
	 * getMOWDeclarationName. The resulting arrays, conversion function and declaration therefore
	 * share one suffix.
	 */
	@Override
	public void generateReflectionImpl(final PrintStream out, final Program program) {
		final String attributesArrayName, elementsArrayName, convertFunctionName, sourceName;
		
		final String mowDeclarationName = getMOWDeclarationName();
		final AttributeValueArrays attrValueArrays;
		if(alias!=null) {
			attrValueArrays = new AttributeValueArrays("MOW_TYPEATTRVALUES", alias);
			attributesArrayName = new StringBuilder("MOW_TYPEATTRIBUTES_").append(alias).toString();
			convertFunctionName = new StringBuilder("mowPtr_type_").append(alias).toString();
			elementsArrayName = new StringBuilder("MOW_TYPEELEMENTS_").append(alias).toString();
			sourceName = alias;
		} else if(name!=null) {
			if(type==DataStructureKeyword.STRUCT) {
				attrValueArrays = new AttributeValueArrays("MOW_STRUCTATTRVALUES", name);
				attributesArrayName = new StringBuilder("MOW_STRUCTATTRIBUTES_").append(name).toString();
				convertFunctionName = new StringBuilder("mowPtr_struct_").append(name).toString();
				elementsArrayName = new StringBuilder("MOW_STRUCTELEMENTS_").append(name).toString();
				sourceName = new StringBuilder("struct ").append(name).toString();
			} else {
				attrValueArrays = new AttributeValueArrays("MOW_UNIONATTRVALUES", name);
				attributesArrayName = new StringBuilder("MOW_UNIONATTRIBUTES_").append(name).toString();
				convertFunctionName = new StringBuilder("mowPtr_union_").append(name).toString();
				elementsArrayName = new StringBuilder("MOW_UNIONELEMENTS_").append(name).toString();
				sourceName = new StringBuilder("union ").append(name).toString();
			}
		} else
			throw new IllegalStateException(new StringBuilder()
					.append("Cannot generate reflection for anonymous struct or union: ")
					.append(this)
					.toString());
		
		// One node per member, in member order. The case loop below relies on this to pair
		// memberNodes.get(i) with members.get(i).
		final ArrayList<MOWNode> memberNodes = new ArrayList<>();
		for(StructField f : members)
			memberNodes.add(MOWNode.create(program, f.specs, f.declarator, isDeep(program)));
		final MOWNode structNode = new MOWNested(null, memberNodes);
		
		// The attribute arrays are written when either the struct itself or any member node has
		// attributes.
		if(!attributes.map.isEmpty() || structNode.hasAttributes()) {
			attrValueArrays.create(out, attributes, structNode);
			
			out.print("static MOWAttribute ");
			out.print(attributesArrayName);
			out.println("[] = {");
				attributes.printArrayContents(out, attrValueArrays);
				// The struct's own attributes occupy the first map.size() slots, so member
				// attributes are numbered from there. The one-element array lets nested
				// printAttributeArray calls advance a shared counter.
				final int[] attributeIndex = new int[] { attributes.map.size() };
				structNode.printAttributeArray(attributeIndex, out, attrValueArrays);
			out.println("};");
			out.println();
		}
		
		// structNode is placed at position 0. The loop rereads size() on each pass, so any node
		// that index appends to linear is also indexed, giving one flat element array.
		final ArrayList<MOWNode> linear = new ArrayList<>();
		linear.add(structNode);
		for(int i=0; i<linear.size(); i++)
			linear.get(i).index(linear, i);
		out.print("static MOWNode ");
		out.print(elementsArrayName);
		out.print("[] = {");
			for(int i=0; i<linear.size(); i++)
				linear.get(i).generate(out, elementsArrayName, new StringBuilder(program.upperPrefix).append("_ID_").toString(), attributesArrayName);
		out.println();
		out.println("};");
		out.println();
		
		out.print("static void* ");
		out.print(convertFunctionName);
		out.println("(void *instance, int (*next) (void*), void* args) {");
		out.print("    ");
		out.print(sourceName);
		out.println(" *typedInstance = instance;");
		
		// The conversion function declares one int loop variable per array dimension. Example:
		// depth 2 gives "int i0, i1;".
		final int arrayDepth = structNode.getArrayDepth();
		if(arrayDepth>0) {
			out.print("    int ");
			for(int i=0; i<arrayDepth; i++) {
				if(i>0) out.print(", ");
				out.print("i"); out.print(i);
			}
			out.println(";");
		}
		
		// The generated function reads the next selector from next(args) and dispatches on it.
		// Each member writes its own case. -1 ends the path and returns the instance itself, and
		// any other value yields MOW_NULL.
		out.println("    switch(next(args)) {");
		for(int i=0; i<members.size(); i++)
			memberNodes.get(i).generateCase(out, "typedInstance->", new StringBuilder(program.upperPrefix).append("_ID_").toString(), 1, 0, isDeep(program), false);
		out.println("    case -1: ");
		out.println("        return typedInstance;");
		out.println("    default: ");
		out.println("        return MOW_NULL;");
		out.println("    }");
		out.println("}");
		out.println();
		
		// Initializer order: kind, count of the struct's own attributes, their array or MOW_NULL,
		// quoted source name, then the elements array, the converter's address and the type's
		// size.
		out.print("MOWDeclaration ");
		out.print(mowDeclarationName);
		out.println(" = {");
			if(type==DataStructureKeyword.STRUCT)
				out.println("    MOW_STRUCT,");
			else
				out.println("    MOW_UNION,");
			out.print("    "); out.print(attributes.map.size()); out.println(',');
			// The count and pointer cover only the struct's own attributes, which sit at the start
			// of the array.
			out.print("    "); out.print(attributes.map.isEmpty() ? "MOW_NULL" : attributesArrayName); out.println(',');
			out.print("    \"");
			out.print(sourceName);
			out.println("\",");
			out.println("    { .structOrUnion = {");
			out.print("        "); out.print(elementsArrayName); out.println(",");
			out.print("        &"); out.print(convertFunctionName); out.println(",");
			out.print("        sizeof(");
			out.print(sourceName);
			out.println(")");
			out.println("    }}");
		out.println("};");
	}
	
	
	/* ========================================================================== */
	/*  TypeSpecifier  */
	/* ========================================================================== */
	
	@Override
	public String pathToFirstEmbedded (final Program program, final HashSet<TypeSpecifier> visited,
			final Predicate<String> typeKey) {
		// A match on the struct itself, by alias or tag key, gives the empty path.
		if(alias!=null && typeKey.test(alias))
			return "";
		if(name!=null && typeKey.test(nameKey()))
			return "";
		// Searches only direct fields, such as embedded values and not pointers, depth-first in
		// member order. It returns the first dotted path to a matching type, or null when none
		// matches.
		for(int i=0; i<members.size(); i++) {
			final StructField f = members.get(i);
			if(f.declarator.isDirect()) {
				final IdentifierDeclarator id = f.declarator.getIdentifier();
				for(int j=0; j<f.specs.size(); j++) {
					final SpecifierOrQualifier spec = f.specs.get(j);
					if(spec instanceof TypeSpecifier) {
						// visited holds the specifiers on the current search path, so meeting one
						// again means a struct embeds itself.
						if(!visited.add((TypeSpecifier)spec))
							throw new IllegalArgumentException("Recursive struct declaration at "+f);
						final String embedded = ((TypeSpecifier)spec).pathToFirstEmbedded(program, visited, typeKey);
						if(embedded!=null) {
							// don't include anonymous top level declaration:
							if(id==null)
								return embedded;
							return new StringBuilder()
									.append('.')
									.append(id.name)
									.append(embedded)
									.toString();
						} else
							visited.remove(spec);
					}
				}
			}
		}
		return null;
	}
	

}
