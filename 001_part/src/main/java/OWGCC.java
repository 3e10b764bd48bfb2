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
 * The system property OWGCC.dir specifies where to store .info files when -o is not supplied.
 * Without -o and OWGCC.dir, they are stored in the working directory.
 * 
 * The system property OWGCC.ext overrides the files this operation applies to, found under argument 0. It is a regex to apply to the file path.
 * 
 * All other arguments are passed as-is to the gcc command line, with above arguments substituted.
 */
public class OWGCC extends Thread {
	
	/** 
	 * Usage: OWGCC <input-file-or-dir> <gcc-options>*
	 * 
	 * @throws IOException This will propagate any IO errors while running GCC.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException, InterruptedException {
		
		if (args.length < 1) throw new IllegalArgumentException("Missing input file (argument 0)");
		
		final int argSkip = 1; // First argument is the input file or directory
		
		String infoDir = System.getProperty("OWGCC.dir");
		
		// Decide which files should be compiled
		// Default is to compile all files that end in .c or .C
		final String extStr = System.getProperty("OWGCC.ext", ".*\\.(c|C)");
		final Matcher ext = Pattern.compile(extStr).matcher("");
		
		ArrayList<String> inputs = new ArrayList<String>();
		collect(inputs, new File(args[0]), ext);
		
		Process[] processes = new Process[inputs.size()];
		OWGCC[]   errs      = new OWGCC[ inputs.size()];
		OWGCC[]   outs      = new OWGCC[ inputs.size()];
		
		File[]                         infoFiles = new File[                 inputs.size()];
		ArrayList<HashMap<String,Long>> dateMaps  = new ArrayList<HashMap<String,Long>>(inputs.size());
		
		for (int j = 0; j < inputs.size(); j++) {
			
			// First build gcc command line to discover file dependencies
			ArrayList<String> depArgs = new ArrayList<String>();
			
			depArgs.add("gcc");
			depArgs.add("-MM");
			
			final String cName = inputs.get(j);
			final String fName, uName, sName, eName;
			{
				final File f = new File(cName);
				fName = f.getName();
				final int dot = cName.lastIndexOf('.');
				if (dot == -1) {
					uName = cName;
					sName = fName;
					eName = "";
				} else {
					uName = cName.substring(0, dot);
					sName = fName.substring(0, fName.length() - (cName.length() - dot));
					eName = cName.substring(dot+1);
				}
			}
			
			File infoFile = null;
			if (infoDir != null) {
				infoFile = new File(infoDir, cName + ".info");
			}
			
			final String[] names = new String[] {
				cName,
				fName,
				uName, sName, eName
			};
			
			for (int i = argSkip; i < args.length; i++) {
				if (args[i].equals("-o")) {
					i++;
					if (i >= args.length) throw new IllegalArgumentException("Argument list cannot end with \"-o\"");
					final File outFile = new File(modify(args[i], names));
					final File outParent = outFile.getParentFile();
					if (outParent != null) outParent.mkdirs();
					final String outPath = outFile.getPath();
					final int lastDot = outPath.lastIndexOf('.');
					if (lastDot == -1) {
						infoFile = new File(outPath+".info");
					} else {
						infoFile = new File(outPath.substring(0, lastDot)+".info");
					}
					break;
				} else {
					depArgs.add(modify(args[i], names));
				}
			}
			
			if (infoFile == null) {
				infoFile = new File(sName + ".info");
			}
			
			infoFiles[j] = infoFile;
			
			// Discover dependencies...
			final Process depProcess = Runtime.getRuntime().exec(depArgs.toArray(new String[depArgs.size()]));
			
			final OWGCC depErr = connect(depProcess.getErrorStream());
			final OWGCC depOut = connect(depProcess.getInputStream());
			
			final int depResult = depProcess.waitFor();
			
			depErr.join();
			depOut.join();
			
			if (depErr.baos.size() > 0) {
				if (depResult == 0) System.err.println("Dependency warnings:");
				else System.err.println("Dependency errors:");
				System.err.write(depErr.baos.toByteArray());
			} else if (depResult != 0) {
				System.err.println("Unknown dependency failure!");
			}
			if (depResult != 0) return;
			
			// Parse dependency file output
			// Uses subset of make escaping
			// Output format: <target-file> ':' {<dep-file>}*
			
			final String output = depOut.baos.toString();
			
			int colon = find(output, ':');
			
			if (colon == -1) throw new IllegalArgumentException("Missing colon in dependency output: " + output);
			
			ArrayList<String> deps = new ArrayList<String>();
			StringBuilder dep = new StringBuilder();
			
			int pos = colon + 1;
			while (pos < output.length()) {
				
				char ch;
				while (pos < output.length()) {
					ch = output.charAt(pos);
					if (Character.isWhitespace(ch)) {
						pos++;
						continue;
					}
					if (ch == '\\') {
						if (pos+1 >= output.length()) throw new IllegalArgumentException("Output cannot end with unescaped backslash:\n" + output);
						ch = output.charAt(pos+1);
						if (ch == '\n') {
							pos += 2;
							continue;
						}
					}
					break;
				}
				
				if (pos >= output.length()) break;
				
				int end = pos;
				while (end < output.length()) {
					ch = output.charAt(end);
					if (Character.isWhitespace(ch)) break;
					if (ch == '\\') {
						end++;
						if (end >= output.length()) throw new IllegalArgumentException("Output cannot end with unescaped backslash:\n" + output);
						ch = output.charAt(end);
						end++;
						// The escaped character is taken literally
					} else {
						end++;
					}
					dep.append(ch);
				}
				deps.add(dep.toString());
				dep.setLength(0);
				pos = end;
			}
			
			// Get dependency timestamps
			final HashMap<String,Long> newDates = new HashMap<String,Long>();
			dateMaps.add(newDates);
			for (String depName : deps) {
				final File f = new File(depName);
				final long depDate = f.lastModified();
				newDates.put(depName, depDate);
			}
			
			// Look at previous compilation (if it exists)
			boolean changed = false;
			int coverage = 0;
			try {
				try (final DataInputStream infoIn = new DataInputStream(new FileInputStream(infoFile))) {
					if (infoIn.readInt() != args.length - argSkip) {
						System.out.println("Recompiling: \"" + cName + "\" (Modified argument count)");
						changed = true;
					} else {
						for (int i = 0; i < args.length - argSkip; i++) {
							if (!args[argSkip + i].equals(infoIn.readUTF())) {
								System.out.println("Recompiling: \"" + cName + "\" (Modified arguments)");
								changed = true;
								break;
							}
						}
						if (!changed) {
							while (true) {
								String depName;
								try {
									depName = infoIn.readUTF();
								} catch (EOFException eof) {
									break;
								}
								long oldDate = infoIn.readLong();
								Long newDate = newDates.get(depName);
								if (newDate == null) {
									System.out.println("Recompiling: \"" + cName + "\" (Removed dependencies)");
									changed = true;
									break;
								}
								if (oldDate != newDate) {
									System.out.println("Recompiling: \"" + cName + "\" (Modified dependencies)");
									changed = true;
									break;
								}
								coverage++;
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				System.out.println("Recompiling: \"" + cName + "\" (New file)");
				changed = true;
			}
			
			if (!changed && coverage != newDates.size()) {
				System.out.println("Recompiling: \"" + cName + "\" (Added dependencies)");
				changed = true;
			}
			
			// Schedule compilation operation for gcc
			if (changed) {
				final String[] compArgs = new String[args.length - argSkip + 1];
				compArgs[0] = "gcc";
				int d = 1;
				for (int s = argSkip; s < args.length; d++, s++) {
					compArgs[d] = modify(args[s], names);
				}
				processes[j] = Runtime.getRuntime().exec(compArgs);
				errs[j] = connect(processes[j].getErrorStream());
				outs[j] = connect(processes[j].getInputStream());
			} else {
				System.out.println("Unchanged: \"" + cName + "\"");
			}
		}
		
		// Wait for compilation jobs and gather results
		for (int j = 0; j < inputs.size(); j++) {
			if (processes[j] == null) continue;
			
			final int compResult = processes[j].waitFor();
			
			errs[j].join();
			outs[j].join();
			
			if (outs[j].baos.size() > 0) {
				System.out.println("Compilation output:");
				System.out.write(outs[j].baos.toByteArray());
			}
			if (errs[j].baos.size() > 0) {
				if (compResult == 0) System.err.println("Compilation warnings:");
				else System.err.println("Compilation errors:");
				System.err.write(errs[j].baos.toByteArray());
			} else if (compResult != 0) {
				System.err.println("Unknown compilation failure!");
			}
			
			if (compResult == 0) {
				final HashMap<String, Long> newDates = dateMaps.get(j);
				final File infoFile = infoFiles[j];
				
				final File infoParent = infoFile.getParentFile();
				if (infoParent != null) infoParent.mkdirs();
				
				try (final DataOutputStream infoOut = new DataOutputStream(new FileOutputStream(infoFile))) {
					infoOut.writeInt(args.length - argSkip);
					for (int i = argSkip; i < args.length; i++) {
						infoOut.writeUTF(args[i]);
					}
					for (Map.Entry<String, Long> entry : newDates.entrySet()) {
						infoOut.writeUTF(entry.getKey());
						infoOut.writeLong(entry.getValue());
					}
				}
			}
		}
	}
	
	/** Replaces %-style identifiers with the associated file name parts. */
	protected static String modify(String arg, String[] names) {
		
		final StringBuilder output = new StringBuilder(arg.length() + 64);
		
		for (int i = 0; i < arg.length(); i++) {
			char ch = arg.charAt(i);
			
			if (ch == '%') {
				i++;
				if (arg.length() <= i) throw new IllegalArgumentException("Missing character after \"%\" in: " + arg);
				ch = arg.charAt(i);
				if (ch == '%') {
					output.append('%');
				} else {
					int startDepth = 0;
					while (ch >= '0' && ch <= '9') {
						if (startDepth == -1) {
							startDepth = (ch-'0');
						} else {
							startDepth = startDepth*10 + (ch-'0');
						}
						i++;
						if (i >= arg.length()) break;
						ch = arg.charAt(i);
					}
					if (arg.length() <= i) throw new IllegalArgumentException("Missing file name specifier after \"%\" in: " + arg);
					int nameIndex;
					switch (ch) {
					case 'c':
						nameIndex = 0;
						break;
					case 'f':
						nameIndex = 1;
						break;
					case 'u':
						nameIndex = 2;
						break;
					case 's':
						nameIndex = 3;
						break;
					case 'e':
						nameIndex = 4;
						break;
					default:
						throw new IllegalArgumentException("Unknown file name specifier after \"%\" in: " + arg);
					}
					
					final String name = names[nameIndex];
					
					int skip = 0;
					while ((startDepth > 0) && (skip < name.length())) {
						ch = name.charAt(skip);
						if (ch == File.separatorChar || ch == '/') {
							startDepth--;
						}
						skip++;
					}
					output.append(name.substring(skip));
				}
			} else {
				output.append(ch);
			}
		}
		
		return output.toString();
	}
	
