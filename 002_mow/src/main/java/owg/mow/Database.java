/*
 * Records the state of one generator run so the next run can tell which generated outputs must be
 * rewritten. The state holds the naming settings, each reflective header's modification time, the
 * declaration names found in each header, and the ordered list of parsed identifiers. After
 * parsing, populate fills an instance from the Program. read and write store it in a fixed binary
 * order. The comparison methods then check a new instance against the one loaded from the previous
 * run.
 */
package owg.mow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import owg.mow.parse.Declaration;

public class Database {
	/**
	 * The database version (in case of incompatibility)
	 */
	public int version = 1;
	/**
	 * The encoding of all source files
	 */
	public String charset = MOWReflectGen.DEFAULT_CHARSET;
	/**
	 * The uppercase prefix used in #defines, typically equal to MOW
	 */
	public String upperPrefix = MOWReflectGen.DEFAULT_UPPER_PREFIX;
	/**
	 * The lowercase prefix used in typedef names, variables, etc., typically equal to mow
	 */
	public String lowerPrefix = MOWReflectGen.DEFAULT_LOWER_PREFIX;
	/**
	 * The deep setting the files were generated with
	 */
	public boolean deep = MOWReflectGen.DEFAULT_DEEP;
	/**
	 * Maps included filenames to the last modification time of each
	 */
	public final HashMap<String, Long> headers = new HashMap<>();
	/**
	 * Maps included filenames to the names of the reflective declarations in each
	 */
	public final HashMap<String, LinkedHashSet<String>> declarations = new HashMap<>();
	/**
	 * All of the identifiers that were parsed, used to detect whether the generated ID files must change.
	 */
	public final ArrayList<String> identifiers = new ArrayList<>();
	
	/**
	 * Reads fields in exactly the order write emits them, and each collection is preceded by its
	 * count. A version 0 stream has no settings block, so those fields keep their defaults.
	 * Entries are added to the existing collections, so this expects a fresh instance.
	 */
	public void read(DataInputStream dis) throws IOException {
		version = dis.readInt();
		if (version < 0 || version > 1)
			throw new IOException("Unsupported database version " + version);
		if (version > 0) {
			charset = dis.readUTF();
			upperPrefix = dis.readUTF();
			lowerPrefix = dis.readUTF();
			deep = dis.readBoolean();
		}
		int headerCount = dis.readInt();
		for (int i = 0; i < headerCount; i++)
			headers.put(dis.readUTF(), dis.readLong());
		int declarationsCount = dis.readInt();
		for (int i = 0; i < declarationsCount; i++) {
			final String key = dis.readUTF();
			final int count = dis.readInt();
			final LinkedHashSet<String> ds = new LinkedHashSet<>(count);
			for (int j = 0; j < count; j++)
				ds.add(dis.readUTF());
			declarations.put(key, ds);
		}
		int identifierCount = dis.readInt();
		identifiers.ensureCapacity(identifierCount);
		for (int i = 0; i < identifierCount; i++)
			identifiers.add(dis.readUTF());
	}
	/**
	 * Always emits the version 1 layout, with the settings block included, followed by each
	 * collection's count and entries.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(version);
		dos.writeUTF(charset);
		dos.writeUTF(upperPrefix);
		dos.writeUTF(lowerPrefix);
		dos.writeBoolean(deep);
		dos.writeInt(headers.size());
		for (Map.Entry<String, Long> e : headers.entrySet()) {
			dos.writeUTF(e.getKey());
			dos.writeLong(e.getValue());
		}
		dos.writeInt(declarations.size());
		for (Map.Entry<String, LinkedHashSet<String>> e : declarations.entrySet()) {
			dos.writeUTF(e.getKey());
			final LinkedHashSet<String> ds = e.getValue();
			dos.writeInt(ds.size());
			for (String d : ds)
				dos.writeUTF(d);
		}
		dos.writeInt(identifiers.size());
		for (int i = 0; i < identifiers.size(); i++)
			dos.writeUTF(identifiers.get(i));
	}
	
	/**
	 * Meant to run once on a fresh instance after parsing, because it appends to the collections
	 * rather than replacing them.
	 */
	public void populate(Program p) {
		charset = p.charset;
		upperPrefix = p.upperPrefix;
		lowerPrefix = p.lowerPrefix;
		deep = p.deep;
		// The identifier list always starts with the literal "0", followed by the parser's
		// identifiers in their original order.
		identifiers.add("0");
		identifiers.addAll(p.identifiers);
		for (Map.Entry<String, ArrayList<Declaration>> e : p.reflectiveDeclarations.entrySet()) {
			final ArrayList<Declaration> in = e.getValue();
			// Duplicate declaration names within one header collapse into one entry, and parse
			// order is kept.
			final LinkedHashSet<String> out = new LinkedHashSet<>(in.size());
			for (Declaration d : in)
				out.add(d.getMOWDeclarationName());
			declarations.put(e.getKey(), out);
		}
		for (String fname : p.reflectiveDeclarations.keySet()) {
			final File file = new File(p.includePath, fname);
			// File.lastModified returns 0 for a missing or unreadable file, and headerChanged
			// treats that value as changed.
			final long modified = file.lastModified();
			headers.put(fname, modified);
		}
	}
	
