/*
 * Turns a parsed function declarator back into C-style declaration text and into a generator node
 * chain. Each text method first lets the target write the name and any pointer part, then appends
 * the parameter list in parentheses. The variants rename the function, add a leading code-location
 * parameter, or rewrite parameters through the parameter list. Identifier lookup and identifier
 * collection go through the target, so a name nested under pointer declarators is still found.
 */
package owg.mow.parse;

import owg.mow.Program;
import owg.mow.generate.MOWFunction;
import owg.mow.generate.MOWNode;
import owg.mow.generate.MOWParameterTypeList;

/**
 * There is no distinction between normal and abstract function declarators. Functions that lack names behave
 * anonymously (and don't support reflection).
 */
public class FunctionDeclarator implements Declarator {
	Declarator target;
	ParameterTypeList params;
	
	public FunctionDeclarator(Declarator target, ParameterTypeList params) {
		this.target = target;
		this.params = params;
	}
	
	public IdentifierDeclarator getIdentifier() {
		return target.getIdentifier();
	}
	
	public FunctionDeclarator getFunction() {
		return this;
	}
	
	@Override
	public String toString() {
		// A pointer target is parenthesised so that, for example, "*f" with "(int x)" prints as
		// "(*f)(int x)". Without the parentheses, "*f(int x)" would read as a function returning a
		// pointer.
		if (target instanceof PointerDeclarator) return '(' + target.toString() + ')' + params.toString();
		return target.toString() + params.toString();
	}
	
	public void withIdentifier(StringBuilder sb, String newName) {
		target.withIdentifier(sb, newName);
		sb.append(params.toString());
	}
	
	public void returnTypeWithIdentifier(StringBuilder sb, String newName) {
		target.returnTypeWithIdentifier(sb, newName);
	}
	
	/**
	 * Returns the name chosen by the target, such as a constructor name built from the identifier.
	 */
	public String genNewDecl(StringBuilder sb, Declarator typeDecl, boolean cloc) {
		String r = target.genNewDecl(sb, typeDecl, cloc);
		sb.append('(');
		// With cloc set, a CodeLoc parameter is written first. The comma after it is added only
		// when the list holds more than one parameter.
		if (cloc) {
			sb.append("CodeLoc codeLoc");
			
			if (params.parameters.size() > 1) {
				sb.append(", ");
			}
		}
		params.toString(sb, 1);
		sb.append(')');
		return r;
	}
	
	public void genVoidWrapDecl(StringBuilder sb, int parameterIndex) {
		target.genVoidWrapDecl(sb, parameterIndex);
		sb.append('(');
		params.voidWrap(sb, parameterIndex);
		sb.append(')');
	}

	public void genVarargDecl(StringBuilder sb, int parameterIndex) {
		target.genVarargDecl(sb, parameterIndex);
		sb.append('(');
		params.varargify(sb, parameterIndex);
		sb.append(')');
	}

	@Override
	public void typeOnly(StringBuilder sb, int indirection) {
		// The target's type-only text goes inside parentheses. An identifier target at indirection
		// 1 gives "(*)" followed by the parameter text.
		sb.append("(");
		target.typeOnly(sb, indirection);
		sb.append(")");
		sb.append(params.toString());
	}

	/**
	 * The function node wraps next and is then passed inward to the target. With an identifier
	 * target the chain becomes identifier, then function, then next.
	 */
	public MOWNode toNode(Program program, MOWNode next, Attributes attributes, boolean deep) {
		MOWParameterTypeList mowParams = new MOWParameterTypeList();
		mowParams.text = params.toString();
		mowParams.hasVarargs = params.hasVarargs;
		for (Parameter param : params.parameters) {
			try {
				mowParams.parameters.add(MOWNode.create(program, param.specs, param.decl, deep));
			} catch (IllegalArgumentException err) {
				// Adds the target and the failing parameter to the message and keeps the original
				// error as the cause.
				throw new IllegalArgumentException("Failed to process reflective function argument: "+target+" -> "+param, err);
			}
		}
		return target.toNode(program, new MOWFunction(next, mowParams), attributes, deep);
	}
	
	public void populateIdentifiers(Program program) {
		target.populateIdentifiers(program);
		params.populateIdentifiers(program);
	}
	
	@Override
	public boolean isDirect() {
		return true;
	}
}
