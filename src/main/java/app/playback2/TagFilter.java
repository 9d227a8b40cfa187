/*
 * Decides whether content may play on a device: isDeviceAllowed checks the device id or device
 * tags against the apply-to data, and allowsRule evaluates a content tag rule by turning its
 * nested items into ruli RuleSets whose leaf rules compare item tags with this filter's tags.
 */
package app.playback2;

import android.text.TextUtils;

import com.melrizo.player.vo.ApplyToData;
import com.melrizo.player.vo.ContentTagRule;
import com.melrizo.player.vo.ContentTagRuleItem;

import java.util.List;

import net.mediavrog.ruli.Rule;
import net.mediavrog.ruli.RuleSet;
import net.mediavrog.ruli.RuleSet.Mode;

public class TagFilter {
    public final ApplyToData applyTo;
    public final List<String> tags;

    public TagFilter(ApplyToData applyTo, List<String> tags) {
        this.applyTo = applyTo;
        this.tags = tags;
    }

    /**
     * Only the item's nested rules are used; an item with none yields null, which allowsRule
     * treats as inclusion passing and exclusion not matching.
     */
    private RuleSet buildRuleSet(ContentTagRuleItem item) {
        if (item.rules != null && item.rules.size() > 0) {
            return buildGroup(item.condition, item.rules);
        }
        return null;
    }

    /**
     * An item with nested rules becomes a subgroup; otherwise its tags become a leaf rule matched
     * with the parent group's mode, and an item with neither adds nothing.
     */
    private void addRule(RuleSet.Builder builder, Mode mergeMode, ContentTagRuleItem item) {
        if (item.rules != null && item.rules.size() > 0) {
            builder.addRule(buildGroup(item.condition, item.rules));
        } else if (item.tags != null && item.tags.size() > 0) {
            builder.addRule(new Rule() {
                @Override
                public boolean evaluate() {
                    return matchTags(mergeMode, item.tags, tags);
                }
            });
        }
    }

    /**
     * AND needs every target tag present, while OR needs at least one. Example: targets [a, b]
     * against tags [a] give false for AND and true for OR; a null tag list or empty targets give
     * true.
     */
    private boolean matchTags(Mode mode, List<String> targetTags, List<String> tags) {
        if (tags == null || targetTags == null || targetTags.size() == 0) {
            return true;
        }

        boolean isAnd = (mode == Mode.AND);
        for (String target : targetTags) {
            boolean found = false;
            for (String tag : tags) {
                if (tag.equals(target)) {
                    found = true;
                    break;
                }
            }
            if (isAnd && !found) {
                return false;
            }
            if (!isAnd && found) {
                return true;
            }
        }

        return isAnd;
    }

    private RuleSet buildGroup(String cond, List<ContentTagRuleItem> rules) {
        Mode mergeMode = Mode.OR;
        // Any condition other than exactly "and", including null, merges with OR.
        if ("and".equals(cond)) {
            mergeMode = Mode.AND;
        }
        RuleSet.Builder builder = new RuleSet.Builder(mergeMode);
        for (ContentTagRuleItem item : rules) {
            addRule(builder, mergeMode, item);
        }

        return builder.build();
    }

    public boolean isDeviceAllowed(String deviceId, List<String> tags) {
        if (applyTo == null || TextUtils.isEmpty(applyTo.currentApplyTo)) {
            return true;
        }

        boolean match = false;
        if ("device".equals(applyTo.currentType)) {
            match = applyTo.checkDeviceId(deviceId);
        } else if ("tag".equals(applyTo.currentType) && tags != null && tags.size() > 0 &&
                applyTo.currentTags != null && applyTo.currentTags.size() > 0) {
            for (String tag : tags) {
                if (applyTo.checkDeviceTag(tag)) {
                    match = true;
                    break;
                }
            }
        }

        // Example: type "tag", apply-to "nin" and one matching device tag give false; any other
        // apply-to value allows the device whatever the match.
        if ("in".equals(applyTo.currentApplyTo)) {
            return match;
        } else if ("nin".equals(applyTo.currentApplyTo)) {
            return !match;
        }

        return true;
    }

    public boolean allowsRule(ContentTagRule rule) {
        if (rule == null) {
            return true;
        }

        boolean inclusion = true;
        if (rule.inclusionTags != null) {
            // Inclusion rules cannot pass without content tags, while exclusion rules cannot
            // exclude without them.
            if (tags == null) {
                return false;
            }

            RuleSet inclusionRule = buildRuleSet(rule.inclusionTags);
            inclusion = (inclusionRule == null || inclusionRule.evaluate());
        }

        boolean exclusion = false;
        if (rule.exclusionTags != null) {
            if (tags == null) {
                return true;
            }

            RuleSet exclusionRule = buildRuleSet(rule.exclusionTags);
            exclusion = (exclusionRule != null && exclusionRule.evaluate());
        }

        return (inclusion && !exclusion);
    }
}
