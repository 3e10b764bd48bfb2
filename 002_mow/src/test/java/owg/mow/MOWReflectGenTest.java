/*
 * Tests MOWReflectGen.main through Project, which keeps headers, their preprocessed all.i and a
 * database file in a temporary folder. Each test starts from p.h holding the struct Point and runs
 * the generator, either reading all.i as a file or taking input on standard input. It then checks
 * the printed log and which of the six generated files exist. Several tests delete the generated
 * files between runs to see which ones a run writes again when the database shows its input
 * unchanged.
 */
package owg.mow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's jobs: where it writes, what its database keeps, its options and its errors. */
class MOWReflectGenTest {
	/**
	 * A struct with two fields, giving the identifiers x and y.
	 */
	static final String POINT = "refl struct Point { int x; int y; };";
	/**
	 * Two shared identifier files, two shared reflection files, and one header and source pair for
	 * p.h.
	 */
	static final String[] GENERATED = { "mowIdentifiers.h", "mowIdentifiers.c", "mowReflections.h",
			"mowReflections.c", "p.mow.h", "p.mow.c" };

	@TempDir
	File dir;
	Project project;

	@BeforeEach
	void setUp() throws IOException {
		project = new Project(dir);
		// Writes p.h and an all.i with line markers, as gcc -E would produce.
		project.headers("p.h", POINT);
	}

	/**
	 * Each part is searched from the end of the previous match, so a part listed twice must appear
	 * twice in that order.
	 */
	static void assertInOrder(String text, String... parts) {
		int at = 0;
		for (String part : parts) {
			final int next = text.indexOf(part, at);
			assertTrue(next >= 0, "missing, or out of order: " + part + "\n" + text);
			at = next + part.length();
		}
	}

	void deleteGenerated() {
		for (String name : GENERATED)
			project.file(name).delete();
	}

	@Test
	void printsEverythingFromStandardInput() throws IOException {
		// With no input file given, the generator reads standard input and prints every section
		// under a banner instead of writing files.
		final String out = Project.run(Files.readAllBytes(project.file("all.i").toPath()), "-database",
				project.file("db.dat").getPath());
		assertInOrder(out, "/*** ID HEADER ***/", "MOW_ID_x,", "MOW_ID_y", "int mowGetIdentifier(const char *str);",
				"/*** p.h HEADER ***/", "#include <p.h>", "extern MOWDeclaration MOW_STRUCT_Point;",
				"/*** COMMON HEADER ***/", "MOWDeclaration *mowGetDeclaration(const char* name);",
				"/*** ID IMPL ***/", "if(strcmp(str, \"x\") == 0)", "return MOW_ID_x;",
				"/*** p.h IMPL ***/", "#include <p.mow.h>", "MOWDeclaration MOW_STRUCT_Point = {",
				"/*** COMMON IMPL ***/", "unsigned int mowDeclarationsSize = 1;", "&MOW_STRUCT_Point");
		for (String name : GENERATED)
			assertFalse(project.file(name).exists(), name);
	}

	@Test
	void writesFilesBesideTheInput() throws IOException {
		// With no folder options, every output goes beside all.i.
		final String out = project.generate();
		for (String name : GENERATED)
			assertTrue(out.contains("Generating " + project.file(name)), name + " in " + out);
		assertTrue(project.read("mowIdentifiers.h").contains("typedef enum MOW_ID"));
		assertTrue(project.read("p.mow.h").contains("#include <mowIdentifiers.h>"));
		assertTrue(project.read("p.mow.c").contains("static void* mowPtr_struct_Point("));
		// The shared reflection source includes each per-header file before listing its
		// declarations.
		assertInOrder(project.read("mowReflections.c"), "#include <mowReflections.h>", "#include <p.mow.h>",
				"&MOW_STRUCT_Point", "mowGetDeclarationExt(mowDeclarationsSize, mowDeclarations, name)");
	}

