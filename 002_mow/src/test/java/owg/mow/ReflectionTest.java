/*
 * Feeds one header at a time to MOWReflectGen on standard input, marked as r.h by a gcc-style line
 * marker, and checks fragments of the printed C code. It covers structs, unions, enums, functions
 * and variables, the attribute and schema syntax, deep expansion through typedefs, and which
 * declarations are left out. Each run uses a database in the test's temporary folder, and error
 * tests look at the innermost cause of the thrown exception.
 */
package owg.mow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What MOWReflectGen generates for each kind of declaration, and the parsing rules that it rests on. */
class ReflectionTest {
	@TempDir
	File dir;

	/** Runs MOWReflectGen on a header r.h given on standard input and returns all that it printed. */
	String reflect(String header, String... options) throws IOException {
		final String[] args = new String[options.length + 2];
		args[0] = "-database";
		args[1] = new File(dir, "db.dat").getPath();
		System.arraycopy(options, 0, args, 2, options.length);
		// The line marker makes the text belong to r.h, a project file; the trailing newline ends
		// the last declaration line.
		return Project.run(("# 1 \"r.h\"\n" + header + "\n").getBytes(StandardCharsets.UTF_8), args);
	}

	/**
	 * Checks presence only, not order.
	 */
	static void assertContains(String text, String... parts) {
		for (String part : parts)
			assertTrue(text.contains(part), "missing: " + part + "\n" + text);
	}

	/**
	 * Generator errors arrive wrapped, so the exact message is read from the innermost cause.
	 */
	static Throwable rootCause(Throwable e) {
		while (e.getCause() != null)
			e = e.getCause();
		return e;
	}

	@Test
	void structsAndUnionsWithEveryKindOfDeclarator() throws IOException {
		final String out = reflect("refl rattr(color = \"red\") typedef struct Point {\n"
				+ "    rattr(min = 0) int x, y;\n"
				+ "    unsigned long long flags;\n"
				+ "    char *name;\n"
				+ "    float m[2][3];\n"
				+ "    int (*cb)(int code, char *text);\n"
				+ "    struct { int a; int b; };\n"
				+ "    unsigned bits : 3;\n"
				+ "} Point;\n"
				+ "refl union U { int i; float f; };");
		// The type table lists color first and min second. x and y each get one attribute pointing
		// into it, the anonymous member has no name (MOW_NULL, MOW_ID_0), and m gets two index
		// variables, one per dimension.
		assertContains(out, "extern MOWDeclaration MOW_TYPE_Point;",
				"static MOWAttribute MOW_TYPEATTRIBUTES_Point[] = {\n"
						+ "    { \"color\", MOW_STRING, 1, { .s = MOW_TYPEATTRVALUESS_Point+0 } },\n"
						+ "    { \"min\", MOW_INT, 1, { .i = MOW_TYPEATTRVALUESI_Point+1 } },\n",
				"{ .id = { \"x\", MOW_ID_x, 1, MOW_TYPEATTRIBUTES_Point+1 } }",
				"{ .id = { \"y\", MOW_ID_y, 1, MOW_TYPEATTRIBUTES_Point+2 } }",
				"{ .nested = { 8, MOW_TYPEELEMENTS_Point+1 }  }",
				"{ .name = \"unsigned long long\" }", "MOW_POINTER", "{ .size = 2 }", "{ .size = 3 }",
				"\"(int code, char *text)\"", "{ .id = { MOW_NULL, MOW_ID_0, 0,",
				"    int i0, i1;", "return &typedInstance->m[i0][i1];", "return &typedInstance->cb;",
				"    case MOW_ID_a:\n        return &typedInstance->a;", "return &typedInstance->bits;",
				"    case -1: \n        return typedInstance;",
				"MOWDeclaration MOW_TYPE_Point = {\n    MOW_STRUCT,\n    1,\n    MOW_TYPEATTRIBUTES_Point,\n    \"Point\",",
				"        &mowPtr_type_Point,\n        sizeof(Point)",
				"static void* mowPtr_union_U(void *instance, int (*next) (void*), void* args) {\n"
						+ "    union U *typedInstance = instance;",
				"    MOW_UNION,", "sizeof(union U)");
		// The base type is kept whole as unsigned long long, never cut down to long long.
		assertFalse(out.contains("{ .name = \"long long\" }"), out);
		// Members, including nested ones, and the parameter names of cb each get an enum entry and
		// a strcmp branch in the lookup.
		for (String id : new String[] { "a", "b", "bits", "cb", "code", "f", "flags", "i", "m", "name", "text", "x", "y" })
			assertContains(out, "MOW_ID_" + id + ",", "if(strcmp(str, \"" + id + "\") == 0)");
	}

