package app.nativemap;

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

import i0.g1_2;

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

import p6.BridgeApi;
import p6.BridgeCallback;
import p6.BridgeContext;

import u3.l_2;
import u3.o_2;
import u3.q_2;
import u3.r_2;

/**
 * JavaScript bridge registered as "NativeMapBridgeAPI" that shows a native map over the web page
 * and reports map activity back as NativeMap.* events. Calls arrive off the UI thread, so every
 * view or map change is posted through runOnUi.
 */
public class NativeMapBridge extends BridgeApi {
  private final WebFragment webFragment;
  /**
   * Holds only the groupable items given to the cluster manager. removeMarkers searches this list
   * by id.
   */
  List<QuotaDataSource> markers = new ArrayList<>();
  /**
   * Non-groupable markers placed directly on the map, keyed by their id. A repeated id replaces
   * the earlier entry.
   */
  final HashMap<String, m2.c_2> markersById = new HashMap<>();
  private d4.c_2<QuotaDataSource> clusterManager;

  /**
   * Null while no map is shown. display creates it once and destroy resets it, so the next display
   * builds a fresh fragment and runs initMap again.
   */
  private k2.i_2 mapFragment;
  /**
   * Stays null until the fragment's ready callback runs initMap.
   */
  k2.c_2 map;

  public NativeMapBridge(BridgeContext context, WebFragment webFragment) {
    super(context);
    this.webFragment = webFragment;
  }

