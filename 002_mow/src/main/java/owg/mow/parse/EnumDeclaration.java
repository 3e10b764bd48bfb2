/*
 * Holds a parsed enum: its keyword, optional tag name, optional typedef alias, attributes, a
 * schema of attribute element declarations, and constants that each carry their own schema values.
 * It emits C source from that state: a plain enum declaration, a reflection header of an extern
 * MOWDeclaration plus prototypes, and a matching implementation with lookup tables and four lookup
 * functions. The header and implementation derive the same symbol names from alias and name, with
 * alias taking precedence. setAnnotations checks member schemas, so constants must be added to
 * members before it is called.
 */
package owg.mow.parse;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Predicate;

import owg.mow.Program;
import owg.mow.generate.AttributeValueArrays;
import owg.mow.generate.MOWNode;
import owg.mow.generate.MOWTypeName;

public class EnumDeclaration implements TypeSpecifier, Aliasable, Declaration {
	
	public DataStructureKeyword type;
	public Schema schema;
	public Attributes attributes;
	/**
	 * Tag name; null for an anonymous enum.
	 */
	public String name;
	/**
	 * Typedef name, set through setAlias; when present it takes precedence over name for every
	 * generated reflection symbol.
	 */
	public String alias;
	
	
	/**
	 * One enumerator; its schema supplies the values for the enclosing declaration's schema
	 * elements, matched by position.
	 */
	public static class EnumConstant {
		public final String name;
		public final Schema schema;
		public EnumConstant(String name, Schema schema) {
			this.name = name;
			this.schema = schema;
		}
	}
	
	/**
	 * List order matters: a constant's position becomes the index returned by the generated index
	 * function and its slot in the generated arrays.
	 */
	public final ArrayList<EnumConstant> members = new ArrayList<EnumConstant>();

	/**
	 * Rejects any member whose value count differs from the declaration schema's element count.
	 * For example, a 2-element schema with a 1-value member throws IllegalArgumentException.
	 * Members added after this call are not checked.
	 */
	@Override
	public void setAnnotations(Attributes attributes, Schema schema) {
		this.attributes = attributes;
		this.schema = schema;
		for(EnumConstant member : members) {
			if(member.schema.elements.size() != schema.elements.size()) {
				throw new IllegalArgumentException("Member " + member.name + " in " + this + " has incorrect schema size (expected " + schema.elements.size() + ", got " + member.schema.elements.size() + ")");
			}
		}
	}
	
