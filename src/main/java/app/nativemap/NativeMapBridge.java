/*
 * Exposes a native Google map to a web page through @JavascriptInterface methods, each taking a
 * request id and usually a JSON string. Each method wraps its work in a BridgeCallback given to
 * dispatch or dispatchQuiet; most do the map work inside runOnUi and answer with respond(id,
 * error, result). display must come first: its map-ready callback runs initMap, which sets map and
 * clusterManager, and later calls such as addMarkers, center, setZoomLevel and getCamera rely on
 * both. Map and marker events go back to the page through sendEvent under "NativeMap.*" names.
 * Groupable markers live in markers and the cluster manager; non-groupable ones are plain Marker
 * objects in markersById.
 */
package app.nativemap;

import androidx.core.view.ViewCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.model.ProfileStore;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import bridge.BridgeApi;
import bridge.BridgeCallback;
import bridge.BridgeContext;


public class NativeMapBridge extends BridgeApi {
  private final WebFragment webFragment;
  /**
   * Groupable items given to clusterManager. removeMarkers searches this list to find items by id,
   * because only these can be passed back to removeItems.
   */
  List<QuotaDataSource> markers = new ArrayList<>();
  /**
   * Non-groupable markers, keyed by the page's id. A second marker with the same id replaces the
   * entry in the map.
   */
  final HashMap<String, Marker> markersById = new HashMap<>();
  /**
   * Null until initMap runs; it also receives marker clicks and camera-idle calls.
   */
  private ClusterManager<QuotaDataSource> clusterManager;

  private SupportMapFragment mapFragment;
  /**
   * Null until display's map-ready callback has run initMap.
   */
  GoogleMap map;

  public NativeMapBridge(BridgeContext context, WebFragment webFragment) {
    super(context);
    this.webFragment = webFragment;
  }

  /**
   * Called once per new SupportMapFragment, from display's OnMapReadyCallback. clusterManager is
   * built before any listener that uses it. Passing clusterManager as the map's marker-click
   * listener lets it route taps to the cluster and item listeners below. Both of those return
   * true, so the map does not also run its default marker-click behavior.
   */
  private void initMap(GoogleMap map, Double initialZoomLevel) {
    this.map = map;
    final FragmentActivity context = webFragment.getActivity();
    clusterManager = new ClusterManager<>(context, map);
    map.setOnMarkerClickListener(clusterManager);
    clusterManager.setRenderer(new QuotaSurveyData(context, map, clusterManager));
    clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<QuotaDataSource>() {
      @Override
      public boolean onClusterClick(Cluster<QuotaDataSource> cluster) {
        // A tap on a cluster reports the ids of every item in it, in one MarkerClick event.
        sendMarkerClick(cluster.getItems().toArray(new QuotaDataSource[0]));
        return true;
      }
    });

    clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<QuotaDataSource>() {
      @Override
      public boolean onClusterItemClick(QuotaDataSource quotaDataSource) {
        sendMarkerClick(new QuotaDataSource[] {quotaDataSource});
        return true;
      }
    });

    map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
      @Override
      public void onCameraIdle() {
        // clusterManager.onCameraIdle must run on each idle so clusters are recomputed for the new
        // zoom. The event that follows carries no payload.
        clusterManager.onCameraIdle();
        sendEvent("NativeMap.CameraMoveFinish", null);
      }
    });

    // Of the three marker callbacks, only onMarkerDragEnd reports to the page; the other two only
    // call getId() on the marker.
    clusterManager.getMarkerCollection().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
      @Override
      public void onMarkerDrag(Marker marker) {
        marker.getId();
      }

      @Override
      public void onMarkerDragEnd(Marker marker) {
        // Maps the dragged marker back to its item. This throws if getRenderer() returns anything
        // other than a DefaultClusterRenderer.
        QuotaDataSource source = ((DefaultClusterRenderer<QuotaDataSource>) clusterManager.getRenderer()).getClusterItem(marker);
        JsonObject properties = new JsonObject();
        // The event payload is {"id":..,"latitude":..,"longitude":..} with the marker's final
        // position. The item's position is then updated so that later clustering uses the dropped
        // location.
        properties.add("id", new JsonPrimitive(source.getId()));
        properties.add("latitude", new JsonPrimitive(marker.getPosition().latitude));
        properties.add("longitude", new JsonPrimitive(marker.getPosition().longitude));

        sendEvent("NativeMap.MarkerDrag", properties.toString());

        source.setPosition(marker.getPosition());
        clusterManager.updateItem(source);
      }

      @Override
      public void onMarkerDragStart(Marker marker) {
        marker.getId();
      }
    });

    // The my-location layer is enabled only when fine location permission is already granted; no
    // permission is requested here. The built-in locate button stays hidden either way.
    int permissionCheck = ContextCompat.checkSelfPermission(this.webFragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    if ( permissionCheck == PackageManager.PERMISSION_GRANTED ) {
      if ( this.map != null ) {
        this.map.setMyLocationEnabled(true);
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
      }
    }

    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        // Payload is {"latitude":..,"longitude":..}, built by latLngToJson; long clicks use the
        // same shape.
        JsonElement latLngJson = latLngToJson(latLng);
        sendEvent("NativeMap.MapClick", latLngJson.toString());
      }
    });
    map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
      @Override
      public void onMapLongClick(LatLng latLng) {
        JsonElement latLngJson = latLngToJson(latLng);
        sendEvent("NativeMap.MapLongClick", latLngJson.toString());
      }
    });

    // A null or negative level leaves the default camera. display passes -1 when the key is
    // present but not numeric. For example, 12.0 becomes zoomTo(12f) without animation.
    if ( initialZoomLevel != null && initialZoomLevel >= 0 ) {
      this.map.moveCamera(CameraUpdateFactory.zoomTo(initialZoomLevel.floatValue()));
    }
  }

  /**
   * Shared by the click events and CameraRunnable, so every position the page receives has these
   * two keys.
   */
  final JsonObject latLngToJson(LatLng latLng) {
    JsonObject latLngJson = new JsonObject();
    latLngJson.add("latitude", new JsonPrimitive(latLng.latitude));
    latLngJson.add("longitude", new JsonPrimitive(latLng.longitude));
    return latLngJson;
  }

  @JavascriptInterface
  public void addActionButtons(final int id, final String json) {
    dispatchQuiet(id, new BridgeCallback() {
      @Override
      public String execute() {
        // Parsing, image loading and view creation run inside execute, not in runOnUi; only
        // attaching the views runs there. A malformed array or a missing "imageURL" or "id" throws
        // before any button is added.
        JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
        final ArrayList<View> addedViews = new ArrayList<>();
        for (JsonElement item : arr) {
          JsonObject obj = item.getAsJsonObject();
          String imageURL = obj.getAsJsonPrimitive("imageURL").getAsString();
          // An imageURL that is neither absolute nor a data URL is treated as relative to the
          // active profile. For example, "icons/a.png" becomes the profile URL + "/icons/a.png".
          // An empty URL leaves the button without an icon.
          if ( !imageURL.startsWith("http://" )
              && !imageURL.startsWith("https://" )
              && !imageURL.startsWith("data:image/")
              && !imageURL.isEmpty()) {
            imageURL = ProfileStore.getInstance().getActiveProfile().getUrl() + "/" + imageURL;
          }
          InputStream content = null;
          if ( imageURL.startsWith("data:image/") ) {
            // The payload is everything after the first comma. It is URL-decoded only when it has
            // no '+', because URLDecoder would turn a base64 '+' into a space. Percent-escapes
            // such as "%3D" are decoded to "=" before Base64.decode.
            String imageData = imageURL.substring(imageURL.indexOf(",") + 1);
            if ( !imageData.contains("+") ) {
              try {
                imageData = URLDecoder.decode(imageData, "UTF-8");
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            byte[] decodedString = Base64.decode(imageData, Base64.DEFAULT);
            content = new ByteArrayInputStream(decodedString);
          } else if ( !imageURL.isEmpty() ) {
            try {
              URL url = new URL(imageURL);
              // The network fetch happens on the thread that runs execute. An IOException is only
              // printed, and the button is still added without an icon.
              content = (InputStream) url.getContent();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          String id = obj.getAsJsonPrimitive("id").getAsString();
          FloatingActionButton btn = new FloatingActionButton(webFragment.getContext());
          // The tag carries the page's id; the click handler and removeActionButtons both read it
          // back.
          btn.setTag(id);
          ViewCompat.setBackgroundTintList(btn, ColorStateList.valueOf(Color.WHITE));
          if ( content != null )
            btn.setImageDrawable(Drawable.createFromStream(content, "src name"));

          float d = webFragment.getResources().getDisplayMetrics().density;
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          // This is 16 dp in pixels: at density 2.0, size is 32, giving 32 px left, right and
          // bottom margins and no top margin.
          int size = (int) (16 * d);
          params.setMargins(size, 0, size, size);
          btn.setLayoutParams(params);

          btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String id = (String) v.getTag();
              sendActionButtonTap(id);
            }
          });

          addedViews.add(btn);
        }

        // All buttons are added together. A missing container or view only prints the exception,
        // and no respond call is made here.
        runOnUi(() -> {
          try {
            LinearLayout btnContainer = (LinearLayout) webFragment.getView().findViewById(R.id.actionButtonsContainer);
            for (View v : addedViews) {
              btnContainer.addView(v);
            }

          } catch (Exception e) {
            e.printStackTrace();
          }
        });
        return null;
      }
    });
  }

  @JavascriptInterface
  public void addMarkers(final int id, final String json) {
    // Expects {"markers":[{"latitude","longitude","id","draggable"?,"groupable"?,"image"?}]}. A
    // missing draggable defaults to false and a missing groupable defaults to true. All parsing
    // happens inside runOnUi, together with the map changes.
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray markersJson = root.getAsJsonArray("markers");

            List<QuotaDataSource> groupableItems = new ArrayList<>();
            List<QuotaDataSource> nonGroupableItems = new ArrayList<>();

            // Items are only collected in this loop. A bad entry throws before anything reaches
            // the map, so the whole batch is refused with an error rather than half added.
            for ( JsonElement markerJson : markersJson ) {
              JsonObject markerObj = markerJson.getAsJsonObject();
              double latitude = markerObj.getAsJsonPrimitive("latitude").getAsDouble();
              double longitude = markerObj.getAsJsonPrimitive("longitude").getAsDouble();
              // This String id is scoped to the loop, so respond below still receives the int
              // request id.
              String id = markerObj.getAsJsonPrimitive("id").getAsString();
              boolean draggable = markerObj.has("draggable") ? markerObj.getAsJsonPrimitive("draggable").getAsBoolean() : false;
              boolean groupable = markerObj.has("groupable") ? markerObj.getAsJsonPrimitive("groupable").getAsBoolean() : true;
              String image = markerObj.has("image") ? markerObj.getAsJsonPrimitive("image").getAsString() : null;

              QuotaDataSource marker = new QuotaDataSource(
                  new LatLng(latitude, longitude),
                  id,
                  image,
                  draggable,
                  groupable
              );

              if ( marker.isGroupable() ) {
                groupableItems.add(marker);
              } else {
                nonGroupableItems.add(marker);
              }
            }

            // Groupable items go to the cluster manager and are tracked in markers so they can be
            // removed later. cluster() runs once after the whole batch.
            clusterManager.addItems(groupableItems);
            markers.addAll(groupableItems);
            clusterManager.cluster();

            // Add non-groupable markers
            for ( QuotaDataSource source : nonGroupableItems ) {
              // Non-groupable markers bypass the cluster manager and go straight onto the map, so
              // they never merge into clusters.
              MarkerOptions options = new MarkerOptions()
                  .position(source.getPosition());
              // The icon is set only when findDrawable finds a resource for the item.
              Integer resource = QuotaSurveyData.findDrawable(source.getImage());
              if ( resource != null ) {
                options.icon(BitmapDescriptorFactory.fromResource(resource));
              }
              Marker marker = map.addMarker(options);
              // The tag links the Marker back to its item.
              marker.setTag(source);
              synchronized (markersById) {
                markersById.put(source.getId(), marker);
              }
            }

            // The reply is sent only after both groups are on the map.
            respond(id, null, null);
          } catch (Exception err) {
            respond(id, err, null);
          }
        });
        return null;
      }
    });
  }

  @JavascriptInterface
  public void addOverlayMessage(final int id, final String json) {
    dispatchQuiet(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          // Unknown or missing types fall back to "info". For example, "danger" shows in the info
          // view. This lambda has no try/catch and makes no respond call, so bad JSON or a missing
          // "message" throws inside runOnUi.
          JsonObject root = JsonParser.parseString(json).getAsJsonObject();
          String message = root.getAsJsonPrimitive("message").getAsString();
          String type = "info";
          if ( root.has("type") ) {
            type = root.getAsJsonPrimitive("type").getAsString();
          }

          HashSet<String> validTypes = new HashSet<>();
          validTypes.add("info");
          validTypes.add("success");
          validTypes.add("warning");
          validTypes.add("error");
          if ( !validTypes.contains(type) ) {
            type = "info";
          }

          TextView errorTextView = webFragment.getView().findViewById(R.id.nativeMapOverlayMessage);
          TextView infoTextView = webFragment.getView().findViewById(R.id.nativeMapOverlayMessageInfo);

          // Only one of the two overlay views is visible at a time. Info text uses its own view,
          // and every other type shares the second view with a background chosen per type.
          if ( "info".equals(type) ) {
            infoTextView.setText(message);
            errorTextView.setVisibility(View.GONE);
            infoTextView.setVisibility(View.VISIBLE);
          } else {
            int backgroundResource;
            if ( "success".equals(type) ) {
              backgroundResource = R.drawable.zoom_to_load_bg_success_bottom;
            } else if ( "warning".equals(type) ) {
              backgroundResource = R.drawable.zoom_to_load_bg_warning_bottom;
            } else {
              // "error" is the only type left at this point, and it gets the plain bottom
              // background.
              backgroundResource = R.drawable.zoom_to_load_bg_bottom;
            }
            errorTextView.setBackgroundResource(backgroundResource);
            errorTextView.setText(message);
            infoTextView.setVisibility(View.GONE);
            errorTextView.setVisibility(View.VISIBLE);
          }
        });
        return null;
      }
    });
  }

  @JavascriptInterface
  public void center(final int id, final String json) {
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          try {
            // "zoomLevel" is optional, and a negative value is ignored. For example,
            // {"latitude":1,"longitude":2,"zoomLevel":-1} only pans, while zoomLevel 10 pans and
            // zooms in one animation.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            double latitude = root.getAsJsonPrimitive("latitude").getAsDouble();
            double longitude = root.getAsJsonPrimitive("longitude").getAsDouble();
            Double zoomLevel = null;
            if ( root.has("zoomLevel") ) {
              zoomLevel = root.getAsJsonPrimitive("zoomLevel").getAsDouble();
            }
            CameraUpdate cu;
            if ( zoomLevel != null && zoomLevel >= 0 ) {
              cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel.floatValue());
            } else {
              cu = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
            }
            map.animateCamera(cu);
            // The reply is sent once the animation has been started, not when it ends.
            respond(id, null, null);
          } catch (Exception err) {
            respond(id, err, null);
          }
        });
        return null;
      }
    });
  }

  @JavascriptInterface
  public void destroy(int id) {
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          try {
            // Only the markers list is cleared here; clusterManager items and markersById are left
            // as they are. Setting mapFragment to null makes the next display create and
            // initialise a fresh fragment and map.
            markers.clear();
            getMapView().setVisibility(View.GONE);
            webFragment.getFragmentManager().beginTransaction()
                .remove(mapFragment)
                .commit();
            mapFragment = null;

            TextView overlayMessage = webFragment.getView().findViewById(R.id.nativeMapOverlayMessage);
            // Only the non-info overlay view is hidden; the info view keeps its current
            // visibility.
            overlayMessage.setVisibility(View.GONE);
            respond(id, null, null);
          } catch (Exception err) {
            respond(id, err, null);
          }
        });

        return null;
      }
    });
  }

  @JavascriptInterface
  public void display(final int id, final String json) {
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          try {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            final Context context = webFragment.getContext();
            int result;
            // 0 means Google Play services are available
            if ( (result = availability.isGooglePlayServicesAvailable(context)) != ConnectionResult.SUCCESS ) {
              respond(id, new GooglePlayUnavailableException(result), null);
              return;
            }

            JSONObject obj = null;
            try {
              obj = new JSONObject(json);
            } catch (JSONException e) {
              // Malformed JSON is rethrown so the outer catch sends it back as the request's
              // error.
              throw new RuntimeException(e);
            }

            // Insets arrive in dp and become pixel margins through the density factor, with the
            // cast truncating. For example, top 56 at density 2.75 gives 154 px.
            int topInset = obj.optInt("top", 0);
            int leftInset = obj.optInt("left", 0);
            int bottomInset = obj.optInt("bottom", 0);
            int rightInset = obj.optInt("right", 0);
            // An absent key gives null, and a present but non-numeric value gives -1. Either way
            // initMap skips the initial zoom.
            Double initialZoomLevel = obj.has("initialZoomLevel") ? obj.optDouble("initialZoomLevel", -1) : null;
            boolean shouldAnimate = obj.optBoolean("shouldAnimate", false);

            float d = webFragment.getResources().getDisplayMetrics().density;
            View mapView = getMapView();
            mapView.setAlpha(1);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mapView.getLayoutParams();
            params.setMargins((int) (leftInset * d), (int) (topInset * d), (int) (rightInset * d), (int) (bottomInset * d));
            mapView.setLayoutParams(params);
            // The fade runs from 0 to 1 over 400 ms; the reply does not wait for it.
            if ( shouldAnimate ) {
              mapView.setAlpha(0);
              mapView.setVisibility(View.VISIBLE);
              getMapView().animate()
                  .alpha(1)
                  .setDuration(400)
                  .setListener(null);
            } else {
              mapView.setAlpha(1);
              mapView.setVisibility(View.VISIBLE);
            }

            // A later display while the fragment exists only repositions and shows the map; it is
            // answered once the map is ready, after the first call's initMap.
            if ( mapFragment == null ) {
              // The fragment goes into mapFragmentContainer, and the reply is sent only after
              // initMap has wired the new map.
              mapFragment = new SupportMapFragment();
              webFragment.getFragmentManager().beginTransaction()
                  .replace(R.id.mapFragmentContainer, mapFragment)
                  .commit();

              final Double zoom = initialZoomLevel;
              mapFragment.getMapAsync(
                  new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                      initMap(map, zoom);
                      respond(id, null, null);
                    }
                  }
              );
            } else {
              // With an existing fragment, getMapAsync is only used to delay the reply until the
              // map is ready; initMap is not run again.
              mapFragment.getMapAsync(ready -> respond(id, null, null));
            }
          } catch (Exception err) {
            respond(id, err, null);
          }
        });

        return null;
      }
    });
  }

  @JavascriptInterface
  public void getCamera(final int id) {
    // Dispatches GetCameraTask, whose CameraRunnable sends the reply.
    dispatch(id, new GetCameraTask(this, id));
  }

  @Override
  public String getName() {
    return "NativeMapBridgeAPI";
  }

  @JavascriptInterface
  public void hide(int id, final String json) {
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        try {
          boolean shouldAnimate = false;
          // The page may send the literal string "undefined" when no options are given, which
          // means no animation. A parse error replies with the error immediately.
          if ( !"undefined".equals(json) ) {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if ( root.has("shouldAnimate") ) {
              shouldAnimate = root.getAsJsonPrimitive("shouldAnimate").getAsBoolean();
            }
          }

          boolean _shouldAnimate = shouldAnimate;
          runOnUi(() -> hideMap(_shouldAnimate, id));
        } catch (Exception err) {
          respond(id, err, null);
        }

        return null;
      }

      // The reply follows the map container being set to GONE: after the 400 ms fade when
      // animating, otherwise at once.
      private void hideMap(boolean shouldAnimate, int id) {
        if ( shouldAnimate ) {
          getMapView().animate()
              .alpha(0)
              .setDuration(400)
              .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                  super.onAnimationEnd(animation);

                  getMapView().setVisibility(View.GONE);
                  respond(id, null, null);
                }
              });
        } else {
          getMapView().setVisibility(View.GONE);
          respond(id, null, null);
        }
      }
    });
  }

  @Override
  public String getVersion() {
    return "1.0.0";
  }

  @Override
  public int getTimeout() {
    return 10000;
  }

  /**
   * Looks up the container on every call. display and hide change this view's visibility, not the
   * fragment.
   */
  public RelativeLayout getMapView() {
    return webFragment.getView().findViewById(R.id.nativeMapContainer);
  }

  /**
   * Sends {"id":..} for the tapped button's tag, from inside runOnUi.
   */
  public void sendActionButtonTap(final String id) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        JsonObject root = new JsonObject();
        root.add("id", new JsonPrimitive(id));
        sendEvent("NativeMap.ActionButtonTap", root.toString());
      }
    });
  }

  /**
   * Sends {"clicked":[ids]}. A single item gives a one-element array, such as {"clicked":["a"]}.
   */
  public void sendMarkerClick(final QuotaDataSource[] clicked) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        JsonObject root = new JsonObject();
        JsonArray clickedJson = new JsonArray();
        for (QuotaDataSource qds : clicked) {
          clickedJson.add(qds.getId());
        }
        root.add("clicked", clickedJson);
        sendEvent("NativeMap.MarkerClick", root.toString());
      }
    });
  }

  @JavascriptInterface
  public void removeActionButtons(final int id, final String json) {
    dispatchQuiet(id, new BridgeCallback() {
      @Override
      public String execute() {
        JsonArray arr = null;
        int count = 0;
        // A null, empty or "undefined" argument, or an empty array such as "[]", leaves count at 0
        // and removes every button. Otherwise only buttons whose tag is listed are removed.
        if (json != null && !json.equals("undefined") && !json.equals("")) {
          arr = JsonParser.parseString(json).getAsJsonArray();
          count = arr.size();
        }

        int finalCount = count;
        JsonArray finalArr = arr;
        runOnUi(() -> {
          LinearLayout btnContainer = (LinearLayout) webFragment.getView().findViewById(R.id.actionButtonsContainer);
          if ( finalCount > 0 ) {
            // Matches are collected first and removed afterwards, because removing a child inside
            // the index loop would shift later children and skip some. For example, with a, b and
            // c and an argument of ["a","b"], only c remains.
            List<View> toRemove = new ArrayList<>();
            int viewCount = btnContainer.getChildCount();
            for (int i = 0; i < viewCount; i++) {
              View btn = btnContainer.getChildAt(i);
              String tag = (String) btn.getTag();
              if ( finalArr.contains(new JsonPrimitive(tag)) ) {
                toRemove.add(btn);
              }
            }
            for (View btn : toRemove) {
              btnContainer.removeView(btn);
            }
          } else {
            btnContainer.removeAllViews();
          }
        });
        return null;
      }
    });
  }

  @JavascriptInterface
  public void removeMarkers(final int id, final String json) {
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          try {
            JsonArray arr = null;
            int count = 0;
            // The same empty rules as removeActionButtons apply: no ids, or an empty array,
            // removes every marker of both kinds.
            if (json != null && !json.equals("undefined") && !json.equals("")) {
              arr = JsonParser.parseString(json).getAsJsonArray();
              count = arr.size();
            }
            if ( count > 0 ) {
              Set<String> ids = new HashSet<>();
              for ( JsonElement item : arr ) {
                // Each id is looked up in both stores, so one list can remove groupable and
                // non-groupable markers together. Ids that match nothing are ignored.
                ids.add(item.getAsString());
              }

              List<QuotaDataSource> toRemove = new ArrayList<>();
              for ( QuotaDataSource m : markers ) {
                if ( ids.contains(m.getId()) ) {
                  toRemove.add(m);
                }
              }
              clusterManager.removeItems(toRemove);
              markers.removeAll(toRemove);
              for ( JsonElement m : arr ) {
                String id = m.getAsString();
                Marker marker = markersById.get(id);
                if ( marker != null ) {
                  marker.remove();
                  markersById.remove(id);
                }
              }
            } else {
              // Removes every tracked cluster item and every plain marker, then empties both
              // stores.
              clusterManager.removeItems(markers);
              markers.clear();
              synchronized (markersById) {
                for (Marker marker : markersById.values()) {
                  marker.remove();
                }
                markersById.clear();
              }
            }
            // cluster() runs once after every removal path.
            clusterManager.cluster();
            respond(id, null, null);
          } catch (Exception err) {
            respond(id, err, null);
          }
        });
        return null;
      }
    });
  }

  @JavascriptInterface
  public void removeOverlayMessage(int id) {
    dispatchQuiet(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          TextView msgView = webFragment.getView().findViewById(R.id.nativeMapOverlayMessage);
          TextView infoMsgView = webFragment.getView().findViewById(R.id.nativeMapOverlayMessageInfo);
          msgView.setVisibility(View.GONE);
          infoMsgView.setVisibility(View.GONE);
        });
        return null;
      }
    });
  }

  @JavascriptInterface
  public void setMaximumZoomLevel(int id, float zoom) {
    dispatchQuiet(id, new BridgeCallback() {
      @Override
      public String execute() {
        // The limit is applied to the map inside runOnUi, and no respond call is made here. If
        // display has not yet produced a map, map is null at this point.
        runOnUi(() -> map.setMaxZoomPreference(zoom));
        return null;
      }
    });
  }

  @JavascriptInterface
  public void setMinimumZoomLevel(int id, float zoom) {
    dispatchQuiet(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> map.setMinZoomPreference(zoom));
        return null;
      }
    });
  }

  @JavascriptInterface
  public void setZoomLevel(final int id, final float zoom) {
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          try {
            // The reply is sent once the zoom animation has been started.
            map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
            respond(id, null, null);
          } catch (Exception err) {
            respond(id, err, null);
          }
        });

        return null;
      }
    });
  }

  @JavascriptInterface
  public void takeSnapshot(int id) {
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          try {
            // map.snapshot delivers a bitmap of the map. The mapFragmentContainer view is then
            // drawn into a bitmap sized to the fragment's root view, and that bitmap is painted
            // over the snapshot at the origin.
            map.snapshot(new GoogleMap.SnapshotReadyCallback() {
              @Override
              public void onSnapshotReady(Bitmap bitmap) {
                // create bitmap screen capture
                View v = webFragment.getView();
                LinearLayout mapContainer = v.findViewById(R.id.mapFragmentContainer);
                Bitmap mapImage = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas mapCanvas = new Canvas(mapImage);
                mapContainer.draw(mapCanvas);

                Canvas bmOverlay = new Canvas(bitmap);
                bmOverlay.drawBitmap(mapImage, 0, 0, null);
                try {
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  // PNG is lossless, so the quality value of 80 has no effect on the output.
                  bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
                  byte[] bytes = baos.toByteArray();

                  // Base64.DEFAULT breaks lines every 76 characters, so newlines and spaces are
                  // stripped to form a single data URL. The result is sent wrapped as a JSON
                  // string literal.
                  String dataURL = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.DEFAULT)
                      .replace(" ", "")
                      .replace("\n", "");
                  JsonElement jv = new JsonPrimitive(dataURL);
                  respond(id, null, jv.toString());
                } catch (Exception err) {
                  respond(id, err, null);
                }

              }
            });
          } catch (Exception err) {
            respond(id, err, null);
          }
        });
        return null;
      }
    });
  }
}
