/*
 * Innermost declarator that holds the declared name; it ends each delegation chain. Its text
 * methods either print the name or substitute a caller-supplied one. It also derives related
 * function names for constructor, void-wrapper and vararg variants, and records the name in the
 * program's identifier set.
 */
package owg.mow.parse;

import owg.mow.Program;
import owg.mow.generate.MOWIdentifier;
import owg.mow.generate.MOWNode;

public class IdentifierDeclarator implements Declarator {
	public final String name;
	
	public IdentifierDeclarator(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}

	public void withIdentifier(StringBuilder sb, String newName) {
		sb.append(newName);
	}
	
	public void returnTypeWithIdentifier(StringBuilder sb, String newName) {
		sb.append(newName);
	}
	
	public String genNewDecl(StringBuilder sb, Declarator typeDecl, boolean cloc) {
		String newName = getConstructorName(cloc);
		typeDecl.withIdentifier(sb, newName);
		return newName;
	}
	
	/**
	 * Only the last "Init" is replaced, and it takes precedence over "init". "fooInit" becomes
	 * "fooNew" or "fooNewL", "foo_init" becomes "foo_new" or "foo_new_l", and "foo" becomes
	 * "fooNew" or "fooNewL".
	 */
	public String getConstructorName(boolean cloc) {
		int p;
		if ((p = name.lastIndexOf("Init")) >= 0) {
			return name.substring(0, p) + (cloc ? "NewL" : "New") + name.substring(p+4);
		} else if ((p = name.lastIndexOf("init")) >= 0) {
			return name.substring(0, p) + (cloc ? "new_l" : "new") + name.substring(p+4);
		} else {
			return name+(cloc ? "NewL" : "New");
		}
	}
	
	public void genVoidWrapDecl(StringBuilder sb, int parameterIndex) {
		sb.append(name + "V");
	}
	
	public void genVarargDecl(StringBuilder sb, int parameterIndex) {
		// Toggles the suffix: "logVA" becomes "log" and "log" becomes "logVA". parameterIndex is
		// ignored here.
		if (name.endsWith("VA")) {
			sb.append(name.substring(0, name.length()-2));
		} else {
			sb.append(name + "VA");
		}
	}

	@Override
	public void typeOnly(StringBuilder sb, int indirection) {
		// Writes one "*" per level, so indirection 2 gives "**". A negative value skips the loop
		// and stays nonzero, which triggers the exception.
		for (; indirection > 0; indirection--) {
			sb.append("*");
		}
		if (indirection != 0) throw new IllegalArgumentException("Failed to reach target indirection");
	}

	public IdentifierDeclarator getIdentifier() {
		return this;
	}
	
	public FunctionDeclarator getFunction() {
		// Null tells callers that this chain has no function part.
		return null;
	}
	
	public MOWNode toNode(Program program, MOWNode next, Attributes attributes, boolean deep) {
		return new MOWIdentifier(name, attributes, next);
	}
	
	public void populateIdentifiers(Program program) {
		program.identifiers.add(name);
	}
	
	@Override
	public boolean isDirect() {
		return true;
	}
}
