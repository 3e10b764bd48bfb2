/*
 * Collects paths under argument 0 that match a regex, runs gcc -MM on each one concurrently to
 * list its dependencies, and compares the raw argument list and each dependency's modification
 * time against a binary info file stored per source. It launches a real gcc compile only for
 * sources whose record differs. Three passes share index-aligned arrays: the first launches the
 * dependency scans, the second parses their output and decides on and launches compiles, and the
 * third waits for the compiles and writes info files for those that succeeded. Every child process
 * gets two instances of the class, which run as threads and drain stdout and stderr into memory.
 * The remaining arguments are templates that modify expands per source.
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
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs gcc concurrently on matching source files, recompiling only those whose
 * arguments or dependencies changed.
 */
public class OWGCC extends Thread {

	/**
	 * A "-o" pair is dropped from the dependency command but kept for the compile. A failed
	 * dependency scan throws at once, while compile failures are collected and reported as an
	 * IOException only after every compile has been waited on.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, InterruptedException {
		if(args.length < 1)
			throw new IllegalArgumentException("Missing input file (argument 0)");
		// Index in args where the gcc arguments start; stored argument counts and comparisons are
		// relative to it.
		int firstArgument = 1;
		// When this property is set, info files go under this directory rather than beside the
		// output file.
		String infoDirName = System.getProperty("OWGCC.dir");
		// The default matches paths ending in .c or .C, and matches() requires the whole path to
		// match.
		Pattern extPattern = Pattern.compile(System.getProperty("OWGCC.ext", ".*\\.(c|C)"));
		// One Matcher is reused across the whole recursion via reset.
		Matcher matcher = extPattern.matcher("");
		ArrayList<String> sources = new ArrayList<String>();
		collect(sources,new File(args[0]),matcher);
		Process[] processes = new Process[sources.size()];
		OWGCC[] errorThreads = new OWGCC[sources.size()];
		OWGCC[] outputThreads = new OWGCC[sources.size()];
		File[] infoFiles = new File[sources.size()];
		String[][] fileNameMods = new String[sources.size()][];
		// Filled in the second pass in index order, so fileInfoMaps.get(x) lines up with
		// sources.get(x) in the third pass.
		ArrayList<HashMap<String, Long>> fileInfoMaps = new ArrayList<HashMap<String, Long>>(sources.size());
		boolean failed = false;
		for(int x = 0; x < sources.size(); x++) {
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add("gcc");
			arguments.add("-MM");
			String sourceName = sources.get(x);
			String fileName = new File(sourceName).getName();
			int nameExtSeparator = sourceName.lastIndexOf('.');
			String sourcePath;
			String sourceFileName;
			String sourceExtension;
			// For "src/a/main.c" this gives sourcePath "src/a/main", sourceFileName "main" and
			// sourceExtension "c".
			if(nameExtSeparator == -1) {
				sourcePath = sourceName;
				sourceFileName = fileName;
				sourceExtension = "";
			} else {
				sourcePath = sourceName.substring(0, nameExtSeparator);
				// Removes from the bare name as many characters as follow the dot in the full
				// path, dot included; for "src/main.c" that is 2, leaving "main".
				sourceFileName = fileName.substring(0, fileName.length() - (sourceName.length() - nameExtSeparator));
				sourceExtension = sourceName.substring(nameExtSeparator + 1);
			}
			File infoFile = null;
			if(infoDirName != null)
				infoFile = new File(infoDirName,sourceName + ".info");
			// This order fixes the indices modify uses for %c, %f, %u, %s and %e.
			String[] fileNameMod = {
				sourceName,
				fileName,
				sourcePath,
				sourceFileName,
				sourceExtension
			};
			fileNameMods[x] = fileNameMod;
			for(int y = firstArgument; y < args.length; y++) {
				// The -o pair is left out of the dependency command so gcc -MM prints its rule to
				// stdout. Here the output path only creates its directory and may name the info
				// file.
				if(args[y].equals("-o")) {
					y++;
					if(y >= args.length)
						throw new IllegalArgumentException("Argument list cannot end with \"-o\"");
					File outFile = new File(modify(args[y],fileNameMod));
					File outDir = outFile.getParentFile();
					if(outDir != null)
						outDir.mkdirs();
					// Without OWGCC.dir, the info file replaces the output's extension, so
					// "build/main.o" gives "build/main.info".
					if(infoFile == null) {
						String outPath = outFile.getPath();
						int extensionBoundary = outPath.lastIndexOf('.');
						if(extensionBoundary == -1) {
							infoFile = new File(outPath + ".info");
						} else {
							infoFile = new File(outPath.substring(0,extensionBoundary) + ".info");
						}
					}
				} else {
					arguments.add(modify(args[y],fileNameMod));
				}
			}
			// With neither the property nor -o, the info file sits beside the source path,
			// relative to the current directory.
			if(infoFile == null)
				infoFile = new File(".", sourceName + ".info");
			infoFiles[x] = infoFile;
			// Every dependency scan starts before any is waited on, so they run concurrently.
			Process process = Runtime.getRuntime().exec(arguments.toArray(new String[arguments.size()]));
			// Draining both pipes keeps a child with large output from blocking on a full pipe,
			// which would stall waitFor.
			OWGCC errorThread = connect(process.getErrorStream());
			OWGCC outThread = connect(process.getInputStream());
			processes[x] = process;
			errorThreads[x] = errorThread;
			outputThreads[x] = outThread;
		}
		for(int x = 0; x < sources.size(); x++) {
			Process process = processes[x];
			OWGCC errorThread = errorThreads[x];
			OWGCC outThread = outputThreads[x];
			String sourceName = sources.get(x);
			File infoFile = infoFiles[x];
			// Waiting on the process and then joining both threads ensures baos holds all output
			// before it is read.
			int exitCode = process.waitFor();
			errorThread.join();
			outThread.join();
			if(errorThread.baos.size() > 0) {
				if(exitCode == 0) {
					System.err.println("Dependency warnings:");
				} else {
					System.err.println("Dependency errors:");
				}
				System.err.write(errorThread.baos.toByteArray());
			} else if(exitCode != 0) {
				System.err.println("Unknown dependency failure!");
			}
			if(exitCode != 0)
				throw new IOException("Dependency failure");
			String gccOut = outThread.baos.toString();
			// Backslash-escaped characters are skipped, so a colon preceded by a backslash is not
			// taken as the separator after the target.
			int colonLocation = find(gccOut,':');
			if(colonLocation == -1)
				throw new IllegalArgumentException("Missing colon in dependency output: " + gccOut);
			ArrayList<String> fileNames = new ArrayList<String>();
			StringBuilder nameConstructor = new StringBuilder();
			// Everything after the colon is the prerequisite list, which for gcc -MM begins with
			// the source itself, so source edits are tracked like header edits.
			int currentParsePoint = colonLocation + 1;
			while(currentParsePoint < gccOut.length()) {
				// Skips whitespace and backslash line continuations. "\\\r" skips three
				// characters, assuming "\n" follows, and a backslash before any other character
				// starts a name.
				while(currentParsePoint < gccOut.length()) {
					char currentChar = gccOut.charAt(currentParsePoint);
					if(Character.isWhitespace(currentChar)) {
						currentParsePoint++;
						continue;
					}
					if(currentChar != '\\')
						break;
					if(currentParsePoint + 1 >= gccOut.length()) {
						throw new IllegalArgumentException("Output cannot end with unescaped backslash:\n" + gccOut);
					}
					char nextChar = gccOut.charAt(currentParsePoint + 1);
					if(nextChar == '\r') {
						currentParsePoint += 3;
						continue;
					} else if(nextChar == '\n') {
						currentParsePoint += 2;
					} else {
						break;
					}
				}
				if(currentParsePoint >= gccOut.length())
					break;
				int filenameBoundaryPoint = currentParsePoint;
				// Reads one name up to unescaped whitespace. "\ " becomes a space, and any other
				// backslash is kept with the next character read on the next iteration; "my\
				// file.h" gives "my file.h".
				while(filenameBoundaryPoint < gccOut.length()) {
					char currentChar = gccOut.charAt(filenameBoundaryPoint);
					if(Character.isWhitespace(currentChar)) {
						break;
					} else if(currentChar == '\\') {
						filenameBoundaryPoint++;
						if(filenameBoundaryPoint >= gccOut.length())
							throw new IllegalArgumentException("Output cannot end with unescaped backslash:\n" + gccOut);
						char nextChar = gccOut.charAt(filenameBoundaryPoint);
						if(nextChar == ' ') {
							nameConstructor.append(nextChar);
							filenameBoundaryPoint++;
						} else {
							nameConstructor.append('\\');
						}
						continue;
					} else {
						nameConstructor.append(currentChar);
						filenameBoundaryPoint++;
						continue;
					}
				}
				fileNames.add(nameConstructor.toString());
				nameConstructor.setLength(0);
				currentParsePoint = filenameBoundaryPoint;
			}
			// File.lastModified returns 0 for a missing file, and duplicate names collapse into
			// one entry.
			HashMap<String, Long> fileInfo = new HashMap<String, Long>();
			fileInfoMaps.add(fileInfo);
			for(int y = 0; y < fileNames.size(); y++) {
				String filename = fileNames.get(y);
				fileInfo.put(filename,new File(filename).lastModified());
			}
			boolean needRecompile = false;
			int okCount = 0;
			DataInputStream infoStream = null;
			// Info layout is an int argument count, that many UTF strings, then (UTF name, long
			// time) pairs until end of file.
			try {
				infoStream = new DataInputStream(new FileInputStream(infoFile));
				int argCount = infoStream.readInt();
				// Arguments are compared before %-expansion, so any change, including a change of
				// order, forces a rebuild.
				if(argCount != (args.length - firstArgument)) {
					needRecompile = true;
					System.out.println("Recompiling: \"" + sourceName + "\" (Modified argument count)");
				} else {
					for(int y = 0; y < argCount; y++) {
						if(!args[firstArgument+y].equals(infoStream.readUTF())) {
							needRecompile = true;
							System.out.println("Recompiling: \"" + sourceName + "\" (Modified arguments)");
							break;
						}
					}
					if(!needRecompile) {
						// EOF while reading a name ends the list normally. EOF after a name but
						// before its time reaches the outer catch and is reported as a new file.
						do {
							String fileName;
							try {
								fileName = infoStream.readUTF();
							} catch(EOFException e) {
								break;
							}
							long fileModTime = infoStream.readLong();
							Long lastModTime = fileInfo.get(fileName);
							if(lastModTime == null) {
								needRecompile = true;
								System.out.println("Recompiling: \"" + sourceName + "\" (Removed dependencies)");
								break;
							}
							if(fileModTime != lastModTime.longValue()) {
								needRecompile = true;
								System.out.println("Recompiling: \"" + sourceName + "\" (Modified dependencies)");
								break;
							}
							// Counts stored entries that still match; this is compared below with
							// the current map size.
							okCount++;
						} while(true);
					}
				}
			} catch(FileNotFoundException | EOFException e) {
				needRecompile = true;
				System.out.println("Recompiling: \"" + sourceName + "\" (New file)");
			} finally {
				if(infoStream != null) {
					try {
						infoStream.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Every stored entry matched, so a size difference means the current list has names
			// the record lacks.
			if(!needRecompile && okCount != fileInfo.size()) {
				needRecompile = true;
				System.out.println("Recompiling: \"" + sourceName + "\" (Added dependencies)");
			}
			if(!needRecompile) {
				System.out.println("Unchanged: \"" + sourceName + "\"");
				// Nulled entries are skipped by the final loop, so no info file is rewritten for
				// them.
				processes[x] = null;
				errorThreads[x] = null;
				outputThreads[x] = null;
			} else {
				// Unlike the dependency command, this keeps -o and its value, both expanded.
				String[] compileArgs = new String[args.length - firstArgument + 1];
				compileArgs[0] = "gcc";
				int y = 1;
				for(int z = firstArgument; z < args.length; z++) {
					compileArgs[y] = modify(args[z],fileNameMods[x]);
					y++;
				}
				// Each compile starts as soon as its source is judged stale, overlapping with the
				// parsing of later sources.
				processes[x] = Runtime.getRuntime().exec(compileArgs);
				errorThreads[x] = connect(processes[x].getErrorStream());
				outputThreads[x] = connect(processes[x].getInputStream());
			}
		}
		for(int x = 0; x < sources.size(); x++) {
			if(processes[x] == null)
				continue;
			// Waits in source order; a failure sets the failed flag, but the loop continues so the
			// other compiles finish and record their info.
			int exitCode = processes[x].waitFor();
			errorThreads[x].join();
			outputThreads[x].join();
			if(outputThreads[x].baos.size() > 0) {
				System.out.println("Compilation output:");
				System.out.write(outputThreads[x].baos.toByteArray());
			}
			if(errorThreads[x].baos.size() > 0) {
				if(exitCode == 0) {
					System.err.println("Compilation warnings:");
				} else {
					System.err.println("Compilation errors:");
				}
				System.err.write(errorThreads[x].baos.toByteArray());
			} else if(exitCode != 0) {
				System.err.println("Unknown compilation failure!");
			}
			if(exitCode != 0)
				failed = true;
			// Only a successful compile rewrites the record, so after a failure the old record
			// remains. It stores the raw arguments and the times sampled before the compile ran.
			if(exitCode == 0) {
				HashMap<String, Long> fileInfo = fileInfoMaps.get(x);
				File infoFile = infoFiles[x];
				File parentDir = infoFile.getParentFile();
				if(parentDir != null)
					parentDir.mkdirs();
				DataOutputStream infoStream = null;
				try {
					infoStream = dataOutputStream(infoFile);
					// Written in the same order the second pass reads it back.
					infoStream.writeInt(args.length - firstArgument);
					for(int y = firstArgument; y < args.length; y++) {
						infoStream.writeUTF(args[y]);
					}
					Iterator<Map.Entry<String, Long>> entries = fileInfo.entrySet().iterator();
					while(entries.hasNext()) {
						Map.Entry<String, Long> entry = entries.next();
						infoStream.writeUTF(entry.getKey());
						infoStream.writeLong(entry.getValue());
					}
				} finally {
					if(infoStream != null) {
						try {
							infoStream.close();
						} catch(IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if(failed)
			throw new IOException("Compilation failure");
	}
	
	/**
	 * No buffering layer sits on the FileOutputStream, and the caller must close the stream.
	 */
	protected static DataOutputStream dataOutputStream(File file) throws FileNotFoundException {
		return new DataOutputStream(
				new FileOutputStream(
					file
				)
			);
	}
	
