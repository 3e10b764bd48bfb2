/*
 * Reads a C-like source stream into a character buffer and walks its top-level declarations with a
 * recursive-descent parser. The parser understands declaration specifiers, declarators, struct,
 * union and enum bodies and parameter lists, and skips function bodies, initializers, bit-field
 * widths and attribute groups by bracket balancing. Declarations carrying a ReflectiveSpecifier in
 * files inside the project are recorded per file name in the program's reflective declarations.
 * Typedef names are handed to the tokenizer and stored in the program's known declarations, with
 * aliases of not-yet-seen tags queued until their body appears. Each rule reads through next() and
 * pushes back at most one token with undo(). Internal IllegalArgumentException errors are
 * rewrapped as IOException carrying the current line.
 */
package owg.mow.parse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import owg.mow.Program;
import owg.mow.Util;

public class Parser {
	public Parser () {}

	public Tokenizer tokenizer = new Tokenizer();

	protected Program program;

	/**
	 * Maps a lookup key such as "struct S", "enum E" or a typedef name, not yet found in known
	 * declarations, to the typedef names waiting on it; resolveName removes an entry once that key
	 * is declared.
	 */
	protected HashMap<String, ArrayList<String>> unresolvedAliases = new HashMap<>();

	/**
	 * Starts with room for 8 chars and doubles whenever the buffer is full, e.g. 20 chars grow it
	 * 8 to 16 to 32; the result is flipped so position 0 to limit holds exactly the text read.
	 * Closing the reader also closes the input stream.
	 */
	protected static CharBuffer read(InputStream input, Charset charset) throws IOException {
		CharBuffer data = CharBuffer.allocate(8);
		try (Reader file = new InputStreamReader(input, charset)) {
			do {
				if (!data.hasRemaining()) {
					CharBuffer repl = CharBuffer.allocate(data.capacity() * 2);
					// Flip switches the full buffer to read mode so put copies everything written
					// so far; repl stays in write mode for the next read.
					data.flip();
					repl.put(data);
					data = repl;
				}
				// A read may return fewer chars than there is room for, so only -1 ends the loop.
				int n = file.read(data);
				if (n == -1)
					break;
			} while (true);
			data.flip();
		}
		return data;
	}

	protected CharBuffer text;

	public void parse (Program program, InputStream input, String fname) throws IOException {
		this.program = program;
		// The charset comes from the program by name; an unknown name makes Charset.forName throw
		// before any parsing happens.
		text = read(input, Charset.forName(program.charset));
		tokenizer.setInput(text, fname);
		tokenizer.skipComment();
		System.out.println(tokenizer.fname);
		try {
			translationUnit();
		} catch (IllegalArgumentException e) {
			if (program.debug) {
				System.err.println("Typedefs names:");
				int i = 0;
				for (String t : tokenizer.typedefs) {
					// Names are comma-separated with a line break after every tenth, so the 11th
					// name starts a new line.
					if (i > 0) {
						if (i % 10 == 0)
							System.err.println(", ");
						else
							System.err.print(", ");
					}
					i++;
					System.err.print(t);
				}
				System.err.println();
			}
			throw new IOException("Error at line " + tokenizer.line + " in file " + tokenizer.fname, e);
		}
		// The coverage set is shared by every declaration, and the loop covers every file recorded
		// in the program so far, not only the one just parsed.
		HashSet<Object> coverage = new HashSet<>();
		for (ArrayList<Declaration> declarations : program.reflectiveDeclarations.values()) {
			for (Declaration declaration : declarations) {
				declaration.populateIdentifiers(program, coverage);
			}
		}
	}

