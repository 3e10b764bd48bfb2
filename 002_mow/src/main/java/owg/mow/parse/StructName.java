/*
 * References a struct or union by tag, as in "struct node". When deep handling applies, it
 * resolves the tag through program.knownDeclarations under its "struct name" or "union name" key
 * and delegates to that definition. Otherwise, or when the tag is unknown, it uses the bare tag.
 */
package owg.mow.parse;

import java.util.HashSet;
import java.util.function.Predicate;

import owg.mow.Program;
import owg.mow.generate.MOWNode;
import owg.mow.generate.MOWTypeName;

public class StructName implements TypeSpecifier {
	DataStructureKeyword type;
	String name;
	
	public StructName(final DataStructureKeyword type, final String name) {
		this.type = type;
		this.name = name;
	}
	@Override
	public String toString() {
		return new StringBuilder()
				.append(type.id)
				.append(" ")
				.append(name)
				.toString();
	}
	
	protected String typeKey() {
		return new StringBuilder(type==DataStructureKeyword.STRUCT ? "struct " : "union ").append(name).toString();
	}
	
	@Override
	public MOWNode toNode (final Program program, final MOWNode next, final boolean deep, final boolean direct) {
		// NOTE: if struct is unknown, default to an undefined mow.c typename:
		if(deep && direct) {
			final Declaration declaration = program.knownDeclarations.get(typeKey());
			if(declaration instanceof TypeSpecifier)
				return ((TypeSpecifier)declaration).toNode(program, next, deep, direct);
		}
		// Holds the bare tag without the struct or union keyword.
		return new MOWTypeName(next, this.name);
	}
	@Override
	public void populateIdentifiers (final Program program, final boolean deep, final HashSet<Object> coverage) {
		// Skipped entirely when not deep. A resolved definition is then populated with deep forced
		// on.
		if(deep && coverage.add(this)) {
			final Declaration declaration = program.knownDeclarations.get(typeKey());
			if(declaration instanceof TypeSpecifier)
				((TypeSpecifier)declaration).populateIdentifiers(program, true, coverage);
		}
	}
	
	@Override
	public String pathToFirstEmbedded(final Program program, final HashSet<TypeSpecifier> visited,
			final Predicate<String> typeKey) {
		// A match on this tag ends the search with an empty path. Otherwise the search continues
		// inside the resolved definition, and an unknown tag gives null.
		if(typeKey.test(typeKey()))
			return "";
		final Declaration declaration = program.knownDeclarations.get(typeKey());
		if(declaration instanceof TypeSpecifier)
			return ((TypeSpecifier)declaration).pathToFirstEmbedded(program, visited, typeKey);
		return null;
	}
}
