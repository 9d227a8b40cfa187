// Stand-in for net.mediavrog:ruli (not served from Maven Central): a group of rules joined by AND or OR.
package net.mediavrog.ruli;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates its rules in order: AND is true when every rule is true (an empty set is true), OR when
 * one rule is true (an empty set is false). Evaluation stops at the first rule that decides.
 */
public class RuleSet implements Rule {

    public enum Mode {
        AND, OR
    }

    private final Mode mode;
    private final List<Rule> rules;

    RuleSet(Mode mode, List<Rule> rules) {
        this.mode = mode;
        this.rules = rules;
    }

    @Override
    public boolean evaluate() {
        boolean isAnd = mode == Mode.AND;
        for (Rule rule : rules) {
            boolean result = rule.evaluate();
            if (isAnd && !result) return false;
            if (!isAnd && result) return true;
        }
        return isAnd;
    }

    public static class Builder {
        private final Mode mode;
        private final List<Rule> rules = new ArrayList<>();

        public Builder(Mode mode) {
            this.mode = mode;
        }

        public Builder addRule(Rule rule) {
            rules.add(rule);
            return this;
        }

        public RuleSet build() {
            return new RuleSet(mode, new ArrayList<>(rules));
        }
    }
}