	/**
	 * Each pass reads one external declaration: specifiers, then either a bare semicolon, a
	 * declarator with a function body, or a declarator list with optional initializers. It stops
	 * at EOF.
	 */
	protected void translationUnit () {
		Token tok;
		while ((tok = next()).type != TokenType.EOF) {
			// The peeked token is pushed back because declarationSpecifierOpt reads it again
			// itself.
			undo(tok);
			ArrayList<DeclarationSpecifier> specs = new ArrayList<>();
			DeclarationSpecifier spec;
			boolean typedef = false;
			boolean reflective = false;
			while ((spec = declarationSpecifierOpt()) != null) {
				if (spec == StorageClass.TYPEDEF)
					typedef = true;
				// Reflective markers only take effect in files that Util.isInsideProject accepts;
				// elsewhere the specifier is kept in specs but nothing is recorded.
				if (spec instanceof ReflectiveSpecifier && Util.isInsideProject(tokenizer.fname)) {
					reflective = true;
				}
				specs.add(spec);
			}

			tok = next();
			// A declaration with no declarator, such as a struct definition ending in a semicolon,
			// is valid unless it is a typedef.
			if (tok.type == TokenType.SEMICOLON) {
				if (typedef)
					throw new IllegalArgumentException("Typedef without declarator: " + specs);
				if (reflective) {
					addReflectiveDeclaration(null, specs);
				}
				continue; // Valid statement
			}
			undo(tok);

			// Must be a declarator list
			Declarator decl = declarator(true);
			// Only the first declarator goes through addReflectiveDeclaration; later
			// comma-separated ones are recorded as plain variables below.
			if (reflective) {
				addReflectiveDeclaration(decl, specs);
			}
			if (typedef) {
				applyTypedef(decl, specs);
			}
			tok = next();
			// A function definition ends at its matching closing brace, and no semicolon follows
			// it.
			if (tok.type == TokenType.LCURL) {
				// Function body
				tok = skipBalanced(tok, "Unterminated function body", decl);
				continue;
			}

			// Init or semicolon
			while (tok.type != TokenType.SEMICOLON) {
				while (true) {
					if (tok.type == TokenType.EQUALS) {
						while (true) {
							// The helper returns the token after any bracketed group, so in "= {1,
							// 2}, b" the comma inside the braces is skipped and the loop stops at
							// the comma before b.
							tok = skipBalancedAndRequire("Unterminated assignment", decl);
							if (tok.type == TokenType.COMMA || tok.type == TokenType.SEMICOLON)
								break;
						}
					}
					if (tok.type != TokenType.COMMA)
						break;

					// Declarator list
					undo(skipAttributes(next()));
					decl = declarator(true);
					if (typedef) {
						applyTypedef(decl, specs);
					} else if (reflective) {
						addVariableDeclaration(decl, specs);
					}
					tok = next();
				}
				if (tok.type == TokenType.SEMICOLON)
					break;

				// Attributes may follow the declarator
				Token previousToken = tok;
				tok = skipAttributes(tok);
				if (previousToken != tok)
					continue;

				// Error message
				throw new IllegalArgumentException("Expected " + TokenType.SEMICOLON + ", "
						+ TokenType.COMMA + ", or " + TokenType.EQUALS + ", got " + tok + " after declarator "
						+ decl);
			}
		}
	}

	/**
	 * Declarations are grouped by the tokenizer's current file name, so the key follows whichever
	 * file the tokenizer is reading at the time of the call.
	 */
	protected void addDeclarationImpl(Declaration decl) {
		ArrayList<Declaration> declarations = program.reflectiveDeclarations.get(tokenizer.fname);
		if (declarations == null)
			program.reflectiveDeclarations.put(tokenizer.fname, declarations = new ArrayList<>());
		declarations.add(decl);
	}

	protected void addVariableDeclaration(Declarator decl, ArrayList<DeclarationSpecifier> specs) {
		Attributes attributes = Attributes.EMPTY;
		Schema schema = Schema.EMPTY;
		// When several reflective attribute or schema specifiers appear, the last of each kind
		// wins.
		for (DeclarationSpecifier spec : specs) {
			if (spec instanceof ReflectiveAttributes)
				attributes = ((ReflectiveAttributes) spec).attributes;
			else if (spec instanceof ReflectiveSchema)
				schema = ((ReflectiveSchema) spec).schema;
		}
		VariableDeclaration var = new VariableDeclaration(specs, decl);
		var.setAnnotations(attributes, schema);
		addDeclarationImpl(var);
	}

