/*
 * Copies a JavaScript track map into final fields. _id, title and artist are always read, while
 * url, cover, icon and thumb are null when their key is absent; Queue matches tracks by id.
 */
package mn.xyyp.player;

import com.facebook.react.bridge.ReadableMap;

public class Track {

  final String id;
  final String title;
  final String artist;
  final String url;
  final String cover;
  final String icon;
  final String thumb;

  public Track(ReadableMap track) {
    this.id = track.getString("_id");
    this.title = track.getString("title");
    this.artist = track.getString("artist");

    this.url = track.hasKey("url") ? track.getString("url") : null;
    this.cover = track.hasKey("cover") ? track.getString("cover") : null;
    this.icon = track.hasKey("icon") ? track.getString("icon") : null;
    this.thumb = track.hasKey("thumb") ? track.getString("thumb") : null;
  }

}
