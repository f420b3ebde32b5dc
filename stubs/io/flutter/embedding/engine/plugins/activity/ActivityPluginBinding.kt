// Stand-in for Flutter's embedding (not served): the activity the host attaches a plugin to.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