	/**
	 * For a function declarator, records a FunctionDeclaration that carries attributes but keeps
	 * an empty schema. Otherwise it records the last specifier that is itself a Declaration (a
	 * struct or enum body), plus a VariableDeclaration when there is a declarator and no typedef.
	 * "REFL struct S {...} s;" yields both the struct and s, while "REFL typedef int T;" finds
	 * neither and throws.
	 */
	protected void addReflectiveDeclaration(Declarator decl, ArrayList<DeclarationSpecifier> specs) {
		Declaration target = null;
		Attributes attributes = Attributes.EMPTY;
		Schema schema = Schema.EMPTY;
		boolean variable = false;
		if (decl == null || decl.getFunction() == null) {
			// Not a function
			variable = decl != null;
			for (DeclarationSpecifier spec : specs) {
				if (spec == StorageClass.TYPEDEF) {
					variable = false;
					continue;
				}
				if (spec instanceof Declaration) {
					target = (Declaration) spec;
				} else if (spec instanceof ReflectiveAttributes) {
					attributes = ((ReflectiveAttributes) spec).attributes;
				} else if (spec instanceof ReflectiveSchema) {
					schema = ((ReflectiveSchema) spec).schema;
				}
			}
		} else {
			target = new FunctionDeclaration(specs, decl);
			for (DeclarationSpecifier spec : specs) {
				if (spec instanceof ReflectiveAttributes) {
					attributes = ((ReflectiveAttributes) spec).attributes;
				}
			}
		}
		if (target != null) {
			target.setAnnotations(attributes, schema);
			addDeclarationImpl(target);
		} else if (!variable) {
			throw new IllegalArgumentException("Unsupported reflective declaration " + decl);
		}
		if (variable) {
			VariableDeclaration var = new VariableDeclaration(specs, decl);
			var.setAnnotations(attributes, schema);
			addDeclarationImpl(var);
		}
	}

	/**
	 * Only a bare identifier declarator with no type qualifier or function specifier counts as a
	 * plain alias. It maps the new name to the first struct or enum body among the specifiers, or
	 * to the declaration already known under a referenced name. For "typedef struct S T;" before
	 * "struct S {...}", T is queued under "struct S" and stored as a TypedefDeclaration, which
	 * resolveName later replaces with the struct.
	 */
	protected void applyTypedef(Declarator decl, final ArrayList<DeclarationSpecifier> specs) {
		if (decl.getIdentifier() == null)
			throw new IllegalArgumentException("Missing identifier for typedef " + specs + " " + decl);
		final String typedefName = decl.getIdentifier().name;
		boolean resolved = false;
		if (decl instanceof IdentifierDeclarator) {
			boolean alias = true;
			for (DeclarationSpecifier s : specs) {
				if (s instanceof FunctionSpecifier || s instanceof TypeQualifier) {
					alias = false; // Qualified or function-specified, not a plain alias
					break;
				}
			}
			if (alias) {
				for (DeclarationSpecifier s : specs) {
					if (s instanceof Declaration) {
						Declaration d = (Declaration) s;
						if (d instanceof Aliasable) {
							((Aliasable) d).setAlias(typedefName);
						}
						program.knownDeclarations.put(typedefName, d);
						resolved = true;
						break;
					}
					String name;
					if (s instanceof StructName) {
						name = "struct " + ((StructName) s).name;
					} else if (s instanceof EnumName) {
						name = "enum " + ((EnumName) s).name;
					} else if (s instanceof TypedefName) {
						name = ((TypedefName) s).name;
					} else {
						name = null;
					}
					if (name != null) {
						Declaration impl = program.knownDeclarations.get(name);
						if (impl != null) {
							program.knownDeclarations.put(typedefName, impl);
							resolved = true;
							break;
						}
						ArrayList<String> undefs = unresolvedAliases.get(name);
						if (undefs == null) {
							unresolvedAliases.put(name, undefs = new ArrayList<>());
						}
						undefs.add(typedefName);
					}
				}
			}
		}
		if (!resolved) {
			program.knownDeclarations.put(typedefName, new TypedefDeclaration(specs, decl));
		}
		// Registered with the tokenizer in every case, so later occurrences of the name arrive as
		// TYPEDEF tokens.
		tokenizer.typedef(typedefName);
	}