	/**
	 * %% yields a literal percent, and %[N]X takes name part X (c path, f file name, u path
	 * without extension, s bare name, e extension), dropping everything through the Nth separator.
	 * For "src/a/main.c", "%1u.o" gives "a/main.o" and "obj/%s.o" gives "obj/main.o".
	 */
	protected static String modify(String string, String[] fileNames) {
		StringBuilder builder = new StringBuilder(string.length() + 64);
		for(int x = 0; x < string.length(); x++) {
			char currentChar = string.charAt(x);
			if(currentChar == '%') {
				x++;
				if(string.length() <= x) {
					throw new IllegalArgumentException("Missing character after \"%\" in: " + string);
				}
				char format = string.charAt(x);
				if(format == '%') {
					builder.append('%');
				} else {
					int folderLevels = 0;
					// Accumulates decimal digits; digits with no following letter are rejected
					// below.
					while(format >= '0' && format <= '9') {
						folderLevels = (folderLevels * 10) + (format - '0');
						x++;
						if(x >= string.length())
							break;
						format = string.charAt(x);
					}
					if(string.length() <= x) {
						throw new IllegalArgumentException("Missing file name specifier after \"%\" in: " + string);
					}
					int namePart;
					switch(format) {
					case 'c':
						namePart = 0;
						break;
					case 'f':
						namePart = 1;
						break;
					case 'u':
						namePart = 2;
						break;
					case 's':
						namePart = 3;
						break;
					case 'e':
						namePart = 4;
						break;
					default:
						throw new IllegalArgumentException("Unknown file name specifier after \"%\" in: " + string);
					}
					String fileName = fileNames[namePart];
					// Skip past the first folderLevels directory separators
					int lastDirectoryBoundary;
					// Counts both the platform separator and '/'. If the name has fewer than N
					// separators, the loop runs to the end and an empty string is appended.
					for(lastDirectoryBoundary = 0; folderLevels > 0 && lastDirectoryBoundary < fileName.length(); lastDirectoryBoundary++) {
						char pathChar = fileName.charAt(lastDirectoryBoundary);
						if(pathChar == File.separatorChar || pathChar == '/')
							folderLevels--;
					}
					builder.append(fileName.substring(lastDirectoryBoundary));
				}
			} else {
				builder.append(currentChar);
			}
		}
		return builder.toString();
	}
	
