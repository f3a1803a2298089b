/*
 * Map marker model for the clustering library. The position can change after a drag, while the id,
 * image name and the draggable and groupable flags are fixed at construction. The cluster manager
 * reads only the position, title and snippet, and this class returns null for both title and
 * snippet.
 */
package app.nativemap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One marker the page asked for: a ClusterItem for the cluster manager, or a plain marker when it
 * is not groupable.
 */
class QuotaDataSource implements ClusterItem {
  /**
   * Unlike the other fields this one is not final, because setPosition replaces it after a drag.
   */
  private LatLng position;
  private final String id;
  private final String image;
  private final boolean draggable;
  private final boolean groupable;

  QuotaDataSource(LatLng position, String id, String image, boolean draggable, boolean groupable) {
    this.position = position;
    this.id = id;
    this.image = image;
    this.draggable = draggable;
    this.groupable = groupable;
  }

  @Override
  public LatLng getPosition() {
    return position;
  }

  @Override
  public String getTitle() {
    // Always null: this item supplies neither a title nor a snippet.
    return null;
  }

  @Override
  public String getSnippet() {
    return null;
  }

  /** The page's id of the marker. */
  String getId() {
    return id;
  }

  /** The image name, or null. */
  String getImage() {
    return image;
  }

  boolean isDraggable() {
    return draggable;
  }

  boolean isGroupable() {
    return groupable;
  }

  /** A drag moved the marker. */
  void setPosition(LatLng position) {
    this.position = position;
  }
}