	/**
	 * Returns null and pushes the token back when it cannot start a specifier; attribute groups
	 * before a specifier are skipped first.
	 */
	protected DeclarationSpecifier declarationSpecifierOpt() {
		Token tok = skipAttributes(next());
		if (tok.type == TokenType.REFL)
			return new Reflective();
		if (tok.type == TokenType.RATTR)
			return new ReflectiveAttributes(attributes(tok.type));
		if (tok.type == TokenType.RSCHEMA)
			return new ReflectiveSchema(schema(tok.type));
		if (tok.type == TokenType.STORAGE_CLASS)
			return (StorageClass) tok.value;
		if (tok.type == TokenType.TYPE_QUALIFIER)
			return (TypeQualifier) tok.value;
		if (tok.type == TokenType.FUNCTION_SPECIFIER)
			return (FunctionSpecifier) tok.value;
		if (tok.type == TokenType.PRIMITIVE_TYPE)
			return (PrimitiveType) tok.value;
		if (tok.type == TokenType.DATA_STRUCTURE_KEYWORD) {
			DataStructureKeyword kw = (DataStructureKeyword) tok.value;
			if (kw == DataStructureKeyword.ENUM)
				return enumSpecifier(kw);
			return structSpecifier(kw);
		}
		if (tok.type == TokenType.TYPEDEF)
			return new TypedefName(tok.getText());
		undo(tok);
		return null;
	}

	/**
	 * Parses a parenthesized, comma-separated list into printed elements; bracketed groups are
	 * copied whole, so in "(a, f(b, c))" the inner comma does not split and there are two
	 * elements. An empty "()" gives no elements.
	 */
	private Schema schema(Object cause) {
		Schema r = new Schema();
		Token tok = require(TokenType.LPAREN, "Expexted LPAREN at start of schema body for ", cause);
		for (;;) {
			tok = require("Unterminated schema body for ", cause);
			if (tok.type == TokenType.RPAREN)
				break;
			ArrayList<Token> schemaTokens = new ArrayList<>();
			while (tok.type != TokenType.COMMA && tok.type != TokenType.RPAREN) {
				if (tok.type == TokenType.LPAREN || tok.type == TokenType.LSQUARE || tok.type == TokenType.LCURL)
					tok = skipBalanced(schemaTokens, tok, "Unterminated schema body for ", cause);
				else
					schemaTokens.add(tok);
				tok = require("Unterminated schema body for ", cause);
			}
			r.elements.add(Util.print(schemaTokens));
			if (tok.type == TokenType.RPAREN)
				break;
		}
		return r;
	}

	/**
	 * Accepts names with no value, "name = value", or "name = {v1, v2}", and continues while the
	 * next token is a word. All values in one array must share a token type. A name with no value,
	 * or with "{}", gets type IDENTIFIER and no values. The first non-word token must be the
	 * closing parenthesis.
	 */
	private Attributes attributes(Object cause) {
		Attributes r = new Attributes();
		Token tok = require(TokenType.LPAREN, "Expexted LPAREN after ", cause);
		tok = require("Unterminated attribute list after ", cause);
		while (tok.isWord()) {
			String attributeName = tok.getText();
			TokenType attributeType = null;
			ArrayList<String> attributeValues = new ArrayList<>();
			tok = require("Unterminated attribute list after ", attributeName);
			if (tok.type == TokenType.EQUALS) {
				tok = require("Missing value for attribute ", attributeName);
				if (tok.type == TokenType.LCURL) {
					// Array of values: attribute = {value1, value2, ...}
					for (;;) {
						tok = require("Unterminated attribute array ", attributeName);
						if (tok.type == TokenType.RCURL)
							break;
						if (tok.type == TokenType.COMMA)
							continue;
						TokenType type = attributeValue(attributeValues, tok, attributeName);
						if (attributeType == null) {
							attributeType = type;
						} else if (attributeType != type) {
							throw new IllegalArgumentException("Mixed attribute value types " + attributeType
									+ " and " + type + " for attribute " + attributeName + " after " + cause);
						}
					}
				} else {
					attributeType = attributeValue(attributeValues, tok, attributeName);
				}
				tok = require("Unterminated attribute list after ", cause);
			}
			if (attributeType == null)
				attributeType = TokenType.IDENTIFIER;
			assert attributeType != null;
			r.map.put(attributeName,
					new Attributes.AttributeValue(attributeType, attributeValues.toArray(new String[attributeValues.size()])));
		}
		if (tok.type != TokenType.RPAREN)
			throw new IllegalArgumentException("Expected " + TokenType.RPAREN + " or attribute name, got " + tok
					+ " in attribute list after " + cause);
		return r;
	}