	public static void collect(ArrayList<String> inputs, File file, Matcher ext) throws IOException {
		if (!file.isFile()) {
			final File[] files = file.listFiles();
			if (files == null) throw new IOException("Not a file: \"" + file + "\"");
			for (File f : files) {
				collect(inputs, f, ext);
			}
			return;
		}
		
		final String path = file.getPath();
		ext.reset(path);
		if (ext.matches()) {
			inputs.add(path);
		}
	}
	
	/** @return The index, or -1 if not found. (a backslash escapes the following character) */
	public static int find(String str, char c) {
		for (int i = 0; i < str.length(); i++) {
			final char ch = str.charAt(i);
			if (ch == c) return i;
			if (ch == '\\') i++;
		}
		
		return -1;
	}
	
	public static OWGCC connect(InputStream in) {
		OWGCC thread = new OWGCC(in);
		thread.start();
		return thread;
	}
	
	public final InputStream             in;
	public final ByteArrayOutputStream baos;
	public OWGCC(InputStream in) {
		baos = new ByteArrayOutputStream();
		this.in = in;
	}
	@Override
	public void run() {
		final byte[] buf = new byte[4096];
		try {
			int r;
			while (true) {
				r = in.read(buf);
				if (r == -1) break;
				baos.write(buf, 0, r);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
