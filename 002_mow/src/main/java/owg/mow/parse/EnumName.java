/*
 * Type specifier for a named enum, identified everywhere by the string "enum " plus its name, both
 * for building nodes and for embedded-type lookups.
 */
package owg.mow.parse;

import java.util.HashSet;
import java.util.function.Predicate;

import owg.mow.Program;
import owg.mow.generate.MOWNode;
import owg.mow.generate.MOWTypeName;

public class EnumName implements TypeSpecifier {
	String name;
	
	public EnumName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return "enum " + name;
	}
	
	@Override
	public MOWNode toNode(Program program, MOWNode node, boolean deep, boolean direct) {
		return new MOWTypeName(node, "enum " + name);
	}

	@Override
	public void populateIdentifiers(Program program, boolean deep, HashSet<Object> coverage) {

	}

	@Override
	public String pathToFirstEmbedded(Program program, HashSet<TypeSpecifier> visited, Predicate<String> typeKey) {
		// An empty path means this enum matches the key itself; null means no match, including
		// when name is null.
		if(name != null && typeKey.test("enum " + name)) {
			return "";
		}
		return null;
	}

}