	/**
	 * A string literal is stored as its text. Otherwise leading -, +, * and & tokens are collected
	 * with the operand, so "-5" is printed from MINUS and INT and returns INT. An identifier may
	 * take one ".member" suffix and returns IDENTIFIER.
	 */
	protected TokenType attributeValue(ArrayList<String> attributeValues, Token tok, String attributeName) {
		if (tok.type == TokenType.STRING) {
			attributeValues.add(tok.getText());
			return tok.type;
		}
		ArrayList<Token> valueTokens = new ArrayList<>();
		valueTokens.add(tok);
		while (tok.type == TokenType.MINUS || tok.type == TokenType.PLUS || tok.type == TokenType.ASTERISK
				|| tok.type == TokenType.AMPERSAND) {
			tok = require("Incomplete value for attribute ", attributeName);
			valueTokens.add(tok);
		}
		switch (tok.type) {
		case IDENTIFIER:
			tok = next();
			if (tok != null) {
				if (tok.type == TokenType.PERIOD) {
					valueTokens.add(tok);
					tok = require("Incomplete value for attribute ", attributeName);
					valueTokens.add(tok);
				} else {
					undo(tok);
				}
			}
			attributeValues.add(Util.print(valueTokens));
			return TokenType.IDENTIFIER;
		case INT:
		case UNSIGNED_INT:
		case LONG:
		case UNSIGNED_LONG:
		case LONG_LONG:
		case UNSIGNED_LONG_LONG:
		case FLOAT:
		case DOUBLE:
		case LONG_DOUBLE:
		case CHAR:
			attributeValues.add(Util.print(valueTokens));
			return tok.type;
		default:
			throw new IllegalArgumentException(
					"Unsupported value " + tok + " for attribute " + attributeName);
		}
	}

	/**
	 * Each member line reads its specifiers once, then adds one StructField per comma-separated
	 * declarator, all sharing the same specs list. Bit-field widths after a colon are skipped.
	 * Because declarator accepts an abstract form, unnamed members such as ": 3" are allowed.
	 */
	protected void structBody(StructDeclaration struct) {
		Token tok;
		for (;;) {
			tok = require("Unterminated body for ", struct);
			if (tok.type == TokenType.RCURL)
				return;
			undo(tok);
			ArrayList<SpecifierOrQualifier> specs = new ArrayList<>();
			SpecifierOrQualifier spec;
			while ((spec = specifierOrQualifierOpt()) != null) {
				specs.add(spec);
			}
			for (;;) {
				StructField field = new StructField();
				struct.members.add(field);
				field.specs = specs;
				field.declarator = declarator(true);
				tok = next();
				if (tok.type == TokenType.COLON) {
					while (tok.type != TokenType.SEMICOLON && tok.type != TokenType.RCURL) {
						tok = skipBalancedAndRequire("Malformed bit field width in ", struct);
					}
				}
				if (tok.type == TokenType.SEMICOLON)
					break;
			}

			if (tok.type == TokenType.RCURL)
				break;
		}
		// Attributes after the closing brace are consumed so the caller sees the next real token.
		undo(skipAttributes(next()));
	}

	/**
	 * Each leading "*" wraps the rest of the declarator, so "* const * p" becomes a pointer with
	 * const around a plain pointer around identifier p.
	 */
	protected Declarator declarator(boolean allowNamed) {
		EnumSet<TypeQualifier> pointer = pointerOpt();
		Declarator r;
		if (pointer == null)
			r = directDeclarator(allowNamed);
		else {
			PointerDeclarator pd = new PointerDeclarator();
			pd.qualifiers = pointer;
			pd.target = declarator(allowNamed);
			r = pd;
		}

		// Filter out attributes
		undo(skipAttributes(next()));
		return r;
	}

