/*
 * Cluster renderer that styles each single marker before it is placed on the map. The item's image
 * name is resolved by reflection to a drawable id in the app's R class, and the item's draggable
 * flag is copied onto the marker options. Groups of markers keep the library's default cluster
 * icon.
 */
package app.nativemap;

import android.content.Context;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Renders the groupable markers: a single item gets its image (when it names a drawable) and its
 * draggable flag; groups keep the library's cluster icon.
 */
class QuotaSurveyData extends DefaultClusterRenderer<QuotaDataSource> {

  QuotaSurveyData(Context context, GoogleMap map, ClusterManager<QuotaDataSource> clusterManager) {
    super(context, map, clusterManager);
  }

  /** The drawable resource named by a marker's image, or null when there is none. */
  static Integer findDrawable(String image) {
    if ( image == null ) {
      return null;
    }
    try {
      // Reads the static int field with that name. Any failure, such as an unknown name, yields
      // null instead of an exception, so a name with no matching drawable falls back to the
      // default icon.
      return R.drawable.class.getField(image).getInt(null);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  protected void onBeforeClusterItemRendered(QuotaDataSource item, MarkerOptions markerOptions) {
    Integer resource = findDrawable(item.getImage());
    // When no drawable is found the icon is left unset, and the library's default marker icon is
    // used.
    if ( resource != null ) {
      markerOptions.icon(BitmapDescriptorFactory.fromResource(resource));
    }
    // The draggable flag is applied whether or not an image was found.
    markerOptions.draggable(item.isDraggable());
  }
}