	@Test
	void writesIntoIncludeSourceHeaderAndImplFolders() throws IOException {
		// Rewrites p.h under inc, so its per-header pair goes to the include and source roots.
		project.headersIn("inc/", "p.h", POINT);
		for (String folder : new String[] { "inc/gen", "src/gen" })
			project.file(folder).mkdirs();
		final String inc = project.file("inc").getPath(), src = project.file("src").getPath();
		// -header and -impl set subfolders only for the shared files; "gen" and "gen/" give the
		// same include path gen/.
		project.generate("-include", inc, "-source", src, "-header", "gen", "-impl", "gen/");
		for (String name : new String[] { "inc/gen/mowIdentifiers.h", "inc/gen/mowReflections.h", "inc/p.mow.h",
				"src/gen/mowIdentifiers.c", "src/gen/mowReflections.c", "src/p.mow.c" })
			assertTrue(project.file(name).isFile(), name);
		assertTrue(project.read("inc/p.mow.h").contains("#include <gen/mowIdentifiers.h>"));
		assertTrue(project.read("src/gen/mowReflections.c").contains("#include <gen/mowReflections.h>"));
	}

	@Test
	void unchangedInputIsNotWrittenAgain() throws IOException {
		project.generate();
		deleteGenerated();
		// Both triples of messages must appear in order, and no file is recreated from the
		// unchanged database.
		String out = project.generate();
		assertInOrder(out, "Identifiers unchanged", "p.h unchanged", "Declarations unchanged",
				"Identifiers unchanged", "p.h unchanged", "Declarations unchanged");
		for (String name : GENERATED)
			assertFalse(project.file(name).exists(), name);

		final File header = project.file("p.h");
		// A newer p.h rewrites only its own pair; the shared files are still skipped.
		header.setLastModified(header.lastModified() + 10_000);
		out = project.generate();
		assertTrue(project.file("p.mow.h").isFile() && project.file("p.mow.c").isFile(), out);
		assertFalse(project.file("mowIdentifiers.h").exists() || project.file("mowReflections.c").exists(), out);

		// -force writes all six files even though nothing changed.
		out = project.generate("-force");
		for (String name : GENERATED)
			assertTrue(project.file(name).isFile(), name);
	}

	@Test
	void changedIdentifiersOrDeclarationsRegenerateTheirFiles() throws IOException {
		project.generate();
		deleteGenerated();
		// Renaming y to z changes only the identifier set, so only the identifier files come back.
		project.headers("p.h", "refl struct Point { int x; int z; };");
		project.generate();
		assertTrue(project.file("mowIdentifiers.h").isFile() && project.file("mowIdentifiers.c").isFile());
		assertFalse(project.file("mowReflections.h").exists());

		deleteGenerated();
		// Size adds a declaration but only the identifier x, which already exists, so only the
		// reflection files change.
		project.headers("p.h", "refl struct Point { int x; int z; };\nrefl struct Size { int x; };");
		project.generate();
		assertTrue(project.file("mowReflections.h").isFile() && project.file("mowReflections.c").isFile());
		assertFalse(project.file("mowIdentifiers.h").exists());
	}

	@Test
	void prefixAndDeepChangesRegenerate() throws IOException {
		project.generate();
		// A new prefix renames the shared files and the ID enum, and p.mow.h includes the renamed
		// header.
		String out = project.generate("-prefix", "geo");
		for (String name : new String[] { "geoIdentifiers.h", "geoIdentifiers.c", "geoReflections.h", "geoReflections.c" })
			assertTrue(project.file(name).isFile(), name + " in " + out);
		assertTrue(project.read("geoIdentifiers.h").contains("GEO_ID_x"));
		assertTrue(project.read("p.mow.h").contains("#include <geoIdentifiers.h>"));

		deleteGenerated();
		// -deep adds nothing here, yet p.mow.h is rewritten while the identifiers stay unchanged.
		out = project.generate("-prefix", "geo", "-deep");
		assertTrue(project.file("p.mow.h").isFile(), out);
		assertTrue(out.contains("Identifiers unchanged"), out);
	}

