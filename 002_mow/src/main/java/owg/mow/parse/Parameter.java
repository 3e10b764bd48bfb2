/*
 * Holds one function parameter as its declaration specifiers plus a declarator, and renders it as
 * text. Specifiers are joined by single spaces before the declarator text is added.
 */
package owg.mow.parse;

import java.util.ArrayList;

import owg.mow.Program;

public class Parameter {
	public final ArrayList<DeclarationSpecifier> specs;
	public final Declarator decl;
	
	public Parameter(ArrayList<DeclarationSpecifier> specs, Declarator decl) {
		this.specs = specs;
		this.decl = decl;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < specs.size(); i++) {
			if (i > 0) sb.append(' ');
			sb.append(specs.get(i).toString());
		}
		// An abstract declarator is left out, so specifiers "const" and "int" alone give "const
		// int". A named declarator x gives "const int x".
		if (!(decl instanceof AbstractDeclarator)) {
			if (!specs.isEmpty()) sb.append(' ');
			sb.append(decl.toString());
		}
		return sb.toString();
	}
	
	public void typeOnly(StringBuilder sb, int indirection) {
		for (int i = 0; i < specs.size(); i++) {
			if (i > 0) sb.append(' ');
			sb.append(specs.get(i).toString());
		}
		// No space is written before the declarator's type text, so any stars attach directly to
		// the last specifier.
		decl.typeOnly(sb, indirection);
	}
	
	public void populateIdentifiers(Program program) {
		decl.populateIdentifiers(program);
	}
}
