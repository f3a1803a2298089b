/*
 * Bridge callback for getCamera that defers the camera read to CameraRunnable through runOnUi and
 * returns no direct result.
 */
package app.nativemap;

import bridge.BridgeCallback;

class GetCameraTask extends BridgeCallback {
  final NativeMapBridge bridge;
  final int id;

  GetCameraTask(NativeMapBridge bridgeApi, int id) {
    this.bridge = bridgeApi;
    this.id = id;
  }

  @Override
  public String execute() {
    bridge.runOnUi(new CameraRunnable(this));
    return null;
  }
}
