/*
 * Converts a fetched playlist into a background-music asset, copying its id and name and building
 * one song item per playlist asset with its storage path, ids, filename, metadata and duration as
 * length.
 */
package app.backgroundmusic;

import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import java.util.ArrayList;

public abstract class BackgroundMusicMapper {

    public static BackgroundMusicAsset toBackgroundMusic(OptiSoundV2Playlist playlist, boolean explicitOk) {
        BackgroundMusicAsset bgm = new BackgroundMusicAsset();
        bgm.assetId = playlist._id;
        bgm.playlistName = playlist.name;
        bgm.songs = new ArrayList<>();

        if (playlist.assets != null) {
            for (OptiSoundV2Playlist.PlaylistAsset asset : playlist.assets) {
                // When explicitOk is false, assets whose meta marks explicit as true are skipped,
                // while a null meta or a null explicit flag keeps the asset; a null asset list
                // leaves songs empty but non-null.
                if (!explicitOk && asset.meta != null && Boolean.TRUE.equals(asset.meta.explicit)) continue;
                BackgroundMusicAsset.Item item = new BackgroundMusicAsset.Item();
                item.path = asset.AWSS3ID;
                item.trackAssetId = asset._id;
                item.filename = asset.filename;
                item.meta = asset.meta;
                item.metadata = new BackgroundMusicAsset.ItemMeta();
                item.metadata.length = asset.duration;
                bgm.songs.add(item);
            }
        }

        return bgm;
    }

}
