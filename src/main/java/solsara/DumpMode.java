/*
 * Two dump modes, EXP and EXPDP, with no fields or behaviour.
 */
package solsara;

public enum DumpMode {
    EXP,
    EXPDP
}