  /**
   * Hands the cluster manager to the map and installs the callbacks that turn taps, drags and
   * camera moves into events for the page.
   */
  private void initMap(k2.c_2 map, Double initialZoomLevel) {
    this.map = map;
    final FragmentActivity context = webFragment.getActivity();
    clusterManager = new d4.c_2<>(context, map);
    map.t(clusterManager);
    clusterManager.o(new QuotaSurveyData(context, map, clusterManager));
    clusterManager.m(new d4.c_2.c_3<QuotaDataSource>() {
      @Override
      public boolean a(d4.a_2<QuotaDataSource> cluster) {
        // A cluster tap reports every item in it in one MarkerClick event, in the same shape as a
        // single-item tap.
        sendMarkerClick(cluster.b().toArray(new QuotaDataSource[0]));
        return true;
      }
    });

    clusterManager.n(new d4.c_2.e_2<QuotaDataSource>() {
      @Override
      public boolean a(QuotaDataSource quotaDataSource) {
        sendMarkerClick(new QuotaDataSource[] {quotaDataSource});
        return true;
      }
    });

    map.p(new k2.c_2.c_3() {
      @Override
      public void t() {
        // The cluster manager is told first, so the page hears CameraMoveFinish only after it has
        // handled the camera change.
        clusterManager.t();
        sendEvent("NativeMap.CameraMoveFinish", null);
      }
    });

    // Of the three marker callbacks, only d reports to the page; the other two only call a() on
    // the marker.
    clusterManager.i().k(new k2.c_2.h_2() {
      @Override
      public void b(m2.c_2 marker) {
        marker.a();
      }

      @Override
      public void d(m2.c_2 marker) {
        // Maps the dragged marker back to its item. This throws if k() returns anything other than
        // f4.b_2.
        QuotaDataSource source = (QuotaDataSource) ((f4.b_2) clusterManager.k()).B(marker);
        o_2 properties = new o_2();
        properties.i("id", new r_2(source.a()));
        properties.i("latitude", new r_2(marker.b().a));
        properties.i("longitude", new r_2(marker.b().b));

        // The page gets the marker's current position before the item is updated and handed back
        // to the cluster manager.
        sendEvent("NativeMap.MarkerDrag", properties.toString());

        source.e(marker.b());
        clusterManager.p(source);
      }

      @Override
      public void f(m2.c_2 marker) {
        marker.a();
      }
    });

    // The location layer is enabled only if fine location is already granted. Nothing requests it
    // here, so a later grant takes effect only when initMap runs again.
    int permissionCheck = x.i_2.a(this.webFragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    if ( permissionCheck == PackageManager.PERMISSION_GRANTED ) {
      if ( this.map != null ) {
        this.map.n(true);
        this.map.g().a(false);
      }
    }

    map.r(new k2.c_2.e_2() {
      @Override
      public void r(LatLng latLng) {
        l_2 latLngJson = latLngToJson(latLng);
        sendEvent("NativeMap.MapClick", latLngJson.toString());
      }
    });
    map.s(new k2.c_2.f_2() {
      @Override
      public void p(LatLng latLng) {
        l_2 latLngJson = latLngToJson(latLng);
        sendEvent("NativeMap.MapLongClick", latLngJson.toString());
      }
    });

    // display passes -1 when "initialZoomLevel" is present but not a number, so such a value
    // leaves the zoom unchanged.
    if ( initialZoomLevel != null && initialZoomLevel >= 0 ) {
      this.map.h(k2.b_2.d(initialZoomLevel.floatValue()));
    }
  }

  /**
   * Builds {"latitude":…,"longitude":…}. CameraRunnable uses it too.
   */
  final o_2 latLngToJson(LatLng latLng) {
    o_2 latLngJson = new o_2();
    latLngJson.i("latitude", new r_2(latLng.a));
    latLngJson.i("longitude", new r_2(latLng.b));
    return latLngJson;
  }

  @JavascriptInterface
  public void addActionButtons(final int id, final String json) {
    dispatchQuiet(id, new BridgeCallback() {
      @Override
      public String execute() {
        u3.i_2 arr = q_2.d(json).a();
        final ArrayList<View> addedViews = new ArrayList<>();
        for (l_2 item : arr) {
          o_2 obj = item.b();
          String imageURL = obj.q("imageURL").d();
          // Relative paths are resolved against the profile URL. For example, "img/a.png" becomes
          // base + "/img/a.png". An empty URL stays empty and the button gets no image.
          if ( !imageURL.startsWith("http://" )
              && !imageURL.startsWith("https://" )
              && !imageURL.startsWith("data:image/")
              && !imageURL.isEmpty()) {
            imageURL = ProfileStore.f().k().getUrl() + "/" + imageURL;
          }
          InputStream content = null;
          if ( imageURL.startsWith("data:image/") ) {
            // Takes the payload after the first comma. Without a comma, indexOf gives -1, so the
            // whole string is used.
            String imageData = imageURL.substring(imageURL.indexOf(",") + 1);
            // URLDecoder turns "+" into a space, which would corrupt Base64. Decoding is therefore
            // skipped when a literal "+" is present, while percent-escaped data such as "%2B" is
            // decoded.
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
              // A failed fetch is only logged. The button is still added, without an image.
              content = (InputStream) url.getContent();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          String id = obj.q("id").d();
          FloatingActionButton btn = new FloatingActionButton(webFragment.getContext());
          btn.setTag(id);
          g1_2.b0(btn, ColorStateList.valueOf(Color.WHITE));
          if ( content != null )
            btn.setImageDrawable(Drawable.createFromStream(content, "src name"));

          float d = webFragment.getResources().getDisplayMetrics().density;
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          // 16 dp margins on the left, right and bottom. For example, density 2.0 gives 32 px.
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

        // All buttons are attached together on the UI thread. If the view or container lookup
        // fails, the error is logged and no response is sent.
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
    // Markers are only collected inside the loop, so a malformed entry fails the call before any
    // marker is added.
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> {
          try {
            o_2 root = q_2.d(json).b();
            u3.i_2 markersJson = root.o("markers");

            List<QuotaDataSource> groupableItems = new ArrayList<>();
            List<QuotaDataSource> nonGroupableItems = new ArrayList<>();

            for ( l_2 markerJson : markersJson ) {
              o_2 markerObj = markerJson.b();
              double latitude = markerObj.q("latitude").j();
              double longitude = markerObj.q("longitude").j();
              String id = markerObj.q("id").d();
              // Defaults: draggable false, groupable true, image null.
              boolean draggable = markerObj.r("draggable") ? markerObj.q("draggable").i() : false;
              boolean groupable = markerObj.r("groupable") ? markerObj.q("groupable").i() : true;
              String image = markerObj.r("image") ? markerObj.q("image").d() : null;

              QuotaDataSource marker = new QuotaDataSource(
                  new LatLng(latitude, longitude),
                  id,
                  image,
                  draggable,
                  groupable
              );

              if ( marker.d() ) {
                groupableItems.add(marker);
              } else {
                nonGroupableItems.add(marker);
              }
            }

            // Groupable items go to the cluster manager and are tracked in markers so they can be
            // removed later. e() runs once after the whole batch.
            clusterManager.d(groupableItems);
            markers.addAll(groupableItems);
            clusterManager.e();

            // Add non-groupable markers
            for ( QuotaDataSource source : nonGroupableItems ) {
              m2.d_2 options = new m2.d_2()
                  .r(source.getPosition());
              // The icon is set only when O() finds a resource for the item.
              Integer resource = QuotaSurveyData.O(source.b());
              if ( resource != null ) {
                options.n(m2.b_2.b(resource));
              }
              m2.c_2 marker = map.a(options);
              marker.j(source);
              synchronized (markersById) {
                markersById.put(source.a(), marker);
              }
            }

            // The page is answered only after both kinds of marker have been placed.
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
          o_2 root = q_2.d(json).b();
          String message = root.q("message").d();
          String type = "info";
          if ( root.r("type") ) {
            type = root.q("type").d();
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

          // Exactly one of the two message views is visible afterwards.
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
            o_2 root = q_2.d(json).b();
            double latitude = root.q("latitude").j();
            double longitude = root.q("longitude").j();
            Double zoomLevel = null;
            if ( root.r("zoomLevel") ) {
              zoomLevel = root.q("zoomLevel").j();
            }
            k2.a_2 cu;
            // A missing or negative zoomLevel moves only the target and keeps the current zoom.
            if ( zoomLevel != null && zoomLevel >= 0 ) {
              cu = k2.b_2.c(new LatLng(latitude, longitude), zoomLevel.floatValue());
            } else {
              cu = k2.b_2.b(new LatLng(latitude, longitude));
            }
            map.b(cu);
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
            markers.clear();
            getMapView().setVisibility(View.GONE);
            webFragment.getFragmentManager().i()
                .m(mapFragment)
                .g();
            mapFragment = null;

            TextView overlayMessage = webFragment.getView().findViewById(R.id.nativeMapOverlayMessage);
            overlayMessage.setVisibility(View.GONE);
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
            q1.i_2 g = q1.i_2.p();
            final Context context = webFragment.getContext();
            int result;
            // 0 means Google Play services are available
            if ( (result = g.h(context)) != 0 ) {
              respond(id, new GooglePlayUnavailableException(result), null);
              return;
            }

            JSONObject obj = null;
            try {
              obj = new JSONObject(json);
            } catch (JSONException e) {
              throw new RuntimeException(e);
            }

            int topInset = obj.optInt("top", 0);
            int leftInset = obj.optInt("left", 0);
            int bottomInset = obj.optInt("bottom", 0);
            int rightInset = obj.optInt("right", 0);
            // Null when absent, and -1 when present but not numeric; initMap ignores both.
            Double initialZoomLevel = obj.has("initialZoomLevel") ? obj.optDouble("initialZoomLevel", -1) : null;
            boolean shouldAnimate = obj.optBoolean("shouldAnimate", false);

            float d = webFragment.getResources().getDisplayMetrics().density;
            View mapView = getMapView();
            // Alpha is reset because an animated hide leaves the view at alpha 0.
            mapView.setAlpha(1);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mapView.getLayoutParams();
            // Insets arrive in dp. For example, top 56 at density 3 gives a 168 px margin.
            params.setMargins((int) (leftInset * d), (int) (topInset * d), (int) (rightInset * d), (int) (bottomInset * d));
            mapView.setLayoutParams(params);
            if ( shouldAnimate ) {
              mapView.setAlpha(0);
              mapView.setVisibility(View.VISIBLE);
              // Fades in over 400 ms from alpha 0.
              getMapView().animate()
                  .alpha(1)
                  .setDuration(400)
                  .setListener(null);
            } else {
              mapView.setAlpha(1);
              mapView.setVisibility(View.VISIBLE);
            }

            // A later display while the fragment exists only repositions and shows the map. The
            // response comes only from the first call's ready callback.
            if ( mapFragment == null ) {
              mapFragment = new k2.i_2();
              webFragment.getFragmentManager().i()
                  .n(R.id.mapFragmentContainer, mapFragment)
                  .g();

              final Double zoom = initialZoomLevel;
              mapFragment.j(
                  new k2.f_2() {
                    @Override
                    public void f(k2.c_2 map) {
                      initMap(map, zoom);
                      // The response follows initMap, so calls made after display resolves find
                      // map set.
                      respond(id, null, null);
                    }
                  }
              );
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
    dispatch(id, new GetCameraTask(this, id));
  }

  @Override
  public String getInterfaceName() {
    return "NativeMapBridgeAPI";
  }

  @JavascriptInterface
  public void hide(int id, final String json) {
    dispatch(id, new BridgeCallback() {
      @Override
      public String execute() {
        try {
          boolean shouldAnimate = false;
          // JavaScript passes the literal string "undefined" when hide is called without an
          // argument.
          if ( !"undefined".equals(json) ) {
            o_2 root = q_2.d(json).b();
            if ( root.r("shouldAnimate") ) {
              shouldAnimate = root.q("shouldAnimate").i();
            }
          }

          boolean _shouldAnimate = shouldAnimate;
          runOnUi(() -> hideMap(_shouldAnimate, id));
        } catch (Exception err) {
          respond(id, err, null);
        }

        return null;
      }

      private void hideMap(boolean shouldAnimate, int id) {
        if ( shouldAnimate ) {
          // The view is set to GONE and the call is answered only when the 400 ms fade ends.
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

        }
      }
    });
  }

  @Override
  public String getVersion() {
    return "1.0.0";
  }

  @Override
  public int getPriority() {
    return 10000;
  }

  public RelativeLayout getMapView() {
    // Looked up on every call; this throws if the fragment has no view.
    return webFragment.getView().findViewById(R.id.nativeMapContainer);
  }

  /**
   * Sends {"id":…} for the tapped button's tag.
   */
  public void sendActionButtonTap(final String id) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        o_2 root = new o_2();
        root.i("id", new r_2(id));
        sendEvent("NativeMap.ActionButtonTap", root.toString());
      }
    });
  }

  /**
   * Sends {"clicked":[ids]}.
   */
  public void sendMarkerClick(final QuotaDataSource[] clicked) {
    runOnUi(new Runnable() {
      @Override
      public void run() {
        o_2 root = new o_2();
        u3.i_2 clickedJson = new u3.i_2();
        for (QuotaDataSource qds : clicked) {
          clickedJson.i(qds.a());
        }
        root.i("clicked", clickedJson);
        sendEvent("NativeMap.MarkerClick", root.toString());
      }
    });
  }

  @JavascriptInterface
  public void removeActionButtons(final int id, final String json) {
    dispatchQuiet(id, new BridgeCallback() {
      @Override
      public String execute() {
        u3.i_2 arr = null;
        int count = 0;
        if (json != null && !json.equals("undefined") && !json.equals("")) {
          arr = q_2.d(json).a();
          count = arr.size();
        }

        int finalCount = count;
        u3.i_2 finalArr = arr;
        runOnUi(() -> {
          LinearLayout btnContainer = (LinearLayout) webFragment.getView().findViewById(R.id.actionButtonsContainer);
          if ( finalCount > 0 ) {
            List<View> toRemove = new ArrayList<>();
            int viewCount = btnContainer.getChildCount();
            for (int i = 0; i < viewCount; i++) {
              View btn = btnContainer.getChildAt(i);
              String tag = (String) btn.getTag();
              // Tags are compared as JSON string values. For example, ["a"] removes the button
              // tagged "a".
              if ( finalArr.k(new r_2(tag)) ) {
                toRemove.add(btn);
              }
            }
            // Removal happens after the scan, because removing children while indexing them would
            // shift the later ones.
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
            u3.i_2 arr = null;
            int count = 0;
            if (json != null && !json.equals("undefined") && !json.equals("")) {
              arr = q_2.d(json).a();
              count = arr.size();
            }
            if ( count > 0 ) {
              Set<String> ids = new HashSet<>();
              for ( l_2 item : arr ) {
                ids.add(item.d());
              }

              List<QuotaDataSource> toRemove = new ArrayList<>();
              for ( QuotaDataSource m : markers ) {
                if ( ids.contains(m.a()) ) {
                  toRemove.add(m);
                }
              }
              clusterManager.l(toRemove);
              markers.removeAll(toRemove);
              for ( l_2 m : arr ) {
                String id = m.d();
                m2.c_2 marker = markersById.get(id);
                if ( marker != null ) {
                  marker.f();
                  markersById.remove(id);
                }
              }
            } else {
              clusterManager.l(markers);
              markers.clear();
              synchronized (markersById) {
                for (m2.c_2 marker : markersById.values()) {
                  marker.f();
                }
                markersById.clear();
              }
            }
            // e() runs once after every removal path.
            clusterManager.e();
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
        runOnUi(() -> map.l(zoom));
        return null;
      }
    });
  }

  @JavascriptInterface
  public void setMinimumZoomLevel(int id, float zoom) {
    dispatchQuiet(id, new BridgeCallback() {
      @Override
      public String execute() {
        runOnUi(() -> map.m(zoom));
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
            map.b(k2.b_2.d(zoom));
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
            map.v(new k2.c_2.i_2() {
              @Override
              public void g(Bitmap bitmap) {
                // create bitmap screen capture
                View v = webFragment.getView();
                LinearLayout mapContainer = v.findViewById(R.id.mapFragmentContainer);
                // Sized to the whole fragment view and drawn at 0,0 over the map image.
                Bitmap mapImage = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas mapCanvas = new Canvas(mapImage);
                mapContainer.draw(mapCanvas);

                Canvas bmOverlay = new Canvas(bitmap);
                bmOverlay.drawBitmap(mapImage, 0, 0, null);
                try {
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  // PNG is lossless, so the quality value 80 has no effect.
                  bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
                  byte[] bytes = baos.toByteArray();

                  // Base64.DEFAULT inserts line breaks, which are stripped so the data URL is a
                  // single line. The response is a quoted JSON string.
                  String dataURL = "data:image/png;base64," + android.util.Base64.encodeToString(bytes, Base64.DEFAULT)
                      .replace(" ", "")
                      .replace("\n", "");
                  l_2 jv = new r_2(dataURL);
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
