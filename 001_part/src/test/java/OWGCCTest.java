/*
 * Runs OWGCC.main end to end on a three-file C project that writeProject rebuilds before each
 * test: one header under include, one source under src and one under src/sub. Each test goes
 * through run, which sends both standard streams into one buffer for the length of the call. It
 * then checks the printed progress lines and which .o and .info files exist under obj. compile
 * builds the usual argument list around the -o pattern that writeProject derives. Two tests call
 * the static helpers modify and find directly, and the OWGCC.dir and OWGCC.ext system properties
 * are cleared after every test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs OWGCC.main as the jar does, with real gcc, on small C files written into a temporary folder. */
class OWGCCTest {

	/**
	 * JUnit injects a fresh folder for each test, so outputs and .info files from one test never
	 * reach another.
	 */
	@TempDir
	File dir;

	/**
	 * Path of the source folder, passed as the input argument by most runs.
	 */
	String src;
	/**
	 * Output folder, which writeProject does not create.
	 */
	String obj;
	/** The -o argument: the source's path under src, mirrored under obj. */
	String outputPattern;

	@BeforeEach
	void writeProject() throws IOException {
		write("include/h.h", "int twice(int x);\n");
		// Both sources include h.h, so touching the header makes both of them stale through their
		// recorded dependencies.
		write("src/a.c", "#include \"h.h\"\nint twice(int x) { return 2 * x; }\n");
		// The nested folder checks that the output pattern mirrors subfolders of src under obj.
		write("src/sub/b.c", "#include \"h.h\"\nint main(void) { return twice(1); }\n");
		src = new File(dir, "src").getPath();
		obj = new File(dir, "obj").getPath();
		// Counts the pieces of src's path so that %Nu drops exactly those folders. For src =
		// /tmp/x/src, split gives four pieces, counting the empty one before the first slash, so
		// the pattern becomes obj/%4u.o and b.c's output is expected at obj/sub/b.o.
		outputPattern = obj + "/%" + (src.split("/").length) + "u.o";
	}

	@AfterEach
	void clearProperties() {
		// Tests that set these properties would otherwise change where later tests look for .info
		// files and which sources they compile.
		System.clearProperty("OWGCC.dir");
		System.clearProperty("OWGCC.ext");
	}

