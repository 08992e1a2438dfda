// Stand-in for the MRAID library's controller, which can't be had here: it only holds the web view.
package io.bidmachine.iab.mraid

import android.content.Context
import android.webkit.WebView

class MraidWebViewController(context: Context) {

    val mraidWebView: WebView = MraidWebView(context)

    // It renders no HTML. Under Robolectric WebView.setFrame goes to a renderer that does nothing,
    // so the view would stay 0x0; this sizes it as a real renderer does, and View.draw paints its
    // background.
    private class MraidWebView(context: Context) : WebView(context) {

        override fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
            PrivateAccess().super_setFrame(left, top, right, bottom)
    }
}
