/*
 * Holds one Android Handler, fixed at construction, as a read-only property.
 */
package handlers

import android.os.Handler

class HandlerHolder(val handler: Handler)
