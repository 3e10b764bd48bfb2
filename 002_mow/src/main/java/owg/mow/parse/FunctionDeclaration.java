/*
 * Models a parsed C function declaration and generates C code for it. For functions with a
 * Reflective specifier it emits a reflection descriptor; for the "voidwrap", "new" and "varargs"
 * attributes it emits wrapper functions. setAnnotations must run before the dependency and
 * generation methods, since they all read attributes.map. The header pass writes an extern
 * descriptor declaration and wrapper prototypes. The implementation pass writes the attribute and
 * node arrays, the MOWDeclaration initializer and the wrapper bodies. Both passes share genFunc,
 * whose impl flag selects prototype or definition.
 */
package owg.mow.parse;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;

import owg.mow.Program;
import owg.mow.generate.AttributeValueArrays;
import owg.mow.generate.MOWFunction;
import owg.mow.generate.MOWIdentifier;
import owg.mow.generate.MOWNode;

public class FunctionDeclaration implements Declaration {
	public Attributes attributes;
	public ArrayList<DeclarationSpecifier> specs;
	public Declarator decl;
	
	public FunctionDeclaration(ArrayList<DeclarationSpecifier> specs, Declarator decl) {
		this.specs = specs;
		this.decl = decl;
	}
	
	/**
	 * Only the attributes are stored; the schema argument is not read.
	 */
	public void setAnnotations(Attributes attributes, Schema schema) {
		this.attributes = attributes;
	}
	
	/**
	 * Prints each specifier's toString followed by a space, then the declarator on the same line.
	 */
	public void print(PrintStream out) {
		for (DeclarationSpecifier s : specs) {
			out.print(s);
			out.print(" ");
		}
		out.println(decl);
	}

	/**
	 * Only reflective functions contribute identifiers to the program.
	 */
	public void populateIdentifiers(Program program, HashSet<Object> coverage) {
		if (isReflective()) decl.populateIdentifiers(program);
	}

	/**
	 * @throws IllegalStateException if function is anonymous (has no name)
	 */
	public String getMOWDeclarationName() {
		// For a function named foo this yields "MOW_FUNC_foo", the symbol shared by the header's
		// extern and the implementation's initializer.
		IdentifierDeclarator id = decl.getIdentifier();
		if (id == null) throw new IllegalStateException("Cannot generate reflection for anonymous function: "+this);
		return "MOW_FUNC_"+id.name;	
	}
	
	/**
	 * @return true if function is marked reflective
	 */
	public boolean isReflective() {
		for (DeclarationSpecifier spec : specs) {
			if (spec instanceof Reflective) return true;
		}
		return false;
	}
	
	public boolean isDeep(Program program) {
		// Only the presence of the attribute matters, not its value. In a deep program a function
		// is deep unless marked "shallow". Otherwise it is shallow unless marked "deep".
		if (program.deep) return attributes.map.get("shallow") == null; else return attributes.map.get("deep") != null;
	}

	/**
	 * Includes needed by the prototypes genFunc writes into the header for the "new" and "varargs"
	 * attributes.
	 */
	public void getDependenciesHeader(HashSet<String> out) {
		Attributes.AttributeValue a = attributes.map.get("new");
		if (a != null) out.add("<Log.h>"); 
		
		a = attributes.map.get("varargs");
		if (a != null) out.add("<stdarg.h>"); 
	}

	public void generateReflectionHeader(PrintStream out, Program program) {
		if (isReflective()) {
			String mowDeclarationName = getMOWDeclarationName();
			out.print("extern MOWDeclaration ");
			out.print(mowDeclarationName);
			out.println(";");
		}
		
		genFunc(out, program, false);
	}

	/**
	 * The "new" wrapper body calls omalloc and uses try/except, so the implementation needs these
	 * includes.
	 */
	public void getDependenciesImpl(HashSet<String> out) {
		Attributes.AttributeValue a = attributes.map.get("new");
		if (a != null) {
			out.add("<Memory.h>"); 
			out.add("<Exception.h>");
		}
	}

