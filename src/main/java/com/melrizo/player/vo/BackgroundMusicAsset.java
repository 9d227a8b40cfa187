/*
 * Holds a background music playlist as deserialized data: an asset id, an update stamp and songs,
 * each with a path, file name, track id and two metadata objects. Device.getFileUsingList matches
 * assetId against the device's configured id and hashes each song path into a cache key.
 */
package com.melrizo.player.vo;

import java.util.List;

public class BackgroundMusicAsset {

  public String assetId;
  public String lastUpdated;
  public String playlistName;
  public List<Item> songs;

  public static class Item {

    public String path;
    public String filename;
    public String trackAssetId;
    public OptiSoundV2Playlist.AssetMeta meta;
    public ItemMeta metadata;

    @Override
    public String toString() {
      // Prints only the path, so different tracks that share a path look identical in logs.
      return "Item{" + "path='" + path + '\'' + '}';
    }
  }

  public static class ItemMeta {

    public double length;
  }

  @Override
  public String toString() {
    return "BackgroundMusicAsset{"
        + "assetId='"
        + assetId
        + '\''
        + ", lastUpdated='"
        + lastUpdated
        + '\''
        + '}';
  }
}
