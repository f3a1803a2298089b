// Survey page script manifest entry served by the stand-in server.
