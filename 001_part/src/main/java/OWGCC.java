/*
 * Incremental gcc driver. main gathers the source files under a root path. For each input,
 * runPreprocessor compares the stored .info file with the current arguments and dependency
 * timestamps, and when anything differs it starts `gcc -MM`. runCompiler then parses that
 * dependency list, records the timestamps and starts the real gcc. runFinish reports the output
 * and, on success, rewrites the .info file. All state sits in static arrays indexed by input
 * position, so for each index these three steps must run in that order. Instances are threads that
 * drain one process stream into memory while the process runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GCC compiler wrapper.
 * 
 * Avoids recompiling files that don't change.
 * Detects dependencies automatically.
 * Stores small .info files with the arguments and dependency timestamps of the last compilation.
 * 
 * Optional arguments:
 * <ul>
 *   <li>%c for the file, e.g. src/pkg/file.c
 *   <li>%f for the file name with ext, e.g. file.c
 *   <li>%e for the file extension name without dot, e.g. c
 *   <li>%u for the file name without ext, e.g. src/pkg/file
 *   <li>%s for the file name without ext, and no dir, e.g. file
 * </ul>
 * 
 * Combine with a number to drop that many directory entries from the front. e.g.
 *   %c = src/pkg/file.c
 *   %1c = pkg/file.c
 *   %2c = file.c
 * 
 * The system property OWGCC.dir specifies where to store .info files; without it, they are stored beside the -o output.
 * Without -o and OWGCC.dir, they are stored under the working directory.
 * 
 * The system property OWGCC.ext overrides the files this operation applies to, found under argument 0. It is a regex to apply to the file path.
 * 
 * All other arguments are passed as-is to the gcc command line, with above arguments substituted.
 */
public class OWGCC extends Thread {

	/**
	 * Reads the .info file as an int argument count, that many UTF strings, then (path, long
	 * timestamp) pairs until end of file. A missing file leaves oldArgs[i] null, which
	 * runPreprocessor treats as a new file.
	 */
	static public void readInfo(final int i) throws IOException {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(infoFiles[i]));

			final int argCount = in.readInt();
			oldArgs[i] = new String[argCount];
			for (int f = 0; f < argCount; f++) {
				oldArgs[i][f] = in.readUTF();
			}