	@Test
	void enumsWithSchemaAttributesAndCharacterConstants() throws IOException {
		// rschema declares the fields each constant carries; each constant's rschema supplies the
		// values in that order.
		final String out = reflect("refl rschema(int value, const char *label) enum Shape {\n"
				+ "    CIRCLE rschema(1, \"c\") = '\\n', SQUARE rschema(4, \"s\") = '\\0'\n};\n"
				+ "refl rattr(mowErrVal = -1) typedef enum { RED = '\\x1f', GREEN = '\\001', BLUE = 'b' } Color;");
		// Character constants such as '\n' and '\x1f' are accepted as enum values, and the
		// mowErrVal attribute is looked up by name at run time.
		assertContains(out, "typedef struct MowEnumAttr_Shape {\n    MOWEnumConstant enumConstant;\n    int value;\n"
				+ "    const char*label;\n} MowEnumAttr_Shape;",
				"MowEnumAttr_Shape* mowEnumAttr_Shape(int ord);",
				"    { { CIRCLE, \"CIRCLE\" }, 1, \"c\" }, \n    { { SQUARE, \"SQUARE\" }, 4, \"s\" }",
				"&MOW_ENUMELEMENTS_Shape[1].enumConstant", "    case SQUARE: return 1;",
				"default: return \"Invalid enum Shape\";",
				"MOWDeclaration MOW_TYPE_Color = {\n    MOW_ENUM,\n    1,\n    MOWATTRIBUTES_Color,\n    \"Color\",",
				"static int MOWATTRVALUESI_Color[] = {\n    -1\n};",
				"{ \"mowErrVal\", MOW_INT, 1, { .i = MOWATTRVALUESI_Color+0 } },",
				"const char* mowStr_Color(int ord);", "int mowOrd_Color(const char* str);",
				"unsigned int mowIndex_Color(int ord);", "MOWEnumConstant* mowAttr_Color(int ord);",
				"    else if(strcmp(str, \"BLUE\") == 0)\n        return BLUE;",
				"if(strcmp(MOW_TYPE_Color.attributes[i].name, \"mowErrVal\") == 0)");

		// The schema has one field, but TWO gives no values, so the enum is refused.
		final IOException e = assertThrows(IOException.class,
				() -> reflect("refl rschema(int value) enum Bad { ONE rschema(1), TWO };"));
		assertTrue(rootCause(e).getMessage().startsWith("Member TWO in enum Bad has incorrect schema size"));
	}

	@Test
	void functionsWithTheirWrappers() throws IOException {
		// Thing embeds a Disposable, which the new wrapper needs to set delOnDispose.
		final String out = reflect("typedef __builtin_va_list va_list;\n"
				+ "typedef struct Disposable { void *delOnDispose; } Disposable;\n"
				+ "typedef struct Thing { int n; Disposable base; } Thing;\n"
				+ "refl rattr(voidwrap = \"t\") void thingRun(int n, Thing *t);\n"
				+ "refl rattr(voidwrap) int thingStep(Thing *t);\n"
				+ "refl rattr(new) void thingInit(Thing *t, int n);\n"
				+ "refl rattr(varargs) int logfVA(const char *fmt, va_list args);\n"
				+ "refl rattr(varargs) void logVA(int level, va_list ap);\n"
				+ "refl void reset();");
		// voidwrap with a name changes that parameter to void*; new turns thingInit into a
		// thingNew macro that allocates, runs init and frees on failure; varargs drops the VA
		// suffix and replaces the va_list with "...".
		assertContains(out, "extern MOWDeclaration MOW_FUNC_thingRun;",
				"void thingRunV(int n, void *t);", "void thingRunV(int n, void *t) {\n    thingRun(n, t);\n}",
				"int thingStepV(void *t) {\n    return thingStep(t);\n}",
				"#include <Log.h>", "#include <Memory.h>", "#include <Exception.h>",
				"Thing *thingNewL(CodeLoc codeLoc, int n);\n#define thingNew(n) thingNewL(cloc, n)",
				"    Thing *t = omalloc(codeLoc, sizeof(Thing));\n    try {\n        except(EX_ANY, del(t));\n"
						+ "        thingInit(t, n);\n    }\n    (*t).base.delOnDispose = t;\n    return t;",
				"#include <stdarg.h>", "int logf(const char *fmt, ...);",
				"    va_start(args, fmt);\n    int r = logfVA(fmt, args);\n    va_end(args);\n    return r;",
				"MOWDeclaration MOW_FUNC_logfVA = {\n    MOW_FUNCTION,",
				"\"(const char *fmt, va_list args)\"", "{ .id = { \"fmt\", MOW_ID_fmt, 0, ", "256,\n        { .name = \"char\" }",
				"void log(int level, ...) {\n    va_list args;\n    va_start(args, level);\n    logVA(level, args);",
				"{ .params = {\n            0,\n            MOW_NULL,\n            \"()\",");

		// The new attribute needs a Disposable member and fails without one.
		assertEquals("Struct has no embedded Disposable: struct Plain *p", assertThrows(IllegalArgumentException.class,
				() -> reflect("struct Plain { int n; };\nrefl rattr(new) void plainInit(struct Plain *p);")).getMessage());
	}

