package solsara;

/**
 * A parsed style sheet.
 */
public interface RuleApplier {
}
