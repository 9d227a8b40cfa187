package com.melrizo.player.vo;

import java.io.Serializable;

public class ContentTagRule implements Serializable {
    public String lastUpdatedDate;
    public ContentTagRuleItem inclusionTags;
    public ContentTagRuleItem exclusionTags;
}
