/*
 * Contract for parsed declarations that take annotations, register identifiers with a program,
 * print themselves and emit reflection header and implementation code; dependency collection
 * defaults to adding nothing.
 */
package owg.mow.parse;

import java.io.PrintStream;
import java.util.HashSet;

import owg.mow.Program;

public interface Declaration {
    void setAnnotations(Attributes attributes, Schema schema);
    void populateIdentifiers(Program program, HashSet<Object> coverage);
    void print(PrintStream out);
    String getMOWDeclarationName();
    default void getDependenciesHeader(HashSet<String> deps){}
    void generateReflectionHeader(PrintStream out, Program program);
    default void getDependenciesImpl(HashSet<String> deps){}
    void generateReflectionImpl(PrintStream out, Program program);
    default boolean isReflective(){ return true; }
    /**
     * Returns this object only when it is itself a TypeSpecifier, otherwise null; the program
     * argument is not used here.
     */
    default TypeSpecifier asTypeSpecifier(Program program){
        if(this instanceof TypeSpecifier){
            return (TypeSpecifier)this;
        }
        return null;
    }
}