	/**
	 * A different version or either prefix counts as a change, but charset and deep do not. The
	 * list comparison depends on order, so ["0","a","b"] against ["0","b","a"] reports a change.
	 */
	public boolean identifiersChanged(Database other) {
		if (other.version != version || !other.lowerPrefix.equals(lowerPrefix)
				|| !other.upperPrefix.equals(upperPrefix))
			return true;
		return !identifiers.equals(other.identifiers);
	}
	
	/**
	 * Only the version, the lower prefix and the per-header name sets matter here. Set equality
	 * ignores order, so reordering declarations inside one header is not a change, but adding,
	 * removing or renaming one is.
	 */
	public boolean declarationsChanged(Database other) {
		if (other.version != version || !other.lowerPrefix.equals(lowerPrefix))
			return true;
		if (!declarations.keySet().equals(other.declarations.keySet()))
			return true;
		for (Map.Entry<String, LinkedHashSet<String>> e : declarations.entrySet()) {
			final LinkedHashSet<String> td = e.getValue();
			// The key sets matched above, so od is never null here.
			final LinkedHashSet<String> od = other.declarations.get(e.getKey());
			if (!td.equals(od))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the headers known to other that this instance no longer has, resolved against the
	 * include path. Canonical files make different spellings of one path compare equal. If a name
	 * fails to resolve, the error is printed and that name is skipped.
	 */
	public Set<File> getDeletedFiles(Program p, Database other) {
		final HashSet<File> r = new HashSet<>();
		for (String fname : other.headers.keySet())
			try {
				r.add(new File(p.includePath, fname).getCanonicalFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
		for (String fname : headers.keySet())
			try {
				r.remove(new File(p.includePath, fname).getCanonicalFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
		return r;
	}
	
	/**
	 * Any difference in version, prefixes or deep forces regeneration. Otherwise a header counts
	 * as changed when its new time is missing or 0, when it was absent before, or when the times
	 * differ: for example, 1700 against 1700 is unchanged, and 1700 against 1650 is changed.
	 */
	public boolean headerChanged(String key, Database oldDatabase) {
		if (oldDatabase.version != version || !oldDatabase.lowerPrefix.equals(lowerPrefix)
				|| !oldDatabase.upperPrefix.equals(upperPrefix) || oldDatabase.deep != deep)
			return true;
		final Long cur = headers.get(key);
		if (cur == null || cur == 0)
			return true;
		final Long prev = oldDatabase.headers.get(key);
		return prev == null || prev.longValue() != cur.longValue();
	}
}
