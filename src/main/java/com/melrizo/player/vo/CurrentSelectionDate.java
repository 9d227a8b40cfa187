/*
 * Wraps a timestamp that arrives as a JSON object under the "$date" key; the boxed Long stays null
 * when the key is absent.
 */
package com.melrizo.player.vo;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class CurrentSelectionDate implements Serializable {
  @SerializedName("$date")
  public Long date;
}
