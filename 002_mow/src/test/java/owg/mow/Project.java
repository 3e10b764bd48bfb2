package owg.mow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A small project in a temporary folder: headers, their preprocessed form all.i with the line markers that
 * gcc -E gives, and runs of MOWReflectGen.main on it.
 */
public class Project {
	public final File dir;

	public Project(File dir) {
		this.dir = dir;
	}

	public File file(String name) {
		return new File(dir, name);
	}

	public File write(String name, byte[] bytes) throws IOException {
		final File file = file(name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	public String read(String name) throws IOException {
		return Files.readString(file(name).toPath());
	}

	/** Writes each header (name, text, name, text, ...) under folder and their preprocessed form as all.i. */
	public void headersIn(String folder, String... namesAndTexts) throws IOException {
		// Mimics gcc -E: a first marker, then "# 1 "name" 1" on entering each header. Only the
		// name goes into the marker, not folder.
		final StringBuilder all = new StringBuilder("# 1 \"all.h\"\n");
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			// namesAndTexts holds pairs: even indices are names, odd ones are texts.
			write(folder + namesAndTexts[i], namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			all.append("# 1 \"").append(namesAndTexts[i]).append("\" 1\n").append(namesAndTexts[i + 1]).append('\n');
		}
		write("all.i", all.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void headers(String... namesAndTexts) throws IOException {
		headersIn("", namesAndTexts);
	}

	/** Runs MOWReflectGen on all.i with the database in the project folder; returns what it printed. */
	public String generate(String... options) throws IOException {
		// The input file and the project's database come first; options follow them.
		final String[] args = new String[options.length + 4];
		args[0] = "-i";
		args[1] = file("all.i").getPath();
		args[2] = "-database";
		args[3] = file("mowDatabase.dat").getPath();
		System.arraycopy(options, 0, args, 4, options.length);
		return run(null, args);
	}

	/** Runs MOWReflectGen.main with the given standard input (or none) and returns what it printed. */
	public static String run(byte[] input, String... args) throws IOException {
		final PrintStream out = System.out;
		// System.in is only replaced when input is given; both streams are restored in finally
		// even if main throws. Output is UTF-8 both ways.
		final InputStream in = System.in;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		if (input != null)
			System.setIn(new ByteArrayInputStream(input));
		try {
			MOWReflectGen.main(args);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