	public void generateReflectionImpl(PrintStream out, Program program) {
		if (isReflective()) {
			String mowDeclarationName = getMOWDeclarationName();
			
			// The created chain must start with an identifier node followed by a function node;
			// any other shape is rejected below.
			MOWNode funcRoot = MOWNode.create(program, specs, decl, isDeep(program));
			if (!(funcRoot instanceof MOWIdentifier)) throw new IllegalStateException("Cannot generate reflection for anonymous function: "+funcRoot);
			String idName = ((MOWIdentifier)funcRoot).name;
			MOWNode funcNode = funcRoot.next;
			if (!(funcNode instanceof MOWFunction)) throw new IllegalStateException("Cannot generate reflection for anonymous function: "+funcRoot);
			AttributeValueArrays a = new AttributeValueArrays("MOW_FUNCATTRVALUES", idName);
			String attributesArrayName = "MOW_FUNCATTRIBUTES_"+idName;
			String membersArrayName = "MOW_FUNCELEMENTS_"+idName;
			
			// The attribute array is written if either the declaration or the function node
			// carries attributes. Declaration attributes come first, then the node's.
			if (!attributes.map.isEmpty() || funcNode.hasAttributes()) {
				a.create(out, attributes, funcNode);
				out.print("static MOWAttribute ");
				out.print(attributesArrayName);
				out.println("[] = {");
				attributes.printArrayContents(out, a);
				// A one-element array lets printAttributeArray advance a shared counter. With two
				// declaration attributes, node attributes are numbered from 2.
				int[] attributeIndex = {attributes.map.size()};
				funcNode.printAttributeArray(attributeIndex, out, a);
				out.println("};");
				out.println();
			}
				
			// Breadth-first flattening: index may append child nodes to linear, and the loop
			// re-reads the size, so appended nodes are indexed too.
			ArrayList<MOWNode> linear = new ArrayList<>();
			linear.add(funcNode);
			for (int i = 0; i < linear.size(); i++) {
				linear.get(i).index(linear, i);
			}
			out.print("static MOWNode ");
			out.print(membersArrayName);
			out.print("[] = {");
			for (int i = 0; i < linear.size(); i++) {
				linear.get(i).generate(out, membersArrayName, program.upperPrefix+"_ID_", attributesArrayName);
			}
			out.println();
			out.println("};");
			out.println();
			
			// Fields in order: declaration kind, declaration attribute count, attribute array or
			// MOW_NULL, name string, and the function union holding the node array and the
			// function's address.
			out.print("MOWDeclaration ");
			out.print(mowDeclarationName);
			out.println(" = {");
			out.println("    MOW_FUNCTION,");
			out.print("    ");
			out.print(attributes.map.size());
			out.println(',');
			out.print("    ");
			// Chosen from the declaration's own attributes only, so with an empty map the pointer
			// is MOW_NULL even when node attributes produced an array.
			out.print(attributes.map.isEmpty() ? "MOW_NULL" : attributesArrayName);
			out.println(',');
			out.print("    \"");
			out.print(idName);
			out.println("\",");
			out.println("    { .function = {");
			out.print("        ");
			out.print(membersArrayName);
			out.println(",");
			out.print("        &");
			out.print(idName);
			out.println("    }}");
			out.println("};");
		}
		
		// Wrappers are generated whether or not the function is reflective.
		genFunc(out, program, true);
	}

