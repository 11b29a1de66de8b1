/*
 * Opens a card check page in a WebView by posting request fields taken from the starting Intent,
 * then watches redirects for the end of the payment. onCreate reads the extras and prepares a
 * hidden WebView, and onActivityStarted posts the form once. The WebViewClient hands non-web links
 * to other apps, hides page elements after each load and reveals the view shortly after, and
 * closes the screen with a message when a redirect reaches the success or failure address.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.quavilia.taxi42.mobile.driver.Log42;
import org.quavilia.taxi42.mobile.driver.R;

public class AcquiringActivity extends StatusableActivity {

    private WebView webView;
    private boolean loaded = false;

    private String url, paReq, termUrl, md;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acquiring_activity);

        Intent intent = getIntent();
        if (intent == null)
            return;

        url = intent.getStringExtra("rurl");
        paReq = intent.getStringExtra("pareq");
        termUrl = intent.getStringExtra("termurl");
        md = intent.getStringExtra("uid");

        // With no address to post to the screen is finished; finish only schedules the close, so
        // the setup below still runs in this call.
        if (url == null || url.trim().isEmpty()) {
            finish();
        }

        webView = findViewById(R.id.acq_webView);
        // The view stays invisible until onPageFinished has run its script and the short delay has
        // passed, so the elements the script hides are not seen first.
        webView.setVisibility(View.INVISIBLE);


        // Remote debugging of the page is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        WebSettings webSettings = webView.getSettings();
        // The script injected in onPageFinished runs only with JavaScript enabled.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links stay in the WebView; any other scheme returns true, so the
                // WebView does not try to load it itself.
                if(URLUtil.isNetworkUrl(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    // Non-network schemes are handed over to an external app
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // With component and selector cleared, only the URI and the browsable
                        // category decide which app opens the link.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        PopupNotificator.instance().message(AcquiringActivity.this,
                                "На устройстве не обнаружено требуемое приложение");
                    }
                    return true;
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Page starts arriving after the activity began finishing are ignored, so a later
                // redirect cannot push a second result message.
                if (isFinishing())
                    return;
                Log.d("TaxiDriver2-Acquiring", "Redirect url is: " + url);
                if (url != null && !url.isEmpty()) {
                    // Redirects are matched by prefix, so an address with extra path or query
                    // after it still counts as the result.
                    if (url.startsWith("http://payments.example/driver-acquiring/success")) {
                        PopupNotificator.instance().pushMessage("Операция завершена. Ожидайте пополнения баланса в ближайшее время");
                        finish();
                        return;
                    }
                    if (url.startsWith("http://payments.example/driver-acquiring/failure")) {
                        PopupNotificator.instance().pushMessage("При проведении платежа возникла ошибка");
                        finish();
                        return;
                    }
                    super.onPageStarted(view, url, favicon);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The script runs after every page load and hides page elements by their ids.
                webView.loadUrl("javascript:(function() {" +
                        "" +
                        "document.getElementById('footer').style.display='none';" +
                        "document.getElementById('iTEXT').style.display='none';" +
                        "document.getElementById('iTEXT').value='ALEX SMITH';" +
                        "document.getElementById('mainLogo').style.display='none';" +
                        "" +
                        "" +
                        "})();");


                // The view appears only after the script has had 400 ms to apply, and the progress
                // indicator goes away at the same moment.
                webView.postDelayed(() -> {
                    hideProgress();
                    webView.setVisibility(View.VISIBLE);
                    webView.requestFocus();
                }, 400);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (error != null) {
                    Log42.d(String.format("SSL error. Code: %d, url: %s", error.getPrimaryError(), error.getUrl()));
                }
                // The error is only logged; the default WebViewClient handling then cancels the
                // load.
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    @Override
    protected void onActivityStarted() {
        super.onActivityStarted();
        // loaded makes the form post happen once per activity instance, so later calls do not send
        // the payment request again.
        if (!loaded) {
            loaded = true;
            showProgess("Пожалуйста, подождите...");
            // The card check page takes the request, the return address and the transaction id as
            // posted form fields.
            webView.postUrl(url, ("PaReq=" + Uri.encode(paReq) + "&MD=" + Uri.encode(md)
                    + "&TermUrl=" + Uri.encode(termUrl)).getBytes());
        }
    }
}
