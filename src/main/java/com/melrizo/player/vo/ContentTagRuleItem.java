package com.melrizo.player.vo;

import java.io.Serializable;
import java.util.List;

/**
 * A group of nested rules joined by condition ("and" / "or"), or a leaf list of tags.
 */
public class ContentTagRuleItem implements Serializable {
    public String condition;
    public List<ContentTagRuleItem> rules;
    public List<String> tags;
}
