/*
 * Writes the C sources of the reflection output: a header and implementation for each source
 * header, one identifier header and implementation, and one common header and implementation. The
 * identifier pair holds a synthesized enum and a function that maps strings to enum values. The
 * common pair lists every reflective declaration. The program field and the lazily built idEnum
 * and identifierGetter are shared state: the ID and common methods set program first, and
 * validateIDEnum builds the enum only on its first call. Later calls therefore reuse that enum
 * even if they are given another Program. Header contents sit inside an "#ifndef MOWReflectGen"
 * block, so they vanish when that macro is defined.
 */
package owg.mow.generate;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import owg.mow.Program;
import owg.mow.Util;
import owg.mow.parse.Attributes;
import owg.mow.parse.DataStructureKeyword;
import owg.mow.parse.Declaration;
import owg.mow.parse.EnumDeclaration;
import owg.mow.parse.Schema;
import owg.mow.parse.TokenType;

public class Generator {
    
    /**
     * Inserted before ".h" after the extension is stripped, so "geo/point.h" becomes
     * "geo/point.mow.h".
     */
    public static final String REFL_SUFFIX = ".mow";
    /**
     * File names are headerDir, lowerPrefix, this suffix and ".h", such as "out/fooIdentifiers.h"
     * for headerDir "out/" and prefix "foo".
     */
    public static final String ID_SUFFIX = "Identifiers";
    public static final String COMMON_SUFFIX = "Reflections";
    
    protected Program program;
    
    /**
     * Both stay null until validateIDEnum runs; afterwards they are never rebuilt.
     */
    protected String identifierGetter = null;
    protected EnumDeclaration idEnum = null;
    
    public Generator() {}
    
    // declarations
    
    public void generateReflectionHeader(PrintStream out, Program program,
            String sourceHeader, ArrayList<Declaration> declarations) {
        // mowHeader is printed after a bare #include, so it must carry its own quotes or angle
        // brackets, while sourceHeader is wrapped in angle brackets here.
        out.println("#pragma once");
        out.println();
        out.print("#include ");
        out.println(program.mowHeader);
        out.print("#include <");
        out.print(sourceHeader);
        out.println(">");
        
        // A set lets a header needed by several declarations be included once, though the order of
        // the includes is not fixed.
        HashSet<String> deps = new HashSet<>();
        for (Declaration declaration : declarations) {
            declaration.getDependenciesHeader(deps);
        }
        for (String dep : deps) {
            out.print("#include ");
            out.println(dep);
        }

        out.println();
        out.println("#ifndef MOWReflectGen");
        
        // identifiers.h
        out.print("#include <");
        out.print(program.headerDir);
        out.print(program.lowerPrefix);
        out.print(ID_SUFFIX);
        out.println(".h>");
        
        // gen them
        for (Declaration declaration : declarations) {
            out.println();
            declaration.generateReflectionHeader(out, program);
        }

        out.println();
        out.println("#endif");
    }
    
    public void generateIDHeader(PrintStream out, Program program) {
        out.println("#pragma once");
        out.println("#ifndef MOWReflectGen");
        out.println();
        out.print("#include ");
        out.println(program.mowHeader);
        out.println();
        
        // program must be assigned before validateIDEnum, which reads its prefixes and
        // identifiers.
        this.program = program;
        validateIDEnum();
        idEnum.generateDeclaration(out);
        out.println();
        
        out.print("int ");
        out.print(identifierGetter);
        out.println("(const char *str);");
        out.println();
        
        idEnum.generateReflectionHeader(out, program);
        out.println();
        out.println("#endif");
    }
    
    public void generateCommonHeader(PrintStream out, Program program) {
        out.println("#pragma once");
        out.println("#ifndef MOWReflectGen");
        out.println();
        
        out.print("#include ");
        out.println(program.mowHeader);
        
        this.program = program;
        out.println();
        // program here is the parameter, which shadows the field; the header only declares the
        // size, array and lookup that generateCommonImpl defines.
        out.print("extern unsigned int ");
        out.print(program.lowerPrefix);
        out.println("DeclarationsSize;");
        out.print("extern MOWDeclaration **");
        out.print(program.lowerPrefix);
        out.println("Declarations;");
        
        out.print("MOWDeclaration *");
        out.print(program.lowerPrefix);
        out.println("GetDeclaration(const char* name);");
        
        out.println();
        out.println("#endif");
    }
    
    /**
     * Builds the enum once: member 0 is a placeholder, followed by one member per identifier in
     * the iteration order of program.identifiers. generateIDImpl relies on that order being the
     * same when it walks the identifiers again.
     */
    protected void validateIDEnum() {
        if (idEnum == null) {
            // get id enum info
            identifierGetter = program.lowerPrefix + "GetIdentifier";
            
            Attributes idEnumAttributes = new Attributes();
            // With lowerPrefix "foo" the attribute value is "&fooGetIdentifier", which names the
            // lookup function declared in the ID header.
            idEnumAttributes.map.put("idLookup", new Attributes.AttributeValue(TokenType.IDENTIFIER, new String[]{"&"+identifierGetter}));
            
            idEnum = new EnumDeclaration();
            idEnum.type = DataStructureKeyword.ENUM;
            // With upperPrefix "FOO" the enum is FOO_ID, with members FOO_ID_0, then FOO_ID_x for
            // identifier x.
            idEnum.name = program.upperPrefix+"_ID";
            idEnum.setAlias(idEnum.name);
            idEnum.setAnnotations(idEnumAttributes, Schema.EMPTY);
            
            // the first member is always named FOO_ID_0
            idEnum.members.add(new EnumDeclaration.EnumConstant(program.upperPrefix+"_ID_0", Schema.EMPTY));

            // make a member for each possible identifier
            for (String id : program.identifiers) {
                idEnum.members.add(new EnumDeclaration.EnumConstant(program.upperPrefix+"_ID_"+id, Schema.EMPTY));
            }
        }
    }
    
