/*
 * Reads the map's camera and visible region and answers a pending bridge request with them as
 * JSON. GetCameraTask passes an instance to runOnUi; run() reads task.bridge.map, builds the
 * object and hands it to respond under task.id.
 */
package app.nativemap;

import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.google.android.gms.maps.model.CameraPosition;



class CameraRunnable implements Runnable {

  final GetCameraTask task;

  CameraRunnable(GetCameraTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    try {
      CameraPosition camera = task.bridge.map.getCameraPosition();
      VisibleRegion visibleRegion = task.bridge.map.getProjection().getVisibleRegion();
      JsonObject obj = new JsonObject();
      obj.add("target", task.bridge.latLngToJson(camera.target));
      obj.add("zoom", new JsonPrimitive(camera.zoom));
      obj.add("bearing", new JsonPrimitive(camera.bearing));
      obj.add("tilt", new JsonPrimitive(camera.tilt));

      JsonObject visRegion = new JsonObject();
      obj.add("visibleRegion", visRegion);
      visRegion.add("farLeft", task.bridge.latLngToJson(visibleRegion.farLeft));
      visRegion.add("farRight", task.bridge.latLngToJson(visibleRegion.farRight));
      visRegion.add("nearLeft", task.bridge.latLngToJson(visibleRegion.nearLeft));
      visRegion.add("nearRight", task.bridge.latLngToJson(visibleRegion.nearRight));

      // The reply has the shape
      // {"target":{...},"zoom":..,"bearing":..,"tilt":..,"visibleRegion":{"farLeft":{...},...}}.
      // Any exception, including a null map before display's initMap has run, goes back as the
      // error instead.
      task.bridge.respond(task.id, null, obj.toString());
    } catch (Exception err) {
      task.bridge.respond(task.id, err, null);
    }
  }
}
