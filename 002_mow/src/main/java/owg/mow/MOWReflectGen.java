/*
 * Command-line entry point that turns annotated C headers into reflection sources. It parses
 * options into a Program and loads the previous run's Database, if one exists. It then parses the
 * input file or stdin and builds a new Database to compare with the old one. Headers are written
 * under the include path and implementations under the source path, or each group goes to stdout
 * when its path is unknown. Reflection files for headers that disappeared are deleted, and the new
 * database is saved last.
 */
package owg.mow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import owg.mow.generate.Generator;
import owg.mow.parse.Declaration;
import owg.mow.parse.Parser;

public class MOWReflectGen {
	/**
	 * Each constant names one command-line option. DEEP, DEBUG and FORCE are flags, and every
	 * other option takes the following argument as its value.
	 */
	public static enum Arg {
		INPUT,
		CHARSET,
		MOWHEADER,
		SOURCE,
		INCLUDE,
		IMPL,
		HEADER,
		PREFIX,
		LOWPREFIX,
		HIGHPREFIX,
		DATABASE,
		DEEP,
		DEBUG,
		FORCE;
		/**
		 * Leading '-' and '\' characters are skipped. A single remaining letter matches the first
		 * letter of the name, and anything longer must equal the whole name, ignoring case.
		 * Because main takes the first match in declaration order, "-i" always means INPUT and
		 * "-d" always means DATABASE. INCLUDE, IMPL, HIGHPREFIX, DEEP and DEBUG therefore need
		 * their full names, as in "--include".
		 */
		public boolean matches(String arg) {
			int skip = 0;
			while (skip < arg.length() && (arg.charAt(skip) == '-' || arg.charAt(skip) == '\\'))
				skip++;
			if (arg.length() == skip + 1 && Character.toUpperCase(arg.charAt(skip)) == name().charAt(0))
				return true;
			return arg.substring(skip).equalsIgnoreCase(name());
		}
	}
	
	public final static String DEFAULT_CHARSET = "UTF-8";
	public final static String DEFAULT_UPPER_PREFIX = "MOW";
	public final static String DEFAULT_LOWER_PREFIX = "mow";
	public final static boolean DEFAULT_DEEP = false;
	