	/**
	 * Each of the three attributes is handled independently, so one declaration can get several
	 * wrappers. Each wrapper requires a fixed parameter list with at least one parameter.
	 */
	protected void genFunc(PrintStream out, Program program, boolean impl) {
		Attributes.AttributeValue a = attributes.map.get("voidwrap"); 
		if (a != null) {
			FunctionDeclarator func = decl.getFunction();
			if (func.params.hasVarargs) throw new IllegalArgumentException("Function has varargs");
			if (func.params.parameters.isEmpty()) throw new IllegalArgumentException("Function has no arguments");
			int parameterIndex;
			// A string value names the target parameter; its first and last characters (the
			// quotes) are stripped. Any other value type targets the first parameter.
			if (a.type == TokenType.STRING) {
				String parameterName = a.values[0].substring(1, a.values[0].length()-1);
				// The loop exits only by break on a name match or by throwing past the last
				// parameter. An unnamed parameter before the match also throws.
				for (parameterIndex = 0; true; parameterIndex++) {
					if (parameterIndex >= func.params.parameters.size()) {
						throw new IllegalArgumentException("No parameter named "+a.values[0]);
					}
					IdentifierDeclarator id = func.params.parameters.get(parameterIndex).decl.getIdentifier();
					if (id == null) throw new IllegalArgumentException("Unnamed argument"+parameterIndex);
					if (id.name.equals(parameterName)) break;
				}
			} else {
				parameterIndex = 0;
			}
			
			StringBuilder sb = new StringBuilder();
			decl.genVoidWrapDecl(sb, parameterIndex);
			
			if (impl) out.println();
			boolean voidReturn = false;
			
			// j counts specifiers actually printed, so spaces fall only between them. Static,
			// inline and reflective specifiers are dropped from the wrapper signature. Void is
			// detected among all specifiers, including dropped ones.
			for (int i = 0, j = 0; i < specs.size(); i++) {
				if (j > 0) out.print(' ');
				DeclarationSpecifier spec = specs.get(i);
				
				if (spec != StorageClass.STATIC && spec != FunctionSpecifier.INLINE && !(spec instanceof ReflectiveSpecifier)) {
					out.print(spec.toString());
					j++;
				}
				
				if (spec == PrimitiveType.VOID) voidReturn = true;
			}
			
			// The space is written whenever any specifier exists, even if all were filtered out.
			if (!specs.isEmpty()) out.print(' ');
			out.print(sb.toString());
			
			if (!impl) {
				out.println(";");
			} else {
				out.println(" {");
				out.print("    ");
				// "return" is left out only when a void specifier is present and decl.isDirect()
				// holds.
				if (!voidReturn || !decl.isDirect()) out.print("return ");
				// The body forwards every parameter by name, in order, to the wrapped function.
				out.print(decl.getIdentifier().name);
				out.print("(");
				
				for (int i = 0; i < func.params.parameters.size(); i++) {
					if (i > 0) out.print(", ");
					out.print(func.params.parameters.get(i).decl.getIdentifier().name);
				}
				
				out.println(");");
				out.println("}");
			}
		}
		
		a = attributes.map.get("new"); 
		if (a != null) {
			FunctionDeclarator func = decl.getFunction();
			if (func.params.hasVarargs) throw new IllegalArgumentException("Function has varargs");
			if (func.params.parameters.isEmpty()) throw new IllegalArgumentException("Function has no arguments");
			// The first parameter is the object being constructed; its type becomes the wrapper's
			// return type.
			Parameter typeArg = func.params.parameters.get(0);
			
			StringBuilder sb = new StringBuilder();
			// Writes the wrapper signature into sb and returns the name the constructor macro
			// calls.
			String newL = decl.genNewDecl(sb, typeArg.decl, true);
			
			// Every parameter must be named because both the body and the macro forward parameters
			// by name.
			for (int i = 0; i < func.params.parameters.size(); i++) {
				if (func.params.parameters.get(i).decl.getIdentifier() == null) throw new IllegalArgumentException("Unnamed argument"+i);
			}
						
			IdentifierDeclarator typeArgName = typeArg.decl.getIdentifier();
			
			String pathToDisposable = null;
			// The first type specifier of the first parameter that yields a path to an embedded
			// Disposable wins. That path is later used to set delOnDispose.
			for (int i = 0; i < typeArg.specs.size(); i++) {
				DeclarationSpecifier spec = typeArg.specs.get(i);

				if (spec instanceof TypeSpecifier) {
					pathToDisposable = ((TypeSpecifier)spec).pathToFirstEmbedded(program, new HashSet<TypeSpecifier>(), t -> {return t.equals("Disposable") || t.equals("struct Disposable");});
					if (pathToDisposable != null) break;
				}
			}
			if (pathToDisposable == null) throw new IllegalArgumentException("Struct has no embedded Disposable: "+typeArg);
			
			if (impl) out.println();
			for (int i = 0; i < typeArg.specs.size(); i++) {
				if (i > 0) out.print(' ');
				out.print(typeArg.specs.get(i).toString());
			}
			
			if (!specs.isEmpty()) out.print(' ');
			out.print(sb.toString());
			if (impl) {
				out.println(" {");
				out.print("    ");
				// The body allocates the object and calls the wrapped function inside try. The
				// except handler deletes the object on any exception. On success it sets
				// delOnDispose through the Disposable path and returns the object.
				out.print(typeArg.toString());
				out.print(" = omalloc(codeLoc, sizeof(");
				sb.setLength(0);
				typeArg.typeOnly(sb, -1);				
				out.print(sb.toString());
				out.println("));");
				out.println("    try {");
				out.print("        except(EX_ANY, del(");
				out.print(typeArgName);
				out.println("));");
				out.print("        ");
				out.print(decl.getIdentifier().name);
				out.print("(");
				for (int i = 0; i < func.params.parameters.size(); i++) {
					if (i > 0) out.print(", ");
					out.print(func.params.parameters.get(i).decl.getIdentifier().name);
				}
				
				out.println(");");
				out.println("    }");
				out.print("    (*");
				out.print(typeArgName);
				out.print(")");
				out.print(pathToDisposable);
				out.print(".delOnDispose = ");
				out.print(typeArgName);
				out.println(";");
				out.print("    return ");
				out.print(typeArgName);
				out.println(";");
				out.println("}");
			} else {
				out.println(";");
			}
			
			// Only the header gets the constructor macro. It drops the first parameter and passes
			// cloc in its place. For parameters (self, a, b) it produces "#define CTOR(a, b)
			// NEWL(cloc, a, b)".
			if (!impl) {
				sb.setLength(0);

				IdentifierDeclarator id = decl.getIdentifier();
				if (id == null) throw new IllegalArgumentException("Anonymous initializer");
				String ctor = id.getConstructorName(false);
				out.print("#define ");
				out.print(ctor);
				out.print("(");
				for (int i = 1; i < func.params.parameters.size(); i++) {
					if (i > 1) out.print(", ");
					out.print(func.params.parameters.get(i).decl.getIdentifier().name);
				}
				out.print(") ");
				out.print(newL);
				out.print("(cloc");
				for (int i = 1; i < func.params.parameters.size(); i++) {
					out.print(", ");
					out.print(func.params.parameters.get(i).decl.getIdentifier().name);
				}
				out.println(")");
			}
		}
		
		// Generates a variadic counterpart of a function that takes a va_list parameter. The first
		// parameter whose specifiers resolve to va_list is the one replaced.
		a = attributes.map.get("varargs"); 
		if (a != null) {			
			FunctionDeclarator func = decl.getFunction();
			if (func.params.hasVarargs) throw new IllegalArgumentException("Function already has varargs");
			if (func.params.parameters.isEmpty()) throw new IllegalArgumentException("Function has no arguments");
			
			int parameterIndex;
			for (parameterIndex = 0; true; parameterIndex++) {
				if (parameterIndex >= func.params.parameters.size()) {
					throw new IllegalArgumentException("No va_list parameter");
				}
				
				ArrayList<DeclarationSpecifier> pSpecs = func.params.parameters.get(parameterIndex).specs;
				boolean vaList = false;
				for (int i = 0; i < pSpecs.size(); i++) {
					DeclarationSpecifier pSpec = pSpecs.get(i);
					// resolve typedefs down to the underlying type
					while (pSpec instanceof TypedefName) {
						Declaration typedef = program.knownDeclarations.get(((TypedefName)pSpec).name);						
						pSpec = typedef.asTypeSpecifier(program);
					}
					if (pSpec == PrimitiveType.VA_LIST) {
						vaList = true;
						break;
					}
				}
				if (vaList) break;
			}
			
			// va_start needs the last named parameter before "...". That is the final parameter,
			// or the one before it if the final one is the va_list. For (fmt, va_list ap) lastArg
			// is 0; for a lone va_list parameter it is -1, which throws.
			int lastArg = func.params.parameters.size()-1;
			if (lastArg == parameterIndex) lastArg--;
			if (lastArg < 0) throw new IllegalArgumentException("No remaining argument after removing va_list parameter");
			
			StringBuilder sb = new StringBuilder();
			decl.genVarargDecl(sb, parameterIndex);
			
			if (impl) out.println();
			boolean voidReturn = false;
			
			// Same filtering and void detection as the voidwrap signature.
			for (int i = 0, j = 0; i < specs.size(); i++) {
				if (j > 0) out.print(' ');
				DeclarationSpecifier spec = specs.get(i);
				
				if (spec != StorageClass.STATIC && spec != FunctionSpecifier.INLINE && !(spec instanceof ReflectiveSpecifier)) {
					out.print(spec.toString());
					j++;
				}
				
				if (spec == PrimitiveType.VOID) voidReturn = true;
			}
			
			if (!specs.isEmpty()) out.print(' ');
			out.print(sb.toString());
			
			if (!impl) {
				out.println(";");
			} else {				
				out.println(" {");
				out.println("    va_list args;");
				out.println("    va_start(args, "+func.params.parameters.get(lastArg).decl.getIdentifier().name+");");
				out.print("    ");
				// The result is held in a local r so va_end runs before returning. Its type is
				// built from the qualifiers and type specifiers plus the declarator's return part.
				if (!voidReturn || !decl.isDirect()) {
					StringBuilder retL = new StringBuilder();
					for (int i = 0; i < specs.size(); i++) {
						DeclarationSpecifier spec = specs.get(i);
						
						if (spec instanceof TypeQualifier || spec instanceof TypeSpecifier) {
							retL.append(spec.toString());
							retL.append(' ');
						}
					}
					decl.returnTypeWithIdentifier(retL, "r");
					out.print(retL.toString()+" = ");
				}
				out.print(decl.getIdentifier().name);
				out.print("(");
				
				for (int i = 0; i < func.params.parameters.size(); i++) {
					if (i > 0) out.print(", ");
					// The va_list parameter's slot receives the local args; every other argument
					// is forwarded by name.
					out.print(i == parameterIndex ? "args" : func.params.parameters.get(i).decl.getIdentifier().name);
				}
				
				out.println(");");
				out.println("    va_end(args);");
				if (!voidReturn || !decl.isDirect()) {
					out.println("    return r;");
				}
				out.println("}");
			}
		}
	}
}