	@Test
	void headerWithoutReflectionsLosesItsGeneratedFiles() throws IOException {
		project.headersIn("inc/", "p.h", POINT, "q.h", "refl struct Q { int q; };");
		project.file("src").mkdirs();
		final String[] options = { "-include", project.file("inc").getPath(), "-source", project.file("src").getPath() };
		project.generate(options);
		assertTrue(project.file("inc/q.mow.h").isFile() && project.file("src/q.mow.c").isFile());

		// Without refl, q.h has nothing to reflect, so its generated pair is removed.
		project.headersIn("inc/", "p.h", POINT, "q.h", "struct Q { int q; };");
		final String out = project.generate(options);
		assertFalse(project.file("inc/q.mow.h").exists(), out);
		assertFalse(project.file("src/q.mow.c").exists(), out);
		assertTrue(project.file("inc/p.mow.h").isFile() && project.file("src/p.mow.c").isFile());
	}

	@Test
	void headersToFilesAndImplementationsToStandardOutputTwice() throws IOException {
		final byte[] input = Files.readAllBytes(project.file("all.i").toPath());
		// Headers go to the include folder, while implementations are printed.
		final String[] args = { "-include", dir.getPath(), "-database", project.file("db.dat").getPath() };
		Project.run(input, args);
		// The second run still prints the implementations even though the identifiers are
		// unchanged.
		final String out = Project.run(input, args);
		assertInOrder(out, "Identifiers unchanged", "/*** ID IMPL ***/", "return MOW_ID_y;", "/*** COMMON IMPL ***/",
				"&MOW_STRUCT_Point");
	}

	@Test
	void optionsSetCharsetHeaderPrefixesAndDebug() throws IOException {
		final byte[] latin1 = "# 1 \"c.h\"\nrefl rattr(label = \"caf\u00e9\") struct C { int c; };\n"
				.getBytes(StandardCharsets.ISO_8859_1);
		final String db = project.file("db.dat").getPath();
		// The input is Latin-1, so é survives only when -charset names that encoding.
		String out = Project.run(latin1, "-charset", "ISO-8859-1", "-mowheader", "\"mow/mow.h\"", "-lowprefix", "geo",
				"-highprefix", "GEOM", "-database", db);
		assertTrue(out.contains("\"caf\u00e9\""), out);
		assertTrue(out.contains("#include \"mow/mow.h\""), out);
		assertTrue(out.contains("typedef enum GEOM_ID"), out);
		assertTrue(out.contains("int geoGetIdentifier(const char *str);"), out);
		assertTrue(out.contains("unsigned int geoDeclarationsSize = 1;"), out);

		// Without -charset, the é byte is not decoded as é and shows up as the replacement
		// character in the debug dump.
		out = Project.run(latin1, "-debug", "-database", db);
		assertInOrder(out, "/*** DEBUG ***/", "c.h", "struct{label=STRING [\"caf\uFFFD\"]} C, alias null", "int c");
	}

	@Test
	void reportsParseErrorsAndBadOptions() throws IOException {
		project.headers("p.h", POINT, "v.h", "refl enum E { A = '\\n', B };\nrefl struct Broken { int a; } 5;\nint after;");
		final IOException e = assertThrows(IOException.class, () -> project.generate());
		// The line number is counted from v.h's own line marker, not from the start of all.i.
		assertEquals("Error at line 2 in file v.h", e.getMessage());

		assertEquals("Unexpected argument -bogus",
				assertThrows(IllegalArgumentException.class, () -> project.generate("-bogus")).getMessage());
		// -p takes a value, and the message names it as PREFIX.
		assertEquals("Expected argument after PREFIX",
				assertThrows(IllegalArgumentException.class, () -> project.generate("-p")).getMessage());
	}
}