	@Test
	void attributesInsideNestedMembersAreListed() throws IOException {
		// Attributes on members of nested structs and on function-pointer parameters join the
		// outer struct's table.
		final String out = reflect("refl struct S {\n"
				+ "    struct { rattr(min = 1) int a; } inner;\n"
				+ "    int (*cb)(rattr(tag) int code);\n"
				+ "    struct { rattr(max = 2) int b; };\n};");
		// The entries appear in source order, so a, code and b point at indexes 0, 1 and 2.
		assertContains(out, "static MOWAttribute MOW_STRUCTATTRIBUTES_S[] = {\n"
						+ "    { \"min\", MOW_INT, 1, { .i = MOW_STRUCTATTRVALUESI_S+0 } },\n"
						+ "    { \"tag\", MOW_VOID, 0, { .v = MOW_NULL } },\n"
						+ "    { \"max\", MOW_INT, 1, { .i = MOW_STRUCTATTRVALUESI_S+1 } },\n};",
				"{ .id = { \"a\", MOW_ID_a, 1, MOW_STRUCTATTRIBUTES_S+0 } }",
				"{ .id = { \"code\", MOW_ID_code, 1, MOW_STRUCTATTRIBUTES_S+1 } }",
				"{ .id = { \"b\", MOW_ID_b, 1, MOW_STRUCTATTRIBUTES_S+2 } }");
	}

	@Test
	void variablesWithSeveralDeclarators() throws IOException {
		// One rattr applies to all three declarators, giving three variable declarations.
		final String out = reflect("refl rattr(unit = \"m\") int counter, *total, grid[2][3];");
		assertContains(out, "extern MOWDeclaration MOW_VAR_counter;", "extern MOWDeclaration MOW_VAR_total;",
				"extern MOWDeclaration MOW_VAR_grid;",
				"MOWDeclaration MOW_VAR_counter = {\n    MOW_VARIABLE,\n    1,\n    MOW_VARATTRIBUTES_counter,",
				"        (void*)&total\n", "MOWDeclaration MOW_VAR_grid = {\n    MOW_VARIABLE,\n    1,",
				"unsigned int mowDeclarationsSize = 3;");
	}

	@Test
	void deepExpandsNestedStructsThroughTypedefAliases() throws IOException {
		// Each alias is declared on a different side of its struct's definition.
		final String header = "typedef struct Inner InnerT;\n"
				+ "struct Inner { int a; };\n"
				+ "struct Other { int b; };\n"
				+ "typedef struct Other OtherT;\n"
				+ "refl struct Outer { InnerT i; OtherT o; struct Inner s; };\n"
				+ "refl rattr(deep) struct Marked { OtherT o; };\n"
				+ "refl rattr(shallow) struct Flat { OtherT o; };";
		String out = reflect(header);
		// Without -deep, o is expanded to o.b while i stays an opaque InnerT, so a gets no
		// identifier.
		assertContains(out, "return &typedInstance->i;", "{ .name = \"InnerT\" }", "return &typedInstance->o.b;");
		assertFalse(out.contains("return &typedInstance->i.a;"), out);
		assertFalse(out.contains("MOW_ID_a,"), out);

		// -deep also expands i and s, which adds a as an identifier.
		out = reflect(header, "-deep");
		assertContains(out, "return &typedInstance->i.a;", "return &typedInstance->o.b;",
				"return &typedInstance->s.a;", "MOW_ID_a,");
		// A limit of -1 keeps trailing empty pieces, so the count is exact: rattr(shallow) keeps
		// Flat unexpanded even under -deep.
		assertEquals(2, out.split("return &typedInstance->o.b;", -1).length - 1, "Outer and Marked, not Flat");
	}

