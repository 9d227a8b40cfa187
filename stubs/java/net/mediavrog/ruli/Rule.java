// Stand-in for net.mediavrog:ruli (not served from Maven Central): the rule type TagFilter builds.
package net.mediavrog.ruli;

/**
 * One condition that can be evaluated.
 */
public interface Rule {
    boolean evaluate();
}
