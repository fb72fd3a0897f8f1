/*
 * Shows a web page in a WebView. The address comes from the fragment's "url" argument and
 * JavaScript is turned on. The main activity's progress indicator stays visible until the page
 * reports it has finished loading.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alremex.propertyforcecore.R

class WebViewFragment : BaseFragment() {
    private var url: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the fragment has no arguments bundle; a missing "url" key leaves url null.
        url = arguments!!.getString("url")
        val viewGroup = inflater.inflate(R.layout.web_view, container, false)

        val myWebView = viewGroup.findViewById<View>(R.id.webview) as WebView
        myWebView.settings.javaScriptEnabled = true

        getMainActivity { activity ->
            activity.showProgress()
            myWebView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    activity.hideProgress()
                }
            }
            myWebView.loadUrl(url)
        }

        return viewGroup
    }
}