			final HashMap<String, Long> dateMap = new HashMap<String, Long>();
			dateMaps[i] = dateMap;
			// End of file on a path name ends the list normally; end of file between a name and
			// its timestamp reaches the outer EOFException handler instead.
			for (;;) {
				final String file;
				try {
					file = in.readUTF();
				} catch (final EOFException e) {
					break;
				}
				final long date = in.readLong();
				dateMap.put(file, date);
			}
		} catch (final FileNotFoundException e) {
			// fine, corresponding file may not exist
			return;
		} catch (final EOFException e) {
			// left incomplete by an interrupted run: compile anew
			oldArgs[i] = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	static protected DataOutputStream dataOutputStream(final File file) throws FileNotFoundException {
		return new DataOutputStream(new FileOutputStream(file));
	}

	/**
	 * Expands % specifiers against m, laid out as {path, name with extension, path without
	 * extension, name without extension, extension}; "%%" gives a literal percent sign.
	 */
	static protected String modify(final String string, final String[] m) {
		final StringBuilder builder = new StringBuilder(string.length() + 64);
		for (int c0 = 0; c0 < string.length(); c0++) {
			char c = string.charAt(c0);
			if (c == '%') {
				c0++;
				if (string.length() <= c0) {
					throw new IllegalArgumentException("Missing character after \"%\" in: " + string);
				}
				c = string.charAt(c0);
				if (c == '%') {
					builder.append('%');
				} else {
					int times = 0;
					// Leading digits give the count of directory entries to drop; a pattern that
					// ends right after the digits is caught just below.
					while (c >= '0' && c <= '9') {
						times = times * 10 + c - '0';
						c0++;
						if (c0 >= string.length()) {
							break;
						}
						c = string.charAt(c0);
					}
					if (string.length() <= c0) {
						throw new IllegalArgumentException("Missing file name specifier after \"%\" in: " + string);
					}
					int i;
					switch (c) {
					case 's':
						i = 3;
						break;
					case 'c':
						i = 0;
						break;
					case 'u':
						i = 2;
						break;
					case 'f':
						i = 1;
						break;
					case 'e':
						i = 4;
						break;
					default:
						throw new IllegalArgumentException(
								"Unknown file name specifier after \"%\" in: " + string);
					}
					final String replacement = m[i];
					int s = 0;
					// Skips past `times` separators (either '/' or the platform separator). For
					// "%1c" with "src/pkg/file.c" it skips "src/" and yields "pkg/file.c"; "%5c"
					// runs out of separators and yields an empty string.
					while (times > 0 && s < replacement.length()) {
						c = replacement.charAt(s);
						if (c == File.separatorChar || c == '/') {
							times--;
						}
						s++;
					}
					builder.append(replacement.substring(s));
				}
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * Works out the name parts and the .info location for input i, decides whether it must be
	 * rebuilt, and if so starts the dependency scan whose streams runCompiler later reads.
	 */
	static public void runPreprocessor(final int i) throws IOException {
		final ArrayList<String> dependencyCmdl = new ArrayList<String>();
		dependencyCmdl.add("gcc");
		dependencyCmdl.add("-MM");

		final String input = inputs.get(i);
		final String fileName = new File(input).getName();
		final String base;
		final String fileBase;
		final String ext;
		final int dot = input.lastIndexOf('.');
		// For "src/pkg/file.c" the dot is at 12 of 14 characters, so base is "src/pkg/file",
		// fileBase is "file.c" minus 2 characters, "file", and ext is "c".
		if (dot == -1) {
			base = input;
			fileBase = fileName;
			ext = "";
		} else {
			base = input.substring(0, dot);
			fileBase = fileName.substring(0, fileName.length() - (input.length() - dot));
			ext = input.substring(dot + 1);
		}

		File infoFile;
		if (infoDir != null) {
			infoFile = new File(infoDir, input + ".info");
		} else {
			infoFile = null;
		}

		final String[] m = { input, fileName, base, fileBase, ext };
		fileNames[i] = m;

		// The -o pair is left out of the -MM command so the dependency rule goes to stdout. Its
		// parent directory is created, and without OWGCC.dir the .info path becomes the output
		// path with its extension replaced, e.g. obj/file.o gives obj/file.info. main has already
		// rejected a trailing -o.
		for (int c = argSkip; c < args.length; c++) {
			if (args[c].equals("-o")) {
				c++;
				final String modify = modify(args[c], m);
				final File file = new File(modify);
				final File parent = file.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				if (infoFile == null) {
					final String path = file.getPath();
					final int extDot = path.lastIndexOf('.');
					if (extDot == -1) {
						infoFile = new File(path + ".info");
					} else {
						infoFile = new File(path.substring(0, extDot) + ".info");
					}
				}
			} else {
				dependencyCmdl.add(modify(args[c], m));
			}
		}
		if (infoFile == null) {
			infoFile = new File(".", input + ".info");
		}

		infoFiles[i] = infoFile;
		readInfo(i);

		boolean change = false;
		if (oldArgs[i] == null) {
			System.out.println("Recompiling: \"" + input + "\" (New file)");
			change = true;
		} else {
			// Compares the raw, unexpanded arguments, which is the form runFinish stores.
			if (oldArgs[i].length == args.length - argSkip) {
				for (int a = 0; a < oldArgs[i].length; a++) {
					if (!args[argSkip + a].equals(oldArgs[i][a])) {
						System.out.println("Recompiling: \"" + input + "\" (Modified arguments)");
						change = true;
						break;
					}
				}
			} else {
				System.out.println("Recompiling: \"" + input + "\" (Modified argument count)");
				change = true;
			}
		}

		if (!change) {
			// Any recorded dependency that is now missing, or whose modification time differs,
			// forces a rebuild. dateMaps[i] is set whenever oldArgs[i] survived readInfo.
			for (final Map.Entry<String, Long> entry : dateMaps[i].entrySet()) {
				final File file = new File(entry.getKey());
				if (!file.exists() || file.lastModified() != entry.getValue()) {
					System.out.println("Recompiling: \"" + input + "\" (Modified file or dependency)");
					change = true;
					break;
				}
			}
		}

		if (change) {
			// processCount and processRunning[i] count this -MM process until main's poll or
			// runFinish clears it.
			final Process process = Runtime.getRuntime().exec(dependencyCmdl.toArray(new String[dependencyCmdl.size()]));
			final OWGCC err = connect(process.getErrorStream());
			final OWGCC out = connect(process.getInputStream());
			processes[i] = process;
			processRunning[i] = true;
			processCount += 1;
			errs[i] = err;
			outs[i] = out;
		} else {
			System.out.println("Unchanged: \"" + input + "\"");
		}
	}

	/**
	 * Waits for the -MM step and throws on a non-zero exit. It then parses the make rule after the
	 * first unescaped colon: whitespace and backslash-newline continuations separate names, "\ "
	 * becomes a space inside a name, and any other backslash is kept. For "file.o: src/file.c
	 * \<newline> inc/a\ b.h" the dependencies are "src/file.c" and "inc/a b.h".
	 */
	static public void runCompiler(final int i) throws InterruptedException, IOException {
		if (processes[i] == null) {
			return;
		}
		final Process process = processes[i];
		final OWGCC err = errs[i];
		final OWGCC out = outs[i];
		final int exitValue = process.waitFor();
		err.join();
		out.join();
		if (err.baos.size() > 0) {
			if (exitValue == 0) {
				System.err.println("Dependency warnings:");
			} else {
				System.err.println("Dependency errors:");
			}
			System.err.write(err.baos.toByteArray());
		} else {
			if (exitValue != 0) {
				System.err.println("Unknown dependency failure!");
			}
		}
		if (exitValue != 0) {
			throw new IOException("Dependency failure");
		}

		final String output = out.baos.toString();
		final int colon = find(output, ':');
		if (colon == -1) {
			throw new IllegalArgumentException("Missing colon in dependency output: " + output);
		}
		final ArrayList<String> deps = new ArrayList<String>();
		final StringBuilder builder = new StringBuilder();
		for (int s = colon + 1; s < output.length(); s++) {
			for (;;) {
				if (s >= output.length()) {
					break;
				}
				final char c = output.charAt(s);
				if (Character.isWhitespace(c)) {
					s++;
				} else if (c == '\\') {
					if (s + 1 >= output.length()) {
						throw new IllegalArgumentException(
								"Output cannot end with unescaped backslash:\n" + output);
					}
					final char u = output.charAt(s + 1);
					// A backslash followed by CR is taken as a CRLF continuation and skips three
					// characters.
					if (u == '\r') {
						s += 3;
					} else if (u == '\n') {
						s += 2;
					} else {
						break;
					}
				} else {
					break;
				}
			}
			if (s >= output.length()) {
				break;
			}
			for (;;) {
				if (s >= output.length()) {
					break;
				}
				final char c = output.charAt(s);
				if (Character.isWhitespace(c)) {
					break;
				}
				if (c == '\\') {
					s++;
					if (s >= output.length()) {
						throw new IllegalArgumentException(
								"Output cannot end with unescaped backslash:\n" + output);
					}
					final char c2 = output.charAt(s);
					if (c2 == ' ') {
						builder.append(c2);
						s++;
					} else {
						// Keeps the backslash but does not advance, so the following character is
						// appended by the next pass.
						builder.append('\\');
					}
				} else {
					builder.append(c);
					s++;
				}
			}
			deps.add(builder.toString());
			builder.setLength(0);
		}
		// Timestamps are taken here, before compiling, and replace the previous map entirely; the
		// map is null for a new file.
		HashMap<String, Long> dateMap = dateMaps[i];
		if (dateMap == null) {
			dateMap = new HashMap<String, Long>();
			dateMaps[i] = dateMap;
		} else {
			dateMap.clear();
		}
		for (final String dep : deps) {
			dateMap.put(dep, new File(dep).lastModified());
		}

		// The real compile gets every gcc argument, including -o, with the specifiers expanded.
		final String[] cmdl = new String[args.length - argSkip + 1];
		cmdl[0] = "gcc";
		for (int c = argSkip, a = 1; c < args.length; c++, a++) {
			cmdl[a] = modify(args[c], fileNames[i]);
		}
		// Reuses the slot if the -MM process is still counted, so one input counts once.
		if (!processRunning[i]) {
			processCount += 1;
			processRunning[i] = true;
		}
		processes[i] = Runtime.getRuntime().exec(cmdl);
		errs[i] = connect(processes[i].getErrorStream());
		outs[i] = connect(processes[i].getInputStream());
	}

	/**
	 * Waits for the compile, prints its stdout and stderr, and marks a non-zero exit as a failure
	 * without stopping other inputs. Only on success does it write the .info file, in the layout
	 * readInfo expects, so a failed input keeps its previous .info file, if any.
	 */
	static public void runFinish(final int i) throws InterruptedException, IOException {
		if (processes[i] == null) {
			return;
		}
		final int exitValue = processes[i].waitFor();
		if (processRunning[i]) {
			processCount -= 1;
			processRunning[i] = false;
		}
		errs[i].join();
		outs[i].join();
		if (outs[i].baos.size() > 0) {
			System.out.println("Compilation output:");
			System.out.write(outs[i].baos.toByteArray());
		}
		if (errs[i].baos.size() > 0) {
			if (exitValue == 0) {
				System.err.println("Compilation warnings:");
			} else {
				System.err.println("Compilation errors:");
			}
			System.err.write(errs[i].baos.toByteArray());
		} else {
			if (exitValue != 0) {
				System.err.println("Unknown compilation failure!");
			}
		}
		if (exitValue != 0) {
			failed = true;
		}

		if (exitValue == 0) {
			final HashMap<String, Long> dateMap = dateMaps[i];
			final File infoFile = infoFiles[i];
			final File dir = infoFile.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			DataOutputStream dos = null;
			try {
				dos = dataOutputStream(infoFile);

				dos.writeInt(args.length - argSkip);
				for (int c = argSkip; c < args.length; c++) {
					dos.writeUTF(args[c]);
				}
				for (final Map.Entry<String, Long> entry : dateMap.entrySet()) {
					dos.writeUTF(entry.getKey());
					dos.writeLong(entry.getValue());
				}
			} finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * An optional first argument "-jN" sets the number of parallel processes, otherwise the
	 * available processor count is used. The next argument is the root file or directory, and the
	 * rest go to gcc.
	 */
	static public void main(final String[] arguments) throws FileNotFoundException, IOException, InterruptedException {
		final long start = System.currentTimeMillis();
		args = arguments;
		processors = Runtime.getRuntime().availableProcessors();

		argSkip = 0;
		if (args.length > 0 && args[0].startsWith("-j")) {
			processors = Integer.parseInt(args[0].substring("-j".length()));
			System.out.println("Processors: " + processors);
			argSkip++;
		}
		argSkip++;
		if (args.length < argSkip) {
			throw new IllegalArgumentException("Missing input file (argument 0)");
		}
		infoDir = System.getProperty("OWGCC.dir");
		extStr = System.getProperty("OWGCC.ext", ".*\\.(c|C)");
		ext = Pattern.compile(extStr).matcher("");

		inputs = new ArrayList<String>();
		collect(inputs, new File(args[argSkip - 1]), ext);

		// Removes stale outputs. When the root is a directory and the first -o's directory exists,
		// every file there that matches OWGCC.oext (default .o, .O, .info) is deleted unless its
		// path relative to that directory, without extension, equals an input's path relative to
		// the root. With root src, src/pkg/a.c keeps obj/pkg/a.o, while obj/pkg/old.o is deleted.
		for (int c = argSkip; c < args.length; c++) {
			if (args[c].equals("-o")) {
				c++;
				if (c >= args.length) {
					throw new IllegalArgumentException("Argument list cannot end with \"-o\"");
				}
				// Placeholder names are used only to resolve the directory part of the -o pattern.
				final String[] dummyM = { "x", "x", "x", "x", "x" };
				final String output = modify(args[c], dummyM);
				final File oDir = new File(output).getParentFile();
				if (oDir != null && oDir.exists() && new File(args[argSkip - 1]).isDirectory()) {
					final HashSet<String> iSet = new HashSet<String>(inputs.size() + 1);
					for (int c2 = 0; c2 < inputs.size(); c2++) {
						iSet.add(stripExt(inputs.get(c2)).substring(new File(args[argSkip - 1]).getPath().length() + 1));
					}

					final ArrayList<String> toDelete = new ArrayList<String>();
					collect(toDelete, oDir,
							Pattern.compile(System.getProperty("OWGCC.oext", ".*\\.(o|O|info)")).matcher(""));
					final int oPrefix = oDir.getPath().length() + 1;
					for (int d = 0; d < toDelete.size(); d++) {
						if (!iSet.contains(stripExt(toDelete.get(d).substring(oPrefix)))) {
							System.out.println("Deleting " + toDelete.get(d));
							new File(toDelete.get(d)).delete();
						}
					}
				}
				// Only the first -o is considered.
				break;
			}
		}

		processCount = 0;
		failed = false;
		processes = new Process[inputs.size()];
		processRunning = new boolean[inputs.size()];
		errs = new OWGCC[inputs.size()];
		outs = new OWGCC[inputs.size()];
		infoFiles = new File[inputs.size()];
		oldArgs = new String[inputs.size()][];
		fileNames = new String[inputs.size()][];
		dateMaps = new HashMap[inputs.size()];

		int preprocessIndex = 0;
		int compileIndex = 0;
		int finishIndex = 0;

		// Each pass starts one dependency scan. Once `processors` inputs are scanned, or all of
		// them are, each pass also starts one compile, so scanning stays up to `processors` inputs
		// ahead. With processors=2, pass 2 scans input 1 and compiles input 0.
		for (;;) {
			if (compileIndex >= inputs.size()) {
				break;
			}
			if (preprocessIndex < inputs.size()) {
				runPreprocessor(preprocessIndex);
				preprocessIndex++;
			}
			if (preprocessIndex >= processors || preprocessIndex >= inputs.size()) {
				if (compileIndex < inputs.size()) {
					runCompiler(compileIndex);
					compileIndex++;
				}
			}
			// When over the limit, processes that have exited are uncounted first; exitValue
			// throws IllegalThreadStateException for those still running. Then finishes complete
			// in input order until the count is within the limit.
			if (processCount > processors) {
				for (int k = 0; k < preprocessIndex; k++) {
					if (processRunning[k]) {
						try {
							processes[k].exitValue();
							processRunning[k] = false;
							processCount -= 1;
						} catch (final IllegalThreadStateException e) {
						}
					}
				}
				for (;;) {
					if (processCount <= processors) {
						break;
					}
					runFinish(finishIndex);
					finishIndex++;
				}
			}
		}
		// Finishes every remaining input in order; inputs that needed no rebuild return at once.
		for (; finishIndex < inputs.size(); finishIndex++) {
			runFinish(finishIndex);
		}

		if (processCount != 0) {
			System.err.println("Process count is not zero: " + processCount);
		}

		System.out.println("Finished in " + (System.currentTimeMillis() - start) + " ms");
		if (failed) {
			throw new IOException("Compilation failure");
		}
	}

	/**
	 * Recursively adds each file whose whole path matches ext. A path that is neither a file nor a
	 * listable directory throws.
	 */
	static public void collect(final ArrayList<String> files, final File dir, final Matcher ext) throws IOException {
		if (dir.isFile()) {
			final String path = dir.getPath();
			ext.reset(path);
			if (ext.matches()) {
				files.add(path);
			}
		} else {
			final File[] children = dir.listFiles();
			if (children == null) {
				throw new IOException("Not a file: \"" + dir + "\"");
			}
			for (final File child : children) {
				collect(files, child, ext);
			}
		}
	}

	/**
	 * Full command line; argSkip is the index of the first gcc argument, and the root path sits
	 * just before it.
	 */
	static String[] args;
	static int argSkip;
	static String infoDir;
	static String extStr;
	static Matcher ext;

	static ArrayList<String> inputs;
	static int processors;
	/**
	 * Number of started processes still counted against `processors`.
	 */
	static int processCount;

	static Process[] processes;
	/**
	 * Per input, whether its current process is included in processCount.
	 */
	static boolean[] processRunning;
	static boolean failed;

	/**
	 * Stream readers for each input's current process; their buffers are read only after join.
	 */
	static OWGCC[] errs;
	static OWGCC[] outs;

	static File[] infoFiles;
	static String[][] oldArgs;
	static String[][] fileNames;
	/**
	 * Per input, the dependency paths and modification times, recorded by runCompiler and written
	 * by runFinish.
	 */
	static HashMap<String, Long>[] dateMaps;

	/**
	 * Skips the character after each backslash, so an escaped colon is passed over; returns -1
	 * when there is no plain match.
	 */
	static public int find(final String str, final char c) {
		int i = 0;
		while (i < str.length()) {
			final char c2 = str.charAt(i);
			if (c2 == c) {
				return i;
			}
			if (c2 == '\\') {
				i += 2;
			} else {
				i++;
			}
		}
		return -1;
	}

	/**
	 * Removes the extension only when the last dot follows the last separator: "pkg/file.o" gives
	 * "pkg/file", while "pkg.v/file" is unchanged.
	 */
	static public String stripExt(String file) {
		final int slash = file.lastIndexOf('/');
		final int fsep = file.lastIndexOf(File.separatorChar);
		final int dot = file.lastIndexOf('.');

		if (dot > slash && dot > fsep) {
			file = file.substring(0, dot);
		}
		return file;
	}

	/**
	 * Starts the reader at once, before waiting on the process, so both of its streams are drained
	 * in parallel.
	 */
	static public OWGCC connect(final InputStream in) {
		final OWGCC thread = new OWGCC(in);
		thread.start();
		return thread;
	}

	public final InputStream in;
	public final ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public OWGCC(final InputStream in) {
		super();
		this.in = in;
	}

	/**
	 * Copies the stream into baos in 4096-byte reads until end of stream; a read error is printed
	 * and ends the copy.
	 */
	@Override
	public void run() {
		final byte[] tmp = new byte[4096];
		try {
			for (;;) {
				final int i = in.read(tmp);
				if (i == -1) {
					return;
				}
				baos.write(tmp, 0, i);
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

}