	public static void main(String[] args) throws IOException {
		String inputPath = null;
		boolean force = false;
		Program p = new Program();
		Arg[] kinds = Arg.values();
		for (int i = 0; i < args.length; i++) {
			Arg kind = null;
			for (int j = 0; j < kinds.length; j++)
				if (kinds[j].matches(args[i])) {
					kind = kinds[j];
					break;
				}
			if (kind == null)
				throw new IllegalArgumentException("Unexpected argument " + args[i]);
			// Flags only set state. Any other option advances i, so the next argument is consumed
			// as its value and is not treated as an option.
			if (kind == Arg.DEEP)
				p.deep = true;
			else if (kind == Arg.DEBUG)
				p.debug = true;
			else if (kind == Arg.FORCE)
				force = true;
			else {
				i++;
				if (args.length <= i)
					throw new IllegalArgumentException("Expected argument after " + kind);
				switch (kind) {
				case INPUT:
					inputPath = args[i];
					break;
				case CHARSET:
					p.charset = args[i];
					break;
				case MOWHEADER:
					p.mowHeader = args[i];
					break;
				case SOURCE:
					p.sourcePath = args[i];
					break;
				case INCLUDE:
					p.includePath = args[i];
					break;
				case IMPL:
					p.implDir = Util.toRelativePathPrefix(args[i]);
					break;
				case HEADER:
					p.headerDir = Util.toRelativePathPrefix(args[i]);
					break;
				case PREFIX:
					// Locale.ENGLISH keeps the case mapping the same under any default locale.
					p.lowerPrefix = args[i].toLowerCase(Locale.ENGLISH);
					p.upperPrefix = args[i].toUpperCase(Locale.ENGLISH);
					break;
				case LOWPREFIX:
					p.lowerPrefix = args[i];
					break;
				case HIGHPREFIX:
					p.upperPrefix = args[i];
					break;
				case DATABASE:
					p.database = args[i];
					break;
				default:
					// Every non-flag kind has a case above, so this branch can only be reached if
					// a new constant is added without handling it.
					throw new AssertionError();
				}
			}
		}
		final File databaseFile = new File(p.database);
		final Database oldDatabase = new Database();
		// When no database file exists, the old Database keeps its defaults and empty collections,
		// so the comparisons later report everything as changed. Any other IOException, including
		// an unsupported version, ends the run.
		try (DataInputStream dis = new DataInputStream(new FileInputStream(databaseFile))) {
			oldDatabase.read(dis);
		} catch (FileNotFoundException e) {}
		final Parser parser = new Parser();
		if (inputPath == null) {
			System.out.println("Expecting input (send EOF to terminate)");
			parser.parse(p, System.in, "stdin");
		} else {
			System.out.println("Parsing " + inputPath);
			final File inputFile = new File(inputPath);
			// getParent returns null for a bare name such as "a.h", so the path stays null and
			// that output group is printed to stdout.
			if (p.sourcePath == null) // only non-null if a source path was given, otherwise infer here
				p.sourcePath = inputFile.getParent();
			if (p.includePath == null)
				p.includePath = inputFile.getParent();
			try (FileInputStream in = new FileInputStream(inputFile)) {
				parser.parse(p, in, inputPath);
			}
		}
		Database newDatabase = new Database();
		newDatabase.populate(p);
		// All change checks run before any output is written. force overrides them so everything
		// is regenerated.
		final boolean idsChanged = force || newDatabase.identifiersChanged(oldDatabase);
		final boolean declsChanged = force || newDatabase.declarationsChanged(oldDatabase);
		final Set<File> deletedFiles = newDatabase.getDeletedFiles(p, oldDatabase);
		if (p.debug) { // Spew everything we know
			System.out.println();
			System.out.println("/*** DEBUG ***/");
			System.out.println();
			for (Map.Entry<String, ArrayList<Declaration>> d : p.reflectiveDeclarations.entrySet()) {
				System.out.println(d.getKey());
				System.out.println();
				for (Declaration declaration : d.getValue())
					declaration.print(System.out);
			}
			System.out.println();
		}
		Generator generator = new Generator();
		// The include path is null when reading stdin without INCLUDE, or when the input name has
		// no parent directory.
		if (p.includePath == null) { // Put everything on stdout
			System.out.println("\n/*** ID HEADER ***/\n");
			generator.generateIDHeader(System.out, p);
			for (Map.Entry<String, ArrayList<Declaration>> e : p.reflectiveDeclarations.entrySet()) {
				System.out.println("\n/*** " + e.getKey() + " HEADER ***/\n");
				generator.generateReflectionHeader(System.out, p, e.getKey(), e.getValue());
			}
			System.out.println("\n/*** COMMON HEADER ***/\n");
			generator.generateCommonHeader(System.out, p);
		} else { // Put into the proper files
			// ID and common headers go into headerDir under the include path. Each per-header
			// reflection file is placed beside its header's relative path.
			final File headerDir = new File(p.includePath, p.headerDir);
			if (idsChanged) {
				final File idFile = new File(headerDir, p.lowerPrefix + Generator.ID_SUFFIX + ".h");
				System.out.println("Generating " + idFile);
				try (PrintStream out = new PrintStream(new FileOutputStream(idFile))) {
					generator.generateIDHeader(out, p);
				}
			} else
				System.out.println("Identifiers unchanged");
			for (Map.Entry<String, ArrayList<Declaration>> e : p.reflectiveDeclarations.entrySet()) {
				// With force set, headerChanged is never consulted and every header is
				// regenerated.
				if (!force && !newDatabase.headerChanged(e.getKey(), oldDatabase)) {
					System.out.println(e.getKey() + " unchanged");
					continue;
				}
				final File reflFile = new File(p.includePath, Util.stripExtension(e.getKey()) + Generator.REFL_SUFFIX + ".h");
				System.out.println("Generating " + reflFile);
				try (PrintStream out = new PrintStream(new FileOutputStream(reflFile))) {
					generator.generateReflectionHeader(out, p, e.getKey(), e.getValue());
				}
			}
			if (declsChanged) {
				final File commonFile = new File(headerDir, p.lowerPrefix + Generator.COMMON_SUFFIX + ".h");
				System.out.println("Generating " + commonFile);
				try (PrintStream out = new PrintStream(new FileOutputStream(commonFile))) {
					generator.generateCommonHeader(out, p);
				}
			} else
				System.out.println("Declarations unchanged");
			if (!deletedFiles.isEmpty())
				System.out.println("Deleting obsolete files: " + deletedFiles);
			for (File d : deletedFiles) {
				// d is already a canonical absolute path, so the obsolete reflection header is
				// found by swapping its extension in place.
				final File reflFile = new File(Util.stripExtension(d.getPath()) + Generator.REFL_SUFFIX + ".h");
				System.out.println("Deleting " + reflFile);
				reflFile.delete();
			}
		}
		if (p.sourcePath == null) { // Put everything on stdout
			System.out.println("\n/*** ID IMPL ***/\n");
			generator.generateIDImpl(System.out, p);
			for (Map.Entry<String, ArrayList<Declaration>> e : p.reflectiveDeclarations.entrySet()) {
				System.out.println("\n/*** " + e.getKey() + " IMPL ***/\n");
				generator.generateReflectionImpl(System.out, p, e.getKey(), e.getValue());
			}
			System.out.println("\n/*** COMMON IMPL ***/\n");
			generator.generateCommonImpl(System.out, p);
		} else { // Put into the proper files
			final File implDir = new File(p.sourcePath, p.implDir);
			if (idsChanged) {
				final File idFile = new File(implDir, p.lowerPrefix + Generator.ID_SUFFIX + ".c");
				System.out.println("Generating " + idFile);
				try (PrintStream out = new PrintStream(new FileOutputStream(idFile))) {
					generator.generateIDImpl(out, p);
				}
			} else
				System.out.println("Identifiers unchanged");
			for (Map.Entry<String, ArrayList<Declaration>> e : p.reflectiveDeclarations.entrySet()) {
				if (!force && !newDatabase.headerChanged(e.getKey(), oldDatabase)) {
					System.out.println(e.getKey() + " unchanged");
					continue;
				}
				final File reflFile = new File(p.sourcePath, Util.stripExtension(e.getKey()) + Generator.REFL_SUFFIX + ".c");
				System.out.println("Generating " + reflFile);
				try (PrintStream out = new PrintStream(new FileOutputStream(reflFile))) {
					generator.generateReflectionImpl(out, p, e.getKey(), e.getValue());
				}
			}
			if (declsChanged) {
				final File commonFile = new File(implDir, p.lowerPrefix + Generator.COMMON_SUFFIX + ".c");
				System.out.println("Generating " + commonFile);
				try (PrintStream out = new PrintStream(new FileOutputStream(commonFile))) {
					generator.generateCommonImpl(out, p);
				}
			} else
				System.out.println("Declarations unchanged");
			if (!deletedFiles.isEmpty())
				System.out.println("Deleting obsolete files: " + deletedFiles);
			for (File d : deletedFiles) {
				// Relativizing against the canonical include directory recovers the header's
				// relative name. For example, include /p/inc and d /p/inc/sub/a.h give sub/a.h, so
				// the file deleted is sub/a plus REFL_SUFFIX plus ".c" under the source path.
				final String header = new File(p.includePath, "").getCanonicalFile().toPath().relativize(d.toPath()).toString();
				final File reflFile = new File(p.sourcePath, Util.stripExtension(header) + Generator.REFL_SUFFIX + ".c");
				System.out.println("Deleting " + reflFile);
				reflFile.delete();
			}
		}
		// The database is saved only after every output above has been produced, so an exception
		// earlier leaves the previous file in place. It is saved even when output went to stdout.
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(databaseFile))) {
			newDatabase.write(dos);
		}
	}
}
