package app.nativemap;

import com.google.android.gms.maps.model.CameraPosition;

import m2.f_2;

import u3.o_2;
import u3.r_2;

/**
 * Reads the camera on the UI thread and answers with target, zoom, bearing, tilt and the four
 * visibleRegion corners. Any failure, such as the map not being ready yet, is answered as an
 * error.
 */
class CameraRunnable implements Runnable {

  final GetCameraTask task;

  CameraRunnable(GetCameraTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    try {
      CameraPosition camera = task.bridge.map.d();
      f_2 visibleRegion = task.bridge.map.f().a();
      o_2 obj = new o_2();
      obj.i("target", task.bridge.latLngToJson(camera.a));
      obj.i("zoom", new r_2(camera.b));
      obj.i("bearing", new r_2(camera.e));
      obj.i("tilt", new r_2(camera.d));

      o_2 visRegion = new o_2();
      obj.i("visibleRegion", visRegion);
      visRegion.i("farLeft", task.bridge.latLngToJson(visibleRegion.d));
      visRegion.i("farRight", task.bridge.latLngToJson(visibleRegion.e));
      visRegion.i("nearLeft", task.bridge.latLngToJson(visibleRegion.a));
      visRegion.i("nearRight", task.bridge.latLngToJson(visibleRegion.b));

      String jsonString = obj.toString();

      task.bridge.respond(task.id, null, jsonString);
    } catch (Exception err) {
      task.bridge.respond(task.id, err, null);
    }
  }
}
