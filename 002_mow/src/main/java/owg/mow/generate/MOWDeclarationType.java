/*
 * Kinds of declaration: struct, union, enum and function.
 */
package owg.mow.generate;

public enum MOWDeclarationType {
    MOW_STRUCT,
    MOW_UNION,
    MOW_ENUM,
    MOW_FUNCTION;
}
