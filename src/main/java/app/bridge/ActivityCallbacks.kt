package app.bridge

import app.picker.OverlayCallbacks

class ActivityCallbacks(val target: Any) : OverlayCallbacks