	/**
	 * Paths are built by File from startPoint, so the pattern sees the starting directory as a
	 * prefix. The listing order sets the processing order, and a non-directory that is not a
	 * regular file yields a null listing and an IOException.
	 */
	public static void collect(ArrayList<String> fileList, File startPoint, Matcher pattern) throws IOException {
		if(startPoint.isFile()) {
			String fileName = startPoint.getPath();
			pattern.reset(fileName);
			if(pattern.matches()) {
				fileList.add(fileName);
			}
		} else {
			File[] list = startPoint.listFiles();
			if(list == null)
				throw new IOException("Not a file: \"" + startPoint + "\"");
			for(int x = 0; x < list.length; x++) {
				collect(fileList,list[x],pattern);
			}
		}
	}
	
	/**
	 * A backslash skips itself and the following character; the method returns -1 when no
	 * unescaped target exists.
	 */
	public static int find(String input, char target) {
		int cursor = 0;
		while(cursor < input.length()) {
			char currentChar = input.charAt(cursor);
			if(currentChar == target) {
				return cursor;
			} else if(currentChar == '\\') {
				cursor += 2;
				continue;
			} else {
				cursor++;
			}
		}
		return -1;
	}
	
	/**
	 * The caller must join the thread before reading baos.
	 */
	public static OWGCC connect(InputStream in) {
		OWGCC thread = new OWGCC(in);
		thread.start();
		return thread;
	}
	
	/**
	 * Written only by run and read by main after join, which makes the writes visible.
	 */
	public final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	public final InputStream in;
	
	public OWGCC(InputStream in) {
		this.in = in;
	}
	
	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		int count;
		try {
			// A read error is printed and ends the copy, keeping whatever was captured so far.
			while((count = in.read(buffer)) != -1) {
				baos.write(buffer,0,count);
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