    // implementations
    
    public void generateReflectionImpl(PrintStream out, Program p,
            String sourceHeader, ArrayList<Declaration> declarations) {
        
        // the generated reflection header of the source header
        out.print("#include <");
        // Includes the header that generateReflectionHeader produced for the same source, such as
        // "geo/point.mow.h".
        out.print(Util.stripExtension(sourceHeader));
        out.print(REFL_SUFFIX);
        out.println(".h>");
        
        // but also include all referenced types
        HashSet<String> deps = new HashSet<>();
        for (Declaration declaration : declarations) {
            declaration.getDependenciesImpl(deps);
        }
        for (String dep : deps) {
            out.print("#include ");
            out.println(dep);
        }
        out.println();
        
        for (Declaration declaration : declarations) {
            out.println();
            declaration.generateReflectionImpl(out, p);
        }
    }
    
    public void generateIDImpl(PrintStream out, Program p) {
        // include my own header, to get the enum
        out.print("#include <");
        out.print(p.headerDir);
        out.print(p.lowerPrefix);
        out.print(ID_SUFFIX);
        out.println(".h>");
        out.println("#include <string.h>");
        out.println();
        // Same order as in generateIDHeader: set program, then build or reuse the enum.
        this.program = p;
        validateIDEnum();
        
        idEnum.generateReflectionImpl(out, p);
        
        out.print("int ");
        out.print(this.identifierGetter);
        out.println("(const char *str) {");
        
        // i starts at 1 because member 0 is the placeholder, so the k-th identifier maps to member
        // k+1. For identifiers [x, y] the output tests "x", then "else if" "y", and an unmatched
        // string returns 0.
        int i = 1;
        for (String id : program.identifiers) {
            out.print("    ");
            if (i > 1) {
                out.print("else ");
            }
            out.print("if(strcmp(str, \"");
            out.print(id);
            out.println("\") == 0)");
            out.print("        return ");
            out.print(this.idEnum.members.get(i).name);
            out.println(";");
            i += 1;
        }
        out.println("    return 0;");
        out.println("}");
        out.println();
    }
    
    public void generateCommonImpl(PrintStream out, Program p) {
        out.print("#include <");
        out.print(p.headerDir);
        out.print(p.lowerPrefix);
        out.print(COMMON_SUFFIX);
        out.println(".h>");
        out.println();
        this.program = p;
        // These includes follow the key order of program.reflectiveDeclarations, while the array
        // below is sorted by header name.
        for (String h : program.reflectiveDeclarations.keySet()) {
            out.print("#include <");
            out.print(Util.stripExtension(h));
            out.print(REFL_SUFFIX);
            out.println(".h>");
        }
        out.println();
        
        out.print("unsigned int ");
        out.print(program.lowerPrefix);
        out.print("DeclarationsSize = ");
        
        int reflectiveDeclarationCount = 0;
        // The copy into a TreeMap sorts by header name so the array order is stable across runs;
        // the same pass counts the entries.
        TreeMap<String, ArrayList<Declaration>> reflectiveDeclarations = new TreeMap<>();
        for (Map.Entry<String, ArrayList<Declaration>> e : program.reflectiveDeclarations.entrySet()){
            ArrayList<Declaration> ds = e.getValue();
            reflectiveDeclarations.put(e.getKey(), ds);
            for (Declaration d : ds) {
                // The count and the array both filter on isReflective, so DeclarationsSize always
                // equals the number of array entries.
                if (d.isReflective())
                    reflectiveDeclarationCount += 1;
            }
        }
        out.print(reflectiveDeclarationCount);
        out.println(';');
        
        out.print("static MOWDeclaration *");
        out.print(program.lowerPrefix);
        out.println("DeclarationsStatic[] = {");
        // The flag puts a comma only between entries, so the last entry ends with a newline rather
        // than a comma.
        boolean first = true;
        for (ArrayList<Declaration> ds : reflectiveDeclarations.values()) {
            for (Declaration d : ds) {
                if (d.isReflective()) {
                    if (first) {
                        first = false;
                    } else {
                        out.println(',');
                    }
                    out.print("    &");
                    out.print(d.getMOWDeclarationName());
                }
            }
        }
        out.println();
        out.println("};");
        
        out.print("MOWDeclaration **");
        out.print(program.lowerPrefix);
        out.print("Declarations = ");
        out.print(program.lowerPrefix);
        out.println("DeclarationsStatic;");
        
        out.print("MOWDeclaration *");
        out.print(program.lowerPrefix);
        out.println("GetDeclaration(const char* name) {");
        // The lookup passes the generated size and array to mowGetDeclarationExt, so each prefix
        // searches only its own declarations.
        out.print("    return mowGetDeclarationExt(");
        out.print(program.lowerPrefix);
        out.print("DeclarationsSize, ");
        out.print(program.lowerPrefix);
        out.println("Declarations, name);");
        out.println("}");
    }
    
}
