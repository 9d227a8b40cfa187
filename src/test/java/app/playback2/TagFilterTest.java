package app.playback2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.vo.ApplyToData;
import com.melrizo.player.vo.ContentTagRule;
import com.melrizo.player.vo.ContentTagRuleItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagFilterTest {

    private static ContentTagRuleItem leaf(String... tags) {
        ContentTagRuleItem item = new ContentTagRuleItem();
        item.tags = Arrays.asList(tags);
        return item;
    }

    private static ContentTagRuleItem group(String condition, ContentTagRuleItem... rules) {
        ContentTagRuleItem item = new ContentTagRuleItem();
        item.condition = condition;
        item.rules = new ArrayList<>(Arrays.asList(rules));
        return item;
    }

    @Test
    public void itemPlaysWhenItsTagsMeetTheDeviceRule() {
        ContentTagRule rule = new ContentTagRule();
        rule.inclusionTags = group("and", leaf("lobby", "promo"));
        assertTrue(new TagFilter(null, Arrays.asList("lobby", "promo", "x")).allowsRule(rule));
        assertFalse(new TagFilter(null, Arrays.asList("lobby")).allowsRule(rule));

        rule.exclusionTags = group("or", leaf("promo"));
        assertFalse(new TagFilter(null, Arrays.asList("lobby", "promo")).allowsRule(rule));
    }

    @Test
    public void nestedGroupsUseTheirOwnCondition() {
        ContentTagRule rule = new ContentTagRule();
        rule.inclusionTags = group("or", leaf("a"), group("and", leaf("b"), leaf("c")));
        assertTrue(new TagFilter(null, Arrays.asList("b", "c")).allowsRule(rule));
        assertTrue(new TagFilter(null, Arrays.asList("a")).allowsRule(rule));
        assertFalse(new TagFilter(null, Arrays.asList("b")).allowsRule(rule));
    }

    @Test
    public void untaggedItemFailsAnInclusionRuleAndPassesAnExclusionRule() {
        ContentTagRule inclusion = new ContentTagRule();
        inclusion.inclusionTags = group("or", leaf("a"));
        assertFalse(new TagFilter(null, null).allowsRule(inclusion));

        ContentTagRule exclusion = new ContentTagRule();
        exclusion.exclusionTags = group("or", leaf("a"));
        assertTrue(new TagFilter(null, null).allowsRule(exclusion));
    }

    @Test
    public void applyToSelectsDevicesByIdOrTag() {
        ApplyToData byId = new ApplyToData();
        byId.currentApplyTo = "in";
        byId.currentType = "device";
        byId.currentDevices = Arrays.asList("dev-1");
        assertTrue(new TagFilter(byId, null).isDeviceAllowed("dev-1", null));
        assertFalse(new TagFilter(byId, null).isDeviceAllowed("dev-2", null));

        ApplyToData notTagged = new ApplyToData();
        notTagged.currentApplyTo = "nin";
        notTagged.currentType = "tag";
        notTagged.currentTags = Arrays.asList("kitchen");
        List<String> deviceTags = Arrays.asList("hall", "kitchen");
        assertFalse(new TagFilter(notTagged, null).isDeviceAllowed("dev-1", deviceTags));
        assertTrue(new TagFilter(notTagged, null).isDeviceAllowed("dev-1", Arrays.asList("hall")));
    }
}