	/**
	 * The base is a parenthesized declarator, an identifier, or an abstract declarator when
	 * neither starts here. Array and function suffixes then wrap it left to right, so "f(int)[3]"
	 * becomes an array around a function around f.
	 */
	protected Declarator directDeclarator(boolean allowNamed) {
		Declarator r;
		Token tok = require("Incomplete declarator", null);
		if (tok.type == TokenType.LPAREN) {
			r = declarator(allowNamed);
			require(TokenType.RPAREN, "Imbalanced parentheses around declarator ", r);
		} else if (tok.type == TokenType.IDENTIFIER) {
			if (!allowNamed)
				throw new IllegalArgumentException("Named declarator not allowed here (expected " + TokenType.LPAREN
						+ " or " + TokenType.LSQUARE + ", got " + tok + ")");
			r = new IdentifierDeclarator(tok.getText());
		} else {
			r = new AbstractDeclarator();
			undo(tok);
		}
		for (;;) {
			tok = next();
			if (tok.type == TokenType.LSQUARE) {
				ArrayList<Token> sizeTokens = new ArrayList<>();
				tok = skipBalanced(sizeTokens, tok, "Unterminated array declarator for ", r);
				// Both brackets are stripped so "[N + 1]" stores the printed text of N + 1, and
				// "[]" stores an empty size.
				sizeTokens.remove(sizeTokens.size() - 1); // Remove RSQUARE
				sizeTokens.remove(0); // Remove LSQUARE

				r = new ArrayDeclarator(r, Util.print(sizeTokens));
			} else if (tok.type == TokenType.LPAREN) {
				ParameterTypeList params = parameterTypeList();
				r = new FunctionDeclarator(r, params);
			} else {
				undo(tok);
				break;
			}
		}
		return r;
	}

	/**
	 * Called after the opening parenthesis is consumed. Parameters are read while specifiers are
	 * present; a position with no specifiers falls through to the ending, which is either ")" for
	 * an empty list or three periods for varargs, as in "(int a, ...)".
	 */
	protected ParameterTypeList parameterTypeList() {
		ParameterTypeList r = new ParameterTypeList();
		r.hasVarargs = false;
		for (;;) {
			ArrayList<DeclarationSpecifier> specs = new ArrayList<>();
			DeclarationSpecifier spec;
			while ((spec = declarationSpecifierOpt()) != null) {
				specs.add(spec);
			}
			if (specs.isEmpty())
				break;
			Declarator decl = declarator(true);
			r.parameters.add(new Parameter(specs, decl));
			Token tok = next();
			if (tok.type == TokenType.COMMA)
				continue;
			if (tok.type == TokenType.RPAREN)
				return r;
		}
		Token tok = next();
		if (tok.type == TokenType.PERIOD) {
			for (int i = 0; i < 2; i++) {
				tok = require(TokenType.PERIOD, "Incomplete ellipsis in parameter type list ", r);
			}
			tok = require("Incomplete type parameter list", r);
			r.hasVarargs = true;
			return r;
		} else if (tok.type == TokenType.RPAREN) {
			return r;
		} else {
			throw new IllegalArgumentException("Unexpected end of parameter type list " + r + ": " + tok);
		}
	}

	/**
	 * Same as declarationSpecifierOpt minus storage classes and function specifiers, which are not
	 * read inside struct bodies.
	 */
	protected SpecifierOrQualifier specifierOrQualifierOpt() {
		Token tok = skipAttributes(next());
		if (tok.type == TokenType.REFL)
			return new Reflective();
		if (tok.type == TokenType.RATTR) {
			return new ReflectiveAttributes(attributes(tok.type));
		}
		if (tok.type == TokenType.RSCHEMA) {
			return new ReflectiveSchema(schema(tok.type));
		}
		if (tok.type == TokenType.TYPE_QUALIFIER)
			return (TypeQualifier) tok.value;
		if (tok.type == TokenType.PRIMITIVE_TYPE)
			return (PrimitiveType) tok.value;
		if (tok.type == TokenType.DATA_STRUCTURE_KEYWORD) {
			DataStructureKeyword kw = (DataStructureKeyword) tok.value;
			if (kw == DataStructureKeyword.ENUM)
				return enumSpecifier(kw);
			return structSpecifier(kw);
		}
		if (tok.type == TokenType.TYPEDEF)
			return new TypedefName(tok.getText());
		undo(tok);
		return null;
	}