	@Test
	void attributeValuesOfEveryType() throws IOException {
		// Each value type gets its own array. The int array holds i, neg and the three arr values
		// in order, so neg is at +1 and arr starts at +2 with count 3.
		final String out = reflect("refl rattr(s = \"x\" i = 1 u = 2u l = 3L ul = 4ul ll = 5ll ull = 6ull"
				+ " f = 1.5f d = 2.5 ld = 3.5L c = 'c' v = &counter w = a.b neg = -7 arr = {1, 2, 3} flag)"
				+ " struct Attrs { int a; };");
		assertContains(out, "static char *MOW_STRUCTATTRVALUESS_Attrs[] = {\n    \"x\"",
				"static int MOW_STRUCTATTRVALUESI_Attrs[] = {\n    1, \n    -7, \n    1, 2, 3\n};",
				"static unsigned int MOW_STRUCTATTRVALUESUI_Attrs[] = {\n    2u",
				"static long MOW_STRUCTATTRVALUESL_Attrs[] = {\n    3L",
				"static unsigned long MOW_STRUCTATTRVALUESUL_Attrs[] = {\n    4ul",
				"static long long MOW_STRUCTATTRVALUESLL_Attrs[] = {\n    5ll",
				"static unsigned long long MOW_STRUCTATTRVALUESULL_Attrs[] = {\n    6ull",
				"static float MOW_STRUCTATTRVALUESF_Attrs[] = {\n    1.5f",
				"static double MOW_STRUCTATTRVALUESD_Attrs[] = {\n    2.5",
				"static long double MOW_STRUCTATTRVALUESLD_Attrs[] = {\n    3.5L",
				"static char MOW_STRUCTATTRVALUESC_Attrs[] = {\n    'c'",
				"static void *MOW_STRUCTATTRVALUESV_Attrs[] = {\n    &counter, \n    a.b\n};",
				"{ \"arr\", MOW_INT, 3, { .i = MOW_STRUCTATTRVALUESI_Attrs+2 } },",
				"{ \"neg\", MOW_INT, 1, { .i = MOW_STRUCTATTRVALUESI_Attrs+1 } },",
				"{ \"flag\", MOW_VOID, 0, { .v = MOW_NULL } },");

		// All values in an array must share one type.
		IOException e = assertThrows(IOException.class, () -> reflect("refl rattr(m = {1, \"a\"}) struct M { int a; };"));
		assertEquals("Mixed attribute value types INT and STRING for attribute m after RATTR", rootCause(e).getMessage());
		// A semicolon is not accepted as an attribute value.
		e = assertThrows(IOException.class, () -> reflect("refl rattr(m = ;) struct M { int a; };"));
		assertEquals("Unsupported value SEMICOLON: ; for attribute m", rootCause(e).getMessage());
	}

	@Test
	void onlyMarkedDeclarationsInsideTheProjectAreReflected() throws IOException {
		// Files outside the project, given by an absolute path or one leading to the parent
		// folder, are skipped, as are declarations without refl. The gcc extensions on the last
		// lines still parse.
		final String out = Project.run(("# 1 \"/usr/include/sys.h\"\nrefl struct Sys { int s; };\n"
				+ "# 1 \"../other.h\"\nrefl struct Other { int o; };\n"
				+ "# 1 \"./r.h\"\nstruct Plain { int p; };\nrefl struct Mine { int m; };\n"
				+ "static inline int twice(int x) { return 2 * x; }\n"
				+ "__extension__ typedef long long big __attribute__((aligned(8)));\n"
				+ "extern int table[] __asm__(\"t\");\n").getBytes(StandardCharsets.UTF_8),
				"-database", new File(dir, "db.dat").getPath());
		// Only Mine is reflected, so the declaration count is one.
		assertContains(out, "/*** r.h HEADER ***/", "MOW_STRUCT_Mine", "unsigned int mowDeclarationsSize = 1;");
		assertFalse(out.contains("MOW_STRUCT_Sys") || out.contains("MOW_STRUCT_Other") || out.contains("MOW_STRUCT_Plain"), out);
	}
}
