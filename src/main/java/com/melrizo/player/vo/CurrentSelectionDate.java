package com.melrizo.player.vo;

import java.io.Serializable;

import o4.SerializedName;

public class CurrentSelectionDate implements Serializable {
  /**
   * Reads a "$date" key. The boxed Long stays null when the key is absent.
   */
  @SerializedName("$date")
  public Long date;
}