	/**
	 * Consumes at most one "*" with its qualifiers; returns null when there is no asterisk and an
	 * empty set for a bare "*".
	 */
	protected EnumSet<TypeQualifier> pointerOpt() {
		Token tok = next();
		if (tok.type == TokenType.ASTERISK) {
			EnumSet<TypeQualifier> qualifiers = EnumSet.noneOf(TypeQualifier.class);
			for (tok = next(); tok.type == TokenType.TYPE_QUALIFIER; tok = next()) {
				qualifiers.add((TypeQualifier) tok.value);
			}
			undo(tok);
			return qualifiers;
		}
		undo(tok);
		return null;
	}

	protected TypeSpecifier structSpecifier(DataStructureKeyword type) {
		Token tok = skipAttributes(require("Expected name or body for ", type));
		String structName;
		// A tag may arrive as a TYPEDEF token when the same word was already registered as a
		// typedef name.
		if (tok.type == TokenType.IDENTIFIER || tok.type == TokenType.TYPEDEF) {
			structName = tok.getText();
			tok = next();
		} else {
			structName = null;
		}
		if (tok.type == TokenType.LCURL) {
			StructDeclaration struct = new StructDeclaration();
			struct.type = type;
			struct.name = structName;
			if (structName != null)
				resolveName("struct " + structName, struct);
			structBody(struct);
			return struct;
		} else {
			undo(tok);
			if (structName == null)
				throw new IllegalArgumentException("Expected struct or union name or body, got: " + tok);
			return new StructName(type, structName);
		}
	}

	protected TypeSpecifier enumSpecifier(DataStructureKeyword kw) {
		Token tok = skipAttributes(require("Expected enum name or body", null));
		String enumName;
		if (tok.type == TokenType.IDENTIFIER || tok.type == TokenType.TYPEDEF) {
			enumName = tok.getText();
			tok = next();
		} else {
			enumName = null;
		}
		if (tok.type == TokenType.LCURL) {
			EnumDeclaration enumeration = new EnumDeclaration();
			enumeration.type = kw;
			enumeration.name = enumName;
			// The "enum " prefix matches the key applyTypedef builds from an EnumName, so queued
			// aliases resolve here.
			if (enumName != null)
				resolveName("enum " + enumName, enumeration);
			enumBody(enumeration);
			return enumeration;
		} else {
			undo(tok);
			if (enumName == null)
				throw new IllegalArgumentException("Expected enum name or body, got " + tok);
			return new EnumName(enumName);
		}
	}

	/**
	 * Removing the entry before recursing means each queued alias, and any aliases queued under
	 * it, is mapped to the same declaration once.
	 */
	protected void resolveName(String name, Declaration declaration) {
		ArrayList<String> undefs = unresolvedAliases.remove(name);
		if (undefs != null) {
			for (String alias : undefs) {
				resolveName(alias, declaration);
			}
		}
		program.knownDeclarations.put(name, declaration);
	}

	/**
	 * Each constant may carry a schema and attributes, and an optional initializer that is
	 * skipped. A trailing comma before "}" is accepted.
	 */
	protected void enumBody(EnumDeclaration enumeration) {
		for (;;) {
			Token tok = require("Unterminated body for ", enumeration);
			if (tok.type == TokenType.RCURL)
				break;
			if (tok.type != TokenType.IDENTIFIER)
				throw new IllegalArgumentException(
						"Expected enum constant, got " + tok.type + " in " + enumeration.toString());
			String enumConstantName = tok.getText();
			Schema enumConstantSchema;
			tok = require("Unterminated body for ", enumeration);
			if (tok.type == TokenType.RSCHEMA) {
				enumConstantSchema = schema(enumeration);
				tok = require("Unterminated body for ", enumeration);
			} else {
				enumConstantSchema = Schema.EMPTY;
			}
			enumeration.members.add(new EnumDeclaration.EnumConstant(enumConstantName, enumConstantSchema));
			tok = skipAttributes(tok);
			if (tok.type == TokenType.EQUALS) {
				// Starts with the token after "=" and advances with bracket skipping, so "= F(1,
				// 2)" reads F, skips the whole argument group, and stops at the following comma or
				// brace.
				for (tok = next(); tok.type != TokenType.COMMA && tok.type != TokenType.RCURL; tok = skipBalancedAndRequire(
						"Unterminated body for ", enumeration)) {
				}
			}
			if (tok.type == TokenType.RCURL)
				break;
			if (tok.type != TokenType.COMMA)
				throw new IllegalArgumentException("Unexpected " + tok.type + " after declaration of "
						+ enumConstantName);
		}

		undo(skipAttributes(next()));
	}