	@Override
	public String toString() {
		if(alias != null)
			return alias;
		if(name != null)
			return type + " " + name;
		return "unnamed enum";
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public void print(PrintStream out) {
		out.println(type.toString() + attributes + " " + schema + " " + name + ", alias " + alias + " {");
		for(EnumConstant m : members) {
			out.println("    " + m.name);
		}
		out.println("}");				
	}

	/**
	 * Unlike the reflection naming, the tag name wins here: name "Color" with alias "Color_t"
	 * yields a type node "enum Color". An enum with neither name nor alias cannot be referenced as
	 * a type, so it throws.
	 */
	@Override
	public MOWNode toNode(Program program, MOWNode node, boolean deep, boolean direct) {
		if(name != null) {
			return new MOWTypeName(node, "enum " + name);
		}
		if(alias != null) {
			return new MOWTypeName(node, alias);
		}
		throw new IllegalArgumentException("Anonymous enum type cannot appear in type node");
	}

	@Override
	public void populateIdentifiers(Program program, boolean deep, HashSet<Object> coverage) {

	}

	@Override
	public void populateIdentifiers(Program program, HashSet<Object> coverage) {
	}
	

	/**
	 * Separators are printed before every member except the first, so the output has no trailing
	 * comma. The alias, when present, both adds the typedef prefix and follows the closing brace.
	 */
	public void generateDeclaration(PrintStream out) {
		if(alias != null) {
			out.print("typedef ");
		}
		out.print("enum ");
		if(name != null) {
			out.print(name);
			out.print(' ');
		}
		out.println(" {");
		for(int i = 0; i<members.size(); i++) {		
			if(i>0) {
				out.println(',');
			}
			out.print("    ");
			out.print(members.get(i).name);
		}
		out.println();
		out.print('}');
		if(alias != null) {
			out.print(' ');
			out.print(alias);
		}
		out.println(';');
	}


	/**
	 * Alias "Color_t" gives MOW_TYPE_Color_t; only name "Color" gives MOW_ENUM_Color; an anonymous
	 * enum throws.
	 */
	public String getMOWDeclarationName() {
		if(alias != null) {
			return "MOW_TYPE_" + alias;
		}
		if(name != null) {
			return "MOW_ENUM_" + name;
		}
		throw new IllegalStateException("Cannot generate reflection for anonymous enum: " + this);
	}

	public void generateReflectionHeader(PrintStream out, Program program) {
		String mowStrFunc, mowOrdFunc, mowIndexFunc,
		mowAttrFunc, mowAttrStruct;
		final String mowDeclarationName = getMOWDeclarationName();
		// These prefixes must match the ones chosen in generateReflectionImpl, or the prototypes
		// and definitions will not link up.
		if(alias != null) {
			mowStrFunc = "mowStr_" + alias;
			mowOrdFunc = "mowOrd_" + alias;
			mowIndexFunc = "mowIndex_" + alias;
			mowAttrFunc = "mowAttr_" + alias;
			mowAttrStruct = "MowAttr_" + alias;
		}
		else {
			mowStrFunc = "mowEnumStr_" + name;
			mowOrdFunc = "mowEnumOrd_" + name;
			mowIndexFunc = "mowEnumIndex_" + name;
			mowAttrFunc = "mowEnumAttr_" + name;
			mowAttrStruct = "MowEnumAttr_" + name;
		}
		out.print("extern MOWDeclaration ");
		out.print(mowDeclarationName);
		out.println(";");
		// A non-empty schema gets a wrapper struct whose first field is the MOWEnumConstant,
		// followed by each schema element printed verbatim as a field declaration. With no schema,
		// the accessor returns MOWEnumConstant pointers directly.
		if(!schema.elements.isEmpty()) {
			out.print("typedef struct ");
			out.print(mowAttrStruct);
			out.println(" {");
			out.println("    MOWEnumConstant enumConstant;");
			for(String attr : schema.elements) {
				out.print("    ");
				out.print(attr);
				out.println(";");
			}
			out.print("} ");
			out.print(mowAttrStruct);
			out.println(";");
		}
		else {
			mowAttrStruct = "MOWEnumConstant";
		}
		out.print("unsigned int ");
		out.print(mowIndexFunc);
		out.println("(int ord);");
		out.print(mowAttrStruct);
		out.print("* ");
		out.print(mowAttrFunc);
		out.println("(int ord);");
		out.print("const char* ");
		out.print(mowStrFunc);
		out.println("(int ord);");
		out.print("int ");
		out.print(mowOrdFunc);
		out.println("(const char* str);");
	}

	/**
	 * The generated ord lookup calls strcmp.
	 */
	public void getDependenciesImpl(HashSet<String> deps) {
		deps.add("<string.h>");
	}

	public void generateReflectionImpl(PrintStream out, Program program) {
		AttributeValueArrays attrValueArrays;
		String attributesArrayName, elementsArrayName, constsArrayName, mowStrFunc, mowOrdFunc,
		mowIndexFunc, mowAttrFunc, mowAttrStruct, sourceName;
		// Emits, in order: optional attribute tables, the elements array, the constant pointer
		// array, the MOWDeclaration initializer, then the index, attribute, string and ord
		// functions.
		final String mowDeclarationName = getMOWDeclarationName();
		if(alias != null) {
			attrValueArrays = new AttributeValueArrays("MOWATTRVALUES", alias);
			attributesArrayName = "MOWATTRIBUTES_" + alias;
			elementsArrayName = "MOWELEMENTS_" + alias;
			constsArrayName = "MOWCONSTANTS_" + alias;
			mowStrFunc = "mowStr_" + alias;
			mowOrdFunc = "mowOrd_" + alias;
			mowIndexFunc = "mowIndex_" + alias;
			mowAttrFunc = "mowAttr_" + alias;
			mowAttrStruct = "MowAttr_" + alias;
			sourceName = alias;
		}
		else {
			attrValueArrays = new AttributeValueArrays("MOW_ENUMATTRVALUES", name);
			attributesArrayName = "MOW_ENUMATTRIBUTES_" + name;
			elementsArrayName = "MOW_ENUMELEMENTS_" + name;
			constsArrayName = "MOW_ENUMCONSTANTS_" + name;
			mowStrFunc = "mowEnumStr_" + name;
			mowOrdFunc = "mowEnumOrd_" + name;
			mowIndexFunc = "mowEnumIndex_" + name;
			mowAttrFunc = "mowEnumAttr_" + name;
			mowAttrStruct = "MowEnumAttr_" + name;
			sourceName = "enum " + name;
		}
		// The attribute array is only emitted when there are attributes; otherwise the declaration
		// below refers to MOW_NULL with a count of 0.
		if(!attributes.map.isEmpty()) {
			attrValueArrays.create(out, attributes, null);
			out.print("static MOWAttribute ");
			out.print(attributesArrayName);
			out.println("[] = {");
			attributes.printArrayContents(out, attrValueArrays);
			out.println("};");
			out.println();
		}
		// Mirrors the header: without a schema the elements array is typed as plain
		// MOWEnumConstant.
		if(schema.elements.isEmpty()) {
			mowAttrStruct = "MOWEnumConstant";
		}
		out.print("static ");
		out.print(mowAttrStruct);
		out.print(" ");
		out.print(elementsArrayName);
		out.println("[] = {");
		// Each entry is { RED, "RED" }, or with a schema { { RED, "RED" }, v1, v2 }. The values
		// are read by position from the member's schema, which relies on setAnnotations having
		// checked the sizes.
		for(int i = 0;i<members.size();i++) {
			if(i>0)
				out.println(", ");
			EnumConstant member = members.get(i);
			out.print("    ");
			if(!schema.elements.isEmpty())
				out.print("{ ");
			out.print("{ ");
			out.print(member.name);
			out.print(", \"");
			out.print(member.name);
			out.print("\" }");
			if(!schema.elements.isEmpty()) {
				for(int j = 0;j<schema.elements.size();j++) {
					out.print(", ");
					out.print(member.schema.elements.get(j));
				}
				out.print(" }");
			}
		}
		out.println();
		out.println("};");
		out.println();
		out.print("static MOWEnumConstant* ");
		out.print(constsArrayName);
		out.println("[] = {");
		for(int i = 0;i<members.size();i++) {
			if(i>0)
				out.println(", ");
			out.print("    ");
			// With the wrapper struct, the pointer targets each element's enumConstant field.
			// Otherwise the array already holds MOWEnumConstant, so plain pointer offsets work.
			if(!schema.elements.isEmpty()) {
				out.print("&");
				out.print(elementsArrayName);
				out.print("[");
				out.print(i);
				out.print("].enumConstant");
			}
			else {
				out.print(elementsArrayName);
				out.print("+");
				out.print(i);
			}
		}
		out.println();
		out.println("};");
		out.println();
		out.print("MOWDeclaration ");
		out.print(mowDeclarationName);
		out.println(" = {");
		// The field order is kind, attribute count, attribute array, source name, then the
		// enumeration union with member count, constants and the string, ord and index function
		// pointers.
		out.println("    MOW_ENUM,");
		out.print("    ");
		out.print(attributes.map.size());
		out.println(',');
		out.print("    ");
		out.print(attributes.map.isEmpty() ? "MOW_NULL" : attributesArrayName);
		out.println(',');

		out.print("    \"");
		out.print(sourceName);
		out.println("\",");
		out.println("    { .enumeration = {");
		out.print("        ");
		out.print(members.size());
		out.println(",");
		out.print("        ");
		out.print(constsArrayName);
		out.println(",");
		out.print("        ");
		out.print(mowStrFunc);
		out.println(",");
		out.print("        ");
		out.print(mowOrdFunc);
		out.println(",");
		out.print("        ");
		out.println(mowIndexFunc);
		out.println("    }}");
		out.println("};");
		out.println();
		// Maps an enum value to its list position, e.g. members RED, GREEN give "case GREEN:
		// return 1". Unknown values return (unsigned)-1 as a sentinel.
		out.print("unsigned int ");
		out.print(mowIndexFunc);
		out.println("(int ord) {");
		out.println("    switch(ord) {");
		for(int i = 0;i<members.size();i++) {
			EnumConstant member = members.get(i);
			out.print("    case ");
			out.print(member.name);
			out.print(": return ");
			out.print(i);
			out.println(";");
		}
		out.println("    default: return (unsigned)-1;");
		out.println("    }");
		out.println("}");
		out.println();
		// Uses the index function; the sentinel becomes MOW_NULL, otherwise it returns a pointer
		// into the elements array.
		out.print(mowAttrStruct);
		out.print("* ");
		out.print(mowAttrFunc);
		out.println("(int ord) {");
		out.print("    unsigned int index = ");
		out.print(mowIndexFunc);
		out.println("(ord);");
		out.println("    if(index == (unsigned)-1)");
		out.println("        return MOW_NULL;");
		out.print("    return ");
		out.print(elementsArrayName);
		out.println("+index;");
		out.println("}");
		out.println();
		out.print("const char* ");
		out.print(mowStrFunc);
		out.println("(int ord) {");
		out.println("    switch(ord) {");
		for(EnumConstant member : members) {
			out.print("    case ");
			out.print(member.name);
			out.print(": return \"");
			out.print(member.name);
			out.println("\";");
		}
		// Unknown values yield "Invalid " plus the source name, e.g. "Invalid enum Color".
		out.print("    default: return \"Invalid ");
		out.print(sourceName);
		out.println("\";");
		out.println("    }");
		out.println("}");
		out.println();
		out.print("int ");
		out.print(mowOrdFunc);
		out.println("(const char* str) {");
		// Builds an if/else-if chain of strcmp tests; with no members the chain is empty and only
		// the fallback runs.
		boolean first = true;
		for(EnumConstant member : members) {
			out.print("    ");
			if(!first)
				out.print("else ");
			out.print("if(strcmp(str, \"");
			out.print(member.name);
			out.println("\") == 0)");
			out.print("        return ");
			out.print(member.name);
			out.println(";");
			first = false;
		}
		// The fallback searches the declaration's attributes for one named mowErrVal and returns
		// its first int value; if there is none, it returns 0.
		out.print("    for(unsigned int i = 0; i<");
		out.print(mowDeclarationName);
		out.println(".attributesSize; i++)");
		out.print("        if(strcmp(");
		out.print(mowDeclarationName);
		out.println(".attributes[i].name, \"mowErrVal\") == 0)");
		out.print("            return ");
		out.print(mowDeclarationName);
		out.println(".attributes[i].values.i[0];");
		out.println("    return 0;");
		out.println("}");
		out.println();
	}

	/**
	 * Returns "" when typeKey accepts either the alias or "enum " plus the name, and null
	 * otherwise.
	 */
	@Override
	public String pathToFirstEmbedded(Program program, HashSet<TypeSpecifier> visited, Predicate<String> typeKey) {
		if(alias != null && typeKey.test(alias)) {
			return "";
		}
		if(name != null && typeKey.test("enum " + name)) {
			return "";
		}
		return null;
	}
}