	/**
	 * Creates parent folders first, so names with subfolders such as src/sub/b.c can be written
	 * directly.
	 */
	File write(String name, String text) throws IOException {
		final File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** What the last run printed, also when it threw. */
	ByteArrayOutputStream bytes;

	/** Runs OWGCC.main and returns what it printed on standard output and standard error. */
	String run(String... args) throws Exception {
		// Keeps the real streams so they can be put back after main returns or throws.
		final PrintStream out = System.out, err = System.err;
		bytes = new ByteArrayOutputStream();
		// Autoflush makes everything printed reach the buffer before it is read.
		final PrintStream capture = new PrintStream(bytes, true);
		System.setOut(capture);
		// Errors and progress share one buffer, so a single contains check sees both.
		System.setErr(capture);
		// The finally block restores the streams even when main throws, and the bytes field keeps
		// the partial output for tests that catch the exception.
		try {
			OWGCC.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	/** Compiles the source folder into obj, with -jN first when jobs is not null and extra gcc arguments. */
	String compile(String jobs, String... extra) throws Exception {
		final ArrayList<String> args = new ArrayList<>();
		// The -jN option must come before the input folder; refusesBadArguments shows that -j2
		// alone is not taken as input.
		if (jobs != null)
			args.add(jobs);
		args.add(src);
		args.add("-I" + dir + "/include");
		// Extra gcc options go before -c, so they join the argument list that is compared with the
		// one recorded in each .info.
		args.addAll(List.of(extra));
		// %c is replaced by each source path.
		args.addAll(List.of("-c", "%c", "-o", outputPattern));
		return run(args.toArray(new String[0]));
	}

	String compile() throws Exception {
		return compile(null);
	}

	@Test
	void compilesEveryFileAndWritesInfoBesideTheOutput() throws Exception {
		// On the first run no .info exists, so every source is reported as a new file.
		final String out = compile();
		assertTrue(out.contains("Recompiling: \"" + src + "/a.c\" (New file)"), out);
		assertTrue(out.contains("Recompiling: \"" + src + "/sub/b.c\" (New file)"), out);
		assertTrue(out.contains("Finished in "), out);
		for (String name : new String[] { "a.o", "a.info", "sub/b.o", "sub/b.info" })
			assertTrue(new File(obj, name).isFile(), name);
	}

	@Test
	void infoGoesUnderOWGCCDirWithoutOutputFile() throws Exception {
		System.setProperty("OWGCC.dir", new File(dir, "info").getPath());
		// The pattern ends in a.c, so b.c is never compiled and gets no .info.
		System.setProperty("OWGCC.ext", ".*a\\.c");
		run(src, "-I" + dir + "/include", "-fsyntax-only", "%c");
		// Without -o, the .info path mirrors the whole source path under the OWGCC.dir folder.
		assertTrue(new File(dir, "info/" + src + "/a.c.info").isFile());
		assertFalse(new File(dir, "info/" + src + "/sub/b.c.info").exists());
	}

	@Test
	void recompilesOnlyWhatChangedAndSaysWhy() throws Exception {
		compile();
		// A second run with nothing touched must skip both sources.
		String out = compile();
		assertTrue(out.contains("Unchanged: \"" + src + "/a.c\""), out);
		assertTrue(out.contains("Unchanged: \"" + src + "/sub/b.c\""), out);

		final File header = new File(dir, "include/h.h");
		// Moving the header's timestamp ten seconds ahead stales both sources through their
		// recorded dependency on h.h.
		header.setLastModified(header.lastModified() + 10_000);
		out = compile();
		assertTrue(out.contains("Recompiling: \"" + src + "/a.c\" (Modified file or dependency)"), out);
		assertTrue(out.contains("Recompiling: \"" + src + "/sub/b.c\" (Modified file or dependency)"), out);

		// Losing only b's .info makes b count as new while a stays unchanged.
		new File(obj, "sub/b.info").delete();
		out = compile();
		assertTrue(out.contains("Unchanged: \"" + src + "/a.c\""), out);
		assertTrue(out.contains("Recompiling: \"" + src + "/sub/b.c\" (New file)"), out);

		// Adding -O2 makes the list one argument longer than the recorded one.
		out = run(src, "-I" + dir + "/include", "-c", "%c", "-O2", "-o", outputPattern);
		assertTrue(out.contains("(Modified argument count)"), out);
		// Swapping -O2 for -O1 keeps the count but changes a value, which is reported differently.
		out = run(src, "-I" + dir + "/include", "-c", "%c", "-O1", "-o", outputPattern);
		assertTrue(out.contains("Recompiling: \"" + src + "/a.c\" (Modified arguments)"), out);
	}

	@Test
	void throttledRunsFinishWithFewerFilesThanProcessesAndWithOne() {
		// Preemptive timeout fails the test if throttled scheduling hangs. -j1 allows one process
		// at a time, and -j8 allows more processes than there are files.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			String out = compile("-j1");
			assertTrue(out.contains("Processors: 1"), out);
			assertTrue(new File(obj, "a.o").isFile() && new File(obj, "sub/b.o").isFile(), out);
			// -DX changes the argument count, so both files must recompile under -j8.
			out = compile("-j8", "-DX");
			assertTrue(out.contains("Processors: 8"), out);
			// The number of pieces from split, minus one, counts the occurrences. Two means each
			// file was compiled exactly once.
			assertEquals(2, out.split("Recompiling").length - 1, out);
			assertTrue(out.contains("Finished in "), out);
		});
	}

	@Test
	void deletesOutputsWhoseSourceIsGone() throws Exception {
		compile();
		// A file under obj that does not match any source must survive the cleanup.
		write("obj/stray.txt", "kept");
		new File(dir, "src/sub/b.c").delete();
		final String out = compile();
		// Removing b.c makes the run delete both its .o and its .info.
		assertTrue(out.contains("Deleting " + obj + "/sub/b.o"), out);
		assertFalse(new File(obj, "sub/b.o").exists());
		assertFalse(new File(obj, "sub/b.info").exists());
		assertTrue(new File(obj, "a.o").isFile());
		assertTrue(new File(obj, "stray.txt").isFile());
	}

	@Test
	void singleFileInputKeepsItsOutputFolder() throws Exception {
		// With a single source file as input, other outputs already in the folder are left alone.
		write("obj/other.o", "");
		run(src + "/a.c", "-I" + dir + "/include", "-c", "%c", "-o", outputPattern);
		assertTrue(new File(obj, "other.o").isFile());
		assertTrue(new File(obj, "a.info").isFile());
	}

	@Test
	void reportsGccOutputWarningsAndErrors() throws Exception {
		System.setProperty("OWGCC.dir", new File(dir, "info").getPath());
		// With -E -P and no -o, gcc's preprocessed text is echoed under "Compilation output:".
		String out = run(src + "/a.c", "-I" + dir + "/include", "-E", "-P", "%c");
		assertTrue(out.contains("Compilation output:"), out);
		assertTrue(out.contains("int twice(int x) { return 2 * x; }"), out);
		// Cleared here so the compiles below write .info beside their outputs.
		System.clearProperty("OWGCC.dir");

		write("src/a.c", "int f(void) { int unused; return 0; }\n");
		out = compile(null, "-Wall");
		assertTrue(out.contains("Compilation warnings:"), out);
		assertTrue(out.contains("unused"), out);

		write("src/a.c", "int f( {\n");
		// Deleting the .info left by the warning run lets the check below show that the failed
		// compile wrote none.
		new File(obj, "a.info").delete();
		assertEquals("Compilation failure", assertThrows(IOException.class, () -> compile()).getMessage());
		assertTrue(bytes.toString().contains("Compilation errors:"), bytes.toString());
		// The exception comes after every file has finished, so the timing line is still printed.
		assertTrue(bytes.toString().contains("Finished in "), "the other files finish first");
		assertFalse(new File(obj, "a.info").exists(), "a failed compilation leaves no .info");
		// With no .info written, the next run treats a.c as new again and fails again.
		assertThrows(IOException.class, () -> compile());
		assertTrue(bytes.toString().contains("Recompiling: \"" + src + "/a.c\" (New file)"), bytes.toString());

		// A missing header makes the dependency scan fail, which gives a different message from a
		// compile error.
		write("src/a.c", "#include \"missing.h\"\n");
		final IOException e = assertThrows(IOException.class, () -> compile());
		assertEquals("Dependency failure", e.getMessage());
	}

	@Test
	void refusesBadArguments() {
		assertEquals("Missing input file (argument 0)",
				assertThrows(IllegalArgumentException.class, () -> run()).getMessage());
		assertEquals("Missing input file (argument 0)",
				assertThrows(IllegalArgumentException.class, () -> run("-j2")).getMessage());
		assertEquals("Argument list cannot end with \"-o\"",
				assertThrows(IllegalArgumentException.class, () -> run(src, "-c", "%c", "-o")).getMessage());
		// Digits after % must be followed by a specifier letter.
		assertEquals("Missing file name specifier after \"%\" in: obj/%1",
				assertThrows(IllegalArgumentException.class, () -> run(src, "-c", "%c", "-o", "obj/%1")).getMessage());
		assertEquals("Unknown file name specifier after \"%\" in: %q",
				assertThrows(IllegalArgumentException.class, () -> run(src, "-c", "%q")).getMessage());
		assertEquals("Missing character after \"%\" in: x%",
				assertThrows(IllegalArgumentException.class, () -> run(src, "-c", "x%")).getMessage());
		// A path that does not exist is refused with an IOException.
		assertTrue(assertThrows(IOException.class, () -> run(dir + "/nothing", "-c", "%c")).getMessage()
				.startsWith("Not a file"));
	}

	@Test
	void modifySubstitutesFileNamePartsAndDropsFolders() {
		// The array holds, in order: the path, the file name, the path without extension, the name
		// without extension, and the extension, which %c, %f, %u, %s and %e read.
		final String[] m = { "src/pkg/file.c", "file.c", "src/pkg/file", "file", "c" };
		assertEquals("src/pkg/file.c file.c src/pkg/file file c", OWGCC.modify("%c %f %u %s %e", m));
		// A digit drops that many leading folders, so %1c turns src/pkg/file.c into pkg/file.c.
		assertEquals("pkg/file.c|file.c|obj/pkg/file.o", OWGCC.modify("%1c|%2c|obj/%1u.o", m));
		// %% produces a single literal percent sign.
		assertEquals("100%-c", OWGCC.modify("100%%-c", m));
	}

	@Test
	void findSkipsEscapedCharacters() {
		// The literal is a\:b\\:c. The colon at 2 is escaped, the backslash at 5 is escaped by the
		// one at 4, so the colon at 6 is the first one that counts.
		assertEquals(6, OWGCC.find("a\\:b\\\\:c", ':'));
		assertEquals(-1, OWGCC.find("a\\:b", ':'));
		assertEquals(-1, OWGCC.find("abc", ':'));
	}

	@Test
	void dependenciesWithEscapedSpacesAndContinuationsAreTracked() throws Exception {
		final StringBuilder source = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			// The space in the folder name and the long names make gcc's dependency list use
			// escaped spaces and backslash-continued lines, which the scan must still parse.
			write("my inc/header_with_a_long_name_" + i + ".h", "int h" + i + ";\n");
			source.append("#include \"header_with_a_long_name_").append(i).append(".h\"\n");
		}
		write("src/a.c", source.toString());
		final String[] args = { src, "-I" + dir + "/my inc", "-I" + dir + "/include", "-c", "%c", "-o", outputPattern };
		run(args);
		String out = run(args);
		assertTrue(out.contains("Unchanged: \"" + src + "/a.c\""), out);

		final File last = new File(dir, "my inc/header_with_a_long_name_3.h");
		// Touching only the last header checks that dependencies after a continuation are still
		// read.
		last.setLastModified(last.lastModified() + 10_000);
		out = run(args);
		assertTrue(out.contains("Recompiling: \"" + src + "/a.c\" (Modified file or dependency)"), out);
		assertTrue(out.contains("Unchanged: \"" + src + "/sub/b.c\""), out);

		// gcc options after -o reach the dependency scan too
		final String[] includesLast = { src, "-c", "%c", "-o", outputPattern, "-I" + dir + "/my inc", "-I" + dir + "/include" };
		// Same count in a new order, so this run recompiles before the timestamp check.
		run(includesLast);
		last.setLastModified(last.lastModified() + 10_000);
		// Without the -I options placed after -o, the scan could not find the headers.
		out = run(includesLast);
		assertTrue(out.contains("Recompiling: \"" + src + "/a.c\" (Modified file or dependency)"), out);
	}
}