	/**
	 * Returns the next token, or, when that token opens a bracket group, consumes the group and
	 * returns the token after it.
	 */
	protected Token skipBalancedAndRequire(String reason, Object append) {
		Token r = require(reason, append);
		switch (r.type) {
		case LPAREN:
		case LSQUARE:
		case LCURL:
			skipBalanced(null, r, reason, append);
			return require(reason, append);
		default:
			return r;
		}
	}

	protected Token skipBalanced(Token r, String reason, Object append) {
		return skipBalanced(null, r, reason, append);
	}

	/**
	 * Keeps a stack of open bracket types, starting with the already-consumed opener r, and
	 * returns the matching closing token. A closer of the wrong kind, as in "( [ )", throws. When
	 * skipped is given, it receives every token including both brackets.
	 */
	protected Token skipBalanced(ArrayList<Token> skipped, Token r, String reason, Object append) {
		LinkedList<TokenType> balance = new LinkedList<>();
		balance.add(r.type);
		if (skipped != null) {
			skipped.add(r);
		}

		while (!balance.isEmpty()) {
			r = require(reason, append);
			if (skipped != null) {
				skipped.add(r);
			}
			switch (r.type) {
			case LPAREN:
				balance.add(TokenType.LPAREN);
				break;
			case RPAREN:
				if (balance.pollLast() != TokenType.LPAREN)
					throw new IllegalArgumentException(
							"Parenthesis underflow (imbalanced expression) in " + (append == null ? "" : append.toString()));
				break;
			case LSQUARE:
				balance.add(TokenType.LSQUARE);
				break;
			case RSQUARE:
				if (balance.pollLast() != TokenType.LSQUARE)
					throw new IllegalArgumentException(
							"Square bracket underflow (imbalanced expression) in " + (append == null ? "" : append.toString()));
				break;
			case LCURL:
				balance.add(TokenType.LCURL);
				break;
			case RCURL:
				if (balance.pollLast() != TokenType.LCURL)
					throw new IllegalArgumentException(
							"Curly brace underflow (imbalanced expression) in " + (append == null ? "" : append.toString()));
				break;
			default:
				break;
			}
		}
		return r;
	}


	/**
	 * Single pushback slot; a second undo before next() throws IllegalStateException, so each rule
	 * may push back only one token.
	 */
	protected Token back;

	protected void undo(Token tok) {
		if (back != null)
			throw new IllegalStateException();
		back = tok;
	}

	protected Token next() {
		if (back != null) {
			Token r = back;
			back = null;
			return r;
		}
		return tokenizer.get();
	}

	/**
	 * Skips any chain of EXTENSION tokens and ATTRIBUTE or ASM groups, each of the latter followed
	 * by a parenthesized group, and returns the first other token.
	 */
	protected Token skipAttributes(Token r) {
		for (;;) {
			switch (r.type) {
			case ATTRIBUTE:
				break;
			case ASM:
				break;
			case EXTENSION:
				r = next();
				continue;
			default:
				return r;
			}
			// Attribute
			r = require(TokenType.LPAREN, "Expected LPAREN after ", r.type);
			skipBalanced(r, "Incomplete ", r.type);
			r = next();
		}
	}

	/**
	 * Fails only on EOF; the message is reason followed by append's text when append is not null.
	 */
	protected Token require(String reason, Object append) {
		Token r = next();
		if (r.type == TokenType.EOF)
			throw new IllegalArgumentException(reason + (append == null ? "" : append.toString()));
		return r;
	}

	/**
	 * Any other token type, EOF included, fails with the given reason.
	 */
	protected Token require(TokenType type, String reason, Object append) {
		Token r = next();
		if (r.type != type)
			throw new IllegalArgumentException(reason + (append == null ? "" : append.toString()));
		return r;
	}
}
